package com.solmetor.app.proxy.standalone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Closes the app: it stops ProxyService through its kill broadcast and, when the user confirms,
 * finishes every activity of the app.
 */
public class ClosingDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(eu.ralvara.app.R.layout.activity_closing_dialog);
        setFinishOnTouchOutside(false);

        closeApp(this);

        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });
    }

    /**
     * Sends the kill broadcast to this app only, which stops ProxyService and its runtime.
     */
    static void closeApp(AppCompatActivity activity) {
        Intent kill = new Intent("com.zendazo.action.kill");
        kill.setPackage(activity.getPackageName());
        activity.sendBroadcast(kill);
    }
}
