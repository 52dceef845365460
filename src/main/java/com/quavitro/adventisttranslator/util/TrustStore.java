/*
 * Keeps a PKCS12 key store in the app's files directory. getTrustStore reads it back, or hands out
 * an empty store when the file is missing, and saveTrustStore writes a store over that same file.
 * Both use one path and password, which are also exposed so that other code can open the file
 * itself, as the tests do.
 */
package com.quavitro.adventisttranslator.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * The app's own store of server certificates the user accepted, kept in a file of the app.
 */
public class TrustStore {
    private static final String STORE_FILE = "trust_store.p12";
    private static final String STORE_PASSWORD = "trust_store";
    private static final String STORE_FORMAT = "PKCS12";

    /**
     * The stored certificates, or an empty store when none was saved yet.
     */
    public static KeyStore getTrustStore(Context context) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE_FORMAT);
        File file = new File(getTrustStorePath(context));
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                // A wrong password or a damaged file makes load throw, and the exception goes to
                // the caller.
                store.load(in, STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
        } else {
            // Loading a null stream initialises an empty store; a KeyStore that was never loaded
            // throws on any use.
            store.load(null, null);
        }
        return store;
    }

    public static void saveTrustStore(Context context, KeyStore store) throws Exception {
        // FileOutputStream truncates the file, so the saved set is replaced wholly by the given
        // store.
        OutputStream out = new FileOutputStream(getTrustStorePath(context));
        try {
            store.store(out, STORE_PASSWORD.toCharArray());
        } finally {
            out.close();
        }
    }

    public static String getTrustStorePath(Context context) {
        return new File(context.getFilesDir(), STORE_FILE).getAbsolutePath();
    }

    public static String getTrustStorePassword() {
        return STORE_PASSWORD;
    }

    public static String getTrustStoreFormat() {
        return STORE_FORMAT;
    }
}
