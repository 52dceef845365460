/*
 * A base activity that, before the superclass onCreate runs, records the screen size, loads the
 * default SharedPreferences into a static field and applies the saved "lang" preference as the app
 * locale. Subclasses then get helpers that write preferences through that static instance, check
 * connectivity, share text, build alert dialogs, and show or close one reused progress dialog. The
 * preference helpers need onCreate to have run once, because sp starts as null.
 */
package br.com.velredor.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import br.com.velredor.tools.dialog.DialogAlert;
import br.com.velredor.tools.dialog.DialogProgress;

import java.util.Locale;

public class UxAppCompatActivity extends AppCompatActivity {

    /**
     * Static, so every activity of this type shares the instance loaded by the latest onCreate.
     */
    public static SharedPreferences sp = null;
    /**
     * The language in use: the saved "lang" value, or the device language when none is saved.
     */
    public static String LANG;
    /**
     * Display width and height in pixels, captured only in onCreate.
     */
    public Point screen;
    /**
     * The single progress dialog reused by setDialogProgress until closeDialogProogress(true)
     * drops it.
     */
    private DialogProgress progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate so the locale is already set when the superclass, and
        // subclass code after it, load resources.
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screen = new Point(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
        sp = PreferenceManager.getDefaultSharedPreferences(UxAppCompatActivity.this);
        LANG = sp.getString("lang", Locale.getDefault().getLanguage());
        Locale locale = new Locale(LANG);
        // Locale.setDefault changes the default for the whole process, so formatting elsewhere
        // follows the chosen language too.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    /****************************************************************************************************
     * Cookie
     ***************************************************************************************************/
    public void cookie(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the write ends; the int
        // and boolean overloads do the same.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void cookie(String key, int value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public void cookie(String key, boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /****************************************************************************************************
     * Network Connection
     ***************************************************************************************************/
    public Boolean networkIsOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network the info is null; both that case and an inactive network count as
        // offline.
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /****************************************************************************************************
     * Share
     ***************************************************************************************************/
    public void shared(String text) {
        // Starts ACTION_SEND directly with no chooser, so the system resolves which app receives
        // the text.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /****************************************************************************************************
     * Alert
     ***************************************************************************************************/
    public DialogAlert alert(String title, String message) {
        // Prepares the dialog but does not show it; the caller shows it and may still add buttons.
        DialogAlert d = new DialogAlert(this);
        d.setTitle(title).setMessage(message).create();
        return d;
    }

    public DialogProgress setDialogProgress(String mensagem, boolean isCancelable, DialogInterface.OnDismissListener onDismissListener, int resourceId) {
        // resourceId is used as the theme only when the dialog is first built; later calls reuse
        // the same dialog and ignore it.
        if (progressDialog == null) {
            if (resourceId > 0) {
                progressDialog = new DialogProgress(this, resourceId);
            } else {
                progressDialog = new DialogProgress(this);
            }
        }
        progressDialog.setMessage(mensagem);
        progressDialog.setCancelable(isCancelable);
        // A null listener leaves any earlier dismiss listener in place.
        if (onDismissListener != null) {
            progressDialog.setOnDismissListener(onDismissListener);
        }
        // create runs on every call, so the blurred background is captured again from the current
        // screen.
        progressDialog.create();
        // A call made while the dialog is showing only updates its message and settings.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    public void closeDialogProogress(boolean destroy) {
        // If the dialog is not showing, nothing happens, not even the destroy, so the same dialog
        // is reused later.
        if (progressDialog != null && progressDialog.isShowing()) {
            // keep a reference, the field may be cleared before the posted runnable runs
            final DialogProgress dialog = progressDialog;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
            // Dropping the reference makes the next setDialogProgress build a new dialog, which
            // applies its resourceId.
            if (destroy) {
                progressDialog = null;
            }
        }
    }
}
