/*
 * Shows the cool-unit readings of one temperature asset passed to newInstance and keeps them in
 * step with each TemperaturesEvent. Each event looks the asset up again by its asset id and
 * replaces the stored copy, so updateUI draws the latest values. When no asset was given, or an
 * event no longer contains it, the listener set with setTemperatureGoneListener is called instead;
 * if none is set, nothing happens. The listener has to be set before onResume to hear about a
 * missing asset at start.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Details of a temperature asset's cool unit on phones (tablets show them as a dialog in
 * TemperaturesFragment): ambient temperature, power and run mode, operating hours. Each
 * TemperaturesEvent refreshes them; when the asset is no longer among the temperatures, or there is
 * none, the listener is told it is gone.
 */
public class TemperatureDetailsFragment extends EventBusFragment {

    /**
     * Implemented by the host so it can react once the asset has disappeared from the
     * temperatures.
     */
    public interface OnTemperatureAssetGoneListener {
        void onTempsGone();
    }

    private TemperatureAsset mAsset;
    private OnTemperatureAssetGoneListener mGoneListener;
    private View mView;

    public static TemperatureDetailsFragment newInstance(TemperatureAsset asset) {
        TemperatureDetailsFragment f = new TemperatureDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("asset", asset);
        f.setArguments(args);
        return f;
    }

    public void setTemperatureGoneListener(OnTemperatureAssetGoneListener listener) {
        mGoneListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAsset = (TemperatureAsset) (getArguments() != null ? getArguments().getSerializable("asset") : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_temperature_details, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no asset in the arguments nothing can be drawn, so the host is told at once.
        if (mAsset == null) {
            if (mGoneListener != null)
                mGoneListener.onTempsGone();
            return;
        }
        updateUI();
    }

    public void onEventMainThread(TemperaturesEvent event) {
        Temperatures temps = event.getTemperatures();
        TemperatureAsset found = null;
        // An event with no temperatures or no asset list leaves found null and so counts as the
        // asset being gone.
        if (temps != null && temps.getAssets() != null && mAsset != null) {
            for (TemperatureAsset a : temps.getAssets()) {
                // Assets are matched by asset id. There is no break, so when several entries share
                // the id the last one wins, and if mAsset has no id it never matches.
                if (a != null && a.getAssetId() != null && a.getAssetId().equals(mAsset.getAssetId()))
                    found = a;
            }
        }
        if (found == null) {
            if (mGoneListener != null)
                mGoneListener.onTempsGone();
            return;
        }
        // Keeping the fresh copy also lets the next onResume redraw the latest values.
        mAsset = found;
        updateUI();
    }

    private void updateUI() {
        if (mView == null || mAsset == null)
            return;
        // The separate positive and negative patterns force a sign and one decimal, rounded half
        // up. For example, 3.25 gives +3.3 °C and -12 gives -12.0 °C.
        DecimalFormat df = new DecimalFormat("+0.0 °C;-0.0 °C");
        df.setRoundingMode(RoundingMode.HALF_UP);
        setText(R.id.title, getString(com.solmetor.lib_string_res.R.string.temperatures_details_title) + " " + mAsset.getDisplayName());
        setText(R.id.ambient_temperature, mAsset.getAmbientTemperature() != null ? df.format(mAsset.getAmbientTemperature()) : "-");
        // A tri-state value: true shows electric, false shows diesel and null shows -; run mode
        // below follows the same scheme.
        Boolean pwrElec = mAsset.getPowerElectric();
        setText(R.id.pwrmode, pwrElec != null ? getString(pwrElec ? com.solmetor.lib_string_res.R.string.temperatures_value_powermode_electric
                : com.solmetor.lib_string_res.R.string.temperatures_value_powermode_diesel) : "-");
        Boolean runCont = mAsset.getRunContinuous();
        setText(R.id.runmode, runCont != null ? getString(runCont ? com.solmetor.lib_string_res.R.string.temperatures_value_runmode_cont
                : com.solmetor.lib_string_res.R.string.temperatures_value_runmode_startstop) : "-");
        // Each duration is shown with its own toString, and a null duration as -.
        setText(R.id.hours_diesel, mAsset.getDurationDiesel() != null ? mAsset.getDurationDiesel().toString() : "-");
        setText(R.id.hours_total, mAsset.getDurationTotal() != null ? mAsset.getDurationTotal().toString() : "-");
        setText(R.id.hours_standby, mAsset.getDurationStandby() != null ? mAsset.getDurationStandby().toString() : "-");
    }

    /**
     * Called only from updateUI after its null check on mView. Each id passed must name a TextView
     * in the layout.
     */
    private void setText(int id, String text) {
        ((TextView) mView.findViewById(id)).setText(text);
    }
}
