/*
 * Loads the bundled help.html from the app's assets into the web view, and finishes on OK.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/** Shows the help page from the assets; OK closes it. */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		((WebView) findViewById(R.id.help_web_view))
				.loadUrl("file:///android_asset/help.html");
		// OK only finishes the activity and sets no result.
		findViewById(R.id.help_Ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
