/*
 * Tests NameHackDeviceListActivity, the screen that lists paired and nearby meters, under
 * Robolectric. Each test pairs MeterStandIn devices and opens the list for a panel index passed as
 * meter_number. The tests check the rows, the autoconnect favourite kept in prefs under favbt_
 * plus the panel index, scan broadcasts, and the result returned to MainUiActivity. Rows are
 * TextSelectedView children, and child 1 of a row is the favourite mark.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telvizo.TextSelected;
import com.telvizo.TextSelectedView;
import com.telvizo.meterstub.MeterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceListTest extends AppTest {

	@Test
	public void pairedMetersAreListedUnderTheirShownNames() {
		// The row shows a name different from the paired one given here. The other two devices,
		// one with a different name and one with a null name, are left out, which gives a count of
		// one.
		new MeterStandIn(ADDRESS_A, "Agilent U1252B", "U1252B", "MY12345678").pair();
		new MeterStandIn(ADDRESS_B, "Phone", "", "").pair();
		new MeterStandIn("00:80:25:00:00:0D", null, "", "").pair();
		ListView paired = list(open(0).get(), R.id.paired_devices);
		assertEquals(1, paired.getCount());
		assertEquals("Keysight U1252B\n" + ADDRESS_A, row(paired, 0).getText());
	}

	@Test
	public void noPairedMeterSaysSo() {
		// With nothing paired, the list holds one row carrying the none_paired text, and tapping
		// it must not finish the activity.
		NameHackDeviceListActivity devices = open(0).get();
		ListView paired = list(devices, R.id.paired_devices);
		assertEquals(devices.getString(R.string.none_paired), row(paired, 0).getText());
		paired.performItemClick(row(paired, 0), 0, 0);
		assertFalse(devices.isFinishing());
	}

	@Test
	public void longPressMarksTheFavouriteThatTheBoxKeeps() {
		meter(ADDRESS_A, "U1252B");
		ActivityController<NameHackDeviceListActivity> controller = open(1);
		NameHackDeviceListActivity devices = controller.get();
		ListView paired = list(devices, R.id.paired_devices);
		// The mark stays hidden while autoconnect is off; checking the box makes it visible.
		assertEquals(View.INVISIBLE, row(paired, 0).getChildAt(1).getVisibility());
		((CheckBox) devices.findViewById(R.id.autoconnect)).setChecked(true);
		idle();
		assertEquals(View.VISIBLE, row(paired, 0).getChildAt(1).getVisibility());
		assertFalse(row(paired, 0).getSelected());
		// A long press on row 0 selects it and saves its text under favbt_1, since the list was
		// opened for panel 1. A second long press clears the key to an empty string.
		longPress(paired);
		assertTrue(row(paired, 0).getSelected());
		assertEquals("Keysight U1252B\n" + ADDRESS_A, prefs().getString("favbt_1", ""));
		longPress(paired);
		assertEquals("", prefs().getString("favbt_1", "x"));

		// A third long press marks the row again. Unchecking the box and then destroying the
		// screen must still leave favbt_1 empty, so an unchecked box wins over the mark.
		longPress(paired);
		((CheckBox) devices.findViewById(R.id.autoconnect)).setChecked(false);
		controller.pause().stop().destroy();
		assertEquals("", prefs().getString("favbt_1", "x"));
	}

	@Test
	public void favouriteMovesToARowFurtherDownTheList() {
		// Fifteen paired meters, so the list has to scroll to reach its last row.
		for (int i = 0; i < 15; i++) {
			meter(String.format("00:80:25:00:01:%02d", i), "U1252B");
		}
		NameHackDeviceListActivity devices = open(0).get();
		((CheckBox) devices.findViewById(R.id.autoconnect)).setChecked(true);
		ListView paired = list(devices, R.id.paired_devices);
		longPress(paired);
		// The idle lets the ListView lay out the scrolled rows before visible positions are read.
		paired.setSelection(14);
		idle();
		int last = paired.getLastVisiblePosition();
		// The ListView only has children for visible rows, so the child index is the position
		// minus the first visible position.
		paired.getOnItemLongClickListener().onItemLongClick(paired,
				paired.getChildAt(last - paired.getFirstVisiblePosition()), last, 0);
		// Only one favourite can exist: marking a new row clears the old one.
		assertFalse(((TextSelected) paired.getItemAtPosition(0)).getSelected());
		assertTrue(((TextSelected) paired.getItemAtPosition(last)).getSelected());
	}

	@Test
	public void scanListsEachMeterFoundOnce() {
		NameHackDeviceListActivity devices = open(0).get();
		devices.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.title_new_devices).getVisibility());
		BluetoothDevice found = new MeterStandIn(ADDRESS_B, "Keysight U1282A", "U1282A", "MY12345678").device();
		Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
		// The same found broadcast is sent twice, and the list must hold the device only once.
		devices.sendBroadcast(foundIntent);
		devices.sendBroadcast(foundIntent);
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView nearby = list(devices, R.id.new_devices);
		assertEquals(1, nearby.getCount());
		assertEquals("Keysight U1282A\n" + ADDRESS_B, nearby.getItemAtPosition(0));

		// A second scan that finds nothing replaces the rows with the none_found text. Tapping
		// that row must not finish the activity.
		devices.findViewById(R.id.button_scan).performClick();
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(devices.getString(R.string.none_found), nearby.getItemAtPosition(0));
		// The click listener is called directly, with the adapter's view for row 0.
		nearby.getOnItemClickListener().onItemClick(nearby, nearby.getAdapter().getView(0, null, nearby), 0, 0);
		assertFalse(devices.isFinishing());
	}

	@Test
	public void pickReturnsTheAddressAndTheMainScreenConnectsIt() {
		MeterStandIn meter = meter(ADDRESS_A, "U1242C");
		MainUiActivity main = startMain();
		main.findViewById(R.id.connect_button_01).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		// Started from the intent the Connect button sent, so the list gets panel 0 as
		// meter_number.
		NameHackDeviceListActivity devices = Robolectric.buildActivity(NameHackDeviceListActivity.class, pick).setup().get();
		ListView paired = list(devices, R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		assertTrue(devices.isFinishing());
		Intent result = shadowOf(devices).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals(ADDRESS_A, result.getStringExtra("device_address"));
		assertEquals(0, result.getIntExtra("meter_number", -1));
		// Robolectric does not return results by itself, so the device list's intent is delivered
		// to the main screen here.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
		// Three seconds of app time for the link to open and the first reading to arrive.
		run(3000);
		assertTrue(meter.isConnected());
		// The model label joins the model and the serial number with a dash.
		assertEquals("U1242C-MY12345678", text(main, R.id.meter_model_01));
	}

	/**
	 * Opens the list for a panel the way the main screen does, with meter_number set to the panel
	 * index. The idle lets the lists fill before the controller is returned.
	 */
	private static ActivityController<NameHackDeviceListActivity> open(int panel) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NameHackDeviceListActivity.class)
				.putExtra("meter_number", panel);
		ActivityController<NameHackDeviceListActivity> controller =
				Robolectric.buildActivity(NameHackDeviceListActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Reads a list child, so the position counts from the first visible row.
	 */
	private static TextSelectedView row(ListView list, int position) {
		return (TextSelectedView) list.getChildAt(position);
	}

	/**
	 * Calls the long-click listener directly for the first child at position 0, then idles so the
	 * change is shown.
	 */
	private static void longPress(ListView list) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
	}

}
