/*
 * Runs the Jumble voice service and moves the user between a channel and root channel 0 as
 * headset, audio focus and stop requests change. In init, a broadcast receiver tracks wired
 * headsets, Bluetooth headsets and Wi-Fi, and calls manageConnection. That method leaves to root
 * through pauseTemp, or returns through playTemp, with mLastChannel holding the channel to go back
 * to. The media session's stop callback, the notification's stop action and audio-focus changes
 * reach the same pause and stop paths. The channel observer puts the service in the foreground
 * with a notification and audio focus; a permanent return to root or a disconnect takes it out
 * again.
 */
package com.quavitro.adventisttranslator.services;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.quavitro.adventisttranslator.MainActivity;
import com.quavitro.adventisttranslator.R;
import com.quavitro.adventisttranslator.language.MappingLanguage;
import com.morlunk.jumble.JumbleService;
import com.morlunk.jumble.model.IChannel;
import com.morlunk.jumble.model.IUser;
import com.morlunk.jumble.util.JumbleException;
import com.morlunk.jumble.util.JumbleObserver;

public class AdventistTranslatorService extends JumbleService implements IAdventistTranslatorService, AudioManager.OnAudioFocusChangeListener {
    private static final int NOTIFICATION_ID = 1;
    public static final String STOP_TRANSLATION = "com.quavitro.adventisttranslator.stop_translation";

    private ServiceConfigListener mServiceConfigListener;
    private BroadcastReceiver mStatusReceiver;
    private MediaSessionCompat mSession;
    private ConnectivityManager mConnectivityManager;
    private AudioManager mAudioManager;
    private SharedPreferences mPreference;
    /**
     * True between fixedService and unfixedService, that is, while the foreground notification is
     * up.
     */
    private boolean isFixed = false;
    private boolean isHeadsetPlug;
    /**
     * Seeded in init from the current A2DP state, then updated by the Bluetooth broadcasts.
     */
    private boolean isHeadsetBluetoothPlug;
    private boolean isWifiConnected;
    private MappingLanguage mMappingLanguage;

