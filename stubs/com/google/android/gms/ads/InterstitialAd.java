// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): it shows no ad; a load completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Loaded at once here; real ads load asynchronously.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
	}
}
