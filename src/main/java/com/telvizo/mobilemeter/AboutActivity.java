/*
 * Shows the app's name followed by its version name in the about layout, and finishes when OK is
 * tapped.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Shows the app's name, version and about text; OK closes it. */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Stays empty if the package lookup fails, so the label then shows only the name and a
		// trailing space.
		String version = "";
		try {
			// Flag 0 asks for no extra package details, because only versionName is read.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.appInfo)).setText(getString(R.string.app_name)
				+ " " + version);
		findViewById(R.id.about_Ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
