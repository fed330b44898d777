/*
 * Runs the activation entry screen. It first requests READ_PHONE_STATE when it is missing. It then
 * either forwards to LoginActivity, when ActivationDeviceCheckHelper reports a host and a passed
 * device check, or shows ActivationFragment. A denied permission request is asked again while the
 * system says a rationale should be shown. Barcode results from the zxing integration are written
 * into the fragment's activation code field, and a key that the field does not keep is rejected
 * with a toast. onActivityResult finds the fragment by "activation_fragment_tag", so it must be
 * the same tag used when the fragment is added.
 */
package com.solmetor.app.proxy.standalone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solmetor.app.proxy.standalone.activation.ActivationFragment;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.zendazo.lib_activation.ActivationDeviceCheckHelper;

import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.PermissionHelper;

/**
 * Activity for Activation process
 *
 */
public class ActivationActivity extends AppCompatActivity {


    private static final String TAG = "Activation";
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own permission
     * request.
     */
    private static final int PERMISSION_PHONE_STATE=666;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // disable the night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Applies the night-mode setting above to this activity, which already exists.
        getDelegate().applyDayNight();

        // Only READ_PHONE_STATE is asked about, so the code treats the first entry of a non-null
        // result as that permission.
        String [] perm=PermissionHelper.getMissingPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE});
        // The request is skipped when FlavorConfig's hardware check returns true.
        if ((FlavorConfig.isFleetboardHardware()==false)&&(perm!=null)){
            if (Manifest.permission.READ_PHONE_STATE.equals(perm[0])){
                PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},PERMISSION_PHONE_STATE);
            }
        }


        PreferenceManager.getDefaultSharedPreferences(this);


        // A device that is already activated skips the activation UI entirely.
        if (ActivationDeviceCheckHelper.hasHostAndDeviceCheckIsOk(this)){
            //we do have an host: continue to login

            //login activity
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Passes on the launch extras so that LoginActivity sees what this activity was
            // started with.
            if ((getIntent()!=null)&&(getIntent().getExtras()!=null)){
                intent.putExtras(getIntent().getExtras());
            }
            // CLEAR_TASK together with NEW_TASK starts login in a fresh task and drops this one,
            // so Back does not return to activation. finish() and return keep the fragment setup
            // below from running.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
            return;
        }
        // The orientation is forced only on the path that shows the activation UI.
        Common.forceOrientation(this);

        // activation fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new ActivationFragment(), "activation_fragment_tag")
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // process the result
        if (requestCode == PERMISSION_PHONE_STATE)
        {
            // the result arrays are empty if the request was cancelled
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED))
            {
                // Asks again after a denial, unless the user chose not to be asked again. An
                // empty result array (a cancelled request) is not asked again.
                if ((FlavorConfig.isFleetboardHardware()==false)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                    // Asks again with the same request code, so the result comes back to this
                    // method. It stops once the user has chosen not to be asked again.
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},PERMISSION_PHONE_STATE);
                }
            }

        }
        return;

    }

    /** onActivityResult() of the zxing library - invoked after scanning a barcode **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reads the scanned text from the zxing result for this request.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String key=scanResult.getContents();

        // set the text of the activation code field
        ActivationFragment fragment = (ActivationFragment) getSupportFragmentManager().findFragmentByTag("activation_fragment_tag");
        if(fragment!=null) {
            // Puts the scanned key into the fragment's activation code field.
            fragment.editTextActivationCode.setText(key, null);
            // If the field's text differs from the key after setting it, the key is treated as not
            // valid.
            if (fragment.editTextActivationCode.getText().toString().equals(key)==false){
                //invalid -> show invalid key message
                Toast.makeText(this,getResources().getString(com.solmetor.lib_string_res.R.string.key_not_valid),Toast.LENGTH_LONG).show();
                // Clears the field so that no altered key is left in it.
                fragment.editTextActivationCode.setText("", null);
            }
        }
        // The base class still receives the result after the field has been handled.
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