    /**
     * Channel to rejoin after a temporary pause; null means there is nothing to resume.
     */
    private IChannel mLastChannel;
    /**
     * Last channel the observer recorded for the user, used to rejoin after the session
     * synchronizes again.
     */
    private IChannel mCurrentChannel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This action comes from the stop button that fixedService puts on the notification.
            if (intent.getAction().equals(STOP_TRANSLATION)) {
                stopTranslation();
            }
        }

        // Every intent, including the connect intent built by ServerConnect, still reaches
        // JumbleService.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The media session lets media buttons and transport controls reach the callback below,
        // where onStop ends translation.
        mSession = new MediaSessionCompat(this, "mscAT");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
            }

            @Override
            public void onPause() {
                Log.i(">>", "MediaSessionCompat.Callback() => onPause");
                super.onPause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                stopTranslation();

                super.onStop();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }
        });

        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        mPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run after mAudioManager, mConnectivityManager and mPreference are set, because init
        // reads the A2DP state and the receiver uses both managers.
        init();
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations that init made, then disconnects before the session is
        // released.
        unregisterObserver(mObserver);
        unregisterReceiver(mStatusReceiver);
        disconnect();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AdventistTranslatorBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ends the service only when it is not connected, so an active connection outlives the
        // unbinding client.
        if(getConnectionState() != ConnectionState.CONNECTED)
            stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onConnectionDisconnected(JumbleException e) {
        super.onConnectionDisconnected(e);
        // A lost connection drops the foreground state and gives up audio focus.
        unfixedService();
    }

    @Override
    public void onConnectionSynchronized() {
        super.onConnectionSynchronized();
        // Sets the user as self-muted but not deafened, so they can listen but not speak.
        setSelfMuteDeafState(true, false);

        // Rejoins the recorded channel after a resync only when the headset condition and Wi-Fi
        // both hold; otherwise the user stays where the server placed them.
        if(mCurrentChannel != null && isHeadsetPlug() && isWifiConnected)
            joinChannel(mCurrentChannel.getId());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes not listed, such as a transient loss that allows ducking, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time:
                // leave the channel without remembering it
                pauseTemp(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: leave the channel
                // and remember it to rejoin later
                pauseTemp();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gained focus
                playTemp();
                break;
        }
    }

    /**
     * Reacts only when the moving user is this client's own session.
     */
    private JumbleObserver mObserver = new JumbleObserver() {

        @Override
        public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {
            super.onUserJoinedChannel(user, newChannel, oldChannel);

            if(user.getSession() == getSession().getSessionId()) {
                // Root with nothing remembered means the user left for good, so the foreground
                // state ends. Root with a remembered channel is a temporary pause: after
                // pauseTemp() stores channel 5 and joins 0, this else branch keeps the
                // notification and shows root's mapped "waiting" text.
                if (newChannel.getId() == 0 && mLastChannel == null){
                    unfixedService();
                } else{
                    mCurrentChannel = newChannel;
                    fixedService(newChannel.getId());
                }
            }
        }
    };

    /**
     * Registers the channel observer and the status receiver; onDestroy unregisters both.
     */
    protected void init() {
        registerObserver(mObserver);
        mMappingLanguage = new MappingLanguage(AdventistTranslatorService.this);
        isHeadsetBluetoothPlug = mAudioManager.isBluetoothA2dpOn();
        mStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)){
                    // Broadcast headset
                    isHeadsetPlug = intent.getIntExtra("state", -1) == 1;
                    manageConnection();

                    if(mServiceConfigListener != null)
                        mServiceConfigListener.onChangeHeadsetPlug(isHeadsetPlug(), intent.getStringExtra("name"),intent.getIntExtra("microphone", -1) == 1);
                }

                if(intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) ||
                        intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED) ||
                        intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
                        intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
                        intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Bluetooth headset
                    String name = "";

                    // When the intent carries no device, the reported name stays empty.
                    BluetoothDevice bDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bDevice != null)
                        name = bDevice.getName();

                    // ACL_CONNECTED always counts as plugged. Any other Bluetooth action clears
                    // the flag unless its profile state is other than disconnected (audio state
                    // changes come only from a connected headset).
                    isHeadsetBluetoothPlug = intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED) || intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) != BluetoothProfile.STATE_DISCONNECTED;
                    manageConnection();

                    if(mServiceConfigListener != null)
                        mServiceConfigListener.onChangeHeadsetPlug(isHeadsetPlug(), name, false);
                }

                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Network plug
                    isWifiConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

                    if(mServiceConfigListener != null)
                        mServiceConfigListener.onChangeWifi(isWifiConnected ? mConnectivityManager.getActiveNetworkInfo().getType() : -1);
                }
            }
        };

        // Register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(9999);
        registerReceiver(mStatusReceiver, filter);
    }

    /**
     * Builds an ongoing notification showing the mapped channel name, with a stop action and a tap
     * action, requests audio focus and enters the foreground. Repeated calls reuse
     * NOTIFICATION_ID, so the notification is replaced, not added.
     */
    private void fixedService(int id){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(mMappingLanguage.getTranslation(getSession().getChannel(id).getName()));
        mBuilder.setSmallIcon(R.mipmap.ic_notification);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setOngoing(true);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.bg_blue));
        // Add action
        Intent stopIntent = new Intent(this, AdventistTranslatorService.class);
        stopIntent.setAction(STOP_TRANSLATION);
        // The service PendingIntent uses request code 1 and the activity one uses 0.
        // FLAG_CANCEL_CURRENT replaces the earlier intent on each rebuild.
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_transmition),
                PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        /// Start MainActivity when user click in notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("from", "notification");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Request audio focus
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        isFixed = true;
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Reverses fixedService: clears the flag, releases audio focus and removes the notification.
     */
    private void unfixedService(){
        isFixed = false;
        mAudioManager.abandonAudioFocus(this);
        stopForeground(true);
    }

    /**
     * If the headset condition is lost, the user leaves to root and the channel is remembered; if
     * it holds, any remembered channel is rejoined.
     */
    private void manageConnection(){
        // Acts only while the "headset" preference is on (default true) and the session is
        // synchronized. A wired or a Bluetooth headset counts (isHeadsetPlug()).
        if(mPreference.getBoolean("headset", true) && isConnected() && isSynchronized()) {
            if (!isHeadsetPlug() && mPreference.getBoolean("headset", true)) {
                pauseTemp();
            } else {
                playTemp();
            }
        }
    }

    /**
     * Does nothing unless a pause stored a channel. Clearing it afterwards means a second focus
     * gain or plug event won't rejoin.
     */
    private void playTemp(){
        if(mLastChannel != null) {
            joinChannel(mLastChannel.getId());
            mLastChannel = null;
        }
    }

    private void pauseTemp(){
        pauseTemp(false);
    }

    /**
     * When withoutTemp is true, the remembered channel is forgotten so nothing resumes later. The
     * move to root happens only when the session is synchronized.
     */
    private void pauseTemp(boolean withoutTemp){
        if(!withoutTemp) {
            // A pause while already in root keeps the channel that an earlier pause remembered.
            if(getSessionChannel() == null || getSessionChannel().getId() != 0)
                mLastChannel = getSessionChannel();
        } else
            mLastChannel = null;

        if(isSynchronized())
            getSession().joinChannel(0);
    }

    /**
     * The first stop in a channel leaves to root without remembering it. A stop while already in
     * root ends the service.
     */
    private void stopTranslation(){
        if(isSynchronized() && getSessionChannel().getId() == 0)
            stopSelf();
        else
            pauseTemp(true);
    }

    @Override
    public void setServiceConfigListener(ServiceConfigListener serviceConfigListener) {
        mServiceConfigListener = serviceConfigListener;
    }

    @Override
    public boolean isFixed(){
        return isFixed;
    }

    @Override
    public boolean isHeadsetPlug(){
        // Turning the "headset" preference off makes this always true, so no headset is needed.
        return isHeadsetPlug || !mPreference.getBoolean("headset", true) || isHeadsetBluetoothPlug;
    }

    @Override
    public boolean isWifiConnected() {
        return isWifiConnected;
    }

    /**
     * Gives bound clients the service through its interface type.
     */
    public static class AdventistTranslatorBinder extends Binder {
        private final AdventistTranslatorService mService;

        private AdventistTranslatorBinder(AdventistTranslatorService service) {
            mService = service;
        }

        public IAdventistTranslatorService getService() {
            return mService;
        }
    }
}
