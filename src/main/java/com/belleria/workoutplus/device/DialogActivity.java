/*
 * Hosts a dialog inside its own activity so it can be shown over any screen, as with the
 * firmware-update prompt that DeviceUtility starts. The int extra under INTENT_KEY_TYPE selects
 * the dialog; only the firmware-update type builds one, and any other value shows nothing. Both
 * buttons finish the activity, and OK first opens TrainerFirmwareActivity.
 */
package com.belleria.workoutplus.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belleria.workoutplus.R;

//以Activity顯示Dialog, 可在任何畫面呈現, 例如：韌體更新提示
public class DialogActivity extends AppCompatActivity {

    //Intent參數key
    public final static String INTENT_KEY_TYPE = "Type";

    //不同Dialog常數
    public final static int DIALOG_TYPE_TRAINER_FIRMWARE_UPDATE = 190222;

    //記住Dialog, 以便之後dismiss
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Intent使用
        Intent intent = getIntent();
        // A missing extra reads as 0, which matches no dialog type.
        int type = intent.getIntExtra(INTENT_KEY_TYPE, 0);
        //韌體更新
        if(type == DIALOG_TYPE_TRAINER_FIRMWARE_UPDATE) {
            //建立Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Dialog_Title_New_Firmware_Available); //標題
            builder.setMessage(R.string.Dialog_Message_New_Firmware_Available);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //設定取消的動作
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //關閉提示
                    finish();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { //設定確定動作
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //開啟訓練器韌體更新頁
                    startActivity(new Intent(DialogActivity.this, TrainerFirmwareActivity.class));
                    finish();
                }
            });
            mDialog = builder.create();
            // Back presses and outside touches cannot close it, so the activity ends through one
            // of the two buttons.
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismissing here keeps a still-showing dialog from outliving its activity; any
            // exception from this is ignored so super.onDestroy still runs.
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = null;
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
