package com.quaveza.seamsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Screen shown after the splash ad. Its start button opens the temple selection.
 */
public class LandingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState) ;

		setContentView( R.layout.activity_landing ) ;

		findViewById( R.id.startButton ).setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity( new Intent( LandingActivity.this, TempleSelectActivity.class ) ) ;
			}
		});
	}
}
