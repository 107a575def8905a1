package com.jaldatia.adad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Banner view showing the ads of the AdsManager in turn.
 * 
 */
public class Banner extends TextView implements
		AdsManager.OnAdsAvailableListener, View.OnClickListener {

	/**
	 * Time each ad is shown, in milliseconds.
	 */
	private static final int AD_DURATION = 15000;

	/**
	 * Ad manager.
	 */
	AdsManager mAdsManager;

	/**
	 * Ad being shown.
	 */
	AdsManager.Ad mAd = null;

	/**
	 * Used to show the next ad.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param attrs
	 *            Layout attributes.
	 */
	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		mAdsManager = new AdsManager(context);
		mAdsManager.setOnAdsAvailableListener(this);
		mAdsManager.requestAdsFromServer();
	}

	public void onAdsAvailable() {
		showNextAd.run();
	}

	/**
	 * Show the next ad and mark its impression.
	 */
	private Runnable showNextAd = new Runnable() {
		public void run() {
			mAd = mAdsManager.nextAd();
			if (mAd != null) {
				setText(mAd.mTextOne + "\n" + mAd.mTextTwo);
				mAdsManager.startImpression(mAd.mId);
				mHandler.postDelayed(this, AD_DURATION);
			}
		}
	};

	/**
	 * Record the click and open the ad's URL.
	 */
	public void onClick(View v) {
		if (mAd != null) {
			Calendar cal = Calendar.getInstance();
			int timezone = (cal.get(Calendar.ZONE_OFFSET) + cal
					.get(Calendar.DST_OFFSET)) / 1000 / 60;
			mAdsManager.saveClick(mAd.mId, cal.getTimeInMillis(), timezone);
			getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.mUrl)));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(showNextAd);
		mAdsManager.stopImpression();
	}
}
