/*
 * Static helpers shared across the app: reading HTTP or stream content into strings and JSON,
 * decoding bitmaps scaled down to a target size, reading and writing one private preferences file,
 * and building the temple list. The temple list joins two hard-coded temples with extras kept in
 * the private file templelist.json. syncTemples refreshes that file from the connector service,
 * but writes it only after each temple's background and stage images are cached locally through
 * prepareImageFromUrl. Static fields hold lazily loaded state shared by all callers: the cached
 * sound flag, two typefaces, and a flag that is true while a sync runs. The settings menu reads
 * and writes the sound flag, and the ad helpers attach and destroy ad views inside a layout.
 */
package com.quaveza.seamsi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.quaveza.seamsi.ContactActivity;
import com.quaveza.seamsi.ads.AdsLoadTask;
import com.quaveza.seamsi.bean.TempleInfo;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions
 */
public class SeamSiUtils
{
	public static final boolean EMBED_VERSION = false;

	/**
	 * Gcm id
	 */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Admob unit id
	 */
	public static final String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";

	/**
	 * Partner id at buzzcity
	 */
	public static final int BUZZCITY_PARTNER_ID = 0;

	/**
	 * Setting name
	 */
	private static final String PREFERENCES_NAME = "seamsi";

	/**
	 * Action code for sound on
	 */
	private static final int ACTION_TURN_ON_SOUND = 1;
	/**
	 * Action code for sound off
	 */
	private static final int ACTION_TURN_OFF_SOUND = 2;
	/**
	 * Action code for log facebook off
	 */
	private static final int ACTION_LOG_OFF_FACEBOOK = 3;
	/**
	 * Action code for contact us
	 */
	private static final int ACTION_CONTACT = 4;
	/**
	 * Action code for show license info
	 */
	private static final int ACTION_LICENSE_INFO = 5;

	/**
	 * Plain typeface
	 */
	private static Typeface plainTypeface;

	/**
	 * Bold typeface
	 */
	private static Typeface boldTypeface;

	/**
	 * Flag to tell if sound setting has been loaded ?
	 */
	private static boolean _soundLoaded = false;

	/**
	 * Flag to tell if sound is on ?
	 */
	private static boolean _soundOn = true;

	/**
	 * Flag to tell if temple is loading ?
	 */
	private static boolean _templeLoading;

