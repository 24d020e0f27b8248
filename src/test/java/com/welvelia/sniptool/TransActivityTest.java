/*
 * Checks TransActivity's single capture after the consent screen answers. setUp points the
 * "Storage" preference at a temporary folder, sets ScreenStandIn.frame to a bitmap of display
 * size, grants storage write permission and builds the activity, which asks for consent with
 * startActivityForResult. Each test answers that request through answerConsent, then checks the
 * saved file or the toast and that the activity finishes. A granted answer must give one PNG whose
 * width matches the display even when the frame is wider; a refused one must show the user_cancel
 * text.
 */
package com.welvelia.sniptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenStandIn.Projections.class, ScreenStandIn.Projection.class, ScreenStandIn.Frame.class})
public class TransActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Built fresh in setUp for each test, already past onCreate, onStart and onResume.
    private TransActivity activity;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Storage", folder.getRoot().getPath()).commit();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenStandIn.frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // Granted before the activity is built, because setup() runs its lifecycle at once.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(TransActivity.class).setup().get();
    }

    private void answerConsent(int resultCode) {
        // Fails with a null pointer if the activity has not asked for a result, so each test
        // relies on setUp having started the consent request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                resultCode, new Intent());
        // Running a second of main looper work lets the capture and save finish before the folder
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void grantedConsentSavesOneCapture() {
        answerConsent(Activity.RESULT_OK);

        String[] files = folder.getRoot().list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".png"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowPaddingIsCutFromTheCapture() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Eight pixels of row padding; the saved file must keep only the display's width.
        ScreenStandIn.frame = Bitmap.createBitmap(metrics.widthPixels + 8, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        answerConsent(Activity.RESULT_OK);

        File saved = folder.getRoot().listFiles()[0];
        assertEquals(metrics.widthPixels, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void refusedConsentShowsUserCancel() {
        answerConsent(Activity.RESULT_CANCELED);

        // Reads the latest toast shown in this test, which must be the refusal text.
        assertEquals(activity.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
