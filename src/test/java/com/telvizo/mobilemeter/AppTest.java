package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.telvizo.meterstub.MeterStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the app's tests: the main screen as a user starts it, and its meters. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ADDRESS_A = "00:80:25:00:00:0A";
	static final String ADDRESS_B = "00:80:25:00:00:0B";

	protected ActivityController<MainUiActivity> controller;

	@Before
	public void enableBluetooth() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	static MeterStandIn meter(String address, String model) {
		return new MeterStandIn(address, "Keysight " + model, model, "MY12345678").pair();
	}

	/** The main screen, with the licence accepted and the support notice closed */
	MainUiActivity startMain() {
		controller = Robolectric.buildActivity(MainUiActivity.class).setup();
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				click((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE);
			}
		}
		return controller.get();
	}

	/** Taps the panel's Connect and returns the device list's result for the address */
	static void pick(MainUiActivity main, int panel, String address) {
		int[] buttons = { R.id.connect_button_01, R.id.connect_button_02, R.id.connect_button_03 };
		main.findViewById(buttons[panel]).performClick();
		Intent pick = new Intent().putExtra("meter_number", panel).putExtra("device_address", address);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, pick);
	}

	/** Connects the panel through the device list's result and waits for its first reading */
	static void connect(MainUiActivity main, int panel, String address) {
		int[] units = { R.id.meter_unit_01, R.id.meter_unit_02, R.id.meter_unit_03 };
		final TextView unit = (TextView) main.findViewById(units[panel]);
		pick(main, panel, address);
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return unit.getText().length() > 0;
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's clock and the meter links run for the given time */
	static void run(int millis) {
		for (int t = 0; t < millis; t += 100) {
			idle();
			try {
				MeterStandIn.awaitRead();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 150; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			run(100);
		}
		fail("condition not reached");
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Chooses an item of the latest list dialog */
	static void choose(int item) {
		ShadowAlertDialog dialog = shadowOf(latestDialog());
		dialog.clickOnItem(item);
		idle();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				"mobile_meter_basic_preference", Context.MODE_PRIVATE);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
