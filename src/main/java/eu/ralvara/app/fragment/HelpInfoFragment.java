/*
 * Builds a help and information screen for several app variants. A factory maps an app id and
 * flavor to an InfoAppType, and onCreateView uses that type to choose which introduction text,
 * buttons, update hints and contact details the inflated layout shows. The type and flavor are
 * also written into the fragment arguments, so a fragment recreated by the system can read them
 * back before it builds its views. Button clicks open dialogs built here or by other dialog
 * fragments, show HTML read from raw resources, open a PDF through PDFHelper, or launch an update
 * app by package name. The IApplication given to the factory lives in a static field shared by
 * every instance.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.app.IApplication;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.PDFHelper;
import eu.ralvara.app.helper.TelemetryUiHelper;
import eu.ralvara.app.helper.UpdateCheckHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Each view reference is looked up again in every onCreateView call, and the click listeners read
 * appType when they run rather than when they are registered, so appType must be settled before
 * any view is built.
 */
public class HelpInfoFragment extends Fragment
{
    /**
     * One constant per app variant. Every visibility and text choice in onCreateView branches on
     * these values, so a new constant falls into whatever else branch each check has, which is
     * mostly the CARGOFLEET_DRIVER behaviour.
     */
    public enum InfoAppType
    {
        CARGOFLEET_DRIVER,
        COMPANION,
        REMOTE_UPDATE,
        CONNECT,
        SERVICE,
        TYRE_CHANGE,
        SL_KOEGEL,
        COMPANION_KOEGEL,
        UPDATE_KOEGEL,
        DRIVER_LICENCE_CHECK
    }

    /**
     * Static, so the last newInstance call replaces it for every live instance. It is only read in
     * showDatsInfo, which falls back to the application singleton when it is null.
     */
    private static IApplication mApplication;

    /**
     * Null means the factory has not set it; onCreateView then restores it from the arguments or
     * falls back to CARGOFLEET_DRIVER.
     */
    private InfoAppType appType = null;
    private String appFlavor = null;

    /**
     * Bound in onCreateView from fragment_help; any of these can be null if the layout lacks the
     * id, which is why most uses are guarded.
     */
    LinearLayout content;
    LinearLayout update_app_hint;
    TextView update_app_hint_text;
    TextView introduction;
    LinearLayout btnEulaWrapper;
    Button btnEula;
    LinearLayout btnEulaConnectWrapper;
    Button btnEulaConnect;
    Button btnDats;
    TextView idem_app_versions;
    Button download_updater;
    Button btn_launch_updater;
    Button show_faq;
    LinearLayout tyre_change_help_wrapper;
    Button btn_steps_detailed;
    TextView tyre_change_help_supported_types;
    TextView contact_company, street_company, city_company, phone_number_company, phone_number_support, mail_adress_support;

    /**
     * Maps the two-letter app id plus flavor to a type. For example, "gw" with "tyrechange" gives
     * TYRE_CHANGE, "gw" with any other flavor gives SERVICE, and "ca" gives CONNECT whatever the
     * flavor. Unknown ids fall to the last branch.
     */
    public static HelpInfoFragment newInstance(String appId, String appFlavor, IApplication applicationInterface)
    {
        InfoAppType appType;
        // appId must not be null, since equals is called on it; appFlavor may be null because the
        // flavor checks call equals on the literal.
        if ( appId.equals("gw") )
            appType = "tyrechange".equals(appFlavor) ? InfoAppType.TYRE_CHANGE : InfoAppType.SERVICE;
        else if ( appId.equals("ru") )
            appType = "koegel".equals(appFlavor) ? InfoAppType.UPDATE_KOEGEL : InfoAppType.REMOTE_UPDATE;
        else if ( appId.equals("ca") )
            appType = InfoAppType.CONNECT;
        else if ( appId.equals("co") )
            appType = "koegel".equals(appFlavor) ? InfoAppType.COMPANION_KOEGEL : InfoAppType.COMPANION;
        else
            appType = "koegel".equals(appFlavor) ? InfoAppType.SL_KOEGEL : ( "fsk".equals(appFlavor) ? InfoAppType.DRIVER_LICENCE_CHECK : InfoAppType.CARGOFLEET_DRIVER );

        HelpInfoFragment f = new HelpInfoFragment();
        f.setAppType(appType);
        f.setAppFlavor(appFlavor);
        // Written to the static field, not the instance, so it survives the instance being
        // recreated but is lost if the process restarts.
        mApplication = applicationInterface;
        return f;
    }

