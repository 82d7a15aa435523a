package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvizo.meterstub.MeterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModeTest extends AppTest {

	@Test
	public void modeListsTheRotaryPositionsOptionsAndSendsTheChosenOne() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		main.findViewById(R.id.mode_button_01).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		// The main screen's request intent is used to build a real picker, so its buttons can be
		// pressed.
		MeterModeActivity modes = Robolectric.buildActivity(MeterModeActivity.class, request).setup().get();
		assertEquals("Voltage", text(modes, R.id.functionName));
		LinearLayout buttons = (LinearLayout) modes.findViewById(R.id.buttons_layout);
		assertEquals(3, buttons.getChildCount());
		Button ac = (Button) buttons.getChildAt(1);
		assertEquals("AC V", ac.getText().toString());
		ac.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(modes).getResultCode());
		Intent result = shadowOf(modes).getResultIntent();
		// The returned command carries a literal backslash-n and a space. The meter records it as
		// plain "CONF:VOLT:AC".
		assertEquals("CONF:VOLT:AC\\n ", result.getStringExtra("scpi_command"));

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		assertTrue(meter.received.contains("CONF:VOLT:AC"));
		run(3000);
		assertEquals(R.drawable.ac, MeterTest.imageOf(main, R.id.meter_functionimg_01));
	}

	@Test
	public void rangedModeOffersItsFirstRangeAndCancelReturnsNothing() {
		// The picker is built directly for panel 2 at rotary position "2", with no meter
		// connected.
		Intent request = new Intent(RuntimeEnvironment.getApplication(), MeterModeActivity.class)
				.putExtra("meter_number", 2).putExtra("meter_model", "U1252B").putExtra("rotary_position", "2");
		MeterModeActivity modes = Robolectric.buildActivity(MeterModeActivity.class, request).setup().get();
		LinearLayout buttons = (LinearLayout) modes.findViewById(R.id.buttons_layout);
		assertEquals(1, buttons.getChildCount());
		buttons.getChildAt(0).performClick();
		// The single option returns "CONF:RES 500,0.01" and echoes meter_number 2 in the result.
		assertEquals("CONF:RES 500,0.01\\n ", shadowOf(modes).getResultIntent().getStringExtra("scpi_command"));
		assertEquals(2, shadowOf(modes).getResultIntent().getIntExtra("meter_number", -1));

		MeterModeActivity cancelled = Robolectric.buildActivity(MeterModeActivity.class, request).setup().get();
		cancelled.findViewById(R.id.mode_cancel_button).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void identifySendsTheModelsCommands() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		main.findViewById(R.id.identification_button_01).performClick();
		// 1500 ms gives time for both the beep and blink commands to reach the meter.
		run(1500);
		assertTrue(meter.received.contains("SYST:BEEP"));
		assertTrue(meter.received.contains("DISP:BLIN"));
	}
}
