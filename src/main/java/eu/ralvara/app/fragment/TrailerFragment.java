/*
 * Shows one trailer's data as a row of tabs, where each tab swaps a child fragment into the
 * tab_content container. onCreate sends a TRAILER request for the "id" argument, and a matching
 * TrailerEvent later stores mTrailer and drives updateUI. From there refreshTabs builds one tab
 * view per page key, and switchToTab highlights a tab and loads its fragment. The page-key list
 * comes from the trailer's tab codes through generatePageKeys, and titles, icons and content
 * fragments all index that list by the same position, with mSelectedTab naming the highlighted
 * one. In menu mode the tab row is hidden and only the temperatures view is shown, and the last
 * tab chosen by click is kept in the default shared preferences.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.torlerel.android.util.ResourceUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both listener interfaces so that temperature screens opened here can push a details
 * screen and later send the user back to the first tab.
 */
public class TrailerFragment extends EventBusFragment
        implements TemperaturesFragment.OnDetailsClickedListener,
        TemperatureDetailsFragment.OnTemperatureAssetGoneListener {
    /**
     * Null until a matching TrailerEvent arrives, and updateUI shows the progress spinner while it
     * is null.
     */
    private Trailer mTrailer;
    public ViewGroup mTabs;
    public ViewGroup mTabContent;
    public View mContentView;
    private ActionBar mActionBar;
    public ContentLoadingProgressBar mProgressView;
    /**
     * Index into mTabs' children of the highlighted tab, where -1 means none. getTabTitle compares
     * against it to pick title colours, so it must be updated before titles are rebuilt.
     */
    private int mSelectedTab = -1;
    /**
     * Static, so this is shared by every instance. Only the Boolean overload of newInstance
     * assigns it. updateUI reads the per-instance "opened_from_menu" argument instead.
     */
    public static Boolean mOpenedFromMenu = false;

    /**
     * Enables the options menu so onCreateOptionsMenu runs and inflates the trailer menu.
     */
    public TrailerFragment() {
        setHasOptionsMenu(true);
    }

    public static TrailerFragment newInstance(String pUniqueId) {
        // The literal -1 is an int, so Java resolves this call to the int page-index overload and
        // not the Integer page-type one.
        return newInstance(pUniqueId, -1);
    }

    /**
     * Boolean.TRUE.equals turns a null argument into false, so the stored "opened_from_menu" flag
     * is always a plain boolean.
     */
    public static TrailerFragment newInstance(String pUniqueId, final Boolean openedFromMenu) {
        mOpenedFromMenu = openedFromMenu;
        TrailerFragment fragment = newInstance(pUniqueId, -1);
        fragment.getArguments().putBoolean("opened_from_menu", Boolean.TRUE.equals(openedFromMenu));
        return fragment;
    }

    public static TrailerFragment newInstance(String pUniqueId, int pInitialPage) {
        return newInstance(pUniqueId, pInitialPage, false);
    }

    /**
     * Only chosen when the caller passes an Integer object. A bare int literal binds to the int
     * page-index overload instead.
     */
    public static TrailerFragment newInstance(String pUniqueId, Integer pInitialPageType) {
        return newInstance(pUniqueId, -1, false, pInitialPageType);
    }

    public static TrailerFragment newInstance(String pUniqueId, int pInitialPage, boolean pShowBurger) {
        return newInstance(pUniqueId, pInitialPage, pShowBurger, null);
    }

    /**
     * Every other overload ends here. "initial_page_type" is written only when given, and
     * onEventMainThread uses its presence to decide whether to search the tab codes.
     */
    public static TrailerFragment newInstance(String pUniqueId, int pInitialPage, boolean pShowBurger, Integer initialPageType) {
        Bundle args = new Bundle();
        args.putString("id", pUniqueId);
        args.putInt("initial_page", pInitialPage);
        if (initialPageType != null) {
            args.putInt("initial_page_type", initialPageType);
        }

        args.putBoolean("show_burger", pShowBurger);
        TrailerFragment fragment = new TrailerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentInteraction fragAction = (FragmentInteraction) getActivity();
        if ( fragAction != null ) {
            Bundle args = getArguments();
            // Requests the trailer whose id is in the arguments, or a null id if there are no
            // arguments.
            Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TRAILER, args != null ? args.getString("id") : null));
            // The callback ignores its reply, and mTrailer is set only in onEventMainThread. The
            // last argument is 30 * 1000L = 30000.
            fragAction.sendMessage(msg, message -> {}, 30 * 1000L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View rootView = pInflater.inflate(R.layout.fragment_trailer, pContainer, false);

        mTabContent = rootView.findViewById(R.id.tab_content);
        mTabs = rootView.findViewById(R.id.tabs);
        mContentView = rootView.findViewById(R.id.content);

        mProgressView = rootView.findViewById(R.id.progress);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is fetched again on each resume because the hosting activity can differ
        // between attachments.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if ( activity != null )
            mActionBar = activity.getSupportActionBar();
        else
            mActionBar = null;

        if ( mActionBar != null ) {
            // On tablets the title is set to the trailer text. On phones removeActionBarTitle
            // hides the title entirely.
            if ( activity.getResources().getBoolean(R.bool.is_tablet) )
                mActionBar.setTitle(getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, Common.getTrailerText2Display(getContext(), mTrailer)));
            mActionBar.setDisplayUseLogoEnabled(false);

            removeActionBarTitle();
        }

        Bundle args = getArguments();
        ((FragmentInteraction) getActivity()).setDrawerIndicatorEnabled(args != null ? args.getBoolean("show_burger", false) : false);

        // Rebuilds the view on every resume, so a trailer that arrived while the fragment was
        // hidden is shown now.
        updateUI();
    }

    /**
     * Hides the title on phones only. On tablets it stays so the trailer text set earlier remains
     * visible.
     */
    private void removeActionBarTitle() {
        Context ctx = getContext();
        if ( mActionBar != null && ctx != null && !ctx.getResources().getBoolean(R.bool.is_tablet) )
            mActionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_trailer, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Receives trailer data on the main thread and keeps only the trailer whose unique id equals
     * the "id" argument, with two null ids also counting as a match.
     */
    public void onEventMainThread(TrailerEvent pEvent) {
        String id = getArguments() != null ? getArguments().getString("id") : null;
        if (pEvent.getTrailer() != null && (pEvent.getTrailer().getUniqueId() != null && pEvent.getTrailer().getUniqueId().equals(id)
                    || pEvent.getTrailer().getUniqueId() == null && id == null) ) {
            mTrailer = pEvent.getTrailer();
            // updateUI touches the views, so it only runs while the fragment is visible. Otherwise
            // onResume calls it later.
            if  ( isVisible() )
                updateUI();

            // updateUI already switched to the saved tab, so this selection runs after it and
            // overrides that choice.
            Integer selectedTab = getArguments().getInt("initial_page");
            // Looks for the first tab whose raw code equals the requested type and uses its
            // position. For example, codes [0, 8, 4] with type 4 give selectedTab 2. If no code
            // matches, the "initial_page" value is kept.
            if  ( getArguments().get("initial_page_type") != null ) {
                int initialPageType = getArguments().getInt("initial_page_type");
                if (mTrailer.getTabs() != null && mTrailer.getTabs().size() > 0) {
                    int i = 0;
                    for (int tab : mTrailer.getTabs()) {
                        if (tab == initialPageType) {
                            selectedTab = i;
                            break;
                        }
                        i++;
                    }
                }
            }

            // -1 means no tab was requested. switchToTab also ignores indices outside the current
            // tab row.
            if (selectedTab != -1)
                switchToTab(selectedTab);
        }
    }

    /**
     * Has two layouts. In menu mode the tab row is hidden and the first temperatures view fills
     * the content. Otherwise the tab row is rebuilt and the saved tab is reselected.
     */
    private void updateUI() {

        // No tab layout (Menu Open)
        if (getArguments() != null && getArguments().getBoolean("opened_from_menu", false)) {
            mTabs.setVisibility(View.GONE);
            TemperaturesFragment fragment = TemperaturesFragment.newInstance(mTrailer, 1);
            fragment.setDetailsListener(this);
            // Replaces the content on each call, even before the trailer has arrived, so the
            // temperatures fragment can be created with a null trailer.
            getChildFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commitAllowingStateLoss();

            if (mTrailer != null) {
                mProgressView.hide();
                mContentView.setVisibility(View.VISIBLE);
            } else {
                mProgressView.show();
                mContentView.setVisibility(View.GONE);
            }

        } else {

            // Tab layout
            mTabs.setVisibility(View.VISIBLE);

            if (mTrailer != null) {
                mProgressView.hide();
                mContentView.setVisibility(View.VISIBLE);

                if (getActivity() != null)
                    mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                else
                    mActionBar = null;

                if (getResources().getBoolean(R.bool.is_tablet) && mActionBar != null)
                    mActionBar.setTitle(getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, Common.getTrailerText2Display(getContext(), mTrailer)));

                refreshTabs();

                // The preference key is global and not per trailer, so the last tab clicked on any
                // trailer is reused. It defaults to the first tab, and switchToTab drops indices
                // past the current tab count.
                int selectedTab = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("last.trailer.tab", 0);
                switchToTab(selectedTab);

                removeActionBarTitle();
            } else {
                mProgressView.show();
                mContentView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Removes and re-inflates one view per page key. Each view's position matches the page-key
     * index that titles, icons and content fragments use.
     */
    private void refreshTabs() {
        mTabs.removeAllViews();

        List<String> pageKeys = generatePageKeys(mTrailer);

        Activity act = getActivity();
        if ( act == null )
            return;

        final LayoutInflater layoutInflater = act.getLayoutInflater();
        final int N = pageKeys.size();
        // More than five tabs switches to the smaller icon margin. The same value is used for both
        // the top margin and the bottom margin.
        int paddingBottom = N > 5 ? act.getResources().getDimensionPixelSize(R.dimen.trailer_tab_icon_margin_bottom_small) : act.getResources().getDimensionPixelSize(R.dimen.trailer_tab_icon_margin_bottom);
        int margin = N > 5 ? act.getResources().getDimensionPixelSize(R.dimen.trailer_tab_icon_margin_bottom_small) : act.getResources().getDimensionPixelSize(R.dimen.trailer_tab_icon_margin_bottom);
        for (int i = 0; i < N; i++) {
            final ViewGroup tabView = (LinearLayout) layoutInflater.inflate(R.layout.tab_with_icon, mTabs, false);

            final View tabIcon = tabView.findViewById(R.id.icon);
            // More than six tabs hides icons altogether. For example, 6 tabs get small-margin
            // icons and 7 tabs get none.
            if (N > 6) tabIcon.setVisibility(View.GONE);
            else {
                tabIcon.setBackground(getTabIconDrawable(pageKeys, i));

                ViewGroup.LayoutParams imgParams = tabIcon.getLayoutParams();
                ((LinearLayout.LayoutParams) imgParams).setMargins(0, margin, 0, paddingBottom);
            }

            TextView title = null;
            // A missing title view is skipped rather than treated as an error.
            try { title = tabView.findViewById(R.id.title); }
            catch (Resources.NotFoundException e) { }
            if (title != null)
                title.setText(getTabTitle(pageKeys, i));

            mTabs.addView(tabView);
            final int position = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switchToTab updates mSelectedTab before updateTabTitles runs, so the new tab
                    // gets its selected colour. Only clicks are saved to preferences, not
                    // selections made by code.
                    switchToTab(position);
                    updateTabTitles(pageKeys);
                    onTabSelected(position);
                }
            });
        }
    }


    /**
     * Ignores indices outside the current tab row, for example when it is called before
     * refreshTabs or with a stale saved index.
     */
    private void switchToTab(int pIndex) {
        int N = mTabs.getChildCount();
        if ( pIndex < 0 )
            return;
        if ( pIndex >= N )
            return;

        // Clears the selected state of the previous tab, if that tab still exists, before marking
        // the new one.
        if ( mSelectedTab >= 0 && mSelectedTab < N )
            mTabs.getChildAt(mSelectedTab).setSelected(false);
        mTabs.getChildAt(pIndex).setSelected(true);

        Fragment fragment = getContentFragment(pIndex);
        // Popping first removes a details screen pushed by onDetailsClicked, so Back does not
        // return to it after the tab changes.
        if (! fragment.getClass().getName().equals(TemperatureDetailsFragment.class.getName()) )
            getChildFragmentManager().popBackStackImmediate();
        // commitAllowingStateLoss lets the switch happen even after the state has been saved, for
        // example when an event arrives in the background. Such a transaction can be lost on
        // restore.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commitAllowingStateLoss();

        mSelectedTab = pIndex;
    }

    private void onTabSelected(int pIndex) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("last.trailer.tab", pIndex).apply();
    }

    /**
     * Maps each tab code to a page key and skips codes with no case. Code 8 is numbered as it
     * repeats, so codes [0, 8, 8] give "general", "temperatures_1", "temperatures_2".
     */
    private static List<String> generatePageKeys(Trailer pTrailer) {
        List<String> result = new ArrayList<String>();
        int temperatureCount = 0;
        for (Integer tab : eu.ralvara.common.helper.Common.nonNullIterable(pTrailer.getTabs())) {
            switch (tab) {
                case 0:
                    result.add("general");
                    break;
                case 1:
                    result.add("ebs");
                    break;
                case 2:
                    result.add("chamber");
                    break;
                case 3:
                    result.add("fuel");
                    break;
                case 4:
                    result.add("tpms");
                    break;
                case 5:
                    result.add("brakepadwear");
                    break;
                case 6:
                    result.add("doorlock");
                    break;
                case 7:
                    result.add("elevatingroof");
                    break;
                case 8:
                    temperatureCount++;
                    result.add(String.format("temperatures_%d", temperatureCount));
                    break;
                case 23:
                    result.add("drivingtimes");
                    break;
                case 42:
                    result.add("navigation");
                    break;
                case 43:
                    result.add("vehicledata");
                    break;
            }
        }

        return result;
    }

    /**
     * Counts how many chamber codes (2) appear in the trailer's tab codes up to and including
     * position pIndex. For example, codes [0, 2, 2] with pIndex 2 give chamber 2. Returns 1 when
     * pIndex does not hold a chamber code.
     */
    private static int getChamberNumber(Trailer pTrailer, int pIndex) {
        int cNum = 0;
        for (int i = 0; i < pTrailer.getTabs().size(); i++) {
            if (pTrailer.getTabs().get(i) != 2) continue;
            cNum++; // increment the current chamber number
            if (i == pIndex) return cNum;
        }

        return 1;
    }

    /**
     * Builds a tab title. Some titles colour their leading word, grey when selected and
     * highlighted otherwise. Keys with no case, such as "general", get an empty title.
     */
    private SpannableString getTabTitle(List<String> pPageKeys, int pIndex) {
        SpannableString title = null;
        boolean isSelected = pIndex == mSelectedTab;

        switch (pPageKeys.get(pIndex)) {
            case "ebs":
                title = new SpannableString("EBSData");
                // The span end offsets count characters: 3 covers "EBS", 4 covers "Temp" or
                // "Tire", and 8 covers "BrakePad".
                if (isSelected) title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, 3, 0);
                else title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data)), 0, 3, 0);
                break;
            case "temperatures":
            case "temperatures_1":
            case "temperatures_2":
                title = new SpannableString("TempMonitor");
                if (isSelected) title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, 4, 0);
                else title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data)), 0, 4, 0);
                break;
            case "tpms":
                title = new SpannableString("TireMonitor");
                if (isSelected) title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, 4, 0);
                else title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data)), 0, 4, 0);
                break;
            case "brakepadwear":
                title = new SpannableString("BrakePadMonitor");
                if (isSelected) title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, 8, 0);
                else title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data)), 0, 8, 0);
                break;
            case "drivingtimes":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.title_rlz));
                break;
            case "navigation":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.map));
                break;
            case "vehicledata":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.alarm_vehicle_label));
                break;
            case "fuel":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.label_petrol));
                break;
            case "chamber":
                int chamberNumber = getChamberNumber(mTrailer, pIndex);
                // The chamber number is formatted into the title string, so two chamber tabs read
                // as chamber 1 and chamber 2.
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.chamber_tab_title, chamberNumber));
                break;
            case "doorlock":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.tab_title_door_lock));
                break;
            case "elevatingroof":
                title = new SpannableString(getString(com.solmetor.lib_string_res.R.string.tab_title_elevating_roof));
                break;
            default:
                title = new SpannableString("");
                break;
        }
        return title;
    }


    /**
     * Chooses the icon for a page key. Several keys and the default case share the same warning
     * drawable.
     */
    private Drawable getTabIconDrawable(List<String> pPageKeys, int pIndex) {
        Drawable result;

        switch (pPageKeys.get(pIndex)) {
            case "ebs":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs, null);
                // getDrawable may return null, and only the EBS icon is tinted, so it is the only
                // case with a null check.
                if (result != null)
                    result.setTint(getResources().getColor(R.color.icon_color));
                break;
            case "brakepadwear":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
            case "temperatures":
            case "temperatures_1":
            case "temperatures_2":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_temp_monitor, null);
                break;
            case "tpms":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tire_monitor, null);
                break;
            case "drivingtimes":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailermenu_drivingtimes, null);
                break;
            case "navigation":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailermenu_navigation, null);
                break;
            case "vehicledata":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailermenu_truck, null);
                break;
            case "fuel":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
            case "chamber":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
            case "doorlock":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
            case "elevatingroof":
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
            default:
                result = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ebs_warning, null);
                break;
        }

        return result;
    }

    /**
     * Rebuilds the page keys from mTrailer each time, so pIndex lines up with the tab row only
     * while mTrailer is the trailer that refreshTabs used.
     */
    private Fragment getContentFragment(int pIndex) {
        Fragment result = null;
        switch (generatePageKeys(mTrailer).get(pIndex)) {
            case "ebs":
                result = EBSFragment.newInstance(mTrailer);
                break;
            case "temperatures_1": {
                // The number passed matches the key suffix, so each temperatures tab shows its own
                // view. Both register this fragment so detail clicks come back here.
                TemperaturesFragment f = TemperaturesFragment.newInstance(mTrailer, 1);
                f.setDetailsListener(this);
                result = f;
                break;
            }
            case "temperatures_2": {
                TemperaturesFragment f = TemperaturesFragment.newInstance(mTrailer, 2);
                f.setDetailsListener(this);
                result = f;
                break;
            }
            case "tpms":
                result = TPMSFragment.newInstance(mTrailer);
                break;
            case "brakepadwear":
                result = BrakePadWearFragment.newInstance(mTrailer);
                break;
            case "vehicledata":
                result = VehicleDataFragment.newInstance(mTrailer);
                break;
            case "drivingtimes":
                // The driving-times page is the only one that does not receive the trailer.
                result = DrivingTimeFragment.newInstance(true);
                break;
            case "navigation":
                result = MapsFragment.newInstance(mTrailer);
                break;
            case "fuel":
                result = CoolingFuelFragment.newInstance(mTrailer);
                break;
            case "doorlock":
                result = DoorLockFragment.newInstance(mTrailer);
                break;
            case "elevatingroof":
                result = ElevatingRoofFragment.newInstance(mTrailer);
                break;
            default:
                // Any key with no case, such as "general" or "chamber", shows the placeholder
                // fragment.
                result = new NotImplementedFragment();
                break;
        }
        return result;
    }

    @Override
    public void onDetailsClicked(TemperatureAsset pAsset) {
        TemperatureDetailsFragment f = TemperatureDetailsFragment.newInstance(pAsset);
        f.setTemperatureGoneListener(this);

        // Pushed onto the back stack so Back returns to the temperatures list. switchToTab pops it
        // again when the user changes tabs.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_content, f).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onTempsGone() {
        // Called when the details screen's asset is gone. Switching to the first tab also pops the
        // details entry, since that tab's fragment is not a details fragment.
        switchToTab(0);
    }

    /**
     * Recomputes every tab title so the title colours follow the current mSelectedTab. The key
     * list must be the one that built the tab row, so that indices match.
     */
    private void updateTabTitles(List<String> pPageKeys) {
        if ( mTabs == null || pPageKeys == null )
            return;

        for ( int i = 0; i < mTabs.getChildCount(); i++ ) {
            View tab = mTabs.getChildAt(i);
            if ( tab == null )
                continue;

            TextView title = tab.findViewById(R.id.title);
            if ( title == null )
                continue;

            SpannableString text = getTabTitle(pPageKeys, i);
            title.setText(text);
        }
    }

}
