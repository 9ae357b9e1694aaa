/*
 * Shows the splash layout, then after one second opens LogInActivity and finishes. Stopping the
 * activity cancels the pending switch, and restarting it schedules a fresh one-second wait.
 */
package abs.la.activity;

import abs.la.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.AppLog;
import unnamed.CrashHandler;

public class SplashScreenActivity extends Activity {

	private final static String TAG = SplashScreenActivity.class.getName();

	private RelativeLayout logoLayout;

	private Handler handler;

	private Runnable openLogIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);			
			setContentView(R.layout.activity_splash_screen);
			logoLayout = (RelativeLayout) findViewById(R.id.laLogoLayout);
			// "ABS".equals("ABS") is true, so the logo layout is always made visible.
			logoLayout.setVisibility("ABS".equals("ABS") ? View.VISIBLE : View.INVISIBLE);
			
			openLogIn = new Runnable() {
				@Override
				public void run() {
					// Open the login screen once the delay is over
					Intent intent = new Intent(SplashScreenActivity.this, LogInActivity.class);
					startActivity(intent);
					finish();
				}
			};
			handler = new Handler();
			handler.postDelayed(openLogIn, 1000L);
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception ex) {
			AppLog.logError(TAG, "Failed to start SettingsActivity", ex);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (handler != null) {
			handler.postDelayed(openLogIn, 1000L);
		}
	}

	@Override
	protected void onStop() {
		if (handler != null) {
			// Removing the callback stops the login screen opening while this activity is stopped;
			// onRestart posts it again.
			handler.removeCallbacks(openLogIn);
		}
		super.onStop();
	}
}
