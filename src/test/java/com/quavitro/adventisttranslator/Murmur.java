/*
 * Runs a local Mumble-protocol test server and acts on it as a privileged client. The static start
 * and stop methods run server/translation-server.sh with the command, the port and any channel
 * names, and throw when the script exits non-zero. An instance opens a JumbleConnection as
 * SuperUser, and its constructor blocks until the server's ServerSync message releases a one-shot
 * latch, or throws after ten seconds. Once the constructor returns, send forwards field and value
 * messages and close ends the connection.
 */
package com.quavitro.adventisttranslator;

import com.morlunk.jumble.model.Server;
import com.morlunk.jumble.net.JumbleConnection;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The test translation server (server/translation-server.sh), and its SuperUser, who changes
 * channels and kicks users over the protocol.
 */
public class Murmur implements JumbleConnection.Listener {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 64739;
    /**
     * onMessage counts this down when ServerSync arrives, and the constructor waits on it; with a
     * count of one, later ServerSync messages change nothing.
     */
    private final CountDownLatch mSynchronized = new CountDownLatch(1);
    private final JumbleConnection mConnection = new JumbleConnection(this);

    public static void start(String... channels) throws Exception {
        run("start", channels);
    }

    public static void stop() throws Exception {
        run("stop");
    }

    private static void run(String command, String... channels) throws Exception {
        // Arguments go in this order: script, command, port, then any channel names; stop passes
        // no channels.
        List<String> args = new ArrayList<>(Arrays.asList("server/translation-server.sh", command, String.valueOf(PORT)));
        args.addAll(Arrays.asList(channels));
        // inheritIO puts the script's output in the test log, and waitFor blocks until the script
        // exits, so start returns only after the script has finished.
        if (new ProcessBuilder(args).inheritIO().start().waitFor() != 0) {
            throw new IOException("translation server: " + command + " failed");
        }
    }

    /** Logs in as SuperUser, trusting the certificates of the given store (the app's, once it stored the server's). */
    public Murmur(String trustStorePath, String password, String format) throws Exception {
        // The trust store arguments come from the caller, the client name is "test", and the token
        // list is empty.
        mConnection.connect(new Server(0, "", HOST, PORT, "SuperUser", "translator"), trustStorePath, password,
                format, "test", true, new ArrayList<String>());
        // await returns false when ten seconds pass without ServerSync, which turns a server that
        // never synchronizes into an IOException.
        if (!mSynchronized.await(10, TimeUnit.SECONDS)) {
            throw new IOException("SuperUser not synchronized");
        }
    }

    /** Sends a message as field, value pairs (see JumbleConnection.send). */
    public void send(int type, Object... fields) {
        mConnection.send(type, fields);
    }

    public void close() {
        mConnection.close();
    }

    @Override
    public void onMessage(JumbleConnection connection, JumbleConnection.Message message) {
        if (message.type == JumbleConnection.SERVER_SYNC) {
            mSynchronized.countDown();
        }
    }

    @Override
    public void onTLSHandshakeFailed(JumbleConnection connection, X509Certificate[] chain) {
    }

    @Override
    public void onClosed(JumbleConnection connection, IOException error) {
    }
}
