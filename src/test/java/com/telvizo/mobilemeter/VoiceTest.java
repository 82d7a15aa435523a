/*
 * Checks voice output. The voice settings screen picks which panel shows the speaker icon. Spoken
 * readings come only from the selected meter and are limited by the speed setting. Speech is
 * observed through ShadowTextToSpeech, and its init listener is fired by hand so the app sees a
 * ready engine.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.telvizo.meterstub.MeterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VoiceTest extends AppTest {

	@SuppressWarnings("deprecation")
	@Test
	public void voiceSettingsMoveTheSpeakerToTheSelectedMeter() {
		MainUiActivity main = startMain();
		assertEquals(View.GONE, main.findViewById(R.id.meter_voiceout_01).getVisibility());
		main.findViewById(R.id.voiceOutButton).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		ShowVoiceSettingsActivity voice = Robolectric.buildActivity(ShowVoiceSettingsActivity.class, request).setup().get();
		((CheckBoxPreference) voice.findPreference("voiceout_enabled")).setChecked(true);
		((ListPreference) voice.findPreference("meter_selection")).setValue("B");
		// The main screen gets a cancelled result but still applies the edits, so only panel 02
		// shows the speaker.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, main.findViewById(R.id.meter_voiceout_01).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.meter_voiceout_02).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.meter_voiceout_03).getVisibility());
	}

	@Test
	public void theSelectedMetersReadingsAreSpokenNoFasterThanTheSpeed() throws InterruptedException {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// Voice is enabled for meter A at speed 1 before start, so the first connect is spoken.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("voiceout_enabled", true).putString("meter_selection", "A")
				.putInt("voice_speed", 1).commit();
		MeterStandIn meter = meter(ADDRESS_A, "U1252B");
		meter(ADDRESS_B, "U1282A").range = "6";
		MainUiActivity main = startMain();
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// the speech engine reports that it is ready
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		connect(main, 0, ADDRESS_A);
		// The connect reading is spoken with the unit word "volts".
		assertEquals(" 1.2345 volts", speech.getLastSpokenText());

		meter.reading = 2;
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(() -> text(main, R.id.meter_display_01).equals(" 2.0000"));
		// A new reading right after the first one is not spoken.
		assertEquals(" 1.2345 volts", speech.getLastSpokenText());

		// After 1 s of real time and 1000 ms of looper time, the 9.9e37 reading shown as "0L" is
		// spoken as "Overload".
		Thread.sleep(1000);
		run(1000);
		meter.reading = 9.9e37;
		main.findViewById(R.id.meter_display_01).performClick();
		waitFor(() -> text(main, R.id.meter_display_01).equals("0L"));
		assertEquals("Overload", speech.getLastSpokenText());

		Thread.sleep(1000);
		main.findViewById(R.id.display_button).performClick();
		choose(1);
		connect(main, 1, ADDRESS_B);
		// Connecting meter B, which is not selected, adds nothing. There are exactly two
		// utterances in all, and each one flushes the queue.
		assertEquals("Overload", speech.getLastSpokenText());
		assertEquals(2, speech.getSpokenTextList().size());
		assertEquals(TextToSpeech.QUEUE_FLUSH, speech.getQueueMode());
	}
}
