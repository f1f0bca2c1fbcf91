package com.quaveza.seamsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Opened from a push notification. Shows its "alert" text in a dialog whose OK closes the screen.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState) ;

		new AlertDialog.Builder( this )
			.setMessage( getIntent().getStringExtra( "alert" ) )
			.setCancelable( false )
			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish() ;
				}
			})
			.create().show() ;
	}
}
