/*
 * Runs the main screen of a Bluetooth multimeter app, which shows up to three meter panels, each
 * backed by a BluetoothMeter that reports through mUiHandler messages carrying the panel index.
 * onCreate loads the preferences and the default text sizes. onStart either asks for Bluetooth to
 * be enabled or calls setup(), which creates the meters, wires each panel's buttons and
 * auto-connects the saved favourite addresses. While scan mode is on, mScanTask reposts itself
 * every second to keep connected meters scanning and to reconnect dropped ones. Readings are
 * exported as text, as PNG screenshots, or as an HTML table pushed to an embedded NanoHTTPD
 * server, and the selected meter can be spoken through TextToSpeech. Static fields hold settings
 * that are read back from PreferencesActivity results, and cleanUp saves them and disconnects
 * meters when the activity finishes.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements OnInitListener so the TextToSpeech engine created in onCreate reports back through
 * onInit, which is the only place ttsEnable can become true.
 */
@SuppressWarnings("unused")
public class MainUiActivity extends Activity implements OnInitListener {
	// Debugging
	private static final String TAG = "MainUiActivity";
	/**
	 * Gates the lifecycle debug logs; because it is a constant true, those logs are always
	 * written.
	 */
	private static final boolean D = true;

	// Key names received from the BluetoothMeter Handler
	public static final int MESSAGE_BT_IDLE = 1;
	/**
	 * These codes arrive as msg.what in mUiHandler, with msg.arg1 holding the meter index 0 to 2;
	 * MESSAGE_METER_SENT and MESSAGE_METER_RECEIVED have no case there and end in the default
	 * branch.
	 */
	public static final int MESSAGE_BT_CONNECTING = 2;
	public static final int MESSAGE_BT_CONNECTING_FAILED = 3;
	public static final int MESSAGE_BT_CONNECTED = 4;
	public static final int MESSAGE_METER_SENT = 5;
	public static final int MESSAGE_METER_RECEIVED = 6;
	public static final int MESSAGE_METER_FOUND = 7;
	public static final int MESSAGE_METER_LOST = 8;
	public static final int MESSAGE_METER_VALUE_UPDATE = 9;
	public static final int MESSAGE_METER_BATTERY_UPDATE = 10;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Each request code is matched in onActivityResult, so the codes only need to differ from one
	 * another.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SCPI = 3;
	private static final int REQUEST_PREFERENCES = 4;
	private static final int REQUEST_VOICE_PREFERENCES = 5;

	/**
	 * The WiFi manager, the WiFi lock and the wake lock are created only by startWebServer, and
	 * stopWebServer releases the locks; they stay null until the server has started once.
	 */
	private WifiManager wifiManager;
	private WifiLock lock;
	private WakeLock wakeLock;

	/**
	 * These are the 1-based positions of the share dialog's items; the dialog passes a 0-based
	 * index that is incremented before the switch, so the second item (index 1) becomes 2,
	 * SHARE_AS_TEXT.
	 */
	private static final int SAVE_AS_IMAGE = 1;
	private static final int SHARE_AS_TEXT = 2;
	private static final int SHARE_AS_IMAGE = 3;
	private static final int SHARE_AS_BOTH = 4;

	// Preferences
	static SharedPreferences mSharedPreferences;
	/**
	 * The keys below live in the private preference file named by PREFERENCE_NAME; the voice-out
	 * settings are read from the default shared preferences instead.
	 */
	static final String PREFERENCE_NAME = "mobile_meter_basic_preference";
	static final String PREF_METER_NUMBER = "meter_number";
	static final String PREF_NOTE_01 = "note_01";
	static final String PREF_NOTE_02 = "note_02";
	static final String PREF_NOTE_03 = "note_03";
	static final String PREF_BT_OFF = "bt_off";
	/**
	 * This is a prefix: the meter index is appended to it, so connect(0) reads the key "favbt_0".
	 */
	static final String PREF_FAV_BT = "favbt_";
	static final String PREF_TEMPERATURE_UNIT = "temperature_unit";
	static final String PREF_WEB_SERVER = "webserver_enable";
	static final String PREF_WEB_SERVER_PORT = "webserver_port";
	static final String PREF_SAVEFILE_LOCATION = "savefile_location";
	static final String PREF_SHOW_NOTIFICATION = "show_notification";
	static final String PREF_SHOW_TUTORIAL = "show_tutorial";

	/**
	 * Maps a meter index to its note key (0 to note_01, 1 to note_02, 2 to note_03); it is rebuilt
	 * in onCreate before any note is loaded or saved.
	 */
	static List<String> PREF_NOTE_LIST;

	/**
	 * The number of visible panels, 1 to 3, defaulting to 1; switchMeterModePrompt changes it and
	 * setup auto-connects only that many panels.
	 */
	private static int mMeterNumber;
	public static boolean mShowNotification;
	public static int mTemperatureUnit;
	public static boolean mWebServer;
	public static int mWebServerPort;
	/**
	 * A folder name under the external storage root; the web server, the copied web template files
	 * and the saved screenshots all use it.
	 */
	public static String mSaveFileLocation;

	/**
	 * The default pixel text sizes of panel A's views, captured once in onCreate;
	 * changeTextSizeIfLandscape restores them in portrait and scales them in landscape, for every
	 * panel.
	 */
	private static float mDeviceModelTextSize;
	private static float mMeterModelTextSize;
	private static float mDisplayTextSize;
	private static float mUnitTextSize;
	private static float mFunctionTextSize;
	private static float mLastUpdateTextSize;
	private static float mNoteTextSize;

	// Static utility
	private static Context mContext;
	/**
	 * Whether exiting also turns Bluetooth off; setup loads it, the exit checkbox updates it, and
	 * it is persisted under PREF_BT_OFF.
	 */
	static boolean mBtOff = false;
	/**
	 * Assigned in onCreate, onResume and setOngoingNotification; onStop, cleanUp and the
	 * preferences result call cancel on it.
	 */
	NotificationManager mNotificationManager = null;
	/** Posts refresh_screen while the activity is started */
	private Timer mRefreshTimer;
	/**
	 * Stays null on devices without Bluetooth, in which case onCreate finishes the activity.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;

	// Member Classes
	private XmlHandler mXmlHandler = null;

	// Member Subroutine Classes
	private Vector<BluetoothMeter> mBtMeters;
	/**
	 * Holds the connected device address for each meter index, or "" when that panel is free; it
	 * blocks one device from being attached to two panels and is updated by the CONNECTED and IDLE
	 * messages.
	 */
	private List<String> mBtDeviceMacAdds;

	/**
	 * Every id array below is indexed by meter number 0 to 2. setup creates one BluetoothMeter per
	 * entry of mMeterDisplay, so all of these arrays must keep the same length.
	 */
	private int[] mMeterDisplay = { R.id.meter_01, R.id.meter_02,
			R.id.meter_03 };
	private int[] mBtDeviceModelIds = { R.id.device_model_01,
			R.id.device_model_02, R.id.device_model_03 };
	private int[] mMeterModelIds = { R.id.meter_model_01, R.id.meter_model_02,
			R.id.meter_model_03 };
	private int[] mMeterDisplayIds = { R.id.meter_display_01,
			R.id.meter_display_02, R.id.meter_display_03 };
	private int[] mMeterUnitIds = { R.id.meter_unit_01, R.id.meter_unit_02,
			R.id.meter_unit_03 };
	private int[] mMeterFunctionIds = { R.id.meter_function_01,
			R.id.meter_function_02, R.id.meter_function_03 };
	private int[] mMeterFunctionImgIds = { R.id.meter_functionimg_01,
			R.id.meter_functionimg_02, R.id.meter_functionimg_03 };
	private int[] mConnectButtonIds = { R.id.connect_button_01,
			R.id.connect_button_02, R.id.connect_button_03 };
	private int[] mModeButtonIds = { R.id.mode_button_01, R.id.mode_button_02,
			R.id.mode_button_03 };
	private int[] mIdentButtonIds = { R.id.identification_button_01,
			R.id.identification_button_02, R.id.identification_button_03 };
	private int[] mMeterBatteryIds = { R.id.meter_battery_01,
			R.id.meter_battery_02, R.id.meter_battery_03 };
	private int[] mMeterStatusIds = { R.id.meter_status_01,
			R.id.meter_status_02, R.id.meter_status_03 };
	private int[] mMeterLastUpdateIds = { R.id.meter_last_update_01,
			R.id.meter_last_update_02, R.id.meter_last_update_03 };
	private int[] mMeterNotesIds = { R.id.meter_note_01, R.id.meter_note_02,
			R.id.meter_note_03 };
	/**
	 * The last model text per panel; the blink runnables save it here before showing
	 * "Disconnected" and put it back on the next tick.
	 */
	private String[] mModels = { "meter not connected", "meter not connected",
			"meter not connected" };

	// Controls
	private Button mScanButton;
	private Button mShareButton;
	private Button mSettingButton;
	private Button mDisplayButton;
	private ImageView mVoiceOutButton;

	//Text to Speech
	private TextToSpeech tts;
	/**
	 * Becomes true only in onInit, once the engine is up and accepts US English; say() speaks
	 * nothing before that.
	 */
	private Boolean ttsEnable = false;
	private HashMap<String, String> ttsParams;
	/**
	 * voiceout enables speech, meterselect ("A", "B" or "C") picks the spoken panel, voiceSpeed is
	 * the minimum number of seconds between utterances, and nextUpdate is the earliest time, in
	 * milliseconds, that the next utterance may start.
	 */
	private boolean voiceout;
	private String meterselect;
	private String outputOption;
	private int voiceSpeed;
	private long nextUpdate;

