// Stand-in for the ad SDK's AdView: an ad service is not rebuilt here. See README.
// A plain banner-sized bar that shows its ad unit id; a click on it leaves the app as a real
// ad's click would, so it tells the listener onLeaveApplication.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener listener = null;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFFFC107);
		setTextColor(0xFF000000);
		setText(adUnitId);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLeaveApplication(AdView.this);
				}
			}
		});
	}

	/** The bar is the whole ad: there is nothing to fetch. */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Only clicks reach the listener; the SDK also reports loaded and failed ads.
	 */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
