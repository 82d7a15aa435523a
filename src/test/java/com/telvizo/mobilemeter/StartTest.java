/*
 * Tests the launch path and start-up checks. The splash screen hands over to MainUiActivity, and
 * the main screen asks to enable Bluetooth or closes when that is refused or unsupported. The
 * licence dialog appears until it is accepted, and acceptance is remembered. A notice link opens
 * either a store app or a browser. Dialogs are read back from ShadowDialog in the order they were
 * shown.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

	@Test
	public void launcherIntentRunsSplashThenMainScreen() {
		// The intent has the same action, category and class as one from the home screen launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.telvizo.mobilemeter", AgilentSplash.class.getName());
		AgilentSplash splash = Robolectric.buildActivity(AgilentSplash.class, launch).setup().get();
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// Each pass advances the main looper by 16 ms and draws the window once. At most 200
		// passes, about 3.2 s, are allowed for the splash to finish.
		for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			splash.getWindow().getDecorView().draw(frame);
		}
		assertTrue(splash.isFinishing());
		assertEquals(MainUiActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothOffIsRequestedAndRefusalLeaves() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainUiActivity main = startMain();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// A refused enable request shows the leaving toast and finishes the screen.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void acceptedEnableRequestSetsUpTheMeters() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainUiActivity main = startMain();
		// After an accepted request the panels are set up, so panel 03's connect button opens the
		// device list.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		main.findViewById(R.id.connect_button_03).performClick();
		assertEquals(NameHackDeviceListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noAdapterShowsMessageAndCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Calling create() alone is enough to see the toast and the finish; destroy() then tears
		// the activity down.
		ActivityController<MainUiActivity> noBluetooth = Robolectric.buildActivity(MainUiActivity.class).create();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(noBluetooth.get().isFinishing());
		noBluetooth.destroy();
	}

	@Test
	public void licenceIsShownUntilAcceptedAndRemembered() {
		ActivityController<MainUiActivity> first = Robolectric.buildActivity(MainUiActivity.class).setup();
		// On a first start the licence is the first dialog shown, and accepting it stores eula_1
		// as true in the default preferences.
		AlertDialog licence = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(first.get().getString(R.string.eula_title), shadowOf(licence).getTitle());
		click(licence, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first.get()).getBoolean("eula_1", false));
		first.pause().stop().destroy();

		// Clearing the recorded dialogs means only the second start's dialogs are checked, and
		// none of them may carry the licence title.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainUiActivity.class).setup();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(first.get().getString(R.string.eula_title)
					.equals(shadowOf((AlertDialog) dialog).getTitle()));
		}
	}

	@Test
	public void decliningLicenceClosesTheScreen() {
		MainUiActivity main = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		click((AlertDialog) ShadowDialog.getShownDialogs().get(0), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noticeLinkOpensStoreAppOrBrowser() {
		MainUiActivity main = startMain();
		// The notice is the second dialog shown, and its first clickable span is the link.
		AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		TextView message = (TextView) shadowOf(notice).getView();
		ClickableSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];

		// With no app registered for the market URI, the link falls back to an https browser view.
		link.onClick(message);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https", browser.getData().getScheme());

		// Registering an activity that resolves the market URI makes the same link open that
		// package with the market scheme instead.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.name = "StoreActivity";
		store.activityInfo.applicationInfo = new ApplicationInfo();
		store.activityInfo.applicationInfo.packageName = "com.android.vending";
		store.activityInfo.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.keysight.mviewer.MobileMeter")),
				store);
		link.onClick(message);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.vending", market.getComponent().getPackageName());
		assertEquals("market", market.getData().getScheme());
	}
}
