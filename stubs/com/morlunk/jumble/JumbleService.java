/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble), which no registry serves:
 * only the members this app calls. The service connects to a real Mumble server through
 * JumbleConnection and keeps the channel and user model; voice is not carried.
 */
package com.morlunk.jumble;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.morlunk.jumble.model.Channel;
import com.morlunk.jumble.model.IChannel;
import com.morlunk.jumble.model.IUser;
import com.morlunk.jumble.model.Server;
import com.morlunk.jumble.model.User;
import com.morlunk.jumble.net.JumbleConnection;
import com.morlunk.jumble.util.JumbleException;
import com.morlunk.jumble.util.JumbleObserver;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A started service: the intent with action ACTION_CONNECT connects to its "server" extra. Every
 * model change and observer call happens on the main thread.
 */
public abstract class JumbleService extends Service implements IJumbleService, IJumbleSession, JumbleConnection.Listener {
    public static final String ACTION_CONNECT = "com.morlunk.jumble.CONNECT";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<JumbleObserver> mObservers = new ArrayList<>();
    private final Map<Integer, Channel> mChannels = new HashMap<>();
    private final Map<Integer, User> mUsers = new HashMap<>();
    private JumbleConnection mConnection;
    private Intent mConnectIntent;
    private Server mServer;
    private ConnectionState mState = ConnectionState.DISCONNECTED;
    private boolean mSynchronized;
    private int mSessionId = -1;
    private JumbleException mServerError;
    private final Runnable mReconnect = this::connect;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            mConnectIntent = intent;
            connect();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mReconnect);
        super.onDestroy();
    }

    private void connect() {
        closeConnection();
        mServer = mConnectIntent.getParcelableExtra("server");
        mState = ConnectionState.CONNECTING;
        for (JumbleObserver observer : observers()) {
            observer.onConnecting();
        }
        mConnection = new JumbleConnection(this);
        mConnection.connect(mServer, mConnectIntent.getStringExtra("trust_store"),
                mConnectIntent.getStringExtra("trust_store_password"),
                mConnectIntent.getStringExtra("trust_store_format"),
                mConnectIntent.getStringExtra("client_name"),
                mConnectIntent.getBooleanExtra("use_opus", true),
                mConnectIntent.getStringArrayListExtra("access_tokens"));
    }

    private void closeConnection() {
        mHandler.removeCallbacks(mReconnect);
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        mChannels.clear();
        mUsers.clear();
        mSynchronized = false;
        mSessionId = -1;
        mServerError = null;
    }

    @Override
    public void disconnect() {
        boolean wasActive = mState != ConnectionState.DISCONNECTED;
        closeConnection();
        mState = ConnectionState.DISCONNECTED;
        if (wasActive) {
            notifyDisconnected(null);
        }
    }

    private void notifyDisconnected(JumbleException e) {
        onConnectionDisconnected(e);
        for (JumbleObserver observer : observers()) {
            observer.onDisconnected(e);
        }
    }

    /** Called on the main thread once the server has sent ServerSync. */
    public void onConnectionSynchronized() {
    }

    /** Called on the main thread when the connection ends; e is null for a disconnect(). */
    public void onConnectionDisconnected(JumbleException e) {
    }

    @Override
    public void onMessage(final JumbleConnection connection, final JumbleConnection.Message message) {
        mHandler.post(() -> {
            if (connection == mConnection) {
                handle(message);
            }
        });
    }

    @Override
    public void onTLSHandshakeFailed(final JumbleConnection connection, final X509Certificate[] chain) {
        mHandler.post(() -> {
            if (connection == mConnection) {
                mServerError = new JumbleException("Untrusted server certificate", JumbleException.JumbleDisconnectReason.CONNECTION_ERROR);
                for (JumbleObserver observer : observers()) {
                    observer.onTLSHandshakeFailed(chain);
                }
            }
        });
    }

    @Override
    public void onClosed(final JumbleConnection connection, final IOException error) {
        mHandler.post(() -> {
            if (connection != mConnection) {
                return;
            }
            JumbleException e = mServerError != null ? mServerError
                    : new JumbleException(String.valueOf(error.getMessage()), JumbleException.JumbleDisconnectReason.CONNECTION_ERROR);
            // Only a plain lost connection is retried: not a kick, a reject or an untrusted certificate.
            boolean retry = mServerError == null && mConnectIntent.getBooleanExtra("auto_reconnect", true);
            closeConnection();
            mState = ConnectionState.CONNECTION_LOST;
            notifyDisconnected(e);
            if (retry && mState == ConnectionState.CONNECTION_LOST) {
                mHandler.postDelayed(mReconnect, mConnectIntent.getIntExtra("auto_reconnect_delay", 10000));
            }
        });
    }

    private void handle(JumbleConnection.Message m) {
        switch (m.type) {
            case JumbleConnection.CHANNEL_STATE: {
                int id = m.getInt(1, 0);
                Channel channel = mChannels.get(id);
                boolean added = channel == null;
                if (added) {
                    channel = new Channel(id);
                    mChannels.put(id, channel);
                }
                if (m.has(2)) {
                    channel.setParent(mChannels.get(m.getInt(2, 0)));
                }
                channel.setName(m.getString(3, channel.getName()));
                channel.setDescription(m.getString(5, channel.getDescription()));
                for (JumbleObserver observer : observers()) {
                    if (added) {
                        observer.onChannelAdded(channel);
                    } else {
                        observer.onChannelStateUpdated(channel);
                    }
                }
                break;
            }
            case JumbleConnection.CHANNEL_REMOVE: {
                Channel channel = mChannels.remove(m.getInt(1, 0));
                if (channel != null) {
                    channel.setParent(null);
                    for (JumbleObserver observer : observers()) {
                        observer.onChannelRemoved(channel);
                    }
                }
                break;
            }
            case JumbleConnection.USER_STATE: {
                int session = m.getInt(1, 0);
                User user = mUsers.get(session);
                boolean added = user == null;
                if (added) {
                    user = new User(session);
                    user.setChannel(mChannels.get(0));
                    mUsers.put(session, user);
                }
                if (m.has(10)) {
                    user.setSelfDeafened(m.getBool(10));
                }
                Channel channel = mChannels.get(m.getInt(5, -1));
                if (channel != null && channel != user.getChannel()) {
                    IChannel old = user.getChannel();
                    user.setChannel(channel);
                    if (!added) {
                        for (JumbleObserver observer : observers()) {
                            observer.onUserJoinedChannel(user, channel, old);
                        }
                    }
                }
                break;
            }
            case JumbleConnection.USER_REMOVE: {
                int session = m.getInt(1, 0);
                mUsers.remove(session);
                if (session == mSessionId && mServerError == null) {
                    mServerError = new JumbleException(m.getString(3, ""), JumbleException.JumbleDisconnectReason.USER_REMOVE);
                }
                break;
            }
            case JumbleConnection.REJECT:
                mServerError = new JumbleException(m.getString(2, ""), JumbleException.JumbleDisconnectReason.REJECT);
                break;
            case JumbleConnection.SERVER_SYNC:
                mSessionId = m.getInt(1, 0);
                mSynchronized = true;
                mState = ConnectionState.CONNECTED;
                onConnectionSynchronized();
                for (JumbleObserver observer : observers()) {
                    observer.onConnected();
                }
                break;
        }
    }

    private List<JumbleObserver> observers() {
        return new ArrayList<>(mObservers);
    }

    @Override
    public void registerObserver(JumbleObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(JumbleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public ConnectionState getConnectionState() {
        return mState;
    }

    @Override
    public boolean isConnected() {
        return mState == ConnectionState.CONNECTED;
    }

    public boolean isConnectionEstablished() {
        return mConnection != null && mConnection.isEstablished();
    }

    public boolean isSynchronized() {
        return mSynchronized;
    }

    public JumbleConnection getConnection() {
        return mConnection;
    }

    @Override
    public Server getTargetServer() {
        return mServer;
    }

    @Override
    public IJumbleSession getSession() {
        return this;
    }

    @Override
    public int getSessionId() {
        return mSessionId;
    }

    @Override
    public IUser getSessionUser() {
        return mUsers.get(mSessionId);
    }

    @Override
    public IChannel getSessionChannel() {
        IUser user = getSessionUser();
        return user == null ? null : user.getChannel();
    }

    @Override
    public IChannel getChannel(int id) {
        return mChannels.get(id);
    }

    @Override
    public void joinChannel(int id) {
        if (mConnection != null) {
            mConnection.send(JumbleConnection.USER_STATE, 1, mSessionId, 5, id);
        }
    }

    @Override
    public void setSelfMuteDeafState(boolean mute, boolean deaf) {
        if (mConnection != null) {
            mConnection.send(JumbleConnection.USER_STATE, 1, mSessionId, 9, mute, 10, deaf);
        }
    }
}
