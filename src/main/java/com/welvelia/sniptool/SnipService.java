/*
 * Runs a background service that takes screenshots through MediaProjection when the user taps a
 * draggable floating icon, waves a hand over the proximity sensor, or shakes the device. onCreate
 * reads the preferences that decide which triggers and overlays are set up and how captures are
 * reported. onStartCommand stores the projection grant from its intent. Every trigger funnels into
 * takeScreenshot, which rebuilds a projection and calls captureScreen. captureScreen mirrors the
 * display into an ImageReader, grabs one frame after 100 ms, crops and saves it, then notifies the
 * user. The shared capturing flag stops overlapping captures, and onDestroy undoes only the
 * triggers onCreate registered.
 */
package com.welvelia.sniptool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SnipService extends Service implements SensorEventListener {

    /**
     * Main-thread handler that owns the fade timer, so touch handling can cancel a pending fade
     * with removeCallbacks before posting a new one.
     */
    private Handler handler = new Handler();
    private SensorManager sensorManager;
    private WindowManager windowManager;
    private FrameLayout floatingView;
    private WindowManager.LayoutParams layoutParams;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private DisplayMetrics displayMetrics;
    // shutter sound player, made on the first sound notice and released in onDestroy
    private MediaActionSound sound;
    /**
     * Dims the floating icon to half opacity; posted 2 seconds after the icon is shown or
     * released, and cancelled on each new touch-down.
     */
    private Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            setIconAlpha(0.5f);
        }
    };
    /**
     * Record which triggers onCreate actually set up, so onDestroy removes or unregisters only
     * those.
     */
    private boolean iconCaptureEnabled = false;
    private boolean waveCaptureEnabled = false;
    private boolean shakeCaptureEnabled = false;
    /**
     * Drag state: the raw screen position at touch-down and the window position at that moment, so
     * each move is applied as an offset from where the drag began.
     */
    int touchDownX;
    int touchDownY;
    int windowOriginX;
    int windowOriginY;
    // true while a capture is in progress
    private boolean capturing = false;
    // time of the first shake in the current series
    private long firstShakeTime = 0;
    /**
     * Number of qualifying shakes in the current series; two within the time limits fire a
     * capture.
     */
    private int shakeCount = 0;
    private long lastShakeTime;
    /**
     * Acceleration components saved at the last counted shake, or zeros after a reset; handleShake
     * compares new readings against their sum.
     */
    private float lastAccelX = 0;
    private float lastAccelY = 0;
    private float lastAccelZ = 0;

    /**
     * Result code and data intent of the screen-capture grant, kept from onStartCommand and reused
     * for every projection that createMediaProjection builds.
     */
    private int resultCode;
    private Intent resultData;
    /**
     * Output format code shared by captureScreen and createImageFilePath: 1 means JPEG, 2 means
     * WEBP, anything else PNG.
     */
    private int format = 0;
    private boolean autoSave = true;
    private boolean toastNotify = true;
    private boolean vibrateNotify = false;
    private boolean soundNotify = false;
    private boolean flashNotify = false;
    private boolean editAfter = false;
    /**
     * Whether the status bar strip is cut from the top and the navigation bar strip from the right
     * or bottom of each capture.
     */
    private boolean cutStatus = false;
    private boolean cutNavigation = false;
    /**
     * Density passed to the virtual display; refreshed together with displayMetrics.
     */
    private int densityDpi;
    private GestureDetector gestureDetector;

    // only want snip capture if not longpress
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's listener returns true only from onSingleTapUp, so a quick tap
            // captures while a press that moves or lingers falls through to drag handling.
            boolean isTap = gestureDetector.onTouchEvent(event);
            if (isTap) {
                v.performClick();
                takeScreenshot();
                return true;
            } else {
                // Only the action code is compared, so pointer index bits are not masked out here.
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        //make it bright
                        handler.removeCallbacks(fadeRunnable);
                        floatingView.setAlpha(1);
                        // Raw coordinates are screen-relative, so they stay stable while the
                        // window itself moves under the finger.
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        windowOriginX = layoutParams.x;
                        windowOriginY = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newTouchX = (int) event.getRawX();
                        int newTouchY = (int) event.getRawY();
                        // For example, a window origin of (100, 200), a touch-down at (300, 500)
                        // and a move to (350, 480) place the window at (150, 180).
                        int newX = windowOriginX + newTouchX - touchDownX;
                        int newY = windowOriginY + newTouchY - touchDownY;
                        layoutParams.x = newX;
                        layoutParams.y = newY;
                        // Applying the new x and y needs updateViewLayout; changing layoutParams
                        // alone does not move the window.
                        windowManager.updateViewLayout(floatingView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        //start fading after 2 seconds
                        handler.postDelayed(fadeRunnable, 2000);
                }

                // Returning false for a drag lets the event continue after the gesture detector
                // and position update have both seen it.
                return false;
            }
        }
    };

    /**
     * Null-checked because the floating view is only inflated when icon capture is enabled.
     */
    public void setIconAlpha(float alpha){
        if(floatingView != null){
            floatingView.setAlpha(alpha);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refresh the metrics used for capture
        if(PrefHelper.getBoolean(this, "IconCapture", IntentKeys.DEFAULT_ICON_CAPTURE) || waveCaptureEnabled || shakeCaptureEnabled) {
            // Only displayMetrics and densityDpi feed later captures, and they are refreshed while
            // any trigger that captures is enabled.
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            densityDpi = displayMetrics.densityDpi;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Other parts of the app can read this flag to tell whether the service is running;
        // onDestroy sets it back to false.
        PrefHelper.putBoolean(this, "ServiceRunning", true);
        // if notification should be shown
        if(PrefHelper.getBoolean(this, "ShowNotify", IntentKeys.DEFAULT_SHOW_NOTIFY)){
            startForegroundNotification();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // floating icon
        if(PrefHelper.getBoolean(this, "IconCapture", IntentKeys.DEFAULT_ICON_CAPTURE)) {
            // The gesture detector must exist before the touch listener is attached, since onTouch
            // calls it on every event.
            floatingView = (FrameLayout) inflater.inflate(R.layout.snip_layout, null);
            gestureDetector = new GestureDetector(this, new TapListener());
            floatingView.setOnTouchListener(touchListener);
            showFloatingView();
            iconCaptureEnabled = true;
        }

        // Read after the floating icon is set up but before any trigger can fire, since
        // captureScreen sizes its reader and virtual display from these metrics.
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MediaProjection exists only from Lollipop on; below that the manager stays null and
            // capture methods skip their work.
            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        // wave screenshot
        if (PrefHelper.getBoolean(this, "WaveCapture", IntentKeys.DEFAULT_WAVE_CAPTURE)) {
            // hook in the sensor
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            registerProximitySensor();
            waveCaptureEnabled = true;
        }
        // shake screenshot
        if (PrefHelper.getBoolean(this, "ShakeCapture", IntentKeys.DEFAULT_SHAKE_CAPTURE)){
            // hook in the sensor
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Both sensor branches assign the same SensorManager, so either may run alone or both
            // together.
            registerAccelerometer();
            shakeCaptureEnabled = true;
        }

        // if a flash was requested by the previous capture
        if (PrefHelper.getBoolean(this, "ShouldFlash", IntentKeys.DEFAULT_SHOULD_FLASH)){
            // clear the flag
            PrefHelper.putBoolean(this, "ShouldFlash", false);
            // and show flash view
            FrameLayout flashView = (FrameLayout) inflater.inflate(R.layout.flash_layout, null);
            // The flag is set by a capture and consumed here, so the flash appears when the
            // service is next created and is removed by showOverlay after 120 ms.
            showOverlay(flashView);
        }

        // Capture options are read once here; a preference change affects captures only after the
        // service is recreated.
        autoSave = PrefHelper.getBoolean(this, "AutoSave", IntentKeys.DEFAULT_AUTO_SAVE);
        format = PrefHelper.getInt(this, "Format", IntentKeys.DEFAULT_FORMAT);
        toastNotify = PrefHelper.getBoolean(this, "ToastNotify", IntentKeys.DEFAULT_TOAST_NOTIFY);
        vibrateNotify = PrefHelper.getBoolean(this, "VibrateNotify", IntentKeys.DEFAULT_VIBRATE_NOTIFY);
        soundNotify = PrefHelper.getBoolean(this, "SoundNotify", IntentKeys.DEFAULT_SOUND_NOTIFY);
        flashNotify = PrefHelper.getBoolean(this, "FlashNotify", IntentKeys.DEFAULT_FLASH_NOTIFY);
        editAfter = PrefHelper.getBoolean(this, "EditAfter", IntentKeys.DEFAULT_EDIT_AFTER);
        cutStatus = PrefHelper.getBoolean(this, "CutStatus", IntentKeys.DEFAULT_CUT_STATUS);
        cutNavigation = PrefHelper.getBoolean(this, "CutNavigation", IntentKeys.DEFAULT_CUT_NAVIGATION);
    }


    @Override
    public void onDestroy() {

        // One catch covers all cleanup steps, so a failure in an earlier step skips the rest, and
        // super.onDestroy still runs.
        try {
            // change service state
            PrefHelper.putBoolean(this, "ServiceRunning", false);
            if(iconCaptureEnabled){
                // The icon position is stored so showFloatingView can restore it the next time the
                // service starts.
                PrefHelper.putInt(this, "LastX", layoutParams.x);
                PrefHelper.putInt(this, "LastY", layoutParams.y);
                removeFloatingView();
            }
            if(waveCaptureEnabled){
                unregisterProximitySensor();
            }
            if(shakeCaptureEnabled){
                unregisterAccelerometer();
            }
            if (sound != null) sound.release();
        } catch (Exception e) {
            Log.e("UnlockService", "Receiver not register");
        }
        super.onDestroy();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            int sensorType = event.sensor.getType();

            if (sensorType == Sensor.TYPE_PROXIMITY) {
                // A reading below the sensor's maximum range means something is near, such as a
                // hand waved over it; captures are skipped while the IsEditing preference is set.
                if (event.values[0] < event.sensor.getMaximumRange() && !PrefHelper.getBoolean(this, "IsEditing", IntentKeys.DEFAULT_IS_EDITING)) {
                    takeScreenshot();
                }
            } else if (sensorType == Sensor.TYPE_ACCELEROMETER){
                // Accelerometer readings are only delivered if shake capture registered that
                // sensor.
                handleShake(event);
            }
        }
        catch(Exception e){
            Log.e("MyService", "error");
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A sticky restart can redeliver a null intent; the exception is caught and the
            // previous grant fields are left as they were.
            resultCode = intent.getIntExtra("result_code",-1);
            resultData = intent.getParcelableExtra("result_data");
        } catch (Exception e) {
            Log.e("service","null intent");
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    // code run by icon and sensor
    private void takeScreenshot(){

        try{
            // The guard is cleared by a 2.5 s timer, or earlier when captureScreen gets no frame
            // or fails, so repeated triggers in that window are ignored.
            if(!capturing) {
                capturing = true;
                // after 2.5 seconds, stop suppressing capture requests
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        capturing = false;
                    }
                }, 2500);

                // The icon is hidden before capture so it does not appear in the saved image;
                // captureScreen makes it visible again.
                if (floatingView != null) {
                    floatingView.setVisibility(View.GONE);
                }
                // A new projection is built from the stored grant for every capture, because
                // captureScreen stops and drops it after reading a frame.
                createMediaProjection();
                captureScreen();
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();
            } catch (Exception toastError) {
                toastError.printStackTrace();
            }
            // Any failure while starting a capture, such as a missing or stale grant, tells the
            // user to restart and stops the service.
            this.stopSelf();
        }
    }

    // shake capture
    private void handleShake(SensorEvent event){
        float coordinateX = event.values[0];
        float coordinateY = event.values[1];
        float coordinateZ = event.values[2];

        // Only the change in the summed components counts; for example, a reading of (0, 0, 9.8)
        // against stored zeros gives 9.8, which passes the threshold of 8.
        float accelChangeSum = Math.abs(coordinateX+coordinateY+coordinateZ-lastAccelX-lastAccelY-lastAccelZ);
        if (accelChangeSum > 8) {
            long shakeTime = System.currentTimeMillis();
            // if this is the first shake
            if (firstShakeTime == 0) {
                firstShakeTime = shakeTime;
                lastShakeTime = firstShakeTime;
            }
            // if previous shake was < 250ms ago, record it + update
            if (shakeTime - lastShakeTime < 250) {
                lastShakeTime = shakeTime;
                shakeCount ++;

                // The baseline advances only when a shake is counted, so each later reading is
                // compared with the last counted shake.
                lastAccelX = coordinateX;
                lastAccelY = coordinateY;
                lastAccelZ = coordinateZ;
                // if we have had at least 2 shakes, all within half a second, snip
                if (shakeCount >= 2 && shakeTime - firstShakeTime < 500) {
                    Log.e("ss", "shake");
                    if(!PrefHelper.getBoolean(this, "IsEditing", IntentKeys.DEFAULT_IS_EDITING)){
                        takeScreenshot();
                    }
                    // The series is reset after reaching the limit whether or not a capture ran,
                    // so a continued shake must build a new series.
                    resetShakeState();
                }

            } else {// too slow, start over
                // A qualifying reading 250 ms or more after the last counted shake clears the
                // series and is not counted itself; readings below the threshold never reset it.
                resetShakeState();
            }

        }

    }

    // overlay
    private void showOverlay(final View view) {
        try{
            // Overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from Android
            // O, TYPE_PHONE before it; both need draw-over-apps permission.
            WindowManager.LayoutParams overlayParams = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }

            // A full-screen, non-focusable window draws the flash without taking input focus from
            // the app underneath.
            overlayParams.gravity = Gravity.START | Gravity.TOP;
            overlayParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            windowManager.addView(view, overlayParams);
            // remove flash after this many ms
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    removeOverlay(view);
                }
            }, 120);
        }catch(Exception e){
            // Any failure to add the window is reported as a missing overlay permission.
            Toast.makeText(this, "No permission to draw over other apps", Toast.LENGTH_SHORT).show();
        }

    }

    // floating icon layout
    private void showFloatingView() {

        try{
            // The icon window wraps its content and uses the same API-level window type choice as
            // showOverlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }

            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // Top-start gravity makes x and y offsets from the top-left corner, matching how the
            // drag code and onDestroy read them.
            layoutParams.x = PrefHelper.getInt(this, "LastX", IntentKeys.DEFAULT_LAST_X);
            layoutParams.y = PrefHelper.getInt(this, "LastY", IntentKeys.DEFAULT_LAST_Y);
            windowManager.addView(floatingView, layoutParams);

            // The icon starts fully visible and dims after 2 seconds unless touched first.
            handler.postDelayed(fadeRunnable, 2000);
        }catch(Exception e){
            Toast.makeText(this, "No permission to draw over other apps", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stops the projection and clears the field so the next capture builds a fresh one.
     */
    private void releaseMediaProjection(){
        if (mediaProjection != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection.stop();
                mediaProjection = null;
                // When the StartX preference is false and more than 30 days have passed since the
                // time stored under GlideCount, the service stops itself after this capture; for
                // example, a stored time 31 days ago gives about 2,678,400 seconds, above the
                // 2,592,000 limit.
                if (!PrefHelper.getBoolean(this, "StartX", true)) {
                    Calendar calendar = Calendar.getInstance();
                    long nowInstant = calendar.getTimeInMillis();
                    long glideInstant = PrefHelper.getLong(this, "GlideCount", 0L);
                    // time in seconds
                    long notShown = (nowInstant - glideInstant) / 1000;
                    if (notShown > TimeUnit.DAYS.toSeconds(30)) {
                        // stop the service
                        this.stopSelf();
                    }
                }
            }
        }
    }

    // capture action for Android 5.0+
    private void captureScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // start capture reader
            @SuppressLint("WrongConstant") final ImageReader imageReader = ImageReader.newInstance(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels, PixelFormat.RGBA_8888, 2);
            // The virtual display mirrors the screen into the reader's surface at the stored
            // width, height and density; two image slots let a newer frame replace an older one.
            mediaProjection.createVirtualDisplay("screen-mirror",
                    displayMetrics.widthPixels, displayMetrics.heightPixels, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

            // capture the screen after 100ms
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The projection is stopped before the frame is read; the frame already queued
                    // in the reader stays available.
                    releaseMediaProjection();
                    Bitmap bitmap;
                    try {
                        Image image = imageReader.acquireLatestImage();
                        // With no frame yet, the guard is cleared and a full new capture is
                        // started, which builds a new projection and reader.
                        if(image == null){
                            imageReader.close();
                            capturing = false;
                            takeScreenshot();
                        }else {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be wider than the screen; for example, width 1080, pixel
                            // stride 4 and row stride 4352 give 32 padding bytes, so the bitmap is
                            // 1088 pixels wide to fit the buffer exactly, then cut back to 1080.
                            int rowPadding = rowStride - pixelStride * displayMetrics.widthPixels;

                            // copyPixelsFromBuffer needs a bitmap whose byte size matches the
                            // buffer, which is why the padded width is used here.
                            bitmap = Bitmap.createBitmap(displayMetrics.widthPixels + rowPadding / pixelStride, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            image.close();
                            imageReader.close();
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

                            if (cutStatus) {
                                int statusBarHeight = getStatusBarHeight();
                                // The crop keeps the full width and drops the top statusBarHeight
                                // rows; for example, a height of 2340 with a 63-pixel status bar
                                // leaves 2277 rows.
                                bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), bitmap.getHeight() - statusBarHeight);
                            }
                            if (cutNavigation) {
                                // A positive offset is the width of a right-hand bar and a
                                // negative one the height of a bottom bar, so adding a negative
                                // offset shortens the bitmap.
                                int offset = getNavigationBarOffset(SnipService.this);

                                if (offset > 0) {
                                    // navigation bar on the right of the screen
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - offset, bitmap.getHeight());
                                } else if (offset < 0) {
                                    // navigation bar at the bottom (negative value)
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() + offset);
                                }
                            }
                            String timeStamp = buildTimestamp();
                            // The file name and extension follow the same format code used for
                            // compression below.
                            String filePath = createImageFilePath(timeStamp);
                            // image ready

                            FileOutputStream fos = new FileOutputStream(filePath);
                            // bitmap created, now compress and save

                            if (format == 1) {
                                // Quality 100 applies to JPEG and WEBP; PNG is lossless and does
                                // not use it.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } else if (format == 2) {
                                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                            fos.close();
                            // save done, notify user

                            if (toastNotify) {
                                // The message shows the file path when auto save is on and a
                                // different message otherwise.
                                Toast toast;

                                if (autoSave) {
                                    toast = Toast.makeText(SnipService.this, getString(R.string.toast_capture_success, filePath), Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(SnipService.this, getString(R.string.toast_capture_success_2), Toast.LENGTH_SHORT);
                                }
                                toast.show();
                            }
                            // vibrate
                            if (vibrateNotify) {
                                // Vibrates for 500 ms using the duration-only call.
                                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                if (vibrator != null) {
                                    vibrator.vibrate(500);
                                }
                            }
                            // sound
                            if (soundNotify) {
                                if (sound == null) sound = new MediaActionSound();
                                sound.play(MediaActionSound.SHUTTER_CLICK);
                            }
                            // mark for flash
                            if (flashNotify) {
                                // Only a flag is stored here; the flash itself is drawn by
                                // onCreate when the service is next created.
                                PrefHelper.putBoolean(SnipService.this, "ShouldFlash", true);
                            }
                            // NEW_TASK is required to start an activity from a service context;
                            // the editor gets the saved path and a flag saying it came from a
                            // capture.
                            if (editAfter) {
                                Intent editIntent = new Intent(SnipService.this, EditActivity.class);
                                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                editIntent.putExtra(IntentKeys.EXTRA_PATH, filePath);
                                editIntent.putExtra(IntentKeys.EXTRA_FROM_CAPTURE, true);
                                SnipService.this.startActivity(editIntent);
                            }

                            // restore floating icon
                            if (floatingView != null) {
                                // Restoring the icon here, and in the catch below, undoes the hide
                                // done in takeScreenshot.
                                floatingView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the guard on failure lets the next trigger try again without
                        // waiting for the 2.5 s timer.
                        capturing = false;
                        // restore floating icon
                        if (floatingView != null) {
                            floatingView.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }, 100 );

        }
    }

    // file path
    private String createImageFilePath(String timeStamp){
        // get the save location
        String directoryPath = PrefHelper.getString(this, "Storage", IntentKeys.DEFAULT_STORAGE);
        // The save directory comes from the Storage preference and is created, with any missing
        // parents, on first use.
        File dir = new File(directoryPath);
        // create the dir if it doesnt exist
        if(!dir.exists()){
            dir.mkdirs();
        }
        String filePath = "";
        String extension = ".png";
        // Extension choice must stay in step with the compression branch in captureScreen.
        if(format == 1){
            extension = ".jpg";
        }else if(format == 2){
            extension = ".webp";
        }
        // The timestamp only has second resolution, so two captures in the same second resolve to
        // the same path.
        filePath = dir.getAbsolutePath() + "/" + timeStamp + extension;
        return filePath;
    }

    // system notification
    private void startForegroundNotification() {
        // Channels exist only from Android O; below that the builder gets an empty channel id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setSmallIcon(R.drawable.ic_camera_2);
        mBuilder.setContentTitle(getString(R.string.service_is_running));
        mBuilder.setContentText(getString(R.string.touch_to_open));
        // Tapping the notification opens MainActivity; CANCEL_CURRENT replaces any earlier pending
        // intent for the same request.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        if (notificationManager != null) {
            notificationManager.notify(1, notification);
        }
        // The same id 1 is used for notify and startForeground, so both refer to one notification.
        startForeground(1, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(){
        // The channel uses IMPORTANCE_NONE; createNotificationChannel is skipped if the
        // notification service is unavailable.
        String channelId = "my_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    /**
     * Clears the series and zeroes the acceleration baseline, so the next reading is compared
     * against zero.
     */
    private void resetShakeState(){
        lastAccelX = 0;
        lastAccelY = 0;
        lastAccelZ = 0;
        firstShakeTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
    }

    private String buildTimestamp(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = (cal.get(Calendar.MONTH)+1);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);

        // Parts are joined with underscores and not zero-padded, so month 3, day 7, 9:05:02 gives
        // a name ending in _3_7_9_5_2.
        String timeStamp = year + "_" + month + "_" + day + "_" + hours + "_" + minutes + "_" + seconds;
        return timeStamp;
    }

    // Navigation bar offset
    // Detect the location of the navigation bar (right/ bottom/ nothing)
    // value > 0 => right
    // value < 0 => bottom
    // value = 0 => nothing
    private Point getDisplaySize(@NonNull final Context context) {
        // Size of the area apps can use, excluding system bars; compared with getRealDisplaySize
        // to find the navigation bar.
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
        return null;
    }

    private Point getRealDisplaySize(@NonNull final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // Full physical size including system decorations.
            display.getRealSize(size);
            return size;
        }
        return null;
    }

    /**
     * Returns the bar size as a signed difference; for example, a real size of 1080x2340 and a
     * usable size of 1080x2214 give -126, a bottom bar 126 pixels tall.
     */
    private int getNavigationBarOffset(@NonNull final Context context){
        Point displaySize = getDisplaySize(context);
        Point realSize = getRealDisplaySize(context);
        if(displaySize != null && realSize != null){
            // Width is checked first, so when both dimensions differ the bar is treated as being
            // on the right.
            if(displaySize.x < realSize.x){
                return realSize.x - displaySize.x;
            }else if(displaySize.y < realSize.y){
                return displaySize.y - realSize.y;
            }
        }
        return 0;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension resource by name; if it is not found the id is 0 and the
        // height stays 0, so nothing is cropped.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Called by the flash timer; errors from removing the view are logged and ignored.
     */
    private void removeOverlay(View view){
        try {
            if(windowManager != null){
                windowManager.removeView(view);
            }
        }catch(Exception e){
            Log.e("ss","error");
        }

    }

    /**
     * Errors from removing the icon window are logged and ignored.
     */
    private void removeFloatingView(){
        try {
            if(windowManager != null){
                windowManager.removeView(floatingView);
            }
        }catch(Exception e){
            Log.e("ss","error");
        }

    }

    /**
     * Unregisters only the default proximity sensor, matching registerProximitySensor.
     */
    private void unregisterProximitySensor(){
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        }
    }

    private void unregisterAccelerometer(){
        if(sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    private void registerAccelerometer(){
        if (sensorManager != null) {
            // SENSOR_DELAY_GAME gives frequent readings, which the 250 ms and 500 ms shake timings
            // rely on.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void registerProximitySensor(){
        if (sensorManager != null) {
            // Normal delay is enough for the near or far proximity reading.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void createMediaProjection(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Builds a projection from the stored grant; takeScreenshot calls this right before
            // captureScreen uses it.
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
        }
    }

    /**
     * Claims only completed single taps, so onTouch can tell a tap apart from a drag.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

}
