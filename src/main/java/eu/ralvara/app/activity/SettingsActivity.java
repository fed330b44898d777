/*
 * Builds the settings screen from an XML resource and then adapts it to the driver's
 * configuration. Depending on ConfigHelper checks and the app flavor, entries are hidden, wired to
 * click handlers or seeded with stored defaults. The night-mode switches store their choice in the
 * default shared preferences, push it to AppCompatDelegate and recreate the activity so the new
 * theme applies. onStart compares the saved uiMode night bits to catch changes made while the
 * activity was stopped. A password dialog can add back advanced entries that were removed earlier,
 * and Wi-Fi QR scans return through onActivityResult.
 */
package eu.ralvara.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.torlerel.android.util.DiagnosticsFileCollectorTask;
import com.torlerel.rt.core.Trace;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.compat.ActionBarCompat;
import eu.ralvara.app.compat.AppCompatPreferenceActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.app.helper.WorkStateHelper;
import eu.ralvara.app.helper.WorkStateHelperFactory;
import eu.ralvara.common.android.SettingsStarter;
import eu.ralvara.common.model.Driver;

import java.io.File;

public class SettingsActivity extends AppCompatPreferenceActivity {
	private static final String	TAG							= "Settings";
	/**
	 * Public keys of the personalization id and name entries, looked up in
	 * enableIdPreferenceAndNamePreference.
	 */
	public final static String	PREFERENCE_PERSO_ID			= "personalization_id";
	public final static String	PREFERENCE_PERSO_NAME		= "personalization_name";
	/**
	 * Kept as fields because the advanced-settings password dialog adds these preferences back
	 * after they have been removed from their category, when findPreference can no longer reach
	 * them.
	 */
	private PreferenceScreen	personalizationPreference;
	private Preference			wifiPreference;
	private Preference			serverIpAndPortPreference;
	private Preference			scanWifiPreference;
	private Preference			advancedSettingsPreference;
	private Preference			languagePreference;
	private Context				mContext;
	/**
	 * Night bits of uiMode captured in onCreate and compared in hasNightModeChanged to decide
	 * whether onStart must recreate the activity.
	 */
	private int mCurrentNightMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Save night mode on start */
		mCurrentNightMode = getCurrentNightMode();
		mContext = this;

		// The driver supplies both the flavor string and the configuration that ConfigHelper
		// reads, and this one helper drives every show or hide decision below.
		Driver driver = Application.getInstance().getDriver();
		ConfigHelper configHelper = new ConfigHelper(driver);

