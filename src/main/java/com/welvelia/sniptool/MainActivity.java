/*
 * The launcher screen. Its toggle starts the capture service by asking for screen-capture
 * consent through TransActivity2, whose local "message" broadcast carries the grant on to
 * SnipService, or stops the service. Below it are the capture settings, each stored through
 * PrefHelper under the name SnipService and TransActivity read, and a button that opens the
 * screenshots browser.
 */
package com.welvelia.sniptool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Setting names in the order of the setting_labels array, with their defaults.
     */
    private static final String[] SETTINGS = {"IconCapture", "ShowNotify", "WaveCapture", "ShakeCapture",
            "AutoSave", "ToastNotify", "VibrateNotify", "SoundNotify", "FlashNotify", "EditAfter",
            "CutStatus", "CutNavigation"};
    private static final boolean[] DEFAULTS = {IntentKeys.DEFAULT_ICON_CAPTURE, IntentKeys.DEFAULT_SHOW_NOTIFY,
            IntentKeys.DEFAULT_WAVE_CAPTURE, IntentKeys.DEFAULT_SHAKE_CAPTURE, IntentKeys.DEFAULT_AUTO_SAVE,
            IntentKeys.DEFAULT_TOAST_NOTIFY, IntentKeys.DEFAULT_VIBRATE_NOTIFY, IntentKeys.DEFAULT_SOUND_NOTIFY,
            IntentKeys.DEFAULT_FLASH_NOTIFY, IntentKeys.DEFAULT_EDIT_AFTER, IntentKeys.DEFAULT_CUT_STATUS,
            IntentKeys.DEFAULT_CUT_NAVIGATION};

    private SwitchCompat serviceSwitch;

    /**
     * Receives the consent grant from TransActivity2 and starts the service with it.
     */
    private final BroadcastReceiver grantReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(MainActivity.this, SnipService.class);
            service.putExtra("result_code", intent.getIntExtra("result_code", -1));
            service.putExtra("result_data", (Intent) intent.getParcelableExtra("result_data"));
            startService(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(grantReceiver, new IntentFilter("message"));

        serviceSwitch = findViewById(R.id.service_switch);
        serviceSwitch.setOnClickListener(v -> {
            if (serviceSwitch.isChecked()) startActivity(new Intent(this, TransActivity2.class));
            else stopService(new Intent(this, SnipService.class));
        });
        findViewById(R.id.screenshots_btn).setOnClickListener(v ->
                startActivity(new Intent(this, ScreenshotsActivity.class)));

        LinearLayout settingsLayout = findViewById(R.id.settings_layout);
        String[] labels = getResources().getStringArray(R.array.setting_labels);
        for (int i = 0; i < SETTINGS.length; i++) {
            final String key = SETTINGS[i];
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(labels[i]);
            checkBox.setChecked(PrefHelper.getBoolean(this, key, DEFAULTS[i]));
            checkBox.setOnCheckedChangeListener((CompoundButton button, boolean checked) ->
                    PrefHelper.putBoolean(this, key, checked));
            settingsLayout.addView(checkBox);
        }

        // the radio buttons stand in Format's order: 0 PNG, 1 JPEG, 2 WEBP
        RadioGroup formatGroup = findViewById(R.id.format_group);
        ((RadioButton) formatGroup.getChildAt(PrefHelper.getInt(this, "Format", IntentKeys.DEFAULT_FORMAT))).setChecked(true);
        formatGroup.setOnCheckedChangeListener((group, checkedId) ->
                PrefHelper.putInt(this, "Format", group.indexOfChild(group.findViewById(checkedId))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        serviceSwitch.setChecked(PrefHelper.getBoolean(this, "ServiceRunning", false));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(grantReceiver);
        super.onDestroy();
    }
}
