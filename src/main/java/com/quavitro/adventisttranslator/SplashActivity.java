/*
 * Shows the splash screen, binds to AdventistTranslatorService on each resume, and makes sure
 * RECORD_AUDIO is granted before moving on. Once the permission is granted, a delayed start opens
 * the tutorial on first use or MainActivity otherwise, then finishes the splash. A denial shows a
 * dialog whose dismissal asks for the permission again. Pausing cancels the pending start, unbinds
 * and drops the dialog, and the next resume repeats the steps.
 */
package com.quavitro.adventisttranslator;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quavitro.adventisttranslator.services.AdventistTranslatorService;
import com.quavitro.adventisttranslator.services.IAdventistTranslatorService;
import com.quavitro.adventisttranslator.tutorial.TutorialActivity;

public class SplashActivity extends AppCompatActivity{
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_MICROPHONE = 1;
	/**
	 * Delay in milliseconds between the permission check and start().
	 */
	private static final int TIME_DELAY_SPLASH = 1500;

	/**
	 * Non-null while the permission dialog is showing; init does nothing during that time.
	 */
	private AlertDialog alertDialog;

    private SharedPreferences mPreferenceManager;

    /**
     * Set only while bound; start() reads it to decide whether to add the "from" extra.
     */
    public IAdventistTranslatorService mService;

    private Handler mHandler;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AdventistTranslatorService, cast the IBinder and get the service instance
            mService = ((AdventistTranslatorService.AdventistTranslatorBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

		this.mHandler = new Handler();
        this.mPreferenceManager =  PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        Intent connectIntent = new Intent(this, AdventistTranslatorService.class);
        // Flags 0 means no BIND_AUTO_CREATE, so the connection only arrives if the service is
        // already running, and mService otherwise stays null.
        bindService(connectIntent, mConnection, 0);
		this.init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any pending start so a paused splash does not launch the next screen.
		this.mHandler.removeCallbacksAndMessages(null);
        // Pairs with the bindService call in every onResume.
        unbindService(mConnection);
        if (this.alertDialog != null) {
			// Dismissed without its listener, so a paused splash asks nothing; onResume asks again.
			this.alertDialog.setOnDismissListener(null);
			this.alertDialog.dismiss();
			this.alertDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch(requestCode) {
			case REQUEST_MICROPHONE:
				// An empty result, as when the request is interrupted, is treated like a denial.
				if(grantResults.length > 0) {
				    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_DENIED:
                            alertRequestPermission();
                            break;
                        case PackageManager.PERMISSION_GRANTED:
                            // init runs again and now finds the permission granted, so it
                            // schedules start().
                            init();
                            break;
                    }
                } else {
				    alertRequestPermission();
                }
				break;
		}
	}

	private void alertRequestPermission() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.BoxDialogWhite);
		alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
		alertDialogBuilder.setMessage(getString(R.string.microphone_request, this.getString(R.string.app_name)));
		// After dismissal the field is cleared first so init is not blocked, and init then asks
		// again; the loop ends only when the permission is granted.
		alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				alertDialog = null;
				init();
			}
		});
		alertDialogBuilder.create();
        this.alertDialog = alertDialogBuilder.show();
	}
	
	private void init() {
		if (this.alertDialog == null) {
			// When the permission is missing, the answer arrives in onRequestPermissionsResult
			// rather than here.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
			} else {
                // A grant and the onResume after it both come here; only one delayed start stays.
                this.mHandler.removeCallbacksAndMessages(null);
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, TIME_DELAY_SPLASH);
			}
		}
	}
	private void start() {
		// firstUse defaults to true and this class never writes it, so the tutorial opens until
		// something else stores false.
		if (this.mPreferenceManager.getBoolean("firstUse", true)) {
			startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
		} else {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            if (mService != null) {
                // The extra is added only if the service was bound when the delay ran out.
                intent.putExtra("from", "splash");
            }
			startActivity(intent);
		}
		// Finishing removes the splash, so back does not return to it.
		finish();
	}
}