		// Preferences must be inflated before any findPreference call below; otherwise every
		// lookup returns null.
		addPreferencesFromResource(R.xml.settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Common.forceOrientation(this);

		// Fills the version entry's summary from the flavor; see updateSettings.
		updateSettings(driver.getAppFlavor());

    // diagnostics
    Preference diagnosticsReportpreference = findPreference("diagnostics");
    if (diagnosticsReportpreference != null) {
      diagnosticsReportpreference.setOnPreferenceClickListener(preference -> {
        // Opens BaseActivity with a fragment extra naming the diagnostics screen rather than
        // showing it inside this activity.
        startActivity(new Intent(this, BaseActivity.class).putExtra("fragment", "diagnostics"));
        return true;
      });
    }

		wifiPreference = findPreference("wifi");
		if(wifiPreference != null) {
			// wifi preference
			if(configHelper.isFleetboardHardware() || configHelper.isMilockEnabled()) {
				// On the hardware or lock configurations the Wi-Fi entry is removed from the
				// advanced category; otherwise a click opens the system Wi-Fi list.
				PreferenceCategory category = (PreferenceCategory) findPreference("advanced_cat");
                category.removePreference(wifiPreference);
			} else {
				wifiPreference.setOnPreferenceClickListener(CLickedWifiPreference -> {
                    SettingsStarter.OpenStandardWifiList(this);
                    return true;
				});
			}

		}

		scanWifiPreference = findPreference("scan_wifi");
		// scan wifi preference
		if (scanWifiPreference != null) {
			// Scanning needs the scan option on and the lock off; a click starts a QR scan whose
			// result arrives in onActivityResult.
			if(configHelper.scanWifiEnabledPreferences() && !configHelper.isMilockEnabled()) {
				scanWifiPreference.setOnPreferenceClickListener(CLickedWifiPreference -> {
                    IntentIntegrator qrScan = new IntentIntegrator(this);
                    qrScan.initiateScan();
                    return true;
				});
			}else{
				PreferenceCategory category = (PreferenceCategory) findPreference("advanced_cat");
				category.removePreference(scanWifiPreference);
			}
		}


		// language preference
		languagePreference = findPreference("language");
		if (languagePreference != null) {
			// The language entry opens the device's language list unless the config hides it, in
			// which case it is removed from the general category.
			if (!configHelper.hideLanguageSelection()) {
				languagePreference.setOnPreferenceClickListener(preference -> {
                    SettingsStarter.OpenDeviceSpecificLanguageList(this);
                    return true;
				});
			} else {
				PreferenceCategory category = (PreferenceCategory) findPreference("general");
				category.removePreference(languagePreference);
			}
		}

		// Night mode preference
		Preference preferenceNight = findPreference("night_manually");
		if (preferenceNight != null) {
			preferenceNight.setDefaultValue(false);
			final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
					SettingsActivity.this);
			// Writing the default explicitly means the getBoolean below and the contains check in
			// the auto listener find a stored value even before the switch has ever been touched.
			if (!mPrefs.contains("night_manually"))
				mPrefs.edit().putBoolean("night_manually", false).commit();

			/* Lock the preference when auto mode is enabled */
			if (Boolean.valueOf(mPrefs.getBoolean("dayNight_auto", false))) {
				// The manual switch is greyed out while auto mode is on, so only one of the two
				// decides the theme.
				preferenceNight.setShouldDisableView(true);
				preferenceNight.setEnabled(false);
			} else {
				preferenceNight.setShouldDisableView(false);
				preferenceNight.setEnabled(true);
			}
			/* Preference listener - set night mode and recreate the view */
			preferenceNight.setOnPreferenceChangeListener((p, newValue) -> {
				if (newValue instanceof Boolean) {
					boolean darkMode = Boolean.valueOf((Boolean) newValue).booleanValue();
					// Mode 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO; recreate reloads the screen
					// with the new theme.
					AppCompatDelegate.setDefaultNightMode(darkMode ? 2 : 1);
					recreate();
				}
				return true;
			});
		}

		// auto mode
		Preference preferenceAuto = findPreference("dayNight_auto");
		// On API 29 and above the auto option follows the system dark theme, so its title is
		// changed to match.
		if (preferenceAuto != null) {
			/* Change Auto to Follow automatic for Android 10 (API 29) */
			if (Build.VERSION.SDK_INT >= 29)
				preferenceAuto.setTitle(com.solmetor.lib_string_res.R.string.day_night_mode_follow_system);
			else
				preferenceAuto.setTitle(com.solmetor.lib_string_res.R.string.day_night_mode_auto);

			preferenceAuto.setDefaultValue(false);
			final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
					SettingsActivity.this);
			if (!mPrefs.contains("dayNight_auto"))
				mPrefs.edit().putBoolean("dayNight_auto", false).commit();

