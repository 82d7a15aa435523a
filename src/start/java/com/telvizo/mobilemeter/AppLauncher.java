/*
 * Runs a full start of the app under Robolectric with native graphics, saving each screen as a PNG
 * in target/screens. It pairs a MeterStandIn, launches the splash through a launcher intent, and
 * steps the main looper in 16 ms frames until the splash finishes. It then starts the activity the
 * splash launched and accepts two dialogs. Next it opens the device list from panel A's Connect
 * button and picks the first paired row. Finally it feeds that result back to the main screen,
 * loops until the unit field fills, and prints the reading.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvizo.meterstub.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does: the splash and its animation, then the main
 * screen, where the licence is accepted and panel A is connected to the paired meter stand-in
 * through the device list. Each screen shown is saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	private final File mScreens = new File("target/screens");

	@Test
	public void launch() throws Exception {
		// Bluetooth is switched on in the shadow adapter before any activity starts, so the app
		// finds it enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MeterStandIn meter = new MeterStandIn("00:80:25:12:34:56", "Keysight U1252B", "U1252B",
				"MY53120042").pair();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.telvizo.mobilemeter", "com.telvizo.mobilemeter.AgilentSplash");
		Activity splash = start(launch);
		save("splash", splash.getWindow().getDecorView());
		// An offscreen canvas the size of the splash window, drawn into once per frame.
		Canvas frame = new Canvas(Bitmap.createBitmap(splash.getWindow().getDecorView().getWidth(),
				splash.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888));
		// No iteration cap: the loop ends only when the splash calls finish.
		while (!splash.isFinishing()) {
			// each frame drawn moves the zoom-in animation on, as the display does
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			splash.getWindow().getDecorView().draw(frame);
		}

		// The splash's next started intent names the following screen; start() resolves its class
		// by name.
		MainUiActivity main = (MainUiActivity) start(shadowOf(splash).getNextStartedActivity());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			save("dialog-" + ShadowDialog.getShownDialogs().indexOf(dialog),
					dialog.getWindow().getDecorView());
		}
		// The first shown dialog is accepted. Its positive button then leads to the latest dialog,
		// whose positive button is pressed too.
		AlertDialog licence = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.connect_button_01).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		Activity deviceList = start(pick);
		save("device-list", deviceList.getWindow().getDecorView());
		ListView paired = (ListView) deviceList.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		// Robolectric does not pass results between activities on its own, so the device list's
		// code and intent are handed to the main screen here.
		shadowOf(main).receiveResult(pick,
				shadowOf(deviceList).getResultCode(), shadowOf(deviceList).getResultIntent());
		TextView unit = (TextView) main.findViewById(R.id.meter_unit_01);
		// At most 100 rounds. Each round runs posted work, waits for a meter read, then advances
		// the clock 100 ms, which is about 10 s of app time in all.
		for (int i = 0; i < 100 && unit.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			MeterStandIn.awaitRead();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		save("main", main.getWindow().getDecorView());
		System.out.println("Meter " + meter.name + " shows "
				+ ((TextView) main.findViewById(R.id.meter_display_01)).getText() + " " + unit.getText());
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. The idle lets posted
	 * work run before the activity is returned.
	 */
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(activity, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/**
	 * The view must already be laid out; a width or height of zero makes createBitmap throw.
	 */
	private void save(String name, View view) throws IOException {
		mScreens.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(mScreens, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
