/*
 * Runs the app's user jobs end to end under Robolectric, against the test server that Murmur.start
 * brings up with three channels before each test. Each test drives the screens through Host:
 * launch or start opens them, follow moves to the screen an activity started, and pump or
 * waitUntil runs the main thread and delivers service intents. The small helpers read the
 * service's channel, the control pager's page and the visible rows. host.service is null until the
 * app first starts its service and again after it ends, so service() and channel() hold only
 * between those points.
 */
package com.quavitro.adventisttranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.morlunk.jumble.net.JumbleConnection;
import com.quavitro.adventisttranslator.preference.SettingsActivity;
import com.quavitro.adventisttranslator.services.AdventistTranslatorService;
import com.quavitro.adventisttranslator.tutorial.TutorialActivity;
import com.quavitro.adventisttranslator.util.TrustStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The app's jobs, run as a user runs them against the test translation server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A new Host for each test, so each test starts with the headset plugged in and Wi-Fi
     * connected, as the constructor sets them.
     */
    Host host;

    @Before
    public void setUp() throws Exception {
        // Row order follows these three specs: the list test expects Português, English and
        // Deutsch, the last with the unknown flag. Later tests map row 0 to channel 1 and row 1 to
        // channel 2.
        Murmur.start("pt-BR:BR", "en:US", "Deutsch:XX");
        host = new Host(Murmur.HOST, Murmur.PORT);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that already stopped the server to see the app
        // lose it.
        Murmur.stop();
    }

    /**
     * Throws a NullPointerException while no service exists, so call it only after start or after
     * a wait on host.service.
     */
    AdventistTranslatorService service() {
        return host.service.get();
    }

    /**
     * Channel 0 is what the tests wait for as root, the state after a language is left.
     */
    int channel() {
        return service().getSessionChannel().getId();
    }

    /**
     * This is the child index among laid-out rows; it equals the adapter position only while the
     * list shows its first row at the top.
     */
    View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.rv_languages)).getChildAt(position);
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Page 0 shows the language list and page 1 the control page that listen waits for.
     */
    int page(MainActivity main) {
        return ((br.com.velredor.tools.FSDEVHorizontalScrollView) main.findViewById(R.id.hsv_control)).getPosition();
    }

    /** Taps a language row, as a finger does, and waits until its channel is joined. */
    void listen(MainActivity main, int position) {
        // A real down and up pair rather than performClick, so the tap goes through the list's
        // touch listeners as a finger's would.
        View row = row(main, position);
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // Both events share the same down time; the up comes 50 ms later, well within a tap and
        // far short of a long press.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The label is read before the wait, which ends only when page 1 shows, the channel is not
        // root and the control page shows this same label.
        String language = ((TextView) row.findViewById(R.id.tv_language)).getText().toString();
        host.waitUntil("the control page", () -> page(main) == 1 && channel() != 0 && text(main, R.id.tv_lang).equals(language));
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a dialog that is showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void back(Dialog dialog) {
        // Only the key-down is sent; pump then runs whatever the key press posted to the main
        // thread.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
    }

    /**
     * First use: the splash asks for the microphone, then the tutorial follows, and a second
     * launch skips the tutorial.
     */
    @Test
    public void splashTutorialThenMainAndNoTutorialNextTime() {
        Activity splash = host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.pump();
        // The first pump runs the splash's permission request, and the host answers it.
        assertNotNull(shadowOf(host.activity.get()).getLastRequestedPermission());
        // After 1 s the splash is still open; the assertion's message gives the full delay as 1.5
        // s.
        host.pass(1000);
        assertFalse("waits 1.5 s", host.activity.get().isFinishing());
        host.waitUntil("the splash's end", () -> host.activity.get().isFinishing());
        Activity tutorial = host.follow();
        assertTrue(tutorial instanceof TutorialActivity);
        // follow already took the one started intent, so any further intent would be a second
        // start.
        assertNull("the next screen opens once", shadowOf(splash).getNextStartedActivity());
        // Each Next click moves the white bullet: after click n, bullet n is white and bullet n-1
        // faded, so click 3 leaves bullet 3 white and bullet 2 faded.
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.tv_next).performClick();
            host.pump();
            android.view.ViewGroup bullets = tutorial.findViewById(R.id.ll_bullet);
            assertEquals(R.drawable.bullet_white, shadowOf(((android.widget.ImageView) bullets.getChildAt(page)).getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.bullet_white_fade, shadowOf(((android.widget.ImageView) bullets.getChildAt(page - 1)).getDrawable()).getCreatedFromResId());
        }
        // After the last page, Start replaces Next.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.b_start).getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tv_next).getVisibility());
        tutorial.findViewById(R.id.b_start).performClick();
        assertTrue(host.follow() instanceof MainActivity);
        // firstUse is read with a default of true, so false here means the app wrote it when the
        // tutorial was left.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("firstUse", true));

        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitUntil("the splash's end", () -> host.activity.get().isFinishing());
        assertTrue(host.follow() instanceof MainActivity);
    }

    @Test
    public void deniedMicrophoneIsExplainedAndAskedAgain() {
        // With the grant off, pump answers the prompt with PERMISSION_DENIED and the splash shows
        // its explanation.
        host.grantMicrophone = false;
        Activity splash = host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitUntil("the explanation", () -> dialog() != null);
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Adventist Translator"));
        // The grant is switched on before the dismissal, so the request made after the explanation
        // is granted and the splash can finish.
        host.grantMicrophone = true;
        dialog().dismiss();
        host.waitUntil("the splash's end", splash::isFinishing);
        // A different request object shows the permission was asked a second time.
        assertNotEquals(firstRequest, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void listsLanguagesWithFlagsAfterTrustingTheServer() throws Exception {
        // start trusts the certificate, goes through the tutorial and waits for at least one row.
        MainActivity main = host.start();
        assertEquals(Arrays.asList("Português", "English", "Deutsch"), Host.languages(main));
        assertEquals("Select a language", text(main, R.id.tv_help));
        assertNull(main.findViewById(R.id.iv_logo).getAnimation());
        android.widget.ImageView flag = row(main, 0).findViewById(R.id.iv_flag);
        // Row 0 gets a flag from its code, while row 2 falls back to flag_unknown.
        assertNotEquals(R.drawable.flag_unknown, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag = row(main, 2).findViewById(R.id.iv_flag);
        assertEquals(R.drawable.flag_unknown, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // The user name is droid- followed by the Wi-Fi address the Host set, 127.0.0.1.
        assertEquals("droid-127.0.0.1", service().getTargetServer().getUsername());
        // Accepting stored the server's certificate in the app's trust store under the alias
        // Murmur.HOST.
        assertNotNull(TrustStore.getTrustStore(host.app).getCertificate(Murmur.HOST));
    }

    @Test
    public void untrustedCertificateIsTrustedOnlyWhenAccepted() throws Exception {
        // firstUse false skips the tutorial, so the splash leads straight to main.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstUse", false).commit();
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitUntil("the splash's end", () -> host.activity.get().isFinishing());
        MainActivity main = (MainActivity) host.follow();
        // Refusing leaves the store without the certificate and the list empty, even after half a
        // second.
        host.trustServer(false);
        host.pass(500);
        assertNull(TrustStore.getTrustStore(host.app).getCertificate(Murmur.HOST));
        assertEquals(0, Host.languages(main).size());
    }

    @Test
    public void serverDownShowsConnecting() throws Exception {
        // The server is stopped before launch, so the connection cannot succeed.
        Murmur.stop();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstUse", false).commit();
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitUntil("the splash's end", () -> host.activity.get().isFinishing());
        MainActivity main = (MainActivity) host.follow();
        // Waiting for the service first makes sure the screen is read after the service has
        // started trying.
        host.waitUntil("the service", () -> host.service != null);
        host.pass(500);
        // While connecting, the help text says so and the logo animates; once connected, as in the
        // list test, the logo has no animation.
        assertEquals("Connecting…", text(main, R.id.tv_help));
        assertNotNull(main.findViewById(R.id.iv_logo).getAnimation());
        assertEquals(0, Host.languages(main).size());
    }

    @Test
    public void channelsChangedOnTheServerUpdateTheList() throws Exception {
        MainActivity main = host.start();
        listen(main, 1);
        // The admin connection opens the app's own trust store file, which now holds the accepted
        // server certificate.
        Murmur admin = new Murmur(TrustStore.getTrustStorePath(host.app), TrustStore.getTrustStorePassword(), TrustStore.getTrustStoreFormat());
        // After these three messages the list reads Português, Español, Français, with the active
        // row at position 1.
        admin.send(JumbleConnection.CHANNEL_STATE, 2, 0, 3, "fr");
        admin.send(JumbleConnection.CHANNEL_REMOVE, 1, 3);
        admin.send(JumbleConnection.CHANNEL_STATE, 1, 2, 3, "es");
        host.waitUntil("the changes", () -> Host.languages(main).equals(Arrays.asList("Português", "Español", "Français")));
        // 80 dp converted at the test display's density and truncated to int; only the active
        // row's flag has this width.
        int wide = (int) br.com.velredor.tools.Utils.dp2px(main.getResources(), 80);
        assertEquals(wide, row(main, 1).findViewById(R.id.iv_flag).getLayoutParams().width);
        assertNotEquals(wide, row(main, 0).findViewById(R.id.iv_flag).getLayoutParams().width);

        admin.send(JumbleConnection.CHANNEL_REMOVE, 1, 1); // a row before the active one
        host.waitUntil("the removal", () -> Host.languages(main).equals(Arrays.asList("Español", "Français")));
        // The removal moved the active row from position 1 to 0, so listening at 1 now makes
        // Français active.
        listen(main, 1);
        // Row 0 lost the wide flag when another row became active.
        assertNotEquals(wide, row(main, 0).findViewById(R.id.iv_flag).getLayoutParams().width);
        // The removal arrives while the screen is paused; after resume, the single remaining row
        // must still carry the active width.
        host.activity.pause();
        admin.send(JumbleConnection.CHANNEL_REMOVE, 1, 2); // the list is filled anew on return
        host.pass(500);
        host.activity.resume();
        host.waitUntil("the list", () -> Host.languages(main).equals(Arrays.asList("Français")));
        assertEquals(wide, row(main, 0).findViewById(R.id.iv_flag).getLayoutParams().width);
        admin.close();
    }

    @Test
    public void listenMuteAndStop() throws Exception {
        MainActivity main = host.start();
        // Listening to row 1 joins English and puts the service in the foreground with a
        // notification.
        listen(main, 1);
        assertEquals("English", text(main, R.id.tv_lang));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("English", shadowOf(notification).getContentText());
        // The notification's content intent carries from=notification, and the service itself
        // holds the audio focus.
        assertEquals("notification", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("from"));
        assertEquals(service(), shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener);

        // Each mute tap toggles the session user's self-deafened flag, read through the service.
        main.findViewById(R.id.tb_mute).performClick();
        host.waitUntil("deafened", () -> service().getSessionUser().isSelfDeafened());
        main.findViewById(R.id.tb_mute).performClick();
        host.waitUntil("not deafened", () -> !service().getSessionUser().isSelfDeafened());

        // The notification's first action leaves for root, returns to page 0 and takes the service
        // out of the foreground.
        notification.actions[0].actionIntent.send();
        host.waitUntil("root", () -> channel() == 0 && page(main) == 0);
        assertTrue(shadowOf(service()).isForegroundStopped());
        listen(main, 1);
        // The stop button gives the same root channel and page 0.
        main.findViewById(R.id.bt_stop).performClick();
        host.waitUntil("root", () -> channel() == 0 && page(main) == 0);
        // pump hands this intent to the service; once it counts as stopped, pump destroys it and
        // sets host.service to null.
        host.app.startService(new Intent(host.app, AdventistTranslatorService.class).setAction(AdventistTranslatorService.STOP_TRANSLATION));
        host.waitUntil("the service's end", () -> host.service == null);
    }

    @Test
    public void changeLanguageAndBack() {
        MainActivity main = host.start();
        listen(main, 0);
        // Change returns to the list at once, without a pump.
        main.findViewById(R.id.tb_change).performClick();
        assertEquals(0, page(main));
        listen(main, 0);
        // Back on the control page returns to the list; back on the list finishes main.
        main.onBackPressed();
        assertEquals(0, page(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void statusShowsTheServerOrNotSync() throws Exception {
        MainActivity main = host.start();
        host.pass(6000);
        // A long click on info shows the status dialog, while a plain click opens About.
        main.findViewById(R.id.iv_info).performLongClick();
        String status = ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
        // The status names the user, the server's address and port, and server details that
        // include Linux, OPUS and 1.3.4.
        assertTrue(status, status.contains("droid-127.0.0.1") && status.contains("127.0.0.1:" + Murmur.PORT)
                && status.contains("Linux") && status.contains("OPUS") && status.contains("1.3.4"));
        dialog().dismiss();
        // With the server gone, the status starts with Service not sync instead.
        Murmur.stop();
        host.waitUntil("the lost connection", () -> !service().isConnected());
        main.findViewById(R.id.iv_info).performLongClick();
        assertTrue(((TextView) dialog().findViewById(R.id.tv_message)).getText().toString().startsWith("Service not sync"));
    }

    @Test
    public void fourCornersOpenSettingsAndComingBackReconnects() {
        MainActivity main = host.start();
        // Four pointers, one near each corner of main.screen.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] corners = new MotionEvent.PointerCoords[4];
        float[][] xy = {{10, 10}, {10, main.screen.y - 60}, {main.screen.x - 10, 10}, {main.screen.x - 10, main.screen.y - 10}};
        for (int i = 0; i < 4; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            corners[i] = new MotionEvent.PointerCoords();
            corners[i].x = xy[i][0];
            corners[i].y = xy[i][1];
        }
        for (int n = 1; n <= 4; n++) { // the fingers come down one by one, as on a screen
            // Pointer n goes down with its index in the action's high bits: for n = 3 that is
            // ACTION_POINTER_DOWN (5) or 2 << 8, which gives 0x0205. Each event carries the first
            // n pointers.
            int action = n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, fingers, corners, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // follow replaces host.activity, so main's controller is kept to bring main back later.
        org.robolectric.android.controller.ActivityController<? extends Activity> mainScreen = host.activity;
        Activity settings = host.follow();
        assertTrue(settings instanceof SettingsActivity);
        // The settings screen lists 10 preferences.
        assertEquals(10, ((android.preference.PreferenceActivity) settings).getPreferenceScreen().getPreferenceCount());
        // A new user name in the default preferences must be picked up when main comes back.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("user_name", "Ana").commit();
        settings.finish();
        // Settings is closed by hand: its controller is paused, stopped and destroyed, then main
        // is restarted and resumed.
        host.activity.pause().stop().destroy();
        host.activity = mainScreen.restart().resume();
        // Coming back reconnects with the new name and lists the three languages again.
        host.waitUntil("the new connection", () -> "Ana".equals(service().getTargetServer().getUsername()) && service().isConnected());
        host.waitUntil("the languages", () -> Host.languages(main).size() == 3);
    }

    @Test
    public void headsetUnpluggedPausesAndPluggingInResumes() {
        MainActivity main = host.start();
        listen(main, 1);
        // Unplugging leaves for root and shows the Plug in a headset alert.
        host.setHeadset(false);
        host.waitUntil("the pause", () -> channel() == 0 && dialog() != null);
        assertEquals("Plug in a headset", ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString());
        host.setHeadset(true);
        // Plugging back in rejoins channel 2, the English row, and closes the alert.
        host.waitUntil("the same language again", () -> channel() == 2 && dialog() == null);
        host.setHeadset(false);
        host.waitUntil("the alert", () -> dialog() != null);
        // With the alert up, the first back keeps main and the second finishes it, which also ends
        // the service.
        back(dialog());
        assertFalse(main.isFinishing());
        back(dialog());
        assertTrue(main.isFinishing());
        host.waitUntil("the service's end", () -> host.service == null);
    }

    @Test
    public void bluetoothHeadsetKeepsTranslationWhenWiredIsUnplugged() {
        MainActivity main = host.start();
        listen(main, 1);
        // A Bluetooth device connecting, then its headset profile connecting, count as a headset.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        host.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        host.setHeadset(false);
        // After 1.5 s the channel is still 2 and no alert shows.
        host.pass(1500);
        assertEquals(2, channel());
        assertNull(dialog());
    }

    @Test
    public void noWifiCoversTheScreenAndBackTwiceExits() {
        MainActivity main = host.start();
        // Losing Wi-Fi covers the screen with an alert; two backs finish main, as with the headset
        // alert.
        host.setWifi(false);
        host.waitUntil("the alert", () -> dialog() != null);
        assertEquals("Connect to the Wi-Fi", ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString());
        back(dialog());
        back(dialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void audioFocusLossLeavesAndTransientLossRejoins() {
        MainActivity main = host.start();
        listen(main, 0);
        // The listener from the last audio focus request, which is the service.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss leaves for root; the gain after it rejoins channel 1, the row 0
        // language, even with a second transient loss in between.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.waitUntil("root", () -> channel() == 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.waitUntil("the language again", () -> channel() == 1);
        // A permanent loss also leaves, but the next gain does not rejoin: after 1 s the channel
        // is still 0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.waitUntil("root", () -> channel() == 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.pass(1000);
        assertEquals(0, channel());
    }

    @Test
    public void kickShowsTheReason() throws Exception {
        MainActivity main = host.start();
        Murmur admin = new Murmur(TrustStore.getTrustStorePath(host.app), TrustStore.getTrustStorePassword(), TrustStore.getTrustStoreFormat());
        // The admin connection removes the app's session user with the reason bye.
        admin.send(JumbleConnection.USER_REMOVE, 1, service().getSessionId(), 3, "bye");
        // The help text shows User Removed: followed by the reason.
        host.waitUntil("the kick", () -> "User Removed: bye".equals(text(main, R.id.tv_help)));
        admin.close();
    }

    @Test
    public void scheduleAboutAndSite() {
        MainActivity main = host.start();
        // A plain click on info starts About, checked through the started intent without following
        // it.
        main.findViewById(R.id.iv_info).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tv_url).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        // The site link opens the site through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.quavitro.com", site.getDataString());
        main.findViewById(R.id.iv_schedule).performClick();
        ScheduleActivity schedule = (ScheduleActivity) host.follow();
        // Schedule shows a DialogProgress until the page finishes loading.
        Dialog progress = dialog();
        assertTrue(progress instanceof br.com.velredor.tools.dialog.DialogProgress);
        android.webkit.WebView web = schedule.findViewById(R.id.wv_browser);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(progress.isShowing());
        assertFalse(schedule.isFinishing());
        // With history, back goes back in the web view and leaves the screen open.
        shadowOf(web).setCanGoBack(true);
        schedule.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(schedule.isFinishing());
        // A second schedule screen is built outside the host, so host.activity stays on the first.
        ScheduleActivity early = org.robolectric.Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // Dismissing its progress dialog before any page has finished loading closes that screen.
        dialog().dismiss();
        host.pump();
        assertTrue("closed when dismissed before the page loaded", early.isFinishing());
    }
}
