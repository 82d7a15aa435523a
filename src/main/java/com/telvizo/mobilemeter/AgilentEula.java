/*
 * Shows a licence dialog that cannot be cancelled unless the current version code's acceptance
 * flag is already set in the default shared preferences. Accept stores the flag and closes the
 * dialog. Decline stores nothing and finishes the owning activity, so that activity is usable only
 * after acceptance. Each version code gets its own key, so the licence is shown again after an
 * upgrade.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Shows the licence agreement until it is accepted. Acceptance is kept per version code in the
 * default shared preferences under "eula_" + version code; declining finishes the activity that
 * showed it.
 */
public class AgilentEula {
	private static final String EULA_PREFIX = "eula_";
	private final Activity mActivity;

	public AgilentEula(Activity context) {
		mActivity = context;
	}

	/**
	 * Looks up this package's info and returns null if the package manager cannot find it.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	public void show() {
		// For example, version code 12 gives the key eula_12.
		final String eulaKey = EULA_PREFIX + getPackageInfo().versionCode;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// Already accepted for this version, so no dialog is shown.
		if (prefs.getBoolean(eulaKey, false)) {
			return;
		}
		// Because the dialog cannot be cancelled, back cannot dismiss it and one of the two
		// buttons must be chosen.
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// commit writes synchronously, so the flag is saved before the
								// dialog is dismissed.
								prefs.edit().putBoolean(eulaKey, true).commit();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.decline,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing is stored on decline, so the licence is asked for again
								// at the next show.
								mActivity.finish();
							}
						}).show();
	}
}
