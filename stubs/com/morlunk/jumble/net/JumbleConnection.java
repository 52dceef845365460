/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls. It speaks Mumble's TCP control protocol over TLS; voice is not carried, tunnelled audio
 * packets are read and dropped.
 */
package com.morlunk.jumble.net;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.morlunk.jumble.model.Server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS connection to a Mumble server: a reader thread hands each control message to the
 * listener; writes and the periodic Ping go through a single writer thread.
 */
public class JumbleConnection {
    public enum Codec {
        CELT_ALPHA, OPUS
    }

    public static final int VERSION = 0, UDP_TUNNEL = 1, AUTHENTICATE = 2, PING = 3, REJECT = 4,
            SERVER_SYNC = 5, CHANNEL_REMOVE = 6, CHANNEL_STATE = 7, USER_REMOVE = 8, USER_STATE = 9,
            CODEC_VERSION = 21;
    private static final int PING_PERIOD_SECONDS = 5;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** Called on the reader thread. */
    public interface Listener {
        void onMessage(JumbleConnection connection, Message message);

        void onTLSHandshakeFailed(JumbleConnection connection, X509Certificate[] chain);

        void onClosed(JumbleConnection connection, IOException error);
    }

    /** A decoded message: field number to its last value (Long for varints, String for bytes). */
    public static class Message {
        public final int type;
        private final Map<Integer, Object> mFields = new HashMap<>();

