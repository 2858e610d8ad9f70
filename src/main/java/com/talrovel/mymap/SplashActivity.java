/*
 * Shows a splash layout, starts loading an interstitial ad, and polls from a background thread
 * every 500 ms, showing the ad on the UI thread once it has loaded. One second after creation, or
 * on the first touch-down, the splash opens LocationView. The alreadyGone flag makes sure the
 * timer and the touch together start it just once.
 */
package com.talrovel.mymap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends Activity {
	// Splash screen timer
	private static int SPLASH_TIME_OUT = 1000;
	/**
	 * Set by the first closeSplash call so that later calls from the timer or further touches do
	 * nothing.
	 */
	private boolean alreadyGone = false;
	public static InterstitialAd interstitial;
	// One time show intestitial AD
	public static boolean isAdShown = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial = new InterstitialAd(SplashActivity.this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.loadAd(adRequest);
		isAdShown = false;

		if (!isAdShown) {
			Thread thread = new Thread() {
				public void run() {
					// The loop ends only once the ad has been shown, and each pass runs the loaded
					// check and show call on the UI thread.
					while (isAdShown != true) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Displays an ad, if one is ready
								if (interstitial.isLoaded()) {
									interstitial.show();
									isAdShown = true;
								}
							}
						});
					}
				}
			};
			thread.start();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeSplash();
			}
		}, SPLASH_TIME_OUT);
	}

	private void closeSplash() {
		if (alreadyGone == false) {
			alreadyGone = true;
			// Start your app main activity
			Intent i = new Intent(SplashActivity.this, LocationView.class);
			startActivity(i);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			closeSplash();
		}
		// Returning true consumes every touch event, not only ACTION_DOWN.
		return true;
	}
}
