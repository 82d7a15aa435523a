/*
 * Polls one Bluetooth meter with a fixed cycle of SCPI queries, parses each reply into the meter's
 * displayed state, and reports changes to a UI handler by message. Connection goes through
 * BluetoothService, whose messages come back to mServiceHandler. A connect event starts one
 * polling run, and startScanningMode makes the cycle repeat. A 100 ms tick in mRunnable sends the
 * head of mPendingCommand only when no reply is awaited. MESSAGE_SENT marks the wait, and
 * MESSAGE_RECEIVED hands the reply to the parser picked by mLastSentMessage, then clears the wait.
 * Both handlers use the no-argument Handler constructor, so they run on the looper of the thread
 * that builds the object.
 */
package com.telvizo.mobilemeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Each instance serves the meter number given to its constructor. Incoming service messages for
 * another number are ignored, and every message it sends to the UI handler carries that number in
 * arg1.
 */
public class BluetoothMeter {
    
    // Debugging
    private static final String TAG = "BluetoothMeter";
    private static final boolean D = true;

    // message types
    public static final int  MESSAGE_STATE_CHANGE = 1; 
    /**
     * These codes, with MESSAGE_STATE_CHANGE above, are the what values mServiceHandler switches
     * on. For a state change, arg2 holds the BluetoothService state; for a received reply, obj
     * holds the bytes and arg2 their count.
     */
    public static final int  MESSAGE_DEVICE_CONNECTED= 2; 
    public static final int  MESSAGE_SENT = 3; 
    public static final int  MESSAGE_RECEIVED = 4;
    public static final int  MESSAGE_TOAST = 5;
    
    // key names passed to message
    public static final String KEY_DEVICE_NAME = "device_name";
    /**
     * connectDevice reads KEY_METER_NUMBER and KEY_DEVICE_MAC_ADDRESS from the intent extras, and
     * the connected messages carry KEY_DEVICE_NAME and KEY_DEVICE_MAC_ADDRESS in their bundles.
     */
    public static final String KEY_DEVICE_MAC_ADDRESS = "device_address";
    public static final String KEY_TOAST = "toast";
    public static final String KEY_SCPI_COMMAND = "scpi_command";

    public static final String KEY_METER_MODEL = "meter_model";
    public static final String KEY_METER_NUMBER = "meter_number";
    public static final String KEY_ROTARY_POSITION = "rotary_position";

    public static final String KEY_ENABLE_LIMIT = "enable_limit";
    public static final String KEY_LIMIT = "limit";
    

    // for Shared Preference
    static String PREFERENCE_NAME = "mobile_meter_basic_preference";
    static SharedPreferences mSharedPreferences;
    
    static final String mNote_01 = "note1";
    static final String mNote_02 = "note2";
    static final String mNote_03 = "note3";
    
    
    private String mDeviceName = null;
    private String mDeviceMacAddress = null;
    
    /**
     * These string fields start as empty strings in the constructor and are replaced only by the
     * parsers for replies. Each getter returns its field as is.
     */
    private String mMeterModel = null;
    private String mDbvDbm = null;
    private String mMeterSn = null;
    /**
     * Set from the CONF? reply. extractDisplayValue takes its decimal places and multiplier from
     * it, so a FETC? reply is formatted with the range of the last CONF? processed.
     */
    private Range mRange = null;
    private String mDisplayValue = null;
    private String mUnit = null;
    private String mFunction = null;
    private String mFunctionImg = null;
    /**
     * One character from the STAT? reply. It is "-1" before the first reply and whenever the reply
     * is too short.
     */
    private String mRotaryPosition;
    /**
     * Set by determineFishModel from the model, and at most one is true. convFunctionImage picks
     * the dBm or dBV images only when mIsSwordFish is set.
     */
    private boolean mIsSwordFish = false;
    private boolean mIsJellyFish = false;
    /**
     * 0 at start and -1 while the meter is not usable. Otherwise it holds one of 0, 20, 40, 60, 80
     * or 100 from extractMeterBatteryLevel.
     */
    private int mBatteryLevel;

    public boolean lock = false;
    
    private int mMeterNumber;
    private Handler mUiHandler;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter  = null;
    private BluetoothService mBluetoothService = null;
    
    private XmlHandler mXmlHandler;
    

    /**
     * Poll interval in milliseconds. The reply timeout counts these ticks, so 2000 ms is 20 ticks
     * with no reply.
     */
    private final int POST_DELAY = 100;
    private Handler mRunningHandler = new Handler();
    /**
     * One polling tick. With no reply awaited it sends the next queued command; otherwise it
     * counts toward the timeout. It reposts itself at the end, and each return skips the repost,
     * which is how a run ends.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mSendPending) {
                sendPendingCommand();
                // Sending restarts the timeout count. This happens even when sendCommand drops the
                // command for lack of a connection; then mSendPending stays false and the next
                // tick sends the following command.
                mTimer = 0;
                // After the last queued command is sent, a single run stops here, while scanning
                // mode queues the five queries again so the cycle repeats.
                if (mPendingCommand.isEmpty()) {
                	if (!mInScanning) {
                        stopScanningMode();
                        return;
                	} else {
                	    insertCommands();
                	}
                }
            } else {
                // incase meter does not respond
                mTimer += POST_DELAY;
                // While a reply is awaited, each tick adds 100 ms. At 2000 ms the meter is
                // reported lost and polling stops, and nothing here restarts it.
                if (mTimer >= 2000) {
                    mTimer = 0;
                    Log.d(TAG + " "+mMeterNumber, "time up! meter not response!");
                    // A battery level of -1 is the marker this class uses for a meter that is not
                    // usable. It is also set on disconnect and while connecting or after a failed
                    // connection.
                    mBatteryLevel = -1;
                    mUiHandler.obtainMessage(MainUiActivity.MESSAGE_METER_LOST, mMeterNumber, -1).sendToTarget();
                    stopScanningMode();
                    return;
                }
            }
            mRunningHandler.postDelayed(mRunnable, POST_DELAY);
        }
    };
    
    /**
     * First-in, first-out queue. The tick sends and removes index 0, addPendingCommand appends,
     * and an error reply puts the last command back at index 0 so it is retried first.
     */
    private Vector<String> mPendingCommand;
    /**
     * Set only in the MESSAGE_SENT case for the five polled queries. It is cleared when a reply is
     * processed, on timeout, and by the start and stop methods.
     */
    private Boolean mSendPending = false; // just sending command, wait for received message
    private Boolean mInScanning = false; // in running mode
    /**
     * Chooses which parser handles the next reply; an empty string matches none of them.
     */
    private String mLastSentMessage;
    /**
     * Milliseconds spent waiting for the current reply.
     */
    private int mTimer;
    
