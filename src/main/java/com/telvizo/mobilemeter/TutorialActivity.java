/*
 * Builds a swipeable tutorial from the images in the TutorialImg asset folder, one page per image
 * in sorted filename order, followed by an empty trailing page. Moving onto that trailing page
 * finishes the activity. A link button appears only on the last image page and opens a dialog to
 * copy, share or browse a fixed URL. When the activity finishes, onPause reads a version-keyed
 * preference flag and, if it is set, either just finishes or starts MainUiActivity, depending on
 * an intent extra.
 */
package com.telvizo.mobilemeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvizo.FlingAndScrollViewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TutorialActivity extends Activity {
	private FlingAndScrollViewer tutorialView;
	private Button showTutorialpopup;
	/**
	 * Joined with the app's version code to form the preference key, so versionCode 7 gives
	 * "eula_7".
	 */
	private String EULA_PREFIX = "eula_";
	/**
	 * These are 1-based positions of the dialog items; the click handler adds one to the 0-based
	 * index before switching.
	 */
	private static final int COPY_LINK = 1;
	private static final int SHARE_LINK = 2;
	private static final int OPEN_WEB = 3;
	
	
	/**
	 * Holds the page index last reported by the page-change listener.
	 */
	private int currentPage = 0;

	private Boolean mshowTutorial;

	/**
	 * Returns null if the package lookup throws, after printing the stack trace.
	 */
	private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		// The dialog is shown before the pages are built, on top of the tutorial layout.
		new AgilentEula(this).show();
		
		
		tutorialView = (FlingAndScrollViewer) findViewById(R.id.tutorialScrollViewer);
		
		// Kept in a static field because onPause reads it, so onCreate must run first.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("TutorialImg");
		} catch (IOException e) {
			Log.e("AssetListing", e.getMessage());
		}
		
		// Page order follows String sorting, so "10.png" comes before "2.png".
		Arrays.sort(files);
		Drawable d;
		for (String filename : files) {
			RelativeLayout myLayout = new RelativeLayout(this);
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
			image.setAdjustViewBounds(true);
			RelativeLayout.LayoutParams ImageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			InputStream ims;
			
			try {
				ims = getAssets().open("TutorialImg/" + filename);
				d = Drawable.createFromStream(ims, null);
				ims.close();
				image.setImageDrawable(d);
			} catch (IOException e) {
				// An image that cannot be opened ends onCreate here, and none of the remaining
				// pages, the button handler or the page listener are added.
				return;
			}
			
			myLayout.addView(image, ImageParams);
			
			tutorialView.addView(myLayout);
		}
		
		View lastView = new View(this);
        tutorialView.addView(lastView); // Empty trailing page: reaching it closes the tutorial
		
        showTutorialpopup = (Button)findViewById(R.id.tutorialPopup);
        showTutorialpopup.setOnClickListener(new View.OnClickListener() {
            
            
            public void onClick(View v) {
                String cancel = "Back";
                CharSequence[] items = new CharSequence[3];
                
                items[0] =  "Copy link";
                items[1] = "Share link";
                
                items[2] = "Open link in browser";
                AlertDialog.Builder builder = new AlertDialog.Builder(TutorialActivity.this);
                builder.setTitle(getResources().getString(R.string.save_or_share_as_));
                
                builder.setItems(items, new DialogInterface.OnClickListener() {
                	final String url = "http://www.acme-meters.example/find/hhgowireless";
                	
                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                    	// A tap on "Share link" gives which 1, which becomes 2 and matches
                    	// SHARE_LINK.
                    	switch(which+1) {
						case COPY_LINK: {
							
							// Older releases only offer the android.text clipboard, which takes
							// plain text rather than ClipData.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							    ClipboardManager clipboard = (ClipboardManager) 
							        getSystemService(Context.CLIPBOARD_SERVICE);
							    clipboard.setText(url);
							} else {
							    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
							        getSystemService(Context.CLIPBOARD_SERVICE); 
							    ClipData clip = ClipData.newPlainText("Copied Text", url);
							    clipboard.setPrimaryClip(clip);
							}
							
							break;
						}
						case SHARE_LINK: {
							shareAsText();

							break;
						}
						case OPEN_WEB: {

							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							TutorialActivity.this.startActivity(browserIntent);
							break;
						}
                    	}
                        // The dialog closes after any of the three actions.
                        dialog.dismiss();
                    }
                }).setCancelable(true).setPositiveButton(cancel,  null);

                // The "Back" button has no listener, so pressing it only closes the dialog.
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
		
		
		tutorialView.setOnViewChangedEvent(new  FlingAndScrollViewer.onViewChangedEvent()	{
					    

			public void onViewChange(int currentViewIndex) {
				currentPage = currentViewIndex;
				// With 3 images there are 4 children: index 3 is the empty page and finishes the
				// activity, and index 2 is the last image and shows the button.
				if(currentViewIndex == tutorialView.getChildCount()-1)
				{
					finish();
				}
				if(currentViewIndex == tutorialView.getChildCount()-2)
                {
                	showTutorialpopup.setVisibility(View.VISIBLE);
                }
                else {
                	showTutorialpopup.setVisibility(View.INVISIBLE);
                }
				
				
			}
			
		});
	}

	/**
	 * Sends the subject and message as plain text through a system chooser, so the user picks the
	 * receiving app.
	 */
	private void shareAsText() {
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Go WIRELESS with Acme Handheld Meters today!");
        
        String textToShare = "Acme Wireless Remote Connectivity solution improves your work efficiency" +
        		" and safety. You can now connect wirelessly to " +
        		"all Acme U1200 Handheld Multimeters and Clamp Meters via " +
        		"Bluetooth technology.\n\nFor more information: \n" +
        				"www.acme-meters.example/find/hhgowireless\n";
        
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		startActivity(Intent.createChooser(intent, "Share Via"));
	}


	static SharedPreferences mSharedPreferences;
	@Override
    protected void onPause() {
        // Runs only when the activity is ending, not when it is merely paused.
        if (isFinishing()) {
            final PackageInfo versionInfo = getPackageInfo();
            // A null result from getPackageInfo would throw here when versionCode is read.
            final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
            final boolean hasBeenShown = mSharedPreferences.getBoolean(eulaKey, false);
            if (hasBeenShown) {
            	// If the launching intent set Init_Data, the activity just finishes and
            	// MainUiActivity is not started.
            	boolean init_data = getIntent().getBooleanExtra("Init_Data", false);
            	if(init_data)
            		finish();
            	else
            		startActivity(new Intent(this, MainUiActivity.class));
            }
        }
        super.onPause();
    }
}
