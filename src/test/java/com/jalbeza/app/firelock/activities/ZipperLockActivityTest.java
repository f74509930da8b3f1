/*
 * Robolectric tests for the lock screen activity, covering the overlay window it adds, pixels read
 * back from its image layers, pendant touches, back presses, the "lock" broadcast, the animated
 * background and the choices taken from preferences. Setup fakes a locked keyguard, hardware keys
 * and overlay permission before every test. Each test then starts the activity with launch and
 * reaches the overlay through overlay(). The activity's background frame, worker and sound pool
 * are private fields, read by reflection, and teardown destroys whatever activity is still alive.
 */
package com.jalbeza.app.firelock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalbeza.app.firelock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each test launches the app as the launcher does, through its manifest, on Robolectric's
 * 320 x 470 screen, where the pendant rests around (160, 80).
 */
@RunWith(RobolectricTestRunner.class)
public class ZipperLockActivityTest {

    /**
     * Opaque ARGB ints as Bitmap.getPixel returns them: the pendant art is expected in GOLD and
     * the zipper track in GREY.
     */
    private static final int GOLD = 0xffffc107;
    private static final int GREY = 0xff9e9e9e;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; tests that relaunch replace both, so teardown only sees the latest activity.
     */
    private ActivityController<ZipperLockActivity> controller;
    private ZipperLockActivity activity;

