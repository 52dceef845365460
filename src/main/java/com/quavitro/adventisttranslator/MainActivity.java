/*
 * Runs the main listening screen: it connects to a voice server through a bound service, lists the
 * server's channels as languages, and lets the user join one and control listening. onCreate
 * checks the microphone permission, builds the views and, unless started with a "from" extra,
 * starts a connection. onResume binds to the service, and onServiceConnected registers mObserver
 * and mServiceConfigListener; from then on, connection and channel events drive the list, the
 * panel position and the headset and Wi-Fi dialogs through manageConnectionState. A four-finger
 * corner gesture opens the settings and sets mRestartServer, which makes the next bind disconnect
 * and the following disconnect reconnect with the new settings.
 */
package com.quavitro.adventisttranslator;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.velredor.tools.FSDEVHorizontalScrollView;
import br.com.velredor.tools.RecyclerItemClickListener;
import br.com.velredor.tools.Utils;
import br.com.velredor.tools.UxAppCompatActivity;

import com.quavitro.adventisttranslator.language.MappingLanguage;
import com.quavitro.adventisttranslator.preference.SettingsActivity;
import com.quavitro.adventisttranslator.services.AdventistTranslatorService;
import com.quavitro.adventisttranslator.services.IAdventistTranslatorService;
import com.quavitro.adventisttranslator.services.ServerConnect;
import com.quavitro.adventisttranslator.services.ServiceConfigListener;
import com.quavitro.adventisttranslator.util.TrustStore;
import com.morlunk.jumble.IJumbleSession;
import com.morlunk.jumble.model.IChannel;
import com.morlunk.jumble.model.IUser;
import com.morlunk.jumble.model.Server;
import com.morlunk.jumble.net.JumbleConnection;
import com.morlunk.jumble.util.JumbleException;
import com.morlunk.jumble.util.JumbleObserver;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Callbacks from the service, the views and the handler all run on the main thread, so the fields
 * below are shared without locking; the panel in hsv_control is at position 0 for the language
 * list and at position 1 once a channel is selected.
 */
