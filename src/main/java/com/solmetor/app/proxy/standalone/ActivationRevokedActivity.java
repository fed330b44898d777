package com.solmetor.app.proxy.standalone;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Started when the activation of this device was revoked: it tells the user so and, on "OK" as on
 * Back, closes the app (service and activities).
 */
public class ActivationRevokedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_revoked_dialog);
        setFinishOnTouchOutside(false);
        // the revoked activation goes, so the next start asks for a new one
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("activation.hostid").commit();

        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeApp();
            }
        });
        // Back leaves the screen only as "OK" does: the app does not go on without its activation
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeApp();
            }
        });
    }

    private void closeApp() {
        ClosingDialogActivity.closeApp(this);
        finishAffinity();
    }
}