    @Before
    public void lockedDeviceWithHardwareKeysAndOverlayPermission() {
        // With a permanent menu key, LockscreenUtil.isSoftKeyAvail reports false; the soft-key
        // test turns this off.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Makes KeyguardManager.isKeyguardLocked true, which
        // LockscreenUtil.isStandardKeyguardState reads.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @After
    public void stopWorker() {
        // Tests that destroyed their own activity are skipped here, so the lifecycle is not driven
        // twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void launch(boolean preview) {
        // setup() runs create, start and resume, so the overlay is already added when launch
        // returns; isPreview picks preview mode.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ZipperLockActivity.class, intent.putExtra("isPreview", preview));
        activity = controller.setup().get();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * First window whose tree holds the zipper image, or null before any overlay is added, which
     * the permission test checks.
     */
    private ViewGroup overlay() {
        for (View view : windows()) {
            if (view.findViewById(R.id.imageViewZipper) != null) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    /** The overlay's flags, less the one that the WindowManager adds itself. */
    private int windowFlags() {
        // Clearing that bit lets tests compare the remaining flags exactly, e.g.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS alone.
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).flags
                & ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    }

    private Bitmap layer(int id) {
        // The layer's drawable must be a BitmapDrawable; pixel checks then see exactly what that
        // layer draws.
        return ((BitmapDrawable) ((ImageView) overlay().findViewById(id)).getDrawable()).getBitmap();
    }

    private void touch(View view, int action, int y) {
        // Every touch lands at x 160, the pendant's column, with down time 0; recycle returns the
        // event once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 160, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(int fromY, int toY) {
        ViewGroup overlay = overlay();
        touch(overlay, MotionEvent.ACTION_DOWN, fromY);
        // One midway move, e.g. (80 + 457) / 2 = 268, so the activity sees a drag before the
        // release.
        touch(overlay, MotionEvent.ACTION_MOVE, (fromY + toY) / 2);
        touch(overlay, MotionEvent.ACTION_UP, toY);
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertLayersHidden() {
        for (int id : new int[]{R.id.imageViewBackground, R.id.imageViewZipper, R.id.imageViewPendant}) {
            assertEquals(View.INVISIBLE, overlay().findViewById(id).getVisibility());
        }
    }

    /** The colours of the background frames that the worker loads within the given time. */
    private Set<Integer> framesFor(long millis) throws InterruptedException {
        Set<Integer> colours = new HashSet<>();
        // Polls every 20 ms until time is up; idling the main looper lets frames the worker posts
        // reach the view, and each distinct top-left colour counts as one frame.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Bitmap frame = ReflectionHelpers.getField(activity, "bitmapBackground");
            colours.add(frame.getPixel(0, 0));
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return colours;
    }

    @Test
    public void startShowsTheLockScreenOverlay() {
        launch(false);

        // Two windows: the activity's own and the lock screen overlay.
        assertEquals(2, windows().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, windowFlags());
        int wanted = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(wanted, activity.getWindow().getAttributes().flags & wanted);
        // Probes show a grey zipper at (160, 300), a gold pendant at its rest point, and a
        // background that is opaque near the top yet transparent at y 300.
        assertEquals(GREY, layer(R.id.imageViewZipper).getPixel(160, 300));
        assertEquals(GOLD, layer(R.id.imageViewPendant).getPixel(160, 80));
        assertNotEquals(0, layer(R.id.imageViewBackground).getPixel(160, 10));
        assertEquals(0, layer(R.id.imageViewBackground).getPixel(160, 300));
    }

    @Test
    public void softKeysOverALockedKeyguardMakeTheStatusBarTranslucent() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        launch(false);

        // Soft keys plus the locked keyguard from setup give exactly FLAG_TRANSLUCENT_STATUS
        // instead of FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        assertEquals(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, windowFlags());
    }

    @Test
    public void overlayPermissionIsAskedForThenGrantedOrRefused() {
        ShadowSettings.setCanDrawOverlays(false);
        launch(false);

        // Without permission the activity asks Settings for it, for this package, by result, and
        // adds no overlay yet.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.jalbeza.app.firelock", request.intent.getDataString());
        assertEquals(5463, request.requestCode);
        assertNull(overlay());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting and returning RESULT_OK adds the overlay and keeps the activity running.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull(overlay());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        ShadowSettings.setCanDrawOverlays(false);
        launch(false);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED finishes the activity, and after destroy no receiver for the lock action
        // remains.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("lock")).isEmpty());
    }

    @Test
    public void draggingThePendantDownUnlocks() throws InterruptedException {
        launch(false);
        ViewGroup overlay = overlay();

        // Ends at 80 + 376 + 1 = 457, one pixel past 0.8 of the 470-pixel height below the
        // pendant's rest point, which unlocks.
        drag(80, 80 + (int) (0.8 * 470) + 1);

        assertLayersHidden();
        assertTrue(activity.isFinishing());
        // The last child is a black cover over the layers; the overlay window stays attached until
        // a second of main-looper time has passed.
        View cover = overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals(0xff000000, ((ColorDrawable) cover.getBackground()).getColor());
        assertTrue(windows().contains(overlay));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows().contains(overlay));

        controller.pause().stop().destroy();
        // After destroy the background worker must terminate within a second.
        ThreadPoolExecutor worker = ReflectionHelpers.getField(activity, "threadPoolExecutor");
        assertTrue(worker.awaitTermination(1, TimeUnit.SECONDS));
    }

    @Test
    public void shortOrUpwardDragsSnapBackAndOffPendantTouchesDoNotDrag() {
        launch(false);
        ViewGroup overlay = overlay();

        // A 200-pixel pull, short of the 376 needed, moves the pendant with the finger while it is
        // down.
        touch(overlay, MotionEvent.ACTION_DOWN, 80);
        touch(overlay, MotionEvent.ACTION_MOVE, 280);
        assertEquals(GOLD, layer(R.id.imageViewPendant).getPixel(160, 280));
        assertEquals(0, layer(R.id.imageViewPendant).getPixel(160, 60));
        // Release snaps it back: gold again at y 80 and gone from y 280.
        touch(overlay, MotionEvent.ACTION_UP, 280);
        assertFalse(activity.isFinishing());
        assertEquals(GOLD, layer(R.id.imageViewPendant).getPixel(160, 80));
        assertEquals(0, layer(R.id.imageViewPendant).getPixel(160, 280));

        // An upward drag never unlocks and leaves the pendant at rest.
        drag(140, 20);
        assertFalse(activity.isFinishing());
        assertEquals(GOLD, layer(R.id.imageViewPendant).getPixel(160, 80));

        // below the pendant: a full-length drag moves nothing and does not unlock
        touch(overlay, MotionEvent.ACTION_DOWN, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 300);
        assertEquals(GOLD, layer(R.id.imageViewPendant).getPixel(160, 80));
        // 400 pixels is past the 376-pixel threshold, so only the start off the pendant keeps this
        // from unlocking.
        touch(overlay, MotionEvent.ACTION_UP, 200 + 400);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.imageViewZipper).getVisibility());
    }

