package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.telvizo.meterstub.MeterStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeterTest extends AppTest {

	@Test
	public void connectedPanelShowsTheMeter() {
		meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		assertEquals("U1252B", text(main, R.id.device_model_01));
		assertEquals("U1252B-MY12345678", text(main, R.id.meter_model_01));
		// The display keeps a leading place for the sign, so 1.2345 shows as " 1.2345" while -0.5
		// later shows as "-0.5000".
		assertEquals(" 1.2345", text(main, R.id.meter_display_01));
		assertEquals("V", text(main, R.id.meter_unit_01));
		assertEquals(R.drawable.dc, imageOf(main, R.id.meter_functionimg_01));
		assertEquals(R.drawable.battery_100, imageOf(main, R.id.meter_battery_01));
		assertTrue(text(main, R.id.meter_last_update_01).startsWith("Updated on:"));
		assertEquals(main.getString(R.string.disconnect), text(main, R.id.connect_button_01));
	}

	@Test
	public void refusedConnectionSaysSoAndAMeterIsRefusedOnASecondPanel() {
		MeterStandIn refusing = meter(ADDRESS_B, "U1242C");
		refusing.refuse = true;
		meter(ADDRESS_A, "U1252B");
		final MainUiActivity main = startMain();
		pick(main, 0, ADDRESS_B);
		waitFor(shows(main, R.id.device_model_01, main.getString(R.string.connection_failed)));
		assertTrue(ShadowToast.showedToast("Unable to connect device"));

		connect(main, 0, ADDRESS_A);
		// Panel 0 already holds ADDRESS_A, so picking the same address for panel 1 is rejected
		// with the already-connected toast, and panel 1 keeps its default model label.
		pick(main, 1, ADDRESS_A);
		assertEquals(main.getString(R.string.bt_already_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.meter_model), text(main, R.id.meter_model_02));
	}

	@Test
	public void tapReadsOnceAndReconnectsADisconnectedPanel() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		meter.reading = -0.5;
		// Tapping the display asks for a reading. After 3000 ms the meter has still seen only two
		// FETC? commands, so a tap does not start a repeating read.
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(shows(main, R.id.meter_display_01, "-0.5000"));
		run(3000);
		assertEquals(2, count(meter, "FETC?"));

		// After the link drops, the button reads Connect again. A tap on the display then
		// reconnects the same meter and shows its new reading of 2.
		meter.drop();
		waitFor(shows(main, R.id.connect_button_01, main.getString(R.string.connect)));
		meter.reading = 2;
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(shows(main, R.id.meter_display_01, " 2.0000"));
		assertTrue(meter.isConnected());
	}

	@Test
	public void scanReadsContinuouslyReconnectsAndShowsALostMeter() {
		final MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		final MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		// Scan turns the button into stop-scan and keeps polling, so readings 3 and then 4 appear
		// without any taps.
		main.findViewById(R.id.scan_button).performClick();
		assertEquals(main.getString(R.string.stop_scan), text(main, R.id.scan_button));
		meter.reading = 3;
		waitFor(shows(main, R.id.meter_display_01, " 3.0000"));
		meter.reading = 4;
		waitFor(shows(main, R.id.meter_display_01, " 4.0000"));

		// While scanning, a dropped link is reconnected without user action: the new reading 5
		// appears and the mode button is enabled again.
		meter.drop();
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return !meter.isConnected();
			}
		});
		meter.reading = 5;
		waitFor(shows(main, R.id.meter_display_01, " 5.0000"));
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return main.findViewById(R.id.mode_button_01).isEnabled();
			}
		});

		meter.silent = true;
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return !main.findViewById(R.id.mode_button_01).isEnabled();
			}
		});
		assertEquals(R.drawable.battery_nc, imageOf(main, R.id.meter_battery_01));
		run(2000);
		assertEquals("Disconnected", text(main, R.id.meter_model_01));

		main.findViewById(R.id.scan_button).performClick();
		assertEquals(main.getString(R.string.start_scan), text(main, R.id.scan_button));
	}

	@Test
	public void disconnectAsksFirst() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		// On a connected panel, the connect button asks first. The negative answer keeps the link.
		// The positive answer disconnects without the lost-connection toast.
		main.findViewById(R.id.connect_button_01).performClick();
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(meter.isConnected());
		main.findViewById(R.id.connect_button_01).performClick();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		run(500);
		assertFalse(meter.isConnected());
		assertEquals(main.getString(R.string.connect), text(main, R.id.connect_button_01));
		assertFalse(ShadowToast.showedToast("Device connection was lost"));
	}

	@Test
	public void linesReadTogetherAreDeliveredApart() throws Exception {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		List<String> lines = new ArrayList<String>();
		BluetoothService service = service(lines);
		service.connecting(meter.device());
		waitFor(connected(meter));
		// Both lines go out in one write, so they can reach the service in a single read. The
		// handler must still get "+1.0E+00\r\n" and "*\r\n" as two separate messages.
		meter.send("+1.0E+00\r\n*\r\n");
		MeterStandIn.awaitRead();
		// The collecting handler runs on the main looper, so lines is only filled once the looper
		// is idled.
		idle();
		assertEquals(Arrays.asList("+1.0E+00\r\n", "*\r\n"), lines);
		service.idle();
	}

	@Test
	public void cancelledConnectingNeitherRetriesNorConnects() throws Exception {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		// A 300 ms connect outlasts the 50 ms wait, so idle() lands while the attempt is still
		// running. The 700 ms sleep gives any late connect or retry time to show before the
		// checks.
		meter.connectMillis = 300;
		BluetoothService service = service(new ArrayList<String>());
		service.connecting(meter.device());
		Thread.sleep(50);
		service.idle();
		Thread.sleep(700);
		assertFalse(meter.isConnected());
		assertEquals(BluetoothService.STATE_IDLE, service.getState());
	}

	@Test
	public void socketThatCannotBeMadeFailsTheConnecting() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		// With the adapter disabled the socket cannot be made, and the service must end in
		// STATE_CONNECTING_FAILED.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		final BluetoothService service = service(new ArrayList<String>());
		service.connecting(meter.device());
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return service.getState() == BluetoothService.STATE_CONNECTING_FAILED;
			}
		});
	}

	@Test
	public void favouritesConnectAtStartAndWhenMorePanelsShow() {
		MeterStandIn first = meter(ADDRESS_A, "U1252B");
		MeterStandIn second = meter(ADDRESS_B, "U1282A");
		new MeterStandIn("00:80:25:00:00:0D", null, "", "").pair();
		// favbt_0 holds a bare address and favbt_1 holds a name, a newline and an address; both
		// forms must lead to a connection.
		prefs().edit().putString("favbt_0", ADDRESS_A)
				.putString("favbt_1", "Keysight U1282A\n" + ADDRESS_B).commit();
		MainUiActivity main = startMain();
		// At start only favourite 0 connects. Choosing item 1 from the display menu adds panel 02,
		// which connects favourite 1 while the first link stays up.
		waitFor(shows(main, R.id.meter_model_01, "U1252B-MY12345678"));
		assertFalse(second.isConnected());
		main.findViewById(R.id.display_button).performClick();
		choose(1);
		waitFor(shows(main, R.id.meter_model_02, "U1282A-MY12345678"));
		assertTrue(first.isConnected());
	}

	@Test
	public void temperatureShowsTheUnitOfTheSetting() {
		MeterStandIn meter = meter(ADDRESS_A, "U1271A");
		meter.rotaryPosition = '3';
		meter.function = "TEMP";
		meter.separator = ",";
		meter.range = "0";
		meter.resolution = "";
		meter.reading = 23.45;
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		assertEquals("°C", text(main, R.id.meter_unit_01));
		assertEquals(R.drawable.tem, imageOf(main, R.id.meter_functionimg_01));

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		// The settings request is replayed as its own result with temperature_unit set to 2. The
		// next read then shows the unit °F and the value " 23.4", to one decimal.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK,
				new Intent().putExtras(settings.getExtras()).putExtra("temperature_unit", 2));
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(shows(main, R.id.meter_unit_01, "°F"));
		assertEquals(" 23.4", text(main, R.id.meter_display_01));
	}

	@Test
	public void batteryStepsAndOverload() {
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		// Battery levels map to stepped icons: 55 gives battery_60 and 15 gives battery_20.
		meter.battery = 55;
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		assertEquals(R.drawable.battery_60, imageOf(main, R.id.meter_battery_01));

		meter.battery = 15;
		// A reading of 9.9e37 is displayed as "0L".
		meter.reading = 9.9e37;
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(shows(main, R.id.meter_display_01, "0L"));
		assertEquals(R.drawable.battery_20, imageOf(main, R.id.meter_battery_01));

		// A level of 200 leaves the battery image with no drawable.
		meter.battery = 200;
		run(1000);
		main.findViewById(R.id.meter_display_01).performClick();
		run(2000);
		assertNull(((ImageView) main.findViewById(R.id.meter_battery_01)).getDrawable());
	}

	@Test
	public void eachRangeFormatScalesTheValue() {
		// Each meter uses a different range format. On the U1252B, 0.0123456 in range 0.05 shows
		// as " 12.345" mV. On the U1242C, the default 1.2345 in range "10" shows as " 1.234". On
		// the U1282A in AC, range "600" gives " 1.23".
		MeterStandIn old = meter(ADDRESS_A, "U1252B");
		old.range = "0.05";
		old.reading = 0.0123456;
		MeterStandIn jellyfish = meter(ADDRESS_B, "U1242C");
		jellyfish.range = "10";
		MeterStandIn swordfish = meter("00:80:25:00:00:0C", "U1282A");
		swordfish.function = "VOLT:AC";
		swordfish.range = "600";
		MainUiActivity main = startMain();
		main.findViewById(R.id.display_button).performClick();
		// Item 2 of the display menu brings up three panels, so panel 03 exists before it is
		// connected.
		choose(2);
		connect(main, 0, ADDRESS_A);
		connect(main, 1, ADDRESS_B);
		connect(main, 2, swordfish.address);
		assertEquals(" 12.345", text(main, R.id.meter_display_01));
		assertEquals("mV", text(main, R.id.meter_unit_01));
		assertEquals(" 1.234", text(main, R.id.meter_display_02));
		assertEquals(" 1.23", text(main, R.id.meter_display_03));
		assertEquals(R.drawable.ac, imageOf(main, R.id.meter_functionimg_03));
	}

	@Test
	public void unknownIdentityShowsPlaceholders() {
		// Model "X12" is not recognised. The meter still connects, the model field shows dash
		// placeholders and the display stays visible.
		new MeterStandIn(ADDRESS_A, "Keysight meter", "X12", "12345").pair();
		MainUiActivity main = startMain();
		pick(main, 0, ADDRESS_A);
		waitFor(shows(main, R.id.meter_model_01, "------" + "-" + "----------"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.meter_display_01).getVisibility());
	}

	/**
	 * The condition rereads the view's text on every poll, so it sees updates made after it was
	 * built.
	 */
	private static BooleanSupplier shows(final Activity activity, final int id, final String expected) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return expected.equals(text(activity, id));
			}
		};
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was created from. It is
	 * package-visible so ModeTest can use it too.
	 */
	static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A service whose handler keeps each line read, as the meter's handler reads it */
	private static BluetoothService service(final List<String> lines) {
		// The handler is bound to the main looper, so messages reach it only when that looper is
		// run.
		return new BluetoothService(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == BluetoothMeter.MESSAGE_RECEIVED) {
					// arg2 gives the number of bytes filled, so only that part of the buffer
					// becomes text.
					lines.add(new String((byte[]) msg.obj, 0, msg.arg2));
				}
			}
		}, 0);
	}

	private static BooleanSupplier connected(final MeterStandIn meter) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return meter.isConnected();
			}
		};
	}

	/**
	 * Counts exact matches only, so a command with any extra text is not counted.
	 */
	private static int count(MeterStandIn meter, String command) {
		int n = 0;
		for (String received : meter.received) {
			n += received.equals(command) ? 1 : 0;
		}
		return n;
	}

}
