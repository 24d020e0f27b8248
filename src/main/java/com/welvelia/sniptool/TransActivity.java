/*
 * Takes a single screenshot and saves it. On start it reads the capture preferences, stops
 * SnipService and, on Android M and up, asks for permission to write storage before going on. Once
 * permission is granted, requestScreenCapture either rebuilds a MediaProjection from a consent
 * result kept in resultCode and resultData, or asks the user for consent; onActivityResult stores
 * that result and starts captureScreen. captureScreen mirrors the display into an ImageReader,
 * reads one frame after a delay, crops it according to the preferences, writes it to the storage
 * folder and gives the chosen notifications before finishing. onDestroy stops any open projection
 * and starts SnipService again.
 */
package com.welvelia.sniptool;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class TransActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Consent result from the screen-capture prompt. resultData stays null until the prompt
     * succeeds, and both values are saved in onSaveInstanceState so a recreated activity can build
     * a projection without asking again.
     */
    private int resultCode;
    private Intent resultData;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    /**
     * Density and pixel size of the default display, read once in onCreate. They size both the
     * ImageReader and the virtual display, so each frame matches the screen's pixel dimensions.
     */
    private int densityDpi;
    private DisplayMetrics metrics;

    /**
     * Output format code: 1 gives JPEG, 2 gives WEBP, and 0 or any other value falls back to PNG.
     * The same code picks both the compressor and the file extension.
     */
    private int format = 0;
    private boolean autoSave = true;
    private boolean toastNotify = true;
    private boolean vibrateNotify = false;
    private boolean soundNotify = false;
    private boolean flashNotify = false;
    private boolean editAfter = false;
    /**
     * When set, captureScreen crops off the region above the visible display frame (cutStatus) and
     * the navigation bar region (cutNavigation).
     */
    private boolean cutStatus = false;
    private boolean cutNavigation = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets back the consent result saved by onSaveInstanceState, which
        // lets requestScreenCapture skip the prompt.
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt("result_code");
            resultData = savedInstanceState.getParcelable("result_data");
        }
        setContentView(R.layout.trans_activity);
        ButterKnife.bind(this);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;

        // MediaProjection exists only from Lollipop on. Below that, projectionManager stays null
        // and requestScreenCapture and captureScreen do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // get preferences
        autoSave = PrefHelper.getBoolean(this, "AutoSave", IntentKeys.DEFAULT_AUTO_SAVE);
        format = PrefHelper.getInt(this, "Format", IntentKeys.DEFAULT_FORMAT);
        toastNotify = PrefHelper.getBoolean(this, "ToastNotify", IntentKeys.DEFAULT_TOAST_NOTIFY);
        vibrateNotify = PrefHelper.getBoolean(this, "VibrateNotify", IntentKeys.DEFAULT_VIBRATE_NOTIFY);
        soundNotify = PrefHelper.getBoolean(this, "SoundNotify", IntentKeys.DEFAULT_SOUND_NOTIFY);
        flashNotify = PrefHelper.getBoolean(this, "FlashNotify", IntentKeys.DEFAULT_FLASH_NOTIFY);
        editAfter = PrefHelper.getBoolean(this, "EditAfter", IntentKeys.DEFAULT_EDIT_AFTER);
        cutStatus = PrefHelper.getBoolean(this, "CutStatus", IntentKeys.DEFAULT_CUT_STATUS);
        cutNavigation = PrefHelper.getBoolean(this, "CutNavigation", IntentKeys.DEFAULT_CUT_NAVIGATION);

        // SnipService is stopped for the life of this activity and started again in onDestroy.
        stopService(new Intent(this, SnipService.class));

        // From M on, runtime permission to write storage is needed before capturing; the answer
        // arrives in onRequestPermissionsResult with request code 91.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requestScreenCapture();
        }
    }

    /**
     * Needs mediaProjection to be set. The ImageReader is RGBA_8888 at full screen size and holds
     * up to 2 images, and the auto-mirroring virtual display renders the screen into its surface.
     */
    private void captureScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ImageReader imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
            mediaProjection.createVirtualDisplay("screen-mirror", metrics.widthPixels, metrics.heightPixels, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            // The 300 ms delay gives the mirror time to deliver a frame. If none has arrived,
            // acquireLatestImage returns null, the next line throws, and the catch shows the error
            // dialog.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The projection is stopped first, so no more frames are mirrored; the frame
                    // is then taken from the reader.
                    stopProjection();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Image image = imageReader.acquireLatestImage();
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Buffer rows can be wider than the screen. Example: width 1080,
                            // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32
                            // bytes, so the bitmap is made 1080 + 32/4 = 1088 pixels wide to match
                            // the buffer layout that copyPixelsFromBuffer expects, then cut back
                            // to the screen's 1080.
                            int rowPadding = rowStride - pixelStride * metrics.widthPixels;
                            Bitmap bitmapWithPadding = Bitmap.createBitmap(metrics.widthPixels + rowPadding / pixelStride, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                            bitmapWithPadding.copyPixelsFromBuffer(buffer);
                            image.close();
                            imageReader.close();
                            Bitmap bitmap = Bitmap.createBitmap(bitmapWithPadding, 0, 0, metrics.widthPixels, metrics.heightPixels);
                            // The top of the visible display frame is taken as the height to cut
                            // from the top; with frame.top at 63, the bitmap loses its first 63
                            // rows.
                            if (cutStatus) {
                                Rect frame = new Rect();
                                TransActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                                int contentTop = frame.top;
                                bitmap = Bitmap.createBitmap(bitmap, 0, contentTop, bitmap.getWidth(), bitmap.getHeight() - contentTop);
                            }
                            // getNavigationBarHeight signals the bar's side by its sign. Positive
                            // means a bar on the right, so that many columns are cut from the
                            // right edge; negative means a bar at the bottom, so height + diff
                            // drops that many rows; 0 leaves the bitmap as it is.
                            if (cutNavigation) {
                                int diff = getNavigationBarHeight(TransActivity.this);
                                if (diff > 0) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - diff, bitmap.getHeight());
                                } else if (diff < 0) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() + diff);
                                }
                            }
                            // The name comes from the current time to the second, and the
                            // extension from format. Two captures in the same second therefore get
                            // the same path, and the second write replaces the first.
                            String name = buildFileName();
                            String path = buildOutputPath(name);
                            FileOutputStream fos = new FileOutputStream(path);
                            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                            if (format == 1) compressFormat = Bitmap.CompressFormat.JPEG;
                            else if (format == 2) compressFormat = Bitmap.CompressFormat.WEBP;
                            // Quality 100 is passed for every format; PNG, being lossless, ignores
                            // it.
                            bitmap.compress(compressFormat, 100, fos);
                            fos.close();
                            if (toastNotify) {
                                Toast t;
                                // With autoSave on, the toast includes the saved path; otherwise a
                                // message without it is shown.
                                if (autoSave)
                                    t = Toast.makeText(TransActivity.this, getString(R.string.toast_capture_success, path), Toast.LENGTH_SHORT);
                                else
                                    t = Toast.makeText(TransActivity.this, getString(R.string.toast_capture_success_2), Toast.LENGTH_SHORT);
                                t.show();
                            }
                            if (vibrateNotify) {
                                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                // Vibrates for 500 ms.
                                v.vibrate(500);
                            }
                            if (soundNotify) {
                                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                            }
                            if (flashNotify) {
                                // No flash is shown here; only a ShouldFlash flag is stored in
                                // preferences.
                                PrefHelper.putBoolean(TransActivity.this, "ShouldFlash", true);
                            }
                            // finish is called before the editor starts, so the editor opens as
                            // this activity ends; EXTRA_FROM_CAPTURE marks the launch as coming
                            // from a capture.
                            TransActivity.this.finish();
                            if (editAfter) {
                                Intent editIntent = new Intent(TransActivity.this, EditActivity.class);
                                editIntent.putExtra(IntentKeys.EXTRA_PATH, path);
                                editIntent.putExtra(IntentKeys.EXTRA_FROM_CAPTURE, true);
                                startActivity(editIntent);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading, cropping or writing lands here, including a
                        // missing frame or an unwritable folder.
                        Log.e("TransActivity", e.getMessage());
                        showErrorDialog();
                    }
                }
            }, 300);
        }
    }

    /**
     * Dialog to show error saving screenshots
     */
    private void showErrorDialog() {
        // The message names the configured storage folder, and the button's listener finishes the
        // activity. If showing fails, for example because the activity is no longer running, the
        // error is only logged.
        try {
            String folder = PrefHelper.getString(this, "Storage", IntentKeys.DEFAULT_STORAGE);
            AlertDialog.Builder builder = new AlertDialog.Builder(TransActivity.this);
            builder.setMessage(getString(R.string.error_msg, folder));
            builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TransActivity.this.finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e("TransActivity", "activity not running");
        }
    }

    /**
     * Shown when storage permission is denied. The listener paired with the perm_ok text finishes
     * the activity, while the one paired with perm_cancel asks for the permission again through
     * checkPermission, which leads back here on another denial.
     */
    private void showPermissionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.perm_title));
            builder.setMessage(getString(R.string.perm_msg_3));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.perm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.perm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e("TransActivity", "activity not running");

        }
    }

    /**
     * Reuses an existing projection, or builds one from a stored consent result, before capturing.
     * resultCode is nonzero only after a successful prompt, since RESULT_OK is -1. Without either,
     * it starts the consent prompt with request code 1 and returns, and onActivityResult continues
     * from there.
     */
    private void requestScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaProjection == null) {
                if (resultCode != 0 && resultData != null) {
                    createMediaProjection();
                } else {
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
                    return;
                }
            }
            captureScreen();
        }
    }

    /**
     * Stops and clears the projection only when one exists, so a second call, from captureScreen
     * and then onDestroy, does nothing.
     */
    private void stopProjection() {
        if (mediaProjection != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection.stop();
                mediaProjection = null;
                // When the StartX preference is false, the activity also finishes once more than
                // 2592000 seconds have passed since the millisecond time stored under GlideCount.
                if (!PrefHelper.getBoolean(this, "StartX", true)) {
                    Calendar cal = Calendar.getInstance();
                    long daySec = (cal.getTimeInMillis() - PrefHelper.getLong(this, "GlideCount", 0L))/1000;
                    if ( daySec > 2592000L) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Creates the storage folder if it is missing and returns folder/name plus an extension picked
     * from format. The mkdirs result is not checked, so a failure only shows when the file is
     * opened.
     */
    private String buildOutputPath(String name) {
        String folder = PrefHelper.getString(this, "Storage", IntentKeys.DEFAULT_STORAGE);
        File directory = new File(folder);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String extension = ".png";
        if (format == 1) extension = ".jpg";
        else if (format == 2) extension = ".webp";
        return directory.getAbsolutePath() + "/" + name + extension;
    }

    /**
     * Requests the permission with code 91 if it is not yet granted; otherwise goes straight on to
     * capture.
     */
    private void checkPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 91);
        } else {
            requestScreenCapture();
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the + 1. Fields are not zero-padded, so a time of
     * 9:05:07 ends the name with _9_5_7.
     */
    private String buildFileName() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "_" +
                (now.get(Calendar.MONTH) + 1) + "_" +
                now.get(Calendar.DAY_OF_MONTH) + "_" +
                now.get(Calendar.HOUR_OF_DAY) + "_" +
                now.get(Calendar.MINUTE) + "_" +
                now.get(Calendar.SECOND);
    }

    /**
     * Needs the consent result from the prompt; getMediaProjection turns it into the projection
     * that captureScreen uses.
     */
    private void createMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        }
    }

    /**
     * getSize gives the size available to the app, excluding system decoration such as the
     * navigation bar.
     */
    public Point getDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Compares the usable size with the real size. A narrower usable width means a bar on the
     * right and returns the positive width difference; a shorter usable height means a bar at the
     * bottom and returns the negative height difference. Example: usable 1080x1920 against real
     * 1080x2040 gives -120.
     */
    public int getNavigationBarHeight(Context context) {
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);
        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return realScreenSize.x - appUsableSize.x;
        }
        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return appUsableSize.y - realScreenSize.y;
        }
        // navigation bar is not present
        return 0;
    }

    /**
     * getRealSize gives the full display size, including system decoration.
     */
    public Point getRealDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the consent prompt, is handled here.
        if (requestCode != 1) {
            return;
        }
        // A refused or cancelled prompt ends the activity and shows a toast.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            finish();
            Toast.makeText(this, getString(R.string.user_cancel), Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeping the result lets onSaveInstanceState store it for reuse.
        this.resultCode = resultCode;
        this.resultData = data;
        createMediaProjection();
        captureScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any projection still open, for example when the activity ends before the delayed
        // capture has run, then starts SnipService again.
        stopProjection();
        ButterKnife.unbind(this);
        startService(new Intent(this, SnipService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 91:
                // An empty grantResults means the request was interrupted; it counts as a denial
                // and shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestScreenCapture();
                } else {
                    showPermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only after a successful prompt, so a restart before consent asks again.
        if (resultData != null) {
            outState.putInt("result_code", resultCode);
            outState.putParcelable("result_data", resultData);
        }
    }
}