	/**
	 * Asks GCM for a registration only when none is stored yet. checkDevice and checkManifest
	 * throw when the device or manifest cannot use GCM, and the catch turns that, or any other
	 * failure, into a log entry, so callers never see an exception.
	 */
	public static void registerGcm(final Context context)
	{
		try
		{
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);

			// An empty registration id from GCMRegistrar means this device has not registered yet,
			// so a registration is requested with the sender id; otherwise the stored id is only
			// logged.
			if (regId.equals(""))
			{
				GCMRegistrar.register(context, GCM_SENDER_ID);
			}
			else
			{
				Log.v("SeamSiUtils", "GCM Already registered regId=" + regId);
			}
		}
		catch (Exception e)
		{
			Log.e("SeamSiUtils", "can't register to GCM", e);
		}
	}

	/**
	 * get connect.php url
	 * 
	 * @return
	 */
	public static String getConnectorUrl()
	{
		// syncTemples appends its cmd, time and sid query parameters to this base address.
		return "http://service.example/apps/seamsee/connect.php";
	}

	/**
	 * get contact url
	 * 
	 * @return
	 */
	public static String getContactUrl()
	{
		return "http://service.example/apps/seamsee/contact.php";
	}

	/**
	 * Read data from url to string
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static String readToString(final String url) throws IOException
	{
		// the query may carry the session id, so only the part before it is logged
		final int queryStart = url == null ? -1 : url.indexOf('?');
		Log.d(SeamSiUtils.class.getName(), "read data from " + (queryStart < 0 ? url : url.substring(0, queryStart)));
		final URLConnection con = (new URL(url)).openConnection();

		// Both the connect and the read give up after 5 seconds, and the resulting timeout
		// surfaces as an IOException to the caller.
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);

		return readToString(con.getInputStream());
	}

	/**
	 * Read data from input stream and convert data to string You don't have to
	 * close input stream
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static String readToString(final InputStream in) throws IOException
	{
		try
		{
			final BufferedReader rd;

			rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			final StringBuilder sb = new StringBuilder();
			// The separator is added at the top of each pass, before the next line is read. For
			// lines "a" and "b" the builder goes "a", "a\n", "a\nb", then "a\nb\n" before the null
			// ends the loop. The result therefore keeps a trailing newline, and leading empty
			// lines add nothing because the builder is still empty when they arrive.
			do
			{
				if (sb.length() > 0)
				{
					sb.append("\n");
				}

				final String line = rd.readLine();

				if (line == null)
				{
					break;
				}
				else
				{
					sb.append(line);
				}
			}
			while (true);

			return sb.toString();
		}
		finally
		{
			// The stream is closed here on success and on failure, so callers must not use it
			// after this method returns.
			in.close();
		}
	}

	/**
	 * Read data from url to json object
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject readToJSONObject(final String url) throws IOException, JSONException
	{
		return new JSONObject(readToString(url));
	}

	/**
	 * Read data from stream to json object
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject readToJSONObject(final InputStream in) throws IOException, JSONException
	{
		return new JSONObject(readToString(in));
	}

	/**
	 * Read data from url to json array
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONArray readToJSONArray(final String url) throws IOException, JSONException
	{
		return new JSONArray(readToString(url));
	}

	/**
	 * Read data from stream to json array
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONArray readToJSONArray(final InputStream in) throws IOException, JSONException
	{
		return new JSONArray(readToString(in));
	}

	/**
	 * Picks a power-free downsampling factor from the bounds that a previous inJustDecodeBounds
	 * pass put into options. It rounds the height and width ratios and keeps the smaller one, so
	 * neither side drops below roughly the requested size. Example: 2000x1500 against 500x500
	 * gives widthRatio 4 and heightRatio 3, so 3 is used. 600x400 against 500x500 rounds both
	 * ratios to 1, so no sampling happens.
	 */
	private static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ((height > reqHeight) || (width > reqWidth))
		{
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight without allocating pixels. The second pass decodes for real at the computed sample
	 * size, which avoids loading a full-size image into memory.
	 */
	public static Bitmap decodeSampledBitmapFromResource(final Resources res, int resId, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Scales by the smaller of the two ratios, so the aspect ratio is kept and both sides fit the
	 * bounds. The bitmap is enlarged when it is smaller than both limits. Example: 800x600 with
	 * limits 400x400 gives r = min(0.5, 0.667) = 0.5, so the result is 400x300. Fractional sizes
	 * are truncated by the int cast.
	 */
	public static Bitmap createScaledBitmap(final Bitmap bitmap, final int maxWidth, final int maxHeight)
	{
		final float r = Math.min((float) maxWidth / (float) bitmap.getWidth(), //
				(float) maxHeight / (float) bitmap.getHeight());

		final int width = (int) ((float) bitmap.getWidth() * r);
		final int height = (int) ((float) bitmap.getHeight() * r);

		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Same two-pass decode as the resource variant, but the asset is opened twice because the
	 * bounds pass consumes the first stream. Each stream is closed in its own finally block.
	 */
	public static Bitmap decodeSampledBitmapFromAsset(final Resources res, final String assetName, int reqWidth,
			int reqHeight) throws IOException
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		InputStream in;

		options.inJustDecodeBounds = true;
		in = res.getAssets().open(assetName);
		try
		{
			BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		in = res.getAssets().open(assetName);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(final String filePath, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Mirrors the asset variant with two separate FileInputStreams, one for the bounds pass and
	 * one for the real decode. The path-based overload above lets BitmapFactory open the file
	 * itself and so throws no IOException.
	 */
	public static Bitmap decodeSampledBitmapFromFile(final File file, int reqWidth, int reqHeight) throws IOException
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		InputStream in;

		in = new FileInputStream(file);
		try
		{
			BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		in = new FileInputStream(file);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Get current login session id of the user
	 * 
	 * @param context
	 * @return
	 */
	public static String getSessionId(final Context context)
	{
		// Returns null when no session id has been stored, and syncTemples places that result
		// straight into its request.
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString("sessionId", null);
	}

	/**
	 * Set current login session id
	 * 
	 * @param context
	 */
	public static void setSessionId(final Context context, final String value)
	{
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// commit writes synchronously, so the new value is on disk when this returns.
		pref.edit().putString("sessionId", value).commit();
	}

	/**
	 * These boolean helpers and the session methods all use the same private "seamsi" preferences
	 * file, so their keys share one namespace.
	 */
	public static boolean getPreferenceBoolean(final Context context, final String prefName, final boolean defaultValue)
	{
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		return pref.getBoolean(prefName, defaultValue);
	}

	public static void setPreferenceBoolean(final Context context, final String prefName, final boolean value)
	{
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		pref.edit().putBoolean(prefName, value).commit();
	}

	/**
	 * Determine if sound option is on
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSoundOn(final Context context)
	{
		// After the first load, the cached flag is returned without reading preferences again. A
		// "sound" value written through setPreferenceBoolean instead of setSoundOn is therefore
		// not seen until the process restarts.
		if (_soundLoaded)
		{
			return _soundOn;
		}

		// Sound defaults to on when the preference has never been written.
		_soundOn = getPreferenceBoolean(context, "sound", true);
		_soundLoaded = true;
		return _soundOn;
	}

	/**
	 * Set sound option
	 * 
	 * @param context
	 * @param soundOn
	 */
	public static void setSoundOn(final Context context, final boolean soundOn)
	{
		// Updates the cache before persisting, so later isSoundOn calls see the new value without
		// reading preferences.
		_soundOn = soundOn;
		_soundLoaded = true;
		setPreferenceBoolean(context, "sound", soundOn);
	}

	/**
	 * create/get plain typeface
	 * 
	 * @param context
	 * @return
	 */
	public static Typeface getPlainTypeface(final Context context)
	{
		// Each typeface is loaded from assets once and kept for the life of the process. Later
		// calls ignore the context they pass.
		if (plainTypeface == null)
		{
			plainTypeface = Typeface.createFromAsset(context.getAssets(), "THCHARMO.TTF");
		}

		return plainTypeface;
	}

	public static Typeface getBoldTypeface(final Context context)
	{
		if (boldTypeface == null)
		{
			boldTypeface = Typeface.createFromAsset(context.getAssets(), "THCHARMB.TTF");
		}

		return boldTypeface;
	}

	/**
	 * Always starts with the two built-in temples, ids 1 and 2. With loadFileTemple set, entries
	 * from the file saved by syncTemples are appended after them.
	 */
	public static List<TempleInfo> getTempleList(final Context context, final boolean loadFileTemple)
	{
		final List<TempleInfo> templeList = new ArrayList<TempleInfo>();
		TempleInfo info;

		info = new TempleInfo();
		info.templeId = 1;
		info.offline = true;
		info.nameEnglish = "Wat Benchamabophit";
		info.nameThai = "วัดเบญจมบพิตร";
		info.bgImageName = "bg_wat_benchama.jpg";
		info.stageImageName = "seamsee_watben.jpg";
		// A String.format pattern filled with a two-digit number, for example 7 gives
		// "BenjamaNo07.jpg".
		info.oracleImageName = "BenjamaNo%02d.jpg";
		info.latitude = 13.766637;
		info.longitude = 100.514015;
		info.stickCount = 28;
		info.stickType = 2;
		info.boxType = 1;
		info.hasThai = true;
		info.hasEnglish = true;
		info.hasChinese = true;
		templeList.add(info);

		info = new TempleInfo();
		info.templeId = 2;
		info.offline = true;
		info.nameEnglish = "Golden Buddha";
		info.nameThai = "วัดไตรมิตรวิทยาราม";
		info.bgImageName = "bg_wat_traimit.jpg";
		info.stageImageName = "seamsee_wattraimit.jpg";
		info.oracleImageName = "TrimirthNo%02d.jpg";
		info.latitude = 13.738927;
		info.longitude = 100.513910;
		info.stickCount = 24;
		info.stickType = 1;
		info.boxType = 3;
		info.hasThai = true;
		info.hasEnglish = true;
		info.hasChinese = true;
		templeList.add(info);

		/* read extra files */
		if (loadFileTemple)
		{
			// The file lives in the app's private files directory. When it is absent, only the
			// built-in temples are returned.
			final File file = context.getFileStreamPath("templelist.json");

			if (file.exists())
			{
				try
				{
					Log.d(SeamSiUtils.class.getName(), "reading extra temple data from file...");
					final FileInputStream in = new FileInputStream(file);

					// readToJSONObject closes the stream
					final JSONObject extraData = readToJSONObject(in);
					final JSONArray extraList = extraData.getJSONArray("templelist");

					// Each entry is added as soon as it parses. If a later entry fails, the
					// built-ins and the extras read so far are still returned and the error is
					// only logged.
					for (int i = 0; i < extraList.length(); i++)
					{
						final TempleInfo extraInfo = new TempleInfo(extraList.getJSONObject(i));

						Log.d(SeamSiUtils.class.getName(), "found extra temple " + extraInfo.nameEnglish);
						templeList.add(extraInfo);
					}

					Log.d(SeamSiUtils.class.getName(), "all extra temple data readed");
				}
				catch (Exception e)
				{
					Log.e(SeamSiUtils.class.getName(), "can't read temple list file", e);
				}
			}
		}

		return templeList;
	}

	public static boolean isTempleLoading()
	{
		return _templeLoading;
	}

	/**
	 * Load temples data from service
	 * 
	 * @param context
	 */
	public static void syncTemples(final Context context)
	{
		// The flag is raised for the whole blocking network run and cleared in the finally block,
		// so isTempleLoading reports false again whether the sync succeeds or fails.
		_templeLoading = true;
		try
		{
			final List<TempleInfo> templeList = new ArrayList<TempleInfo>();
			// The current time in milliseconds is appended, so each request URL differs from the
			// last one.
			final String url = getConnectorUrl() + //
					"?cmd=listtemple" + //
					"&time=" + new Date().getTime() + //
					"&sid=" + getSessionId(context);
			// This runs a network request on the calling thread, so callers must not run it on the
			// UI thread.
			final JSONObject response = readToJSONObject(url);
			final JSONArray extraList = response.getJSONArray("templelist");

			for (int i = 0; i < extraList.length(); i++)
			{
				final TempleInfo extraInfo = new TempleInfo(extraList.getJSONObject(i));

				Log.d(SeamSiUtils.class.getName(), "found extra temple " + extraInfo.nameEnglish);
				templeList.add(extraInfo);
			}


			/* download images */
			{
				boolean hasError = false;

				// Each image is attempted even after an earlier one fails, so every image that can
				// be cached is cached in this same run.
				for (TempleInfo info : templeList)
				{
					if (!prepareImageFromUrl(context, info.bgImageName))
					{
						hasError = true;
					}

					if (!prepareImageFromUrl(context, info.stageImageName))
					{
						hasError = true;
					}
				}

				// if success
				if (!hasError)
				{
					// Only after every image is cached is the raw response written as
					// templelist.json, replacing the previous file. A partial failure keeps the
					// old file, and getTempleList then keeps returning the old extras.
					Log.d(SeamSiUtils.class.getName(), "temple data has been synced.");
					final OutputStream out = context.openFileOutput("templelist.json", Context.MODE_PRIVATE);

					try
					{
						out.write(response.toString().getBytes("UTF-8"));
					}
					finally
					{
						out.close();
					}
					Log.d(SeamSiUtils.class.getName(), "extra temple file has been saved.");
				}
			}

			// The broadcast goes out whether or not the images succeeded. It is skipped only when
			// an exception ends the run first.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("templeDataLoaded"));
		}
		catch (Exception e)
		{
			Log.e(SeamSiUtils.class.getName(), "can't load temple data", e);
		}
		finally
		{
			_templeLoading = false;
		}
	}

	public static String getCachedFilePathForImage(final String imageUrl)
	{
		// The name depends only on the URL's hashCode, which can be negative. For example, a hash
		// of -123 gives "cache-123.jpg". The result is a bare file name resolved under the app's
		// files directory.
		return "cache" + imageUrl.hashCode() + ".jpg";
	}

	/**
	 * Returns true when the image is already cached or has just been downloaded, and false on any
	 * failure. A cached file is never downloaded again.
	 */
	public static boolean prepareImageFromUrl(final Context context, final String imageUrl)
	{
		final String filePath = getCachedFilePathForImage(imageUrl);

		try
		{
			Log.d(SeamSiUtils.class.getName(), "prepare image from url " + imageUrl + //
					" file path = " + filePath);
			if (!context.getFileStreamPath(filePath).exists())
			{
				Log.d(SeamSiUtils.class.getName(), "load image from " + imageUrl);
				final InputStream in = new URL(imageUrl).openStream();

				try
				{
					final OutputStream out = context.openFileOutput(filePath, Context.MODE_PRIVATE);

					try
					{
						// Copies in 4096-byte chunks until read returns -1 at end of stream.
						final byte[] buffer = new byte[4096];
						for (;;)
						{
							final int readed = in.read(buffer);

							if (readed < 0)
							{
								break;
							}

							out.write(buffer, 0, readed);
						}

						Log.d(SeamSiUtils.class.getName(), "file has been saved.");

						return true;
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				Log.d(SeamSiUtils.class.getName(), "file aready exists.");
				return true;
			}
		}
		catch (Exception e)
		{
			// The partly written file is deleted, so the next call sees no cached file and
			// downloads the image again instead of keeping a truncated one.
			Log.e(SeamSiUtils.class.getName(), "can't load image", e);
			final File file = context.getFileStreamPath(filePath);

			if (file.exists())
			{
				file.delete();
			}

			return false;
		}
	}

	/**
	 * Show settings menu
	 * 
	 * @param context
	 */
	public static void showSettingMenu(final Context context)
	{
		// titles and actions are kept as parallel lists. The dialog's item index selects the
		// action at the same position. Example: with sound on and no open Facebook session, index
		// 1 is "Contact Us", which maps to ACTION_CONTACT.
		final List<String> titles = new ArrayList<String>();
		final List<Integer> actions = new ArrayList<Integer>();

		if (SeamSiUtils.isSoundOn(context))
		{
			titles.add("Turn off sound");
			actions.add(ACTION_TURN_OFF_SOUND);
		}
		else
		{
			titles.add("Turn on sound");
			actions.add(ACTION_TURN_ON_SOUND);
		}

		// The log-off entry appears only while an active Facebook session is open, which shifts
		// the indexes of the entries after it.
		if (Session.getActiveSession() != null)
		{
			if (Session.getActiveSession().isOpened())
			{
				titles.add("Log off Facebook");
				actions.add(ACTION_LOG_OFF_FACEBOOK);
			}
		}

		titles.add("Contact Us");
		actions.add(ACTION_CONTACT);

		titles.add("Open Source Software License Info");
		actions.add(ACTION_LICENSE_INFO);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(titles.toArray(new String[] {}), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// Maps the tapped index back to its action code, so the menu order can change
				// without editing this dispatch.
				final int action = actions.get(which).intValue();

				if (action == ACTION_TURN_OFF_SOUND)
				{
					setSoundOn(context, false);
				}
				else if (action == ACTION_TURN_ON_SOUND)
				{
					setSoundOn(context, true);
				}
				else if (action == ACTION_LOG_OFF_FACEBOOK)
				{
					try
					{
						Session.getActiveSession().closeAndClearTokenInformation();
					}
					catch (Exception e)
					{
						Log.e(getClass().getName(), "can't log off facebook", e);
					}
				}
				else if (action == ACTION_CONTACT)
				{
					context.startActivity(new Intent(context, ContactActivity.class));
				}
				else if (action == ACTION_LICENSE_INFO)
				{
					final String info = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context);

					// Shows the Google Play services license text in a second dialog that closes
					// when OK is pressed.
					new AlertDialog.Builder(context).setMessage(info).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Add ads view to linear layout
	 * 
	 * @param layout
	 */
	public static void setUpAds(final LinearLayout layout)
	{
		// All ad loading is handled by AdsLoadTask, which is given the layout to fill.
		new AdsLoadTask(layout)//
				.execute();
	}

	/**
	 * Destroy ad view
	 * 
	 * @param layout
	 */
	public static void destroyAds(final LinearLayout layout)
	{
		// Only direct children of the layout are checked. Each AdView found is destroyed but stays
		// attached to the layout.
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			final View view = layout.getChildAt(i);

			if (view instanceof AdView)
			{
				final AdView adView = (AdView) view;

				adView.destroy();
			}
		}
	}
}