    /**
     * mServiceHandler is a field initializer, and Java runs all field initializers before this
     * body, so the service gets a built handler although the field is declared further down. The
     * empty strings give the parsers and getters values before the first reply.
     */
    public BluetoothMeter(Context context,  Handler handler, int meterNumber, XmlHandler xmlHandler) {
        mXmlHandler = xmlHandler;
        mMeterNumber = meterNumber;
        mContext = context;
        mUiHandler = handler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothService = new BluetoothService(mServiceHandler, mMeterNumber);
        mDeviceName = "";
        mDeviceMacAddress = "";
        mMeterModel = "";
        mDbvDbm = "";
        mMeterSn = "";
        mRange = new Range();
        mDisplayValue = "";
        mUnit = "";
        mFunction = "";
        mFunctionImg = "";
        // "-1" is the same value extractRotaryPosition returns when it fails.
        mRotaryPosition = "-1";
        // Stays 0 until the first battery reply, a connecting state or a disconnect changes it.
        mBatteryLevel = 0;
        mIsJellyFish = false;
        mIsSwordFish = false;
        mPendingCommand = new Vector<String>(0);
    }

    /**
     * Acts only when the intent's KEY_METER_NUMBER extra equals this meter's number; an intent for
     * another meter is ignored. The extras must be present and hold an address that
     * BluetoothAdapter.getRemoteDevice accepts, which per the Android API is a valid hardware
     * address string.
     */
    public void connectDevice(Intent data){
        if (data.getExtras().getInt(KEY_METER_NUMBER) != mMeterNumber) {
            return;
        }
        // Get the device MAC address
        String address = data.getExtras().getString(KEY_DEVICE_MAC_ADDRESS);

        // A request for the address already connected only shows a toast; any other address starts
        // a new connection through the service.
        if (mBluetoothService.getConnectedDeviceAddress().compareTo(address) == 0) {
            Log.d(TAG+ " "+mMeterNumber, "already connected with " + mBluetoothService.getConnectedDeviceName());
            Toast.makeText(mContext, "already connected with " + mBluetoothService.getConnectedDeviceName(), Toast.LENGTH_LONG).show();
        } else {
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            mBluetoothService.connecting(device);
        }
        
    }
    
    /**
     * Idles the service and marks the battery -1. Polling is not stopped here. While not
     * connected, sendCommand drops each command, so the tick keeps moving through the queue
     * without waiting.
     */
    public void disconnectDevice(){
        mBluetoothService.idle();
        mBatteryLevel = -1;
        // The state-change handler below sends the same message for the idle service state.
        mUiHandler.obtainMessage(MainUiActivity.MESSAGE_BT_IDLE, mMeterNumber, -1).sendToTarget();
    }
    
    /**
     * Returns the BluetoothService state constant, such as STATE_CONNECTED.
     */
    public int getMeterState(){
        return mBluetoothService.getState();
    }

    
    public String getLastConnectedDeviceAddress(){
        return mBluetoothService.getLastConnectedDeviceAddress();
    }
    
    public String getMeterModel(){
        return mMeterModel;
    }
    
    public String getDbvDbm(){
        return mDbvDbm;
    }
    
    public String getMeterSn(){
        return mMeterSn;
    }
    
    public String getMeterDisplayValue(){
        return mDisplayValue;
    }
    
    public String getMeterUnit(){
        return mUnit;
    }

    public String getMeterFunction(){
        return mFunction;
    }
    
    public String getMeterFunctionImg(){
        return mFunctionImg;
    }
    
    public String getRotaryPosition(){
        return mRotaryPosition;
    }
    
