/*
 * Robolectric test of the launcher screen. Ticking the third settings box stores WaveCapture as
 * true, checking the WEBP button stores Format 2, and the screenshots button starts
 * ScreenshotsActivity.
 */
package com.welvelia.sniptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.welvelia.sniptool.utils.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsSettingsAndOpensScreenshots() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout settings = activity.findViewById(R.id.settings_layout);
        // Index 2 is WaveCapture because the boxes follow SETTINGS order; it starts unticked
        // because its default is false.
        CheckBox wave = (CheckBox) settings.getChildAt(2);
        assertFalse(wave.isChecked());
        wave.performClick();
        assertEquals(true, PrefHelper.getBoolean(activity, "WaveCapture", false));

        RadioGroup formats = activity.findViewById(R.id.format_group);
        formats.check(R.id.format_webp);
        // 2 is the button's position in the group, which is what MainActivity stores, not the view
        // id.
        assertEquals(2, PrefHelper.getInt(activity, "Format", 0));

        activity.findViewById(R.id.screenshots_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenshotsActivity.class.getName(), next.getComponent().getClassName());
    }
}
