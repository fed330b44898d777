/*
 * Inflates the success layout and wires its Next button. Next does not go back to an existing
 * screen: it starts ActivationActivity afresh in a cleared task.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solmetor.app.proxy.standalone.ActivationActivity;
import com.solmetor.app.proxy.standalone.R;

/**
 * Tells the user that the activation succeeded. "Next" starts ActivationActivity again, whose device
 * check now passes and leads on to the login.
 */
public class ActivationSuccessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false the fragment manager adds the view to container itself; passing
        // true would add it twice.
        View v = inflater.inflate(R.layout.fragment_activation_success, container, false);
        v.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivationActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity of the task before the
                // new ActivationActivity starts, so Back cannot return to the activation screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The host activity is finished explicitly as well.
                getActivity().finish();
            }
        });
        return v;
    }
}
