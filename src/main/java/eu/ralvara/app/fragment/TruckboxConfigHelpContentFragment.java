/*
 * Shows one help page whose title and text are chosen from the key passed to newInstance. getTitle
 * takes titles from the shared string library, and getText takes texts from the app's own
 * resources. A null or unknown key, including one missing because there are no arguments, falls
 * back to the generic documentation title and the tbc_help_text_none text.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;

/**
 * One help page of the truck box configuration, chosen by its key: "Temp", "D8", "TCO_DL", "FMS",
 * "Digin1_2" or "Digin3_4".
 */
public class TruckboxConfigHelpContentFragment extends Fragment {

    public static TruckboxConfigHelpContentFragment newInstance(String key) {
        TruckboxConfigHelpContentFragment f = new TruckboxConfigHelpContentFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truckbox_help_content, container, false);
        // Missing arguments give a null key, which both lookups treat as unknown.
        String key = getArguments() != null ? getArguments().getString("key") : null;
        ((TextView) view.findViewById(R.id.title)).setText(getTitle(key));
        ((TextView) view.findViewById(R.id.text)).setText(getText(key));
        return view;
    }

    /**
     * Keys are compared case-sensitively by calling equals on the literal, so a null key just
     * falls through to the default. For example, "Temp" gives devconfig_help_temp1_2, while "temp"
     * gives devconfig_button_docu.
     */
    static int getTitle(String key) {
        if ("Temp".equals(key)) return com.solmetor.lib_string_res.R.string.devconfig_help_temp1_2;
        if ("D8".equals(key)) return com.solmetor.lib_string_res.R.string.devcfg_tco_d8;
        if ("TCO_DL".equals(key)) return com.solmetor.lib_string_res.R.string.devcfg_tco_download;
        if ("FMS".equals(key)) return com.solmetor.lib_string_res.R.string.devcfg_fms;
        if ("Digin1_2".equals(key)) return com.solmetor.lib_string_res.R.string.devconfig_help_digin1_2;
        if ("Digin3_4".equals(key)) return com.solmetor.lib_string_res.R.string.devconfig_help_digin3_4;
        return com.solmetor.lib_string_res.R.string.devconfig_button_docu;
    }

    static int getText(String key) {
        if ("Temp".equals(key)) return R.string.tbc_help_text_temp;
        if ("D8".equals(key)) return R.string.tbc_help_text_d8;
        if ("TCO_DL".equals(key)) return R.string.tbc_help_text_tco_dl;
        if ("FMS".equals(key)) return R.string.tbc_help_text_fms;
        // The two digital-input keys share one text but keep separate titles.
        if ("Digin1_2".equals(key) || "Digin3_4".equals(key)) return R.string.tbc_help_text_digin;
        return R.string.tbc_help_text_none;
    }
}
