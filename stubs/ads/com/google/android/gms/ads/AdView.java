// Stand-in for the ad service's banner view: ads are not rebuilt here. It shows nothing and loads nothing;
// a paused banner takes no taps until it is resumed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * The real AdView's pause leaves the view enabled; disabling it here is what tests read as
	 * paused.
	 */
	public void pause() {
		setEnabled(false);
	}

	public void resume() {
		setEnabled(true);
	}

	public void destroy() {
	}
}
