/*
 * Receives push events. Messages that carry a "msgtype" extra are passed to AdsUtils; all other
 * messages become a notification that opens NotificationActivity with the alert text. Registration
 * and unregistration tokens are reported to the connector together with the stored session id, and
 * any failure there is only logged.
 */
package com.quaveza.seamsi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quaveza.adslib.AdsUtils;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { SeamSiUtils.GCM_SENDER_ID } ;
	}

	@Override
	protected void onError(Context context, String errorId) {

		Log.e( "GCMIntentService", "can't register with GCM : errorId=" + errorId ) ;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Log.i( "GCMIntentService", "onMessage" ) ;

		// The presence of "msgtype", whatever its value, decides the route.
		if( intent.getStringExtra("msgtype") != null ){
			AdsUtils.handleGcmMessage(context, intent) ;
		} else {

			String alert = intent.getStringExtra("alert") ;
			Log.i( "GCMIntentService", "alert = " + alert ) ;

			// The millisecond clock is truncated to an int and used as both the request code and
			// the notification id, so each alert gets its own notification and PendingIntent
			// instead of replacing the last one; two alerts in the same millisecond would share an
			// id.
			int id = (int) System.currentTimeMillis() ;

			Intent localIntent = new Intent( context, NotificationActivity.class ) ;

			localIntent.putExtra("alert", alert) ;
			localIntent.putExtra("id", id);

			// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context,
					id,
					localIntent,
					PendingIntent.FLAG_ONE_SHOT
					);

			NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification =
				new NotificationCompat.Builder( context )
					.setContentTitle( "Seam-si" )
					.setContentText( alert )
					.setContentIntent( pendingIntent )
					.setSmallIcon( R.drawable.ic_launcher )
					.setAutoCancel( true )
					.build() ;

			notificationManager.notify(id, notification) ;
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {

		Log.i( "GCMIntentService", "GCM onRegistered regId=" + regId ) ;

		// AdsUtils is told first, so a failure when sending the token to the connector does not
		// affect it; the connector call is not retried.
		AdsUtils.handleGcmRegistration(context, regId) ;

		try {
			JSONObject result = SeamSiUtils.readToJSONObject( SeamSiUtils.getConnectorUrl() + "?cmd=dotoken&tk="
					+ URLEncoder.encode( regId, "ISO-8859-1" ) + "&sid=" + SeamSiUtils.getSessionId( context ) + "&p=android" );

			Log.d( getClass().getName(), "GCM register result = " + result.getString( "result" ) );

		} catch( Exception e ){
			Log.e( getClass().getName(), "can't send token to the server", e );
		}

	}

	@Override
	protected void onUnregistered(Context context, String regId) {

		Log.i( "GCMIntentService", "GCM onUnregistered regId=" + regId ) ;

		try {
			JSONObject result = SeamSiUtils.readToJSONObject( SeamSiUtils.getConnectorUrl() + "?cmd=deltoken&tk="
					+ URLEncoder.encode( regId, "ISO-8859-1" ) + "&sid=" + SeamSiUtils.getSessionId( context ) + "&p=android" );

			Log.d( getClass().getName(), "GCM unregister result = " + result.getString( "result" ) );

		} catch( Exception e ){
			Log.e( getClass().getName(), "can't remote token from the server", e );
		}
	}

}
