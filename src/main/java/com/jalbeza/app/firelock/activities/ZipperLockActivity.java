/*
 * Shows a zipper-style lock screen as a full-screen overlay window added through WindowManager on
 * top of this activity. onCreate asks for overlay permission where needed, and show() then builds
 * the overlay and calls init() to compose the zipper, pendant and masked background layers into
 * screen-sized bitmaps. show() also prepares a one-thread loop that cycles background frames,
 * which onResume starts and onPause stops, and installs the touch handler. Dragging the pendant
 * redraws all three layers at the finger's offset, and a long enough downward drag unlocks.
 * Unlock, a "lock" broadcast or back in preview go through clearView() and finish(), and onDestroy
 * then releases the bitmaps.
 */
package com.jalbeza.app.firelock.activities;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camocode.android.ads.ActionAdListener;
import com.camocode.android.common.tools.BitmapTools;
import com.jalbeza.app.firelock.R;
import com.jalbeza.app.firelock.helpers.LockscreenUtil;
import com.jalbeza.app.firelock.helpers.Preferences;
import com.jalbeza.app.firelock.helpers.ResourceLists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ZipperLockActivity extends BaseActivity {

    /**
     * Layer views found in the inflated overlay by show(); init() and the touch handler only ever
     * give them the three result bitmaps below.
     */
    private ImageView imageViewPendant;
    private ImageView imageViewZipper;
    private ImageView imageViewBackground;
    private WindowManager windowManager;
    /**
     * Root of the overlay window; added to the window manager in show() and removed by clearView()
     * after a delay.
     */
    private RelativeLayout windowManagerLayout;
    private WindowManager.LayoutParams windowManagerParams;
    private Context mContext;
    /**
     * True only when the current gesture began on a non-transparent pixel of the pendant layer; it
     * gates dragging, the sound and unlocking, and is reset on every ACTION_UP.
     */
    private boolean isTouched = false;
    /**
     * Read from the "isPreview" intent extra; only in preview does back exit, and unlock then goes
     * through an interstitial before finishing.
     */
    private boolean isPreview = false;
    /**
     * Asset paths of the background animation frames, one per entry of the typed array chosen in
     * preferences.
     */
    private List<String> listBackgroundBitmapAssets = new ArrayList<>();
    /**
     * Grows by one on each loop pass and is taken modulo the frame count, so playback wraps around
     * the list.
     */
    private int currentFrame;
    private Bitmap bitmapZipper;
    private Bitmap bitmapPendant;
    /**
     * Mask whose opaque pixels decide where the background may appear, through the SRC_IN paint.
     */
    private Bitmap bitmapAlpha;
    /**
     * Volatile because the animation thread replaces it while the UI thread draws from it.
     */
    private volatile Bitmap bitmapBackground;
    /**
     * Screen-sized bitmaps the three canvases draw into and the three views display.
     */
    private Bitmap resultBitmapZipper;
    private Bitmap resultBitmapPendant;
    private Bitmap resultBitmapBackground;
    private Paint mPaint;
    private Paint mPaintBackground;
    /**
     * Touch-down position; only startY feeds the drag offset and the unlock test.
     */
    private int startY;
    private int startX;
    /**
     * Rest offset set in init() as 22% of the zipper bitmap height; with a 2160 px tall zipper it
     * is 475, so layers are drawn 475 px above the top.
     */
    private int marginPendant;
    /**
     * Current vertical offset shared by all three layers; -marginPendant at rest, written by the
     * touch handler and read by the frame redraw, both on the UI thread.
     */
    private int marginFromTop;
    private Canvas canvas;
    private Canvas canvasPendant;
    private Canvas canvasBackground;
    private int screenHeight;
    private int screenWidth;
    private int pendantResource;
    private int zipperResource;
    private int backgroundResoruce;
    /**
     * Single-thread executor that runs the animation loop; the Thread object below is only used as
     * the Runnable submitted to it.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    private Thread threadAnimatedBackground;
    /**
     * Loop condition of the animation runnable; onPause clears it and onResume sets it before
     * resubmitting.
     */
    private volatile boolean isActiveActivity = true;
    /**
     * Cleared during a drag redraw and set again after it; the worker reads it to decide whether
     * to post a frame redraw.
     */
    private volatile boolean isNeedToAnimateBackgroundInThread = true;
    private SoundPool soundPool;
    /**
     * Sample id from SoundPool.load, played in a loop while the pendant is held.
     */
    private int mCurrentLoadedSound;
    private boolean isSound;
    /**
     * Closes the overlay and the activity when a broadcast with action "lock" arrives; registered
     * in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver lock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearView();
            finish();
        }
    };

    /**
     * Overlay windows need the draw-over-apps permission from API 23; without it the settings
     * screen for this package opens with request code 5463, which onActivityResult matches.
     * Otherwise show() runs at once.
     */
    private void checkDrawOverlayPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 5463);
            } else show();
        } else {
            show();
        }
    }

    /**
     * Decodes every resource id in the typed array; a frame that throws is logged and skipped, so
     * the list can be shorter than the array.
     */
    private List<Bitmap> getBitmapFramesList(int arrayBackground) {
        List<Bitmap> mDrawList = new ArrayList<>();
        TypedArray mTypes = getResources().obtainTypedArray(arrayBackground);
        for (int i = 0; i < mTypes.length(); i++) {
            try {
                mDrawList.add(BitmapFactory.decodeResource(getResources(), mTypes.getResourceId(i, 0)));
            } catch (Exception e) {
                Log.e("firezipperlock", "Failed to load bitmap", e);
            }
        }
        mTypes.recycle();
        return mDrawList;
    }

    /**
     * Reads the asset paths of a typed array; if the id is not found, for instance a stale id
     * stored in preferences, it falls back to background01 after clearing any partial entries.
     */
    private List<String> getFramesListAssets(int arrayName) {
        List<String> mDrawListAssets = new ArrayList<>();
        try {
            TypedArray mTypes = getResources().obtainTypedArray(arrayName);
            for (int i = 0; i < mTypes.length(); i++) {
                mDrawListAssets.add(mTypes.getString(i));
            }
            mTypes.recycle();
        } catch (Resources.NotFoundException E) {
            TypedArray mTypes = getResources().obtainTypedArray(R.array.background01);
            mDrawListAssets.clear();
            for (int i = 0; i < mTypes.length(); i++) {
                mDrawListAssets.add(mTypes.getString(i));
            }
            mTypes.recycle();
        }
        return mDrawListAssets;
    }

    /**
     * Decodes the resource, fits it to the screen width within twice the screen height and returns
     * a mutable copy; if decoding or resizing yields null, a blank transparent bitmap of screen
     * size is returned instead.
     */
    private Bitmap getMutableBitmapFromDrawable(int id, Bitmap.Config config) {
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), id);
        if (b != null) {
            b = resize(b, screenWidth, screenHeight * 2);
            if (b != null) {
                return b.copy(config, true);
            }
        }
        return Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Needs mContext and the three views assigned first, which show() does before calling it.
     * Loads preferences, the sound and screen size, decodes the layer bitmaps and draws the rest
     * state onto each result bitmap.
     */
    private void init() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras without this key leave isPreview at its default of false.
            if (extras.containsKey("isPreview")) {
                isPreview = extras.getBoolean("isPreview");
            }
        } else isPreview = false;
        isSound = Preferences.getBoolean(mContext, "sound", true);
        // At most one stream plays at a time; load is asynchronous and only its id is kept here.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mCurrentLoadedSound = soundPool.load(mContext, R.raw.sound01, 0);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // The preference stores an array resource id, not a name; background01 is used when it is
        // missing.
        backgroundResoruce = Preferences.getInteger(mContext, "background", R.array.background01);
        // Zipper and pendant come from drawable names stored in preferences, turned into ids with
        // getIdentifier.
        zipperResource = getResources().
                getIdentifier(Preferences.getString(mContext, "zipper_name", "zipper01"),
                        "drawable", getPackageName());
        pendantResource = getResources().
                getIdentifier(Preferences.getString(mContext, "pendant_name", "pendant01"),
                        "drawable", getPackageName());
        listBackgroundBitmapAssets = getFramesListAssets(backgroundResoruce);
        mPaint = new Paint();
        bitmapZipper = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.zipper01)
                .copy(Bitmap.Config.ARGB_8888, true);
        bitmapAlpha = getMutableBitmapFromDrawable(R.drawable.mask, Bitmap.Config.ARGB_8888);
        bitmapZipper = getMutableBitmapFromDrawable(zipperResource, Bitmap.Config.ARGB_8888);
        bitmapPendant = getMutableBitmapFromDrawable(pendantResource, Bitmap.Config.ARGB_8888);
        // Only the first frame is decoded here at screen size; an empty list gives a blank
        // transparent background.
        if (listBackgroundBitmapAssets != null && !listBackgroundBitmapAssets.isEmpty()) {
            bitmapBackground = BitmapTools.getBitmapFromAsset(mContext, listBackgroundBitmapAssets.get(0), screenWidth, screenHeight);
        } else {
            bitmapBackground = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        }
        resultBitmapZipper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmapZipper);
        //////////Параметры отрисовки замка на холсте///////////////////
        //Этот параметр для базвого расположения на экране, чтобы zipper нарисовался на холсте по центру из-за своей высоты
        marginPendant = (int) (bitmapZipper.getHeight() * 0.22);
        //Для скачивания при отпускании полосы вверх или вниз на маленькое расстояние
        marginFromTop = -marginPendant;
        //Создам отдельный Bitmap под кадр с анимированной картинкой
        resultBitmapBackground = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasBackground = new Canvas(resultBitmapBackground);
        mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBackground.reset();
        mPaintBackground.setFilterBitmap(false);
        // SRC_IN keeps background pixels only where the mask already drawn is opaque, so the mask
        // must be on the canvas first.
        mPaintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //Рисуем маску (чтобы бэкграунд не рисовался по всей ширине экрана, а только там, где нужно)
        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Mask then background: with the order reversed SRC_IN would find an empty canvas and draw
        // nothing.
        canvasBackground.drawBitmap(bitmapAlpha, 0, -marginPendant, mPaint);
        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
        imageViewBackground.setImageBitmap(resultBitmapBackground);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //Рисуем замок
        canvas.drawBitmap(bitmapZipper, 0, -marginPendant, mPaint);
        imageViewZipper.setImageBitmap(resultBitmapZipper);
        //////////////Создаем отдельный слой на ImageView для кулона, чтобы не было шлейфов///////////
        resultBitmapPendant = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasPendant = new Canvas(resultBitmapPendant);
        // The pendant has its own layer so its pixels can be hit-tested on touch-down and cleared
        // without touching the zipper.
        canvasPendant.drawBitmap(bitmapPendant, 0, -marginPendant, mPaint);
        imageViewPendant.setImageBitmap(resultBitmapPendant);
    }

    //Подгоняем изображения к размерам экрана
    private Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (image != null && maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            if (width > height) {
                image = rotateBitmap(image, 90);
                width = image.getWidth();
                height = image.getHeight();
            }
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        } else return image;
    }

    //Поворачиваем изображение
    private Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Turns the overlay black at once by adding a full-size black child, then removes the whole
     * overlay after 1000 ms. The getParent check lets a second call, such as unlock followed by
     * onDestroy, skip the removal. Needs show() to have created the layout.
     */
    public void clearView() {
        // Handler() binds to the calling thread's looper; all shown callers run on the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (windowManager != null && windowManagerLayout != null) {
                    if (windowManagerLayout.getParent() != null) {
                        windowManager.removeViewImmediate(windowManagerLayout);
                    }
                }
            }
        }, 1000);
        RelativeLayout windowManagerLayoutFullBlack = new RelativeLayout(this);
        windowManagerLayoutFullBlack.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        windowManagerLayoutFullBlack.setBackgroundColor(Color.BLACK);
        windowManagerLayout.addView(windowManagerLayoutFullBlack, windowManagerParams);
    }

    /**
     * Answers only request 5463 on API 23+: granted shows the lock screen, refused finishes, and
     * onDestroy then stops early because nothing was built.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (requestCode == 5463) {
                if (Settings.canDrawOverlays(this)) {
                    show();
                } else {
                    finish();
                }
            }
    }

    /**
     * super is not called, so outside preview back does nothing; in preview the layers hide, the
     * overlay closes and finish waits for the interstitial's startAction callback.
     */
    @Override
    public void onBackPressed() {
        if (isPreview) {
            imageViewZipper.setVisibility(View.INVISIBLE);
            imageViewBackground.setVisibility(View.INVISIBLE);
            imageViewPendant.setVisibility(View.INVISIBLE);
            clearView();
            adsManager.showInterstitial(this, new ActionAdListener() {
                @Override
                public void startAction() {
                    finish();
                }
            });
        }
    }

    /**
     * show() runs here or later from onActivityResult; the receiver is registered in both cases,
     * so the unregister in onDestroy always has a match.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkDrawOverlayPermission();
        registerReceiver(lock, new IntentFilter("lock"));
    }

    /**
     * Views drop their bitmaps before those are recycled, and the animation thread checks
     * isRecycled before using them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(lock);
        // Nothing was shown if the overlay permission was refused
        if (threadPoolExecutor == null) {
            return;
        }
        clearView();
        // onPause has already ended the loop, so the worker thread stops
        threadPoolExecutor.shutdown();
        soundPool.release();
        imageViewZipper.setImageBitmap(null);
        imageViewBackground.setImageBitmap(null);
        imageViewPendant.setImageBitmap(null);
        bitmapAlpha.recycle();
        bitmapZipper.recycle();
        bitmapPendant.recycle();
        bitmapBackground.recycle();
        resultBitmapZipper.recycle();
        resultBitmapBackground.recycle();
        resultBitmapPendant.recycle();
    }

    /**
     * The animation loop leaves at its next condition check, within one 83 ms sleep.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActiveActivity = false;
        if (soundPool != null) {
            soundPool.autoPause();
        }
    }

    /**
     * The loop starts here rather than in show(): when show() ran in onCreate or onActivityResult,
     * this resume submits the first run. On a one-thread executor a new run waits until the old
     * loop has ended.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActiveActivity = true;
        // Not created yet while the overlay permission is still being requested
        if (threadPoolExecutor != null) {
            threadPoolExecutor.submit(threadAnimatedBackground);
        }
    }

    /**
     * Sets window flags so the activity can show over the keyguard, then adds the overlay, builds
     * the layers through init() and wires the animation and touch handling.
     */
    public void show() {
        ResourceLists.getInstance(this);
        // From API 26 the keyguard is dismissed through KeyguardManager; older versions use the
        // window flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(
                    this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Portrait is locked only below API 26.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        windowManager = ((WindowManager) getApplicationContext()
                .getSystemService(WINDOW_SERVICE));
        // TYPE_SYSTEM_ERROR serves below API 26 and TYPE_APPLICATION_OVERLAY from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            windowManagerParams = new WindowManager.LayoutParams
                    (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
        } else {
            windowManagerParams = new WindowManager.LayoutParams
                    (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
        }
        // The assignments below replace the whole flags field, so FLAG_NOT_FOCUSABLE from the
        // constructor does not stay set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (LockscreenUtil.getInstance(this).isStandardKeyguardState() && LockscreenUtil.getInstance(this).isSoftKeyAvail(this)) {
                windowManagerParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            } else {
                windowManagerParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }
        } else {
            windowManagerParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }
        LayoutInflater layoutInflater = ((LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        windowManagerLayout = (RelativeLayout)
                layoutInflater.inflate(R.layout.activity_zipperlock, null);
        imageViewPendant = windowManagerLayout.findViewById(R.id.imageViewPendant);
        imageViewBackground = windowManagerLayout.findViewById(R.id.imageViewBackground);
        imageViewZipper = windowManagerLayout.findViewById(R.id.imageViewZipper);
        windowManager.addView(windowManagerLayout, windowManagerParams);
        // mContext is read by init() and by the animation thread, so it is set before both.
        mContext = this;
        init();
        //Запускаем поток с анимированной картинкой
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Each pass decodes frame currentFrame modulo the frame count at screen size on the worker
        // thread, then posts the masked drawing to the UI thread. With 24 frames, currentFrame 25
        // shows frame 1.
        threadAnimatedBackground = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isActiveActivity) {
                    // Once onDestroy has recycled the background, no further frame is decoded.
                    if (listBackgroundBitmapAssets != null && !bitmapBackground.isRecycled()) {
                        bitmapBackground = BitmapTools.getBitmapFromAsset(mContext, listBackgroundBitmapAssets.get(
                                currentFrame % listBackgroundBitmapAssets.size()), screenWidth, screenHeight);
                    }
                    if (isNeedToAnimateBackgroundInThread) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy may recycle these between posting and running, so the
                                // draw is skipped then.
                                if (!resultBitmapBackground.isRecycled() && !bitmapAlpha.isRecycled() && !bitmapBackground.isRecycled()) {
                                    //Очищяю Canvas
                                    canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    //Кадр с анимированной картинкой
                                    //Маска для бекграунда
                                    canvasBackground.drawBitmap(bitmapAlpha, 0, marginFromTop, mPaint);
                                    //Растянул бэкграунд на весь экран, но обрезал краями по маске
                                    //Необходимо обрезать изображение, так как оно не по размерам экрана а больше и находится в радиусе от центра(экрана)
                                    Rect srcRect = new Rect(0, 0, bitmapBackground.getWidth(),
                                            bitmapBackground.getHeight());
                                    RectF dstRectF = new RectF(0, 0, screenWidth, screenHeight);
                                    canvasBackground.drawBitmap(bitmapBackground, srcRect, dstRectF, mPaintBackground);
                                    imageViewBackground.setImageBitmap(resultBitmapBackground);
                                }
                            }
                        });
                    }
                    currentFrame++;
                    try {
                        //Показываем 12 кадров в секунду
                        Thread.sleep(83);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Coordinates are in the zipper view; the three layers are screen-sized and share them.
        imageViewZipper.setOnTouchListener(new View.OnTouchListener() {
            int x;
            int y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = (int) event.getX();
                y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = x;
                        startY = y;
                        // Any non-zero ARGB pixel counts as a hit; a touch outside the pendant
                        // bitmap keeps isTouched false from the last ACTION_UP.
                        if (x < resultBitmapPendant.getWidth() && y < resultBitmapPendant.getHeight()) {
                            isTouched = resultBitmapPendant.getPixel(x, y) != 0;
                        }
                        if (isSound && isTouched) {
                            // Loop -1 repeats the sound until ACTION_UP pauses it.
                            soundPool.play(mCurrentLoadedSound, 1f, 1f, 0, -1, 0.99f);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isTouched) {
                            isNeedToAnimateBackgroundInThread = false;
                            // Offset is drag distance minus the rest margin: startY 300, y 800 and
                            // marginPendant 475 give 25, so the layers sit 500 px below rest.
                            marginFromTop = y - startY - marginPendant;
                            //Рисуем маску - новый фон
                            canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasBackground.drawBitmap(bitmapAlpha, 0, marginFromTop, mPaint);
                            Rect srcRect = new Rect(0, 0, bitmapBackground.getWidth(),
                                    bitmapBackground.getHeight());
                            RectF dstRectF = new RectF(0, 0, screenWidth, screenHeight);
                            canvasBackground.drawBitmap(bitmapBackground, srcRect, dstRectF, mPaintBackground);
                            imageViewBackground.setImageBitmap(resultBitmapBackground);
                            //Рисуем замок
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(bitmapZipper, 0, marginFromTop, mPaint);
                            canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasPendant.drawBitmap(bitmapPendant, 0, marginFromTop, mPaint);
                            imageViewZipper.setImageBitmap(resultBitmapZipper);
                            imageViewPendant.setImageBitmap(resultBitmapPendant);
                            isNeedToAnimateBackgroundInThread = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        soundPool.autoPause();
                        // Only a downward drag of at least 80% of the screen height unlocks: 1536
                        // px on a 1920 px screen. Upward drags are negative and never qualify.
                        if (y - startY >= (0.8 * screenHeight) && isTouched) {
                            //Действие - комплит разлочки
                            imageViewZipper.setVisibility(View.INVISIBLE);
                            imageViewBackground.setVisibility(View.INVISIBLE);
                            imageViewPendant.setVisibility(View.INVISIBLE);
                            if (isPreview) {
                                clearView();
                                adsManager.showInterstitial(ZipperLockActivity.this, new ActionAdListener() {
                                    @Override
                                    public void startAction() {
                                        finish();
                                    }
                                });
                            } else {
                                clearView();
                                finish();
                            }
                        } else {
                            //Чтобы замок вернулся назад на исходную позицию
                            marginFromTop = -marginPendant;
                            //Рисуем маску
                            canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasBackground.drawBitmap(bitmapAlpha, 0, marginFromTop, mPaint);
                            Rect srcRect = new Rect(0, 0, bitmapBackground.getWidth(),
                                    bitmapBackground.getHeight());
                            RectF dstRectF = new RectF(0, 0, screenWidth, screenHeight);
                            canvasBackground.drawBitmap(bitmapBackground, srcRect, dstRectF, mPaintBackground);
                            imageViewBackground.setImageBitmap(resultBitmapBackground);
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(bitmapZipper, 0, marginFromTop, mPaint);
                            canvasPendant.drawBitmap(bitmapPendant, 0, marginFromTop, mPaint);
                            imageViewZipper.setImageBitmap(resultBitmapZipper);
                            imageViewPendant.setImageBitmap(resultBitmapPendant);
                        }
                        // Any gesture ends untouched, so the next one must hit the pendant again.
                        isTouched = false;
                        break;
                }
                return true;
            }
        });
    }
}
