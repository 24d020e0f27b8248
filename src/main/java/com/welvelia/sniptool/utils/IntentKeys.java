/*
 * Intent extra names and the default of each setting that SnipService and the screens read
 * through PrefHelper.
 */
package com.welvelia.sniptool.utils;

import android.os.Environment;

public class IntentKeys {
    // the image path handed to EditActivity, and whether it comes straight from a capture
    public static final String EXTRA_PATH = "extra_path";
    public static final String EXTRA_FROM_CAPTURE = "extra_from_capture";

    public static final boolean DEFAULT_ICON_CAPTURE = true;
    public static final boolean DEFAULT_SHOW_NOTIFY = true;
    public static final boolean DEFAULT_WAVE_CAPTURE = false;
    public static final boolean DEFAULT_SHAKE_CAPTURE = false;
    public static final boolean DEFAULT_SHOULD_FLASH = false;
    public static final boolean DEFAULT_AUTO_SAVE = true;
    // 0 PNG, 1 JPEG, 2 WEBP
    public static final int DEFAULT_FORMAT = 0;
    public static final boolean DEFAULT_TOAST_NOTIFY = true;
    public static final boolean DEFAULT_VIBRATE_NOTIFY = false;
    public static final boolean DEFAULT_SOUND_NOTIFY = false;
    public static final boolean DEFAULT_FLASH_NOTIFY = false;
    public static final boolean DEFAULT_EDIT_AFTER = false;
    public static final boolean DEFAULT_CUT_STATUS = false;
    public static final boolean DEFAULT_CUT_NAVIGATION = false;
    public static final boolean DEFAULT_IS_EDITING = false;
    public static final int DEFAULT_LAST_X = 0;
    public static final int DEFAULT_LAST_Y = 0;
    public static final String DEFAULT_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SnipTool";
}
