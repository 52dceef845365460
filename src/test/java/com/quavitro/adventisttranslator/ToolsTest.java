/*
 * Robolectric tests with native graphics that call the bundled tool library the way the app does.
 * They cover the activity's preference, network and share helpers, the alert and progress dialogs,
 * and the image cache against a local HTTP server. They also cover the image effects, the size
 * animation, the paging horizontal scroll view and the Settings user-name fallback. Each UI test
 * gets its activity from activity(), which gives it a blank FrameLayout and calls host.pump before
 * returning. The shared host field supplies the application context as host.app and the wifi
 * switch.
 */
package com.quavitro.adventisttranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.velredor.tools.FSDEVHorizontalScrollView;
import br.com.velredor.tools.UxAppCompatActivity;
import br.com.velredor.tools.animation.TranslateSize;
import br.com.velredor.tools.dialog.DialogAlert;
import br.com.velredor.tools.dialog.DialogProgress;
import br.com.velredor.tools.image.FsDevImageCache;
import br.com.velredor.tools.image.FsDevImageCacheProperty;
import br.com.velredor.tools.image.ImageEfects;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** The bundled tool library's jobs, called as the app calls them, and the user-name rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * A new instance is built for each test method, and every test reads host.app as its Context.
     */
    final Host host = new Host(Murmur.HOST, Murmur.PORT);

    UxAppCompatActivity activity() {
        UxAppCompatActivity activity = Robolectric.buildActivity(UxAppCompatActivity.class).setup().get();
        // Gives the activity a content root; the scroll test later replaces it with its own
        // layout.
        activity.setContentView(new FrameLayout(activity));
        host.pump();
        return activity;
    }

    MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both zero and the meta state is zero, so only the action
        // and the coordinates vary between events.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void activityHelpers() {
        UxAppCompatActivity activity = activity();
        // cookie has String, int and boolean overloads; the default SharedPreferences below must
        // hold each value under its key.
        activity.cookie("name", "Ana");
        activity.cookie("count", 3);
        activity.cookie("on", true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("Ana", sp.getString("name", null));
        assertEquals(3, sp.getInt("count", 0));
        assertTrue(sp.getBoolean("on", false));
        assertTrue(activity.networkIsOnline());
        // networkIsOnline must follow the wifi switch and report offline once it is turned off.
        host.setWifi(false);
        assertFalse(activity.networkIsOnline());

        activity.shared("hello");
        // getNextStartedActivity returns the intent that shared started, which must be an
        // ACTION_SEND carrying the text as EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));

        DialogAlert alert = activity.alert("Title", "Message");
        alert.show();
        assertEquals("Title", ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.tv_message).getVisibility());

        AtomicInteger dismissed = new AtomicInteger();
        // Shows a cancelable progress dialog with a listener that counts its calls; after
        // closeDialogProogress and a pump, the dialog must be hidden and the listener must have
        // run exactly once.
        DialogProgress progress = activity.setDialogProgress("Wait", true, dialog -> dismissed.incrementAndGet(), 0);
        assertTrue(progress.isShowing());
        activity.closeDialogProogress(true);
        host.pump();
        assertFalse(progress.isShowing());
        assertEquals(1, dismissed.get());
    }

    @Test
    public void languagePreferenceSetsTheLocale() {
        // commit writes synchronously before activity() creates the activity, so "lang" is already
        // stored when the activity starts; both the resources' locale and the JVM default must
        // become pt.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("lang", "pt").commit();
        assertEquals("pt", activity().getResources().getConfiguration().locale.getLanguage());
        assertEquals("pt", Locale.getDefault().getLanguage());
    }

    @Test
    public void userNameDefaultsToDroidAndTheIp() {
        Settings settings = new Settings(host.app);
        // With no user_name stored, the name is "droid-" plus the given address; once a name is
        // stored, it wins over the address.
        assertEquals("droid-10.0.0.7", settings.getUserName("10.0.0.7"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("user_name", "Maria").commit();
        assertEquals("Maria", settings.getUserName("10.0.0.7"));
    }

    @Test
    public void dialogAlertButtonsAndOutsidePress() {
        UxAppCompatActivity activity = activity();
        AtomicInteger clicked = new AtomicInteger();
        DialogAlert alert = new DialogAlert(activity).setTitle("Title").addButton("OK", (dialog, which) -> clicked.incrementAndGet());
        alert.create();
        alert.show();
        host.pump();
        ((ViewGroup) alert.findViewById(R.id.ll_barButton)).getChildAt(0).performClick();
        assertFalse(alert.isShowing());
        assertEquals(1, clicked.get());

        alert = activity.alert("Title", "Message");
        alert.setCancelable(false);
        alert.show();
        host.pump();
        // The same down event at (1, 1) must leave a non-cancelable alert showing and close it
        // once the alert is made cancelable.
        alert.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertTrue(alert.isShowing());
        alert.setCancelable(true);
        alert.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertFalse(alert.isShowing());
    }

    @Test
    public void imageCacheDownloadsOnceAndExpiresOldFiles() throws Exception {
        // A 40 by 20 image encoded as PNG is what the local server returns for every path.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the URL is built;
        // downloads counts every request.
        HttpServer server = HttpServer.create(new InetSocketAddress(Murmur.HOST, 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + Murmur.HOST + ":" + server.getAddress().getPort() + "/flag.png";
            FsDevImageCache cache = new FsDevImageCache("image/cache", host.app);
            List<Bitmap> loaded = new ArrayList<>();
            cache.setOnLoadImage(new FsDevImageCache.FsDevImageCacheListener() {
                @Override
                public void onLoadImage(String u, Bitmap bitmap, int requestCode) {
                    assertEquals(7, requestCode);
                }

                @Override
                public void onLoadImage(FsDevImageCacheProperty property, Bitmap bitmap) {
                    loaded.add(bitmap);
                }
            });
            File old = new File(host.app.getCacheDir(), "image/cache/old");
            // The && makes the test fail unless both the file creation and the backdating succeed;
            // five days back is 5 × 86,400,000 = 432,000,000 ms, and the cache must delete this
            // file during the load.
            assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 5 * 86400000L));

            // The image is not cached yet, so get returns null at once and delivers the bitmap
            // later; resizing to width 10 keeps the 40:20 ratio, giving a height of 5, and request
            // code 7 is checked by the other callback.
            assertNull(cache.get(new FsDevImageCacheProperty(url).setResize(true).setWidth(10).setRound(3), 7));
            // Blocks until the property callback has delivered exactly one bitmap.
            host.waitUntil("the download", () -> loaded.size() == 1);
            assertEquals(10, loaded.get(0).getWidth());
            assertEquals(5, loaded.get(0).getHeight());
            assertFalse("expired", old.exists());
            // A second get for the same URL must return a bitmap straight away and must not send
            // another request, so downloads stays at 1.
            assertNotNull(cache.get(new FsDevImageCacheProperty(url)));
            assertEquals(1, downloads.get());
            String broken = url + "?broken";
            // An empty file is placed under the name Utils.md5 gives for the broken URL; get must
            // then return null for that URL.
            assertTrue(new File(host.app.getCacheDir(), "image/cache/" + br.com.velredor.tools.Utils.md5(broken)).createNewFile());
            assertNull(cache.get(new FsDevImageCacheProperty(broken).setResize(true).setWidth(10)));
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails; 0 means no
            // waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void imageEffectsDarkenAndBlur() {
        ImageEfects effects = new ImageEfects(host.app);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFFFFFFF);
        // The 4 by 4 image is white except for one black corner pixel, so both ends of the
        // darkening range can be checked.
        image.setPixel(0, 0, 0xFF000000);
        Bitmap dark = effects.dark(image);
        // Darkening keeps full alpha and maps white (255 per channel) to 0xB7, which is 183, and
        // black (0) to 0x1E, which is 30.
        assertEquals(0xFFB7B7B7, dark.getPixel(3, 3));
        assertEquals(0xFF1E1E1E, dark.getPixel(0, 0));
        Bitmap blurred = effects.blur(image, 2f);
        assertEquals(4, blurred.getWidth());
        // blur must keep the 4-pixel width and leave the source untouched, so the source pixel (3,
        // 3) is still white; both effects return null for a null bitmap.
        assertEquals(0xFFFFFFFF, image.getPixel(3, 3));
        assertNull(effects.blur(null, 2f));
        assertNull(effects.dark(null));
    }

    @Test
    public void translateSizeEndsOnTheTarget() {
        View view = new View(host.app);
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
        view.layout(0, 0, 100, 60);
        TranslateSize animation = new TranslateSize(view);
        animation.setWidth(40);
        animation.setHeight(30);
        animation.setDuration(100);
        // With a start time of 0 and a duration of 100, the call at 50 is halfway and the call at
        // 100 is the end, so the layout params must land exactly on 40 by 30.
        animation.setStartTime(0);
        animation.getTransformation(50, new Transformation());
        animation.getTransformation(100, new Transformation());
        assertEquals(40, view.getLayoutParams().width);
        assertEquals(30, view.getLayoutParams().height);
    }

    @Test
    public void scrollViewPagesOnLongDragsAndSnapsBackOnShortOnes() {
        UxAppCompatActivity activity = activity();
        FSDEVHorizontalScrollView pager = new FSDEVHorizontalScrollView(activity);
        LinearLayout pages = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(activity), new LinearLayout.LayoutParams(10, 100));
        }
        pager.addView(pages);
        activity.setContentView(pager, new ViewGroup.LayoutParams(300, 400));
        List<Integer> selected = new ArrayList<>();
        pager.setOnScrollListener(selected::add);
        host.pump();
        // The pages are added 10 wide, but after the first layout each one is set to the pager's
        // 300 width; the second requestLayout and pump apply those widths before any scrolling.
        assertEquals(300, pages.getChildAt(1).getLayoutParams().width);
        pages.requestLayout();
        host.pump();

        pager.setPosition(1);
        // Page 1 sits at 1 × 300 = 300.
        assertEquals(300, pager.getScrollX());
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 50));
        // From 200 to 160 is a 40 px drag to the left, which must advance to page 2.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 50));
        assertEquals(2, pager.getPosition());
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 50));
        // From 100 to 120 is only a 20 px drag to the right, which must snap back and stay on page
        // 2.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 50));
        assertEquals(2, pager.getPosition());
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 50));
        // From 100 to 200 is a 100 px drag to the right, which must go back to page 1.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 50));
        assertEquals(1, pager.getPosition());
        // The listener gets a position for setPosition(1) and for each of the three releases,
        // including the snap-back that repeats 2.
        assertEquals(List.of(1, 2, 2, 1), selected);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
