/*
 * Fetches a footer ad description from the app's connector in the background, then fills the given
 * layout with one of three ad kinds on the UI thread. doInBackground builds a request with the
 * screen width, a 50 dp height in pixels, the density, a timestamp and the session id, and returns
 * the parsed JSON reply, or null on any failure. onPostExecute reads "image" and "link": a usable
 * image URL shows a clickable in-house image. Otherwise the link is read as a number: 2 loads a
 * BuzzCity banner into an ImageView and any other value loads an AdMob banner. Each branch first
 * strips children of the other kinds, so a suitable view at index 0 can be reused.
 */
package com.quaveza.seamsi.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import buzzcity.android.sdk.BCAdsClientBanner;

import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.ads.AdRequest;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Date;

import org.json.JSONObject;

public class AdsLoadTask extends AsyncTask<Void, Void, JSONObject> {
	/**
	 * The layout's context must be an Activity, because onPostExecute casts it.
	 */
	LinearLayout adsView;

	public AdsLoadTask(LinearLayout adsView) {
		super();
		this.adsView = adsView;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject jobj = null;
		try {
			Context context = adsView.getContext();
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			// 50 dp in pixels, e.g. density 1.5 gives 75.
			int screenHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
			float scale = context.getResources().getDisplayMetrics().density;
			// The millisecond timestamp makes each request URL distinct.
			String targetUrl = SeamSiUtils.getConnectorUrl() + "?cmd=ads_footer&width=" + screenWidth + "&height=" + screenHeight + "&scale=" + scale
					+ "&time=" + new Date().getTime() + "&sid=" + SeamSiUtils.getSessionId(context) + "&p=android";
			jobj = SeamSiUtils.readToJSONObject(targetUrl);

		}
		catch (Exception e) {
			// Any failure leaves jobj null, and onPostExecute then leaves the layout untouched.
			Log.e(getClass().getName(), "can't load ads", e);
		}
		return jobj;
	}

	@Override
	protected void onPostExecute(JSONObject jobj) {
		super.onPostExecute(jobj);

		// This cast is outside the try, so a non-Activity context throws here, not in the catch
		// below.
		final Activity context = (Activity) adsView.getContext();
		if (jobj != null) {
			try {
				String imageUrl = null;
				String targetUrl = null;
				if (jobj != null) {
					// getString throws JSONException on a missing key, which the outer catch logs.
					imageUrl = jobj.getString("image");
					targetUrl = jobj.getString("link");
				}
				Log.d(getClass().getName(), "imageUrl=" + imageUrl + " imageLink=" + targetUrl);
				// The literal "NULL" counts as no image, the same as an empty string.
				if (imageUrl == null || imageUrl.length() == 0 || "NULL".equals(imageUrl)) {
					// without an in-house image, the link holds the ad network id
					int serverId = Integer.valueOf(targetUrl).intValue();
					if (serverId == 2) {
						// remove all non-image views now
						if (adsView.getChildCount() > 0) {
							// Walking from the last index down keeps the remaining indices valid
							// while children are removed.
							for (int i = adsView.getChildCount() - 1; i >= 0; i--) {
								View v = adsView.getChildAt(i);
								if (!(v instanceof ImageView)) {
									adsView.removeView(v);
									// A removed AdMob view is destroyed so it releases its
									// resources, and errors from that are ignored.
									if (v instanceof com.google.ads.AdView) {
										try {
											((com.google.ads.AdView) v).destroy();
										}
										catch (Exception e) {
										}
									}
								}
							}
						}
						// prepare image view
						ImageView imageView = null;
						// After the cleanup only ImageViews remain, so an existing one at index 0
						// is reused rather than adding another.
						if (adsView.getChildCount() == 0) {
							imageView = new ImageView(context);
							LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
									(int) (50 * context.getResources().getDisplayMetrics().density));
							lParams.gravity = Gravity.CENTER;
							imageView.setLayoutParams(lParams);
							adsView.addView(imageView);
						} else {
							imageView = (ImageView) adsView.getChildAt(0);
						}

						Log.d(getClass().getName(), "load buzzcity ads");
						// Requests a 320x50 graphical banner that the client draws into the
						// prepared image view.
						BCAdsClientBanner bannerObj = new BCAdsClientBanner(81207, "mweb", "320x50", context);
						bannerObj.getGraphicalAd(imageView);
					}
					else {
						// remove all non-AdView views now
						if (adsView.getChildCount() > 0) {
							for (int i = adsView.getChildCount() - 1; i >= 0; i--) {
								View v = adsView.getChildAt(i);
								// In-house and BuzzCity image views are dropped, and only AdMob
								// views survive.
								if (!(v instanceof com.google.ads.AdView)) {
									adsView.removeView(v);
								}
							}
						}
						// prepare admob view
						com.google.ads.AdView adView = null;
						// An existing AdView is reused as is, without another loadAd call.
						if (adsView.getChildCount() == 0) {
							// SMART_BANNER sizes the ad to the screen width.
							adView = new com.google.ads.AdView(context, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
							adsView.addView(adView);
							Log.d(getClass().getName(), "load admob ads");
							adView.loadAd(new AdRequest());
						} else {
							adView = (com.google.ads.AdView) adsView.getChildAt(0);
						}
					}
				} else {
					// remove all non-image views now
					if (adsView.getChildCount() > 0) {
						for (int i = adsView.getChildCount() - 1; i >= 0; i--) {
							View v = adsView.getChildAt(i);
							if (!(v instanceof ImageView)) {
								adsView.removeView(v);
								if (v instanceof com.google.ads.AdView) {
									try {
										((com.google.ads.AdView) v).destroy();
									}
									catch (Exception e) {
										Log.w(getClass().getName(), "can't destroy old AdView", e);
									}
								}
							}
						}
					}
                    // prepare image view
                    ImageView imageView = null;
					if (adsView.getChildCount() == 0) {
						imageView = new ImageView(context);
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                (int) (50 * context.getResources().getDisplayMetrics().density));
						lParams.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(lParams);
                        adsView.addView(imageView);
					} else {
                        imageView = (ImageView) adsView.getChildAt(0);
					}

					Log.d(getClass().getName(), "load in-house ads");
					// UrlImageViewHelper fetches the image from imageUrl into the view.
					UrlImageViewHelper.setUrlDrawable(imageView, imageUrl);
					// The anonymous listener below can only capture a final local.
					final String clickUrl = targetUrl;
					// The listener is set on every load, so a reused view opens the latest link.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent webIntent = new Intent(Intent.ACTION_VIEW);
							webIntent.setData(Uri.parse(clickUrl));
							v.getContext().startActivity(webIntent);
						}
					});
				}
			}
			catch (Exception e) {
				// Errors land here after any view changes already made, so the layout can be left
				// partly updated.
				Log.e(getClass().getName(), "can't set ads", e);
			}
		}

	}
}
