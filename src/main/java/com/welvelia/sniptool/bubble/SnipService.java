/*
 * Runs a long-lived service that takes screenshots through MediaProjection when the user taps a
 * floating bubble, waves a hand over the proximity sensor, shakes the device, or sends a local
 * "message" broadcast. onCreate reads preferences, adds the bubble and trash overlays, registers
 * sensors and the receiver; onStartCommand and the receiver store the projection permission result
 * that every capture reuses. A capture runs as a timed chain: request hides the bubble and sets a
 * cooldown flag, start builds a projection and a virtual display feeding an ImageReader, and save
 * reads the frame, crops, writes the file, notifies and shows the bubble again. Above Android 13
 * the triggers open TransActivity2 instead of capturing here. The ARGB chain falls back to the RGB
 * chain when saving throws, and the RGB chain falls back to ARGB when no frame arrived.
 */
package com.welvelia.sniptool.bubble;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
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
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvelia.sniptool.EditActivity;
import com.welvelia.sniptool.MainActivity;
import com.welvelia.sniptool.R;
import com.welvelia.sniptool.TransActivity2;

import prefs.PrefKeys;
import prefs.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Receives both proximity and accelerometer events through the single onSensorChanged callback,
 * telling them apart by sensor type.
 */
public class SnipService extends Service implements SensorEventListener {

    /**
     * Built fresh for each capture by acquireMediaProjection and stopped and cleared by
     * releaseMediaProjection at the start of each save step.
     */
    private MediaProjection mediaProjection;
    private MediaProjectionManager mediaProjectionManager;

    private int densityDpi;
    private DisplayMetrics displayMetrics;
    // shutter sound player, made on the first sound notice and released in onDestroy
    private MediaActionSound sound;

    /**
     * Permission result from onStartCommand or screenshotReceiver; -1 when the extra is absent.
     * Every capture builds a new projection from this pair.
     */
    private int resultCode;
    private Intent resultData;
    private SensorManager sensorManager;
    private boolean proximitySensorRegistered = false;
    private boolean shakeSensorRegistered = false;
    /**
     * Guards against overlapping captures: set by the request methods, cleared by the 2500 ms
     * cooldown, or earlier when a save step retries or fails.
     */
    private boolean capturing = false;
    /**
     * Start of the current shake burst in milliseconds; 0 means no burst is being timed.
     */
    private long shakeFirstTime = 0;
    private long lastShakeTime;
    /**
     * Number of accepted spikes in the current burst; two within 500 ms trigger a capture.
     */
    private int shakeCount = 0;
    /**
     * Last accepted accelerometer reading, used to measure the size of the next change in
     * handleShake.
     */
    private float lastShakeX = 0;
    private float lastShakeY = 0;
    private float lastShakeZ = 0;
    private BubbleLayout bubbleLayout;
    private LayoutCoordinator layoutCoordinator;
    private WindowManager windowManager;
    private TrashLayout trashLayout;
    /**
     * True only when the bubble was added in onCreate, which tells onDestroy to remove the
     * overlays.
     */
    private boolean bubbleAdded = false;
    int screenWidth, screenHeight;

    /**
     * 1 selects JPEG, 2 WEBP, anything else PNG; createImagePath and both save methods use the
     * same mapping so extension and encoding agree.
     */
    private int imageFormat = 0;
    /**
     * These settings are read once, in onCreate, so they hold for the whole life of the service.
     */
    private boolean autoSave = true;
    private boolean toastNotify = true;
    private boolean vibrateNotify = false;
    private boolean soundNotify = false;
    private boolean flashNotify = false;
    private boolean editAfter = false;
    private boolean cutStatus = false;
    private boolean cutNavigation = false;