    public int getBatteryLevel(){
        return mBatteryLevel;
    }
    public boolean isScanning(){
        return mInScanning;
    }
    /**
     * Does nothing unless the service is connected. An empty message is also dropped, so the
     * reply flags stay untouched.
     */
    public void sendCommand(String message) {
        // Check that we're actually connected before trying anything
        if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] msgBytes = message.getBytes();
            // The reply wait does not start here; mSendPending is set only in the MESSAGE_SENT
            // case of mServiceHandler. getBytes encodes with the platform default charset.
            mBluetoothService.write(msgBytes);
        }
    }

    /**
     * Appends at the tail without checking for duplicates, so it is sent after every command
     * queued before it.
     */
    public void addPendingCommand(String cmd) {
        mPendingCommand.add(cmd);
    }
    
    /**
     * Removes the head even when sendCommand drops it for lack of a connection, so a dropped
     * command is not retried.
     */
    public void sendPendingCommand() {
        if (!mPendingCommand.isEmpty()) {
            sendCommand(mPendingCommand.get(0));
            mPendingCommand.remove(0);
        } else {
            Log.d(TAG + " "+mMeterNumber, "Attemping to send empty pending command");
        }
    }
    
    /**
     * Starts one pass through the five queries, with the first tick after delay milliseconds. For
     * example, a connect event passes 1000, so *IDN? goes out about a second later, and each later
     * query waits for the previous reply. It does nothing while scanning, so neither a connect nor
     * a triggered reply interrupts a scan. removeCallbacks first keeps two tick loops from running
     * at once.
     */
    public void startSingleRunWithDelay(int delay){
        if (mInScanning) {
            return;
        }
        mRunningHandler.removeCallbacks(mRunnable);
        mPendingCommand.clear();
        mTimer = 0;
        mSendPending = false;
        mLastSentMessage = "";
        insertCommands();
        mRunningHandler.postDelayed(mRunnable, delay);
    }
    
    /**
     * Works like a single run but with no delay and no guard, and it sets mInScanning, which makes
     * the tick queue the five queries again whenever the queue empties. Calling it while scanning
     * restarts the cycle from *IDN?.
     */
    public void startScanningMode(){
        mRunningHandler.removeCallbacks(mRunnable);
        mPendingCommand.clear();
        mTimer = 0;
        mSendPending = false;
        mInScanning = true;
        mLastSentMessage = "";
        insertCommands();
        mRunningHandler.post(mRunnable);
    }

    /**
     * Resets every polling field and cancels the next tick. The tick calls this itself and then
     * returns, so it does not repost.
     */
    public void stopScanningMode() {
    	mPendingCommand.clear();
        mTimer = 0;
        mSendPending = false;
        mInScanning = false;
        mLastSentMessage = "";
        
        mRunningHandler.removeCallbacks(mRunnable);
    }

    /**
     * Sends the identify commands stored for the current model, one every 500 ms starting at 500
     * ms. The text is split on a backslash followed by n, since the literal here is an escaped
     * backslash and not a newline. Each step skips three characters from the separator's start.
     * For example, X\n;Y\n sends X at 500 ms and Y at 1000 ms, then stops because the next index
     * is past the end. Text after the last separator is not sent.
     */
    public void identifyMeter() {
        try {
            String val = mXmlHandler.getIdent(mMeterModel);
            if (val != "") {
                int pos = val.indexOf("\\n");
                Handler handler = new Handler();
                int post_delay = 500;
                while (pos >= 0) {
                    // The anonymous Runnable can capture only effectively final locals, and val
                    // and pos change on each pass, so the current values are bound to final locals
                    // first.
                    final String text = val;
                    final int idx = pos;

                    // send the identify command
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Goes through sendCommand, so it is dropped when not connected.
                            // Unless it equals one of the five polled queries, MESSAGE_SENT does
                            // not start a reply wait for it.
                            sendCommand(text.substring(0,idx));
                        }
                    }, post_delay);

                    post_delay = post_delay + 500;
                    pos = pos + 3;
                    if (pos >= val.length()) {
                        return;
                    }
                    val = val.substring(pos);
                    pos = val.indexOf("\\n");
                }
            } else {
                Log.d(TAG,"unable to find identication scpi command");
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Queues the five polled queries in a fixed order that the parsers rely on. *IDN? sets the
     * model that the STAT? and CONF? parsers use, and STAT? sets mDbvDbm before getRange reads it.
     * CONF? sets the range and function that the FETC? value is formatted with.
     */
    private void insertCommands() {
        addPendingCommand("*IDN?");
        addPendingCommand("SYST:BATT?");
        addPendingCommand("STAT?");
        addPendingCommand("CONF?");
        addPendingCommand("FETC?");
    }

    // The Handler that gets information back from the BluetoothService

    private final Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != mMeterNumber) {
                return;
            }
            switch (msg.what) {

                case MESSAGE_STATE_CHANGE:
                    if(D) Log.d(TAG + " "+mMeterNumber, "meter state changed " + msg.arg2);
                    // The service state in arg2 is turned into the matching UI message; the
                    // connected one carries the device name and address. Connecting and a failed
                    // connection also mark the battery as -1.
                    switch (msg.arg2) {
                        // The name and address sent are the ones stored by the last
                        // MESSAGE_DEVICE_CONNECTED, or empty strings before the first one.
                        case BluetoothService.STATE_CONNECTED:
                            Message uiMsg = mUiHandler.obtainMessage(MainUiActivity.MESSAGE_BT_CONNECTED, mMeterNumber, -1);
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_DEVICE_NAME, mDeviceName);
                            bundle.putString(KEY_DEVICE_MAC_ADDRESS, mDeviceMacAddress);
                            uiMsg.setData(bundle);
                            mUiHandler.sendMessage(uiMsg);
                            break;
                        case BluetoothService.STATE_CONNECTING_FAILED:
                            mBatteryLevel = -1;
                            mUiHandler.obtainMessage(MainUiActivity.MESSAGE_BT_CONNECTING_FAILED, mMeterNumber, -1).sendToTarget();
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            mBatteryLevel = -1;
                            mUiHandler.obtainMessage(MainUiActivity.MESSAGE_BT_CONNECTING, mMeterNumber, -1).sendToTarget();
                            break;
                        case BluetoothService.STATE_IDLE:
                            mUiHandler.obtainMessage(MainUiActivity.MESSAGE_BT_IDLE, mMeterNumber, -1).sendToTarget();
                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGE_SENT:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String sendMessage = new String(writeBuf);

                    // Only the five polled queries, matched ignoring case, start a reply wait and
                    // become mLastSentMessage. Any other written command leaves both as they were.
                    if (sendMessage.equalsIgnoreCase("*IDN?") || sendMessage.equalsIgnoreCase("STAT?")
                            || sendMessage.equalsIgnoreCase("CONF?") || sendMessage.equalsIgnoreCase("FETC?")
                            || sendMessage.equalsIgnoreCase("SYST:BATT?")) {
                        mSendPending = true;
                        mLastSentMessage = sendMessage;
                    }
                    Log.d(TAG + " "+mMeterNumber, ">> " + mLastSentMessage);
                    break;

                case MESSAGE_DEVICE_CONNECTED:
                    mDeviceName = msg.getData().getString(KEY_DEVICE_NAME);
                    mDeviceMacAddress = msg.getData().getString(KEY_DEVICE_MAC_ADDRESS);
                    Toast.makeText(mContext, "Connected to " + mDeviceName,
                            Toast.LENGTH_LONG).show();
                    // The first query goes out a second after the connection; the call does
                    // nothing if a scan is already running.
                    startSingleRunWithDelay(1000);

                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(mContext, msg.getData().getString(KEY_TOAST),
                            Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_RECEIVED:

                    // arg2 is the count of valid bytes in the buffer. They are decoded with the
                    // platform default charset, and the whole string is taken as the reply to
                    // mLastSentMessage.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String receivedMessage = new String(readBuf, 0, msg.arg2);

                    Log.d(TAG + " "+mMeterNumber, "<< " + receivedMessage);

                    // process received message
                    processReceivedMessage(receivedMessage);
                    break;
                default:
                    break;
            }
        }


    };
    /**
     * Handles one reply in three steps. An error reply re-queues the last command, and a reply
     * holding '*' restarts polling. Anything else is parsed according to mLastSentMessage, and
     * then the wait is cleared so the next tick can send. For example, *E followed by CR LF after
     * FETC? puts FETC? back at the head of the queue.
     */
    private void processReceivedMessage(String msg) {
        // meter reported an error: queue the last command again
        if (msg.contains("*E\r\n")) {
            // A CONF? error ends polling altogether, whether the meter is scanning or in a single
            // run.
            if (mLastSentMessage.contentEquals("CONF?")) {
            	stopScanningMode();
            }
            // Index 0 makes it the very next command sent, and clearing mSendPending lets the next
            // tick send it at once.
            mPendingCommand.add(0, mLastSentMessage);
            mTimer = 0;
            mSendPending = false;
            return;
        }

        // a '*' marks a triggered message
        if (msg.contains("*")) {
            // Outside scanning, a fresh single run starts 1500 ms later with a cleared queue.
            // During a scan, stop and start restart the scan from *IDN? right away. When these
            // steps complete, the method returns without parsing this reply.
            if (!mInScanning) {
                // to find triggered message
    	        startSingleRunWithDelay(1500);
    	        return;
            } else {
                // to find triggered message
                if (msg.contains("*")) {
                	try {
						Log.d(TAG, "restart");
						mLastSentMessage = "";
						stopScanningMode();
						startScanningMode();
						return;
	                } catch (NumberFormatException e) {
	                    Log.d(TAG, e.toString());
	                } catch (StringIndexOutOfBoundsException e) {
	                    Log.d(TAG, e.toString());
	                } catch (Exception e) {
	                    Log.d(TAG, e.toString());
	                }
                }
            }
        }
        
        if (mLastSentMessage.equalsIgnoreCase("*IDN?")) {
            mMeterModel = extractMeterModel(msg);
            determineFishModel(mMeterModel);
            mMeterSn = extractMeterSerialNumber(msg);
            // The UI learns of a new model and serial number only through this message and reads
            // them through the getters.
            mUiHandler.obtainMessage(MainUiActivity.MESSAGE_METER_FOUND, mMeterNumber, -1).sendToTarget();
        } else if (mLastSentMessage.equalsIgnoreCase("STAT?")) {
            mRotaryPosition = extractRotaryPosition(msg);
            // dBm or dBV state is read only for models whose lowercased name contains u128. For
            // other models mDbvDbm keeps its previous value, which is an empty string unless a
            // u128 model was seen before.
            if (mMeterModel.toLowerCase().contains("u128")) {
                mDbvDbm = extractDbmDbv(msg);
            }
        } else if (mLastSentMessage.equalsIgnoreCase("CONF?")) {
            // getRange needs mMeterModel from an earlier *IDN? reply and mDbvDbm from STAT?. The
            // unit shown comes from the range it finds.
            mRange = getRange(msg);
            mUnit = mRange.getUnit();
            mFunction =extractMeterFunction(msg);
            mFunctionImg = convFunctionImage(mFunction);
            if (mFunction.contentEquals("PRES")) { // pressure mode
                extractDummyRangeCode(msg);
            }
        } else if (mLastSentMessage.equalsIgnoreCase("FETC?")) {
            mDisplayValue = extractDisplayValue(msg);
            // For PRES the value is reformatted by recalculateFrequencyValue, which also replaces
            // mUnit with Hz, kHz or MHz.
            if (mFunction.contentEquals("PRES")) { // pressure mode
                mDisplayValue = recalculateFrequencyValue(msg, 0);
            }
            mUiHandler.obtainMessage(MainUiActivity.MESSAGE_METER_VALUE_UPDATE, mMeterNumber, -1).sendToTarget();
        } else if (mLastSentMessage.equalsIgnoreCase("SYST:BATT?")) {
            int level = extractMeterBatteryLevel(msg);
            // The UI is told only when the step changes. For example, 72% and then 65% both map to
            // 80, so the second reply sends nothing. A parse failure gives 0, which counts as a
            // change from any other step.
            if (level != mBatteryLevel) {
                mBatteryLevel = level;
                mUiHandler.obtainMessage(MainUiActivity.MESSAGE_METER_BATTERY_UPDATE, mMeterNumber, -1).sendToTarget();
            }
        }
        
        // ready for the next command
        mLastSentMessage = "";
        mTimer = 0;
        mSendPending = false;
    }
    
    /**
     * Takes the text between the first two commas. A value not shaped as one capital letter, four
     * digits and one or more capitals becomes ------. Fewer than two commas make substring throw,
     * giving an empty string. For example, X,A1234B,CD12345678,1 gives A1234B.
     */
    private String extractMeterModel(String str){
        String model;
        try {
            // get the part between the first and second comma
            int firstComma = str.indexOf(',');
            int secondComma = str.indexOf(',', firstComma + 1);
            model = str.substring(firstComma + 1, secondComma);

            // make sure it looks like a Mobile Meter
            if (!model.matches("^[A-Z]\\d{4}[A-Z]+")) {
                model  = "------";
            }
        } catch (Exception e) {
        	Log.d(TAG +" "+mMeterNumber, "unable to get meter model from String - " +str);
            model  = "";
        }
        return model;
    }
    
    /**
     * Sets mIsJellyFish for u1241c or u1242c and mIsSwordFish for u1281a or u1282a, ignoring case.
     * Any other model clears both, so at most one is true.
     */
    void determineFishModel(String meterModel){
        if (mMeterModel.equalsIgnoreCase("u1241c") || mMeterModel.equalsIgnoreCase("u1242c")) {
            mIsJellyFish = true;
            mIsSwordFish = false;
        } else if (mMeterModel.equalsIgnoreCase("u1281a") || mMeterModel.equalsIgnoreCase("u1282a")) {
            mIsJellyFish = false;
            mIsSwordFish = true;
        } else {
            mIsJellyFish = false;
            mIsSwordFish = false;
        }
    }
    /**
     * Takes the text between the second and third commas, which must be exactly two capital
     * letters and eight digits; otherwise it becomes ----------. With fewer than three commas
     * substring throws and the result is an empty string. The reply X,A1234B,CD12345678,1 gives
     * CD12345678.
     */
    private String extractMeterSerialNumber(String str){
        String sn;
        try {
            // get the part between the second and third comma
            int firstComma = str.indexOf(',');
            int secondComma = str.indexOf(',', firstComma + 1);
            int thirdComma = str.indexOf(',',secondComma + 1);
            sn = str.substring(secondComma + 1, thirdComma);
            // make sure it looks like a Mobile Meter serial number
            if (!sn.matches("^[A-Z]{2}\\d{8}$")) {
                sn = "----------";
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            sn = "";            
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            sn = "";
        } catch (Exception e) {
        	Log.d(TAG +" "+mMeterNumber, "unable to get S/N from String - " +str);
            sn = "";
        }
        return sn;
    }
    /**
     * Builds the Range for a CONF? reply. mXmlHandler.getRangeResolution maps the model to a
     * scheme name, and the reply is reduced to a function key and a range code by that scheme's
     * rules. getRangeFromConfig then looks the pair up. Nothing is looked up unless the reply
     * holds two double quotes; that case, and any exception, return the empty Range made at the
     * start.
     */
    private Range getRange(String str){
        Range result = new Range();
        String meterModel = mMeterModel;
        try {
            int firstInvertedCommas = str.indexOf('"');
            int firstComma = str.indexOf(',');
            int secondComma = str.indexOf(',', firstComma + 1);
            int firstSpace = str.indexOf(' ');
            int endInvertedCommas = str.indexOf('"', firstInvertedCommas + 1);
            int firstColon = str.indexOf(':');
            // Get range

            if (meterModel != "" && firstInvertedCommas !=  -1 && endInvertedCommas != -1) {
                String val = mXmlHandler.getRangeResolution(meterModel);
                String func = "";
                String code= "";
                // In the older-device rules, the key is always the three characters after the
                // opening quote, lowercased, so the reply must start with the quote. For example,
                // "VOLT 5,AC" gives vol, and since it has a space and a comma, its code is 5, the
                // text between them.
                if (val.contentEquals("RangeResolutionForOldDevices")) {
                    if (firstSpace != -1) {
                        func = str.substring(1,4).toLowerCase();
                        if (firstComma != -1) {
                            String sub = str.subSequence(6, 10).toString().toLowerCase();
                            // Characters 6 to 9 are checked for pwid, nwid, 4-20 or 0-20 before
                            // falling back to the text between the space and the comma.
                            if (sub.contains("pwid") || sub.contains("nwid")) {
                                code = "2";
                            } else if (sub.contains("4-20")) {
                                code = "0";
                            } else if (sub.contains("0-20")) {
                                code = "0";
                            } else {
                                code = str.substring(firstSpace + 1, firstComma);
                            }
                            result = mXmlHandler.getRangeFromConfig(val, func, code);
                        }else if (firstColon != -1) {
                            func = str.substring(1,4).toLowerCase();
                            String unit = str.substring(firstSpace+1, endInvertedCommas);
                            if (unit.equalsIgnoreCase("cel")) {
                                code = "0";
                            } else if (unit.equalsIgnoreCase("far")) {
                                code = "2";
                            } else {
                                code = "0"; // Kelvin not used, fall back to celsius
                            }
                        } else {
                            func = str.substring(1,4).toLowerCase();
                            code = str.substring(firstSpace+1, endInvertedCommas);
                        }
                        
                    } else if (firstComma == -1) {

                        func = str.substring(1,4).toLowerCase();
                        // With no space and no comma, replies longer than 8 characters are trimmed
                        // and cut from index 6 to just before the last character. For example,
                        // "VOLT:DBV" yields dbv and code 2. A suffix other than the four listed
                        // leaves the code empty.
                        if (str.length()>8) {
                            str = str.trim();
                            str = str.substring(6, str.length()-1);
                            str = str.toLowerCase();
                            if (str.contentEquals("dbv")) {
                                code = "2";
                            } else if (str.contentEquals("dbm")){
                                code = "0";
                            } else if (str.contentEquals("pdut")) {
                                code = "0";
                            } else if (str.contentEquals("ndut")) {
                                code = "0";
                            }
                        } else {
                            code = "0";
                        }
                        
                    } else if (firstComma != -1) {
                        // With a comma but no space, only nwid in characters 6 to 9 sets a code;
                        // otherwise it stays empty.
                        func = str.substring(1, 4).toLowerCase();
                        String sub = str.subSequence(6, 10).toString().toLowerCase();
                        if (sub.contains("nwid")) { // nwid - CONT only
                            code = "2";
                        }

                    }
                } else if (val.contentEquals("RangeResolutionForSwordfish")) {
                    if (firstSpace != -1) {
                        // The Swordfish rules differ from the older ones in three ways. First,
                        // VOLT:HRAT is renamed hrat, so the key becomes hra, which gets code 0 in
                        // the comma branch. Second, in that branch an mDbvDbm of m or v, from
                        // STAT?, sets code 0 or 2 before any other test. Third, a short diode
                        // reply gets code 6.
                        String rawResult = str.replace("VOLT:HRAT", "hrat");
                        func = rawResult.substring(1,4).toLowerCase();
                        if (firstComma != -1) {
                            String sub = rawResult.subSequence(6, 10).toString().toLowerCase();
                            if (mDbvDbm.equalsIgnoreCase("m")) {
                                code = "0";
                            } else if(mDbvDbm.equalsIgnoreCase("v")) {
                                code = "2";
                            } else if (sub.contains("pwid") || sub.contains("nwid")) {
                                code = "2";
                            } else if (sub.contains("0-20")) {
                                code = "0";
                            } else if (sub.contains("4-20")) {
                                code = "0";
                            } else if (func.contains("hra")) {
                                code = "0";
                            } else {
                                code = rawResult.substring(firstSpace + 1, firstComma);
                            }
                            result = mXmlHandler.getRangeFromConfig(val, func, code);
                        }else if (firstColon != -1) {
                            func = rawResult.substring(1,4).toLowerCase();
                            String unit = rawResult.substring(firstSpace+1, endInvertedCommas);
                            if (unit.equalsIgnoreCase("cel")) {
                                code = "0";
                            } else if (unit.equalsIgnoreCase("far")) {
                                code = "2";
                            } else {
                                code = "0"; // Kelvin not used, fall back to celsius
                            }
                        } else {
                            func = rawResult.substring(1,4).toLowerCase();
                            code = rawResult.substring(firstSpace+1, endInvertedCommas);
                        }
                        
                    } else if (firstComma == -1) {
                        func = str.substring(1,4).toLowerCase();
                        if (str.length()>8) {
                            str = str.trim();
                            str = str.substring(6, str.length()-1);
                            str = str.toLowerCase();
                            if (str.contentEquals("dbv")) {
                                code = "2";
                            } else if (str.contentEquals("dbm")){
                                code = "0";
                            } else if (str.contentEquals("pdut")) {
                                code = "0";
                            } else if (str.contentEquals("ndut")) {
                                code = "0";
                            }
                        } else {
                            // handle diode mode
                            if (str.toLowerCase().contains("diod")) {
                                code = "6";
                            }else {
                                code = "0";
                            }
                        }                       
                    } else if (firstComma != -1) {
                        func = str.substring(1, 4).toLowerCase();
                        String sub = str.subSequence(6, 10).toString().toLowerCase();
                        if (sub.contains("nwid")) { // nwid - CONT only
                            code = "2";
                        }
                    }
                } else if (val.contentEquals("RangeResolutionForJellyfish")) {
                    // for jellyfish
                    if (firstSpace != -1) {
                        // The Jellyfish rules are the Swordfish ones without the mDbvDbm test, and
                        // a short diode reply gets code 2 instead of 6.
                        String rawResult = str.replace("VOLT:HRAT", "hrat");
                        func = rawResult.substring(1,4).toLowerCase();
                        if (firstComma != -1) {
                            String sub = rawResult.subSequence(6, 10).toString().toLowerCase();
                            if (sub.contains("pwid") || sub.contains("nwid")) {
                                code = "2";
                            } else if (sub.contains("0-20")) {
                                code = "0";
                            } else if (sub.contains("4-20")) {
                                code = "0";
                            } else if (func.contains("hra")) {
                                code = "0";
                            } else {
                                code = rawResult.substring(firstSpace + 1, firstComma);
                            }
                            result = mXmlHandler.getRangeFromConfig(val, func, code);
                        }else if (firstColon != -1) {
                            func = rawResult.substring(1,4).toLowerCase();
                            String unit = rawResult.substring(firstSpace+1, endInvertedCommas);
                            if (unit.equalsIgnoreCase("cel")) {
                                code = "0";
                            } else if (unit.equalsIgnoreCase("far")) {
                                code = "2";
                            } else {
                                code = "0"; // Kelvin not used, fall back to celsius
                            }
                        } else {
                            func = rawResult.substring(1,4).toLowerCase();
                            code = rawResult.substring(firstSpace+1, endInvertedCommas);
                        }
                        
                    } else if (firstComma == -1) {
                        func = str.substring(1,4).toLowerCase();
                        if (str.length()>8) {
                            str = str.trim();
                            str = str.substring(6, str.length()-1);
                            str = str.toLowerCase();
                            if (str.contentEquals("dbv")) {
                                code = "2";
                            } else if (str.contentEquals("dbm")){
                                code = "0";
                            } else if (str.contentEquals("pdut")) {
                                code = "0";
                            } else if (str.contentEquals("ndut")) {
                                code = "0";
                            }
                        // handle diode mode
                        } else if (str.toLowerCase().contains("diod")) {
                            code = "2";
                        } else {
                            code = "0";
                        }
                    } else if (firstComma != -1) {
                        func = str.substring(1, 4).toLowerCase();
                        String sub = str.subSequence(6, 10).toString().toLowerCase();
                        if (sub.contains("nwid")) { // nwid - CONT only
                            code = "2";
                        }

                    }
                } else {
                    // Any other scheme splits the quoted text on commas. The first field is the
                    // key and the second is the code; with no comma, the whole text is the key
                    // with code 0. For example, "VOLT,2,AC" gives volt and 2. A missing first
                    // comma makes the second search start at 0 and fail too, so these three
                    // branches cover every case.
                    if (firstComma != -1 && secondComma != -1) {
                        func = str.substring(firstInvertedCommas + 1, firstComma).toLowerCase();
                        code = str.substring(firstComma + 1, secondComma);
                    } else if(firstComma != -1 && secondComma == -1) {
                        func = str.substring(firstInvertedCommas + 1, firstComma).toLowerCase();
                        code = str.substring(firstComma + 1, endInvertedCommas);
                    } else if (firstComma == -1 && secondComma == -1) {
                        func = str.substring(firstInvertedCommas + 1, endInvertedCommas).toLowerCase();
                        code = "0";
                    }
                }
                // This lookup runs for every scheme. In the space-and-comma branches above, it
                // repeats the same call with the same key and code.
                result = mXmlHandler.getRangeFromConfig(val, func, code);

                // set the temperature unit symbol
                if (func.contentEquals("temp")) {
                    if (result != null) {
                        switch (MainUiActivity.mTemperatureUnit) {
                            case 1:
                                result.setUnit("\u00B0C");
                                break;
                            case 2:
                                result.setUnit("\u00B0F");
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                if(D) Log.d(TAG, "unexpected error occur when getRange from str - " + str);
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString()); 
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        
        return result;
    }
    
    // create function image
    private String convFunctionImage(String function) {
        String result = "";
        if (function.contains(":")) {
            String mode = "";
            int firstColon = function.indexOf(':');
            mode = function.substring(0, firstColon);
            if (mode.equalsIgnoreCase("freq")) {
                result = mXmlHandler.getFunctionImg(function.substring(0, firstColon), "");
            }else if (function.toLowerCase().contains("hrat")){
                result = mXmlHandler.getFunctionImg("hrat", "");
            }else if (function.toLowerCase().contains("volt") && mIsSwordFish){
                if (mDbvDbm.equalsIgnoreCase("m")) {
                    result = mXmlHandler.getFunctionImg(function, "dbm").toLowerCase();
                }else if(mDbvDbm.equalsIgnoreCase("v")){
                    result = mXmlHandler.getFunctionImg(function, "dbv").toLowerCase();
                }else {
                    result = mXmlHandler.getFunctionImg(function.substring(0, firstColon),function.substring(firstColon + 1));
                }
            }else {
                result = mXmlHandler.getFunctionImg(function.substring(0, firstColon),function.substring(firstColon + 1)); 
            }

        } else {
            if (function.length()>0) {
                if (function.equalsIgnoreCase("volt") || function.equalsIgnoreCase("curr")) {
                    if (mDbvDbm.equalsIgnoreCase("m") && mIsSwordFish) {
                        result = mXmlHandler.getFunctionImg(function, "dbm").toLowerCase();
                    }else if(mDbvDbm.equalsIgnoreCase("v") && mIsSwordFish){
                        result = mXmlHandler.getFunctionImg(function,"dbv").toLowerCase();
                    }else {
                        result = mXmlHandler.getFunctionImg(function, "dc");
                    }
                }else {
                    result = mXmlHandler.getFunctionImg(function,"");
                }


            } else {
                result = "";
            }
        }
        return result; 
    }
    /**
     * Builds the function text from a CONF? reply. With a space it is the text from the opening
     * quote to the space, so "VOLT 5,AC" gives VOLT. With no space and no comma it is the whole
     * quoted text. With one comma it is the part before it, except that a reply with pul after the
     * quote runs to index 10. With two commas it is the first field, a colon and the third field,
     * so "VOLT,2,AC" gives VOLT:AC. The case is kept as sent, and any exception gives an empty
     * string.
     */
    private String extractMeterFunction(String str){
        String func = "";
        try {
            int firstInvertedCommas = str.indexOf('"');
            int firstComma = str.indexOf(',');
            int secondComma = str.indexOf(',', firstComma + 1);
            int firstSpace = str.indexOf(' ');
            int endInvertedCommas = str.indexOf('"', firstInvertedCommas + 1);

            if (firstSpace != -1) {
                func = str.substring(firstInvertedCommas + 1, firstSpace);
            } else if (firstComma == -1 && secondComma == -1) {
                func = str.substring(firstInvertedCommas + 1, endInvertedCommas);
            } else if (firstComma != -1 && secondComma == -1) {
                String compareWithPUls = str.substring(1, 4).toLowerCase();
                if (compareWithPUls.contentEquals("pul")) { //handle Pulse mode
                    func = str.substring(firstInvertedCommas + 1, 10);
                } else {
                    func = str.substring(firstInvertedCommas + 1, firstComma);
                }

            } else if (firstComma != -1 && secondComma != -1) {
                String mode = str.substring(firstInvertedCommas + 1, firstComma);
                String typeOfMeasurement = str.substring(secondComma + 1, endInvertedCommas);
                func = mode + ":" + typeOfMeasurement;
            }

        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            func = "";
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            func = "";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            func = "";
        }
        return func;
    }
    
    /**
     * A STAT? reply longer than 17 characters gives its character at index 3. A shorter one keeps
     * the previous value, or 0 if there is none. getRange and convFunctionImage compare the result
     * with m and v ignoring case, so any other character selects neither.
     */
    private String extractDbmDbv(String str){
        String result;
        try {

            if (str.length()> 17) {
                result = str.substring(3, 4);
            } else if (mDbvDbm.length()> 0) {
                result = mDbvDbm;
            } else {
                result = "0";
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            result = "0";
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            result = "0";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            result = "0";
        }
        return result;
    }
    
    /**
     * Parses the trimmed FETC? reply as a decimal and keeps its sign apart, with a space standing
     * for a non-negative sign. A magnitude above 10^30 gives 0L. Otherwise the magnitude is scaled
     * by the range multiplier and cut to the range's decimal places, 1 when the range gives none.
     * For example, -1.23456E+00 with 3 places gives -1.234. A base of -1 cuts to tens, so 57 shows
     * as 50. Any parse failure gives ------.
     */
    private String extractDisplayValue(String str){
        String value;
        try {

            double data = new BigDecimal(str.trim()).doubleValue();
            String sign;
            if (data < 0.0) {
                sign = "-";
            } else {
                sign = " ";
            }
            data = Math.abs(data);
            if (data > Math.pow(10, 30)) {

                mDisplayValue = "0L";
                value = "0L";
            } else {
                // Add decimal point
                int base;
                // Integer.valueOf throws NumberFormatException on a non-numeric base, and that
                // ends in ------.
                if (!mRange.getBase().contentEquals("")) {
                    base = (Integer.valueOf(mRange.getBase()));
                }else {
                    base = 1; // default to return 1 decimal point
                }
                double multiplier =1;
                if (!mRange.getMultiplier().contentEquals("")) {
                    multiplier = new BigDecimal(mRange.getMultiplier()).doubleValue();
                }
                data = data * multiplier;
                String formatNumber = "";
                if (base == -1) {
                    formatNumber = "0";
                } else if (base == 0) {
                    formatNumber = "0";
                } else if (base == 1) {
                    formatNumber = "0.0";
                } else if (base == 2) {
                    formatNumber = "0.00";
                } else if (base == 3) {
                    formatNumber = "0.000";
                } else if (base == 4) {
                    formatNumber = "0.0000";
                } else if (base == 5) {
                    formatNumber = "0.00000";
                }
                // A DecimalFormat built from a pattern uses the default locale's symbols, so the
                // decimal separator follows the device locale.
                DecimalFormat newFormat = new DecimalFormat(formatNumber);
                String displayNumber = newFormat.format(roundDoubleDecimalPoint(data, base));
                value = sign + displayNumber;
                
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            value = "------";
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            value = "------";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            value = "------";
        }
        return value;
    }
    
    /**
     * The rotary position is the single character at index 16, so the reply needs at least 17
     * characters. A shorter one makes substring throw and gives -1.
     */
    private String extractRotaryPosition(String str){
        String pos;
        try {
            pos = str.substring(16, 17);
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            pos = "-1";
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            pos = "-1";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            pos = "-1";
        }
        return pos;
    }
    
    /**
     * Reads the number before a % sign. With no % sign, it reads the whole trimmed reply as a
     * decimal cut to an integer. The result maps to a step: above 150 gives 0, 81 to 150 gives
     * 100, 61 to 80 gives 80, 41 to 60 gives 60, 21 to 40 gives 40, and 20 or less, negatives
     * included, gives 20. For example, 72% gives 80 and 15.9 gives 20. Parse failures give 0.
     */
    private int extractMeterBatteryLevel(String str) {
        int level;

        try {

            int i = str.indexOf('%');
            if (i == -1) {
                level = new BigDecimal(str.trim()).intValue();
            } else {
                level = Integer.parseInt(str.substring(0, i));
            }

            // map the reading to a level step
            if (level > 150) {
                level = 0;
            } else if (level > 80) {
                level = 100;
            } else if (level > 60) {
                level = 80;
            } else if (level > 40) {
                level = 60;
            } else if (level > 20) {
                level = 40;
            } else {
                level = 20;
            }

        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            level = 0;
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            level = 0;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            level = 0;
        }

        return level;
    }
    
    /**
     * Reads the integer between the first space and the closing quote, for example 3 from "PRES
     * 3"; any failure gives 0.
     */
    private int extractDummyRangeCode(String str){
        int result = 0;
        try {
            int firstInvertedCommas = str.indexOf('"');
            int firstSpace = str.indexOf(' ');
            int endInvertedCommas = str.indexOf('"', firstInvertedCommas + 1);
            String code = str.substring(firstSpace +1, endInvertedCommas);
            result = Integer.valueOf(code);
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return result;
    }
    /**
     * Reformats a frequency reading. A value of 1,000,000 or more is shown in MHz, 1000 or more in
     * kHz, and anything lower, negatives included, in Hz. mUnit is set to match as a side effect.
     * The scaled value is cut to three decimals and printed with at least two integer digits, so
     * 1234.5 gives 01.234 kHz. Non-negative values get no leading space, unlike
     * extractDisplayValue. A parse failure gives ------.
     */
    private String recalculateFrequencyValue(String str, final int num) {
        String value = "";

        try {

            double val = new BigDecimal(str.trim()).doubleValue();
            final int base =3; //Hz
            if (val >= 1000000) {
                val = val / 1000000;
                mUnit = "MHz";
            } else if (val >= 1000) {
                val = val / 1000;
                mUnit = "kHz";
            } else if (val < 1000) {
                mUnit = "Hz";
            }
            DecimalFormat newFormat = new DecimalFormat("00.000");
            value = newFormat.format(roundDoubleDecimalPoint(val, base));
            
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            value = "------";
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            value = "------";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            value = "------";
        }
        return value;
    }
    
    // truncate to the given number of decimal places
    private double roundDoubleDecimalPoint(double value, int decimalPlace) {
        double power_of_ten = Math.pow(10, decimalPlace);
        return Math.floor(value*power_of_ten)/power_of_ten;
    }
    
}