			preferenceAuto.setOnPreferenceChangeListener((p, newValue) -> {
				if (newValue instanceof Boolean) {
					// A true value locks the manual switch and selects an automatic mode, while
					// false re-applies the stored manual choice.
					boolean locked = Boolean.valueOf((boolean) newValue);
					/* lock the preference when auto mode is enabled */
					if (preferenceNight != null) {
						preferenceNight.setShouldDisableView(locked);
						preferenceNight.setEnabled(!locked);
					}
					/* set the night mode or auto */
					if (!locked) {
						// Turning auto off restores the manual setting: a stored true gives mode 2
						// and false gives mode 1.
						if (mPrefs.contains("night_manually"))
							AppCompatDelegate.setDefaultNightMode(
									mPrefs.getBoolean("night_manually", false) ? 2 : 1);
					} else {
						// -1 is MODE_NIGHT_FOLLOW_SYSTEM on API 29 and above, and 0 is the
						// time-based auto mode on older versions.
						if (Build.VERSION.SDK_INT >= 29)
							AppCompatDelegate.setDefaultNightMode(-1);
						else
							AppCompatDelegate.setDefaultNightMode(0);
					}
					// recreate the view
					recreate();
				}
				return true;
			});
		}

		// launch on boot
		Preference preferenceLaunchOnBoot = findPreference("launch.on.boot");
		if (preferenceLaunchOnBoot != null) {
			if (configHelper.isFleetboardHardware()) {
				PreferenceCategory category = (PreferenceCategory) findPreference("general");
				category.removePreference(preferenceLaunchOnBoot);
			} else {
				// The stored default is the inverse of the config flag: when default start on boot
				// is disabled, false is written; otherwise true is written.
				boolean b = !configHelper.isDefaultStartOnBootDisabled();
				preferenceLaunchOnBoot.setDefaultValue(b);
				final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
						SettingsActivity.this);
				if (!mPrefs.contains("launch.on.boot"))
					mPrefs.edit().putBoolean("launch.on.boot", b).commit();
			}
		}

		// diagnostics report
		Preference diagnosticsPreference = findPreference("diagnostics_report");
		if (diagnosticsPreference != null ) {
			diagnosticsPreference.setOnPreferenceClickListener(preference -> {
                DialogInterface.OnClickListener questionDialogOnClickListener = (dialog, which) -> {
                    // Only the positive button starts collection. The task is handed the
                    // non-cancelable progress dialog plus the ids of the ready and error messages.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int padding = 20;
                        ProgressBar pb = new ProgressBar(SettingsActivity.this);
                        AlertDialog progressDlg = new AlertDialog.Builder(SettingsActivity.this).setView(pb, padding, padding, padding, padding)
                                .setCancelable(false).create();
                        progressDlg.show();
                        DiagnosticsFileCollectorTask dfct = new DiagnosticsFileCollectorTask();
                        dfct.execute(SettingsActivity.this, com.solmetor.lib_string_res.R.string.dialog_diagnostics_report_ready, com.solmetor.lib_string_res.R.string.dialog_diagnostics_report_error, progressDlg);
                    }
                };

                // Both buttons share one listener; the which check above makes the negative button
                // do nothing.
                AlertDialog sharedDialog = new AlertDialog.Builder(this)
                        .setMessage(com.solmetor.lib_string_res.R.string.dialog_create_diagnostics_report)
                        .setPositiveButton(android.R.string.yes, questionDialogOnClickListener)
                        .setNegativeButton(android.R.string.no, questionDialogOnClickListener)
                        .show();

                return true;
            });
		}
		/* Check if Logfiles is enabled */
		Preference preferenceOnCheckbox = findPreference("logfiles_enabled");
		if (preferenceOnCheckbox != null) {
			preferenceOnCheckbox.setDefaultValue(false);
			final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
					this);
			if (!mPrefs.contains("logfiles_enabled"))
				mPrefs.edit().putBoolean("logfiles_enabled", false).commit();
			Log.d(TAG,"Logfiles triggered");

			preferenceOnCheckbox.setOnPreferenceClickListener(preference -> {
                        /* Ask the driver if the log files have to remove */
						if (!mPrefs.getBoolean("logfiles_enabled", false)) {
							DialogInterface.OnClickListener okDialogClickListener =
									(dialog, which) -> {
											deleteFiles();
									};

							DialogInterface.OnClickListener cancelDialogClickListener =
									(dialog, which) -> { };

							AlertDialog sharedDialog = new AlertDialog.Builder(mContext)
									.setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.dialog_delete_logfiles))
									.setPositiveButton(android.R.string.yes, okDialogClickListener)
									.setNegativeButton(android.R.string.no, cancelDialogClickListener)
									.show();
						}
					return false;
			});
		}

		// Marks the id and name entries persistent so their edits are saved under the public keys
		// above.
		enableIdPreferenceAndNamePreference();
		personalizationPreference = (PreferenceScreen) findPreference("personalization");
		// The remaining advanced entries are hidden by the same pattern, each gated on its own
		// config check.
		if(!configHelper.isPersonilazationOptionsEnabled() ) {
			removePreferenceFromScreen("advanced_cat", personalizationPreference);
		}
		serverIpAndPortPreference = findPreference("serverIPAndPort");
		if(!configHelper.setConnectionParamsInSettings( ) ) {
			removePreferenceFromScreen("advanced_cat", serverIpAndPortPreference);
		}
		advancedSettingsPreference = findPreference("advanced_settings");
		// When advanced settings are enabled, the protected entries are hidden first and come back
		// only after a correct password; otherwise the password trigger itself is removed.
		if(configHelper.isAdvancedSettingsEnabled( ) ) {
			removePreferenceFromScreen("advanced_cat", serverIpAndPortPreference);
			removePreferenceFromScreen("advanced_cat", personalizationPreference);
			removePreferenceFromScreen("advanced_cat", wifiPreference);
			removePreferenceFromScreen("advanced_cat", scanWifiPreference);
			if (advancedSettingsPreference != null) {
				advancedSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A password-typed text field inflated from a layout serves as the dialog
						// body.
						final EditText input = (EditText) LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null);
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

						new AlertDialog.Builder(mContext, R.style.AlertDialogTheme).setTitle(mContext.getResources().getString(com.solmetor.lib_string_res.R.string.settings_password_dialog_title))
								.setMessage(mContext.getResources().getString(com.solmetor.lib_string_res.R.string.settings_password_dialog_message))
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Upper-casing the input and the configured password
												// makes the password check case-insensitive.
												String pass = input.getText().toString().toUpperCase();
												// Each entry is re-added only under the same
												// condition that kept it visible at creation. A
												// wrong password just closes the dialog with nothing
												// changed.
												if(pass.equals(configHelper.getAdvancedSettingsPassword().toUpperCase())) {
													// add hidden preferences
													if(!configHelper.isFleetboardHardware() && !configHelper.isMilockEnabled())
														addPreference("advanced_cat", wifiPreference);
													if(configHelper.setConnectionParamsInSettings())
														addPreference("advanced_cat", serverIpAndPortPreference);
													if(configHelper.scanWifiEnabledPreferences() && !configHelper.isMilockEnabled())
														addPreference("advanced_cat", scanWifiPreference);
													if(configHelper.isPersonilazationOptionsEnabled())
														addPreference("advanced_cat", personalizationPreference);
													// finally remove the trigger preference
													removePreferenceFromScreen("advanced_cat", advancedSettingsPreference);
												}
											}
										}).setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).setIcon(R.drawable.ic_warning).setView(input).show();
						return false;
					}
				});
			}
		}else{
			removePreferenceFromScreen("advanced_cat", advancedSettingsPreference);
		}

		// Scan first loading preference
		Preference preferenceScanFirstLoading = findPreference("scan_first_loading");
		if (preferenceScanFirstLoading != null) {
			// Only the flavor checked here keeps this option, seeded with false; every other
			// flavor loses it from the personalization category.
			if (driver.getAppFlavor().equals("leclerc")) {
				preferenceScanFirstLoading.setDefaultValue(false);
				final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
						SettingsActivity.this);
				if (!mPrefs.contains("scan_first_loading"))
					mPrefs.edit().putBoolean("scan_first_loading", false).commit();
			} else {
				removePreferenceFromScreen("personalization_cat", preferenceScanFirstLoading);
			}
		}

		// Remove advanced_cat if empty
		PreferenceCategory category = (PreferenceCategory) findPreference("advanced_cat");
		// Runs after all removals, so a category left with zero entries is dropped instead of
		// showing an empty header.
		if(category.getPreferenceCount() == 0) {
			this.getPreferenceScreen().removePreference(category);
		}
		applyWorkstateTheme(driver);
	}

	@Override
	public void onStart() {
		// A theme change made on another screen while this one was stopped is picked up here by
		// recreating.
		super.onStart();
		/* Check if UI should change */
		if(hasNightModeChanged())
			recreate();
	}

	private boolean hasNightModeChanged() {
		// applyDayNight lets the delegate apply the current default night mode before the uiMode
		// bits are read again.
		getDelegate().applyDayNight();
		return mCurrentNightMode != getCurrentNightMode();
	}

	private int getCurrentNightMode() {
		// 48 is 0x30, Configuration.UI_MODE_NIGHT_MASK. The result is 16 for night off, 32 for
		// night on and 0 when undefined.
		return getResources().getConfiguration().uiMode & 48;
	}

	public void enableIdPreferenceAndNamePreference(){
		EditTextPreference driverId = (EditTextPreference)findPreference(PREFERENCE_PERSO_ID);
		driverId.setPersistent(true);
		EditTextPreference driverName = (EditTextPreference)findPreference(PREFERENCE_PERSO_NAME);
		driverName.setPersistent(true);
	}

	/**
	 * Looks the preference up again by its key rather than removing pref directly. A null pref
	 * yields a null key because the exception is caught, and then nothing is removed; a missing
	 * category or key also leaves the screen unchanged.
	 */
	public void removePreferenceFromScreen(String cat, Preference pref){
		PreferenceCategory category = (PreferenceCategory) findPreference(cat);
		String key = null;
		try {
			key  = pref.getKey();
		}catch (NullPointerException e){
			e.printStackTrace();
		}
		if(key != null){
			Preference removeThisPref = findPreference(key);
			if(category != null && removeThisPref != null){
				category.removePreference(removeThisPref);
			}
		}

	}

	/**
	 * Appends pref to the named category; a missing category makes this a no-op.
	 */
	public void addPreference(String cat, Preference pref){
		PreferenceCategory category = (PreferenceCategory) findPreference(cat);
		if(category !=  null)
			category.addPreference(pref);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow closes the settings screen.
			case android.R.id.home:
				finish();
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes that are not the scanner's, and a
		// cancelled scan has null contents; both cases go to the superclass.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(result != null && result.getContents() != null) {
			try {
				// handleWifiScan returns the SSID. An IllegalArgumentException means the code held
				// no Wi-Fi data, and any other exception is traced as a failed network add.
				String ssid = ScanHelper.handleWifiScan(result.getContents());
				Toast.makeText(this, getString(com.solmetor.lib_string_res.R.string.msg_selected_wifi, ssid), Toast.LENGTH_SHORT).show();
			}catch(IllegalArgumentException iae) {
				Toast.makeText(this, getString(com.solmetor.lib_string_res.R.string.scancode_notawifi), Toast.LENGTH_SHORT).show();
			}catch(Exception e) {
				Trace.e(TAG, "Failed to add WifiNetwork", e);
				Toast.makeText(this, getString(com.solmetor.lib_string_res.R.string.scan_wifi_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void updateSettings(String flavor) {
		Preference preferenceVersion = findPreference("version");
		if (preferenceVersion != null) {

			// The second argument is true for every flavor except the one named in the check.
			preferenceVersion.setSummary(Common.getIdemAppsVersionInfo(getApplicationContext(),! "koegel".equals(flavor)));
		}
	}

    /**
     * The title bar gets titleBarColor as a flat background, and the status bar is colored through
     * ActionBarCompat.
     */
    public void applyThemeColors(int statusBarColor, int titleBarColor) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(titleBarColor));
		ActionBarCompat.getInstance().setStatusBarColor(this, statusBarColor);
    }

	/**
	 * Apply workstate themes based on the {@link ConfigHelper#useTitlebarWorkstateTheme()} flag.
	 * @param driver
	 */
    public void applyWorkstateTheme(Driver driver) {
    	// The workstate theme uses one workstate color for both bars; otherwise the fixed dark
    	// background and primary dark colors are used.
    	if (new ConfigHelper(driver).useTitlebarWorkstateTheme()) {
    		WorkStateHelper workStateHelper = WorkStateHelperFactory.createWorkStateHelper(this, true);
    		applyThemeColors(workStateHelper.getWorkstateColor(), workStateHelper.getWorkstateColor());
    	} else {
    		applyThemeColors(getResources().getColor(R.color.background_dark), getResources().getColor(R.color.primary_dark));
    	}
    }

    private void deleteFiles() {
		// Only files directly inside the public Downloads directory are considered. listFiles
		// returns null when the directory is missing or unreadable, which ends the method.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		File directory = new File(path);
		// list all files inside that folder
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		// iterate through all files and delete
		// except ones containing "crash" in their name
		for (int i = 0; i < files.length; i++) {
			// only the files starting with "proxy_fleetdev" or "proxy_standalone"
			if (files[i].getName().startsWith("proxy_fleetdev")||files[i].getName().startsWith("proxy_standalone") ) {
				// For example, a file whose name starts with one of the two prefixes and has no
				// "crash" in it is deleted; a prefixed crash file or any other file is left alone.
				if(!files[i].getName().contains("crash")){
					// the "crash" log files are kept
					files[i].delete();
				}
			}
		}
	}
}