        Message(int type, byte[] data) throws IOException {
            this.type = type;
            CodedInputStream in = CodedInputStream.newInstance(data);
            int tag;
            while ((tag = in.readTag()) != 0) {
                int field = WireFormat.getTagFieldNumber(tag);
                if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_VARINT) {
                    mFields.put(field, in.readRawVarint64());
                } else if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                    mFields.put(field, in.readBytes().toStringUtf8());
                } else {
                    in.skipField(tag);
                }
            }
        }

        public boolean has(int field) {
            return mFields.containsKey(field);
        }

        public long getLong(int field, long fallback) {
            Object value = mFields.get(field);
            return value instanceof Long ? (Long) value : fallback;
        }

        public int getInt(int field, int fallback) {
            return (int) getLong(field, fallback);
        }

        public boolean getBool(int field) {
            return getLong(field, 0) != 0;
        }

        public String getString(int field, String fallback) {
            Object value = mFields.get(field);
            return value instanceof String ? (String) value : fallback;
        }
    }

    private final Listener mListener;
    private final ScheduledExecutorService mWriter = Executors.newSingleThreadScheduledExecutor();
    private volatile SSLSocket mSocket;
    private volatile boolean mClosed;
    private volatile boolean mEstablished;
    private volatile String mServerOSName, mServerOSVersion, mServerRelease;
    private volatile Codec mCodec = Codec.CELT_ALPHA;
    private volatile int mMaxBandwidth;
    private volatile long mTCPLatency;

    public JumbleConnection(Listener listener) {
        mListener = listener;
    }

    /**
     * Connects on a new thread: TLS trusting exactly the certificates of the given store, then
     * Version and Authenticate, then reads until the connection ends.
     */
    public void connect(final Server server, final String trustStorePath, final String trustStorePassword,
                        final String trustStoreFormat, final String clientName, final boolean opus,
                        final List<String> tokens) {
        new Thread(() -> {
            final X509Certificate[][] rejected = new X509Certificate[1][];
            try {
                final KeyStore trusted = KeyStore.getInstance(trustStoreFormat);
                char[] password = trustStorePassword == null ? null : trustStorePassword.toCharArray();
                if (trustStorePath != null && new File(trustStorePath).exists()) {
                    try (InputStream in = new FileInputStream(trustStorePath)) {
                        trusted.load(in, password);
                    }
                } else {
                    trusted.load(null, null);
                }
                // Only a server whose first certificate equals an entry in the loaded store is
                // accepted. The Jumble library also accepts chains that the system's trusted
                // certificate authorities validate.
                X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            for (String alias : Collections.list(trusted.aliases())) {
                                if (chain[0].equals(trusted.getCertificate(alias))) {
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            throw new CertificateException(e);
                        }
                        rejected[0] = chain;
                        throw new CertificateException("Untrusted server certificate");
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        throw new CertificateException("No client certificates");
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustManager}, null);
                mSocket = (SSLSocket) context.getSocketFactory().createSocket();
                mSocket.connect(new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_TIMEOUT_MS);
                mSocket.startHandshake();
                if (mClosed) {
                    throw new IOException("Closed");
                }
                mEstablished = true;
                send(VERSION, 1, (1 << 16) | (3 << 8), 2, clientName, 3, "Android", 4, android.os.Build.VERSION.RELEASE);
                send(AUTHENTICATE, 1, server.getUsername(), 2, server.getPassword(), 3, tokens, 5, opus);
                mWriter.scheduleAtFixedRate(() -> send(PING, 1, System.currentTimeMillis()),
                        PING_PERIOD_SECONDS, PING_PERIOD_SECONDS, TimeUnit.SECONDS);
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    int type = in.readUnsignedShort();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (type != UDP_TUNNEL) {
                        Message message = new Message(type, data);
                        read(message);
                        mListener.onMessage(this, message);
                    }
                }
            } catch (Exception e) {
                mEstablished = false;
                mWriter.shutdownNow();
                closeSocket();
                if (!mClosed) {
                    if (rejected[0] != null) {
                        mListener.onTLSHandshakeFailed(this, rejected[0]);
                    }
                    mListener.onClosed(this, e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }
        }, "jumble-connection").start();
    }

    /** Keeps what the status screen shows: server version, codec, bandwidth and latency. */
    private void read(Message message) {
        switch (message.type) {
            case VERSION:
                mServerRelease = message.getString(2, "");
                mServerOSName = message.getString(3, "");
                mServerOSVersion = message.getString(4, "");
                break;
            case CODEC_VERSION:
                mCodec = message.getBool(4) ? Codec.OPUS : Codec.CELT_ALPHA;
                break;
            case SERVER_SYNC:
                mMaxBandwidth = message.getInt(2, 0);
                break;
            case PING:
                mTCPLatency = System.currentTimeMillis() - message.getLong(1, 0);
                break;
        }
    }

    /**
     * Queues a message given as field number and value pairs: Integer (uint32), Long (uint64),
     * Boolean, String or a List of Strings (repeated). Null values are left out.
     */
    public void send(final int type, final Object... fields) {
        if (mClosed) {
            return;
        }
        try {
            mWriter.execute(() -> {
                try {
                    ByteArrayOutputStream payload = new ByteArrayOutputStream();
                    CodedOutputStream out = CodedOutputStream.newInstance(payload);
                    for (int i = 0; i < fields.length; i += 2) {
                        int field = (Integer) fields[i];
                        Object value = fields[i + 1];
                        if (value instanceof Integer) {
                            out.writeUInt32(field, (Integer) value);
                        } else if (value instanceof Long) {
                            out.writeUInt64(field, (Long) value);
                        } else if (value instanceof Boolean) {
                            out.writeBool(field, (Boolean) value);
                        } else if (value instanceof String) {
                            out.writeString(field, (String) value);
                        } else if (value instanceof List) {
                            for (Object item : (List<?>) value) {
                                out.writeString(field, (String) item);
                            }
                        }
                    }
                    out.flush();
                    DataOutputStream socket = new DataOutputStream(mSocket.getOutputStream());
                    socket.writeShort(type);
                    socket.writeInt(payload.size());
                    payload.writeTo(socket);
                    socket.flush();
                } catch (IOException e) {
                    closeSocket();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    /** Ends the connection without telling the listener. */
    public void close() {
        mClosed = true;
        mEstablished = false;
        mWriter.shutdownNow();
        new Thread(this::closeSocket).start();
    }

    private void closeSocket() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    public boolean isEstablished() {
        return mEstablished;
    }

    public String getServerOSName() {
        return mServerOSName;
    }

    public String getServerOSVersion() {
        return mServerOSVersion;
    }

    public String getServerRelease() {
        return mServerRelease;
    }

    public Codec getCodec() {
        return mCodec;
    }

    public int getMaxBandwidth() {
        return mMaxBandwidth;
    }

    public long getTCPLatency() {
        return mTCPLatency;
    }

    /** Voice over UDP is not carried by this stand-in. */
    public long getUDPLatency() {
        // This stub always gives 0, while the library reports the measured round trip of its UDP
        // pings.
        return 0;
    }
}
