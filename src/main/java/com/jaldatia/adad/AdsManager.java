package com.jaldatia.adad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Ad manager.
 * 
 */
public class AdsManager {

	/**
	 * Debug flag.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Data structure to hold an ad.
	 * 
	 */
	public class Ad {
		/**
		 * Fields come from the XML response or the preference. Missing values become "" for text
		 * and 0 for numbers.
		 */
		int mId;

		String mUrl, mDisplayUrl, mLang, mTextOne, mTextTwo;

		int mWeight;
	}
	
	/**
	 * Data structure to hold an impression report.
	 * 
	 */
	public class Impression {
		int mId;

		/**
		 * Start time in milliseconds since the epoch.
		 */
		long mMillis;

		/**
		 * Displayed duration in milliseconds.
		 */
		int mLength;

		/**
		 * Offset from UTC in minutes at the start time.
		 */
		int mTimezone;
	}

	/**
	 * Data structure to hold a click report.
	 * 
	 */
	public class Click {
		int mId;

		/**
		 * Click time in milliseconds since the epoch.
		 */
		long mMillis;

		/**
		 * Offset from UTC in minutes at the click.
		 */
		int mTimezone;
	}

	/**
	 * Shared preference tag.
	 */
	private static final String PREF_TAG = "ADAD_PREF";
	
	// preference relation to token
	/**
	 * Preference field keeping device's token.
	 */
	private static final String PREF_TOKEN = "PREF_TOKEN";

	// preference relation to ads
	/** 
	 * Number of ads saved in the preference
	 */
	private static final String PREF_ADS_NUMBER = "PREF_ADS_NUMBER";
	/**
	 * Ad's ID in the preference
	 */
	private static final String PREF_AD_ID = "PREF_AD_ID";
	/**
	 * Ad's text one in the preference
	 */
	private static final String PREF_AD_TEXT_ONE = "PREF_AD_TEXT_ONE";
	/**
	 * Ad's text two in the preference
	 */
	private static final String PREF_AD_TEXT_TWO = "PREF_AD_TEXT_TWO";
	/**
	 * Ad's URL in the preference
	 */
	private static final String PREF_AD_URL = "PREF_AD_URL";
	/**
	 * Ad's display URL in the preference
	 */
	private static final String PREF_AD_DISPLAY_URL = "PREF_AD_DISPLAY_URL";
	/**
	 * Ad's language in the preference
	 */
	private static final String PREF_AD_LANG = "PREF_AD_LANG";
	/**
	 * Ad's weight in the preference
	 */
	private static final String PREF_AD_WEIGHT = "PREF_AD_WEIGHT";

	// preference relation to impressions
	/**
	 * Number of impressions in the preference
	 */
	private static final String PREF_IMPRESSIONS_NUMBER = "PREF_IMPRESSIONS_NUMBER";
	/**
	 * Impression's ID in the preference
	 */
	private static final String PREF_IMPRESSION_ID = "PREF_IMPRESSION_ID";
	/**
	 * Impression's milliseconds in the preference
	 */
	private static final String PREF_IMPRESSION_MILLIS = "PREF_IMPRESSION_MILLIS";
	/**
	 * Impression's length in the preference
	 */
	private static final String PREF_IMPRESSION_LENGTH = "PREF_IMPRESSION_LENGTH";
	/**
	 * Impression's timezone in the preference
	 */
	private static final String PREF_IMPRESSION_TIMEZONE = "PREF_IMPRESSION_TIMEZONE";
	
	// preference relation to clicks
	/**
	 * Number of clicks in the preference
	 */
	private static final String PREF_CLICKS_NUMBER = "PREF_CLICKS_NUMBER";
	/**
	 * Click's ID in the preference
	 */
	private static final String PREF_CLICK_ID = "PREF_CLICK_ID";
	/**
	 * Click's milliseconds in the preference
	 */
	private static final String PREF_CLICK_MILLIS = "PREF_CLICK_MILLIS";
	/**
	 * Click's timezone in the preference
	 */
	private static final String PREF_CLICK_TIMEZONE = "PREF_CLICK_TIMEZONE";
	
	/**
	 * Log tag.
	 */
	private static final String TAG = "Adad";