    @Test
    public void previewEndsThroughTheAdOnUnlockOrBack() {
        launch(true);
        // 380 pixels down from the pendant, past the threshold, so preview finishes on unlock.
        drag(80, 460);
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        launch(true);
        // In preview, back also hides all three layers and finishes.
        pressBack();
        assertLayersHidden();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsIgnoredOnTheLockScreen() {
        launch(false);
        // Outside preview back is swallowed: the activity keeps running and the zipper stays
        // visible.
        pressBack();

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.imageViewZipper).getVisibility());
    }

    @Test
    public void lockBroadcastClosesTheLockScreen() {
        launch(false);
        ViewGroup overlay = overlay();

        // Delivery is queued on the main looper, so it must be idled before finishing shows; the
        // overlay goes a second later.
        app.sendBroadcast(new Intent("lock"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows().contains(overlay));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("lock")).isEmpty());
    }

    @Test
    public void backgroundAnimatesOnlyWhileResumed() throws InterruptedException {
        launch(false);
        Bitmap shown = layer(R.id.imageViewBackground);
        // Compared later to tell whether the shown layer was given a new frame.
        String before = shadowOf(shown).getDescription();

        assertTrue(framesFor(1000).size() >= 2);
        assertNotEquals(before, shadowOf(layer(R.id.imageViewBackground)).getDescription());

        controller.pause();
        // Waiting then idling lets any frame already in flight land, so the next description is
        // the settled paused one.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        String paused = shadowOf(shown).getDescription();
        // One colour over 500 ms means no new frame was loaded while paused.
        assertEquals(1, framesFor(500).size());
        assertEquals(paused, shadowOf(shown).getDescription());

        controller.resume();
        assertTrue(framesFor(1000).size() >= 2);
    }

    @Test
    public void choicesComeFromPreferences() throws InterruptedException {
        // commit writes synchronously, so the activity reads these values when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pendant_name", "zipper01")
                .putInt("background", 0x7f0fffff)
                .commit();
        launch(false);

        // The pendant layer now shows grey art reaching y 300 instead of the gold pendant.
        assertEquals(GREY, layer(R.id.imageViewPendant).getPixel(160, 300));
        // an array id that no longer exists animates background01's frames
        Set<Integer> frames = framesFor(1000);
        assertTrue(frames.size() >= 2);
        // Every frame seen must be one of these three colours.
        assertTrue(Set.of(0xffe53935, 0xff43a047, 0xff1e88e5).containsAll(frames));
    }

    @Test
    public void zipperSoundLoopsWhilePendantIsTouchedUnlessTurnedOff() {
        launch(false);
        ShadowSoundPool sound = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        // A touch at y 300, off the pendant, plays nothing.
        touch(overlay(), MotionEvent.ACTION_DOWN, 300);
        assertFalse(sound.wasResourcePlayed(R.raw.sound01));
        touch(overlay(), MotionEvent.ACTION_UP, 300);
        touch(overlay(), MotionEvent.ACTION_DOWN, 80);
        // Touching the pendant plays sound01 with loop -1, which SoundPool treats as looping until
        // stopped.
        assertEquals(-1, sound.getResourcePlaybacks(R.raw.sound01).get(0).loop);

        controller.pause().stop().destroy();
        // With the sound preference false, a pendant touch on a fresh launch plays nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", false).commit();
        launch(false);
        sound = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        touch(overlay(), MotionEvent.ACTION_DOWN, 80);
        assertFalse(sound.wasResourcePlayed(R.raw.sound01));
    }
}
