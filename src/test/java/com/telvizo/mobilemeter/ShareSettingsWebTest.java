/*
 * Covers what the main screen sends out: a saved PNG, the share chooser with text, image or both,
 * the settings round trip into preferences and static fields, and the built-in web server.
 * Settings are changed the way the main screen expects them back, by replaying its settings
 * request intent as a result with extra values. setWebServer uses this to switch the server on and
 * off on a free port.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ShareSettingsWebTest extends AppTest {

	@Test
	public void saveAsImageWritesAndRegistersThePicture() {
		meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		main.findViewById(R.id.share_button).performClick();
		// Item 0 saves the screen. Exactly one PNG named "MMeter_" plus an 8-digit date and a
		// 6-digit time must appear in the default folder, along with one image/png MediaStore
		// insert.
		choose(0);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "KeysightMobileMeter").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("MMeter_\\d{8}_\\d{6}\\.png"));
		assertTrue(saved[0].length() > 0);
		assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());
		assertEquals("image/png", shadowOf(main.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void shareAsTextImageOrBoth() {
		meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);

		// Share item 1 sends text, 2 sends an image and 3 sends both. The double space in "Result:
		// 1.2345" comes from the sign place kept in the display text.
		Intent text = share(main, 1);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Multimeter ID: U1252B-MY12345678"));
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Measurement Result:  1.2345 V"));

		Intent image = share(main, 2);
		assertEquals("image/png", image.getType());
		assertNotNull(image.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

		Intent both = share(main, 3);
		assertNotNull(both.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
		// In the combined share, the first panel is labelled "Meter: A".
		assertTrue(both.getStringExtra(Intent.EXTRA_TEXT).contains("Meter: A"));
	}

	@Test
	public void settingsScreenShowsAndReturnsTheValues() {
		MainUiActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent request = shadowOf(main).getNextStartedActivity();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, request).setup().get();
		// The defaults are notifications on, port 8080, the default folder name and the first
		// temperature radio button.
		assertTrue(((CheckBox) settings.findViewById(R.id.notification_checkbox)).isChecked());
		assertEquals("8080", text(settings, R.id.webserver_portno));
		assertEquals("KeysightMobileMeter", text(settings, R.id.savefile_location));
		assertEquals(R.id.radiobutton_01, ((RadioGroup) settings.findViewById(R.id.radio_group)).getCheckedRadioButtonId());

		settings.findViewById(R.id.preference_ipaddress).performClick();
		// The started intent is a chooser, so its EXTRA_INTENT is unwrapped to reach the share
		// text.
		Intent address = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(address.getStringExtra(Intent.EXTRA_TEXT).endsWith(settings.getString(R.string.enter_the_ip_address_note_share)));

		((CheckBox) settings.findViewById(R.id.notification_checkbox)).setChecked(false);
		((EditText) settings.findViewById(R.id.savefile_location)).setText("Readings");
		((RadioGroup) settings.findViewById(R.id.radio_group)).check(R.id.radiobutton_02);
		// After OK, the second radio button becomes temperature unit 2 in
		// MainUiActivity.mTemperatureUnit. The folder and notification flag are stored in
		// mobile_meter_basic_preference.
		settings.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals(2, MainUiActivity.mTemperatureUnit);
		assertEquals("Readings", main.getSharedPreferences("mobile_meter_basic_preference", 0)
				.getString("savefile_location", ""));
		assertTrue(!main.getSharedPreferences("mobile_meter_basic_preference", 0)
				.getBoolean("show_notification", true));

		// A port of 8090 passed in shows in the address text. Clearing the port field and pressing
		// OK still returns 8090.
		PreferencesActivity other = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(request).putExtra("webserver_port", 8090)).setup().get();
		assertTrue(text(other, R.id.preference_ipaddress).endsWith(":8090"));
		((EditText) other.findViewById(R.id.webserver_portno)).setText("");
		other.findViewById(R.id.ok_button).performClick();
		assertEquals(8090, shadowOf(other).getResultIntent().getIntExtra("webserver_port", 0));

		PreferencesActivity cancelled = Robolectric.buildActivity(PreferencesActivity.class, request).setup().get();
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void webServerServesTheReadingsWhileOn() throws Exception {
		meter(ADDRESS_A, "U1252B");
		MainUiActivity main = startMain();
		connect(main, 0, ADDRESS_A);
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed at once so the
		// app's server can use that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		setWebServer(main, true, port);
		// A tap and 3000 ms let a reading reach the server before the page is fetched.
		main.findViewById(R.id.meter_display_01).performClick();
		run(3000);
		String page = fetch(port);
		assertTrue(page.contains("Mobile Meter readings"));
		assertTrue(page.contains("Multimeter ID: U1252B-MY12345678"));
		assertTrue(page.contains("1.2345 V"));

		setWebServer(main, false, port);
		// With the server off, the fetch must be refused. A ConnectException is the expected
		// result.
		try {
			fetch(port);
			fail("server still answers");
		} catch (ConnectException expected) {
		}
	}

	private static Intent share(MainUiActivity main, int item) {
		main.findViewById(R.id.share_button).performClick();
		choose(item);
		return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void setWebServer(MainUiActivity main, boolean on, int port) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent request = shadowOf(main).getNextStartedActivity();
		// All of the original request extras are kept and only the two web server values are
		// replaced, so the other settings are unchanged.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(request.getExtras())
				.putExtra("webserver_enable", on).putExtra("webserver_port", port));
	}

	private static String fetch(int port) throws IOException {
		// Reads the root page over loopback and decodes it as UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