    /**
     * Registered before each virtual display is created; onStop only defers to the base class.
     */
    MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
        }
    };


    /**
     * Creates the storage folder with any parents when it is absent, then appends the format
     * suffix. Example: fileName "X" with imageFormat 2 gives "<storage>/X.webp".
     */
    private String createImagePath(String fileName) {
        String storagePath = PrefsHelper.getString(this, "Storage", PrefKeys.DEFAULT_STORAGE_PATH);

        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        String suffix = "";

        if(imageFormat == 1){
            suffix = ".jpg";
        }else if(imageFormat == 2){
            suffix = ".webp";
        }else{
            suffix = ".png";
        }

        return file.getAbsolutePath() + "/" + fileName + suffix;
    }

    /**
     * The sign of the result tells the save methods which edge to trim: positive is a width to cut
     * from the right, negative a height to cut from the bottom. Example: real 1080x2400, usable
     * 1080x2274 gives -126; real 2400x1080, usable 2274x1080 gives 126. Equal sizes or a missing
     * WindowManager give 0, so nothing is trimmed.
     */
    private int getNavigationBarHeight(Context context) {
        Point usableSize = getScreenSize(context);
        Point realSize = getRealScreenSize(context);

        if (usableSize != null && realSize != null) {
            if (usableSize.x < realSize.x) {
                // Navigation bar is on the right (landscape mode)
                return realSize.x - usableSize.x;
            } else if (usableSize.y < realSize.y) {
                // Navigation bar is at the bottom; returned as a negative height
                return usableSize.y - realSize.y;
            }
        }
        return 0;
    }

    /**
     * Usable size of the default display, or null when no WindowManager is available.
     */
    private Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size); // usable size (excluding navigation bar if not full-screen)
            return size;
        }
        return null;
    }

    /**
     * Physical size of the default display, or null when no WindowManager is available.
     */
    private Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size); // full screen size including navigation bar
            return size;
        }
        return null;
    }

    /**
     * Looks up the platform's status bar dimension by name; returns 0 when the resource is not
     * found, which makes the top crop a no-op.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Fetches the WindowManager lazily and caches it in the shared field also set by onCreate.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Must run after trashLayout exists so the coordinator is built with the trash view;
     * addTrashView calls it as its last step.
     */
    private void initLayoutCoordinator() {
        layoutCoordinator = (new LayoutCoordinator.Builder(this))
                .setWindowManager(getWindowManager())
                .setTrashView(trashLayout)
                .build();
    }

    /**
     * Any exception from addView is printed and swallowed, so a view that fails to attach simply
     * does not appear.
     */
    private void addFloatingView(FloatingView floatingView) {
        try {
            getWindowManager().addView(floatingView, floatingView.getViewParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the add to the main looper so window changes run on the UI thread whichever thread
     * calls this.
     */
    private void addFloatingViewOnMainThread(final FloatingView floatingView) {
        new Handler(Looper.getMainLooper()).post(() -> addFloatingView(floatingView));
    }

    /**
     * Reads the windowManager field directly, so onCreate assigns that field before calling this.
     * The trash starts hidden and full screen; the layout coordinator is created here because
     * addBubbleLayout needs it.
     */
    private void addTrashView() {
        trashLayout = new TrashLayout(this);
        trashLayout.setWindowManager(windowManager);
        trashLayout.setViewParams(createFullScreenParams());
        trashLayout.setVisibility(View.GONE);
        LayoutInflater.from(this).inflate(R.layout.bubble_trash_layout, trashLayout, true);
        addFloatingViewOnMainThread(trashLayout);
        initLayoutCoordinator();
    }

    /**
     * Depends on layoutCoordinator, so addTrashView must run first, as onCreate does.
     */
    private void addBubbleLayout(BubbleLayout bubbleLayout, int x, int y) {
        WindowManager.LayoutParams params = createBubbleParams(x, y);
        bubbleLayout.setWindowManager(getWindowManager());
        bubbleLayout.setViewParams(params);
        bubbleLayout.setLayoutCoordinator(layoutCoordinator);
        addFloatingViewOnMainThread(bubbleLayout);
    }

    /**
     * Uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it. Not focusable, so
     * key input stays with the app underneath. Top-left gravity makes x and y pixel offsets from
     * that corner; onCreate passes 60 and 20.
     */
    private WindowManager.LayoutParams createBubbleParams(int x, int y) {
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }

    /**
     * Same overlay type and flags as the bubble, but filling the screen at offset 0,0.
     */
    private WindowManager.LayoutParams createFullScreenParams() {
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.x = 0;
        params.y = 0;
        return params;
    }


    /**
     * On API levels above TIRAMISU the tap starts TransActivity2 in a new task instead of
     * capturing in the service; earlier levels start the ARGB capture chain here.
     */
    private void onBubbleClicked(BubbleLayout bubbleLayout) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(this, TransActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else{
            requestArgbCapture();
        }
    }


    /**
     * First step of the ARGB chain. If no capture is running it sets the flag, schedules its
     * release in 2500 ms, hides the bubble and a visible trash overlay so they are not in the
     * frame, and starts the capture 100 ms later. Calls while the flag is set do nothing. An
     * exception shows a restart toast and stops the service.
     */
    private void requestArgbCapture() {

            try {
                if (!capturing) {
                    capturing = true;
                    // new Handler() binds to the calling thread's looper, so the delayed steps run
                    // on that thread.
                    new Handler().postDelayed(this::endCaptureCooldown,  2500);
                    if (bubbleLayout != null) {
                        bubbleLayout.setVisibility(View.GONE);
                    }
                    if (trashLayout != null && trashLayout.getVisibility() == View.VISIBLE) {
                        trashLayout.setVisibility(View.GONE);
                    }
                    // The 100 ms delay gives the hidden overlays time to leave the screen before
                    // the display is mirrored.
                    new Handler().postDelayed(this::startArgbCapture, 100);

                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                stopSelf();

            }

    }

    /**
     * Same steps as requestArgbCapture but leading into the RGB_565 chain; saveArgbScreenshot
     * calls it when saving throws.
     */
    private void requestRgbCapture() {
        try {
            if (!capturing) {
                capturing = true;
                new Handler().postDelayed(this::endFailureCooldown,  2500);
                if (bubbleLayout != null) {
                    bubbleLayout.setVisibility(View.GONE);
                }
                if (trashLayout != null && trashLayout.getVisibility() == View.VISIBLE) {
                    trashLayout.setVisibility(View.GONE);
                }
                new Handler().postDelayed(this::startRgbCapture, 100);

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            stopSelf();
        }
    }

    /**
     * If building the projection or display throws, the bubble comes back and a toast is shown;
     * the capturing flag stays set until the cooldown clears it.
     */
    private void startArgbCapture() {

       try {
           acquireMediaProjection();

           startArgbVirtualDisplay();
       }catch (Exception e){
           e.printStackTrace();
           showBubbleAfterArgb();
           Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();
       }


    }

    /**
     * RGB counterpart of startArgbCapture with the same failure handling.
     */
    private void startRgbCapture() {

        try{
            acquireMediaProjection();

            startRgbVirtualDisplay();
        }catch (Exception e){
            e.printStackTrace();
            showBubbleAfterRgb();
            Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a projection from the stored permission result. When that yields null it shows a
     * toast and stops the service; mediaProjection stays null, so the following virtual display
     * step does nothing.
     */
    private void acquireMediaProjection() {
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);

        if (mediaProjection == null) {
            try {
                Toast.makeText(this, getString(R.string.toast_restart_service), Toast.LENGTH_SHORT).show();

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            stopSelf();
        }
    }

    /**
     * Stops and clears the projection after each frame has been taken. When the "StartX"
     * preference is false, it compares now with the stored "GlideCount" milliseconds: for example
     * a value 31 days old gives 2678400 seconds, above 2592000, and the service stops itself.
     * Exceptions are printed and ignored.
     */
    private void releaseMediaProjection() {
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
                if (!PrefsHelper.getBoolean(this, "StartX", true)) {
                    Calendar cal = Calendar.getInstance();
                    long millis = cal.getTimeInMillis();
                    long count = PrefsHelper.getLong(this, "GlideCount", 0);
                    long GlideTime = (millis - count) / 1000;
                    if (GlideTime > 30 * 24 * 3600) {
                        stopSelf();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an RGBA_8888 reader the size of displayMetrics holding up to two images, mirrors the
     * screen into its surface, and schedules the save 100 ms later. The returned VirtualDisplay is
     * not kept.
     */
    private void startArgbVirtualDisplay() {

        if (mediaProjection != null) {
            // The reader size matches displayMetrics, which onConfigurationChanged refreshes.
            ImageReader imageReader = ImageReader.newInstance(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    PixelFormat.RGBA_8888, 2
            );

            //Must call this before call createVirtualDisplay
            mediaProjection.registerCallback(mediaProjectionCallback, new Handler());
            mediaProjection.createVirtualDisplay(
                    "screen-mirror",
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );


            // The 100 ms wait lets a frame reach the reader before acquireLatestImage is called.
            new Handler().postDelayed(() -> saveArgbScreenshot(imageReader),100);
        }

    }

    /**
     * Same as startArgbVirtualDisplay but with an RGB_565 reader, two bytes per pixel, and
     * saveRgbScreenshot as the next step.
     */
    private void startRgbVirtualDisplay() {

        if (mediaProjection != null){
            ImageReader imageReader = ImageReader.newInstance(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    PixelFormat.RGB_565, 2
            );
            //Must call this before call createVirtualDisplay
            mediaProjection.registerCallback(mediaProjectionCallback, new Handler());
            mediaProjection.createVirtualDisplay(
                    "screen-mirror",
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );
            new Handler().postDelayed(() -> saveRgbScreenshot(imageReader), 100);
        }
    }

    /**
     * Ends the ARGB cooldown so a new trigger is accepted.
     */
    private void endCaptureCooldown() {
        capturing = false;
    }

    /**
     * Ends the cooldown started by requestRgbCapture; it only clears the flag.
     */
    private void endFailureCooldown() {
        capturing = false;
    }

    /**
     * Restores the bubble after an ARGB capture or failure; does nothing when the bubble was never
     * created.
     */
    private void showBubbleAfterArgb() {
        if (bubbleLayout != null) {
            bubbleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the projection first, so only a frame already in the reader can be read. With no
     * frame it closes the reader, clears the flag and runs the whole ARGB chain again. Otherwise
     * it copies, crops, saves and notifies; any exception clears the flag and retries through the
     * RGB chain.
     */
    private void saveArgbScreenshot(ImageReader imageReader){
        releaseMediaProjection();
        try {
            Image image = imageReader.acquireLatestImage();
            if(image == null){
                imageReader.close();
                capturing = false;
                requestArgbCapture();
            }else{
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be wider than the image. Example: width 1080, pixelStride 4, rowStride
                // 4352 gives rowPadding 32 and a bitmap 1080 + 32 / 4 = 1088 pixels wide, so
                // copyPixelsFromBuffer matches the buffer row for row.
                int rowPadding = rowStride - pixelStride * displayMetrics.widthPixels;

                // The padding columns are cut off again right after the copy, before the status
                // and navigation bar crops.
                int width = displayMetrics.widthPixels + rowPadding / pixelStride;


                Bitmap bitmap = Bitmap.createBitmap(
                        width, displayMetrics.heightPixels,
                        Bitmap.Config.ARGB_8888
                );

                bitmap.copyPixelsFromBuffer(buffer);
                image.close();
                imageReader.close();
                // Cuts off the padding columns, leaving exactly the display width.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

                // Removes the status bar strip from the top; with a height of 0 the bitmap is
                // unchanged.
                if(cutStatus){
                    int statusBarHeight = getStatusBarHeight();
                    bitmap = Bitmap.createBitmap(bitmap, 0 , statusBarHeight, bitmap.getWidth(), bitmap.getHeight() -  statusBarHeight);
                }

                // Positive offset trims the right edge, negative the bottom, using the sign rule
                // of getNavigationBarHeight; 0 leaves the bitmap as is.
                if(cutNavigation){
                    int navigationBarOffset = getNavigationBarHeight(this);
                    if(navigationBarOffset>0){
                        bitmap = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth() - navigationBarOffset, bitmap.getHeight());

                    }else if (navigationBarOffset<0){
                        bitmap = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth() , bitmap.getHeight() + navigationBarOffset);
                    }
                }

                // Names have one-second resolution, so two saves within the same second share a
                // path and the second overwrites the first.
                String timestamp = createTimestampFileName();

                String path = createImagePath(timestamp);

                FileOutputStream fos = new FileOutputStream(path);

                // Quality 100 for every format; PNG is lossless and ignores the value.
                if(imageFormat == 1){
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }else if(imageFormat == 2){
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                }else{
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                fos.close();


                // autoSave only changes the toast text: the file above is written either way, and
                // only the first message includes its path.
                if(toastNotify)
                {
                    Toast toast = null;

                    if(autoSave){
                         toast = Toast.makeText(this, getString(R.string.toast_capture_success, path), Toast.LENGTH_SHORT);
                    }else{
                         toast = Toast.makeText(this, getString(R.string.toast_capture_success_2), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }

                // Vibrates for 500 ms when the vibrator service exists.
                if(vibrateNotify){
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(500);
                    }
                }

               // Creates the shutter sound player on first use and keeps it for later captures.
               if(soundNotify){
                   if (sound == null) sound = new MediaActionSound();

                   sound.play(MediaActionSound.SHUTTER_CLICK);
                }


               // Only stores a flag here; onCreate reads and clears it, showing a brief flash
               // overlay the next time the service starts.
               if(flashNotify){
                   PrefsHelper.putBoolean(this, "ShouldFlash", true);
               }


              // Opens the editor on the saved file in a fresh task, marked as coming from a
              // capture.
              if(editAfter){

                  Intent editIntent = new Intent(this, EditActivity.class);
                  editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  editIntent.putExtra(PrefKeys.EXTRA_IMAGE_PATH, path);
                  editIntent.putExtra(PrefKeys.EXTRA_FROM_CAPTURE, true);
                  startActivity(editIntent);
              }

                // The bubble reappears after 200 ms; the capturing flag still waits for its
                // cooldown.
                new Handler().postDelayed(this::showBubbleAfterArgb, 200);



            }

        }catch (Exception e){
            e.printStackTrace();
            capturing = false;
            requestRgbCapture();
        }
    }

    /**
     * Builds year_month_day_hour_minute_second from the current time, with the month made 1-based
     * and no zero padding, so 9:05:07 gives the ending "9_5_7".
     */
    private String createTimestampFileName() {
        String timestamp = "";

        Calendar cal = Calendar.getInstance();
        timestamp = cal.get(Calendar.YEAR) +
                "_" + (cal.get(Calendar.MONTH) + 1) +
                "_" + cal.get(Calendar.DAY_OF_MONTH) +
                "_" + cal.get(Calendar.HOUR_OF_DAY) +
                "_" + cal.get(Calendar.MINUTE) +
                "_" + cal.get(Calendar.SECOND);

        return timestamp;
    }

    /**
     * RGB counterpart of showBubbleAfterArgb.
     */
    private void showBubbleAfterRgb() {
        if (bubbleLayout != null) {
            bubbleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors saveArgbScreenshot for RGB_565 frames, except that a missing frame switches to the
     * ARGB chain. Row math with pixelStride 2: width 1080, rowStride 2176 gives padding 16 and a
     * 1088-pixel-wide bitmap. On an exception the flag is cleared and the bubble and a toast are
     * shown only when the bubble exists.
     */
    private void saveRgbScreenshot(ImageReader imageReader) {
        releaseMediaProjection();
        try {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                imageReader.close();
                capturing = false;
                requestArgbCapture();
            }else{
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                int rowPadding = rowStride - pixelStride * displayMetrics.widthPixels;

                int width = displayMetrics.widthPixels + rowPadding / pixelStride;


                Bitmap bitmap = Bitmap.createBitmap(
                        width, displayMetrics.heightPixels,
                        Bitmap.Config.RGB_565
                );

                bitmap.copyPixelsFromBuffer(buffer);
                image.close();
                imageReader.close();
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

                if(cutStatus){
                    int statusBarHeight = getStatusBarHeight();
                    bitmap = Bitmap.createBitmap(bitmap, 0 , statusBarHeight, bitmap.getWidth(), bitmap.getHeight() -  statusBarHeight);
                }

                if(cutNavigation){
                    int navigationBarOffset = getNavigationBarHeight(this);
                    if(navigationBarOffset>0){
                        bitmap = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth() - navigationBarOffset, bitmap.getHeight());

                    }else if (navigationBarOffset<0){
                        bitmap = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth() , bitmap.getHeight() + navigationBarOffset);
                    }
                }

                String timeStamp = createTimestampFileName();

                String path = createImagePath(timeStamp);

                FileOutputStream fos = new FileOutputStream(path);

                if(imageFormat == 1 ){
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }else if(imageFormat == 2){
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                }else{
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                fos.close();

                if(toastNotify)
                {
                    Toast toast = null;

                    if(autoSave){
                        toast = Toast.makeText(this, getString(R.string.toast_capture_success, path), Toast.LENGTH_SHORT);
                    }else{
                        toast = Toast.makeText(this, getString(R.string.toast_capture_success_2), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }


                if(vibrateNotify){
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null)
                    {
                        v.vibrate(500);
                    }
                }

                if(soundNotify){
                    if (sound == null) sound = new MediaActionSound();

                    sound.play(MediaActionSound.SHUTTER_CLICK);
                }




                if(flashNotify){
                    PrefsHelper.putBoolean(this, "ShouldFlash", true);
                }


                if(editAfter){
                    Intent editIntent = new Intent(this, EditActivity.class);
                    editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    editIntent.putExtra(PrefKeys.EXTRA_IMAGE_PATH, path);
                    editIntent.putExtra(PrefKeys.EXTRA_FROM_CAPTURE, true);

                    startActivity(editIntent);
                }

                new Handler().postDelayed(this::showBubbleAfterRgb, 200);

            } }catch (Exception e) {
            e.printStackTrace();
            capturing = false;
            if (bubbleLayout != null) {
                bubbleLayout.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Something went wrong! Please try again!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Refreshes the metrics in place after a rotation or other configuration change, so the next
     * ImageReader and virtual display take the new size and density. It uses the windowManager
     * field, which onCreate sets.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Metrics are refreshed while the bubble, wave or shake capture is in use.
        if(PrefsHelper.getBoolean(this, "IconCapture", PrefKeys.DEFAULT_ICON_CAPTURE) || proximitySensorRegistered || shakeSensorRegistered) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            densityDpi = displayMetrics.densityDpi;
        }

    }

    /**
     * Order matters: windowManager is assigned before addTrashView reads it, the trash and
     * coordinator come before the bubble, and displayMetrics and the projection manager exist
     * before any trigger can be delivered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PrefsHelper.putBoolean(this, "ServiceRunning", true);

        if(PrefsHelper.getBoolean(this, "ShowNotify", PrefKeys.DEFAULT_SHOW_NOTIFY)) {
            showForegroundNotification();


        }

        //Window Manager

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // The bubble starts 60 px from the left and 20 px from the top and does not stick to the
        // screen edge.
        if(PrefsHelper.getBoolean(this, "IconCapture", PrefKeys.DEFAULT_ICON_CAPTURE)) {
            addTrashView();

            bubbleLayout = (BubbleLayout) inflater.inflate(R.layout.bubble_layout, null);
            bubbleLayout.setOnBubbleClickListener(bubbleLayout -> onBubbleClicked(bubbleLayout));
            bubbleLayout.setShouldStickToWall(false);
            addBubbleLayout(bubbleLayout, 60, 20);
            bubbleAdded = true;
        }



         displayMetrics = new DisplayMetrics();

         windowManager.getDefaultDisplay().getMetrics(displayMetrics);

         densityDpi = displayMetrics.densityDpi;

         mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Each sensor is registered only when its preference is on, and its flag tells onDestroy
        // what to unregister.
        if(PrefsHelper.getBoolean(this, "WaveCapture", PrefKeys.DEFAULT_WAVE_CAPTURE)) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            registerProximitySensor();
            proximitySensorRegistered = true;
        }

        if(PrefsHelper.getBoolean(this, "ShakeCapture", PrefKeys.DEFAULT_SHAKE_CAPTURE)) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            registerShakeSensor();
            shakeSensorRegistered = true;

        }

        // Clears the flag saved after a capture with flash notify, then shows the flash overlay
        // once.
        if(PrefsHelper.getBoolean(this, "ShouldFlash", PrefKeys.DEFAULT_SHOULD_FLASH)){
            PrefsHelper.putBoolean(this, "ShouldFlash", false);
            FrameLayout flashView = (FrameLayout) inflater.inflate(R.layout.flash_layout, null);

            addFlashView(flashView);
        }

        // Loads the capture settings used by the save methods; they are not read again while the
        // service runs.
        this.autoSave = PrefsHelper.getBoolean(this, "AutoSave", PrefKeys.DEFAULT_AUTO_SAVE);
        this.imageFormat = PrefsHelper.getInt(this, "Format", PrefKeys.DEFAULT_FORMAT);
        this.toastNotify =   PrefsHelper.getBoolean(this, "ToastNotify", PrefKeys.DEFAULT_TOAST_NOTIFY);
        this.vibrateNotify =   PrefsHelper.getBoolean(this, "VibrateNotify", PrefKeys.DEFAULT_VIBRATE_NOTIFY);
        this.soundNotify =   PrefsHelper.getBoolean(this, "SoundNotify", PrefKeys.DEFAULT_SOUND_NOTIFY);
        this.flashNotify =   PrefsHelper.getBoolean(this, "FlashNotify", PrefKeys.DEFAULT_FLASH_NOTIFY);
        this.editAfter =   PrefsHelper.getBoolean(this, "EditAfter", PrefKeys.DEFAULT_EDIT_AFTER);
        this.cutStatus=   PrefsHelper.getBoolean(this, "CutStatus", PrefKeys.DEFAULT_CUT_STATUS);
        this.cutNavigation=   PrefsHelper.getBoolean(this, "CutNavigation", PrefKeys.DEFAULT_CUT_NAVIGATION);



        // Listens for in-app "message" broadcasts carrying a new permission result.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                screenshotReceiver, new IntentFilter("message"));
    }

    /**
     * Adds a full-screen translucent overlay and removes it 120 ms later as a visual flash. When
     * adding fails, a toast reports the missing draw-over-apps permission.
     */
    private void addFlashView(final FrameLayout flashView) {
            try {
                WindowManager.LayoutParams params;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                } else {
                    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }

                    params.gravity = Gravity.START | Gravity.TOP;
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

                this.windowManager.addView(flashView, params);
                new Handler().postDelayed(() -> dismissFlashView(flashView), 120);

            }catch (Exception e){
                Toast.makeText(this, "No permission to draw over other apps", Toast.LENGTH_SHORT).show();
            }
    }

    private void dismissFlashView(View flashView){
        removeViewFromWindow(flashView);

    }

    /**
     * Exceptions from removeView, such as a view that is not attached, are logged and ignored.
     */
    private void removeViewFromWindow(View v) {
        try {
            if (this.windowManager != null) {
                this.windowManager.removeView(v);
            }
        } catch (Exception e) {
            Log.e("ss", "error");
        }
    }

    /**
     * Builds the ongoing notification that opens MainActivity. Below Android O the channel id
     * stays empty. FLAG_IMMUTABLE is added above Android R. The same id 1 is used for notify and
     * startForeground, so a single notification is shown. Above TIRAMISU the media projection
     * service type is passed to startForeground. Any exception is printed and the service keeps
     * running.
     */
    private void showForegroundNotification() {
       try{
           String NOTIFICATION_CHANNEL_ID = "";
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               NOTIFICATION_CHANNEL_ID = createNotificationChannel();

           }

           NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
           builder.setSmallIcon(R.drawable.ic_camera_2).setContentTitle(getString(R.string.service_is_running)).setContentText(getString(R.string.touch_to_open));
           int flags =  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;
           if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
               flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
           }
           builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags));
           NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

           // From 13 on, without notification permission the method returns before
           // startForeground, so the service then runs without foreground status.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
               return;
           }

           Notification notification  = builder.build();

           if (notificationManager != null) {
               notificationManager.notify(1, notification);
           }

           if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
               startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
           } else {
               startForeground(1, notification);
           }

       }catch (Exception e){
           e.printStackTrace();
       }

    }

    /**
     * Creates the channel with IMPORTANCE_NONE and returns its id for the builder.
     */
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "my_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Proximity uses the normal delivery rate; the accelerometer below uses the faster game rate
     * for shake timing.
     */
    private void registerProximitySensor() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void registerShakeSensor() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters only the accelerometer, leaving a proximity registration in place.
     */
    private void unregisterShakeSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    private void unregisterProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        }
    }

    /**
     * A proximity reading below the sensor's maximum range counts as a hand near the sensor.
     * Proximity and shake triggers are ignored while the "IsEditing" preference is true, and on
     * API levels above TIRAMISU they open TransActivity2 instead of capturing. Exceptions are
     * logged and dropped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];
                if (distance < event.sensor.getMaximumRange()) {
                    if(!PrefsHelper.getBoolean(this, "IsEditing", PrefKeys.DEFAULT_IS_EDITING)){
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                            Intent intent = new Intent(this, TransActivity2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }else{
                            requestArgbCapture();
                        }
                    }
                }
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                handleShake(event);
            }
        }catch (Exception e){
            Log.e("MyService", "error");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only readings whose component sum moves by more than 8 from the last accepted reading count
     * as spikes. Example: from the reset state a sum of 9.8 gives delta 9.8, starts the burst and
     * sets count 1. A next sum of -0.5 within 250 ms gives delta 10.3 and count 2, and if under
     * 500 ms since the first spike a capture is triggered and the state is reset. A spike 250 ms
     * or more after the previous one resets the state instead.
     */
    private void handleShake(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float delta = Math.abs(x + y + z - lastShakeX - lastShakeY - lastShakeZ);
        if (delta > 8) {
            long now = System.currentTimeMillis();
            if (shakeFirstTime == 0) {
                shakeFirstTime = now;
                lastShakeTime = now;

            }
            if(now - lastShakeTime < 250){
                lastShakeTime = now;
                shakeCount++;
                lastShakeX = x;
                lastShakeY = y;
                lastShakeZ = z;

                // When this check fails the method returns without a reset, so the burst keeps its
                // start time until a 250 ms gap resets it.
                if (shakeCount >= 2 && (now - shakeFirstTime < 500)) {
                  Log.e("ss", "shake");
                   if(!PrefsHelper.getBoolean(this, "IsEditing", PrefKeys.DEFAULT_IS_EDITING)){
                       if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                           Intent intent = new Intent(this, TransActivity2.class);
                           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           startActivity(intent);
                       }else{
                           requestArgbCapture();
                       }
                   }
                } else {
                    // keep counting until the shake completes
                    return;
                }
            }
            resetShakeState();
        }
    }

    /**
     * Returns every shake field to its starting value, so the next spike is measured against a
     * zero reading.
     */
    private void resetShakeState() {
        shakeFirstTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastShakeX = 0;
        lastShakeY = 0;
        lastShakeZ = 0;
    }


    /**
     * A sticky restart can deliver a null intent; the resulting exception is caught and the
     * previous permission result is kept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get MediaProjection
        try {
            resultCode = intent.getIntExtra("result_code", -1);
            resultData = intent.getParcelableExtra("result_data");
        }catch (Exception e){
            Log.e("service", "null intent");
        }

        return START_STICKY ;


    }

    /**
     * Stores the new permission result and starts the ARGB chain directly, with no API level
     * check.
     */
    private final BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            resultCode = intent.getIntExtra("result_code", -1);
            resultData = intent.getParcelableExtra("result_data");

            requestArgbCapture();

        }
    };

    /**
     * Requests a stop, marks the service as not running, and notifies in-app listeners with a
     * local "stop_service" broadcast.
     */
    public void stopService(){
        try {
            stopSelf();
            PrefsHelper.putBoolean(this, "ServiceRunning", false);
            Intent stopIntent = new Intent("stop_service");

            LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the service as not running, removes the overlays on the main thread, unregisters
     * sensors and the receiver, and releases the sound player. An exception skips the remaining
     * steps, and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try{

            Log.e("sdsd", "heres");

            PrefsHelper.putBoolean(this, "ServiceRunning", false);
            if (bubbleAdded) {
                removeBubbleOnMainThread();
            }

            if (proximitySensorRegistered) {
                unregisterProximitySensor();
            }
            if (shakeSensorRegistered) {
                unregisterShakeSensor();
            }

            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenshotReceiver);
            if (sound != null) sound.release();

        }catch (Exception e){
            Log.e("UnlockService", "Receiver not register");

        }

        super.onDestroy();
    }

    /**
     * Posts the removal to the main looper so it runs on the UI thread like the adds did.
     */
    private void removeBubbleOnMainThread() {
        new Handler(Looper.getMainLooper()).post(() -> removeViews());
    }

    /**
     * Removes whichever of the two overlays was created.
     */
    private void removeViews() {
        if (bubbleLayout != null) {
            getWindowManager().removeView(bubbleLayout);

        }
        if (trashLayout != null) {
            getWindowManager().removeView(trashLayout);
        }
    }


}
