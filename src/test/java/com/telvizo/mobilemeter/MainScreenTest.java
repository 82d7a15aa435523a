/*
 * Tests MainUiActivity under Robolectric, each test starting from startMain with the licence and
 * notice dialogs closed. The tests cover the settings menu and its feedback mail intent, and the
 * number of shown panels kept in prefs. They also cover the note kept across a restart, the exit
 * prompt with its Bluetooth-off box, the background notification, and the refresh timer threads.
 * The last test checks the larger reading text in landscape.
 */
package com.telvizo.mobilemeter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

	@Test
	public void settingsButtonOpensMenuWhoseFeedbackSendsEmail() {
		MainUiActivity main = startMain();
		// The settings button opens the options panel. Its menu is read through reflection from
		// the window's panel state.
		main.findViewById(R.id.setting_button).performClick();
		Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		assertEquals(6, menu.size());
		shadowOf(main).clickMenuItem(R.id.menu_feedback);
		// Feedback starts a chooser, and the send intent is carried in its EXTRA_INTENT extra.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@mobilemeter.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void displayChoiceShowsPanelsAndIsKept() {
		MainUiActivity main = startMain();
		// Only one panel is shown at start, so the second panel is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.meter_02).getVisibility());
		main.findViewById(R.id.display_button).performClick();
		// meter_number is the chosen item index plus one: item 2 stores 3 and shows all three
		// panels, and item 1 later stores 2 and hides the third.
		choose(2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.meter_02).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.meter_03).getVisibility());
		assertEquals(3, prefs().getInt("meter_number", 0));
		main.findViewById(R.id.display_button).performClick();
		choose(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.meter_02).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.meter_03).getVisibility());
		assertEquals(2, prefs().getInt("meter_number", 0));
	}

	@Test
	public void noteIsEditedAndKeptAcrossRestart() {
		MainUiActivity main = startMain();
		main.findViewById(R.id.meter_note_01).performClick();
		AlertDialog edit = latestDialog();
		((EditText) shadowOf(edit).getView()).setText("probe on R12");
		click(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("probe on R12", text(main, R.id.meter_note_01));
		// The note must survive destroy and a fresh activity, so it has to be stored rather than
		// kept in instance state.
		controller.pause().stop().destroy();

		MainUiActivity again = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		assertEquals("probe on R12", text(again, R.id.meter_note_01));
	}

	@Test
	public void exitAsksAndCanTurnBluetoothOff() {
		MainUiActivity main = startMain();
		// Back asks before quitting, and the negative button leaves the screen running.
		main.onBackPressed();
		AlertDialog prompt = latestDialog();
		assertEquals(main.getString(R.string.quit_application), shadowOf(prompt).getTitle());
		click(prompt, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		shadowOf(main).clickMenuItem(R.id.menu_exit);
		prompt = latestDialog();
		((CheckBox) shadowOf(prompt).getView()).setChecked(true);
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		controller.pause();
		assertTrue(prefs().getBoolean("bt_off", false));
	}

	@Test
	public void backgroundShowsNotificationThatReturnsThroughSplash() throws InterruptedException {
		MainUiActivity main = startMain();
		// The Timer- threads are counted before the screen goes to the background, so the count
		// after return can be compared.
		int timers = refreshTimers();
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause().stop();
		// Notification id 1 is posted on stop. Its pending intent reopens the splash with
		// Init_Data set to true.
		Notification notification = shadowOf(manager).getNotification(1);
		assertNotNull(notification);
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AgilentSplash.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("Init_Data", false));

		controller.restart().resume();
		assertNull(shadowOf(manager).getNotification(1));
		// Timer threads end on their own schedule, so the test polls up to 100 times at 10 ms for
		// the count to fall back. A timer left running fails the assert.
		for (int i = 0; i < 100 && refreshTimers() > timers; i++) {
			Thread.sleep(10);
		}
		assertEquals(timers, refreshTimers());
	}

	/** The live threads of the screen refresh timers */
	private static int refreshTimers() {
		// Counts threads by name prefix, since java.util.Timer names its thread Timer- followed by
		// a number by default.
		int n = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			n += thread.isAlive() && thread.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void landscapeEnlargesTheReading() {
		MainUiActivity main = startMain();
		TextView reading = (TextView) main.findViewById(R.id.meter_display_01);
		float portrait = reading.getTextSize();
		float modelSize = ((TextView) main.findViewById(R.id.meter_model_01)).getTextSize();

		// Landscape must scale only the reading, by 1.4, while the model text keeps its size. For
		// example, a 40 px reading becomes 56 px.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(main.getResources().getConfiguration()));
		assertEquals(portrait * 1.4f, reading.getTextSize(), 0.01f);
		assertEquals(modelSize, ((TextView) main.findViewById(R.id.meter_model_01)).getTextSize(), 0.01f);

		// Back in portrait the reading returns to its first size, so the scale is not applied a
		// second time.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(main.getResources().getConfiguration()));
		assertEquals(portrait, reading.getTextSize(), 0.01f);
	}

}
