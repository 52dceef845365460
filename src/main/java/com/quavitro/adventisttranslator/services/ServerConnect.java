/*
 * Builds the Jumble connect intent for AdventistTranslatorService on a background thread, from one
 * Server plus the app's Settings and trust store. onPostExecute then starts the service with it.
 * The service's onStartCommand passes the intent to JumbleService, which reads these extras to
 * connect.
 */
package com.quavitro.adventisttranslator.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.quavitro.adventisttranslator.R;
import com.quavitro.adventisttranslator.Settings;
import com.quavitro.adventisttranslator.util.TrustStore;
import com.morlunk.jumble.JumbleService;
import com.morlunk.jumble.model.Server;

import java.util.ArrayList;

public class ServerConnect extends AsyncTask<Server, Void, Intent> {
    private final Settings mSettings;
    private Context mContext;

    public ServerConnect(Context contexto){
        mContext = contexto;
        mSettings = new Settings(contexto);
    }

    @Override
    protected Intent doInBackground(Server... params) {
        Intent intent;
        // Only the first server is used; any further arguments are ignored.
        Server server = params[0];

        String versionName = "";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Prepare connection
        intent = new Intent(mContext, AdventistTranslatorService.class);
        intent.putExtra("server", server);
        // With an app name of "Translator", the client name sent is "Android-Translator".
        intent.putExtra("client_name", "Android-" + mContext.getString(R.string.app_name));
        intent.putExtra("transmit_mode", 0);
        intent.putExtra("detection_threshold", 0.5F);
        intent.putExtra("amplitude_boost", 1.0f);
        // The reconnect, codec, TCP and Tor options come from user settings, while rate, quality,
        // frames and duplex use the Settings defaults.
        intent.putExtra("auto_reconnect", mSettings.isReconnect());
        intent.putExtra("auto_reconnect_delay", mSettings.getReconnectDelay());
        intent.putExtra("use_opus", mSettings.isOpusCodec());
        intent.putExtra("input_frequency", Settings.DEFAULT_RATE);
        intent.putExtra("input_quality", Settings.DEFAULT_INPUT_QUALITY);
        intent.putExtra("force_tcp", mSettings.isForceTcp());
        intent.putExtra("use_tor", mSettings.isUseTor());
        intent.putStringArrayListExtra("access_tokens", new ArrayList<String>());
        intent.putExtra("audio_source", MediaRecorder.AudioSource.MIC);
        // Audio plays on the music stream, the same stream the service's media session uses.
        intent.putExtra("audio_stream", AudioManager.STREAM_MUSIC);
        intent.putExtra("frames_per_packet", Settings.DEFAULT_FRAMES_PER_PACKET);
        // Path, password and format of the trust store that the connection is handed.
        intent.putExtra("trust_store", TrustStore.getTrustStorePath(mContext));
        intent.putExtra("trust_store_password", TrustStore.getTrustStorePassword());
        intent.putExtra("trust_store_format", TrustStore.getTrustStoreFormat());
        intent.putExtra("half_duplex", Settings.DEFAULT_HALF_DUPLEX);
        intent.putExtra("enable_preprocessor", Settings.DEFAULT_PREPROCESSOR_ENABLED);

        // This action is what makes JumbleService treat the intent as a connect request.
        intent.setAction(JumbleService.ACTION_CONNECT);
        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        // Runs on the main thread once doInBackground has returned the prepared intent.
        mContext.startService(intent);
    }
}
