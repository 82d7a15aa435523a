/*
 * Shows a splash layout whose image plays a zoom-in animation, then opens MainUiActivity once that
 * animation ends and finishes itself so the splash is not left on the back stack.
 */
package com.telvizo.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class AgilentSplash extends Activity {
	static String android_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean init_data = getIntent().getBooleanExtra("Init_Data", false);
		// When the Init_Data extra is true, the main screen is started right away, without the
		// layout and animation below.
		if (init_data) {
			Intent myIntent = new Intent(this, MainUiActivity.class);
			startActivity(myIntent);
			this.finish();
			// Returning here keeps the splash layout and animation from being set up in an
			// activity that is already finishing.
			return;
		}
		setContentView(R.layout.splash);
		Animation zoomin;
		zoomin = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		ImageView image = (ImageView) findViewById(R.id.ImageSplash);
		image.startAnimation(zoomin);
		zoomin.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent myIntent = new Intent(AgilentSplash.this,
						MainUiActivity.class);
				startActivity(myIntent);
				AgilentSplash.this.finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

}
