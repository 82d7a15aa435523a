/*
 * Reads the meter number, model and rotary position from the starting intent. It asks XmlHandler
 * for the function name and the mode options of that position, then adds one button per option.
 * Tapping a button returns RESULT_OK with the meter number and that option's SCPI string.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the modes that the meter offers at its rotary position. A pick returns the meter number
 * and the mode's SCPI commands; Cancel returns nothing.
 */
public class MeterModeActivity extends Activity {
	/** The options of the primary display */
	private static final int MODE_CHANNEL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meter_mode);
		// Set first, so that Cancel, back or any other exit without a mode tap reports
		// RESULT_CANCELED with no data.
		setResult(Activity.RESULT_CANCELED);

		// The caller must supply these three extras in the starting intent.
		Bundle extras = getIntent().getExtras();
		// Final so that each button's listener can capture it and return it unchanged.
		final int meterNumber = extras.getInt(BluetoothMeter.KEY_METER_NUMBER);
		String model = extras.getString(BluetoothMeter.KEY_METER_MODEL);
		String rotaryPosition = extras.getString(BluetoothMeter.KEY_ROTARY_POSITION);

		XmlHandler xmlHandler = new XmlHandler(this);
		((TextView) findViewById(R.id.functionName)).setText(xmlHandler
				.getFunctionName(model, rotaryPosition));

		LinearLayout buttons = (LinearLayout) findViewById(R.id.buttons_layout);
		// MODE_CHANNEL selects the primary display's options. Buttons are added in the order
		// XmlHandler returns them.
		for (final ConfigOptions option : xmlHandler.getRotaryOptions(model,
				rotaryPosition, MODE_CHANNEL)) {
			Button button = new Button(this);
			button.setText(option.getMode());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(BluetoothMeter.KEY_METER_NUMBER, meterNumber);
					// option is final in the loop, so each listener keeps its own option's
					// commands.
					intent.putExtra(BluetoothMeter.KEY_SCPI_COMMAND, option.getScpi());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			buttons.addView(button);
		}

		findViewById(R.id.mode_cancel_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