    public void setAppFlavor(String appFlavor) {
        this.appFlavor = appFlavor;
    }

    public void setAppType(InfoAppType appType) {
        this.appType = appType;
    }

    /**
     * Runs on every return to the screen, so the drawer indicator and title are reapplied even
     * after another screen changed them.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (getActivity() instanceof ServiceConnectedActivity)
            ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
        // The final argument is true only for REMOTE_UPDATE, UPDATE_KOEGEL, SERVICE and CONNECT;
        // the other types pass false.
        if ( getActivity() instanceof AppCompatActivity )
            Common.updateActionbarTitle(getActivity(), R.string.nav_drawer_help, appType == InfoAppType.REMOTE_UPDATE || appType == InfoAppType.UPDATE_KOEGEL || appType == InfoAppType.SERVICE || appType == InfoAppType.CONNECT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores type and flavor as arguments, which the framework keeps across recreation. The type
     * is saved by its enum name (toString is not overridden), so valueOf in onCreateView can turn
     * it back.
     */
    private void saveFragmentData()
    {
        Bundle args = new Bundle();
        args.putString("appType", appType.toString());
        args.putString("appFlavor", appFlavor);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Three cases: a fresh instance from the factory saves its fields; a recreated instance,
        // whose fields start as null, reads them back from the arguments; an instance with neither
        // uses the defaults.
        if (appType != null) // no need to retrieve
            saveFragmentData();
        else if(getArguments() != null) // retrieve data
        {
            // valueOf throws on a null or unknown name, for example when the saved string came
            // from a constant that no longer exists, so any failure resets to CARGOFLEET_DRIVER.
            try
            { appType = InfoAppType.valueOf(getArguments().getString("appType")); }
            catch (Exception e) // default
            { appType = InfoAppType.CARGOFLEET_DRIVER; }
            appFlavor = getArguments().getString("appFlavor");
        }
        else // no arguments, use defaults
        {
            appType = InfoAppType.CARGOFLEET_DRIVER;
            appFlavor = null;
        }

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view  = inflater.inflate(eu.ralvara.app.R.layout.fragment_help, container, false);

        content = view.findViewById(eu.ralvara.app.R.id.content_wrapper);
        introduction = view.findViewById(eu.ralvara.app.R.id.introduction);
        btnEulaWrapper = view.findViewById(eu.ralvara.app.R.id.btn_eula_wrapper);
        btnEula = view.findViewById(eu.ralvara.app.R.id.btn_eula);
        btnEulaConnectWrapper = view.findViewById(eu.ralvara.app.R.id.btn_eula_connect_wrapper);
        btnEulaConnect = view.findViewById(eu.ralvara.app.R.id.btn_eula_connect);
        btnDats = view.findViewById(eu.ralvara.app.R.id.btn_dats);
        idem_app_versions = view.findViewById(eu.ralvara.app.R.id.idem_app_versions);
        download_updater = view.findViewById(eu.ralvara.app.R.id.btn_download_updater);
        update_app_hint = view.findViewById(eu.ralvara.app.R.id.update_app_hint);
        btn_launch_updater = view.findViewById(eu.ralvara.app.R.id.btn_launch_updater);
        show_faq = view.findViewById(eu.ralvara.app.R.id.show_faq);
        tyre_change_help_wrapper = view.findViewById(eu.ralvara.app.R.id.tyre_change_help_wrapper);
        btn_steps_detailed = view.findViewById(eu.ralvara.app.R.id.btn_steps_detailed);
        tyre_change_help_supported_types = view.findViewById(eu.ralvara.app.R.id.tyre_change_help_supported_types);
        contact_company = view.findViewById(eu.ralvara.app.R.id.contact_company);
        street_company = view.findViewById(eu.ralvara.app.R.id.street_company);
        city_company = view.findViewById(eu.ralvara.app.R.id.city_company);
        phone_number_company = view.findViewById(eu.ralvara.app.R.id.phone_number_company);
        phone_number_support = view.findViewById(eu.ralvara.app.R.id.phone_number_support);
        mail_adress_support = view.findViewById(eu.ralvara.app.R.id.mail_adress_support);
        update_app_hint_text = view.findViewById(eu.ralvara.app.R.id.update_app_hint_text);

        // The FAQ button is shown only for SERVICE and CONNECT; for those two the click tells
        // setFAQText which raw file to load.
        if (show_faq != null) {
            tintButtonDrawable(show_faq, eu.ralvara.app.R.drawable.ic_faq);
            if ( appType != InfoAppType.SERVICE && appType != InfoAppType.CONNECT )
            {
                show_faq.setVisibility(View.GONE);
            }
            else
            {
                show_faq.setVisibility(View.VISIBLE);
                show_faq.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The FAQ file is read again on every click, not cached.
                        setFAQText( appType == InfoAppType.SERVICE, appType == InfoAppType.CONNECT );
                        TelemetryUiHelper.sendEvent(getActivity(), "help/faq");
                    }
                });
            }
        }

        // Every type gets an introduction; CARGOFLEET_DRIVER and SL_KOEGEL both reach the final
        // else and share the same text.
        if ( introduction != null ) {
            // Service App introduction.
            if (appType == InfoAppType.SERVICE) {
                introduction.setText(getResources().getString(R.string.gw_pro_impressum_info));
            }
            // Tyre Change App introduction.
            else if (appType == InfoAppType.TYRE_CHANGE) {
                introduction.setText(getResources().getString(R.string.tyrechange_impressum_info));
            }
            // Remote Update App introduction.
            else if (appType == InfoAppType.REMOTE_UPDATE) {
                introduction.setText(getResources().getString(R.string.remote_update_info_text));
            }
            else if (appType == InfoAppType.UPDATE_KOEGEL) {
                introduction.setText(getResources().getString(R.string.remote_update_koegel_info_text));
            }
            // Connect App introduction.
            else if (appType == InfoAppType.CONNECT) {
                introduction.setText(getResources().getString(R.string.connect_application_description));
            }
            // Companion App introduction.
            else if (appType == InfoAppType.COMPANION) {
                introduction.setText(getResources().getString(R.string.companion_application_description));
            }
            else if (appType == InfoAppType.COMPANION_KOEGEL) {
                introduction.setText(getResources().getString(R.string.companion_application_description_koegel));
            }
            // Driver Licence Check introduction.
            else if (appType == InfoAppType.DRIVER_LICENCE_CHECK) {
                introduction.setText(getResources().getString(R.string.app_description_cf_driver_check));
            }
            // CargoFleet Driver App introduction.
            else {
                introduction.setText(getResources().getString(R.string.impressum_app_info));
            }
        }

        if ( tyre_change_help_wrapper != null ) {
            // The step guide and the supported-types note exist only for TYRE_CHANGE; every other
            // type hides the whole wrapper.
            if (appType == InfoAppType.TYRE_CHANGE) {
                tyre_change_help_wrapper.setVisibility(View.VISIBLE);
                if (btn_steps_detailed != null) {
                    // The dialog, its pager and its five pages are rebuilt on each click, so text
                    // changes in resources or locale are picked up each time it opens.
                    btn_steps_detailed.setOnClickListener(v -> {
                        Context context = getContext();
                        if (context != null) {
                            /* Build the dialogue's view starting from inflating the layout into an actual View object. */
                            View dialogView = View.inflate(getContext(), eu.ralvara.app.R.layout.dialog_steps_in_detail, null);
                            // Get the ViewPager2 and set up the adapter.
                            ViewPager2 viewPager = dialogView.findViewById(eu.ralvara.app.R.id.view_pager);

                            // Find the navigation buttons.
                            ImageView btnPrevious = dialogView.findViewById(eu.ralvara.app.R.id.btn_previous_text);
                            ImageView btnNext = dialogView.findViewById(eu.ralvara.app.R.id.btn_next_text);

                            // Five fixed pages. The step number is passed as a plain string and
                            // each description is parsed from HTML once, here, before the adapter
                            // binds it.
                            List<PageContent> pages = Arrays.asList(
                                    new PageContent(
                                            getResources().getString(R.string.tyrechange_help_first_step),
                                            "1",
                                            Html.fromHtml(getResources().getString(R.string.tyrechange_help_first_step_description))
                                    ),
                                    new PageContent(
                                            getResources().getString(R.string.tyrechange_help_second_step),
                                            "2",
                                            Html.fromHtml(getResources().getString(R.string.tyrechange_help_second_step_description))
                                    ),
                                    new PageContent(
                                            getResources().getString(R.string.tyrechange_help_third_step), "3",
                                            Html.fromHtml(getResources().getString(R.string.tyrechange_help_third_step_description))
                                    ),
                                    new PageContent(
                                            getResources().getString(R.string.tyrechange_help_fourth_step), "4",
                                            Html.fromHtml(getResources().getString(R.string.tyrechange_help_fourth_step_description))
                                    ),
                                    new PageContent(
                                            getResources().getString(R.string.tyrechange_help_fifth_step), "5",
                                            Html.fromHtml(getResources().getString(R.string.tyrechange_help_fifth_step_description))
                                    )
                            );

                            // The adapter keeps this list as given; the navigation bounds below
                            // use the same list's size.
                            viewPager.setAdapter(new StepsPagerAdapter(pages));

                            // Stops at the first page: on index 0 the click does nothing.
                            btnPrevious.setOnClickListener(v1 -> {
                                int currentItem = viewPager.getCurrentItem();
                                if (currentItem > 0) {
                                    viewPager.setCurrentItem(currentItem - 1, true);
                                }
                            });

                            // Stops at the last page. With five pages the last index is 4, and 4 <
                            // 5 - 1 is false, so a click there does nothing.
                            btnNext.setOnClickListener(v1 -> {
                                int currentItem = viewPager.getCurrentItem();
                                if (currentItem < pages.size() - 1) {
                                    viewPager.setCurrentItem(currentItem + 1, true);
                                }
                            });

                            /* Build the AlertDialog object, set its view to the one just built, configure its button and then show it. */
                            AlertDialog displayDialog = new AlertDialog.Builder(getContext())
                                    .setView(dialogView)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                                    .create();
                            displayDialog.show();
                        }
                    });
                }

                // Shown only in the TYRE_CHANGE branch, so the supported-types text is never set
                // for other types.
                tyre_change_help_supported_types.setText(Html.fromHtml(getResources().getString(R.string.tyrechange_help_supported_types_info)));
            }
            else {
                tyre_change_help_wrapper.setVisibility(View.GONE);
            }
        }

        // The licence agreement button is hidden for COMPANION, SL_KOEGEL, COMPANION_KOEGEL and
        // UPDATE_KOEGEL; every other type shows it.
        if ( btnEulaWrapper != null ) {
            if (
                    appType == InfoAppType.COMPANION ||
                            appType == InfoAppType.SL_KOEGEL ||
                            appType == InfoAppType.COMPANION_KOEGEL ||
                            appType == InfoAppType.UPDATE_KOEGEL
            ) {
                btnEulaWrapper.setVisibility(View.GONE);
            }
            else {
                btnEulaWrapper.setVisibility(View.VISIBLE);
                if ( btnEula != null )
                {
                    tintButtonDrawable(btnEula, eu.ralvara.app.R.drawable.ic_btn_app_licence_agreement);
                    // The dialog opens for every type that shows the button, but the telemetry
                    // event is sent only for SERVICE.
                    btnEula.setOnClickListener(v -> {
                        showEulaInfo(v);
                        if (appType == InfoAppType.SERVICE) {
                            TelemetryUiHelper.sendEvent(getActivity(), "help/dats");
                        }
                    });
                }
            }
        }

        // Shown for every type; the handler receives the type captured when the view is built.
        if ( btnDats != null )
        {
            tintButtonDrawable(btnDats, eu.ralvara.app.R.drawable.ic_dats_doc);
            btnDats.setOnClickListener(v -> showDatsInfo(v, appType));
        }

        // Three cases. The *_KOEGEL types get version info with false and fixed contact lines,
        // with the support phone hidden. SERVICE gets version info with true plus the updater
        // download check. Every other type gets version info with true only.
        if ( idem_app_versions != null ) {
            if (appType == InfoAppType.SL_KOEGEL || appType == InfoAppType.UPDATE_KOEGEL || appType == InfoAppType.COMPANION_KOEGEL) {
                idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), false));
                contact_company.setText("Example Trailer GmbH");
                street_company.setText("Example Street 1");
                city_company.setText("00000 Example City");
                phone_number_company.setText("+00 0000 00-0");
                phone_number_support.setVisibility(View.GONE);
                mail_adress_support.setText("telematics@company.example");
            }
            else if (appType == InfoAppType.SERVICE ) {
                idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), true));
                // Both views are needed to show the download offer, so if either is missing the
                // SERVICE branch skips the offer entirely.
                if ( download_updater != null && update_app_hint != null )
                {
                    tintButtonDrawable(download_updater, eu.ralvara.app.R.drawable.ic_download);
                    // The download offer and hint appear only when the fixed update package is
                    // absent; when it is installed, the hint visibility is left as the layout or
                    // the updater check below sets it.
                    if ( !isRemoteUpdateInstalled() )
                    {
                        download_updater.setVisibility(View.VISIBLE);
                        update_app_hint.setVisibility(View.VISIBLE);
                        update_app_hint_text.setText(getResources().getString(R.string.service_app_no_update_app));

                        if (download_updater != null) {
                            download_updater.setOnClickListener(v -> onClickDownloadIdemUpdate());
                        }
                    }
                    else
                    {
                        download_updater.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), true));
            }
        }

        // The launch button is hidden for REMOTE_UPDATE, UPDATE_KOEGEL, CONNECT and COMPANION. For
        // the other types it is shown only when the flavor's update package is installed.
        if ( btn_launch_updater != null )
        {
            tintButtonDrawable(btn_launch_updater, eu.ralvara.app.R.drawable.ic_check_for_updates);
            if ( appType == InfoAppType.REMOTE_UPDATE || appType == InfoAppType.UPDATE_KOEGEL || appType == InfoAppType.CONNECT || appType == InfoAppType.COMPANION )
            {
                btn_launch_updater.setVisibility(View.GONE);
            }
            else
            {
                // The package name depends on the flavor, so each variant can point at its own
                // updater; the click handler reuses this same name.
                final String updateApp2Use = Common.getRemoteUpdatePackageName(appFlavor);
                if ( IntentHelper.isPackageInstalled(getContext(), updateApp2Use) ) {

                    if (update_app_hint != null && update_app_hint_text != null) {
                        // The update hint is only changed when the application singleton has a
                        // driver; without one it keeps whatever visibility was set earlier.
                        if (Application.getInstance() != null && Application.getInstance().getDriver() != null)
                        {
                            if ( UpdateCheckHelper.isCheckForUpdateNeeded(getContext()) )
                            {
                                update_app_hint.setVisibility(View.VISIBLE);
                                update_app_hint_text.setText(getResources().getString(R.string.gwpro_update_check_hint1) + " " + getResources().getString(R.string.gwpro_update_check_hint2));
                            }
                            else
                            {
                                update_app_hint.setVisibility(View.GONE);
                            }
                        }
                    }

                    btn_launch_updater.setVisibility(View.VISIBLE);
                    btn_launch_updater.setOnClickListener(v -> onLaunchUpdater(v, updateApp2Use));
                }
                else
                {
                    btn_launch_updater.setVisibility(View.GONE);
                }
            }
        }

        // The second agreement button is shown for CONNECT, COMPANION and COMPANION_KOEGEL only.
        if ( btnEulaConnectWrapper != null ) {

            if (appType == InfoAppType.CONNECT || appType == InfoAppType.COMPANION || appType == InfoAppType.COMPANION_KOEGEL ) {
                btnEulaConnectWrapper.setVisibility(View.VISIBLE);
                if ( btnEulaConnect != null )
                {
                    tintButtonDrawable(btnEulaConnect, eu.ralvara.app.R.drawable.ic_btn_app_licence_agreement);
                    // CONNECT shows an inline dialog, while the two companion types open a dialog
                    // fragment. COMPANION_KOEGEL passes true and COMPANION passes false.
                    if ( appType == InfoAppType.CONNECT ) {
                        btnEulaConnect.setOnClickListener(v -> onClickDatsConnect());
                    }
                    if ( appType == InfoAppType.COMPANION || appType == InfoAppType.COMPANION_KOEGEL ) {
                        if (appType == InfoAppType.COMPANION_KOEGEL)
                            btnEulaConnect.setOnClickListener(v -> onClickDatsCompanion(true));
                        else
                            btnEulaConnect.setOnClickListener(v -> onClickDatsCompanion(false));
                    }
                }
            }
            else {
                btnEulaConnectWrapper.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * The package is checked again at click time, because the updater may have been removed after
     * the view was built; if it is gone the click does nothing.
     */
    private void onLaunchUpdater(View v, String updateApp2Use)
    {
        final Context context = getContext();
        if ( context != null && IntentHelper.isPackageInstalled(context, updateApp2Use) ) {

            // The Service App first points to the internet connection before updating.
            if ( appType == InfoAppType.SERVICE )
            {
                // Uses the framework dialog builder with a custom style rather than the AppCompat
                // builder used elsewhere in this class.
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context, eu.ralvara.app.R.style.AlertDialogStyleDiag);

                dialog.setTitle(context.getResources().getString(R.string.gwpro_check4updates));
                dialog.setMessage(getContext().getResources().getString(R.string.gwpro_update_internethint));
                // Only the positive button starts the updater; the negative button opens Wi-Fi
                // settings and does not start the update.
                dialog.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startRemoteUpdate(updateApp2Use);
                    }
                });
                dialog.setNegativeButton(getContext().getResources().getString(R.string.pref_wifi_title), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        Activity activity = getActivity();
                        // resolveActivity returns null when no app handles the Wi-Fi settings
                        // action, and starting the intent then would throw, so the click is
                        // ignored instead.
                        if (activity != null && wifiIntent.resolveActivity(activity.getPackageManager()) != null)
                        {
                            activity.startActivity(wifiIntent);
                        }
                    }
                });
                dialog.show();
            }
            else
            {
                startRemoteUpdate(updateApp2Use);
            }
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity, and then
     * nothing happens. Otherwise the updater starts as a new task with StartSearch set to true.
     */
    private void startRemoteUpdate(String updateApp2Use)
    {
        Context context = getContext();
        PackageManager manager = context != null ? context.getPackageManager() : null;
        Intent intent = manager != null ? manager.getLaunchIntentForPackage(updateApp2Use) : null;
        if ( intent != null )
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();
            bundle.putBoolean("StartSearch", true);

            // DisableRestartAlarm is added only for SERVICE; other types send StartSearch alone.
            if ( appType == InfoAppType.SERVICE )
                bundle.putBoolean("DisableRestartAlarm",true);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Reads one raw HTML file line by line into a buffer and shows it in a dialog. If both flags
     * are false no file is opened and the dialog shows empty text.
     */
    private void setFAQText(Boolean isServiceApp, Boolean isConnectApp)
    {
        Context context = getContext();
        if ( context == null )
            return;

        BufferedReader reader = null;
        StringBuilder localStringBuilder = new StringBuilder();
        try
        {
            // When both flags are true the service FAQ wins, because the ternary checks
            // isServiceApp first.
            if ( isServiceApp || isConnectApp )
                reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(isServiceApp ? eu.ralvara.app.R.raw.app_faq : eu.ralvara.app.R.raw.app_faq_cfc)));
            String str;
            if (reader != null)
            {
                // readLine drops line endings, so a newline is appended back. Html.fromHtml treats
                // these newlines as whitespace, so line breaks must come from the HTML markup
                // itself.
                while ((str = reader.readLine()) != null)
                {
                    localStringBuilder.append(str);
                    localStringBuilder.append('\n');
                }
            }
        }
        catch (IOException localIOException)
        {
            // none
        }
        finally
        {
            // The reader is closed in every case, even after a read error, and a failing close is
            // ignored. Whatever was read before an error is still shown.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException localIOException)
                {
                    // none
                }
            }
        }

        // The view is inflated after reading, so a read failure still produces a dialog, possibly
        // with partial or empty text.
        View view = View.inflate(getContext(), eu.ralvara.app.R.layout.dialog_faq, null);
        TextView tftext = view.findViewById(eu.ralvara.app.R.id.data);
        if(tftext != null)
        {
            tftext.setText(Html.fromHtml(localStringBuilder.toString()));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Loads the licence agreement HTML the same way as setFAQText and shows it. The buttons depend
     * on the driver's hardware config: accept plus reject with a warning, or a single OK.
     */
    private void showEulaInfo(View sender)
    {
        Context context = getContext();
        if ( context == null )
            return;

        BufferedReader reader = null;
        StringBuilder localStringBuilder = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(eu.ralvara.app.R.raw.app_eula)));
            String str;
            while ((str = reader.readLine()) != null)
            {
                localStringBuilder.append(str);
                localStringBuilder.append('\n');
            }
        }
        catch (IOException localIOException)
        {
            // none
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException localIOException)
                {
                    // none
                }
            }
        }

        View view = View.inflate(getContext(), eu.ralvara.app.R.layout.dialog_data_eula_note, null);
        TextView tftext = view.findViewById(eu.ralvara.app.R.id.data);
        if(tftext != null)
        {
            tftext.setText(Html.fromHtml(localStringBuilder.toString()));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(view);
        // When there is no application instance or no driver, neither branch adds a button and the
        // dialog is shown without one.
        if (Application.getInstance() != null && Application.getInstance().getDriver() != null)
        {
            // Only this hardware case offers a reject choice; the warning text in the layout stays
            // hidden otherwise.
            if ( new ConfigHelper(Application.getInstance().getDriver()).isFleetboardHardware() )
            {
                // Set listeners for "Accept" and "Reject" buttons
                builder.setPositiveButton(R.string.app_eula_accept, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing, just dismiss it.
                    }
                });

                TextView warnMessage = view.findViewById(eu.ralvara.app.R.id.reject_warning);
                if (warnMessage != null)
                {
                    warnMessage.setVisibility(View.VISIBLE);
                }

                // Rejecting calls rejectDataPrivacyNote, which clears the launch-on-boot
                // preference and starts the closing activity.
                builder.setNegativeButton(R.string.app_eula_reject, (dialog, which) -> rejectDataPrivacyNote());
            }
            else
            {
                // Set only one button.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing, just dismiss it.
                    }
                });
            }
        }
        // The dialog is created and shown by this fragment directly, so it is not restored after a
        // configuration change.
        builder.create().show();
    }

    /**
     * Opens the security guidelines PDF matching the current language.
     *
     * @param sender The button that called showDatsInfo.
     */
    private void showDatsInfo(View sender, InfoAppType applicationType)
    {
        String currentLanguage = Locale.getDefault().getLanguage();
        // The two patterns are regular expressions: a fixed prefix, an underscore, exactly eight
        // digits, then .pdf. Any language other than German uses the English pattern.
        String lookupLanguageName = "de".equalsIgnoreCase(currentLanguage) ? "Sicherheitshinweise_\\d{8}\\.pdf" : "Security Guidelines_\\d{8}\\.pdf";

        // Looks for a file matching the pattern inside the "dats" folder; the same folder name is
        // passed again when the PDF is opened.
        String localFile = PDFHelper.findMatchingFileName(sender.getContext(),
                "dats",
                lookupLanguageName);
        // When no file in "dats" matches, the click does nothing.
        // After a restore the static field is unset, so the application instance is used instead.
        IApplication app = mApplication != null ? mApplication : Application.getInstance();
        // The PDF helper gets the folder name and true as its last argument, so the file is looked
        // up in the same place it was found.
        if(localFile != null)
            PDFHelper.showPDFContent(localFile, app.getAndroidApp(), sender.getContext(), "dats", true);
    }

    /**
     * Removes the launch.on.boot key with commit, which writes synchronously, so the change is
     * stored before the closing activity starts.
     */
    private void rejectDataPrivacyNote()
    {
        Context context = getContext();
        SharedPreferences preferences = context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
        if ( preferences != null ) {
            // Clear the launch on boot flag (in case the user has it set).
            preferences.edit().remove("launch.on.boot").commit();
        }
        // Call the shut down activity.
        Intent closePopupIntent = new Intent();
        // The activity is named by class string inside this app's own package, so no compile-time
        // reference to that class exists here.
        closePopupIntent.setClassName(Application.getInstance().getPackageName(), "com.solmetor.app.proxy.standalone.ClosingDialogActivity");
        startActivity(closePopupIntent);
    }

    /**
     * Shows a fixed layout with a single OK button. A missing context makes the click do nothing.
     */
    private void onClickDatsConnect() {
        Context context = getContext();
        if ( context == null )
            return;

        View view = View.inflate(context, eu.ralvara.app.R.layout.dialog_data_info_connect, null);
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.gw_pro_diag_state_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do
                            }
                        })
                .create()
                .show();
    }

    /**
     * The flag only selects a variant of DataInfoDialogFragment; its tag lets the fragment manager
     * track the shown dialog.
     */
    private void onClickDatsCompanion(boolean noImages)
    {
        DataInfoDialogFragment
                .newInstance(noImages)
                .show(getParentFragmentManager(), "dialog-companion-dats");
    }

    /**
     * Checks one fixed package name, independent of the flavor, unlike the flavor-based name used
     * for the launch button.
     */
    private boolean isRemoteUpdateInstalled()
    {
        if (IntentHelper.isPackageInstalled(getContext(), "com.zendazo.remoteupdate"))
        {
            return true;
        }
        return false;
    }

    /**
     * The download dialog is a dialog fragment under the parent manager and is tagged, so it is
     * handled by the fragment manager rather than held here.
     */
    private void onClickDownloadIdemUpdate()
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        if ( fragmentManager != null )
        {
            DownloadIdemUpdateDialogFragment
                    .newInstance()
                    .show(fragmentManager, "dialog-idem_update");
        }
    }

    // Helper function to tint drawable icons for buttons depending on the UI color scheme.
    private void tintButtonDrawable(Button button, int drawableResId) {
        // Needs an attached fragment, since getContext is passed straight to ContextCompat; it is
        // called only from onCreateView. A missing drawable leaves the button unchanged.
        Drawable buttonDrawable = ContextCompat.getDrawable(getContext(), drawableResId);
        if (buttonDrawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(buttonDrawable);

            // Apply tint using the icon_color_in_buttons color.
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), eu.ralvara.app.R.color.icon_color_in_buttons));

            // The tinted icon goes on the start side only, using its own size, with the space_2
            // dimension as the gap before the text.
            button.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null);
            button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(eu.ralvara.app.R.dimen.space_2));
        }
    }

    // Content of one page of the detailed steps.
    public static class PageContent
    {
        /**
         * All three fields are final and set once in the constructor, so a page never changes
         * after the list is built.
         */
        private final String titleText;
        private final String titleNumber;
        private final Spanned contentText;

        /**
         * The title number is a string such as "1", and the content is already parsed HTML, so
         * binding only sets text.
         */
        public PageContent(String titleText, String titleNumber, Spanned contentText) {
            this.titleText = titleText;
            this.titleNumber = titleNumber;
            this.contentText = contentText;
        }

        public String getTitleText() {
            return titleText;
        }

        public String getTitleNumber() {
            return titleNumber;
        }

        public Spanned getContentText() {
            return contentText;
        }
    }

    // Adapter for the detailed steps.
    private static class StepsPagerAdapter extends RecyclerView.Adapter<StepsPagerAdapter.ViewHolder> {

        /**
         * Keeps the caller's list rather than a copy; Arrays.asList gives it a fixed size, so the
         * page count cannot change after construction.
         */
        private final List<PageContent> pages;

        public StepsPagerAdapter(List<PageContent> pages) {
            this.pages = pages;
        }

        /**
         * Caches the three text views looked up once per inflated page, so binding does not search
         * the view tree again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;
            TextView titleNumberView;
            TextView contentTextView;

            ViewHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(eu.ralvara.app.R.id.title_text);
                titleNumberView = itemView.findViewById(eu.ralvara.app.R.id.title_number);
                contentTextView = itemView.findViewById(eu.ralvara.app.R.id.content_text);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, as the pager attaches the page itself. The layout
            // params are then replaced because ViewPager2 requires every page to fill it in both
            // directions and throws otherwise.
            View view = LayoutInflater.from(parent.getContext()).inflate(eu.ralvara.app.R.layout.steps_in_detail_title, parent, false);
            // Make sure each view fills the whole page.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position runs from 0 to getItemCount() - 1, so with five pages get never goes out of
            // range.
            PageContent content = pages.get(position);
            holder.titleTextView.setText(content.getTitleText());
            holder.titleNumberView.setText(content.getTitleNumber());
            holder.contentTextView.setText(content.getContentText());
        }

        @Override
        public int getItemCount() {
            // Fixed for the adapter's lifetime; the Next button's upper bound uses the same list
            // size.
            return pages.size();
        }
    }
}