	/**
	 * Base URL.
	 */
	private static final String URL_BASE = "https://ads.example/";

	/**
	 * Request token URL.
	 */
	private static final String URL_GET_TOKEN = "get_token/";

	/**
	 * Request ads URL.
	 */
	private static final String URL_AD_REQUEST = "request_ads/";

	/**
	 * Send report URL.
	 */
	private static final String URL_REPORT = "report/";

	/**
	 * Runs the requests to the server one at a time.
	 */
	private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

	/**
	 * List of banner ads.
	 */
	ArrayList<Ad> mAds = new ArrayList<Ad>();

	/**
	 * Index of the ad being shown.
	 */
	int mCurrentAd = -1;

	/**
	 * List of ad impressions not yet reported.
	 */
	ArrayList<Impression> mImpressions = new ArrayList<Impression>();

	/**
	 * List of ad clicks not yet reported.
	 */
	ArrayList<Click> mClicks = new ArrayList<Click>();

	/**
	 * Android context.
	 */
	private Context mContext;

	/**
	 * Device's token.
	 */
	private String mToken = "";

	/**
	 * Application's token.
	 */
	private String mAppToken = "";

	/**
	 * Used to post to the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Listener notified when ads become available.
	 */
	OnAdsAvailableListener mOnAdsAvailableListener = null;

	/**
	 * Http connection to close.
	 */
	private HttpURLConnection mConnectionToClose = null;

	/**
	 * Http response input stream to close.
	 */
	private InputStream mInputStreamToClose = null;
	
	/**
	 * Number of ads shown since the last ads request.
	 */
	private int mImpressionsNum;
	
	/**
	 * Current ad displayed start time in millisecond.
	 */
	private long mCurrentAdStartInMillis = 0;
	
	/**
	 * Time zone offset of the current ad displayed start time.
	 */
	private int mTimezone = 0;
	
	/**
	 * ID of the current ad displayed.
	 */
	private int mCurrentAdId = 0;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 */
	AdsManager(Context context) {
		// Pending impressions and clicks from earlier runs are loaded, so the next report includes
		// them.
		this.mContext = context;
		readAppToken();
		readImpressionsFromPrefs();
		readClicksFromPrefs();
	}

