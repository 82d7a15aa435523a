/*
 * Shows a settings screen filled from the launching Intent's extras and sends the edited values
 * back in a result Intent. onCreate copies the five incoming values into fields, fills the widgets
 * from them, and shows the external-storage save path and this device's Wi-Fi address with the
 * port. The OK handler reads the widgets back into the same fields and returns them under the same
 * MainUiActivity keys. Cancel or back leaves the RESULT_CANCELED set at the start. Tapping the
 * address opens a share chooser.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class PreferencesActivity extends Activity {

    boolean mShowNotification = false;

    int mTemperatureUnit = 1;

    boolean mWebServer = false;

    int mWebServerPort = 8080;

    String mFileSaveLocation = "MobileMeterBasic";

    RadioGroup mRadioGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // The launching Intent must carry extras, because the bundle is read with no null check. A
        // key that is absent gives false from getBoolean and 0 from getInt.
        Bundle bundle = getIntent().getExtras();

        mShowNotification = bundle.getBoolean(MainUiActivity.PREF_SHOW_NOTIFICATION);

        mTemperatureUnit = bundle.getInt(MainUiActivity.PREF_TEMPERATURE_UNIT);

        mWebServer = bundle.getBoolean(MainUiActivity.PREF_WEB_SERVER);

        mWebServerPort = bundle.getInt(MainUiActivity.PREF_WEB_SERVER_PORT);

        mFileSaveLocation = bundle.getString(MainUiActivity.PREF_SAVEFILE_LOCATION);

        CheckBox notificationCheckBox = (CheckBox) this.findViewById(R.id.notification_checkbox);

        notificationCheckBox.setChecked(mShowNotification);

        CheckBox webServerCheckBox = (CheckBox) this.findViewById(R.id.webserver_checkbox);

        webServerCheckBox.setChecked(mWebServer);

        EditText portEditText = (EditText) this.findViewById(R.id.webserver_portno);

        portEditText.setText(String.valueOf(mWebServerPort));

        EditText saveLocationEditText = (EditText) this.findViewById(R.id.savefile_location);

        saveLocationEditText.setText(mFileSaveLocation);

        // Example: with the default location "MobileMeterBasic", PATH becomes the external storage
        // root followed by "/MobileMeterBasic/".
        String PATH = Environment.getExternalStorageDirectory().toString() + "/" + mFileSaveLocation + "/";

        ((TextView) this.findViewById(R.id.preference_fullpath)).setText(getResources().getString(R.string.full_path) + PATH);

        ((EditText) this.findViewById(R.id.savefile_location)).setOnKeyListener(new View.OnKeyListener() {

            // Returning false lets the EditText still handle the key itself. The listener runs for
            // both key-down and key-up, so by the key-up event the text includes the typed key.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The shown path follows the text as it is typed.
                String PATH = Environment.getExternalStorageDirectory().toString() + "/" + ((EditText) v).getText() + "/";

                ((TextView) findViewById(R.id.preference_fullpath)).setText(getResources().getString(R.string.full_path) + PATH);

                return false;
            }

        });

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // getIpAddress packs the IPv4 address with the first octet in the lowest byte, and it is 0
        // when there is no Wi-Fi connection.
        int ipAddress = wifiInfo.getIpAddress();

        final String address = String.format("%d.%d.%d.%d", (ipAddress & 0xff),

        (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        ((TextView) this.findViewById(R.id.preference_ipaddress)).setText(getResources().getString(R.string.ip_address_) + address + ":" + mWebServerPort);

        ((TextView) this.findViewById(R.id.preference_ipaddress)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The shared port is the field's value at the time of the tap, not the number in
                // the port box. Before OK is pressed, that is the incoming port.
                shareAsText(address + ":" + mWebServerPort);
            }

        });

        mRadioGroup = ((RadioGroup) this.findViewById(R.id.radio_group));

        // Only units 1 and 2 have a radio button. Any other value leaves the group with nothing
        // checked.
        switch (mTemperatureUnit) {
            case 1:
                mRadioGroup.check(R.id.radiobutton_01);
                break;
            case 2:
                mRadioGroup.check(R.id.radiobutton_02);
                break;
            default:
                break;
        }

        Button ok_button = (Button) this.findViewById(R.id.ok_button);

        ok_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CheckBox notificationCheckBox = (CheckBox) PreferencesActivity.this.findViewById(R.id.notification_checkbox);

                mShowNotification = notificationCheckBox.isChecked();

                CheckBox webServerCheckBox = (CheckBox) PreferencesActivity.this.findViewById(R.id.webserver_checkbox);

                mWebServer = webServerCheckBox.isChecked();

                EditText portEditText = (EditText) PreferencesActivity.this.findViewById(R.id.webserver_portno);

                // A non-numeric or empty port field keeps the port that came in.
                try {
                    mWebServerPort = Integer.parseInt(portEditText.getText().toString());
                } catch (NumberFormatException e) {
                }

                EditText saveLocationEditText = (EditText) PreferencesActivity.this.findViewById(R.id.savefile_location);

                mFileSaveLocation = saveLocationEditText.getText().toString();

                // getCheckedRadioButtonId returns -1 when nothing is checked, and then neither
                // case matches. The incoming unit, for example 0, is sent back unchanged.
                int checkId = PreferencesActivity.this.mRadioGroup.getCheckedRadioButtonId();

                switch (checkId) {
                    case R.id.radiobutton_01:
                        mTemperatureUnit = 1;
                        break;
                    case R.id.radiobutton_02:
                        mTemperatureUnit = 2;
                        break;
                }

                // The result uses the same keys as the incoming extras, so the caller reads it the
                // same way it built the request.
                Intent intent = new Intent();

                Bundle bundle = new Bundle();

                bundle.putBoolean(MainUiActivity.PREF_SHOW_NOTIFICATION, mShowNotification);

                bundle.putInt(MainUiActivity.PREF_TEMPERATURE_UNIT, mTemperatureUnit);

                bundle.putBoolean(MainUiActivity.PREF_WEB_SERVER, mWebServer);

                bundle.putInt(MainUiActivity.PREF_WEB_SERVER_PORT, mWebServerPort);

                bundle.putString(MainUiActivity.PREF_SAVEFILE_LOCATION, mFileSaveLocation);

                intent.putExtras(bundle);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);

                finish();
            }

        });

        Button cancel_button = (Button) this.findViewById(R.id.cancel_button);

        cancel_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No result Intent is set here, so the caller gets RESULT_CANCELED with no data,
                // and all edits are dropped.
                finish();

            }

        });

    }

    /**
     * Builds a plain-text ACTION_SEND whose body is the address, a blank line, then the share
     * note. The chooser lets the user pick any app that accepts the type.
     */
    private void shareAsText(String address) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Keysight Mobile Meter - IP Address for Remote hosting");

        String body = address + "\n\n" + getResources().getString(R.string.enter_the_ip_address_note_share);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        startActivity(Intent.createChooser(emailIntent, "Share Via"));

    }

    /**
     * Nothing is saved on pause, so values reach the caller only through the OK button.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

}
