/*
 * Shows the screenshot whose path arrives under IntentKeys.EXTRA_PATH. While it is open the
 * IsEditing preference is true, so SnipService's wave and shake triggers hold off.
 */
package com.welvelia.sniptool;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

public class EditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);
        PrefHelper.putBoolean(this, "IsEditing", true);
        String path = getIntent().getStringExtra(IntentKeys.EXTRA_PATH);
        ((ImageView) findViewById(R.id.image_view)).setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    protected void onDestroy() {
        PrefHelper.putBoolean(this, "IsEditing", false);
        super.onDestroy();
    }
}
