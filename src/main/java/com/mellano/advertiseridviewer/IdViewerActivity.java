/*
 * Shows the device's Google advertising id and its limit-ad-tracking flag, and offers both as text
 * through a share menu item. Each resume starts a worker thread that queries Google Play Services,
 * and the results or errors are posted back to the UI thread, which updates the labels and the
 * share intent. The menu and the query can finish in either order, so both paths call
 * updateShareActionProvider, and the _threadDone flag decides whether it acts. Resume also opens a
 * monetization session whose completion is only logged.
 */
package com.mellano.advertiseridviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.listeners.SessionListener;

import java.io.IOException;

public class IdViewerActivity extends AppCompatActivity implements SessionListener {

	private ShareActionProvider _shareActionProvider;
	/**
	 * Written by the worker thread and read on the UI thread. It becomes true only after a
	 * successful query and is never reset, so after one success a later failed query also shares
	 * its "Unknown" values.
	 */
	private boolean _threadDone = false;
	
	private final String TAG = "IdViewerActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id_viewer);

		((TextView)findViewById(R.id.lblAdvId)).setText("Querying advertising id...");
		((TextView)findViewById(R.id.lblLimitAdTracking)).setText("Unknown");
		
		// hide error UI
		findViewById(R.id.lblErrorTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.lblErrorMsg).setVisibility(View.INVISIBLE);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		
        // Get the share provider and set the share intent.
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        _shareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(shareItem);
        
        // This call shares what the screen shows once the query has succeeded. While it is still
        // running it does nothing, and the real values are shared later from setAdvertiserInfo.
        updateShareActionProvider( ((TextView)findViewById(R.id.lblAdvId)).getText().toString(),
        		((TextView)findViewById(R.id.lblLimitAdTracking)).getText().toString() );
		
		return true;
	}
	
	/**
	 * Does nothing until both the menu exists and a query has succeeded. For example, id "abc"
	 * with "Disabled" gives the text Google Advertiser Id: "abc", then a new line, then Limit Ad
	 * Tracking: Disabled. Exceptions are shown in the error labels.
	 */
	private void updateShareActionProvider( String googleAdvId, String limitAdTracking ) {
		try {
			if (_shareActionProvider != null && _threadDone) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
	
				String msg = String.format("Google Advertiser Id: \"%s\"\nLimit Ad Tracking: %s",
						googleAdvId, limitAdTracking );
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
	
				_shareActionProvider.setShareIntent(shareIntent);
			}
		} catch( Exception e ) {
			updateErrorStatus( e.getMessage() );
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		
		// A new thread is started on every resume, so coming back to the activity queries the
		// values again.
		startAdvertiserIdThread();
		MonetizationManager.createSession(this, "YOUR_APP_ID", this);
		
		super.onResume();
	}
	
	/**
	 * The caller is the worker thread, so the view and share updates are posted to the UI thread,
	 * where views must be changed.
	 */
	private void setAdvertiserInfo( final String advertiserId, final String limitAdTracking ) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					((TextView)findViewById(R.id.lblAdvId)).setText(advertiserId);
					((TextView)findViewById(R.id.lblLimitAdTracking)).setText(limitAdTracking);
					
					updateShareActionProvider( advertiserId, limitAdTracking );
				} catch( Exception e ) {
					Log.e( TAG, "Unhandled exception!", e);
				}
			}
			
		});		
	}
	
	/**
	 * Called from both the worker thread and the UI thread, so it always posts to the UI thread
	 * before touching the views.
	 */
	private void updateErrorStatus( final String errMsg ) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					findViewById(R.id.lblErrorTitle).setVisibility(View.VISIBLE);
					findViewById(R.id.lblErrorMsg).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.lblErrorMsg)).setText(errMsg);		
				} catch( Exception e ) {
					Log.e( TAG, "Unhandled exception!", e);
				}
			}
			
		});
	}
	
	private void startAdvertiserIdThread() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					backgroundGetAdvId( IdViewerActivity.this );
				}
			}).start();
		} catch( Exception e ) {
			updateErrorStatus( e.getMessage() );
		}
	}

	/**
	 * Runs on the worker thread. Every failure sets both labels to "Unknown" and shows the
	 * exception message, and the catches differ only in their log text.
	 */
	private void backgroundGetAdvId( Context context ) {
		try {
		
			// must run off the main thread
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
						
			String advId = info.getId();
			boolean limitTracking = info.isLimitAdTrackingEnabled();
			
			Log.d( TAG, info.toString() );
	
			// Set before the values are posted, so the posted updateShareActionProvider call sees
			// it and publishes the share intent.
			_threadDone = true;
			
			// send info back to the UI
			setAdvertiserInfo( advId, limitTracking ? "Enabled" : "Disabled" );
	    
		} catch( IllegalStateException ill ) {
			
			Log.e( TAG, "wrong thread!!", ill );
			
			setAdvertiserInfo( "Unknown", "Unknown" );
			updateErrorStatus( ill.getMessage() );
		} catch( IOException io ) {
			
			Log.e( TAG, "connection to Google Play Services failed!!", io );
		
			setAdvertiserInfo( "Unknown", "Unknown" );
			updateErrorStatus( io.getMessage() );
		} catch( GooglePlayServicesNotAvailableException gpsno ) {
			
			Log.e( TAG, "Google Play is not installed!!", gpsno );
			
			setAdvertiserInfo( "Unknown", "Unknown" );
			updateErrorStatus( gpsno.getMessage() );
		} catch( GooglePlayServicesRepairableException gpsrep ) {
			
			Log.e( TAG, "Google Play Services repairable connection!!", gpsrep );
			
			setAdvertiserInfo( "Unknown", "Unknown" );
			updateErrorStatus( gpsrep.getMessage() );		
		} catch( Exception e ) {
			
			Log.e( TAG, "Unhandled exception!", e );
			
			setAdvertiserInfo( "Unknown", "Unknown" );
			updateErrorStatus( e.getMessage() );						
		}
		
	}

	@Override
	public void createSessionCompleted(boolean success, boolean isOfferWallEnabled,String sessionId) {
		// The session result is only logged, and nothing else in the activity depends on it.
		Log.d(TAG, "createSession completed successfully: " + success + ", sessionId: " + sessionId);
	}
}