	// Scan
	private Boolean mScanInProgress = false;
	/**
	 * The delay in milliseconds between two passes of mScanTask.
	 */
	private final int SCAN_PERIOD = 1000;
	/**
	 * Created while the activity object is constructed on the main thread, so the tasks it runs
	 * touch views on the UI thread.
	 */
	private Handler mScanHandler = new Handler();
	/**
	 * Runs one pass over all three meters and reposts itself while mScanInProgress is set;
	 * stopping a scan needs both the flag to be cleared and removeCallbacks, as the scan button
	 * does.
	 */
	private final Runnable mScanTask = new Runnable() {
		@Override
		public void run() {
			// Checked on entry, so a pass that was already queued when the scan stopped does
			// nothing and does not repost itself.
			if (mScanInProgress) {
				for (int i = 0; i < mBtMeters.size(); ++i) {
					BluetoothMeter btmeter = mBtMeters.get(i);
					if (btmeter.getMeterState() == BluetoothService.STATE_CONNECTED) {
						// Meters that connect in the middle of a scan are switched into scanning
						// mode here; the isScanning check keeps meters that already scan from
						// being restarted on every pass.
						if (!btmeter.isScanning()) {
							btmeter.startScanningMode();
							((ImageView) findViewById(mMeterStatusIds[i]))
									.setImageResource(R.drawable.play);
						}
					} else {
						// Try reconnect to its last device
						if ((btmeter.getLastConnectedDeviceAddress().length() > 1)
								&& ((btmeter.getMeterState() == BluetoothService.STATE_CONNECTING_FAILED)
										|| (btmeter.getMeterState() == BluetoothService.STATE_CONNECTION_LOST) || (btmeter
										.getMeterState() == BluetoothService.STATE_IDLE))) {
							// Reconnection is tried only when a previous address is known (longer
							// than 1 character) and the meter is idle, failed or lost; connectAddress still
							// refuses the attempt if another panel holds that address.
							Log.i("Last connected Device",
									btmeter.getLastConnectedDeviceAddress());
							connectAddress(i,
									btmeter.getLastConnectedDeviceAddress());
						}
					}
				}
				// Reposting once per pass turns the task into a one-second polling loop on the UI
				// thread.
				mScanHandler.postDelayed(mScanTask, SCAN_PERIOD);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs once per activity instance; Bluetooth itself is checked for enablement later, in
		// onStart.
		if (D) {
			Log.d(TAG, "+++ onCreate() +++");
		}
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; the custom title layout is
		// applied afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		AgilentEula eula = new AgilentEula(this);
		eula.show();
		// Kept static so the share and display dialogs can read string resources through it.
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Get preference settings
		mSharedPreferences = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		// Defaults when nothing is saved: one meter, notification on, temperature unit 1, web
		// server off on port 8080, and the default save folder name.
		mMeterNumber = mSharedPreferences.getInt(PREF_METER_NUMBER, 1);
		mShowNotification = mSharedPreferences.getBoolean(
				PREF_SHOW_NOTIFICATION, true);
		mTemperatureUnit = mSharedPreferences.getInt(PREF_TEMPERATURE_UNIT, 1);
		mWebServer = mSharedPreferences.getBoolean(PREF_WEB_SERVER, false);
		mWebServerPort = mSharedPreferences.getInt(PREF_WEB_SERVER_PORT, 8080);
		mSaveFileLocation = mSharedPreferences.getString(PREF_SAVEFILE_LOCATION,
				"KeysightMobileMeter");

		// Positions 0 to 2 must line up with the meter indexes, because notes are read and saved
		// by PREF_NOTE_LIST.get(meter).
		PREF_NOTE_LIST = new ArrayList<String>(0);
		PREF_NOTE_LIST.add(0, PREF_NOTE_01);
		PREF_NOTE_LIST.add(1, PREF_NOTE_02);
		PREF_NOTE_LIST.add(2, PREF_NOTE_03);

		setContentView(R.layout.three_meter);
		// mBtMeters is still null here, so this only sets panel visibility and starts no
		// connections.
		switchMeterNumber(mMeterNumber); // Display proper number of meter

		// The dialog is built and shown on every launch, above the EULA shown just before it.
		AlertDialog myDialog = createKeysightDialog(this);
		myDialog.show();

		// Set up the custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		// Remember the default text sizes
		TextView modeText = (TextView) findViewById(mBtDeviceModelIds[0]);
		// All seven sizes are read from panel A only and are later applied to all three panels, so
		// the panels are expected to share these defaults.
		mDeviceModelTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterModelIds[0]);
		mMeterModelTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterDisplayIds[0]);
		mDisplayTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterUnitIds[0]);
		mUnitTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterFunctionIds[0]);
		mFunctionTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterLastUpdateIds[0]);
		mLastUpdateTextSize = modeText.getTextSize();

		modeText = (TextView) findViewById(mMeterNotesIds[0]);
		mNoteTextSize = modeText.getTextSize();

		// One slot per meter index; a non-null slot means that panel's "Disconnected" blink is
		// running.
		blinks = new Blink[4];

		// Voice out settings
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Read from the default shared preferences, not from PREFERENCE_NAME; voice_speed defaults
		// to 4 seconds between utterances.
		voiceout = pref.getBoolean("voiceout_enabled", false);
		meterselect = pref.getString("meter_selection", "A");
		voiceSpeed = pref.getInt("voice_speed", 4);
		// Setting nextUpdate to now lets the first reading be spoken at once.
		nextUpdate = System.currentTimeMillis();
		AudioManager mAudioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		// Mutes the system audio stream; the same call is repeated whenever the voice settings
		// screen returns.
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

		ImageView voiceImg = (ImageView) findViewById(R.id.meter_voiceout_01);
		// Only the selected meter shows its speaker icon; for example, voiceout true with
		// meterselect "b" shows meter_voiceout_02 and hides the other two.
		voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("a"))?View.VISIBLE:View.GONE);

		voiceImg = (ImageView) findViewById(R.id.meter_voiceout_02);
		voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("b"))?View.VISIBLE:View.GONE);

		voiceImg = (ImageView) findViewById(R.id.meter_voiceout_03);
		voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("c"))?View.VISIBLE:View.GONE);

		//Initialize and setup text to speech to be ready for use on each meter reading.  However if the voice out is not enabled, the system will not try to convert the text.
		tts = new TextToSpeech(this, this);

		// Check if WebServer Enable
		if (mWebServer) {
			// The server is started before Bluetooth support is checked, so it is running even if
			// the activity then finishes below.
			startWebServer(mWebServerPort);
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// finish() inside onCreate stops the activity before onStart, which would otherwise
			// dereference the null adapter.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}
	}

	/**
	 * Creates the dialog telling that this app is no longer supported,
	 * with a link to the store.
	 * @param context The context to use to instantiate the view.
	 * @return the dialog.
	 */
	public static AlertDialog createKeysightDialog(Context context) {

		// The link is the last 21 characters of the text, exactly the final line "Open Google
		// Playstore"; the span ranges and the click replacement all use that count, so it must
		// change if the text changes.
		final Context fcontext = context;
		final TextView message = new TextView(context);
		final SpannableStringBuilder s = new SpannableStringBuilder(
				"Click the link below to download the new Meter Logger now for enhanced experience.\n\nOpen Google Playstore");
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View WebText) {
				// On click the link text is swapped for a wait message and set again on the
				// TextView so the change is shown, and then the store is opened.
				s.replace(s.length() - 21, s.length(), "Please Wait...");
				message.setText(s);
				openKeysightMarketPlace(fcontext);
			}
		};
		// The clickable span only gets taps because the TextView uses LinkMovementMethod; the
		// alignment span centres the same 21-character range.
		s.setSpan(clickableSpan, s.length() - 21, s.length(), 0);

		AlignmentSpan.Standard aligmentSpan = new AlignmentSpan.Standard(
				Layout.Alignment.ALIGN_CENTER);
		s.setSpan(aligmentSpan, s.length() - 21, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// make them also clickable
		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setText(s);
		// Converts 10 dp into pixels for this display, giving the message 20 dp of horizontal and
		// 10 dp of vertical padding.
		int tenDpInPixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
						.getDisplayMetrics());
		message.setPadding(2 * tenDpInPixel, tenDpInPixel,
				2 * tenDpInPixel, tenDpInPixel);
		// A null listener on the positive button means "Close" only dismisses the dialog.
		AlertDialog myDialog = new AlertDialog.Builder(context)
				.setTitle(
						"Keysight Mobile Meter is no longer being supported.")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("Close", null).setView(message).create();
		return myDialog;
	}

	// OPEN KEYSIGHT MARKET PLACE
	public static void openKeysightMarketPlace(Context context) {
		// Uses a market: URI, which only store apps resolve; the loop below checks whether the
		// Google Play app is one of them.
		Intent MarketPlaceIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.keysight.mviewer.MobileMeter"));
		boolean MarketFound = false;

		// find all applications able to handle our Intent
		List<ResolveInfo> otherApps = context.getPackageManager()
				.queryIntentActivities(MarketPlaceIntent, 0);
		// Picks the first resolver whose package is the Play Store's, so another store app that
		// handles market: URIs is never chosen.
		for (ResolveInfo otherApp : otherApps) {
			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {

				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name);
				// open in a new task, reparenting it if needed
				MarketPlaceIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				MarketPlaceIntent.setComponent(componentName);
				// Setting the component makes the intent explicit, and the NEW_TASK flag lets it
				// start even when the context is not an activity.
				context.startActivity(MarketPlaceIntent);
				MarketFound = true;
				break;
			}
		}
		// if GooglePlay not present on device, open web browser
		if (!MarketFound) {
			Intent webIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.keysight.mviewer.MobileMeter&hl=en"));
			context.startActivity(webIntent);
		}

	}

	/**
	 * Panel A is always visible. Choosing 2 or 3 panels also connects the favourite device of each
	 * newly visible panel that is not connected, but only after setup has created mBtMeters. Any
	 * other number leaves visibility unchanged, and this method never disconnects anything.
	 */
	private void switchMeterNumber(int number) {
		// Checking available space for displaying each meter
		LinearLayout mMeter2 = (LinearLayout) findViewById(mMeterDisplay[1]);
		LinearLayout mMeter3 = (LinearLayout) findViewById(mMeterDisplay[2]);

		switch (number) {
		case 1:
			mMeter2.setVisibility(LinearLayout.GONE);
			mMeter3.setVisibility(LinearLayout.GONE);
			break;
		case 2:
			mMeter2.setVisibility(LinearLayout.VISIBLE);
			mMeter3.setVisibility(LinearLayout.GONE);
			// mBtMeters is null when this is called from onCreate, so there visibility changes
			// without any connection.
			if ((mBtMeters != null)
					&& (mBtMeters.get(1).getMeterState() != BluetoothService.STATE_CONNECTED)) {
				connect(1);
			}
			break;
		case 3:
			mMeter2.setVisibility(LinearLayout.VISIBLE);
			mMeter3.setVisibility(LinearLayout.VISIBLE);
			if (mBtMeters != null) {
				if (mBtMeters.get(1).getMeterState() != BluetoothService.STATE_CONNECTED) {
					connect(1);
				}
				if (mBtMeters.get(2).getMeterState() != BluetoothService.STATE_CONNECTED) {
					connect(2);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the web template assets into the save folder and starts a NanoHTTPD server on the
	 * given port that serves that folder. Any exception in either step skips the locks and the
	 * toast. On success it holds wake and WiFi locks so the server stays reachable while running.
	 */
	private void startWebServer(int webPort) {
		boolean serverStarted = true;
		// Web Server
		try {
			CopyAssets();
			// The folder path always ends with "/", since the server root and the asset copies
			// both append file names to it.
			String PATH = Environment.getExternalStorageDirectory()
					.toString()
					+ "/" + mSaveFileLocation + "/";
			webServer = new NanoHTTPD(webPort, PATH); // serve files from the save folder
		} catch (Exception e) {
			serverStarted = false;
		}
		if (serverStarted) {
			// initialize the template to be shown
			String template = "Mobile Meter String";
			// A placeholder page; exportHtml replaces it with the meter table on the next
			// connection or reading event.
			webServer.setTemplate(template);

			// Wakelock
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Both locks are acquired only if they are not already held; stopWebServer releases
			// them.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"My Lock");
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			// Wifilock
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"LockTag");
			if (!lock.isHeld()) {
				lock.acquire();
			}
			// Writes the global WiFi sleep policy to "never", which needs the system settings
			// write permission.
			int wifiSleepPolicy = Settings.System.WIFI_SLEEP_POLICY_NEVER;

			Settings.System.putInt(getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY, wifiSleepPolicy);

			// display ip address
			final int ipAddress = wifiManager.getConnectionInfo()
					.getIpAddress();
			// getIpAddress returns the IPv4 address with the first octet in the lowest byte, so
			// 0x0101A8C0 prints as 192.168.1.1.
			String formatedIpAddress = String.format("%d.%d.%d.%d",
					(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
			Log.i("WebServer", "Running on " + formatedIpAddress + ":" + webPort);
			Toast.makeText(this,
					"WebServer Running on " + formatedIpAddress + ":" + webPort,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The null checks let this run even if the server never started. Both the exit prompt and
	 * cleanUp call it, so a lock may be released a second time; the exception this throws is
	 * caught and only logged.
	 */
	private void stopWebServer() {
		if (webServer != null)
			webServer.stop();
		try {
			if (lock != null)
				lock.release();
			if (wakeLock != null)
				wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on every return to the foreground, while setup is guarded so it only happens once.
	 */
	@Override
	protected void onStart() {
		if (D) {
			Log.d(TAG, "+++ onStart() +++");
		}
		super.onStart();
		// Posts refresh_screen to the UI thread every 5 ms starting at once, until onStop
		// cancels it.
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(refresh_screen);
			}
		}, 0, 5);

		// If BT is not on, request that it be enabled.
		// setup() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			// The answer to this system dialog arrives in onActivityResult as REQUEST_ENABLE_BT,
			// which calls setup or finishes the activity.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			// The null check makes setup run once per activity instance, not on every onStart.
			if (mBtMeters == null)
				setup();
		}
	}

	/**
	 * Removes the ongoing notification that onStop posts while the activity is in the background,
	 * and keeps the soft keyboard hidden.
	 */
	@Override
	protected synchronized void onResume() {
		if (D) {
			Log.d(TAG, "+++ onResume() +++");
		}
		super.onResume();
		// This assignment is what later cancel calls in onStop, cleanUp and onActivityResult rely
		// on.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTE_ID);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// implements TextToSpeech.OnInitListener
	@Override
	public void onInit(int status) {
		// The engine reports its status asynchronously after being created in onCreate; say()
		// stays silent until this succeeds.
		if (status == TextToSpeech.SUCCESS) {
			ttsParams = new HashMap<String, String>();
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "A2DP_Vol");
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
			// Missing or unsupported US English data leaves ttsEnable false, so speech stays
			// disabled for the life of the activity.
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "Language is not available.");
			} else {
				ttsEnable = true;
			}
		} else {
			Log.e("TTS", "Could not initialize TextToSpeech.");
		}
	}

	/**
	 * Turns a reading into speech text and speaks it, at most once per voiceSpeed seconds;
	 * readings that arrive earlier are dropped rather than queued.
	 */
	private void say(String data) {
		long currentTime  = System.currentTimeMillis();
		// Any reading containing "0l", ignoring case, is replaced entirely; for example "0L mV"
		// becomes "Overload".
		if (data.toLowerCase().contains("0l")) {
			data = "Overload";
		}
		// Every hyphen becomes a spoken word, so "-1.25 volts" is read as "minus 1.25 volts".
		data = data.replaceAll("-", "minus ");
		// Speech needs the engine to be ready, voice out to be on, and the throttle time to have
		// passed.
		if (ttsEnable && voiceout && (nextUpdate <= currentTime)) {
			// If the engine is still talking, the new text is queued behind it; otherwise the
			// queue is flushed and the text starts at once.
			if (tts.isSpeaking()) {
				tts.speak(data, TextToSpeech.QUEUE_ADD, null);
			} else {
				tts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
			}
			// With voiceSpeed 4 and a reading spoken at time t, the next one can be spoken from t
			// plus 4000 ms.
			nextUpdate = System.currentTimeMillis() + voiceSpeed * 1000;
		}
	}

	/**
	 * Creates the save folder if needed and copies every file under the WebTemplate asset folder
	 * into it, overwriting copies that are already there.
	 */
	private void CopyAssets() {
		String PATH = Environment.getExternalStorageDirectory()
				.toString()
				+ "/" + mSaveFileLocation + "/";
		File mSaveFile = new File(PATH);
		if (!mSaveFile.exists()) {
			mSaveFile.mkdirs();
			Log.d(TAG, mSaveFile.toString() + " create");
		}

		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("WebTemplate");
		} catch (IOException e) {
			Log.e("CopyAssets.1", e.getMessage());
		}
		// A failure on one file is logged and the loop moves on, so some template files can be
		// missing while others are copied.
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("WebTemplate/" + filename);
				out = new FileOutputStream(PATH + filename);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				Log.e("CopyAssets.2", e.getMessage());
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Runs once Bluetooth is on. It builds all three BluetoothMeter instances, wires the click
	 * listeners of every panel and the toolbar buttons, and finally connects the favourites of the
	 * visible panels. Until it has run, mBtMeters is null and the handler, scan and export paths
	 * cannot be used.
	 */
	private void setup() {
		// Initialize the XML Handler to read configuration file
		mXmlHandler = new XmlHandler(this);

		// Initialize the vector to store bluetooth meter instance
		mBtMeters = new Vector<BluetoothMeter>(0);
		mBtDeviceMacAdds = new ArrayList<String>(0);

		// Three meters are always created, whatever mMeterNumber is, so hidden panels keep working
		// instances; each gets mUiHandler and its index, which comes back as msg.arg1.
		for (int meterNumber = 0; meterNumber < mMeterDisplay.length; meterNumber++) {
			mBtMeters.add(new BluetoothMeter(getApplicationContext(),
					mUiHandler, meterNumber, mXmlHandler));
			// The "" placeholders let mUiHandler call set(meter, ...) for any index without a size
			// check.
			mBtDeviceMacAdds.add(meterNumber, "");
		}

		// Load Previous Settings
		mBtOff = mSharedPreferences.getBoolean(PREF_BT_OFF, false);

		// Load Views
		for (int i = 0; i < mBtMeters.size(); i++) {

			// Link Toggle for connecting device to bluetooth device list
			final int meter = i;
			// The final copies are captured by the listeners below, tying each listener to its own
			// panel.
			final BluetoothMeter btMeter = mBtMeters.get(meter);
			final TextView meterDisplay = (TextView) findViewById(mMeterDisplayIds[meter]);
			// Tapping the reading asks a connected, idle meter for one reading, and tapping a
			// disconnected meter retries its last address.
			meterDisplay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// btMeter.lock is set for one second after each single reading; a tap during
					// that second matches none of the branches and is ignored.
					if ((btMeter.getMeterState() == BluetoothService.STATE_CONNECTED)
							&& !btMeter.isScanning() && !btMeter.lock) {
						meterDisplay.setTextColor(Color.WHITE);
						final Handler handler = new Handler();
						// After 1000 ms this clears the lock and shows the stop icon again.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								btMeter.lock = false;
								((ImageView) findViewById(mMeterStatusIds[meter]))
										.setImageResource(R.drawable.stop);
							}
						}, 1000);
						// The lock is set before the reading starts, so a second tap arriving at
						// once is already refused.
						btMeter.lock = true;
						btMeter.startSingleRunWithDelay(0);
						((ImageView) findViewById(mMeterStatusIds[meter]))
								.setImageResource(R.drawable.play);
					} else if (btMeter.isScanning()) {
						Toast.makeText(getApplicationContext(),
								R.string.not_available_in_scanning,
								Toast.LENGTH_LONG).show();
					} else if (btMeter.getMeterState() != BluetoothService.STATE_CONNECTED) {
						// The reading turns red right away, whether or not a last address exists
						// to reconnect to.
						meterDisplay.setTextColor(Color.RED);
						if (btMeter.getLastConnectedDeviceAddress().length() > 1) {
							Log.i("Last connected Device",
									btMeter.getLastConnectedDeviceAddress());
							connectAddress(meter,
									btMeter.getLastConnectedDeviceAddress());
						}
					}
				}
			});

			// One button both connects and disconnects: free panels open the device list,
			// connected panels ask for confirmation before disconnecting.
			Button connectButton = (Button) findViewById(mConnectButtonIds[meter]);
			connectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// If Scanning in progress then prevent disconnection
					if (isMeterInScanning()) {
						// Refused while any meter is scanning, not only this one.
						Toast.makeText(getApplicationContext(),
								R.string.not_available_in_scanning,
								Toast.LENGTH_LONG).show();
					} else if (btMeter.getMeterState() != BluetoothService.STATE_CONNECTED) {
						// Launch the DeviceListActivity to see devices and do
						// scan
						Intent intent = new Intent(MainUiActivity.this,
								NameHackDeviceListActivity.class);
						Bundle bundle = new Bundle();
						// The meter index travels under the PREF_METER_NUMBER key, and
						// onActivityResult reads it back, together with device_address, from the
						// returned intent.
						bundle.putInt(PREF_METER_NUMBER, meter);
						intent.putExtras(bundle);
						startActivityForResult(intent,
								REQUEST_CONNECT_DEVICE);
					} else {
						// If already connected, ask for confirmation to
						// disconnect the device from app
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainUiActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle("Disconnect Bluetooth");
						builder.setMessage("Do you want to disconnect this device?");
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Only the positive button is given this listener, so the
										// check always passes; "No" has a null listener and only
										// closes the dialog.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											btMeter.disconnectDevice();
										}
									}
								});
						builder.setNegativeButton("No", null);
						builder.show();
					}
				}
			});

			// Does nothing unless the meter is connected; the activity's result comes back as
			// REQUEST_SCPI with the commands to send.
			Button modeButton = (Button) findViewById(mModeButtonIds[meter]);
			modeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btMeter.getMeterState() == BluetoothService.STATE_CONNECTED) {
						// Launch the SCPI Activity to interact with meter
						Intent intent = new Intent(MainUiActivity.this,
								MeterModeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt(PREF_METER_NUMBER, meter);
						bundle.putString(BluetoothMeter.KEY_METER_MODEL,
								btMeter.getMeterModel());
						bundle.putString(BluetoothMeter.KEY_ROTARY_POSITION,
								btMeter.getRotaryPosition());
						intent.putExtras(bundle);
						startActivityForResult(intent, REQUEST_SCPI);
					}
				}
			});

			// Fires identifyMeter on every tap; the handler enables this button only after
			// MESSAGE_METER_FOUND.
			Button identButton = (Button) findViewById(mIdentButtonIds[meter]);
			identButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btMeter.identifyMeter();
				}
			});

			// The note is loaded from preferences, but edits only change the TextView;
			// switchMeterModePrompt and cleanUp are what write it back.
			final TextView note = (TextView) findViewById(mMeterNotesIds[meter]);
			note.setText(mSharedPreferences.getString(
					PREF_NOTE_LIST.get(meter), ""));
			note.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final EditText input = new EditText(MainUiActivity.this);
					input.setText(note.getText());
					InputFilter[] FilterArray = new InputFilter[1];
					// Input is capped at 75 characters.
					FilterArray[0] = new InputFilter.LengthFilter(75);
					input.setFilters(FilterArray);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainUiActivity.this);
					builder.setTitle("Update Note");
					builder.setMessage("Please enter your additional notes for this measurement.");
					builder.setView(input);
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									note.setText(input.getText());
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											input.getWindowToken(), 0);
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only hide the keyboard
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											input.getWindowToken(), 0);

								}
							});
					AlertDialog dialog = builder.create();
					// The keyboard is forced open when the dialog appears, which is why both
					// buttons hide it again.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(input,
									InputMethodManager.SHOW_FORCED);
						}
					});
					dialog.show();
					input.requestFocusFromTouch();
				}
			});
		}

		// Scan button
		mScanButton = (Button) findViewById(R.id.scan_button);
		mScanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Scanning is toggled: starting switches connected meters into scanning mode at
				// once and then lets mScanTask handle reconnects.
				if (!mScanInProgress) {
					mScanInProgress = true;
					for (int i = 0; i < mBtMeters.size(); ++i) {
						final int meter = i;
						if (mBtMeters.get(meter).getMeterState() == BluetoothService.STATE_CONNECTED) {
							mBtMeters.get(meter).startScanningMode();
							((ImageView) findViewById(mMeterStatusIds[meter]))
									.setImageResource(R.drawable.play);
						}
					}
					// post runs the first pass as soon as possible; later passes follow
					// SCAN_PERIOD apart.
					mScanHandler.post(mScanTask);
					mScanButton.getBackground().clearColorFilter();
					mScanButton.setText(R.string.stop_scan);
					// The old filter is cleared before a new one is set, so the button shows red
					// while scanning and green when idle.
					mScanButton.getBackground().setColorFilter(Color.RED,
							PorterDuff.Mode.MULTIPLY);
				} else {
					// Stopping calls stopScanningMode on all three meters, connected or not, and
					// resets every status icon.
					mScanInProgress = false;
					for (int i = 0; i < mBtMeters.size(); ++i) {
						final int meter = i;
						mBtMeters.get(meter).stopScanningMode();
						((ImageView) findViewById(mMeterStatusIds[meter]))
								.setImageResource(R.drawable.stop);
					}
					// removeCallbacks drops any pass that is already queued, together with the
					// flag checked in mScanTask.
					mScanHandler.removeCallbacks(mScanTask);
					mScanButton.getBackground().clearColorFilter();
					mScanButton.setText(R.string.start_scan);
					mScanButton.getBackground().setColorFilter(Color.GREEN,
							PorterDuff.Mode.MULTIPLY);

					// With no meter connected the button is disabled until a MESSAGE_BT_CONNECTED
					// message enables it again.
					if (!isOneMeterBtConnected()) {
						mScanButton.setEnabled(false);
						mScanButton.getBackground().clearColorFilter();
						mScanButton.setText(R.string.start_scan);
						mScanButton.getBackground().setColorFilter(Color.GREEN,
								PorterDuff.Mode.MULTIPLY);
					}
				}
			}
		});

		// Share button
		mShareButton = (Button) findViewById(R.id.share_button);
		// Offers four export actions in one list dialog; the chosen index selects the method
		// through the SAVE_AS_IMAGE to SHARE_AS_BOTH constants.
		mShareButton.setOnClickListener(new OnClickListener() {
			// Set a listener for the share button

			public void onClick(View v) {
				final CharSequence[] options = {
					mContext.getResources().getString(R.string.save_as_image),
					mContext.getResources().getString(R.string.share_as_text),
					mContext.getResources().getString(R.string.share_as_image),
					mContext.getResources().getString(R.string.share_as_text_and_image) };
				AlertDialog.Builder builder = new AlertDialog.Builder(MainUiActivity.this);
				builder.setTitle(mContext.getResources().getString(R.string.save_or_share_as_));
					builder.setItems(options,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The 0-based item index is shifted by one to match the 1-based
							// constants.
							switch (which + 1) {
							case SAVE_AS_IMAGE:
									saveAsImage();
								break;
							case SHARE_AS_TEXT:
									shareAsText();
								break;
							case SHARE_AS_IMAGE:
									shareAsImage();
								break;
							case SHARE_AS_BOTH:
									shareAsBoth();
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					})
					.setCancelable(true)
					.setPositiveButton("Back", null);
					builder.create().show();
			}
		});

		// Setting button
		mSettingButton = (Button) findViewById(R.id.setting_button);
		// The options menu is opened programmatically, so onCreateOptionsMenu and
		// onOptionsItemSelected handle what follows.
		mSettingButton.setOnClickListener(new OnClickListener() {
			// Set a listener for the setting button

			public void onClick(View v) {
				Log.i("Menu Button", "Clicked");
				openOptionsMenu();
			}
		});

		//VOICE OUT
		mVoiceOutButton = (ImageView) findViewById(R.id.voiceOutButton);
		mVoiceOutButton.setOnClickListener(new OnClickListener() {
			// Set a listener for the voice out button

			public void onClick(View v) {
				startVoicePreferences();
			}
		});

		// Display button
		mDisplayButton = (Button) findViewById(R.id.display_button);
		mDisplayButton.setOnClickListener(new OnClickListener() {
			// Set a listener for the display button

			public void onClick(View v) {
				final CharSequence[] options = {
					mContext.getResources().getString(R.string.one_meter),
					mContext.getResources().getString(R.string.two_meter),
					mContext.getResources().getString(R.string.three_meter) };
				AlertDialog.Builder builder = new AlertDialog.Builder(MainUiActivity.this);
				builder.setTitle(
					mContext.getResources().getString(R.string.pick_a_display_mode));
				// The current layout is pre-checked at position mMeterNumber - 1; picking an item
				// passes item + 1, the new panel count, on.
				builder.setSingleChoiceItems(options, mMeterNumber - 1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
							DialogInterface dialogInterface, int item) {
								switchMeterModePrompt(item + 1);
								dialogInterface.dismiss();
						}
					})
					.setCancelable(true)
					.setPositiveButton("Back", null);
					builder.create().show();
			}
		});

		// Auto connect to the favourite devices
		for (int i = 0; i < mMeterNumber; i++) {
			// Only the visible panels are connected at start; hidden panels connect when
			// switchMeterNumber shows them.
			connect(i);
		}
	}

	/**
	 * Looks up the favourite address saved for this panel and connects to it. Values shorter than
	 * 17 characters, including the "" default, are ignored.
	 */
	private void connect(int meter) {
		String meterMacAdd = mSharedPreferences.getString(PREF_FAV_BT + meter,
				"");
		if (meterMacAdd.length() >= 17) {

			// 17 is the length of a colon-separated address such as 00:11:22:33:44:55; keeping
			// only the tail lets a stored value carry a prefix, so "Meter A 00:11:22:33:44:55"
			// yields just the address.
			meterMacAdd = meterMacAdd.substring(meterMacAdd.length() - 17);
			connectAddress(meter, meterMacAdd);
		}
	}

	/**
	 * Refuses the address if any panel, this one included, already holds it. Otherwise it searches
	 * the bonded devices for one whose name contains one of three fixed brand strings and whose
	 * address occurs in meterMacAdd. It then connects through the same intent shape that the
	 * device list returns.
	 */
	private void connectAddress(int meter, String meterMacAdd) {
		// Connecting Device;
		if (mBtDeviceMacAdds.contains(meterMacAdd)) {
			Toast.makeText(this, R.string.bt_already_connected,
					Toast.LENGTH_LONG).show();
		} else {
			// Only bonded devices are considered, so an address that was never paired is never
			// connected here.
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = mBtAdapter
					.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					// Only a supported meter with the wanted address
					if (device.getName() != null && (device.getName().contains("Agilent")
							|| device.getName().contains("Keysight") || device
							.getName().contains("KEYSIGHT"))
							&& meterMacAdd.contains(device.getAddress())) {
						// The intent carries device_address and PREF_METER_NUMBER, the same extras
						// onActivityResult passes on from the device list.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString(BluetoothMeter.KEY_DEVICE_MAC_ADDRESS, meterMacAdd);
						bundle.putInt(PREF_METER_NUMBER, meter);
						intent.putExtras(bundle);
						// The meter is disconnected first, and connectDevice runs only if its
						// state is then idle, failed or lost.
						mBtMeters.get(meter).disconnectDevice();
						if ((mBtMeters.get(meter).getMeterState() == BluetoothService.STATE_CONNECTING_FAILED)
								|| (mBtMeters.get(meter).getMeterState() == BluetoothService.STATE_CONNECTION_LOST)
								|| (mBtMeters.get(meter).getMeterState() == BluetoothService.STATE_IDLE)) {
							mBtMeters.get(meter).connectDevice(intent);
						}

					}
				}
			}
		}
	}

	/**
	 * Rebuilds the page served by the web server as a table with one row per visible panel. The
	 * left cell holds the HTML-escaped export text with line breaks as <br>, and the right cell
	 * holds a PNG screenshot of the panel scaled to 500 px wide, inlined as a base64 data URI. It
	 * runs on connection events and on every reading, and nothing happens while webServer is null.
	 */
	private void exportHtml() {
		// Check if Text View has any values
		if (exportMeterText().toString().length() > 0) {
			// Get Image
			StringBuilder strBuilder = new StringBuilder();
			if (webServer != null) {
				Bitmap bitmap = exportMeterImage((ViewGroup) findViewById(R.id.meter_01));
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap = getResizedBitmap(bitmap, 500);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageByteArray = stream.toByteArray();
				String data = Base64.encodeToString(imageByteArray,
						Base64.DEFAULT);
				strBuilder
						.append("<tr><td>"
								+ TextUtils.htmlEncode(exportSingleMeterText(0).toString())
										.replaceAll("\n", "<br>")
								+ "</td><td>"
								+ "<div><img src=\"data:image/png;base64,"
								+ data + "\" alt=\"Mobile Meter 1\"></div> <br>"
								+ "</td></tr>");
				// The nesting adds panel B only when two or more panels are visible, and panel C
				// only when all three are.
				if (mMeterNumber > 1) {
					bitmap = exportMeterImage((ViewGroup) findViewById(R.id.meter_02));
					stream = new ByteArrayOutputStream();
					bitmap = getResizedBitmap(bitmap, 500);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					imageByteArray = stream.toByteArray();
					data = Base64.encodeToString(imageByteArray,
							Base64.DEFAULT);
					strBuilder
							.append("<tr><td>"
									+ TextUtils.htmlEncode(exportSingleMeterText(1).toString())
											.replaceAll("\n", "<br>")
									+ "</td><td>"
									+ "<div><img src=\"data:image/png;base64,"
									+ data + "\" alt=\"Mobile Meter 2\"></div> <br>"
									+ "</td></tr>");
					if (mMeterNumber > 2) {
						bitmap = exportMeterImage((ViewGroup) findViewById(R.id.meter_03));
						stream = new ByteArrayOutputStream();
						bitmap = getResizedBitmap(bitmap, 500);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						imageByteArray = stream.toByteArray();
						data = Base64.encodeToString(imageByteArray,
								Base64.DEFAULT);
						strBuilder
								.append("<tr><td>"
										+ TextUtils.htmlEncode(exportSingleMeterText(2).toString())
												.replaceAll("\n", "<br>")
										+ "</td><td>"
										+ "<div><img src=\"data:image/png;base64,"
										+ data + "\" alt=\"Mobile Meter 3\"></div> <br>"
										+ "</td></tr>");
					}
				}
				// A fixed 800 px table with 300 and 500 px columns, the second matching the 500 px
				// image width.
				webServer.setTemplate(
						"<table border=\"1\" style=\"table-layout:fixed; width:800px; overflow:hidden; word-wrap:break-word; \"><col width=\"300px\" /> <col width=\"500px\" /><tr><th style=\"width:50%;\">Text</th><th style=\"width:50%;\">Image</th> </tr>" +
								strBuilder.toString() + "</table>");
			}
		}
	}

	/**
	 * Created while the activity object is constructed on the main thread, so BluetoothMeter
	 * messages are handled on the UI thread. msg.arg1 must be 0, 1 or 2, because it indexes both
	 * mBtMeters and every view id array.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Obtain reference to data
			int meter = msg.arg1;
			// mBtMeters must already exist, which holds because only meters created in setup post
			// to this handler.
			BluetoothMeter btMeter = mBtMeters.get(meter);
			TextView btDeviceModel = (TextView) findViewById(mBtDeviceModelIds[meter]);
			TextView meterModel = (TextView) findViewById(mMeterModelIds[meter]);
			TextView meterDisplay = (TextView) findViewById(mMeterDisplayIds[meter]);
			TextView meterUnit = (TextView) findViewById(mMeterUnitIds[meter]);
			TextView meterFunction = (TextView) findViewById(mMeterFunctionIds[meter]);
			ImageView meterFunctionImg = (ImageView) findViewById(mMeterFunctionImgIds[meter]);
			TextView meterLastupdate = (TextView) findViewById(mMeterLastUpdateIds[meter]);
			Button connectButton = (Button) findViewById(mConnectButtonIds[meter]);
			Button modeButton = (Button) findViewById(mModeButtonIds[meter]);
			Button identButton = (Button) findViewById(mIdentButtonIds[meter]);
			ImageView batteryIcon = (ImageView) findViewById(mMeterBatteryIds[meter]);
			switch (msg.what) {
			// Handle disconnected state
			case MESSAGE_BT_IDLE:
				Log
						.d(TAG, "bt device " + meter
								+ " disconnected");
				// Clearing the address frees the device to be connected to any panel again.
				mBtDeviceMacAdds.set(meter, "");
				btDeviceModel.setTextColor(Color.RED);
				meterDisplay.setTextColor(Color.RED);
				connectButton.setText(getText(R.string.connect));
				// Starts the panel's "Disconnected" blink; MESSAGE_METER_FOUND stops it.
				flipMeterModel(true, meter);
				meterModel.setTextColor(Color.RED);
				modeButton.setEnabled(false);
				identButton.setEnabled(false);
				batteryIcon.setImageResource(R.drawable.battery_nc);
				break;
			// Handle connecting state
			case MESSAGE_BT_CONNECTING:
				Log.d(TAG, "meter " + meter
						+ " in connecting");
				btDeviceModel.setText("Connecting...");
				btDeviceModel.setTextColor(Color.RED);
				batteryIcon.setImageResource(R.drawable.battery_nc);
				break;
			// Handle connecting failed
			case MESSAGE_BT_CONNECTING_FAILED:
				Log.d(TAG, "meter " + meter
						+ " connecting failed");
				btDeviceModel.setText(R.string.connection_failed);
				btDeviceModel.setTextColor(Color.RED);
				batteryIcon.setImageResource(R.drawable.battery_nc);
				connectButton.setText(getText(R.string.connect));
				// The web page is rebuilt so it shows the failure text from the panel.
				exportHtml();
				break;
			// Handle connected state
			case MESSAGE_BT_CONNECTED:
				Log.d(TAG, "meter " + meter
						+ " connected");
				// The device name is shown without its brand prefix; a name made of one of the
				// three prefixes, a space and a model shows only the model, and any other name is
				// shown unchanged.
				String deviceModel = msg.getData().getString(BluetoothMeter.KEY_DEVICE_NAME);
				String deviceMacAdd = msg.getData().getString(
						BluetoothMeter.KEY_DEVICE_MAC_ADDRESS);
				// Recording the address here is what lets connectAddress and onActivityResult
				// refuse the same device on another panel.
				mBtDeviceMacAdds.set(meter, deviceMacAdd);
				if (deviceModel.contains("Agilent ")) {
					btDeviceModel.setText(deviceModel.replace("Agilent ", ""));
				} else {
					if (deviceModel.contains("Keysight ")) {
						btDeviceModel.setText(deviceModel.replace("Keysight ", ""));
					} else {
						if (deviceModel.contains("KEYSIGHT ")) {
							btDeviceModel.setText(deviceModel.replace("KEYSIGHT ", ""));
						} else {
								btDeviceModel.setText(deviceModel);
							}
					}
				}
				btDeviceModel.setTextColor(Color.WHITE);
				connectButton.setText(getText(R.string.disconnect));
				// Re-enables the scan button that the stop branch may have disabled, tinted to
				// match whether a scan is running.
				if (isOneMeterBtConnected()) {
					mScanButton.setEnabled(true);
					if (mScanInProgress) {
						mScanButton.getBackground().clearColorFilter();
						mScanButton.getBackground().setColorFilter(Color.RED,
								PorterDuff.Mode.MULTIPLY);
					} else {
						mScanButton.getBackground().clearColorFilter();
						mScanButton.getBackground().setColorFilter(Color.GREEN,
								PorterDuff.Mode.MULTIPLY);
					}
				}
				exportHtml();
				break;
			// Shows "model-serial" in the model field, stops the blink, and enables the mode and
			// identify buttons, which stay enabled until the meter is lost or goes idle.
			case MESSAGE_METER_FOUND:
				Log.d(TAG, "meter " + meter
						+ " model found");
				// Fill in the meter display
				if ((btMeter.getMeterModel() != "")
						|| (btMeter.getMeterSn() != "")) {
					String meterModelSn = btMeter.getMeterModel() + "-"
							+ btMeter.getMeterSn();
					flipMeterModel(false, meter);
					meterModel.setText(meterModelSn);
					meterModel.setTextColor(Color.WHITE);
				}
				// The reading turns yellow unless the meter still shows the "------" placeholder.
				if (mBtMeters.get(meter).getMeterDisplayValue() != "------")
					meterDisplay.setTextColor(Color.YELLOW);
				modeButton.setEnabled(true);
				identButton.setEnabled(true);
				break;
			case MESSAGE_METER_LOST:
				Log.d(TAG, "meter " + meter
						+ " model lost");
				flipMeterModel(true, meter);
				meterModel.setTextColor(Color.RED);
				meterDisplay.setTextColor(Color.RED);
				batteryIcon.setImageResource(R.drawable.battery_nc);
				modeButton.setEnabled(false);
				identButton.setEnabled(false);
				exportHtml();
				break;
			// Copies the meter's current value, unit and function into the panel, refreshes the
			// web page, speaks the value for the selected meter, and stamps the update time.
			case MESSAGE_METER_VALUE_UPDATE:
				String disp = btMeter.getMeterDisplayValue();
				String unit = btMeter.getMeterUnit();
				String func = btMeter.getMeterFunction();
				String funcimg = btMeter.getMeterFunctionImg();
				if (disp == "" && unit == "" && unit == "") {
					// No any supported query at all
					meterDisplay.setText("------");
					meterUnit.setText("not supported");
					meterFunction.setText("");
				} else {
					meterDisplay.setText(disp);
					meterUnit.setText(unit);
					meterFunction.setText(func);
					Log.i("Image Tag", funcimg);
					// A non-empty image name hides the function text and shows the matching icon,
					// and an empty one does the reverse.
					if (funcimg.length() > 0) {
						meterFunctionImg.setVisibility(View.VISIBLE);
						meterFunction.setVisibility(View.GONE);
						meterFunctionImg.setImageResource(functionImgLookup(funcimg));
					} else {
						meterFunctionImg.setVisibility(View.GONE);
						meterFunction.setVisibility(View.VISIBLE);
					}
					exportHtml();

					// Only the panel chosen in the voice settings is spoken; meterselect "b"
					// matches meter index 1 only.
					if ((meterselect.equalsIgnoreCase("a") && meter == 0) ||
							(meterselect.equalsIgnoreCase("b") && meter == 1) ||
							(meterselect.equalsIgnoreCase("c") && meter == 2)){

						// The unit is turned into spoken words by XmlHandler before say() applies
						// its own replacements and throttle.
						String temp = disp + " " + mXmlHandler.getVoiceUnit(unit);
						Log.i("Voice Tag", temp);
						say(temp);
					}
				}
				// Stamped even when the placeholder branch ran, using a 12-hour clock with an
				// AM/PM marker; the label's line break is turned into a space on export.
				Date currentDate = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
				String formattedDateString = formatter.format(currentDate);
				meterLastupdate.setText("Updated on:\n" + formattedDateString);

				break;
			case MESSAGE_METER_BATTERY_UPDATE:
				int batteryLevel = btMeter.getBatteryLevel();
				// Bands: 0 shows no icon, up to 20 becomes battery_20, then 40, 60 and 80, up to
				// 150 becomes battery_100, and above 150 becomes battery_nc; for example 55 shows
				// battery_60, and negative values fall into the first band.
				if (batteryLevel == 0) {
					batteryIcon.setImageDrawable(null);
				} else if (batteryLevel <= 20) {
					batteryIcon.setImageResource(R.drawable.battery_20);
				} else if (batteryLevel <= 40) {
					batteryIcon.setImageResource(R.drawable.battery_40);
				} else if (batteryLevel <= 60) {
					batteryIcon.setImageResource(R.drawable.battery_60);
				} else if (batteryLevel <= 80) {
					batteryIcon.setImageResource(R.drawable.battery_80);
				} else if (batteryLevel <= 150) {
					batteryIcon.setImageResource(R.drawable.battery_100);
				} else {
					batteryIcon.setImageResource(R.drawable.battery_nc);
				}
			// The battery case has no break and ends here, where default only breaks.
			default:
				break;
			}
		}
	};

	/**
	 * Scales both axes by newWidth / width, which keeps the aspect ratio; a 1000 x 400 bitmap
	 * becomes 500 x 200.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Maps an image file name from the meter, ignoring case, to a drawable; any name not listed
	 * falls back to the dc icon.
	 */
	private int functionImgLookup(String img) {
		int ret = R.drawable.dc;
		if (img.equalsIgnoreCase("ac.png")) {
			ret = R.drawable.ac;
		} else if (img.equalsIgnoreCase("acdc.png")) {
			ret = R.drawable.acdc;
		} else if (img.equalsIgnoreCase("cap.png")) {
			ret = R.drawable.cap;
		} else if (img.equalsIgnoreCase("cond.png")) {
			ret = R.drawable.cond;
		} else if (img.equalsIgnoreCase("cont.png")) {
			ret = R.drawable.cont;
		} else if (img.equalsIgnoreCase("dc.png")) {
			ret = R.drawable.dc;
		} else if (img.equalsIgnoreCase("dio.png")) {
			ret = R.drawable.dio;
		} else if (img.equalsIgnoreCase("fre.png")) {
			ret = R.drawable.fre;
		} else if (img.equalsIgnoreCase("res.png")) {
			ret = R.drawable.res;
		} else if (img.equalsIgnoreCase("tem.png")) {
			ret = R.drawable.tem;
		} else if (img.equalsIgnoreCase("temJ.png")) {
			ret = R.drawable.temj;
		} else if (img.equalsIgnoreCase("temK.png")) {
			ret = R.drawable.temk;
		} else if (img.equalsIgnoreCase("temJ_t1.png")) {
			ret = R.drawable.temj_t1;
		} else if (img.equalsIgnoreCase("temK_t1.png")) {
			ret = R.drawable.temk_t1;
		} else if (img.equalsIgnoreCase("temJ_t2.png")) {
			ret = R.drawable.temj_t2;
		} else if (img.equalsIgnoreCase("temK_t2.png")) {
			ret = R.drawable.temk_t2;
		} else if (img.equalsIgnoreCase("temJ_dt.png")) {
			ret = R.drawable.temj_dt;
		} else if (img.equalsIgnoreCase("temK_dt.png")) {
			ret = R.drawable.temk_dt;
		} else if (img.equalsIgnoreCase("width_pos.png")) {
			ret = R.drawable.width_pos;
		} else if (img.equalsIgnoreCase("width_neg.png")) {
			ret = R.drawable.width_neg;
		} else if (img.equalsIgnoreCase("duty_pos.png")) {
			ret = R.drawable.duty_pos;
		} else if (img.equalsIgnoreCase("duty_neg.png")) {
			ret = R.drawable.duty_neg;
		} else if (img.equalsIgnoreCase("volt_dB.png")) {
			ret = R.drawable.volt_db;
		} else if (img.equalsIgnoreCase("mA_020.png")) {
			ret = R.drawable.ma_020;
		} else if (img.equalsIgnoreCase("mA_420.png")) {
			ret = R.drawable.ma_420;
		} else if (img.equalsIgnoreCase("hper.png")) {
			ret = R.drawable.hper;
		} else if (img.equalsIgnoreCase("volt_db.png")) {
			ret = R.drawable.volt_db;
		}
		return (ret);
	}

	/**
	 * Indexed by meter number; a slot is set when that panel's blink starts and cleared when it
	 * stops.
	 */
	private Blink[] blinks;

	/**
	 * When disconnected is true, starts a Blink with a 2000 period for the panel unless one is
	 * already running. Its runnable swaps the model text with "Disconnected" and back, and it
	 * never swaps the default meter_model string. When disconnected is false, it puts back the
	 * saved model text and stops the blink. The three branches differ only in the index they use.
	 */
	private void flipMeterModel(Boolean disconnected, final int meter) {
		final String notconnectedText = this.getResources().getString(
				R.string.meter_model);
		if (disconnected) {
			// A running blink is never replaced, so repeated IDLE or LOST messages do not stack
			// several timers on one panel.
			if ((meter == 0) && (blinks[meter] == null)) {
				blinks[meter] = new Blink(2000, new Runnable() {
					@Override
					public void run() {
						TextView meterModel = (TextView) findViewById(mMeterModelIds[0]);
						if (meterModel != null) {
							// For example, a text "U1-42" is saved into mModels[0] and replaced
							// by "Disconnected"; the next tick finds "Disconnected" and writes
							// "U1-42" back.
							String meterText = meterModel.getText().toString();
							if (meterText.equalsIgnoreCase("Disconnected")) {
								meterModel.setText(mModels[0]);
							} else {
								if (!meterText
										.equalsIgnoreCase(notconnectedText)) {
									mModels[0] = meterText;
									meterModel.setText("Disconnected");
								}
							}
						}
					}
				});
				blinks[meter].start();
			} else if ((meter == 1) && (blinks[meter] == null)) {
				blinks[meter] = new Blink(2000, new Runnable() {
					@Override
					public void run() {
						TextView meterModel = (TextView) findViewById(mMeterModelIds[1]);
						if (meterModel != null) {
							String meterText = meterModel.getText().toString();
							if (meterText.equalsIgnoreCase("Disconnected")) {
								meterModel.setText(mModels[1]);
							} else {
								if (!meterText
										.equalsIgnoreCase(notconnectedText)) {
									mModels[1] = meterText;
									meterModel.setText("Disconnected");
								}
							}
						}
					}
				});
				blinks[meter].start();
			} else if ((meter == 2) && (blinks[meter] == null)) {
				blinks[meter] = new Blink(2000, new Runnable() {
					@Override
					public void run() {
						TextView meterModel = (TextView) findViewById(mMeterModelIds[2]);
						if (meterModel != null) {
							String meterText = meterModel.getText().toString();
							if (meterText.equalsIgnoreCase("Disconnected")) {
								meterModel.setText(mModels[2]);
							} else {
								if (!meterText
										.equalsIgnoreCase(notconnectedText)) {
									mModels[2] = meterText;
									meterModel.setText("Disconnected");
								}
							}
						}
					}
				});
				blinks[meter].start();
			}
		} else {
			// Restoring the text before stopping the blink keeps a panel that reconnects in the
			// "Disconnected" phase from showing that word.
			TextView meterModel = (TextView) findViewById(mMeterModelIds[meter]);
			if (meterModel != null) {
				if (meterModel.getText().toString()
						.equalsIgnoreCase("Disconnected")) {
					meterModel.setText(mModels[meter]);
				}
				if (blinks[meter] != null) {
					blinks[meter].stop();
					blinks[meter] = null;
				}
			}
		}
	}

	/**
	 * Redraws the main view; onStart's timer posts this every 5 ms.
	 */
	private Runnable refresh_screen = new Runnable() {
		@Override
		public void run() {
			View mainView = findViewById(R.id.mainView);
			mainView.refreshDrawableState();
			mainView.invalidate();
		}
	};

	/**
	 * Shares the same text that exportMeterText builds, through a chooser, with the app name as
	 * subject.
	 */
	private void shareAsText() {
		// create the send intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		shareIntent.setType("text/plain");

		// add the subject
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

		// build the body of the message to be shared
		StringBuilder strBuilder = exportMeterText();

		// add the message
		String textToShare = strBuilder.toString();
		shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		// start the chooser for sharing
		startActivity(Intent.createChooser(shareIntent, "Share Via"));
	}

	/**
	 * Holds the media URI of the most recent saved screenshot; it is null when
	 * addImageAsApplication failed.
	 */
	private static Uri meterScreenShotUri;

	/**
	 * Captures all visible panels as one bitmap, writes it into the save folder as
	 * MMeter_<date>_<time>.png, registers it in the media store, and shows the path.
	 */
	private void saveAsImage() {
		String PATH = Environment.getExternalStorageDirectory()
				.toString()
				+ "/" + mSaveFileLocation + "/";
		Bitmap screenshotBitmap = exportMeterImage((ViewGroup) findViewById(R.id.all_meters_linear_layout));
		Date saveCurDate = new java.util.Date();
		// The pattern gives names like MMeter_yyyyMMdd_HHmmss.png; two saves in the same second
		// get the same name, and then the existing file is kept.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
		String formattedDateString = formatter.format(saveCurDate);
		meterScreenShotUri = addImageAsApplication(getContentResolver(),
				"MMeter_" + formattedDateString + ".png",
				System.currentTimeMillis(), PATH,
				"MMeter_" + formattedDateString + ".png",
				screenshotBitmap, null);
		Toast toast = Toast.makeText(this,
				"Image Saved as " + PATH + "MMeter_" + formattedDateString + ".png",
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Saves a screenshot exactly as saveAsImage does and attaches its media URI as the shared
	 * stream, along with the email text from resources.
	 */
	private void shareAsImage() {
		String PATH = Environment.getExternalStorageDirectory()
				.toString()
				+ "/" + mSaveFileLocation + "/";
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		// add the subject
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_content));

		Bitmap screenshotBitmap = exportMeterImage((ViewGroup) findViewById(R.id.all_meters_linear_layout));
		Date saveCurDate = new java.util.Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
		String formattedDateString = formatter.format(saveCurDate);
		meterScreenShotUri = addImageAsApplication(
				getContentResolver(),
				"MMeter_" + formattedDateString + ".png",
				System.currentTimeMillis(), PATH,
				"MMeter_" + formattedDateString + ".png",
				screenshotBitmap, null);
		// NEW_TASK is set on the send intent before it is wrapped in the chooser.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.putExtra(Intent.EXTRA_STREAM, meterScreenShotUri);

		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	private void shareAsBoth() {
		// create the send intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		// build the body of the message to be shared
		StringBuilder strBuilder = exportMeterText();

		// add the message
		String textToShare = strBuilder.toString();

		String PATH = Environment.getExternalStorageDirectory()
				.toString()
				+ "/" + mSaveFileLocation + "/";
		Bitmap screenshotBitmap = exportMeterImage((ViewGroup) findViewById(R.id.all_meters_linear_layout));
		Date saveCurDate = new java.util.Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
		String formattedDateString = formatter.format(saveCurDate);
		meterScreenShotUri = addImageAsApplication(
				getContentResolver(),
				"MMeter_" + formattedDateString + ".png",
				System.currentTimeMillis(), PATH,
				"MMeter_" + formattedDateString + ".png",
				screenshotBitmap, null);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_STREAM, meterScreenShotUri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

		shareIntent.setType("image/*");

		startActivity(Intent.createChooser(shareIntent, "Share Via"));
	}

	/**
	 * Starts with the email_content resource and a blank line, then adds each visible panel's
	 * block, so its length is never zero.
	 */
	private StringBuilder exportMeterText() {
		StringBuilder strBuilder = new StringBuilder();
		String textToShare = getResources().getString(R.string.email_content);
		textToShare += "\n\n";
		strBuilder.append(textToShare);
		for (int i = 0; i < mMeterNumber; i++) {
			strBuilder.append(exportSingleMeterText(i));
		}
		return strBuilder;
	}

	/**
	 * Returns an empty builder for an index outside the visible panels. Otherwise it reads every
	 * field straight from the panel's TextViews, so the export matches the screen, including a
	 * "Disconnected" shown mid-blink.
	 */
	private StringBuilder exportSingleMeterText(int index) {
		StringBuilder strBuilder = new StringBuilder();
		// Indexes 0, 1 and 2 are labelled A, B and C.
		if (index < mMeterNumber) {
			int i = index;
			strBuilder.append("Meter: "
					+ ((i == 0) ? "A" : ((i == 1) ? "B" : "C"))
					+ "\n");
			strBuilder.append("Bluetooth ID: "
					+ ((TextView) findViewById(mBtDeviceModelIds[i])).getText().toString() + "\n");
			strBuilder.append("Multimeter ID: "
					+ ((TextView) findViewById(mMeterModelIds[i])).getText().toString() + "\n");
			strBuilder
					.append("Measurement Result: "
							+ ((TextView) findViewById(mMeterDisplayIds[i])).getText()
									.toString() + " ");
			strBuilder.append(
					((TextView) findViewById(mMeterUnitIds[i])).getText()
							.toString() + "\n");
			strBuilder.append("Measurement Mode: "
					+ ((TextView) findViewById(mMeterFunctionIds[i])).getText().toString() + "\n");
			// The label's line break becomes a space, so the line reads "Updated on: <time>".
			strBuilder.append(
					((TextView) findViewById(mMeterLastUpdateIds[i]))
							.getText().toString().replaceAll("\n", " ") + "\n");
			strBuilder.append("Note: "
					+ ((TextView) findViewById(mMeterNotesIds[i])).getText().toString() + "\n");
			strBuilder.append("\n");
		}
		return strBuilder;
	}

	/**
	 * Draws the view into a bitmap of its current size in RGB_565, which has no alpha channel; a
	 * view that has not been laid out has zero size, and createBitmap rejects that.
	 */
	private Bitmap exportMeterImage(ViewGroup rootView) {
		Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		rootView.draw(canvas);
		return bitmap;
	}

	/**
	 * Creates the directory if needed, and writes the file only if it does not exist yet, as PNG
	 * from source or as raw jpegData when source is null. It then inserts a media store row
	 * pointing at the file. An IO failure returns null, and an existing file is registered again
	 * without being rewritten.
	 */
	private Uri addImageAsApplication(ContentResolver cr, String name,
			long dateTaken, String directory, String filename, Bitmap source,
			byte[] jpegData) {
		Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		OutputStream outputStream = null;
		String filePath = directory + "/" + filename;
		try {
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
				Log.d(TAG, dir.toString() + " create");
			}
			File file = new File(directory, filename);
			// An already existing file is not rewritten but still registered
			if (file.createNewFile()) {
				outputStream = new FileOutputStream(file);
				if (source != null) {
					source.compress(Bitmap.CompressFormat.PNG, 100,
							outputStream);
				} else {
					outputStream.write(jpegData);
				}
			}
		} catch (FileNotFoundException ex) {
			Log.d(TAG, ex.toString());
			return null;
		} catch (IOException ex) {
			Log.d(TAG, ex.toString());
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
			}
		}
		// Only five columns are set here; the constructor argument just sizes the map.
		ContentValues values = new ContentValues(7);
		values.put(Images.Media.TITLE, name);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, source != null ? "image/png" : "image/jpeg");
		values.put(Images.ImageColumns.DATA, filePath);
		return cr.insert(IMAGE_URI, values);
	}

	/**
	 * Looks at all three meters, hidden panels included, so a meter left connected on a hidden
	 * panel still counts.
	 */
	private boolean isOneMeterBtConnected() {
		boolean oneConnected = false;
		for (int i = 0; i < mBtMeters.size(); i++) {
			if (mBtMeters.get(i).getMeterState() == BluetoothService.STATE_CONNECTED) {
				oneConnected = true;
			}
		}
		return oneConnected;
	}

	/**
	 * Also covers all three meters, and the connect button refuses to act while this is true.
	 */
	private boolean isMeterInScanning() {
		boolean scanning = false;
		for (int i = 0; i < mBtMeters.size(); i++) {
			if (mBtMeters.get(i).isScanning()) {
				scanning = true;
			}
		}
		return scanning;
	}

	// Id of the ongoing notification
	private static final int NOTE_ID = 1;

	/**
	 * Null until startWebServer has created a server; exportHtml and stopWebServer both check it.
	 */
	private NanoHTTPD webServer;

	/**
	 * The menu is opened by the settings button as well as by the device menu key.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater itemInflater = getMenuInflater();
		// Inflate the option menu resource into the menu
		itemInflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Returns false for every item, after the chosen action has already been started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startPreferences();
			break;
		case R.id.menu_feedback:
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "feedback@mobilemeter.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Feedbacks for Mobile Meter");
			emailIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"Company:\nName:\nJob Title:\nCountry:\nCan Keysight contact you for further clarification (if needed)? Yes/No\nFeedbacks:");
			startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
			break;
		case R.id.menu_tutorial:
			// Starts the tutorial with the Init_Data extra set to true.
			Intent i = new Intent(MainUiActivity.this, TutorialActivity.class);
			i.putExtra("Init_Data", true);
			startActivity(i);
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.menu_about:
			Intent intent = new Intent(MainUiActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_exit:
			exitApplicationPrompt();
			break;
		}
		return false;
	}

	/**
	 * Back goes through the exit prompt, so the activity only finishes when the user confirms.
	 */
	@Override
	public void onBackPressed() {
		exitApplicationPrompt();
	}

	/**
	 * Handles the results of device selection, the Bluetooth enable request, the SCPI screen, the
	 * general settings and the voice settings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode + "from " + requestCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address and meter number tag
				int meterNumber = data.getExtras().getInt(
						PREF_METER_NUMBER);
				String meterMacAdd = data.getExtras().getString(
						BluetoothMeter.KEY_DEVICE_MAC_ADDRESS);
				// The same duplicate check as in connectAddress, since a device picked from the
				// list may already sit on another panel.
				if (mBtDeviceMacAdds.contains(meterMacAdd)) {
					Toast.makeText(this, R.string.bt_already_connected,
							Toast.LENGTH_LONG).show();
				} else {
					// Disconnect comes first; the returned intent is passed on as is, carrying
					// device_address and the meter index.
					mBtMeters.get(meterNumber).disconnectDevice();
					mBtMeters.get(meterNumber).connectDevice(data);
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setup();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		// Sends each command from the returned string in order, then asks for one reading a second
		// later so the panel shows the new mode.
		case REQUEST_SCPI:
			if (resultCode == Activity.RESULT_OK) {
				// Get the meter number and SCPI array sent
				int meterNumber = data.getExtras().getInt(
						PREF_METER_NUMBER);
				String scpi = data.getExtras().getString(BluetoothMeter.KEY_SCPI_COMMAND);
				// Commands end at a two-character backslash-n sequence, not at a newline;
				// searching for "\\n" matches those two characters.
				int endlIndex = scpi.indexOf("\\n");
				while (endlIndex >= 0) {
					String command = scpi.substring(0, endlIndex);
					mBtMeters.get(meterNumber).sendCommand(command);
					// The cut resumes three characters after the sequence starts, so one more
					// character after it is dropped; "AB\n XY\n " with a space after each sequence
					// sends "AB" and then "XY". Text after the last sequence is never sent.
					endlIndex += 3;
					if (endlIndex < scpi.length()) {
						scpi = scpi.substring(endlIndex);
						endlIndex = scpi.indexOf("\\n");
					} else {
						endlIndex = -1;
					}
				}
				// Trigger a meter reading in single run mode for one device
				mBtMeters.get(meterNumber).startSingleRunWithDelay(1000);
			}
			break;
		// Copies the returned settings into the static fields, starts or stops the web server only
		// if that flag changed, updates the notification, and saves everything.
		case REQUEST_PREFERENCES:
			if (resultCode == RESULT_OK) {
				mShowNotification = data.getExtras().getBoolean(
						PREF_SHOW_NOTIFICATION);
				mTemperatureUnit = data.getExtras().getInt(PREF_TEMPERATURE_UNIT);
				mWebServerPort = data.getExtras().getInt(PREF_WEB_SERVER_PORT);
				mSaveFileLocation = data.getExtras().getString(PREF_SAVEFILE_LOCATION);
				boolean mNewWebServer = data.getExtras().getBoolean(PREF_WEB_SERVER);
				// A changed port alone does not restart a running server; the new port is used the
				// next time the server starts.
				if (mWebServer != mNewWebServer) {
					mWebServer = mNewWebServer;
					if (mWebServer) {
						startWebServer(mWebServerPort);
					} else {
						stopWebServer();
					}
				}
				// Without this, the ongoing notification would only change on the next onStop.
				if (mShowNotification) {
					setOngoingNotification();
				} else {
					mNotificationManager.cancel(NOTE_ID);
				}
				// Update the PreferenceManger
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				// mMeterNumber and mBtOff are not part of the result and are saved with their
				// current values.
				editor.putInt(PREF_METER_NUMBER, mMeterNumber);
				editor.putBoolean(PREF_SHOW_NOTIFICATION, mShowNotification);
				editor.putInt(PREF_TEMPERATURE_UNIT, mTemperatureUnit);
				editor.putBoolean(PREF_WEB_SERVER, mWebServer);
				editor.putInt(PREF_WEB_SERVER_PORT, mWebServerPort);
				editor.putBoolean(PREF_BT_OFF, mBtOff);
				editor.putString(PREF_SAVEFILE_LOCATION, mSaveFileLocation);
				editor.commit();
			}
			break;
		// Runs whatever the result code is and rereads the voice settings from the default
		// preferences, as onCreate does.
		case REQUEST_VOICE_PREFERENCES:
			// Reload the voice out settings when the activity is closed
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			voiceout = pref.getBoolean("voiceout_enabled", false);
			meterselect = pref.getString("meter_selection", "A");
			voiceSpeed = pref.getInt("voice_speed", 4);
			// Resetting the throttle lets the next reading be spoken at once under the new
			// settings.
			nextUpdate = System.currentTimeMillis();
			AudioManager mAudioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			ImageView voiceImg = (ImageView) findViewById(R.id.meter_voiceout_01);
			voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("a"))?View.VISIBLE:View.GONE);
			voiceImg = (ImageView) findViewById(R.id.meter_voiceout_02);
			voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("b"))?View.VISIBLE:View.GONE);
			voiceImg = (ImageView) findViewById(R.id.meter_voiceout_03);
			voiceImg.setVisibility(voiceout && (meterselect.equalsIgnoreCase("c"))?View.VISIBLE:View.GONE);
			Log.i("Voice Out", "Meter selected is " + meterselect + " speed is " + String.valueOf(voiceSpeed));
			break;
		}
	}

	/**
	 * Passes the current values under the same keys that onActivityResult reads back for
	 * REQUEST_PREFERENCES.
	 */
	private void startPreferences() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean(PREF_SHOW_NOTIFICATION, mShowNotification);
		bundle.putInt(PREF_TEMPERATURE_UNIT, mTemperatureUnit);
		bundle.putBoolean(PREF_WEB_SERVER, mWebServer);
		bundle.putInt(PREF_WEB_SERVER_PORT, mWebServerPort);
		bundle.putString(PREF_SAVEFILE_LOCATION, mSaveFileLocation);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_PREFERENCES);
	}

	/**
	 * Passes no extras; the settings are reloaded from the default shared preferences when the
	 * screen returns.
	 */
	private void startVoicePreferences() {
		Intent intent = new Intent(this, ShowVoiceSettingsActivity.class);
		startActivityForResult(intent, REQUEST_VOICE_PREFERENCES);
	}

	/**
	 * Asks for confirmation, with a checkbox preset from mBtOff. On Yes it saves the checkbox,
	 * turns Bluetooth off if the box is checked, stops speech and the server, and finishes;
	 * onPause then sees isFinishing and runs cleanUp.
	 */
	private void exitApplicationPrompt() {

		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(R.string.check_for_turn_off_bluetooth);
		checkBox.setChecked(mBtOff);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.quit_application);
		builder.setMessage(R.string.do_you_want_to_quit_the_application_);
		builder.setView(checkBox);
		
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Reading the checkbox here saves the choice before cleanUp persists
							// mBtOff.
							mBtOff = checkBox.isChecked();
							if (mBtOff)
								mBluetoothAdapter.disable();
							if (tts != null) {
								tts.stop();
								tts.shutdown();
							}
							stopWebServer();
							finish();
						}
					}
				});
		builder.setNegativeButton("No", null);
		builder.show();
	}

	/**
	 * number must be 1 to 3, because it indexes the three-name array. The notes of all panels are
	 * saved first, then connected meters beyond the new count are disconnected; going from 3 to 1
	 * disconnects indexes 1 and 2. switchMeterNumber then shows the panels and connects newly
	 * visible ones.
	 */
	private void switchMeterModePrompt(int number) {
		CharSequence cs[] = new String[] { "One-Meter", "Two-Meter",
				"Three-Meter" };
		mMeterNumber = number;

		Toast.makeText(getApplicationContext(), cs[mMeterNumber - 1],
				Toast.LENGTH_SHORT).show();

		// Saving the notes here keeps what was typed on a panel that is about to be hidden.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREF_METER_NUMBER, mMeterNumber);
		for (int i = 0; i < mBtMeters.size(); i++) {
			editor.putString(PREF_NOTE_LIST.get(i), ((TextView) findViewById(mMeterNotesIds[i])).getText().toString());
		}
		editor.commit();

		for (int i = mMeterNumber; i < mBtMeters.size(); i++) {
			if (mBtMeters.get(i).getMeterState() == BluetoothService.STATE_CONNECTED) {
				mBtMeters.get(i).disconnectDevice();
			}
		}

		switchMeterNumber(mMeterNumber);
	}

	/**
	 * Restarts this activity from its own launching intent with no animation, by finishing it and
	 * starting the same intent again.
	 */
	@SuppressWarnings("unused")
	private void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		if (D) {
			Log.d(TAG, "+++ onPause() +++");
		}
		super.onPause();

		// cleanUp runs here only when the activity is really finishing, and onDestroy calls it
		// again, so every step of cleanUp has to tolerate a second run.
		if (isFinishing()) {
			cleanUp();
		}
	}

	/**
	 * A finishing activity gets no notification, and onResume cancels it again when the user
	 * returns.
	 */
	@Override
	protected void onStop() {
		if (D) {
			Log.d(TAG, "+++ onStop() +++");
		}
		super.onStop();
		mRefreshTimer.cancel();

		// show notification at the top bar on phone
		if (mShowNotification && !isFinishing()) {
			setOngoingNotification();
		} else {
			mNotificationManager.cancel(NOTE_ID);
		}
	}

	/**
	 * Stops the Bluetooth audio link, removes the notification, shuts down speech and the web
	 * server, cancels the scan loop, disconnects connected meters, and saves the settings and
	 * notes. Several steps check for null because this can run before setup has created the
	 * meters.
	 */
	private void cleanUp() {
		//Clean up code for the audio manager for the Bluetooth HFP Profile
		AudioManager mAudioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		// SCO is stopped only when the platform reports that it is available while no call is
		// active.
		if(mAudioManager.isBluetoothScoAvailableOffCall()) {             // Bluetooth working in SCO mode?
			mAudioManager.stopBluetoothSco();         // Release BT SCO mode
		}

		// Make sure to cancel the notification
		mNotificationManager.cancel(NOTE_ID);
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		stopWebServer();

		// Stop scan and cancel scan task
		if ((mScanHandler != null) && (mScanTask != null)) {
			// Removing the callbacks stops the loop even though mScanInProgress stays set.
			mScanHandler.removeCallbacks(mScanTask);
		}
		// Stop all bluetooth connections
		if (mBtMeters != null) {
			// Only connected meters are told to disconnect.
			for (int i = 0; i < mBtMeters.size(); i++) {
				final int meter = i;
				if (mBtMeters.get(meter).getMeterState() == BluetoothService.STATE_CONNECTED) {
					mBtMeters.get(meter).disconnectDevice();
				}
			}
		}
		// Update the PreferenceManger
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREF_METER_NUMBER, mMeterNumber);
		editor.putBoolean(PREF_SHOW_NOTIFICATION, mShowNotification);
		editor.putInt(PREF_TEMPERATURE_UNIT, mTemperatureUnit);
		editor.putBoolean(PREF_WEB_SERVER, mWebServer);
		editor.putInt(PREF_WEB_SERVER_PORT, mWebServerPort);
		editor.putBoolean(PREF_BT_OFF, mBtOff);
		editor.putString(PREF_SAVEFILE_LOCATION, mSaveFileLocation);
		// The notes are read from the TextViews, so edits made since the last save are kept.
		if (mBtMeters != null) {
			for (int i = 0; i < mBtMeters.size(); i++) {
				editor.putString(PREF_NOTE_LIST.get(i),
						((TextView) findViewById(mMeterNotesIds[i])).getText()
								.toString());
			}
		}
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		if (D) {
			Log.d(TAG, "+++ onDestroy() +++");
		}
		super.onDestroy();
		// This second cleanUp repeats the shutdown after onPause's, and the notification is
		// cancelled once more after it.
		cleanUp();
		mNotificationManager.cancel(NOTE_ID);
	}

	/**
	 * Called only when the manifest lets the activity handle configuration changes itself;
	 * otherwise the activity is recreated and onCreate rereads the default sizes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeTextSizeIfLandscape();
	}

	/**
	 * In portrait, restores the captured pixel sizes. In landscape, extra-large screens scale
	 * every field by 1.3 and the reading by 1.4, while other screens enlarge only the reading; a
	 * 40 px reading becomes 56 px. Only visible panels are changed, so hidden ones keep their
	 * previous size.
	 */
	private void changeTextSizeIfLandscape() {
		Configuration myNewConfig = getResources().getConfiguration();
		// In portrait restore the default sizes
		if (myNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			for (int i = 0; i < mMeterNumber; i++) {
				((TextView) findViewById(mBtDeviceModelIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mDeviceModelTextSize);
				((TextView) findViewById(mMeterModelIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mMeterModelTextSize);
				((TextView) findViewById(mMeterDisplayIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mDisplayTextSize);
				((TextView) findViewById(mMeterUnitIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mUnitTextSize);
				((TextView) findViewById(mMeterFunctionIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mFunctionTextSize);
				((TextView) findViewById(mMeterLastUpdateIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mLastUpdateTextSize);
				((TextView) findViewById(mMeterNotesIds[i])).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, mNoteTextSize);
			}
			// In landscape
		} else if (myNewConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 0; i < mMeterNumber; i++) {
				float multiplyFactor = 1.3f;
				float enhancedDeviceModelSize = mDeviceModelTextSize * multiplyFactor;
				float enhancedMeterModelSize = mMeterModelTextSize * multiplyFactor;
				// The reading gets a larger factor, 1.4, than every other field.
				float enhancedDisplaySize = mDisplayTextSize * 1.4f;
				float enhancedUnitSize = mUnitTextSize * multiplyFactor;
				float enhancedFunctionSize = mFunctionTextSize * multiplyFactor;
				float enhancedLastUpdateSize = mLastUpdateTextSize * multiplyFactor;
				float enhancedNoteSize = mNoteTextSize * multiplyFactor;

				// Only the screen size class decides whether the other fields grow as well.
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					((TextView) findViewById(mBtDeviceModelIds[i])).setTextSize(
							TypedValue.COMPLEX_UNIT_PX, enhancedDeviceModelSize);
					((TextView) findViewById(mMeterModelIds[i]))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									enhancedMeterModelSize);
					((TextView) findViewById(mMeterDisplayIds[i]))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									enhancedDisplaySize);
					((TextView) findViewById(mMeterUnitIds[i])).setTextSize(
							TypedValue.COMPLEX_UNIT_PX, enhancedUnitSize);
					((TextView) findViewById(mMeterFunctionIds[i])).setTextSize(
							TypedValue.COMPLEX_UNIT_PX, enhancedFunctionSize);
					((TextView) findViewById(mMeterLastUpdateIds[i]))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									enhancedLastUpdateSize);
					((TextView) findViewById(mMeterNotesIds[i])).setTextSize(
							TypedValue.COMPLEX_UNIT_PX, enhancedNoteSize);
				} else {
					((TextView) findViewById(mMeterDisplayIds[i])).setTextSize(
							TypedValue.COMPLEX_UNIT_PX, enhancedDisplaySize);
				}
			}
		}
	}

	/**
	 * Shows a notification in the taskbar.
	 */
	@SuppressWarnings("deprecation")
	private void setOngoingNotification() {
		// Posts an ongoing notification that opens the splash activity; onResume, cleanUp and
		// onDestroy remove it again by NOTE_ID.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The same text is used for the ticker and the expanded notification

		CharSequence title1 = "Mobile Meter";
		CharSequence message1 = "Select to restore";

		Context context = getApplicationContext();

		// The PendingIntent to launch our activity if the user
		// selects this notification
		Intent intent1;
		PendingIntent contentIntent;
		Notification notification;

		// The launcher action and category are added to the intent, together with the Init_Data
		// extra set to true.
		intent1 = new Intent(context, AgilentSplash.class);
		intent1.putExtra("Init_Data", true);

		intent1.setAction(Intent.ACTION_MAIN);
		intent1.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and no flags, so a new call reuses the same pending intent.
		contentIntent = PendingIntent.getActivity(getApplicationContext(),
				0, intent1, 0);

		notification = new Notification(R.drawable.ic_status, "Mobile Meter",
				System.currentTimeMillis());

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, title1, message1,
				contentIntent);

		// FLAG_ONGOING_EVENT keeps the user from swiping it away; only cancel(NOTE_ID) removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Send the notification; NOTE_ID is used later to cancel it.
		mNotificationManager.notify(NOTE_ID, notification);

	}

}
