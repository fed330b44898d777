/*
 * Debug screen that sends a debug REST-macro request to the connected service, once per call of
 * sendRestRequest or repeatedly while cyclic sending is on. startCyclicSending toggles a
 * self-reposting Runnable on a Handler and keeps the button's old label as its on/off flag;
 * onDestroy removes any pending run.
 */
package com.solmetor.app.proxy.standalone;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class RestActivity
        extends ServiceConnectedActivity {

    private TextView mTxtMsgsSent = null;
    private Button mBtnCyclicRestTest = null;
    /**
     * Counts only cyclic sends; single sends through sendRestRequest don't touch it, and it is
     * never reset, so a restarted cycle continues the count.
     */
    int mCntSentMsgs = 0;

    /**
     * Built during activity construction on the main thread, so the runnable runs on the UI thread
     * and may update the TextView.
     */
    private Handler handler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            sendRestRequest(null);
            mCntSentMsgs++;
            mTxtMsgsSent.setText("Cyclic messages sent: " + Integer.toString(mCntSentMsgs));
            // Reposting itself keeps the loop going every 5 seconds until removeCallbacks takes it
            // out of the queue.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest);

        mTxtMsgsSent = findViewById(R.id.txtMsgsSent);
        mBtnCyclicRestTest = findViewById(R.id.btnCyclicRestTest);
    }

    @Override
    protected void onDestroy() {
        // Without this the runnable would keep firing and sending after the activity is gone.
        handler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    public void sendRestRequest(View v)
    {
        DriverAction da = new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEBUG_REQUEST_REST_MACRO, null, "", "");
        sendMessage(MessageHelper.createMessage(da));
    }

    /**
     * Doubles as the running flag: null means stopped, non-null means a cycle is queued.
     */
    private CharSequence mCylicTestBtnOldText = null;
    /**
     * Cyclic repeat of sending a REST request
     */
    public void startCyclicSending(View v)
    {
        if (mCylicTestBtnOldText == null)
        {
            handler.post(mRunnable);
            mCylicTestBtnOldText = mBtnCyclicRestTest.getText();
            mBtnCyclicRestTest.setText("Stop Cyclic REST test");
        } else {
            handler.removeCallbacks(mRunnable);
            mBtnCyclicRestTest.setText(mCylicTestBtnOldText);
            mCylicTestBtnOldText = null;
        }
    }
}
