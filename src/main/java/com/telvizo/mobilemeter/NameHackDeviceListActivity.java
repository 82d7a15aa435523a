package com.telvizo.mobilemeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvizo.TextSelected;
import com.telvizo.TextSelectedListAdapter;
import com.telvizo.TextSelectedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists any paired devices and devices detected in the area after discovery.
 * When a device is chosen by the user, the Mac address of the device is sent back to the parent Activity in the result
 * Intent.
 */

public class NameHackDeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;

    static SharedPreferences mSharedPreferences;

    private String mFavDevice;
    private int meterNumber;

    private Boolean autoConnectState = false;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private List<TextSelected> mPairedDevicesList;
    private int mSelectedItem = -1;
    /**
     * Long click to select or deselect one favourite device
     */
    private AdapterView.OnItemLongClickListener mDeviceLongClickListenerRadio = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            TextSelectedView selectedView = (TextSelectedView)v;
            // A long press on the row that is already the favourite clears it. A long press on any
            // other row moves the favourite mark to that row.
            if(selectedView.getSelected()){
                if(mSelectedItem!=-1){
                    // mSelectedItem is an adapter position, which may be off screen: the row's
                    // item is cleared and the visible rows are drawn again from their items.
                    mPairedDevicesList.get(mSelectedItem).setSelected(false);
                    ((ListView) parent).invalidateViews();
                }
                mSelectedItem = -1;

                SharedPreferences.Editor editor = mSharedPreferences.edit();

                // An empty string under "favbt_<meter>" means there is no favourite, and onCreate
                // reads it back as auto-connect being off.
                editor.putString("favbt_" + meterNumber, "");
                Log.i("favbt_" + meterNumber, "");

                editor.commit();
            }else{
                if(mSelectedItem!=-1){
                    mPairedDevicesList.get(mSelectedItem).setSelected(false);
                    ((ListView) parent).invalidateViews();
                }
                mSelectedItem = position;
                selectedView.setSelected(true);

                SharedPreferences.Editor editor = mSharedPreferences.edit();

                // This stores the full row text ("name\naddress"), not just the address. Readers
                // match it with contains(address), so both forms of the value work.
                editor.putString("favbt_" + meterNumber, selectedView.getText().toString());
                Log.i("favbt_" + meterNumber, selectedView.getText().toString());

                editor.commit();
            }
            return true;
        }
    };

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the
            // View
            String info = ((TextView) v).getText().toString();
            // The list text is built as name + "\n" + address, so the address is always the
            // trailing 17 characters (six hex pairs and five colons). The "none found"
            // placeholder has no address, and a tap on it does nothing.
            if (!info.contains("\n")) return;
            String address = info.substring(info.length() - 17);

            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // Remember the selected address as the favourite device for this meter
            if (autoConnectState) {
            // Only a checked auto-connect box keeps the chosen address as the favourite. Otherwise
            // the key is cleared, so the next launch opens with the box unchecked.
            editor.putString("favbt_" + meterNumber, address);
            Log.i("favbt_" + meterNumber, address);
            }
            else {
                editor.putString("favbt_" + meterNumber, "");
                Log.i("favbt_" + meterNumber, "");
            }

            editor.commit();

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("meter_number", meterNumber);
            bundle.putString("device_address", address);
            intent.putExtras(bundle);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListenerRadio = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the
            // View
            String info = ((TextSelectedView) v).getText().toString();
            // The same 17-character suffix rule applies to paired rows. The "none paired"
            // placeholder row has no address, and a tap on it does nothing.
            if (!info.contains("\n")) return;
            String address = info.substring(info.length() - 17);

            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // Remember the selected address as the favourite device for this meter
            if (autoConnectState) {
                editor.putString("favbt_" + meterNumber, address);
                Log.i("favbt_" + meterNumber, address);
            }
            else {
                editor.putString("favbt_" + meterNumber, "");
                Log.i("favbt_" + meterNumber, "");
            }

            editor.commit();

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("meter_number", meterNumber);
            bundle.putString("device_address", address);
            intent.putExtras(bundle);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed
                // already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null
                        && (device.getName().contains("Agilent") || device.getName().contains("Keysight"))) {

                    // The same device can be reported more than once during discovery. Its old row
                    // is removed before re-adding so each address appears once, possibly with an
                    // updated name.
                    for(int i = 0; i<mNewDevicesArrayAdapter.getCount();i++){

                        if(mNewDevicesArrayAdapter.getItem(i).contains(device.getAddress())){
                            mNewDevicesArrayAdapter.remove(mNewDevicesArrayAdapter.getItem(i));
                            break;
                        }
                    }
                    /**
                     * Show "Agilent" device names as "Keysight" ones
                     */
                    String keysightName = device.getName();

                    keysightName = keysightName.replaceAll("Agilent", "Keysight");

                    mNewDevicesArrayAdapter.add(keysightName + "\n" + device.getAddress());
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // The placeholder is added only when nothing was found. It is a plain string
                // without an address, so selecting it fails the 17-character substring in the
                // click handler.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            // Without extras, meterNumber stays 0, so preferences use the key "favbt_0".
            meterNumber = extras.getInt("meter_number");
        }

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesList = new ArrayList<TextSelected>();
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);


        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);

        TextSelectedListAdapter adapter = new TextSelectedListAdapter(this);

        adapter.setListItems(mPairedDevicesList);
        pairedListView.setAdapter(adapter);

        pairedListView.setOnItemClickListener(mDeviceClickListenerRadio);

        pairedListView.setOnItemLongClickListener(mDeviceLongClickListenerRadio);

        // Find and set up the ListView for newly discovered devices
        final ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                mNewDevicesArrayAdapter.clear();

                ViewGroup.LayoutParams params = newDevicesListView.getLayoutParams();

                //100dp
                float dpHeight = 100f;
                Resources r = getResources();
                float px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dpHeight,
                        r.getDisplayMetrics()
                );
                int valueInPixels = (int) px;

                params.height = valueInPixels;
                newDevicesListView.setLayoutParams(params);
                doDiscovery();
            }
        });

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // This must run before any handler touches mSharedPreferences. It is static and shared by
        // every instance of this activity.
        mSharedPreferences = getSharedPreferences("mobile_meter_basic_preference", 0);

        mFavDevice = mSharedPreferences.getString("favbt_" + meterNumber, "");

        // Auto-connect starts enabled exactly when a favourite is already stored for this meter
        // number.
        autoConnectState = !mFavDevice.contentEquals("");

        CheckBox autoCheckBox = (CheckBox) this.findViewById(R.id.autoconnect);
        // Prepare the AutoConnect setup box
        autoCheckBox.setChecked(autoConnectState);
        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoConnectState = isChecked;

                for(int i = 0; i<adapter.getCount(); i++){

                    // getView(i, null, null) builds a fresh view each time, so setEnabled here
                    // does not reach the rows on screen. Only invalidateViews below triggers a
                    // redraw.
                    TextSelectedView currentSelectedView = (TextSelectedView)adapter.getView(i,null,null);
                    currentSelectedView.setEnabled(isChecked);
                }
                pairedListView.invalidateViews();
            }
        });

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        // If there are paired devices, add each one to the
        // ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {

                // Only Agilent or Keysight names are listed. The index i counts listed rows only,
                // so mSelectedItem matches the position in the adapter. A device without a name
                // is skipped, as in discovery.
                if (device.getName() != null && (device.getName().contains("Agilent") || device.getName().contains("Keysight"))) {
                    // This is a substring test against the stored value. It matches both a bare
                    // address and a saved "name\naddress" string.
                    boolean state = mFavDevice.contains(device.getAddress());

                    if ( state == true ) {
                        mSelectedItem = i;
                    }

                    /**
                     * Show "Agilent" device names as "Keysight" ones
                     */
                    String keysightName = device.getName();

                    keysightName = keysightName.replaceAll("Agilent", "Keysight");

                    TextSelected textSelected = new TextSelected(keysightName + "\n" + device.getAddress(),
                            state, autoConnectState);
                    mPairedDevicesList.add(textSelected);
                    i++;
                }
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            TextSelected textSelected = new TextSelected(noDevices,
                    false, false);
            mPairedDevicesList.add(textSelected);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Leaving with auto-connect unchecked always wipes the favourite for this meter, even if a
        // row was long-pressed.
        if (!autoConnectState) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            editor.putString("favbt_" + meterNumber, "");
            Log.i("favbt_" + meterNumber, "");

            editor.commit();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D)
            Log.d(TAG, "doDiscovery()");

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

}