public class MainActivity extends UxAppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the first
     * bind completes.
     */
    private IAdventistTranslatorService mService;

    private Handler mHandler;

    private Vibrator mVibrator;

    private Dialog mDialogAlertHeadset;
    private Dialog mDialogAlertWifi;
    private Settings mSettings;
    private WifiManager mWifiManager;
    private MainLanguagesAdapter mLanguagesAdapter;
    private FSDEVHorizontalScrollView hsv_control;
    private ToggleButton mTbMute;
    private Button mBtStop;
    private TextView mTvLang;
    private RecyclerView mRecyclerViewLanguages;
    private TextView mTvHelp;
    private TextView mTvUrl;
    private ImageView mIvLogo;
    private MappingLanguage mMappingLanguage;
    /**
     * Keys 0 to 3 are pointer indexes: pointer i of a four-finger touch must fall inside rectangle
     * i for the settings gesture to count.
     */
    private Map<Integer, Rect> mMapSettings = new HashMap<>();
    /**
     * True for two seconds after the gesture fires, so the stream of move events from the same
     * four fingers does not open the settings again.
     */
    private boolean isTouchBlock = false;
    /**
     * Holds the "from" extra; a non-null value means onCreate does not start a connection itself.
     */
    private String mOpenFrom = null;

    /**
     * Back-key counters for the two blocking dialogs: the first press only warns, and the second
     * stops the service and finishes; each is reset when its dialog is dismissed.
     */
    private int mPressBackHeadset = 0;
    private int mPressBackAlertWifi = 0;
    /**
     * Set by openConfigs, acted on in onResume and onServiceConnected, and cleared in
     * onDisconnected, where it triggers a reconnect.
     */
    private boolean mRestartServer = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            

        // Without RECORD_AUDIO the splash screen takes over; finishing inside onCreate goes
        // straight to onDestroy, where mService is still null, so no view field is ever touched.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
        else {
            setContentView(R.layout.activity_main);
            mHandler = new Handler();

            mSettings = new Settings(this);
            mMappingLanguage = new MappingLanguage(this);

            // Corner areas used by the four-finger gesture that opens the settings
            int sizeFinger = (int) Utils.dp2px(getResources(), 120);
            // With 120 dp at density 2.0, sizeFinger is 240 px; for a screen of 1080 by 1920, the
            // rectangles are (0,0,240,240), (0,1680,240,1890), (840,0,1080,240) and
            // (840,1680,1080,1920), so the bottom-left one stops 30 px short of the bottom edge.
            mMapSettings.put(0, new Rect(0, 0, sizeFinger, sizeFinger));
            mMapSettings.put(1, new Rect(0, screen.y - sizeFinger, sizeFinger, screen.y - 30));
            mMapSettings.put(2, new Rect(screen.x - sizeFinger, 0, screen.x, sizeFinger));
            mMapSettings.put(3, new Rect(screen.x - sizeFinger, screen.y - sizeFinger, screen.x, screen.y));

            hsv_control = findViewById(R.id.hsv_control);
            // The panel is moved only from code through setPosition, to 0 or 1, as each handler
            // below shows.
            hsv_control.setLockHuman(true);

            mIvLogo = findViewById(R.id.iv_logo);
            mTvHelp = findViewById(R.id.tv_help);
            mTvUrl = findViewById(R.id.tv_url);
            mTvLang = findViewById(R.id.tv_lang);


            animateLogo();


            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            findViewById(R.id.iv_info).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press so no click follows it.
                    openStatus(view);
                    return true;
                }
            });
            findViewById(R.id.iv_schedule).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, ScheduleActivity.class));
                }
            });

            mRecyclerViewLanguages = findViewById(R.id.rv_languages);
            mRecyclerViewLanguages.setHasFixedSize(true);
            mRecyclerViewLanguages.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerViewLanguages, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Adapter items are built with the channel id, so the row position maps
                    // straight to the channel to join.
                    selectChannel(mLanguagesAdapter.getItem(position).getId());
                }

                @Override
                public void onLongItemClick(View view, int position) {
                }
            }));

            mRecyclerViewLanguages.setLayoutManager(new LinearLayoutManager(this));
            mLanguagesAdapter = new MainLanguagesAdapter(this);
            mRecyclerViewLanguages.setAdapter(mLanguagesAdapter);


            mBtStop = findViewById(R.id.bt_stop);
            mBtStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unselectChannel();
                }
            });

            mTbMute = findViewById(R.id.tb_mute);
            mTbMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user stays self-muted in every case; only the deafened flag follows the
                    // toggle, which stops or resumes incoming audio.
                    mService.getSession().setSelfMuteDeafState(true, mTbMute.isChecked());
                }
            });
            findViewById(R.id.tb_change).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ToggleButton)view).setChecked(false);
                    hsv_control.setPosition(0, true);
                }
            });

            // The extra is stored and tested in one step; when the screen is opened with "from",
            // the existing service connection is reused instead.
            if ((mOpenFrom = getIntent().getStringExtra("from")) == null) {
                startConnection();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bind to the service
        Intent connectIntent = new Intent(this, AdventistTranslatorService.class);
        // Flag 0 does not create the service, so onServiceConnected fires only if the service is
        // already running.
        bindService(connectIntent, mConnection, 0);

        // A service bound before is restarted in onServiceConnected.
        if(mRestartServer && mService == null) {
            // This covers a return from settings before the service is bound; once bound, the same
            // restart runs in onServiceConnected.
            restartService();
        }
    }

    @Override
    protected void onPause() {
        // Detaching first keeps service callbacks from reaching this screen's views while it is
        // paused; the dialogs are then dismissed and cleared so the next state check can build
        // them again.
        if(mService != null) {
            mService.unregisterObserver(mObserver);
            mService.setServiceConfigListener(null);
        }        
        super.onPause();

        if(mDialogAlertHeadset != null) {
            mDialogAlertHeadset.dismiss();
            mDialogAlertHeadset = null;
        }
        
        if(mDialogAlertWifi != null) {
            mDialogAlertWifi.dismiss();
            mDialogAlertWifi = null;
        }
        
        unbindService(mConnection);
    }
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((AdventistTranslatorService.AdventistTranslatorBinder) service).getService();
            mService.registerObserver(mObserver);            
            mService.setServiceConfigListener(mServiceConfigListener);  

            // Redraws whatever the adapter already holds before the state check below refills it.
            mLanguagesAdapter.notifyDataSetChanged();

            if(mRestartServer) {
                // The disconnect leads to onDisconnected, which clears mRestartServer and
                // reconnects with the settings just edited.
                mService.disconnect();
                restartService();
            }

            // Syncs the views with the state the service is in at bind time, since earlier events
            // were missed while unbound.
            manageConnectionState(mService);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Every connection callback recomputes the whole view state from the service rather than
     * tracking transitions.
     */
    private JumbleObserver mObserver = new JumbleObserver() {

        @Override
        public void onConnected() {
            manageConnectionState(mService);
        }

        @Override
        public void onConnecting() {
            manageConnectionState(mService);
        }

        @Override
        public void onDisconnected(JumbleException e) {  
            manageConnectionState(mService);

            // The flag is consumed on the first disconnect, so later drops do not trigger an
            // automatic reconnect from here.
            if(mRestartServer) {
                mRestartServer = false;
                startConnection();
            }

            // Only USER_REMOVE changes the help text; for other reasons, the "connecting" text set
            // by manageConnectionState stays.
            if(e != null && e.getReason() != null) {
                switch (e.getReason())
                { 
                case USER_REMOVE:
                    mTvHelp.setText("User Removed: "+e.getMessage());
                    break;
                }
            }
        }

        @Override
        public void onChannelAdded(IChannel channel) {
            // Channel 0 is the root and is never listed as a language.
            if(channel.getId() != 0) {
                mLanguagesAdapter.addItem(new MainLanguageItem(channel.getId(), channel.getName(), channel.getDescription()));
            }
        }

        @Override
        public void onChannelRemoved(IChannel channel) {
            mLanguagesAdapter.removeItemById(channel.getId());
        }

        @Override
        public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {
            // Only moves of this session's own user matter; landing in channel 0 means no language
            // is selected.
            if(mService.getSession().getSessionId() == user.getSession()) { 
                if(newChannel.getId() == 0) {
                    unselectItemLanguage();
                }
                else {
                    selectItemLanguage(newChannel.getId());
                }
            }
        }

        @Override
        public void onChannelStateUpdated(IChannel channel) {
            // The row is replaced with a fresh item, so name and description changes show up in
            // the list.
            mLanguagesAdapter.updateItem(channel.getId(), new MainLanguageItem(channel.getId(), channel.getName(), channel.getDescription()));
        }
        @Override
        public void onTLSHandshakeFailed(final X509Certificate[] chain) {
            // The host of this server becomes the trust-store alias, and the server itself is the
            // reconnect target.
            final Server lastServer = mService.getTargetServer();

            // An empty chain shows no dialog, so the failed connection just stays down.
            if (chain.length != 0) {
                // The certificate is trusted only when the user accepts it.
                alert(lastServer.getHost(), getString(R.string.trust_certificate, chain[0].getSubjectX500Principal().getName()))
                        .addButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, R.string.invalide_certificade, Toast.LENGTH_LONG).show();
                    }
                }).addButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Attempt to add certificate to our trust store.
                            X509Certificate x509 = chain[0];
                            String alias = lastServer.getHost();
                            KeyStore trustStore = TrustStore.getTrustStore(MainActivity.this);
                            // Using the host as the alias means accepting a new certificate for
                            // the same host replaces the earlier entry.
                            trustStore.setCertificateEntry(alias, x509);

                            TrustStore.saveTrustStore(MainActivity.this, trustStore);

                            // connectToServer first waits for a disconnect if the service still
                            // reports a connection.
                            connectToServer(lastServer);
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, R.string.invalide_certificade, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }).show();
            }
        }
    };

    private ServiceConfigListener mServiceConfigListener = new ServiceConfigListener() {

        @Override
        public void onChangeHeadsetPlug(boolean isConnected, String headsetType, boolean hasMicrophone) {
            // The "headset" preference, read with a default of true, can turn the headset alert
            // off entirely.
            if(isConnected ==false && sp.getBoolean("headset", true)) {
                openAlertHeadset();
            }
            else {
                // Clearing the field lets openAlertHeadset build a new dialog the next time the
                // headset is unplugged.
                if (mDialogAlertHeadset != null) {
                    mDialogAlertHeadset.dismiss();
                }
                mDialogAlertHeadset = null;
            }
        }

        @Override
        public void onChangeWifi(int networkId) {
            // The network id is not used; the service's own Wi-Fi check decides whether the dialog
            // is shown.
            if(mService.isWifiConnected() == false) {                
                openAlertWifi();
            }
            else {
                if (mDialogAlertWifi != null) {
                    mDialogAlertWifi.dismiss();
                }
                mDialogAlertWifi = null;
            }
        }
    };

    
    @Override
    protected void onDestroy() {
        // The service outlives this screen only when isFixed returns true.
        if(mService!=null && !mService.isFixed()) {
            stopServiceAdv();
        }

        super.onDestroy();
    }

    // Watched as touches are dispatched: the locked scroll view consumes every touch it gets.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // For example, touching the top-left, bottom-left, top-right and bottom-right corners in
        // that order puts pointers 0 to 3 in rectangles 0 to 3; the same corners touched in
        // another order do not match.
        if (event.getPointerCount() == 4 && !isTouchBlock) {
            if (mMapSettings.get(0).contains((int) event.getX(0), (int) event.getY(0)) &&
                    mMapSettings.get(1).contains((int) event.getX(1), (int) event.getY(1)) &&
                        mMapSettings.get(2).contains((int) event.getX(2), (int) event.getY(2)) &&
                            mMapSettings.get(3).contains((int) event.getX(3), (int) event.getY(3))) {
                isTouchBlock = true;
                // A 100 ms vibration confirms the gesture, and the two-second timer clears
                // isTouchBlock.
                mVibrator.vibrate(100);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isTouchBlock = false;
                    }
                }, 2000);
                openConfigs();
            }
        }

        // The event is always passed on, so the gesture does not stop normal touch handling.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {

        // From the controls panel, back returns to the list first; only from the list does it
        // leave the screen.
        if (hsv_control.getPosition() > 0) {
            hsv_control.setPosition(0, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Taps are ignored until connected; joining a new channel updates the views later through
     * onUserJoinedChannel, while tapping the current channel just reopens its controls.
     */
    private void selectChannel(int id) {
        if(mService!=null && mService.isConnected()) {
            if(mService.getSession().getSessionChannel().getId() == id) {
                hsv_control.setPosition(1, true);
            }
            else {
                mService.getSession().joinChannel(id);
            }
        }
    }

    private void animateLogo() {
        // The old animation is cleared so the blink restarts from its beginning.
        mIvLogo.setAnimation(null);
        mIvLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_blink));
    }

    /**
     * CONNECTING, DISCONNECTED and CONNECTION_LOST all reset to the blinking logo and an empty
     * list; CONNECTED refills the list. The headset and Wi-Fi checks run on every call, so each
     * state change can reopen those dialogs.
     */
    protected void manageConnectionState(IAdventistTranslatorService service) {
        if(service != null) {
            switch (service.getConnectionState()) {
                case CONNECTING:
                case DISCONNECTED:
                case CONNECTION_LOST:
                    animateLogo();
                    mTvHelp.setText(getString(R.string.connecting));
                    mLanguagesAdapter.clear();
                    hsv_control.setPosition(0, true);
                    break;
                case CONNECTED:
                    fillChannels();
                    mIvLogo.setAnimation(null);
                    mTvHelp.setText(getString(R.string.select_language));
                    break;


            }
            if (service.isHeadsetPlug() ==false && sp.getBoolean("headset", true)) {
                openAlertHeadset();
            }
            if (service.isWifiConnected() == false) {
                openAlertWifi();
            }
        }
    }
    
    private void startConnection() {
        new ServerConnect(this).execute(new Server(1, "translator", mSettings.getHostName(), mSettings.getHostPort(), mSettings.getUserName(Formatter.formatIpAddress(mWifiManager.getConnectionInfo().getIpAddress())), ""));
    }
    private void connectToServer(final Server server) {
        if (mService != null && mService.isConnected()) {
            // Need to disconnect and wait for a DISCONNECTED event from service
            // before reconnecting
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mService.disconnect();
                    mService.registerObserver(new JumbleObserver() {
                        @Override
                        public void onDisconnected(JumbleException e) {
                            connectToServer(server);
                            mService.unregisterObserver(this); // Remove self
                        }
                    });
                }
            });
        } else {
            new ServerConnect(this).execute(server);
        }
    }

    private void fillChannels() {
        // Waits for synchronization so the channel tree and the session user are complete;
        // otherwise the list is left as it is and onChannelAdded fills it.
        if (mService != null && mService.isConnected() && mService.isSynchronized()) {
            // Clearing first prevents duplicate rows when channels were already added one by one.
            mLanguagesAdapter.clear();
            IJumbleSession session = mService.getSession();

            IChannel channel_root = session.getChannel(0);
            // Only direct children of the root are listed here, while onChannelAdded adds any
            // non-root channel.
            for (IChannel channel : channel_root.getSubchannels()) {
                mLanguagesAdapter.addItem(new MainLanguageItem(channel.getId(), channel.getName(), channel.getDescription()));

                if(session.getSessionUser().getChannel().getId() == channel.getId()) {
                    selectItemLanguage(channel.getId());
                }
            }
        }
    }

    private void unselectChannel() {
        // The stop button stays disabled until selectItemLanguage enables it again.
        mBtStop.setEnabled(false);
        Intent i = new Intent(this, AdventistTranslatorService.class);
        i.setAction(AdventistTranslatorService.STOP_TRANSLATION);
        try {
            // The stop request goes to the service as a STOP_TRANSLATION intent, and any failure
            // to send it is ignored. The panel is not moved here; it returns to the list when
            // onUserJoinedChannel reports channel 0.
            PendingIntent.getService(this, 1, i, PendingIntent.FLAG_CANCEL_CURRENT).send();
        }
        catch (Exception e) {
        }
    }

    private void selectItemLanguage(int id) {
        // The id must already be in the adapter, which fillChannels and onChannelAdded ensure for
        // the channels they list.
        MainLanguageItem item = mLanguagesAdapter.getItemById(id);
        mLanguagesAdapter.setActive(mLanguagesAdapter.getItemById(id));
        mRecyclerViewLanguages.smoothScrollToPosition(mLanguagesAdapter.getCurrentActive());

        mTvLang.setText(item.getLanguage());
        // The mute toggle mirrors the session's deafened state, matching what its click handler
        // sets.
        mTbMute.setChecked(mService.getSession().getSessionUser().isSelfDeafened());
        mBtStop.setEnabled(true);
        hsv_control.setPosition(1, true);
    }

    private void unselectItemLanguage() {
        // An active index of -1 leaves no row highlighted.
        mLanguagesAdapter.setActive(-1);
        hsv_control.setPosition(0, true);
    }

    private void openConfigs() {
        // The flag is set before leaving so that returning from the settings triggers the
        // disconnect and reconnect.
        mRestartServer = true;
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Does not reconnect itself: it clears the list and shows a non-cancelable progress dialog
     * that closes after a fixed 10 seconds, however the reconnect goes.
     */
    private void restartService() {
        if(mDialogAlertHeadset!=null) {
            mDialogAlertHeadset.dismiss();
        }        
        
        mLanguagesAdapter.clear();

        final ProgressDialog pd = new ProgressDialog(this, R.style.BoxDialogWhite);
        pd.setCancelable(false);
        pd.setMessage("Restarting connection to the server...");
        pd.setIndeterminate(true);
        pd.show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        }, 10000);
    }

    private void stopServiceAdv() {
        stopService(new Intent(this, AdventistTranslatorService.class));
    }
    
    private void openAlertHeadset() {
        // The dialog is built only when none is showing, so repeated headset events do not stack
        // dialogs.
        if (mDialogAlertHeadset == null) {
            mDialogAlertHeadset = new Dialog(this, R.style.BoxDialog);
            mDialogAlertHeadset.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialogAlertHeadset.setCancelable(false);
            mDialogAlertHeadset.setCanceledOnTouchOutside(false);
            mDialogAlertHeadset.setContentView(R.layout.tutorial_view);
            mDialogAlertHeadset.findViewById(R.id.tv_help).setVisibility(View.GONE);
            mDialogAlertHeadset.setTitle("headset");
            mDialogAlertHeadset.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mPressBackHeadset = 0;
                }
            });
            mDialogAlertHeadset.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Post-increment makes the first back press (counter 0 to 1) show the
                        // warning toast and the second (counter 1 to 2) stop the service and close
                        // the screen.
                        if (mPressBackHeadset++ == 0) {
                            Toast.makeText(MainActivity.this, getString(R.string.confirm_press_exit), Toast.LENGTH_SHORT).show();
                        } else {
                            stopServiceAdv();
                            finish();
                        }
                        // Back is not consumed, but setCancelable(false) still keeps the dialog
                        // from closing on its own.
                        return false;
                    } else {
                        // Consume all other keys
                        return true;
                    }
                }
            });

            ((ImageView) mDialogAlertHeadset.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_phone);
            ((TextView) mDialogAlertHeadset.findViewById(R.id.tv_title)).setText(getString(R.string.help_step2_title));
            ((TextView) mDialogAlertHeadset.findViewById(R.id.tv_message)).setText(R.string.help_step2_message);
            mDialogAlertHeadset.show();
        }
    }
    
    private void openAlertWifi() {
        // Unlike the headset alert, any open Wi-Fi dialog is replaced on each call; dismissing the
        // old one resets the back counter through its listener.
        if (mDialogAlertWifi != null) {
            mDialogAlertWifi.dismiss();
        }
        mDialogAlertWifi = new Dialog(this, R.style.BoxDialog);
        mDialogAlertWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogAlertWifi.setCancelable(false);
        mDialogAlertWifi.setCanceledOnTouchOutside(false);
        mDialogAlertWifi.setContentView(R.layout.tutorial_view);
        mDialogAlertWifi.findViewById(R.id.tv_help).setVisibility(View.GONE);
        mDialogAlertWifi.setTitle("wifi");
        mDialogAlertWifi.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mPressBackAlertWifi = 0;
            }
        });
        mDialogAlertWifi.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPressBackAlertWifi++ == 0) {
                        Toast.makeText(MainActivity.this, getString(R.string.confirm_press_exit), Toast.LENGTH_SHORT).show();
                    } else {
                        stopServiceAdv();
                        finish();
                    }
                    return false;
                } else {
                    // Consume all other keys
                    return true;
                }
            }
        });

        ((ImageView) mDialogAlertWifi.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_wifi);
        ((TextView) mDialogAlertWifi.findViewById(R.id.tv_title)).setText(getString(R.string.help_step3_title));
        ((TextView) mDialogAlertWifi.findViewById(R.id.tv_message)).setText(R.string.help_step3_message);
        mDialogAlertWifi.show();
    }

    public void openStatus(View view) {
        if(mService!=null) {
            // Nothing happens before the service is bound; otherwise a 500 ms vibration marks the
            // long press.
            mVibrator.vibrate(500);

            Dialog dialog = new Dialog(this, R.style.BoxDialogFull);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.tutorial_view);
            dialog.findViewById(R.id.tv_help).setVisibility(View.GONE);

            ((ImageView)dialog.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_status);
            ((TextView)dialog.findViewById(R.id.tv_title)).setText("STATUS");


            TextView mTMessage = dialog.findViewById(R.id.tv_message);
            JumbleConnection connection = mService.getConnection();
            // The fallback text is what the error message shows if reading the Wi-Fi address
            // fails.
            String ip = "not defined";

            try {
                ip = Formatter.formatIpAddress(mWifiManager.getConnectionInfo().getIpAddress());
                // Any exception while reading the connection details, for example when no
                // connection exists yet, falls through to the service_not_sync message with the
                // address found so far.
                mTMessage.setText(getString(R.string.status_information,
                        mSettings.getUserName(ip),
                        mSettings.getHostName()+':'+ mSettings.getHostPort(),
                        connection.getServerOSName()+'('+connection.getServerOSVersion()+"), "+ connection.getServerRelease(),
                        connection.getCodec().name(),
                        connection.getMaxBandwidth(),
                        connection.getTCPLatency(), connection.getUDPLatency()));

                // Left alignment is set only on success, so the error text keeps the layout's
                // default alignment.
                mTMessage.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } catch (Exception e) {
                mTMessage.setText(getString(R.string.service_not_sync, ip, e.getMessage()));
            }

            dialog.show();
        }
    }
    
    public void openAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }
    
    /**
     * If no app can handle the view intent, the exception is swallowed and nothing happens.
     */
    public void openSiteQuavitro(View view) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.quavitro.com"));
            startActivity(myIntent);
        }catch (Exception e) {
        }
    }
}
