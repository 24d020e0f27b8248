/*
 * Drives SnipService under Robolectric through each capture trigger the tests reach (a tap on its
 * floating icon, a proximity wave and a shake) and checks the one file it writes. setUp points the
 * "Storage" preference at the rule's temporary folder and sets ScreenStandIn.frame to a bitmap the
 * size of the display; tests that need another frame size replace it before the capture. The
 * service is built by hand with create then startCommand, because Robolectric does not run started
 * services itself. saved() then runs the main looper's pending work and demands exactly one file.
 */
package com.welvelia.sniptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.welvelia.sniptool.utils.PrefHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenStandIn.Projections.class, ScreenStandIn.Projection.class, ScreenStandIn.Frame.class})
public class SnipServiceTest {

    // A new folder for each test, so the count of one in saved() covers only that test's captures.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application context;
    private DisplayMetrics metrics;
    // Set by startWaveService and read by wave; calling wave first would build an event with no
    // sensor.
    private Sensor proximity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service sees this path as soon as it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Storage", folder.getRoot().getPath()).commit();
        metrics = context.getResources().getDisplayMetrics();
        // The frame matches the display, so a saved image of display size shows nothing was scaled
        // or cropped wrongly.
        ScreenStandIn.frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    }

    // Carries the answer a consent screen would give: RESULT_OK plus an empty data intent, under
    // the extras the service is started with.
    private Intent grant() {
        return new Intent(context, SnipService.class).putExtra("result_code", Activity.RESULT_OK)
                .putExtra("result_data", new Intent());
    }

    private SnipService startService(Intent intent) {
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(SnipService.class, intent).create().startCommand(0, 1).get();
    }

    private File saved() {
        // The main looper is paused in Robolectric tests, so posted and delayed work up to one
        // second runs only here; anything scheduled later would not be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File[] files = folder.getRoot().listFiles();
        // Zero files and two or more files both fail here.
        assertEquals(1, files.length);
        return files[0];
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering it with the shadow SensorManager lets the service find a sensor of this
        // type.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void tapOnIconOfServiceStartedFromMainActivitySavesJpeg() throws Exception {
        PrefHelper.putInt(context, "Format", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SwitchCompat) main.findViewById(R.id.service_switch)).performClick();
        // Clicking the switch starts the consent screen; its intent is used to build
        // TransActivity2 as Android would.
        Intent consentScreen = shadowOf(main).getNextStartedActivity();
        TransActivity2 trans = Robolectric.buildActivity(TransActivity2.class, consentScreen).setup().get();
        shadowOf(trans).receiveResult(shadowOf(trans).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        // Lets the activity act on the granted result before the queued service intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        SnipService service = startService(shadowOf(main).getNextStartedService());

        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Takes the last view added to the window manager as the icon.
        View icon = windows.get(windows.size() - 1);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up at the same point (5,5), 50 ms apart, so the gesture is a tap rather than a
        // drag.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));

        File file = saved();
        assertTrue(file.getName().endsWith(".jpg"));
        BufferedImage image = ImageIO.read(file);
        // Only the height is checked against the display here.
        assertEquals(metrics.heightPixels, image.getHeight());
    }

    private SnipService startWaveService() {
        PrefHelper.putBoolean(context, "WaveCapture", true);
        proximity = addSensor(Sensor.TYPE_PROXIMITY);
        // The wave reading of 0 is below this range of 5, which proximity sensors report as near.
        shadowOf(proximity).setMaximumRange(5);
        return startService(grant());
    }

    private void wave(SnipService service) {
        // Calls the listener directly instead of going through SensorManager, so the event reaches
        // the service at once.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
    }

    @Test
    public void waveOverProximitySensorSavesPng() {
        wave(startWaveService());

        assertTrue(saved().getName().endsWith(".png"));
    }

    @Test
    public void rowPaddingIsCutFromTheCapture() throws Exception {
        // The frame is 8 pixels wider than the display, like a buffer with padded rows; if the
        // display is 320 wide the frame is 328 and the saved image must be 320.
        ScreenStandIn.frame = Bitmap.createBitmap(metrics.widthPixels + 8, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        wave(startWaveService());

        assertEquals(metrics.widthPixels, ImageIO.read(saved()).getWidth());
    }

    @Test
    public void waveCaptureAfterRotationHasTheNewSize() throws Exception {
        PrefHelper.putBoolean(context, "IconCapture", false);
        SnipService service = startWaveService();
        RuntimeEnvironment.setQualifiers("+land");
        // The service is told of the rotation as Android would; without this call it would keep
        // the old size.
        service.onConfigurationChanged(context.getResources().getConfiguration());
        DisplayMetrics turned = context.getResources().getDisplayMetrics();
        // Metrics read after the qualifier change have the landscape sizes, so the frame follows
        // the new orientation.
        ScreenStandIn.frame = Bitmap.createBitmap(turned.widthPixels, turned.heightPixels, Bitmap.Config.ARGB_8888);

        wave(service);

        BufferedImage image = ImageIO.read(saved());
        assertEquals(turned.widthPixels, image.getWidth());
        assertEquals(turned.heightPixels, image.getHeight());
    }

    @Test
    public void twoQuickShakesSaveOneCapture() {
        PrefHelper.putBoolean(context, "ShakeCapture", true);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SnipService service = startService(grant());

        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
        // Two opposite gravity readings back to back; saved() allows only one file, so the second
        // reading must not start a second capture.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, -9.8f}).build());

        assertTrue(saved().getName().endsWith(".png"));
    }
}