	/**
	 * Read application's token from the manifest.
	 */
	private void readAppToken() {
		try {
			ApplicationInfo appinfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appinfo.metaData;
			if (bundle != null) {
				mAppToken = bundle.getString("ADAD_TOKEN");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Read device's token from the shared preference if previously saved.
	 * Request from the server if not previously saved.
	 */
	private void getToken() {
		// The preference is read at most once per instance. The server is asked only when nothing
		// is stored.
		if ("".equals(mToken)) {
			SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
					Context.MODE_PRIVATE);
			mToken = pref.getString(PREF_TOKEN, "");

			if (mToken.length() <= 0) { // not yet saved, request from the server
				byte[] requestBody = ("token=" + mAppToken + "&"
						+ getDeviceInfo() + "&" + getConnectionInfo())
						.getBytes();
				InputStream is = openAndPostUrl(URL_BASE + URL_GET_TOKEN,
						requestBody);
				if (is != null) {
					// A malformed response gives a null root, and getTextValue then returns "".
					mToken = getTextValue(getXMLRoot(is), "token");

					closeUrl();

					SharedPreferences.Editor editor = pref.edit();
					// The server's "error" answer is not stored, so a later instance asks the
					// server again.
					if ("error".equals(mToken)) {
						editor.remove(PREF_TOKEN);
					} else {
						editor.putString(PREF_TOKEN, mToken);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request banner ads from the server.
	 */
	void requestAdsFromServer() {
		// Reset before queuing, so nextAd counts a fresh set of rounds from here.
		mImpressionsNum = 0;
		NETWORK.execute(new Runnable() { // mainly for networking
			@Override
			public void run() {
				getToken();
				getAds();
				// Runs the listener on the thread that created this manager, since mHandler is
				// bound to that thread's looper.
				mHandler.post(adsDownloaded);
			}
		});
	}

	/**
	 * Post request to the server to get ads. If failed, read from the
	 * preference.
	 */
	private void getAds() {
		// Without a token, neither the server nor the cache is read, and mAds is left unchanged.
		// adsDownloaded is still posted afterwards.
		if ((mToken != null) && (mToken.length() != 0)) {
			byte[] requestBody = ("token=" + mToken + "&" + getConnectionInfo())
					.getBytes();
			InputStream is = openAndPostUrl(URL_BASE + URL_AD_REQUEST,
					requestBody);
			// A failed request or an unparsable response falls back to the ads cached in the
			// preference.
			Element ads = (is == null) ? null : getXMLRoot(is);
			if (ads == null) {
				// read from the preference instead
				readAdsFromPrefs();
				closeUrl();
			} else {
				readAds(ads);

				// update preference
				writeAdsToPrefs();

				closeUrl();
			}
		} 
	}

	/**
	 * Parse XML element to get ads list.
	 * 
	 * @param ads
	 *            XML element.
	 */
	private synchronized void readAds(Element ads) {
		NodeList nl = ads.getElementsByTagName("ad");
		// A response with no <ad> elements keeps the current list, so an empty answer never wipes
		// the ads.
		if (nl != null && nl.getLength() > 0) {
			mAds.clear();
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
				Ad ad = new Ad();
				ad.mId = getIntValue(el, "id");
				ad.mUrl = getTextValue(el, "url");
				ad.mDisplayUrl = getTextValue(el, "displayurl");
				ad.mLang = getTextValue(el, "lang");
				ad.mTextOne = getTextValue(el, "textone");
				ad.mTextTwo = getTextValue(el, "texttwo");
				ad.mWeight = getIntValue(el, "weight");
				mAds.add(ad);
			}
		}
	}

	/**
	 * Get next ad to show.
	 */
	synchronized Ad nextAd() {
		if (mAds.size() == 0) {
			return null;
		}

		mImpressionsNum++;
		// Integer division. With 4 ads the refresh fires on the 44th call (44 / 4 = 11 > 10).
		// requestAdsFromServer resets the counter to 0 before queuing its work, so the refresh
		// fires only once per cycle.
		if (mImpressionsNum / mAds.size() > 10) {
			// all banners shown more than 10 rounds => request ads again
			requestAdsFromServer();
		}

		// Starting from -1, the first call returns index 0. The modulo keeps the index in range if
		// a refresh shrinks the list.
		mCurrentAd = (mCurrentAd + 1) % mAds.size(); // round robin
		return mAds.get(mCurrentAd);
	}

	/**
	 * Write ads to the preference.
	 */
	private void writeAdsToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Old indexed keys are removed first, so a shorter new list leaves no stale entries at
		// higher indexes. Removals and writes go through one editor and are committed together.
		int adsNumber = pref.getInt(PREF_ADS_NUMBER, 0);
		for (int i = 0; i < adsNumber; i++) {
			removeAdFromPrefs(editor, i);
		}

		adsNumber = mAds.size();
		editor.putInt(PREF_ADS_NUMBER, adsNumber);
		for (int i = 0; i < adsNumber; i++) {
			Ad ad = mAds.get(i);
			writeAdToPrefs(editor, i, ad);
		}

		editor.commit();
	}

	/**
	 * Read ads from the preference.
	 */
	private synchronized void readAdsFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);

		int adsNumber = pref.getInt(PREF_ADS_NUMBER, 0);
		for (int i = 0; i < adsNumber; i++) {
			Ad ad = new Ad();
			readAdFromPrefs(pref, i, ad);
			mAds.add(ad);
		}
	}

	/**
	 * Remove an ad from the preference.
	 * 
	 * @param id
	 *            Index of the ad in the preference.
	 */
	private static void removeAdFromPrefs(SharedPreferences.Editor editor,
			int id) {
		// Keys are the field name followed by the index, for example PREF_AD_ID + 2 gives
		// "PREF_AD_ID2".
		editor.remove(PREF_AD_ID + id);
		editor.remove(PREF_AD_TEXT_ONE + id);
		editor.remove(PREF_AD_TEXT_TWO + id);
		editor.remove(PREF_AD_URL + id);
		editor.remove(PREF_AD_DISPLAY_URL + id);
		editor.remove(PREF_AD_LANG + id);
		editor.remove(PREF_AD_WEIGHT + id);
	}

	/**
	 * Write an ad to the preference.
	 * 
	 * @param id
	 *            Index of the ad in the preference.
	 * @param ad
	 *            Ad object.
	 */
	private static void writeAdToPrefs(SharedPreferences.Editor editor,
			int id, Ad ad) {
		editor.putInt(PREF_AD_ID + id, ad.mId);
		editor.putString(PREF_AD_TEXT_ONE + id, ad.mTextOne);
		editor.putString(PREF_AD_TEXT_TWO + id, ad.mTextTwo);
		editor.putString(PREF_AD_URL + id, ad.mUrl);
		editor.putString(PREF_AD_DISPLAY_URL + id, ad.mDisplayUrl);
		editor.putString(PREF_AD_LANG + id, ad.mLang);
		editor.putInt(PREF_AD_WEIGHT + id, ad.mWeight);
	}

	/**
	 * Read an ad from the preference.
	 * 
	 * @param id
	 *            Index of the ad in the preference.
	 * @param ad
	 *            Ad to fill.
	 * @return Ad retrieved from the preference at the given index, or null.
	 */
	private static Ad readAdFromPrefs(SharedPreferences pref, int id, Ad ad) {
		// A missing ID key means there is no ad at this index, and the given Ad is left untouched.
		if (!pref.contains(PREF_AD_ID + id)) {
			return null;
		}
		ad.mId = pref.getInt(PREF_AD_ID + id, 0);
		ad.mTextOne = pref.getString(PREF_AD_TEXT_ONE + id, "");
		ad.mTextTwo = pref.getString(PREF_AD_TEXT_TWO + id, "");
		ad.mUrl = pref.getString(PREF_AD_URL + id, "");
		ad.mDisplayUrl = pref.getString(PREF_AD_DISPLAY_URL + id, "");
		ad.mLang = pref.getString(PREF_AD_LANG + id, "");
		ad.mWeight = pref.getInt(PREF_AD_WEIGHT + id, 0);
		return ad;
	}

	/**
	 * Get device's information.
	 * 
	 * @return A URL encode string of name/value pairs.
	 */
	private String getDeviceInfo() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		String str = "";

		str += "androidid=";
		String androidID = Settings.Secure.getString(
				mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		str += androidID;

		str += "&brand=";
		str += URLEncoder.encode(Build.BRAND);

		str += "&manfc=";
		str += URLEncoder.encode(Build.MANUFACTURER);

		str += "&model=";
		str += URLEncoder.encode(Build.MODEL);

		str += "&code=";
		str += URLEncoder.encode(Build.DEVICE);

		str += "&build=";
		str += URLEncoder.encode(Build.DISPLAY);

		str += "&version=";
		str += URLEncoder.encode(Build.VERSION.RELEASE);

		str += "&width=";
		str += display.getWidth();

		str += "&height=";
		str += display.getHeight();

		str += "&xdpi=";
		str += metrics.xdpi;

		str += "&ydpi=";
		str += metrics.ydpi;

		str += "&density=";
		str += metrics.density;

		return str;
	}

	/**
	 * Get system information.
	 * 
	 * @return A URL encode string of name/value pairs.
	 */
	private String getConnectionInfo() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		String str = "";
		str += "wifi=";
		String wifiStatus = Settings.Secure.getString(
				mContext.getContentResolver(),
				Settings.Secure.WIFI_ON);
		// Flags are "1" when set and empty otherwise, for example "wifi=&car=...".
		if ("1".equals(wifiStatus)) {
			str += "1";
		}

		str += "&car=";
		str += URLEncoder.encode(tm.getNetworkOperator());

		str += "&carname=";
		str += URLEncoder.encode(tm.getNetworkOperatorName());

		str += "&data=";
		if (tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
			str += "1";
		}

		str += "&nwtype=";
		str += tm.getNetworkType();

		str += "&roaming=";
		if (tm.isNetworkRoaming()) {
			str += "1";
		}

		str += "&lang=";
		str += Locale.getDefault().getDisplayName();

		str += "&sdensity=";
		str += metrics.scaledDensity;

		str += "&pkgname=";
		str += mContext.getPackageName();

		return str;
	}

	/**
	 * Open the URL for reading and post data to it.
	 * 
	 * @param sURL
	 *            URL to open.
	 * @param requestBody
	 *            Data to post to the URL.
	 * @return URL input stream.
	 */
	private InputStream openAndPostUrl(String sURL, byte[] requestBody) {
		try {
			URL url = new URL(sURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			// Kept before any I/O so closeUrl can still disconnect if writing the body throws.
			// There is only one field, which relies on NETWORK running one request at a time.
			mConnectionToClose = con;
			con.setDoInput(true);
			con.setDoOutput(true);

			con.addRequestProperty("Cache-Control", "no-cache,max-age=0");
			con.addRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			// Must equal the number of bytes written below.
			con.setRequestProperty("Content-length", String
					.valueOf(requestBody.length));

			OutputStream os = con.getOutputStream();
			os.write(requestBody);
			os.flush();
			os.close();

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = con.getInputStream();
				mInputStreamToClose = is;
				return is;
			}
		} catch (final Exception e) {
		}

		return null;
	}

	/**
	 * Close connection and input stream.
	 */
	private void closeUrl() {
		if (mConnectionToClose != null) {
			mConnectionToClose.disconnect();
			mConnectionToClose = null;
		}

		if (mInputStreamToClose != null) {
			try {
				mInputStreamToClose.close();
			} catch (IOException e) {
			}
			mInputStreamToClose = null;
		}
	}

	/**
	 * Write the contents of the input stream to a log file.
	 * 
	 * @param is
	 *            Input stream.
	 */
	private void logInputStreamToFile(InputStream is) {
		File file = new File("/sdcard/adad.log");
		try {
			Writer output = new BufferedWriter(new FileWriter(file));
			byte[] buff = new byte[1024];
			while (is.read(buff) != -1) {
				output.write(new String(buff));
			}
			output.flush();
			output.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Get the root XML element from the input stream.
	 * 
	 * @param is
	 *            Input stream.
	 * @return The root element.
	 */
	private Element getXMLRoot(InputStream is) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// These features stop external entities from being resolved. A parser that rejects
			// them keeps its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser doesn't support these features
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);
			return dom.getDocumentElement();
		} catch (ParserConfigurationException pce) {
		} catch (SAXException se) {
		} catch (IOException ioe) {
		}
		return null;
	}

	/**
	 * Get text contents of an XML tag under a given element.
	 * 
	 * @param ele
	 *            XML element containing the sought XML tag.
	 * @param tagName
	 *            Sought XML tag.
	 * @return Value of the sought tag, or "" if the element or the tag is
	 *         missing or empty.
	 */
	private String getTextValue(Element ele, String tagName) {
		String textVal = "";
		NodeList nl = (ele == null) ? null : ele.getElementsByTagName(tagName);
		// getElementsByTagName searches all descendants, so the first matching tag at any depth is
		// used, not only a direct child. Only the first child node's value is returned.
		if (nl != null && nl.getLength() > 0 && nl.item(0).hasChildNodes()) {
			textVal = nl.item(0).getFirstChild().getNodeValue();
		}
		return textVal;
	}

	/**
	 * Get the integer value of an XML tag under a given element.
	 * 
	 * @param ele
	 *            XML element containing the sought XML tag.
	 * @param tagName
	 *            Sought XML tag.
	 * @return Integer value of the sought tag, or 0 if it is missing or not a
	 *         number.
	 */
	private int getIntValue(Element ele, String tagName) {
		try {
			// A missing or empty tag gives "", which fails to parse and yields 0.
			return Integer.parseInt(getTextValue(ele, tagName));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Listen for ad download completion.
	 */
	private Runnable adsDownloaded = new Runnable() {
		public void run() {
			if (mOnAdsAvailableListener != null) {
				mOnAdsAvailableListener.onAdsAvailable();
				// One-shot listener: it is cleared after firing, so a later download does not
				// notify it again.
				mOnAdsAvailableListener = null;
			}
		}
	};

	/**
	 * Callback listener when the ad becomes ready.
	 * 
	 * @param listener
	 *            Listener to notify.
	 */
	void setOnAdsAvailableListener(OnAdsAvailableListener listener) {
		// With ads already loaded, the listener is called immediately on the caller's thread and
		// is not kept.
		if (mAds.size() > 0) { // there's cache already
			mOnAdsAvailableListener = null;
			listener.onAdsAvailable();
		} else {
			mOnAdsAvailableListener = listener;
		}
	}

	/**
	 * Ads availability listener interface.
	 */
	interface OnAdsAvailableListener {
		void onAdsAvailable();
	}
	
	/**
	 * Mark the beginning of the impression with the given add ID.
	 * Stop the previous impression if necessary.
	 * @param id Ad ID.
	 */
	synchronized void startImpression(int id) {
		// 0 means that no impression is running, so an ad with ID 0 cannot be tracked.
		if (mCurrentAdId != 0) {
			if (mCurrentAdId == id) {
				// same ad under impression, do nothing
				return;
			} else {
				// another ad under impression, stop the current one
				stopImpression();
			}
		}
		// find new ad that will be under impression
		boolean adExists = false;
		for (int i = 0 ; i < mAds.size() ; i++) {
			if (id == mAds.get(i).mId) {
				adExists = true;
				break;
			}
		}
		// An ID not in the current list ends tracking. With mCurrentAdId at 0, stopImpression only
		// resets the fields.
		if (! adExists) {
			// ad doesn't exist in the cache, ignore.
			mCurrentAdId = 0;
			stopImpression();
		} else {
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			mCurrentAdStartInMillis = date.getTime();
			// Offset from UTC in minutes, DST included. For example, a raw offset of 12,600,000 ms
			// with no DST gives 12600000 / 1000 / 60 = 210.
			mTimezone = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60;
			mCurrentAdId = id;
		}
	}
	
	/**
	 * Stop the last impression record.
	 */
	synchronized void stopImpression() {
		// do nothing if no ad under impression
		if (mCurrentAdId != 0) {
			boolean isValid = false;
			for (int i = 0 ; i < mAds.size() ; i++) {
				if (mCurrentAdId == mAds.get(i).mId) {
					isValid = true;
					break;
				}
			}
			// An ad dropped from the list by a refresh loses its running impression.
			if (isValid) {
				// save the impression record
				Date date = new Date();
				// Milliseconds since start. An int holds spans below 2^31 ms, about 24.8 days.
				int length = (int) (date.getTime() - mCurrentAdStartInMillis);
				saveImpression(mCurrentAdId, mCurrentAdStartInMillis, mTimezone, length);
			}
		}
		// reset impression record details
		mCurrentAdStartInMillis = 0;
		mTimezone = 0;
		mCurrentAdId = 0;
	}
	
	/**
	 * Save an impression.
	 * Send report once 50 impressions or 3 clicks are saved.
	 * @param id Ad ID.
	 * @param millis Impression start time in milliseconds.
	 * @param timezone Timezone offset 
	 * @param length Impression length in milliseconds.
	 */
	private void saveImpression(final int id, final long millis, final int timezone, final int length) {
		Impression i = new Impression();
		i.mId = id;
		i.mMillis = millis;
		i.mTimezone = timezone;
		i.mLength = length;
		mImpressions.add(i);
		
		// Persisted immediately, so records saved since the last successful report are reloaded by
		// the constructor.
		writeImpressionsToPrefs();
		
		// Checked on every save, so once a threshold is reached each further save queues another
		// report until one succeeds. Reports go through NETWORK, so they run one at a time, after
		// any token or ads request already queued.
		if (mImpressions.size() >= 50 || mClicks.size() >= 3) {
			NETWORK.execute(new Runnable() {
				public void run() {
					sendReport();
				}
			});
		}
	}
	
	/**
	 * Save a click record.
	 * Send report once 50 impressions or 3 clicks are saved.
	 * @param id Ad ID.
	 * @param millis Click time in milliseconds.
	 * @param timezone Timezone offset.
	 */
	synchronized void saveClick(final int id, final long millis, final int timezone) {
		Click c = new Click();
		c.mId = id;
		c.mMillis = millis;
		c.mTimezone = timezone;
		mClicks.add(c);
		
		writeClicksToPrefs();
		
		if (mImpressions.size() >= 50 || mClicks.size() >= 3) {
			NETWORK.execute(new Runnable() {
				public void run() {
					sendReport();
				}
			});
		}
	}
	
	/**
	 * Send report to the server.
	 */
	private boolean sendReport() {
		ArrayList<Impression> impressions;
		ArrayList<Click> clicks;
		synchronized (this) {
			if (mToken == null) {
				// no token, drop impressions
				mImpressions.clear();
				return false;
			}
			if (mToken.length() == 0) {
				// no token
				mImpressions.clear();
				return false;
			}
			// the records reported; more may be saved meanwhile
			impressions = new ArrayList<Impression>(mImpressions);
			clicks = new ArrayList<Click>(mClicks);
		}

		String str = "";
		// Builds form fields such as "impressions=1&imp0adid=7&imp0millis=...&clicks=0&token=...",
		// with indexes matching the count fields.
		str += "impressions=" + impressions.size();
		for (int i = 0 ; i < impressions.size() ; i++) {
			Impression imp = impressions.get(i);
			str += "&imp" + i + "adid=" + imp.mId;
			str += "&imp" + i + "millis=" + imp.mMillis;
			str += "&imp" + i + "timezone=" + imp.mTimezone;
			str += "&imp" + i + "length=" + imp.mLength;
		}
		str += "&clicks=" + clicks.size();
		for (int i = 0 ; i < clicks.size() ; i++) {
			Click c = clicks.get(i);
			str += "&click" + i + "adid=" + c.mId;
			str += "&click" + i + "millis=" + c.mMillis;
			str += "&click" + i + "timezone=" + c.mTimezone;
		}
		str += "&token=" + mToken;
		str += "&" + getConnectionInfo();
		
		InputStream is = openAndPostUrl(URL_BASE + URL_REPORT, str.getBytes());
		if (is == null) {
			return false;
		}		
		
		str = getTextValue(getXMLRoot(is), "result");
		
		closeUrl();
		
		// Any answer other than "OK", including an unparsable one that yields "", keeps the
		// records for the next report.
		if ("OK".equals(str)) {
			// ok, clear the reported impressions and clicks
			synchronized (this) {
				// removeAll compares with equals, which Impression and Click don't override. So
				// only the exact objects that were sent are removed, and records added during the
				// request stay queued.
				mImpressions.removeAll(impressions);
				mClicks.removeAll(clicks);
				
				// update shared prefs
				writeImpressionsToPrefs();
				writeClicksToPrefs();
			}
			
			return true;
		}
		
		// server didn't accept, keep data
		return false;
	}
	
	/**
	 * Write impressions to the preference.
	 */
	private void writeImpressionsToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		int impressionsNumber = pref.getInt(PREF_IMPRESSIONS_NUMBER, 0);
		for (int i = 0; i < impressionsNumber; i++) {
			removeImpressionFromPrefs(editor, i);
		}

		impressionsNumber = mImpressions.size();
		editor.putInt(PREF_IMPRESSIONS_NUMBER, impressionsNumber);
		for (int i = 0; i < impressionsNumber; i++) {
			Impression imp = mImpressions.get(i);
			writeImpressionToPrefs(editor, i, imp);
		}

		editor.commit();
	}
	
	/**
	 * Write clicks to the preference.
	 */
	private void writeClicksToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		int clicksNumber = pref.getInt(PREF_CLICKS_NUMBER, 0);
		for (int i = 0; i < clicksNumber; i++) {
			removeClickFromPrefs(editor, i);
		}

		clicksNumber = mClicks.size();
		editor.putInt(PREF_CLICKS_NUMBER, clicksNumber);
		for (int i = 0; i < clicksNumber; i++) {
			Click click = mClicks.get(i);
			writeClickToPrefs(editor, i, click);
		}

		editor.commit();
	}
	
	/**
	 * Read impressions from the preference.
	 */
	private void readImpressionsFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);

