/*
 * Acts as the process-wide Android application object. onCreate publishes the instance through a
 * static field, makes sure the external data folder exists, loads preference defaults and
 * subscribes to the default EventBus. The current Driver lives in one field shared by every caller
 * of getInstance. updateDriver replaces it and broadcasts DriverUpdatedEvent, while incoming
 * DriverEvent messages are filtered by unique id before they reach updateDriver. Nested classes
 * hold shared integer codes, preference keys and constants, and onTerminate unregisters from the
 * bus.
 */
package eu.ralvara.app;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.DriverEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Application extends android.app.Application implements IApplication {

  /**
   * Set in onCreate, so getInstance and getAndroidApp return null if they are called before the
   * framework has created the application.
   */
  private static Application INSTANCE;
  /**
   * Driver held for the whole process: replaced by updateDriver, emptied by clearDriver, and
   * created on demand by setConfig.
   */
  private Driver mDriver;

  public static Application getInstance() {
    return INSTANCE;
  }

  @Override
  public android.app.Application getAndroidApp() {
    return INSTANCE;
  }

  public static Map<Integer, Alert> getFakeAlerts() {
    return mFakeAlerts;
  }

  private static Map<Integer, Alert> mFakeAlerts = new HashMap<>();

  /**
   * NEW_ALERT sits far from the 0 to 4 range, so it cannot clash with those ids.
   */
  public static final class Notifications {
    public static final int NEW_MESSAGES = 0;
    public static final int APP_IS_ACTIVE = 1;
    public static final int NEW_TOUR = 2;
    public static final int NEW_SYSNOTE = 3;
    public static final int NEW_ALARM = 4;

    public static final int NEW_ALERT = 1337;
  }

  /**
   * The values 0 through 10 are each used exactly once across both groups below, so a new code
   * needs a number outside that range to keep the no-overlap rule.
   */
  public static final class Requests {
    /**
     * NOTE: These must never overlap!
     */
    public static final int TAKE_PICTURE_STOP_PROBLEM = 2;
    public static final int TAKE_PICTURE_TASK_PROBLEM = 3;
    public static final int TAKE_PICTURE_CHECKLISTITEM = 4;
    public static final int TAKE_SYSTEMTEST_PICTURE = 9;
    public static final int TAKE_MESSAGE_ATTACHMENT_PICTURE = 10;

    /**
     * For showing alerts
     */
    public static final int NOTIFICATION_ALERT = 0;
    public static final int ENABLE_GPS = 1;

    public static final int NOTIFICATION_NEW_TOUR = 5;
    public static final int NOTIFICATION_NEW_MESSAGES = 6;
    public static final int NOTIFICATION_NEW_SYSNOTE = 7;

    public static final int TAKE_MAINTENANCE_PICTURE = 8;
  }

  public static final class Preferences {
    public static final String FILTER_COMPLETED_STOPS = "filter.completed.stops";
    public static final String LAST_TOUR_ID = "last.tour.id";
    public static final String LAST_CHAT_PARTNER_ID = "last.chat.partner.id";
    public static final String LAST_WORK_BEGIN = "last.work.begin";
    public static final String LAST_WORK_END = "last.work.end";
    public static final String ALERT_NOTIFICATION_COUNTER = "alert.notification.counter";
    public static final String CACHED_PASSWORD_DEVCFG = "cache.devcfg.pwdcheck";
    public static final String CACHED_PASSWORD = "cache.password";
    public static final String CACHED_REMOTEUPDATE_CHANNEL = "cache.remoteupdate.channel";
    public static final String CACHED_USERNAME = "cache.username";
    public static final String CACHED_DEFDRV_ID = "cache.defdrvid";
    public static final String CACHED_DEFDRV_NAME = "cache.defdrvname";
    public static final String CACHED_OBUID = "cache.obuid";
    public static final String CACHED_LOGINTIME = "cache.logintime";
    public static final String CACHED_POI_DATA = "cache.poi_data";
    public static final String CACHED_POI_DATA_TIMESTAMP = "cache.poi_data_timestamp";
    public static final String CACHED_POI_DATA_LAST_UPDATE = "cache.poi_data_last_udpated";
    public static final String LOCATIONS = "locations";
    public static final String TEMP_REC_CALIB_RESUME_DATA = "trc.resume";
    public static final String LAST_VEHICLE_TAB = "last.vehicle.tab";
    public static final String LAST_TRAILER_TAB = "last.trailer.tab";
    /**
     * Holds the same key string as DRIVER, so both constants address one stored entry.
     */
    public static final String PREFERENCE_PERSO_ID = "driver";
    public static final String LAUNCH_ON_BOOT = "launch.on.boot";
    public static final String CPIK_LICENSE_VALID_UNTIL = "cpik.license.valid";
    public static final String SHOW_NEW_TOUR_DIALOG_ON_NEXT_START_WITH_TOUR = "show.new.tour.dialog";
    public static final String DRIVER = "driver";
    public static final String SESSION_DRIVER_ID = "session.driver.id";
  }

  public static final class Constants {
    /**
     * Resolved once, when Constants is first loaded, as the folder idem under the external storage
     * root.
     */
    public static final File DATA_FOLDER = new File(Environment.getExternalStorageDirectory(), "idem/");

    /**
     * 60 * 1000 = 60000 ms.
     */
    public static final int RESPONSE_LISTENER_TIMEOUT_MS = 1000 * 60; // one minute
    public static final float DIMMED_BRIGHTNESS = 0.25f;
    public static final int MAX_AUDIO_RECORD_DURATION_MS = 10 * 1000;
  }

  /* (non-Javadoc)
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Published before initDataDirectory and the bus registration, so anything reached from those
    // calls already sees getInstance return this object.
    Application.INSTANCE = this;

    initDataDirectory();
    // With readAgain false, the XML defaults are applied only if they have not been applied
    // before, so values the user has changed are kept.
    PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    // This registration routes DriverEvent posts to onEvent below, and onTerminate undoes it.
    EventBus.getDefault().register(this);
  }

  @Override public void onTerminate() {
    super.onTerminate();
    EventBus.getDefault().unregister(this);
  }

  public String[] getRequiredPermissions() {
    return null;
  }

  /**
   * Create a folder for the data files (photos, etc)
   */
  private void initDataDirectory() {
    // The .nomedia marker is only attempted when the folder itself is missing, so an existing
    // folder without the marker is left as is.
    if (!Constants.DATA_FOLDER.exists()) {
      Constants.DATA_FOLDER.mkdirs();
      // A .nomedia file tells Android's media scanner to skip the folder, which keeps stored
      // photos out of gallery apps.
      File nomedia = new File(Constants.DATA_FOLDER, ".nomedia");
      if (!nomedia.exists()) {
        try {
          nomedia.createNewFile();
        } catch (IOException e) {
          // A failure is only logged, and startup continues without the marker.
          Log.w(LOG_TAG, "Error creating .nomedia file", e);
        }
      }
    }
  }

  public Driver getDriver() {
    return this.mDriver;
  }

  /**
   * Every replacement, including null, is announced with DriverUpdatedEvent so that subscribers
   * can read getDriver again.
   */
  public void updateDriver(Driver driver) {
    this.mDriver = driver;
    EventBus.getDefault().post(new DriverUpdatedEvent());
  }

  /**
   * Unlike updateDriver, this posts no event, so listeners are not told that the driver is gone.
   */
  public void clearDriver() {
    this.mDriver = null;
  }

  public void onEvent(DriverEvent event) {
    // Accepts the event's driver when none is held, when the held driver has no unique id yet, or
    // when both ids match. For example, while holding id 7, an event for id 7 replaces the driver
    // and an event for id 9 is ignored.
    if(this.mDriver == null || this.mDriver.getUniqueId() == null || this.mDriver.getUniqueId().equals(event.getDriver().getUniqueId())) {
      this.updateDriver(event.getDriver());
    }
  }

  public void setConfig(final ArrayList<ConfigItem> config) {
    // Creates an empty Driver first so that config can be stored before any driver is known. No
    // DriverUpdatedEvent is posted on this path.
    if(this.mDriver == null) {
      this.mDriver = new Driver();
    }
    this.mDriver.setConfig(config);
  }

  public static final String LOG_TAG = "Idem App";
}
