/*
 * Asks the user for screen-capture permission through the system MediaProjection consent screen
 * and passes the answer on through a local broadcast. onCreate launches the consent screen with
 * request code 1. If that launch throws, a dialog explains the problem, and its OK button closes
 * the activity. onActivityResult either shows a cancel toast or broadcasts the grant, and then
 * finishes, so the activity lives for one request only.
 */
package com.welvelia.sniptool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

public class TransActivity2 extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_activity);
        ButterKnife.bind(this);
        MediaProjectionManager mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // Request code 1 must match the check in onActivityResult, or the answer is dropped.
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 1);
        } catch (Exception ignored) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Can't start MediaProjectionPermissionActivity");
                builder.setMessage("In this app, we are using MediaProjectionManager to capture screen. But your device does not seem to have MediaProjectionManager. We are so sorry about that.");
                // Closing the dialog is the only way out on this path, since no result will
                // arrive.
                builder.setPositiveButton(this.getString(R.string.dialog_ok), (dialog, which) -> {
                    onDialogOkClick(dialog, which);
                });
                builder.create().show();
            } catch (Exception ex) {
                Log.e("error", "error");
            }
        }
    }

    private void onDialogOkClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored and the activity stays open.
        if (requestCode == 1) { //REQUEST_MEDIA_PROJECTION
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, getString(R.string.user_cancel), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Only in-process receivers registered with LocalBroadcastManager for action
                // "message" get this, and result_code is always RESULT_OK here.
                Intent intent = new Intent("message");
                intent.putExtra("result_code", resultCode);
                intent.putExtra("result_data",data);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            }
        }
    }
}