		int impressionsNumber = pref.getInt(PREF_IMPRESSIONS_NUMBER, 0);
		for (int i = 0; i < impressionsNumber; i++) {
			Impression imp = new Impression();
			readImpressionFromPrefs(pref, i, imp);
			mImpressions.add(imp);
		}
	}
	
	/**
	 * Read clicks from the preference.
	 */
	private void readClicksFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG,
				Context.MODE_PRIVATE);

		int clicksNumber = pref.getInt(PREF_CLICKS_NUMBER, 0);
		for (int i = 0; i < clicksNumber; i++) {
			Click click = new Click();
			readClickFromPrefs(pref, i, click);
			mClicks.add(click);
		}
	}
	
	/**
	 * Remove an impression from the preference.
	 * 
	 * @param id
	 *            Index of the impression in the preference.
	 */
	private static void removeImpressionFromPrefs(SharedPreferences.Editor editor,
			int id) {
		editor.remove(PREF_IMPRESSION_ID + id);
		editor.remove(PREF_IMPRESSION_MILLIS + id);
		editor.remove(PREF_IMPRESSION_TIMEZONE + id);
		editor.remove(PREF_IMPRESSION_LENGTH + id);
	}

	/**
	 * Remove a click from the preference.
	 * 
	 * @param id
	 *            Index of the click in the preference.
	 */
	private static void removeClickFromPrefs(SharedPreferences.Editor editor,
			int id) {
		editor.remove(PREF_CLICK_ID + id);
		editor.remove(PREF_CLICK_MILLIS + id);
		editor.remove(PREF_CLICK_TIMEZONE + id);
	}
	
	/**
	 * Write an impression to the preference.
	 * 
	 * @param idx
	 *            Index of the impression in the preference.
	 * @param imp
	 *            Impression object.
	 */
	private static void writeImpressionToPrefs(SharedPreferences.Editor editor,
			int idx, Impression imp) {
		editor.putInt(PREF_IMPRESSION_ID + idx, imp.mId);
		editor.putLong(PREF_IMPRESSION_MILLIS + idx, imp.mMillis);
		editor.putInt(PREF_IMPRESSION_TIMEZONE + idx, imp.mTimezone);
		editor.putInt(PREF_IMPRESSION_LENGTH + idx, imp.mLength);
	}
	
	/**
	 * Write a click to the preference.
	 * 
	 * @param idx Index of the click in the preference.
	 * @param click Click object.
	 */
	private static void writeClickToPrefs(SharedPreferences.Editor editor, int idx, Click click) {
		editor.putInt(PREF_CLICK_ID + idx, click.mId);
		editor.putLong(PREF_CLICK_MILLIS + idx, click.mMillis);
		editor.putInt(PREF_CLICK_TIMEZONE + idx, click.mTimezone);
	}
	
	/**
	 * Read an impression from the preference.
	 * 
	 * @param id
	 *            Index of the impression in the preference.
	 * @param imp
	 *            Impression to fill.
	 * @return Impression retrieved from the preference at the given index, or null.
	 */
	private static Impression readImpressionFromPrefs(SharedPreferences pref, int id, Impression imp) {
		if (!pref.contains(PREF_IMPRESSION_ID + id)) {
			return null;
		}
		imp.mId = pref.getInt(PREF_IMPRESSION_ID + id, 0);
		imp.mMillis = pref.getLong(PREF_IMPRESSION_MILLIS + id, 0);
		imp.mTimezone = pref.getInt(PREF_IMPRESSION_TIMEZONE + id, 0);
		imp.mLength = pref.getInt(PREF_IMPRESSION_LENGTH + id, 0);
		return imp;
	}
	
	/**
	 * Read a click from the preference.
	 * 
	 * @param id
	 *            Index of the click in the preference.
	 * @param click
	 *            Click object to fill.
	 * @return Click retrieved from the preference at the given index, or null.
	 */
	private static Click readClickFromPrefs(SharedPreferences pref, int id, Click click) {
		if (!pref.contains(PREF_CLICK_ID + id)) {
			return null;
		}
		click.mId = pref.getInt(PREF_CLICK_ID + id, 0);
		click.mMillis = pref.getLong(PREF_CLICK_MILLIS + id, 0);
		click.mTimezone = pref.getInt(PREF_CLICK_TIMEZONE + id, 0);
		return click;
	}

}
