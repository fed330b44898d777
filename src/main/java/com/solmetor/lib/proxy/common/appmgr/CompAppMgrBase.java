/*
 * Links client apps, connected by Messenger, with the runtime's other components and with a
 * navigation app reached by broadcasts that require a permission. Driver actions and data requests
 * are unpacked on the caller's thread, then run one at a time on the single-thread mWorker and
 * routed by type to handler methods. Many of those are abstract or empty for subclasses; others
 * forward to the injected handlers. Replies go to the sender with its transaction id, while status
 * updates go to every registered client, optionally throttled per category. onLoad needs
 * injectHandlers to have run first. It also renders driving-time and temperature widgets as
 * RemoteViews.
 */
package com.solmetor.lib.proxy.common.appmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solmetor.app.android.core.test.ISystemTests;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.solmetor.app.android.core.test.SystemTestsData;
import com.solmetor.lib.proxy.common.ICompUpdaterCom;
import com.solmetor.lib.proxy.common.UiEventHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.BbvHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.EbsHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.MessagesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.svrnavireq.ISvrNaviReq;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.solmetor.lib.proxy.common.templog.ITempLogMgr;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.helper.DriverTaskHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.GeoLocation;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.ObuUpdateDownloadState;
import eu.ralvara.common.model.ObuUpdateState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.templog.TempLog;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class CompAppMgrBase extends Component implements UiEventHandler, UiController
{
	public static final String SHORT_NAME = "AppMgr";
	public static final String TAG = "CompAppMgrBase";

	/**
	 * Key in the default shared preferences under which the most-recently-used trailer ids are
	 * stored as a JSON array of strings. getTrailerList reads this key and
	 * updateMostRecentlyUsedTrailers rewrites it.
	 */
	private static final String PREF_TRAILERS_MRU = "p_trailers_mru";
	/**
	 * Upper bound on that stored list. updateMostRecentlyUsedTrailers drops the last entry once a
	 * new id would make the list longer than five.
	 */
	private static final int MAX_SIZE_TRAILERS_MRU = 5;

	// -- utility classes --
	protected final ThrottledRunnerMgr mThrottledRunner = new ThrottledRunnerMgr(5);
	/**
	 * Pairs query results with pending queries. trigger feeds it every incoming app event before
	 * anything else, onTimer advances it by 1000 each second, and the QueryUtilities calls in this
	 * class take it to start and await their queries.
	 */
	protected final TransactionManager mTransactionMgr = new TransactionManager();
	/**
	 * Single worker thread that runs every driver action, data request and navi broadcast in
	 * arrival order. Two queued requests therefore never overlap, but a slow handler delays
	 * everything queued behind it.
	 */
	protected final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * Driver tasks get the first chance at checklist items and status changes, and task and
	 * task-action requests look them up by unique id. This class only reads the list.
	 */
	protected final List<DriverTask> mDriverTasks = new ArrayList<>();
	/**
	 * Messengers of the registered clients. onClientRegistered and onClientUnregistered maintain
	 * it, and sendToAllClients iterates it for broadcasts.
	 */
	ClientTable mClients = new ClientTable();
	/**
	 * The component itself, seen through its event-sender interface. handleSysNotificationReq uses
	 * it to publish locally created system notifications.
	 */
	private final IAppEventSender mAppEventSender = this;
	private Gson mGson;
	protected BroadcastReceiver mNaviReceiver;
	/**
	 * Last accepted remote navigation target and its request time in seconds. onRemoteNaviRequest
	 * uses them to drop a repeat of the same location that arrives within 30 seconds.
	 */
	private GeoLocation mPreviousRemoteNaviRequest;
	private long mPreviousRemoteNaviTimestamp;

	/**
	 * Used for resources, broadcasts, shared preferences and receiver registration.
	 */
	protected final Context mContext;

	// -- Handlers --
	protected EbsHandler mEbsHandler;
	/**
	 * Filled by injectHandlers. onLoad insists on all of them except the BBV handler, which
	 * handleRequestBBV uses directly and invalidateTrailerData checks for null.
	 */
	protected TourHandler mTourHandler;
	protected BbvHandler mBbvHandler;
	protected TpmsHandler mTpmsHandler;
	protected MessagesHandler mMessagesHandler;
	protected TemperaturesHandler mTemperaturesHandler;

	/**
	 * Cached result of the last permission check and the time in ms it was taken. A time of 0
	 * means no check yet, and handleActionPermissionCheckReq writes 1 to force the next call to
	 * check again.
	 */
	private String[] m_missingPermissions = null;
	private long m_lastPermissionsUpdate = 0;

	/**
	 * Only stores the context. The handlers must still be supplied through injectHandlers before
	 * the runtime calls onLoad.
	 */
	public CompAppMgrBase( final String cCompId, final Context cContext )
	{
		super( cCompId );

		mContext = cContext;
	}

	/**
	 * Runs on mWorker for each navi REQUEST broadcast. The int extra "type" picks the responder
	 * and reads -1 when absent. Each responder returns an Intent or null. A non-null answer gets
	 * the caller's "context" string copied back unchanged and is broadcast under the
	 * navi-interface permission, so only receivers holding that permission receive it. Unknown
	 * types are logged and get no answer.
	 */
	private void handleNaviRequest( final Intent cIntent )
	{
		Intent vResponse = null;

		int vType = cIntent.getIntExtra( "type", -1 );
		Trace.d( TAG, "Received Navi Request: " + vType );

		// -- check which kind of data is requested --
		switch( vType )
		{
			case 2:
				Log.d( TAG, "handleNaviRequest with intenttype Driver" );
				vResponse = handleNaviRequestDriver();
				break;
			case 3:
				vResponse = handleNaviRequestCommunicationState();
				break;

			case 4:
				vResponse = handleNaviRequestLicenseInfo();
				break;

			case 1:
				vResponse = handleNaviRequestWidget( cIntent );
				break;

			case 11:
				Log.d( TAG, "handleNaviRequest with intenttype DataUpdate" );
				vResponse = handleNaviRequestDataUpdate();
				break;

			default:
				vResponse = null;
				Trace.w( TAG, "Unknown Navi Request Data Type: " + vType );
		}

		// -- send the response if any --
		if ( vResponse != null )
		{
			if ( cIntent.hasExtra( "context" ) )
			{
				vResponse.putExtra( "context", cIntent.getStringExtra( "context" ) );
			}

			mContext.sendBroadcast( vResponse, "com.zendazo.permission.NAVI_INTERFACE" );
		}
	}

	/**
	 * Builds the answer for request type 1 and receives the whole request so the subclass can read
	 * its extras. handleActionDrivingTimeDetails also calls it, with a synthetic intent that
	 * carries "daynightmode" and "index".
	 */
	protected abstract Intent handleNaviRequestWidget( Intent cIntent );

	/**
	 * Hands navi NOTIFICATION broadcasts to the NaviMgr component. If the runtime has no such
	 * component registered, the notification is dropped silently.
	 */
	protected void handleNaviNotification( final Intent cIntent )
	{
		// -- dispatch --
		final INaviMgr vNaviMgr = (INaviMgr)Runtime.getComponent( "NaviMgr" );

		if ( vNaviMgr != null )
			vNaviMgr.handleNaviNotification( cIntent );
	}

	/**
	 * Broadcasts a notification code to the navigation side as the int extra "type", under the
	 * same permission as request answers. handleNaviCancelRouteConfirmed calls it with 13.
	 */
	protected void sendNaviNotification( final int cNotification )
	{
		final Intent vNotificationIntent = new Intent( "com.zendazo.action.proxy.NOTIFICATION" );

		vNotificationIntent.putExtra( "type", cNotification );

		mContext.sendBroadcast( vNotificationIntent, "com.zendazo.permission.NAVI_INTERFACE" );
	}

	/**
	 * Placeholder widget for when nothing can be shown. Bit 0x20 of the packed parameters selects
	 * night colours: 0x25 & 0x20 equals 0x20, so 0x25 gives night mode, and 0x05 gives day mode.
	 * No other bit is read here.
	 */
	protected RemoteViews getNoDataAvailableRemoteView( final int cPackedParameters )
	{
		// night mode flag in the packed parameters
		final boolean vNightmode = ( cPackedParameters & 0x20 ) == 0x20;

		final RemoteViews vRemoteView = new RemoteViews( mContext.getPackageName(), R.layout.widget_nodata );
		vRemoteView.setInt( R.id.nodataerror, "setTextColor",
				mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
		vRemoteView.setInt( R.id.nodataerror, "setBackgroundColor",
				mContext.getResources().getColor( vNightmode ? R.color.backgrnd : R.color.backgrnd_white ) );

		return vRemoteView;
	}

	/**
	 * Builds the driving-times widget page. It adds cCount page dots with dot cIndex highlighted,
	 * so cCount 3 with cIndex 1 gives dim, bright, dim. It returns null when there is no
	 * CompDrvData component, no driving-time data or no configured item types. It returns an
	 * error-only view when the data has no update time. Otherwise it fills the timestamp line,
	 * three value sections from the configured item types and a status icon from getAdTcoState.
	 */
	protected RemoteViews getDrvTimesRemoteView( final int cCount, final int cIndex, final int cPackedParameters )
	{
		RemoteViews vRemoteView = null;
		final boolean vNightmode = ( cPackedParameters & 0x20 ) == 0x20;
		vRemoteView = new RemoteViews( mContext.getPackageName(), R.layout.widget_drv_times );

		vRemoteView.setInt( R.id.data, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.label_background : R.color.backgrnd_white ) );
		vRemoteView.setInt( R.id.widget_title_wrapper, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey ) );
		vRemoteView.setInt( R.id.widget_title, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey ) );
		vRemoteView.setInt( R.id.widget_title, "setTextColor",
				mContext.getResources().getColor( vNightmode ? R.color.primary_light_nightmode : R.color.primary_light_daymode ) );

		// Each dot is a separate RemoteViews added into widget_pageinfo. With cCount 0 no dots are
		// added.
		for ( int i = 0; i < cCount; i++ )
		{
			final RemoteViews vSelectorRemoteView = new RemoteViews( mContext.getPackageName(), R.layout.widget_selector );
			if ( cIndex == i )
			{
				vSelectorRemoteView.setInt( R.id.selector, "setColorFilter",
						mContext.getResources()
								.getColor( vNightmode ? R.color.sidebar_selector_enabled_night : R.color.sidebar_selector_enabled_day ) );
			}
			else
			{
				vSelectorRemoteView.setInt( R.id.selector, "setColorFilter",
						mContext.getResources()
								.getColor( vNightmode ? R.color.sidebar_selector_disabled_night : R.color.sidebar_selector_disabled_day ) );
			}
			vRemoteView.addView( R.id.widget_pageinfo, vSelectorRemoteView );
		}

		final IDrvData vDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
		DrivingTimeSL vDrivingTimeData = null;
		Date vDrivingTimeTimestamp = null;

		if ( vDrvData != null )
		{
			vDrivingTimeData = vDrvData.getDrivingTime( null, false );
		}

		// Having no data at all yields null instead of a view, so callers have to cope with a
		// missing widget.
		if ( vDrivingTimeData != null )
		{
			vDrivingTimeTimestamp = vDrivingTimeData.getAdObuUpdateTime();
		}
		else
		{
			return null;
		}

		if ( vDrivingTimeTimestamp != null )
		{
			String vTimestampFormatted;
			DateFormat vTimestampShort = new SimpleDateFormat( "HH:mm", Locale.GERMANY );
			vTimestampFormatted = vTimestampShort.format( vDrivingTimeTimestamp );

			Date vDateNow = new Date();

			vRemoteView.setInt( R.id.timestamp_wrapper, "setBackgroundColor",
					mContext.getResources()
							.getColor( vNightmode ? R.color.label_background : R.color.backgrnd_white ) );
			vRemoteView.setViewVisibility( R.id.timestamp_wrapper, View.VISIBLE );

			// The age of the data picks the colour. A timestamp from another day shows its date
			// and time in the alarm colour. One from today that isOlderThanOneMin judges older
			// than a minute shows only the time, in the warning colour. Anything fresher uses the
			// normal text colour. Example: data stamped yesterday at 10:00 shows yesterday's date
			// and 10:00 in the alarm colour.
			if ( DrivingTimeHelper.isDateNotTodaysDate( vDrivingTimeTimestamp, vDateNow ) )
			{
				DateFormat vTimestampDate = new SimpleDateFormat( "dd.MM.yy", Locale.GERMANY );
				vRemoteView.setTextViewText( R.id.valueTimestampDate, vTimestampDate.format( vDrivingTimeTimestamp ) );
				vRemoteView.setInt( R.id.valueTimestampDate, "setTextColor",
						mContext.getResources().getColor( R.color.content_alarm ) );
				vRemoteView.setViewVisibility( R.id.valueTimestampDate, View.VISIBLE );

				vRemoteView.setTextViewText( R.id.valueTimestamp, vTimestampFormatted );
				vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
						mContext.getResources().getColor( R.color.content_alarm ) );
				vRemoteView.setImageViewResource( R.id.iconTimestamp, R.drawable.ic_clock_time );
				vRemoteView.setInt( R.id.iconTimestamp, "setColorFilter",
						mContext.getResources().getColor( R.color.content_alarm ) );
			}
			else if ( DrivingTimeHelper.isDataOlderThanOneMin( vDrivingTimeTimestamp.getTime(), vDateNow.getTime() ) )
			{
				vRemoteView.setViewVisibility( R.id.valueTimestampDate, View.GONE );

				vRemoteView.setTextViewText( R.id.valueTimestamp, vTimestampFormatted );
				vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
						mContext.getResources().getColor( R.color.content_warning ) );
				vRemoteView.setImageViewResource( R.id.iconTimestamp, R.drawable.ic_clock_time );
				vRemoteView.setInt( R.id.iconTimestamp, "setColorFilter",
						mContext.getResources().getColor( R.color.content_warning ) );
			}
			else
			{
				vRemoteView.setViewVisibility( R.id.valueTimestampDate, View.GONE );

				vRemoteView.setTextViewText( R.id.valueTimestamp, vTimestampFormatted );
				vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
						mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
				vRemoteView.setImageViewResource( R.id.iconTimestamp, R.drawable.ic_clock_time );
				vRemoteView.setInt( R.id.iconTimestamp, "setColorFilter",
						mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			}
		}
		else
		{
			// Without an update time, the data block and the timestamp row are hidden and only the
			// no-data text is shown. The method returns before any section is filled.
			vRemoteView.setViewVisibility( R.id.timestamp_wrapper, View.GONE );
			vRemoteView.setViewVisibility( R.id.data, View.GONE );

			vRemoteView.setViewVisibility( R.id.valueError, View.VISIBLE );
			vRemoteView.setTextViewText( R.id.valueError,
					mContext.getString( com.solmetor.lib_string_res.R.string.no_data_available ) );

			vRemoteView.setInt( R.id.valueError, "setTextColor",
					mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );

			vRemoteView.setInt( R.id.valueError, "setBackgroundColor",
					mContext.getResources().getColor( vNightmode ? R.color.backgrnd : R.color.backgrnd_white ) );

			return vRemoteView;
		}

		final String vActualTcoState = vDrivingTimeData.getAdTcoState();

		// Three slots, one per widget section. setWidgetData fills slot i for configured item i. A
		// slot whose item is null stays null, so updateWidgetSection later skips that section.
		final Long[] vDrivingTimes = new Long[3];
		final String[] vDrivingTimesTitle = new String[3];

		// Configuration decides which item goes into each section, and null here means no widget
		// at all. The later direct reads of vType[0] to vType[2] need this array to have at least
		// three entries.
		final DrivingTimeHelper.drvTimeItemType[] vType = DrivingTimeHelper.getDrvTimeItemTypeFromConfig();
		if ( vType == null )
			return null;

		for ( int i = 0; i < vType.length; i++ )
		{
			if ( vType[i] != null )
			{
				DrivingTimeHelper.setWidgetData( vDrivingTimeData, vType[i], i, vDrivingTimes, vDrivingTimesTitle, getContext() );
			}
		}

		int vStatusIconDrawable = 0;
		// Maps the four known state strings to icons. Any other state, or null, leaves 0, which
		// hides the icon with INVISIBLE so the row keeps its space.
		if ( vActualTcoState != null )
		{
			if ( vActualTcoState.equals( "DRIVE" ) )
			{
				vStatusIconDrawable = R.drawable.ic_rlz_drive;
			}
			else if ( vActualTcoState.equals( "REST" ) )
			{
				vStatusIconDrawable = R.drawable.ic_rlz_rest;
			}
			else if ( vActualTcoState.equals( "WORK" ) )
			{
				vStatusIconDrawable = R.drawable.ic_rlz_work;
			}
			else if ( vActualTcoState.equals( "DRIVER_AVAILABLE" ) )
			{
				vStatusIconDrawable = R.drawable.ic_rlz_stand_by;
			}
		}

		// The sections are filled in fixed order, top, middle, bottom, each from the matching slot
		// of the three parallel arrays.
		updateWidgetSection( vRemoteView, 0, vNightmode, vDrivingTimes[0], vDrivingTimesTitle[0], vType[0] );

		updateWidgetSection( vRemoteView, 1, vNightmode, vDrivingTimes[1], vDrivingTimesTitle[1], vType[1] );

		updateWidgetSection( vRemoteView, 2, vNightmode, vDrivingTimes[2], vDrivingTimesTitle[2], vType[2] );

		// Status section
		if ( vStatusIconDrawable != 0 )
		{
			vRemoteView.setImageViewResource( R.id.status_icon, vStatusIconDrawable );
			vRemoteView.setInt( R.id.status_icon, "setColorFilter",
					mContext.getResources()
							.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			vRemoteView.setViewVisibility( R.id.status_icon, View.VISIBLE );
		}
		else
		{
			vRemoteView.setViewVisibility( R.id.status_icon, View.INVISIBLE );
		}

		vRemoteView.setInt( R.id.status_wrapper, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.label_background : R.color.backgrnd_white ) );

		vRemoteView.setInt( R.id.status_title, "setTextColor",
				mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );

		return vRemoteView;
	}

	/**
	 * Fills section cIndex through parallel id arrays, where 0 is top, 1 middle and 2 bottom;
	 * cIndex must be 0 to 2. Nothing is touched when the time, the title or the type is null, so
	 * that section keeps its layout defaults. The value turns to the alarm colour at or below
	 * zero, except for AD_TCO_BLOCK_BREAK_LEFT, where zero or less is not flagged.
	 */
	private void updateWidgetSection( RemoteViews vRemoteView, int cIndex, boolean cNightmode, Long cDrivingTime, String cDrivingRestTitle, DrivingTimeHelper.drvTimeItemType cType )
	{
		if ( cDrivingTime != null && cDrivingRestTitle != null && cType != null )
		{
			final int[] cPanelId = { R.id.wrapperTop, R.id.wrapperMid, R.id.wrapperBottom };
			final int[] cPanelTitleId = { R.id.titleTop, R.id.titleMid, R.id.titleBottom };
			final int[] cPanelValueId = { R.id.valueItem1, R.id.valueItem2, R.id.valueItem3 };
			vRemoteView.setInt( cPanelId[cIndex], "setBackgroundColor",
					mContext.getResources()
							.getColor( cNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey ) );
			vRemoteView.setInt( cPanelTitleId[cIndex], "setTextColor",
					mContext.getResources().getColor( cNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			vRemoteView.setInt( cPanelTitleId[cIndex], "setTextColor",
					mContext.getResources().getColor( cNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			vRemoteView.setTextViewText( cPanelTitleId[cIndex], cDrivingRestTitle );
			vRemoteView.setInt( cPanelValueId[cIndex], "setTextColor",
					mContext.getResources()
							.getColor( cDrivingTime <= 0 && cType != DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT
									? R.color.content_alarm : cNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			// Shift start and shift end values are treated as points in time in epoch milliseconds
			// and formatted in the default time zone as dd.MM HH:mm. Every other type is handed to
			// calcDisplayDurationFromSeconds, whose last flag is true only for block break left.
			if ( cType == DrivingTimeHelper.drvTimeItemType.AD_TCO_SHIFT_START || cType == DrivingTimeHelper.drvTimeItemType.AD_TCO_SHIFT_END)
			{
				Date  cDateConverted = new Date(cDrivingTime);
				String cTimeConverted;
				DateFormat vTimestampShort = new SimpleDateFormat( "dd.MM HH:mm", Locale.GERMANY );
				cTimeConverted = vTimestampShort.format( cDateConverted );
				vRemoteView.setTextViewText( cPanelValueId[cIndex], cTimeConverted );
			}
			else
			{
				vRemoteView.setTextViewText( cPanelValueId[cIndex],
						DrivingTimeHelper.calcDisplayDurationFromSeconds( mContext, cDrivingTime, true,
								cType == DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT ) );
			}
		}
	}

	/**
	 * Builds one temperature widget page for an asset: page dots, a timestamp row, up to six
	 * sensor values and fuel. cPage is not read here, because the dots use cPageCount and
	 * cCurrentPage. A null asset leaves only the no-data text visible.
	 */
	protected RemoteViews getTemperatureRemoteViews( final TemperatureAsset cTemperatureAsset, final int cPage, final int cPageCount,
	                                                 final int cCurrentPage, final int cPackedParameters )
	{
		final boolean vNightmode = ( cPackedParameters & 0x20 ) == 0x20;
		final RemoteViews vRemoteView = new RemoteViews( mContext.getPackageName(), R.layout.widget_temperatures );

		if ( cTemperatureAsset != null )
		{
			vRemoteView.setTextViewText( R.id.widget_title, cTemperatureAsset.getDisplayName() );
		}
		vRemoteView.setInt( R.id.widget_title_wrapper, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey ) );
		vRemoteView.setInt( R.id.widget_title, "setBackgroundColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey ) );
		vRemoteView.setInt( R.id.widget_title, "setTextColor",
				mContext.getResources()
						.getColor( vNightmode ? R.color.primary_light_nightmode : R.color.primary_light_daymode ) );


		for ( int i = 0; i < cPageCount; i++ )
		{
			final RemoteViews vSelectorRemoteView = new RemoteViews( mContext.getPackageName(), R.layout.widget_selector );
			if ( cCurrentPage == i )
			{
				vSelectorRemoteView.setInt( R.id.selector, "setColorFilter",
						mContext.getResources()
								.getColor( vNightmode ? R.color.sidebar_selector_enabled_night : R.color.sidebar_selector_enabled_day ) );
			}
			else
			{
				vSelectorRemoteView.setInt( R.id.selector, "setColorFilter",
						mContext.getResources()
								.getColor( vNightmode ? R.color.sidebar_selector_disabled_night
										: R.color.sidebar_selector_disabled_day ) );
			}
			vRemoteView.addView( R.id.widget_pageinfo, vSelectorRemoteView );
		}

		// Set when temperature surveillance is active and the data counts as stale. Later it turns
		// in-range sensor values to the warning colour.
		boolean vOutdatedData = false;
		if ( cTemperatureAsset != null )
		{
			vRemoteView.setViewVisibility( R.id.valueError, View.GONE );
			vRemoteView.setViewVisibility( R.id.data, View.VISIBLE );

			if (cTemperatureAsset.getTimestamp() != null)
			{
				vRemoteView.setImageViewResource( R.id.iconTimestamp, R.drawable.ic_clock_time );
				vRemoteView.setInt( R.id.iconTimestamp, "setColorFilter",
						mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
				vRemoteView.setInt( R.id.timestamp_wrapper, "setBackgroundColor",
						mContext.getResources().getColor( vNightmode ? R.color.label_background : R.color.backgrnd_white ) );
				vRemoteView.setInt( R.id.valueTimestamp, "setBackgroundColor",
						mContext.getResources().getColor( vNightmode ? R.color.label_background : R.color.backgrnd_white ) );
				vRemoteView.setViewVisibility( R.id.timestamp_wrapper, View.VISIBLE );

				final long vTimeDiff = new Date().getTime() - cTemperatureAsset.getTimestamp().getTime();
				// Data younger than 30 minutes (1800000 ms) shows its clock time. If surveillance
				// is active and a timeout is set, the age is also checked against that timeout in
				// seconds. Example: a timeout of 600 means 600000 ms, so data 15 minutes (900000
				// ms) old is marked outdated, while data 5 minutes old is not.
				if ( vTimeDiff < 1800000L ) // younger than 30 minutes
				{
					DateFormat vTimestampShort = new SimpleDateFormat( "HH:mm", Locale.GERMANY );
					vRemoteView.setTextViewText( R.id.valueTimestamp, vTimestampShort.format( cTemperatureAsset.getTimestamp() ) );
					vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
							mContext.getResources()
									.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
					final Integer vTimestampTimeout = cTemperatureAsset.getTemperaturesTimeout();
					if ( cTemperatureAsset.isTemperatureSurveillanceActive() && vTimestampTimeout != null &&
							( vTimeDiff > vTimestampTimeout * 1000 ) )
					{
						vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
								mContext.getResources().getColor( R.color.temperature_warning ) );
						vOutdatedData = true;
					}
				}
				else
				{
					// Data older than 30 minutes gets the outdated label in the warning colour
					// instead of a time. The values themselves count as outdated only when
					// surveillance is active.
					vRemoteView.setTextViewText( R.id.valueTimestamp,
							mContext.getString( com.solmetor.lib_string_res.R.string.rtmp_outdated ) );
					vRemoteView.setInt( R.id.valueTimestamp, "setTextColor",
							mContext.getResources().getColor( R.color.temperature_warning ) );
					vOutdatedData = cTemperatureAsset.isTemperatureSurveillanceActive();
				}
			}
			else
			{
				// Without a timestamp, the timestamp row is hidden and an explanatory text is
				// shown. The sensor values below are still filled in.
				vRemoteView.setViewVisibility( R.id.timestamp_wrapper, View.GONE );
				vRemoteView.setViewVisibility( R.id.valueError, View.VISIBLE );
				vRemoteView.setTextViewText( R.id.valueError,
						mContext.getString( com.solmetor.lib_string_res.R.string.rtmp_notimestamp ) );
				vRemoteView.setInt( R.id.valueError, "setTextColor",
						mContext.getResources().getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
				vRemoteView.setInt( R.id.valueError, "setBackgroundColor",
						mContext.getResources().getColor( vNightmode ? R.color.backgrnd : R.color.backgrnd_white ) );
			}

			vRemoteView.setInt( R.id.data, "setBackgroundColor",
					mContext.getResources()
							.getColor( vNightmode ? R.color.backgrnd : R.color.backgrnd_white ) );

			// Signed format with one decimal and half-up rounding: 3.25 becomes "+3.3 °C" and -7
			// becomes "-7.0 °C".
			final DecimalFormat cFormatter2 = new DecimalFormat( "+0.0 °C;-0.0 °C" );
			cFormatter2.setRoundingMode( RoundingMode.HALF_UP );

			final TemperatureSensor[] cTemperatureSensors = cTemperatureAsset.getTemperatureSensors();
			final int cCount = cTemperatureSensors != null ? cTemperatureSensors.length : 0;

			// The layout has six fixed slots, found by resource name from titleT1, valueT1 and
			// wrapper_T1 through the T6 names. Slot i is shown only when sensor i exists and is
			// non-null. Missing sensors hide their wrapper, and sensors beyond the sixth are not
			// displayed.
			for ( int i = 0; i < 6; i++ )
			{
				final StringBuilder cTemperaturesTitleID = new StringBuilder();
				cTemperaturesTitleID.append( "titleT" ).append( i + 1 );
				final int titleTemperatureID = mContext.getResources().getIdentifier( cTemperaturesTitleID.toString(), "id", mContext.getPackageName() );

				final StringBuilder cTemperaturesValueID = new StringBuilder();
				cTemperaturesValueID.append( "valueT" ).append( i + 1 );
				final int valueTemperatureID = mContext.getResources().getIdentifier( cTemperaturesValueID.toString(), "id", mContext.getPackageName() );

				final StringBuilder cTemperaturesWrapperID = new StringBuilder();
				cTemperaturesWrapperID.append( "wrapper_T" ).append( i + 1 );
				final int wrapperTemperatureID = mContext.getResources().getIdentifier( cTemperaturesWrapperID.toString(), "id", mContext.getPackageName() );

				if ( cTemperatureSensors != null && i < cCount && cTemperatureSensors[i] != null )
				{
					vRemoteView.setTextViewText( titleTemperatureID,
							mContext.getString( com.solmetor.lib_string_res.R.string.label_temperature, ( i + 1 ) ) );
					vRemoteView.setInt( titleTemperatureID, "setTextColor",
							mContext.getResources()
									.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
					final Double temperature = cTemperatureSensors[i].getTemperature();

					vRemoteView.setTextViewText( valueTemperatureID,
							temperature != null ? cFormatter2.format( temperature ) : "-" );

					final TemperatureRange cTR = cTemperatureSensors[i].getTemperatureRange();
					// A reading above the maximum or below the minimum gets the warning colour,
					// and this check comes first. A range with no bounds at all gives plain text.
					// Otherwise the reading is in range and gets the in-range colour, or the
					// warning colour while vOutdatedData is set. Example: with min 2 and max 8, a
					// reading of 9.1 warns, and a reading of 5 is shown as in range.
					if ( cTR != null && temperature != null )
					{
						if ( ( cTR.getMaxTemperature() != null && cTR.getMaxTemperature() < temperature ) ||
								( cTR.getMinTemperature() != null && cTR.getMinTemperature() > temperature ) )
						{
							vRemoteView.setInt( valueTemperatureID, "setTextColor",
									mContext.getResources().getColor( R.color.temperature_warning ) );
						}
						else if ( cTR.getMaxTemperature() == null && cTR.getMinTemperature() == null )
						{
							vRemoteView.setInt( valueTemperatureID, "setTextColor",
									mContext.getResources()
											.getColor( vNightmode ? R.color.text_white : R.color.text_dark_1 ) );
						}
						else
						{
							vRemoteView.setInt( valueTemperatureID, "setTextColor",
									mContext.getResources().getColor( R.color.temperature_inrange ) );
							if ( vOutdatedData )
							{
								vRemoteView.setInt( valueTemperatureID, "setTextColor",
										mContext.getResources()
												.getColor( R.color.temperature_warning ) );
							}
							else
							{
								vRemoteView.setInt( valueTemperatureID, "setTextColor",
										mContext.getResources().getColor( R.color.temperature_inrange ) );
							}

						}
					}
					else
					{
						vRemoteView.setInt( valueTemperatureID, "setTextColor",
								mContext.getResources().getColor( vNightmode ? R.color.text_white : R.color.text_dark_1 ) );
					}

					vRemoteView.setViewVisibility( wrapperTemperatureID, View.VISIBLE );
				}
				else
				{
					vRemoteView.setViewVisibility( wrapperTemperatureID, View.GONE );
				}
			}

			// A fuel percentage takes priority over absolute litres. With neither value, only the
			// fuel error text stays visible.
			final Double fuelPercent = cTemperatureAsset.getFuelLevel();
			final Double fuelAbsolute = cTemperatureAsset.getFuelAbsolute();
			vRemoteView.setInt( R.id.FuelWrapper, "setBackgroundColor",
					mContext.getResources()
							.getColor( vNightmode ? R.color.backgrnd_dark_2 : R.color.backgrnd_tertiary_daymode ) );
			if ( fuelPercent != null )
			{
				final DecimalFormat cFormatter = new DecimalFormat( "0" );
				cFormatter.setRoundingMode( RoundingMode.HALF_UP );

				vRemoteView.setTextViewText( R.id.titleFuel,
						mContext.getString( com.solmetor.lib_string_res.R.string.rtmp_fuellevel ) + ":" );
				vRemoteView.setInt( R.id.titleFuel, "setTextColor",
						mContext.getResources()
								.getColor( vNightmode ? R.color.primary_light_nightmode : R.color.primary_light_daymode ) );
				vRemoteView.setTextViewText( R.id.valueFuel,
						cFormatter.format( fuelPercent ) + " %" );
				vRemoteView.setInt( R.id.valueFuel, "setTextColor",
						mContext.getResources()
								.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );

				// At or below 20 % the low-level bar replaces the normal one. The text and the bar
				// round differently: 20.5 % shows as "21 %" through half-up formatting, while
				// intValue puts 20 on the bar, and because 20.5 is above 20 the normal bar is
				// used.
				if ( fuelPercent <= 20d )
				{
					vRemoteView.setViewVisibility( R.id.fuellevel_progressbar_low, View.VISIBLE );
					vRemoteView.setViewVisibility( R.id.fuellevel_progressbar, View.GONE );
					vRemoteView.setProgressBar( R.id.fuellevel_progressbar_low, 100, fuelPercent.intValue(), false );
				}
				else
				{
					vRemoteView.setViewVisibility( R.id.fuellevel_progressbar_low, View.GONE );
					vRemoteView.setViewVisibility( R.id.fuellevel_progressbar, View.VISIBLE );
					vRemoteView.setProgressBar( R.id.fuellevel_progressbar, 100, fuelPercent.intValue(), false );
				}

				vRemoteView.setViewVisibility( R.id.titleFuel, View.VISIBLE );
				vRemoteView.setViewVisibility( R.id.valueFuel, View.VISIBLE );
				vRemoteView.setViewVisibility( R.id.fuellevel_error, View.GONE );
			}
			else if ( fuelAbsolute != null )
			{
				// Absolute fuel is shown as whole litres, and both progress bars are hidden.
				final DecimalFormat cFormatter = new DecimalFormat( "0" );
				cFormatter.setRoundingMode( RoundingMode.HALF_UP );

				vRemoteView.setTextViewText( R.id.titleFuel,
						mContext.getString( com.solmetor.lib_string_res.R.string.rtmp_fuellevel ) + ":" );
				vRemoteView.setInt( R.id.titleFuel, "setTextColor",
						mContext.getResources()
								.getColor( vNightmode ? R.color.primary_light_nightmode : R.color.primary_light_daymode ) );
				vRemoteView.setTextViewText( R.id.valueFuel,
						cFormatter.format( fuelAbsolute ) + " l" );
				vRemoteView.setInt( R.id.valueFuel, "setTextColor",
						mContext.getResources()
								.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
				vRemoteView.setViewVisibility( R.id.fuellevel_progressbar_low, View.GONE );
				vRemoteView.setViewVisibility( R.id.fuellevel_progressbar, View.GONE );
				vRemoteView.setViewVisibility( R.id.titleFuel, View.VISIBLE );
				vRemoteView.setViewVisibility( R.id.valueFuel, View.VISIBLE );
				vRemoteView.setViewVisibility( R.id.fuellevel_error, View.GONE );
			}
			else
			{
				vRemoteView.setViewVisibility( R.id.fuellevel_error, View.VISIBLE );
				vRemoteView.setInt( R.id.fuellevel_error, "setTextColor",
						mContext.getResources()
								.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
				vRemoteView.setViewVisibility( R.id.fuellevel_progressbar_low, View.GONE );
				vRemoteView.setViewVisibility( R.id.fuellevel_progressbar, View.GONE );
				vRemoteView.setViewVisibility( R.id.titleFuel, View.GONE );
				vRemoteView.setViewVisibility( R.id.valueFuel, View.GONE );
			}
		}
		else
		{
			// With no asset, only the no-data text remains, and every data, timestamp and fuel
			// view is hidden.
			vRemoteView.setTextViewText( R.id.valueError, mContext.getString( com.solmetor.lib_string_res.R.string.rtmp_nodata ) );
			vRemoteView.setInt( R.id.valueError, "setTextColor",
					mContext.getResources()
							.getColor( vNightmode ? R.color.text_grey : R.color.text_dark_2 ) );
			vRemoteView.setInt( R.id.valueError, "setBackgroundColor",
					mContext.getResources()
							.getColor( vNightmode ? R.color.backgrnd : R.color.backgrnd_white ) );
			vRemoteView.setViewVisibility( R.id.valueError, View.VISIBLE );

			vRemoteView.setViewVisibility( R.id.iconTimestamp, View.GONE );
			vRemoteView.setViewVisibility( R.id.valueTimestamp, View.GONE );
			vRemoteView.setViewVisibility( R.id.titleFuel, View.GONE );
			vRemoteView.setViewVisibility( R.id.valueFuel, View.GONE );
			vRemoteView.setViewVisibility( R.id.fuellevel_progressbar_low, View.GONE );
			vRemoteView.setViewVisibility( R.id.fuellevel_progressbar, View.GONE );
			vRemoteView.setViewVisibility( R.id.fuellevel_error, View.GONE );
			vRemoteView.setViewVisibility( R.id.data, View.GONE );
		}

		return vRemoteView;
	}

	// ------------------------------
	// -- Component Implementation --
	// ------------------------------
	public void injectHandlers( TourHandler cTourHandler, MessagesHandler cMessagesHandler, BbvHandler cBbvHandler, TpmsHandler cTpmsHandler,
			EbsHandler cEbsHandler, TemperaturesHandler cTemperaturesHandler )
	{
		// Must run before onLoad, which throws NullPointerException when the tour, messages, TPMS,
		// EBS or temperatures handler is missing. The BBV handler is not checked there.
		mTourHandler = cTourHandler;
		mMessagesHandler = cMessagesHandler;
		mBbvHandler = cBbvHandler;
		mTpmsHandler = cTpmsHandler;
		mEbsHandler = cEbsHandler;
		mTemperaturesHandler = cTemperaturesHandler;
	}

	/**
	 * Builds the choices for the trailer picker: the fixed "automatic" entry first, then the
	 * stored ids in stored order, newest first. Example: a stored ["T2","T1"] gives automatic, T2,
	 * T1. An unset preference reads as "[]", which gives automatic alone.
	 */
	protected ArrayList<ListItem> getTrailerList()
	{
		final ArrayList<ListItem> list = new ArrayList<>();

		list.add( ListItem.createDummy( "automatic", mContext.getString( com.solmetor.lib_string_res.R.string.automatic ), null ) );

		final SharedPreferences vSharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext );
		final List<String> vMruTrailers = getGson().fromJson(
				vSharedPrefs.getString( PREF_TRAILERS_MRU, "[]" ), new TypeToken<List<String>>()
				{
				}.getType() );
		for ( final String trailer : vMruTrailers )
			list.add( ListItem.createDummy( trailer, trailer, null ) );

		return list;
	}


	/**
	 * Startup order: the handlers are checked and the tour handler loaded, the navigation services
	 * are started, and then the navi receiver and the app-event subscriptions are added last, once
	 * everything they call into is ready.
	 */
	@Override
	public void onLoad()
	{
		if ( mTourHandler == null ) throw new NullPointerException( "no tour handler injected" );
		if ( mMessagesHandler == null ) throw new NullPointerException( "no messages handler injected" );
		if ( mTpmsHandler == null ) throw new NullPointerException( "no TPMS handler injected" );
		if ( mEbsHandler == null ) throw new NullPointerException( "no EBS handler injected" );
		if ( mTemperaturesHandler == null ) throw new NullPointerException( "no Temperatures handler injected" );

		mTourHandler.onLoad();

		// navictrl ALK
		if ( isAutoStartAlkEnabled() )
		{
			// Starts the first navigation control service by explicit class name when
			// isAutoStartAlkEnabled allows it, which the default implementation does.
			final Intent vIntent = new Intent();
			vIntent.setClassName( "com.zendazo.navictrl_alk", "com.zendazo.navictrl_alk.NaviCtrlSrv_ALK" );
			// From Android O (API 26) a service started from the background has to be started with
			// startForegroundService, and that service must then call startForeground itself.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				// Starting service from Android O or above must be started
				// with startForegroundService(Intent).
				mContext.startForegroundService( vIntent );
			}
			else
				mContext.startService( vIntent );
		}

		// The second navigation control service receives this app's package name, showNavigation
		// false, and one boolean extra per feature flag read from the config items.
		final Intent vIntent = new Intent();
		vIntent.setClassName( "com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService" );
		vIntent.putExtra( "package", Application.getInstance().getPackageName() );
		vIntent.putExtra( "showNavigation", false );

		boolean vIsTourEnabled = false;
		boolean vIsAlarmEnabled = false;
		boolean vIsSysNoteEnabled = false;
		boolean vIsTempEnabled = false;
		boolean vIsTemperatureRangesEnabled = false;
		boolean vIsEcoAssistEnabled = false;
		// Each feature flag starts false and is set from the config item with the matching numeric
		// key. A null list or a missing key leaves the flag false, and if a key appears twice the
		// later item wins.
		ArrayList<ConfigItem> list = getConfigItems();
		if ( list != null )
		{
			for (ConfigItem item : list )
			{
				if ( item.getKey() == 15 )
				{
					vIsTourEnabled = item.isValue();
				}
				else if ( item.getKey() == 41 )
				{
					vIsAlarmEnabled = item.isValue();
				}
				else if ( item.getKey() == 45 )
				{
					vIsSysNoteEnabled = item.isValue();
				}
				else if ( item.getKey() == 42 )
				{
					vIsTempEnabled = item.isValue();
				}
				else if ( item.getKey() == 44 )
				{
					vIsTemperatureRangesEnabled = item.isValue();
				}
				else if ( item.getKey() == 28 )
				{
					vIsEcoAssistEnabled = item.isValue();
				}
			}
		}
		vIntent.putExtra( "view_tours", vIsTourEnabled );
		vIntent.putExtra( "view_alarms", vIsAlarmEnabled );
		vIntent.putExtra( "view_sysnotes", vIsSysNoteEnabled );
		vIntent.putExtra( "view_temperatures", vIsTempEnabled );
		vIntent.putExtra( "temp_ranges_enabled", vIsTemperatureRangesEnabled );
		vIntent.putExtra( "view_eco_assist", vIsEcoAssistEnabled );

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			mContext.startForegroundService( vIntent );
		else
			mContext.startService( vIntent );

		// Navi requests
		mNaviReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context cContext, final Intent cIntent )
			{
				// onReceive runs on the main thread, so the work is queued on mWorker. Navi
				// broadcasts are then handled one at a time, in the same queue as client requests.
				mWorker.execute( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Trace.d( TAG, "Received Navi Broadcast: " + cIntent );
							final String vAction = cIntent.getAction();

							// Switching on a null action throws NullPointerException, and the
							// catch below logs it like any other handling failure.
							switch( vAction )
							{
								case "com.zendazo.action.navi.REQUEST":
									Log.d( "BCR", "IntentAction Navi_Request");
									handleNaviRequest( cIntent );
									break;

								case "com.zendazo.action.navi.NOTIFICATION":
									handleNaviNotification( cIntent );
									break;
							}
						}
						catch ( Exception ex )
						{
							Trace.e( TAG, "Failed to handle navi request", ex );
						}
					}
				} );
			}
		};

		// Only these two actions are delivered, and only from senders that hold the navi-interface
		// permission. RECEIVER_EXPORTED lets broadcasts from other apps through.
		final IntentFilter vIntentFilter = new IntentFilter();
		vIntentFilter.addAction( "com.zendazo.action.navi.REQUEST" );
		vIntentFilter.addAction( "com.zendazo.action.navi.NOTIFICATION" );

		ContextCompat.registerReceiver( mContext, mNaviReceiver, vIntentFilter, "com.zendazo.permission.NAVI_INTERFACE", null,
				ContextCompat.RECEIVER_EXPORTED );

		// -- subscribe to app events --
		Messaging.addSubscriber( 1, new AppEventSubscriber( "AppMgr", mCompId, 0 ) );
		// Together with the AppMgr subscription, this routes TempLogMgr events to trigger, which
		// reacts to their Update IND.
		Messaging.addSubscriber( 1, new AppEventSubscriber( "TempLogMgr", mCompId, 0 ) );
	}

	/**
	 * Unregisters the receiver if onLoad created it, then stops the worker. shutdownNow interrupts
	 * the running task and discards queued ones, and the wait for it to end lasts at most 10
	 * seconds. An interrupt during that wait is swallowed.
	 */
	@Override
	public void onShutdown()
	{
		if ( mNaviReceiver != null )
			mContext.unregisterReceiver( mNaviReceiver );

		Log.i( TAG, "Shutting down..." );
		mWorker.shutdownNow();

		try
		{
			mWorker.awaitTermination( 10, TimeUnit.SECONDS );
		}
		catch ( InterruptedException ignored )
		{
		}

		Log.i( TAG, "shutdown completed." );
	}

	/**
	 * Every app event goes first through mTransactionMgr so pending queries get their results, and
	 * then to the messages and tour handlers. Two events are also handled here. An AppMgr Navi
	 * CancelRoute_CALL asks all clients to confirm cancelling the route, and a TempLogMgr Update
	 * IND tells all clients that the temperature log changed. The payload must be an AppEvent with
	 * non-null service, element and event strings.
	 */
	@Override
	public void trigger( final ETFMessage cMessage )
	{
		final AppEvent vEvent = (AppEvent)cMessage.getPayload();

		// let the transaction matcher have a look first
		mTransactionMgr.onResult( vEvent );

		// forward to handlers
		mMessagesHandler.trigger( cMessage );
		mTourHandler.trigger( cMessage );

		if ( vEvent.mService.equals( "AppMgr" ) )
		{
			if ( vEvent.mElement.equals( "Navi" ) )
			{
				if ( vEvent.mEvent.equals( "CancelRoute_CALL" ) )
				{
					sendToAllClients( new StatusNotification( StatusNotification.Type.NAVI_CANCEL_ROUTE_REQUEST, null ) );
				}
			}
		}
		else if ( vEvent.mService.equals( "TempLogMgr" ) )
		{
			if ( vEvent.mElement.equals( "Update" ) )
			{
				if ( vEvent.mEvent.equals( "IND" ) )
				{
					sendTempLogUpdateStatusNotification();
				}
			}
		}
	}

	/**
	 * Timer 1 fires once per second. It advances the transaction manager by 1000 and the throttled
	 * runner by one tick. Other timer ids are ignored.
	 */
	@Override
	public void onTimer( final int cTimerId )
	{
		if ( cTimerId == 1 )
		{
			// one second elapsed
			if ( mTransactionMgr != null ) mTransactionMgr.onTimer( 1000 );
			if ( mThrottledRunner != null ) mThrottledRunner.onTimer( 1 );
			if ( mMessagesHandler != null ) mMessagesHandler.onTimer();
		}
	}

	@Override
	public void onClientRegistered( final Messenger cClient )
	{
		mClients.addClient( cClient );
	}

	@Override
	public void onClientUnregistered( final Messenger cClient )
	{
		mClients.removeClient( cClient );
	}

	/**
	 * Reads the DriverAction from the bundle's "data" entry on the calling thread, together with
	 * replyTo and the transaction id from arg1, then dispatches on mWorker. A message without an
	 * action is dropped without a reply. TRAILER_DECOUPLED passes null instead of the action.
	 * NEW_MANUAL_VEHICLE_OR_TRAILER picks its handler by value1, matching "vehicle" or "trailer"
	 * case-insensitively, and ignores any other value.
	 */
	@Override
	public void handleDriverAction( Message cMessage )
	{
		Bundle vBundle = (Bundle)cMessage.obj;
		final DriverAction vDriverAction = (DriverAction)vBundle.getSerializable( "data" );

		if ( vDriverAction == null )
			return;

		final DriverAction.Type cType = vDriverAction.getType();
		final Messenger cReplyTo = cMessage.replyTo;
		final int cTransactionId = cMessage.arg1;

		mWorker.execute( new Runnable()
		{
			@Override
			public void run()
			{
				Trace.d( TAG, "APP: -> DriverAction: type:" + cType + " id:" + vDriverAction.getId()
						+ " value1:" + vDriverAction.getValue1() + " value2:" + vDriverAction.getValue2() );

				switch ( cType )
				{
					case LOGIN:
						handleLogin( cReplyTo, vDriverAction, cTransactionId );
						break;
					case LOGOUT:
						handleLogout( cReplyTo, vDriverAction, cTransactionId );
						break;
					case LOGIN_2FA:
						handleLogin2FA( cReplyTo, vDriverAction, cTransactionId );
						break;
					case CHANGE_OF_STATUS:
						handleChangeStatus( cReplyTo, vDriverAction, cTransactionId );
						break;
					case CHECKLIST_ITEM:
						handleChecklistItem( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SELECTED_DRIVER_ITEM_CHANGED:
						handleUpdateDriverField( cReplyTo, vDriverAction, cTransactionId );
						break;
					case CHAT_MESSAGE:
						handleChatMessage( cReplyTo, vDriverAction, cTransactionId );
						break;
					case EXT_CHAT_MESSAGE:
						handleExtChatMessage( cReplyTo, vDriverAction, cTransactionId );
						break;
					case TRAILER_DECOUPLED:
						handleTrailerDecoupled( cReplyTo, null, cTransactionId );
						break;
					case COUPLING_REQ:
						handleCouplingRequest( cReplyTo, vDriverAction, cTransactionId );
						break;
					case NEW_MANUAL_VEHICLE_OR_TRAILER:
						if ( "vehicle".equalsIgnoreCase( vDriverAction.getValue1() ) )
							handleNewManualVehicle( cReplyTo, vDriverAction, cTransactionId );
						else if ( "trailer".equalsIgnoreCase( vDriverAction.getValue1() ) )
							handleNewManualTrailer( cReplyTo, vDriverAction, cTransactionId );
						break;
					case CHANGE_SHIPMENT_DATA:
						handleChangeShipmentData( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SEND_SHIPMENT_ACK:
						handleSendShipmentAck( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SVR_NAVI_REQ:
						handleSendSvrNaviReq( cReplyTo, vDriverAction, cTransactionId );
						break;
					case ARCHIVE_FINISHED_TOUR:
						handleArchiveFinishedTourOrJob( cReplyTo, vDriverAction, cTransactionId );
						break;
					case ALARM_REQ:
						handleAlarmReq( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SYSNOTE_REQ:
						handleSysNotificationReq( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SET_TEMPERATURE_RANGE:
						handleRequestSetTemperatureRange( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SET_ALARM_GROUP_TEMPERATURES:
						handleRequestSetAlarmGroupTemperatureRanges( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SET_TEMP_RANGE_FAVS:
						handleRequestTemperatureRangeFavs( cReplyTo, vDriverAction, cTransactionId );
						break;
					case REQUEST_TOURS_FROM_SERVER:
						handleRequestToursFromServer( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DEBUG_REQUEST_REST_MACRO:
						handleRequestRestMacro( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DEBUG_REQUEST_DEMO_TOGGLE:
						handleRequestDemoToggle( cReplyTo, vDriverAction, cTransactionId );
						break;
					case REQUEST_TEMP_LOG:
						handleTempLogAction( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DRIVERTASK_ACTION:
						handleDriverTaskAction( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DELETE_USER_DATA:
						handleDeleteUserData( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DELETE_MESSAGE_REQUEST:
						handleDeleteMessage( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DELETE_ALL_MESSAGE_REQUEST:
						handleDeleteAllMessages( cReplyTo, vDriverAction, cTransactionId );
						break;
					case TOGGLE_IGURT_ALARMS:
						handleToggleIGurtAlarms( cReplyTo, vDriverAction, cTransactionId );
						break;
					case LIFT_DATA_LOCK_UNLOCK:
						handleActionLiftData( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DEVCFGMGR:
						handleActionDeviceConfigMgr( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DEVRPTMGR:
						handleActionDeviceConfigReportMgr( cReplyTo, vDriverAction, cTransactionId );
						break;
					case NAVI_CANCEL_ROUTE_CONFIRMED:
						handleNaviCancelRouteConfirmed( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DRIVING_LICENCE_CHECK_TAG:
						handleActionDrivingLicenceData( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DRIVING_LICENCE_CLEAR_DATA:
						handleActionDrivingLicenceClear( cReplyTo, vDriverAction, cTransactionId );
						break;
					case PERMISSION_CHECK_REQ:
						handleActionPermissionCheckReq( cReplyTo, vDriverAction, cTransactionId );
						break;
					case MAINTENANCE_ACTION:
						handleActionMaintenance( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DEVCONN_ACTION:
						handleActionDevConn( cReplyTo, vDriverAction, cTransactionId );
						break;
					case SYSTEM_TESTS:
						handleActionSystemTests( cReplyTo, vDriverAction, cTransactionId );
						break;
					case DELETE_SHIPMENT:
						handleDeleteShipment( cReplyTo, vDriverAction, cTransactionId );
						break;
					case ADD_SHIPMENT_AND_SEND_ACK:
						handleCreateAddShipment( cReplyTo, vDriverAction, cTransactionId);
						break;
					case DRIVING_TIME_DETAILS:
						handleActionDrivingTimeDetails( cReplyTo, vDriverAction, cTransactionId );
						break;
					case TELEMETRY_ACTION:
						handleActionTelemetry( cReplyTo, vDriverAction, cTransactionId );
						break;
					case ASSET_NAME_CHANGED:
						handleActionAssetNameChanged( cReplyTo, vDriverAction, cTransactionId );
						break;
					case POI_MGR_ACTION:
						handleActionPoiMgr( cReplyTo, vDriverAction, cTransactionId );
						break;
					default:
						Trace.d( TAG, "APP: -> DriverAction: unknown type: " + cType );
						break;
				}
			}
		} );
	}

	protected abstract void handleLogin( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	/**
	 * Empty by default, so two-factor login actions get no reply unless a subclass overrides this.
	 */
	protected void handleLogin2FA( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID) {}

	protected abstract void handleLogout( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	/**
	 * Driver tasks get the first chance at the item, and the tour handler gets it only if none of
	 * them handles it. A handled item is answered with the changed task, or with no reply at all
	 * when the task reports no change.
	 */
	protected void handleChecklistItem( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Checklist item" );
		// -- check for driver task handling --
		DriverTask.HandleCiResult vResult = driverTaskHandlesChecklistItem( cDriverAction );
		if ( !vResult.mHandledAction )
		{
			// -- pass to the tour handler --
			mTourHandler.handleChecklistItem( cReplyTo, cDriverAction, cTransactionID );
		}
		else
		{
			// -- send response --
			if ( vResult.mChangedTask != null )
			{
				sendReplySuccess( cReplyTo, vResult.mChangedTask, cTransactionID );
			}
		}
	}

	/**
	 * Finds the task whose unique id equals the action id and stops at the first match. Only
	 * REFRESH_ON_OPEN in value1 has an effect, and the refreshed task is sent back when
	 * refreshOnOpen returns one. A null id, no matching task or any other value1 sends no reply.
	 */
	protected void handleDriverTaskAction( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: DriverTask" );
		final String vTaskId = cDriverAction.getId();

		if ( vTaskId == null )
		{
			return;
		}

		for ( DriverTask actDriverTask : mDriverTasks )
		{
			if ( vTaskId.equals( actDriverTask.getUniqueId() ) )
			{
				if ( DriverTaskHelper.DriverTaskActionType.REFRESH_ON_OPEN.toString().equals(
						cDriverAction.getValue1() ) )
				{
					Task vUpdatedTask = actDriverTask.refreshOnOpen();
					if ( vUpdatedTask != null )
					{
						sendReplySuccess( cReplyTo, vUpdatedTask, cTransactionID );
					}
				}
				break;
			}
		}
	}

	/**
	 * value1 is a comma-separated list, and each known name starts one delete-all query while
	 * empty pieces and unknown names are skipped. Example: "tours,,messages" deletes tours and
	 * messages only. The sender gets no reply; all clients get a driver update notification
	 * instead.
	 */
	protected void handleDeleteUserData( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: DeleteUserData" );
		/* comma separated list of data types to delete:
		 * Tour ("tours")
		 * Alarm ("alarms")
		 * SysNote ("sysNotes")
		 * Message ("messages")
		 */
		for ( final String vType : cDriverAction.getValue1().split( "," ) )
		{
			if ( !StringUtils.isEmpty( vType ) )
			{
				// delete all tour data
				if ( vType.equals( "tours" ) )
				{
					QueryUtilities.queryDeleteAllTours( mTransactionMgr, mCompId );
				}
				else if ( vType.equals( "alarms" ) )
				{
					QueryUtilities.queryDeleteAllAlarms( mTransactionMgr, mCompId );
				}
				else if ( vType.equals( "sysNotes" ) )
				{
					QueryUtilities.queryDeleteAllSysNotes( mTransactionMgr, mCompId );
				}
				else if ( vType.equals( "messages" ) )
				{
					QueryUtilities.queryDeleteAllMsgs( mTransactionMgr, mCompId );
				}
			}
		}

		sendDriverUpdateNotification();
	}

	/**
	 * value1 names the field and value2 carries the new value. A vehicle change sends a navi
	 * REQUEST broadcast of type 4, the same code handleNaviRequest routes to
	 * handleNaviRequestLicenseInfo. A trailer change goes through the shared trailer logic, and a
	 * tour change sets the current tour id. Each call then replies with the freshly queried
	 * driver, or with a failure if that query throws.
	 */
	protected void handleUpdateDriverField( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Update Driver Field" );

		// does the action contain a vehicle id
		if ( "vehicle".equals( cDriverAction.getValue1() ) )
		{
			Trace.d( TAG, "DriverAction: Update Vehicle" );
			final Intent vUpdateIntent = new Intent( "com.zendazo.action.navi.REQUEST" );
			vUpdateIntent.putExtra( "type", 4 );
			mContext.sendBroadcast( vUpdateIntent, "com.zendazo.permission.NAVI_INTERFACE" );
		}
		// or trailer id
		else if ( "trailer".equals( cDriverAction.getValue1() ) )
		{
			String trailerId = cDriverAction.getValue2();
			handleTrailerChangeRequestInternal( trailerId );
		}
		else if ( "tour".equals( cDriverAction.getValue1() ) )
		{
			mTourHandler.setActualTourId( cDriverAction.getValue2() );
		}

		try
		{
			sendReplySuccess( cReplyTo, queryCurrentDriver(), cTransactionID );
		}
		catch ( QueryUtilities.QueryFailedException e )
		{
			Trace.e( TAG, "handleUpdateDriverField: Failed to query current driver", e );
			sendReplyFailure( cReplyTo );
		}
	}

	/** Used by UI to change actual trailer. */
	public void requestTrailerChange( final String cTrailerId )
	{
		// This is the UI path. Unlike the driver-action path, which answers the sender with the
		// driver, it broadcasts a driver update to all clients afterwards.
		handleTrailerChangeRequestInternal( cTrailerId );
		sendDriverUpdateNotification();
	}

	/**
	 * The current trailer is read before the signal is overwritten, because it is needed for
	 * decoupling. Choosing "automatic" decouples the previous on-demand trailer if there was one.
	 * Choosing a trailer id couples that trailer and refreshes its alarm list. Example: current T1
	 * and new automatic sends decouple T1; current automatic and new automatic sends nothing;
	 * current T1 and new T2 sends only couple T2. A null or empty id changes nothing.
	 */
	protected void handleTrailerChangeRequestInternal( final String cTrailerId )
	{
		if ( !TextUtils.isEmpty( cTrailerId ) )
		{
			String vActualTrailerId = getTrailerUniqueId();
			updateTrailerIdSignal( cTrailerId );
			updateMostRecentlyUsedTrailers( cTrailerId );

			if ( cTrailerId.equals( "automatic" ) )
			{
				if ( !TextUtils.isEmpty( vActualTrailerId ) && !cTrailerId.equals( vActualTrailerId ) )
				{
					sendCoupleDecoupleMacro( false, vActualTrailerId );
				}
			}
			else
			{
				sendCoupleDecoupleMacro( true, cTrailerId );
				final ITccAlarmMgr vTccAlarmMgr = (ITccAlarmMgr)Runtime.getComponent( "CompTccAlarmMgr" );
				if ( vTccAlarmMgr != null )
					vTccAlarmMgr.updateAlarmList( cTrailerId );
			}

			// Then the cached trailer data of every handler is invalidated with the id
			// "automatic", and fresh data is requested from all sources.
			invalidateTrailerData( "automatic" );
			requestAllLatestData();
		}
	}

	protected abstract void handleTrailerDecoupled( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected void handleCouplingRequest( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID ) {}

	protected abstract void handleNewManualVehicle( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected abstract void handleNewManualTrailer( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected void handleChatMessage( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Chat message" );
		mMessagesHandler.handleChatMessage( cReplyTo, cDriverAction, cTransactionID );
	}

	protected void handleExtChatMessage( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Chat message" );
		mMessagesHandler.handleExtChatMessage( cReplyTo, cDriverAction, cTransactionID );
	}

	/**
	 * value1 holds the command, the action id the alarm and value2 the new state. Whatever the
	 * command, the full list of received alarms is queried afterwards and returned. setState and
	 * setStateAndDelete do nothing when value2 is empty, and an empty or unknown command just
	 * returns the list.
	 */
	protected void handleAlarmReq( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: AlarmRequest" );

		final String vCommand = cDriverAction.getValue1();
		if ( !StringUtils.isEmpty( vCommand ) )
		{
			if ( vCommand.equals( "delete" ) )
			{
				// Delete
				QueryUtilities.queryDeleteAlarm( mTransactionMgr, mCompId, cDriverAction.getId() );
			}
			else if ( vCommand.equals( "deleteAll" ) )
			{
				// DeleteAll
				QueryUtilities.queryDeleteAllAlarms( mTransactionMgr, mCompId );
			}
			else if ( vCommand.equals( "setState" ) )
			{
				// SetState
				String vState = cDriverAction.getValue2();
				if ( !StringUtils.isEmpty( vState ) )
				{
					QueryUtilities.querySetAlarmState( mTransactionMgr, mCompId, cDriverAction.getId(), vState );
				}
			}
			else if ( vCommand.equals( "setStateAndDelete" ) )
			{
				String vState = cDriverAction.getValue2();
				if ( !StringUtils.isEmpty( vState ) )
				{
					QueryUtilities.querySetAlarmState( mTransactionMgr, mCompId, cDriverAction.getId(), vState );
					QueryUtilities.queryDeleteAlarm( mTransactionMgr, mCompId, cDriverAction.getId() );
				}
			}
		}

		Alarms vResponseData = new Alarms();

		// Any exception while waiting or parsing, such as a non-numeric Type, State or EventTime,
		// ends in a failure reply rather than a partial list. EventTime is read as epoch
		// milliseconds, and a missing value gives 0.
		final Future<FvDataList> vQuery = QueryUtilities.startQueryReceivedAlarms( mTransactionMgr, mCompId );
		try
		{
			for ( IFvData vAlarmData : QueryUtilities.extractReceivedAlarms( vQuery ) )
			{
				FvDataList alarm = (FvDataList)vAlarmData;

				final String vDriverId = alarm.getValueAsString( "DBID", "" );
				final String vContext = alarm.getValueAsString( "Ctx", "" );
				final String vTypeAsString = alarm.getValueAsString( "Type", "0" );
				final Integer vAlarmType = Integer.valueOf( vTypeAsString );
				final String vStateAsString = alarm.getValueAsString( "State", "0" );
				final Integer vAlarmState = Integer.valueOf( vStateAsString );
				final String vTrailerId = alarm.getValueAsString( "Asset", "" );
				final String vMessage = alarm.getValueAsString( "Content", "" );
				final String vEventTimeAsString = alarm.getValueAsString( "EventTime", "0" );
				final Date vTimestamp = new Date( Long.valueOf( vEventTimeAsString ) );

				vResponseData.addAlarm( Alarm.createInstance( vDriverId, vContext, vAlarmType, vAlarmState, vTrailerId, vMessage, vTimestamp ) );
			}

			sendReplySuccess( cReplyTo, vResponseData, cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestAlarms: failed", e );
		}

		sendReplyFailure( cReplyTo );
	}

	/**
	 * Follows the alarm pattern and adds three commands. setStateAll applies value2 to every note
	 * of asset value3. The two new-note commands publish a locally built system notification as a
	 * SysNotifications Received REQ event, with level value2, content value3, a title from
	 * resources and the current time in ms. The full list is returned afterwards.
	 */
	protected void handleSysNotificationReq( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: SysNoteRequest" );

		final String vCommand = cDriverAction.getValue1();
		if ( !StringUtils.isEmpty( vCommand ) )
		{
			if ( vCommand.equals( "delete" ) )
			{
				// Delete
				QueryUtilities.queryDeleteSysNote( mTransactionMgr, mCompId, cDriverAction.getId() );
			}
			else if ( vCommand.equals( "deleteAll" ) )
			{
				// DeleteAll
				QueryUtilities.queryDeleteAllSysNotes( mTransactionMgr, mCompId );
			}
			else if ( vCommand.equals( "setState" ) )
			{
				// SetState
				String vState = cDriverAction.getValue2();
				if ( !StringUtils.isEmpty( vState ) )
				{
					QueryUtilities.querySetSysNoteState( mTransactionMgr, mCompId, cDriverAction.getId(), vState );
				}
			}
			else if ( vCommand.equals( "setStateAll" ) )
			{
				// SetStateAll
				String vAssetId = cDriverAction.getValue3();
				String vState = cDriverAction.getValue2();
				if ( !StringUtils.isEmpty( vState ) )
				{
					QueryUtilities.querySetSysNoteStateAll( mTransactionMgr, mCompId, vAssetId, vState );
				}
			}
			else if ( vCommand.equals( "newDLCSysNote" ) )
			{
				mAppEventSender.sendPublicAppEventMessage(
						"SysNotifications", "Received", "REQ",
						new FvDataList.Builder( "List" )
								.insertList( new FvDataList.Builder( "message" )
										.insertString( "Type", "3" )
										.insertString( "Level", cDriverAction.getValue2() )
										.insertString( "Title",
												mContext.getString( com.solmetor.lib_string_res.R.string.title_driving_licence_check ) )
										.insertString( "Content", cDriverAction.getValue3() )
										.insertString( "EventTime",
												Long.toString( new Date().getTime() ) ) )
								.toFvList() );
			}
			else if ( vCommand.equals( "newTourStoppSysNote" ) )
			{
				mAppEventSender.sendPublicAppEventMessage(
						"SysNotifications", "Received", "REQ",
						new FvDataList.Builder( "List" )
								.insertList( new FvDataList.Builder( "message" )
										.insertString( "Type", "1" )
										.insertString( "Level", cDriverAction.getValue2() )
										.insertString( "Title",
												mContext.getString( com.solmetor.lib_string_res.R.string.sys_note_title_new_tour_data ) )
										.insertString( "Content", cDriverAction.getValue3() )
										.insertString( "EventTime",
												Long.toString( new Date().getTime() ) ) )
								.toFvList() );
			}
		}

		SysNotifications vResponseData = new SysNotifications();

		final Future<FvDataList> vQuery = QueryUtilities.startQueryReceivedSysNotes( mTransactionMgr, mCompId );
		try
		{
			for ( IFvData vSysNoteData : QueryUtilities.extractReceivedSysNotes( vQuery ) )
			{
				FvDataList sysnote = (FvDataList)vSysNoteData;

				final String vDriverId = sysnote.getValueAsString( "DBID", "" );
				final String vContext = sysnote.getValueAsString( "Ctx", "" );
				final String vTypeAsString = sysnote.getValueAsString( "Type", "0" );
				final Integer vAlarmType = Integer.valueOf( vTypeAsString );
				final String vStateAsString = sysnote.getValueAsString( "State", "0" );
				final Integer vAlarmState = Integer.valueOf( vStateAsString );
				final String vTitle = sysnote.getValueAsString( "Title", "" );
				final String vMessage = sysnote.getValueAsString( "Content", "" );
				// A missing level reads as "standard"; every other missing text field reads as an
				// empty string.
				final String vLevel = sysnote.getValueAsString( "Level", "standard" );
				final String vEventTimeAsString = sysnote.getValueAsString( "EventTime", "0" );

				final Date vTimestamp = new Date( Long.valueOf( vEventTimeAsString ) );

				vResponseData.addSysNote( SystNotification.createInstance(
						vDriverId, vContext, vAlarmType, vAlarmState, vTitle, vMessage, vTimestamp, vLevel ) );
			}

			sendReplySuccess( cReplyTo, vResponseData, cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestSysNotes: failed", e );
		}

		sendReplyFailure( cReplyTo );
	}

	/**
	 * Applies the range change through the temperatures handler and then answers with the full
	 * temperature data. The next two methods follow the same pattern.
	 */
	protected void handleRequestSetTemperatureRange( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: handleRequestSetTemperatureRange" );

		mTemperaturesHandler.handleSetTemperatureRange( cDriverAction );
		handleRequestTemperatures( cReplyTo, null, cTransactionID );
	}

	protected void handleRequestSetAlarmGroupTemperatureRanges( Messenger cReplyTo, final DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: handleSetAlarmGroupTemperatureRanges" );

		mTemperaturesHandler.handleSetAlarmGroupTemperatureRanges( cDriverAction );
		handleRequestTemperatures( cReplyTo, null, cTransactionID );
	}

	protected void handleRequestTemperatureRangeFavs( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: handleRequestTemperatureRangeFavs" );

		mTemperaturesHandler.handleRequestTemperatureRangeFavs( cDriverAction );
		handleRequestTemperatures( cReplyTo, null, cTransactionID );
	}

	protected abstract void handleRequestToursFromServer( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected abstract void handleRequestRestMacro( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected abstract void handleRequestDemoToggle( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	/**
	 * Publishes value1 as the AlarmToggle item to IGurtMgr. The sender gets no reply.
	 */
	protected void handleToggleIGurtAlarms( Messenger replyTo, DriverAction driverAction, int transactionID )
	{
		sendPublicAppEventMessage( "IGurtMgr", "AlarmToggle", "AlarmToggle",
				new FvDataList( "List" ).insertItem( new FvDataString( "AlarmToggle", driverAction.getValue1() ) ) );
	}

	/**
	 * value2 must be numeric, otherwise Integer.parseInt throws out of this method. Only status 4
	 * has an effect: it asks the Messages service to mark the message with the action id as read.
	 * No reply is sent.
	 */
	protected void handleChangeStatusChatMessage( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		final int vStatusType = Integer.parseInt( cDriverAction.getValue2() );
		switch ( vStatusType )
		{
			case 4:
				sendPublicAppEventMessage(
						"Messages", "SetRead", "REQ",
						new FvDataList( "List" )
								.insertItem( new FvDataString( "MessageId", cDriverAction.getId() ) ) );
				break;
		}
	}

	/**
	 * Priority order: a driver task that accepts the change, which has then already replied;
	 * otherwise chat messages when value1 is "ChatMessage"; otherwise the tour handler.
	 */
	protected void handleChangeStatus( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Change status" );
		// -- check for driver task handling --
		boolean vHandledAction = driverTaskHandlesStatusChange( cReplyTo, cDriverAction, cTransactionID );

		if ( !vHandledAction )
		{
			final String vTaskType = cDriverAction.getValue1();
			if ( "ChatMessage".equals( vTaskType ) )
			{
				handleChangeStatusChatMessage( cReplyTo, cDriverAction, cTransactionID );
			}
			else
			{
				// -- pass to the tour handler --
				mTourHandler.handleChangeStatus( cReplyTo, cDriverAction, cTransactionID );
			}
		}
	}

	/**
	 * The command comes in the action id and its arguments in value3, value1 and value2, in that
	 * order. When the TempLogMgr component exists, a success reply is sent even if no command
	 * matched, and its value is then null. Without the component nothing is sent.
	 */
	protected void handleTempLogAction( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		if ( cDriverAction != null )
		{
			final ITempLogMgr vTemperatuteLogMgr = (ITempLogMgr)Runtime.getComponent( "TempLogMgr" );
			if ( vTemperatuteLogMgr != null )
			{
				Serializable vResponse = null;
				if ( TempLog.Cmd.TEMPLOG_BLE_REQ.toString().equals( cDriverAction.getId() ) )
				{
					vResponse = vTemperatuteLogMgr.requestTempLogBle( cDriverAction.getValue3(), cDriverAction.getValue1(),
							cDriverAction.getValue2() );
				}
				else if ( TempLog.Cmd.TEMPLOG_CLOUD_REQ.toString().equals( cDriverAction.getId() ) )
				{
					vResponse = vTemperatuteLogMgr.requestTempLogCloud( cDriverAction.getValue3(), cDriverAction.getValue1(),
							cDriverAction.getValue2() );
				}
				else if ( TempLog.Cmd.TEMPLOG_ABORT_REQ.toString().equals( cDriverAction.getId() ) )
				{
					vResponse = vTemperatuteLogMgr.abortActiveRequest();
				}
				else if ( TempLog.Cmd.TEMPLOG_RESET_REQ.toString().equals( cDriverAction.getId() ) )
				{
					vResponse = vTemperatuteLogMgr.resetData();
				}

				sendReplySuccess( cReplyTo, vResponse, cTransactionID );
			}
		}
	}

	/**
	 * Without a TempLogMgr component no reply is sent.
	 */
	protected void handleRequestTempLogData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		final ITempLogMgr vTemperatuteLogMgr = (ITempLogMgr)Runtime.getComponent( "TempLogMgr" );
		if ( vTemperatuteLogMgr != null )
		{
			sendReplySuccess( cReplyTo, vTemperatuteLogMgr.getTempLog(), cTransactionID );
		}
	}

	private void sendTempLogUpdateStatusNotification()
	{
		StatusNotification vNotification = new StatusNotification( StatusNotification.Type.TEMPERATURE_LOG_UPDATE, null );
		sendToAllClients( vNotification );
	}

	protected void handleArchiveFinishedTourOrJob( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> DriverAction: Archive finished tour/job " );
		mTourHandler.handleArchiveFinishedTourOrJob( cReplyTo, cDriverAction, cTransactionID, mTransactionMgr, mCompId );
	}

	/**
	 * The shipment handlers here and below pass the transaction manager and component id along so
	 * the tour handler can run its own queries. Without a tour handler nothing happens and no
	 * reply is sent.
	 */
	protected void handleChangeShipmentData( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		Trace.d( TAG, "APP: -> handleChangeShipmentData" );
		if (mTourHandler != null)
		{
			mTourHandler.handleChangeShipmentData( mTransactionMgr, mCompId, cReplyTo, cDriverAction, cTransactionId );
		}
	}

	protected void handleSendShipmentAck( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		Trace.d( TAG, "APP: -> handleSendShipmentAck" );
		if (mTourHandler != null)
		{
			mTourHandler.handleSendShipmentAck( mTransactionMgr, mCompId, cReplyTo, cDriverAction, cTransactionId );
		}
	}

	protected void handleCreateAddShipment(Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		Trace.d( TAG, "APP: -> handleCreateAddShipment");
		if ( mTourHandler != null )
		{
			mTourHandler.handleCreateAddShipment( mTransactionMgr, mCompId, cReplyTo, cDriverAction, cTransactionId );
		}
	}

	protected void handleDeleteShipment( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId)
	{
		Trace.d(TAG, "APP: -> handleDeleteShipment");
		if (mTourHandler != null)
		{
			mTourHandler.handleDeleteShipment( mTransactionMgr, mCompId, cReplyTo, cDriverAction, cTransactionId);
		}
	}

	/**
	 * geo_req puts value1 and value2 into the first two arguments. adr_req puts them into the
	 * third and fourth, followed by the action timestamp and value3. Other ids and a missing
	 * SvrNaviReq component are ignored, errors are only logged, and no reply is sent in any case.
	 */
	protected void handleSendSvrNaviReq( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		Trace.d( TAG, "APP: -> handleSendSvrNaviReq" );

		try
		{
			final ISvrNaviReq vSvrNaviReq = (ISvrNaviReq)Runtime.getComponent( "SvrNaviReq" );
			if ( vSvrNaviReq != null )
			{
				if ( cDriverAction.getId() != null )
				{
					if ( "geo_req".equals( cDriverAction.getId() ) )
					{
						vSvrNaviReq.requestNaviDest( cDriverAction.getValue1(), cDriverAction.getValue2(), null, null, null, null );
					}
					else if ( "adr_req".equals( cDriverAction.getId() ) )
					{
						vSvrNaviReq.requestNaviDest( null, null, cDriverAction.getValue1(), cDriverAction.getValue2(),
								cDriverAction.getTimeStamp(), cDriverAction.getValue3() );
					}
				}
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "APP: -> handleSendSvrNaviReq failed: ", e);
		}
	}

	protected void handleDeleteMessage( Messenger replyTo, DriverAction driverAction, int transactionID )
	{
		// value1 carries the message id. Neither delete handler replies to the sender.
		mMessagesHandler.handleDeleteMessage( driverAction.getValue1() );
	}

	protected void handleDeleteAllMessages( Messenger replyTo, DriverAction driverAction, int transactionID )
	{
		mMessagesHandler.handleDeleteAllMessages();
	}


	/**
	 * Mirrors handleDriverAction for data requests. The RequestData is taken from the bundle
	 * before queuing, and a missing one becomes UNDEFINED, which reaches the default branch and is
	 * only logged. Several mapped handlers are empty by default and send nothing back.
	 */
	@Override
	public void handleRequestData( Message cMessage )
	{
		final Bundle vBundle = (Bundle)cMessage.obj;
		final RequestData vRequestData = (RequestData)vBundle.getSerializable( "data" );
		final RequestData.Type cRequestType = vRequestData != null ? vRequestData.getType() : RequestData.Type.UNDEFINED;
		final Messenger cReplyTo = cMessage.replyTo;
		final int cTransactionId = cMessage.arg1;

		mWorker.execute( new Runnable()
		{
			@Override
			public void run()
			{
				Trace.d( TAG, "APP: -> RequestData: type:" + cRequestType
						+ " id:" + ( vRequestData != null ? vRequestData.getId() : "n/a" ) +
						" language:" + ( vRequestData != null ? vRequestData.getLanguage() : "n/a" ) );

				switch ( cRequestType )
				{
					case DRIVER:
						handleRequestDriver( cReplyTo, vRequestData, cTransactionId );
						break;
					case TRAILER:
						handleRequestTrailer( cReplyTo, vRequestData, cTransactionId );
						break;
					case VEHICLE:
						handleRequestVehicle( cReplyTo, vRequestData, cTransactionId );
						break;
					case TOUR:
						handleRequestTour( cReplyTo, vRequestData, cTransactionId );
						break;
					case PARTNER:
						handleRequestPartner( cReplyTo, vRequestData, cTransactionId );
						break;
					case TASK:
						handleRequestTask( cReplyTo, vRequestData, cTransactionId );
						break;
					case EBS:
						handleRequestEbs( cReplyTo, vRequestData, cTransactionId );
						break;
					case BBV_BRAKE_PAD_WEAR:
						handleRequestBBV( cReplyTo, vRequestData, cTransactionId );
						break;
					case TIRES_TPMS:
						handleRequestTPMS( cReplyTo, vRequestData, cTransactionId );
						break;
					case TEMPERATURES:
						handleRequestTemperatures( cReplyTo, vRequestData, cTransactionId );
						break;
					case ALARMS:
						handleRequestAlarms( cReplyTo, vRequestData, cTransactionId );
						break;
					case SYSNOTIFICATIONS:
						handleRequestSysNotifications( cReplyTo, vRequestData, cTransactionId );
						break;
					case TEMP_LOG:
						handleRequestTempLogData( cReplyTo, vRequestData, cTransactionId );
						break;
					case INIT:
						handleRequestInit( cReplyTo, vRequestData, cTransactionId );
						break;
					case DIAGNOSTICS:
						handleRequestDiagnostics( cReplyTo, vRequestData, cTransactionId );
						break;
					case CHAMBER:
						handleRequestChamber( cReplyTo, vRequestData, cTransactionId );
						break;
					case ECO_RESPONSE:
						handleRequestEcoresponse( cReplyTo, vRequestData, cTransactionId );
						break;
					case COMMUNICATION_STATE:
						handleRequestCommunicationState( cReplyTo, vRequestData, cTransactionId );
						break;
					case DEVCFGUI:
						handleRequestDeviceConfigUi( cReplyTo, vRequestData, cTransactionId );
						break;
					case DEVRPTUI:
						handleRequestDeviceConfigReportUi( cReplyTo, vRequestData, cTransactionId );
						break;
					case IGURTS:
						handleRequestIGurts( cReplyTo, vRequestData, cTransactionId );
						break;
					case LIFT_DATA:
						handleRequestLiftData( cReplyTo, vRequestData, cTransactionId );
						break;
					case LOGIN_STATE:
						handleRequestLoginState( cReplyTo, vRequestData, cTransactionId );
						break;
					case DRIVINGTIMES:
						handleRequestDrivingTimes( cReplyTo, vRequestData, cTransactionId );
						break;
					case DRIVING_LICENCE_DATA:
						handleRequestDrivingLicenceData( cReplyTo, vRequestData, cTransactionId );
						break;
					case MAINTENANCE_DATA:
						handleRequestMaintenanceData( cReplyTo, vRequestData, cTransactionId );
						break;
					case DEVCONN_DATA:
						handleRequestDevConnData( cReplyTo, vRequestData, cTransactionId );
						break;
					case SYSTEM_TESTS:
						handleRequestSystemTestsData( cReplyTo, vRequestData, cTransactionId );
						break;
					case BLE_DATA_REQ:
						handleRequestBleData( cReplyTo, vRequestData, cTransactionId );
						break;
					case POI_DATA:
						handleRequestPoiData( cReplyTo, vRequestData, cTransactionId );
						break;
					case TCC_USER_DATA:
						handleTccUserData( cReplyTo, vRequestData, cTransactionId );
						break;
					default:
						Trace.d( TAG, "APP: -> RequestData: unknown type: " + cRequestType );
						break;
				}
			}
		} );
	}

	protected abstract void handleRequestInit( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	protected abstract void handleRequestDriver( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	protected abstract void handleRequestVehicle( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	protected abstract void handleRequestTrailer( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	protected void handleRequestTour( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: Tour" );
		mTourHandler.handleRequestData( cReplyTo, cRequestData, cTransactionID );
	}

	protected void handleRequestPartner( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: Partner" );
		mMessagesHandler.handleRequestData( cReplyTo, cRequestData, cTransactionID );
	}

	/**
	 * Looks up the task by the request id in mDriverTasks and replies with a fresh Task from
	 * createTask. An empty id or no match sends no reply.
	 */
	protected void handleRequestTask( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: Task" );

		String vAppTaskUid = cRequestData.getId();
		if ( !StringUtils.isEmpty( vAppTaskUid ) )
		{
			for ( DriverTask actDriverTask : mDriverTasks )
			{
				if ( vAppTaskUid.equals( actDriverTask.getUniqueId() ) )
				{
					sendReplySuccess( cReplyTo, actDriverTask.createTask(), cTransactionID );
					break;
				}
			}
		}
	}

	protected abstract void handleRequestEcoresponse( Messenger replyTo, RequestData requestData, int transactionID );

	/**
	 * The EBS, TPMS, BBV and temperature requests share one shape: reply with the handler's query
	 * result, or log any exception and send a failure. A failure reply carries no transaction id
	 * in arg2, unlike a success reply.
	 */
	protected void handleRequestEbs( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: EBS" );
		try
		{
			sendReplySuccess( cReplyTo, mEbsHandler.queryEbs( mContext ), cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestEbs: queryEbs failed", e );
		}
		sendReplyFailure( cReplyTo );
	}

	protected void handleRequestBleData( Messenger cReplyTo, RequestData cRequestData, int cTransactionId ) {}

	protected void handleRequestTPMS( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: TPMS" );
		try
		{
			sendReplySuccess( cReplyTo, mTpmsHandler.queryTpms(), cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestTPMS: queryTpms failed", e );
		}
		sendReplyFailure( cReplyTo );
	}

	protected void handleRequestBBV( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: BBV" );
		try
		{
			sendReplySuccess( cReplyTo, mBbvHandler.queryBrakes(), cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestBBV: queryBrakes failed", e );
		}
		sendReplyFailure( cReplyTo );
	}

	protected abstract void handleRequestChamber( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	protected void handleRequestTemperatures( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: Temperatures" );
		try
		{
			sendReplySuccess( cReplyTo, mTemperaturesHandler.queryTemperatures( null ), cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestTemperatures: queryTemperatures failed", e );
		}
		sendReplyFailure( cReplyTo );
	}

	/**
	 * Read-only counterpart of handleAlarmReq with the same parsing and failure handling, except
	 * that the alarm context is taken from the UID field rather than Ctx.
	 */
	protected void handleRequestAlarms( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: Alarms" );

		Alarms vResponseData = new Alarms();

		final Future<FvDataList> vQuery = QueryUtilities.startQueryReceivedAlarms( mTransactionMgr, mCompId );
		try
		{
			for ( IFvData vAlarmData : QueryUtilities.extractReceivedAlarms( vQuery ) )
			{
				FvDataList alarm = (FvDataList)vAlarmData;

				final String vDbId = alarm.getValueAsString( "DBID", "" );
				final String vContext = alarm.getValueAsString( "UID", "" );
				final String vTypeAsString = alarm.getValueAsString( "Type", "0" );
				final Integer vAlarmType = Integer.valueOf( vTypeAsString );
				final String vStateAsString = alarm.getValueAsString( "State", "0" );
				final Integer vAlarmState = Integer.valueOf( vStateAsString );
				final String vTrailerId = alarm.getValueAsString( "Asset", "" );
				final String vMessage = alarm.getValueAsString( "Content", "" );
				final String vEventTimeAsString = alarm.getValueAsString( "EventTime", "0" );
				final Date vTimestamp = new Date( Long.valueOf( vEventTimeAsString ) );

				vResponseData.addAlarm( Alarm.createInstance( vDbId, vContext, vAlarmType, vAlarmState, vTrailerId, vMessage, vTimestamp ) );
			}

			sendReplySuccess( cReplyTo, vResponseData, cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestAlarms: failed", e );
		}

		sendReplyFailure( cReplyTo );
	}

	/**
	 * Same shape as handleRequestAlarms. The context comes from UID, and a missing level defaults
	 * to "standard".
	 */
	protected void handleRequestSysNotifications( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: SysNotifications" );

		SysNotifications vResponseData = new SysNotifications();

		final Future<FvDataList> vQuery = QueryUtilities.startQueryReceivedSysNotes( mTransactionMgr, mCompId );
		try
		{
			for ( IFvData vSysNoteData : QueryUtilities.extractReceivedSysNotes( vQuery ) )
			{
				FvDataList alarm = (FvDataList)vSysNoteData;

				final String vDbId = alarm.getValueAsString( "DBID", "" );
				final String vContext = alarm.getValueAsString( "UID", "" );
				final String vTitle = alarm.getValueAsString( "Title", "" );
				final String vMessage = alarm.getValueAsString( "Content", "" );
				final String vLevel = alarm.getValueAsString( "Level", "standard" );
				final String vTypeAsString = alarm.getValueAsString( "Type", "0" );
				final Integer vAlarm = Integer.valueOf( vTypeAsString );
				final String vStateAsString = alarm.getValueAsString( "State", "0" );
				final Integer vAlarmState = Integer.valueOf( vStateAsString );
				final String vEventTimeAsString = alarm.getValueAsString( "EventTime", "0" );
				final Date vTimestamp = new Date( Long.valueOf( vEventTimeAsString ) );

				vResponseData.addSysNote( SystNotification.createInstance( vDbId, vContext, vAlarm, vAlarmState, vTitle, vMessage, vTimestamp, vLevel ) );
			}

			sendReplySuccess( cReplyTo, vResponseData, cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestSysNotifications: failed", e );
		}

		sendReplyFailure( cReplyTo );
	}

	protected abstract void handleRequestCommunicationState( Messenger cReplyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestDiagnostics( Messenger cReplyTo, RequestData cRequestData, int transactionID );

	/**
	 * Returns true by default. A subclass can return false so that onLoad skips starting the first
	 * navigation control service.
	 */
	protected boolean isAutoStartAlkEnabled()
	{
		return true;
	}

	protected abstract void handleRequestDeviceConfigUi( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestDeviceConfigReportUi( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestDrivingTimes( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestMaintenanceConfigData( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestMaintenanceParamsData( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestMaintenanceSignalsData( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestMaintenanceDiagnosticsData( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected abstract void handleRequestMaintenanceTRCalibrationData( Messenger replyTo, RequestData cRequestData, int transactionID );

	protected void handleRequestMaintenanceUpdateStateData( Messenger replyTo, RequestData cRequestData, int transactionID ) {}

	protected void handleRequestMaintenanceUpdateDownloadStateData( Messenger replyTo, RequestData cRequestData, int transactionID ) {}

	/**
	 * Routes by the request id. TRCALIBRATION and TRCALIBRATION_CHECKRESUME share one handler,
	 * which can tell them apart by that same id. Null request data or an unmatched id sends no
	 * reply.
	 */
	protected void handleRequestMaintenanceData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		if ( cRequestData != null )
		{
			// -- dispatch by requested data type --
			if ( GWProConfig.DataReqType.GWPRO_SIGNALS.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceSignalsData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( GWProConfig.DataReqType.GWPRO_PARAMS.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceParamsData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( GWProConfig.DataReqType.GWPRO_CONFIG.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceConfigData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( GWProConfig.DataReqType.GWPRO_DIAGNOSTICS.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceDiagnosticsData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( GWProConfig.DataReqType.GWPRO_TRCALIBRATION.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceTRCalibrationData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( GWProConfig.DataReqType.GWPRO_TRCALIBRATION_CHECKRESUME.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceTRCalibrationData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( ObuUpdateState.DataReqType.UPDATE_STATE.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceUpdateStateData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( ObuUpdateDownloadState.DataReqType.DOWNLOAD_STATE.toString().equals( cRequestData.getId() ) )
			{
				handleRequestMaintenanceUpdateDownloadStateData( cReplyTo, cRequestData, cTransactionID );
			}
		}
	}

	/**
	 * Replies with the list of all tests. Without a CompSystemTests component no reply is sent.
	 */
	protected void handleRequestSystemTestsData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		final ISystemTests vTester = (ISystemTests)Runtime.getComponent( "CompSystemTests" );
		if ( vTester != null )
		{
			SystemTestsData vData = new SystemTestsData();
			vData.setTests( vTester.getAllTests() );
			sendReplySuccess( cReplyTo, vData, cTransactionID );
		}
	}

	/**
	 * Routes by the request id to the three device handlers, which are empty by default. Null data
	 * or an unmatched id sends nothing.
	 */
	protected void handleRequestDevConnData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		if ( cRequestData != null )
		{
			if ( DevConnData.DataReqType.DEVICES.toString().equals( cRequestData.getId() ) )
			{
				handleRequestDevMgrData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( DevConnData.DataReqType.BLE_DEVICES.toString().equals( cRequestData.getId() ) )
			{
				handleRequestBtDevConnData( cReplyTo, cRequestData, cTransactionID );
			}
			else if ( DevConnData.DataReqType.BTDEVCONN_DIAG.toString().equals( cRequestData.getId() ) )
			{
				handleRequestBtDevConnDiagData( cReplyTo, cRequestData, cTransactionID );
			}
		}
	}

	protected void handleRequestDevMgrData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID ) {}

	protected void handleRequestBtDevConnData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID ) {}

	protected void handleRequestBtDevConnDiagData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID ) {}

	protected void handleTccUserData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID ) {}

	/**
	 * The update interval 30 and timeout 300000 are set before the query, so every successful
	 * reply carries them. The result must contain an "iGurts" list, otherwise findItemOrThrow
	 * fails and a failure reply is sent. Alarms count as enabled when the flag is missing or
	 * exactly "true"; any other text, "TRUE" included, disables them.
	 */
	protected void handleRequestIGurts( Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: iGurts" );

		IGurts vResponseData = new IGurts();
		vResponseData.setUpdateInterval( 30 );
		vResponseData.setTimeoutInterval( 300000L );

		final Future<FvDataList> vQuery = QueryUtilities.startQueryIGurts( mTransactionMgr, mCompId );
		try
		{
			List<IGurt> iGurts = new ArrayList<>();
			FvDataList vFvData = QueryUtilities.extractIGurts( vQuery );
			FvDataList vFvIGurts = (FvDataList)vFvData.findItemOrThrow( "iGurts" );
			final String vAlarmsFlagAsString = vFvData.getValueAsString( "alarmsEnabled", "true" );
			for ( final IFvData gurtData : vFvIGurts )
				iGurts.add( parseIGurtFv( (FvDataList)gurtData ) );

			vResponseData.setIGurts( iGurts );
			vResponseData.setAlarmsEnabled( "true".equals( vAlarmsFlagAsString ) );
			sendReplySuccess( cReplyTo, vResponseData, cTransactionID );
			return;
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestIGurts: failed", e );
		}

		sendReplyFailure( cReplyTo );
	}

	protected abstract void handleRequestLiftData( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	/**
	 * Parses only the first entry of the indication list and broadcasts it under the IGurtUpdate
	 * category, so it passes through the throttled runner. Data that is not a list is ignored, and
	 * parse errors are logged.
	 */
	protected void handleIGurtUpdateInd( final IFvData cIGurtData )
	{
		Trace.d( TAG, "APP: -> handleIGurtUpdateInd" );

		try
		{
			if ( cIGurtData instanceof FvDataList )
			{
				final FvDataList vFvIGurtList = (FvDataList)cIGurtData;
				IGurt iGurt = parseIGurtFv( (FvDataList)vFvIGurtList.getItemAt( 0 ) );

				final Response vResponse = new Response( true, iGurt );
				sendToAllClients( vResponse, "IGurtUpdate" );
				return;
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleIGurtUpdateInd: failed", e );
		}
	}

	/**
	 * Absent numeric fields become null rather than 0, both timestamps are epoch milliseconds, and
	 * the alarm flag is true only for the exact text "true". A present but non-numeric field
	 * throws NumberFormatException to the caller, which turns it into a failure reply or a log
	 * entry.
	 */
	private IGurt parseIGurtFv( final FvDataList cFvIGurtList )
	{
		final String vId = cFvIGurtList.getValueAsString( "id", "" );
		final String vValueAsString = cFvIGurtList.getValueAsString( "value", null );
		final Integer vValue = vValueAsString != null ? Integer.valueOf( vValueAsString ) : null;
		final String vTargetAsString = cFvIGurtList.getValueAsString( "target", null );
		final Integer vTarget = vTargetAsString != null ? Integer.valueOf( vTargetAsString ) : null;
		final String vSignalStrengthAsString = cFvIGurtList.getValueAsString( "signal", null );
		final Integer vSignalStrength = vSignalStrengthAsString != null ? Integer.valueOf( vSignalStrengthAsString ) : null;
		final String vBatteryAsString = cFvIGurtList.getValueAsString( "battery", null );
		final Integer vBattery = vBatteryAsString != null ? Integer.valueOf( vBatteryAsString ) : null;
		final String vTimestampAsString = cFvIGurtList.getValueAsString( "timestamp", null );
		final Date vTimestamp = vTimestampAsString != null ? new Date( Long.valueOf( vTimestampAsString ) ) : null;
		final String vActiveAlarmAsString = cFvIGurtList.getValueAsString( "alarm", "false" );
		final boolean vActiveAlarm = vActiveAlarmAsString.equals( "true" );
		final String vTimeTargetValueAsString = cFvIGurtList.getValueAsString( "timeTargetValue", null );
		final Date vTimetargetValue = vTimeTargetValueAsString != null ? new Date( Long.valueOf( vTimeTargetValueAsString ) ) : null;

		return new IGurt( vId, cFvIGurtList.getFeature(), vValue, vTarget, vSignalStrength, vBattery, vTimestamp,
				vTimetargetValue, vActiveAlarm );
	}

	protected abstract void handleRequestLoginState( Messenger cReplyTo, RequestData cRequestData, int cTransactionID );

	@Override
	public TransactionManager getTransactionManager()
	{
		return mTransactionMgr;
	}

	@Override
	public void sendToAllClients( final Serializable cObject )
	{
		sendToAllClients( cObject, null, null );
	}

	@Override
	public void sendToAllClients( final Serializable cObject, final String cCategory )
	{
		sendToAllClients( cObject, cCategory, null);
	}

	/**
	 * With a category, the send is handed to mThrottledRunner, with its own interval in ms when
	 * one is given. The queued runnable calls back with a null category, which lands in the direct
	 * branch below. Without a category, each client gets its own Message, and a failing client is
	 * logged without stopping the rest.
	 */
	@Override
	public void sendToAllClients(final Serializable cObject, final String cCategory, final Integer cIntervalMs)
	{
		if (cCategory!=null && mThrottledRunner!=null)
		{
			if (cIntervalMs != null)
			{
				mThrottledRunner.runThrottled( new Runnable()
				{
					@Override
					public void run()
					{
						sendToAllClients( cObject, null);
					}
				}, cCategory, cIntervalMs);
				return;
			}
			else
			{
				mThrottledRunner.runThrottled( new Runnable()
				{
					@Override
					public void run()
					{
						sendToAllClients( cObject, null);
					}
				}, cCategory);
				return;
			}
		}

		logObject( "BROADCAST", cObject );
		for ( Messenger client : mClients.clientSet() )
		{
			try
			{
				client.send( MessageHelper.createMessage( cObject ) );
			}
			catch ( Exception e )
			{
				Trace.e( TAG, "Error sending message", e );
			}
		}

	}

	/**
	 * Wraps the object in a successful Response and puts the transaction id into arg2, so the
	 * client can pair the reply with the arg1 of its request. Driver objects are left out of the
	 * log. Send errors, including a null replyTo failing inside the try, are only logged.
	 */
	@Override
	public void sendReplySuccess( final Messenger cReplyTo, final Serializable cReplyObject, final int cTransactionID )
	{
		if ( !( cReplyObject instanceof Driver ) )
		{
			logObject( "APP: <-", cReplyObject );
		}

		Response vResponse = new Response();
		vResponse.setSuccess( true );
		vResponse.setValue( cReplyObject );

		try
		{
			Message vMessage = MessageHelper.createMessage( vResponse );
			vMessage.arg2 = cTransactionID;
			cReplyTo.send( vMessage );
		}
		catch ( Exception eSend )
		{
			Trace.e( TAG, "Error sending message", eSend );
		}
	}

	/**
	 * Sends an unsuccessful Response that has no value and no transaction id.
	 */
	@Override
	public void sendReplyFailure( final Messenger cReplyTo )
	{
		Response vResponse = new Response();
		vResponse.setSuccess( false );

		Message vMessage = MessageHelper.createMessage( vResponse );

		try
		{
			cReplyTo.send( vMessage );
		}
		catch ( Exception eSend )
		{
			Trace.e( TAG, "Error sending message", eSend );
		}
	}

	protected abstract void logObject( String cDirection, Serializable cObject );

	protected abstract Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException;

	protected abstract void requestAllLatestData();

	protected abstract ArrayList<ConfigItem> getConfigItems();

	/**
	 * cCouple true couples cTrailer and false decouples it. The two null arguments are passed to
	 * GatsMacroSender as they are.
	 */
	protected void sendCoupleDecoupleMacro( boolean cCouple, final String cTrailer )
	{
		GatsMacroSender.sendCoupleDecoupleTrailerMacro31( null, null, cCouple, cTrailer );
	}

	/**
	 * Asks each task in turn and stops at the first that handles the item. With no match, the
	 * result of the last task asked is returned. With no tasks at all, a fresh unhandled result
	 * with no changed task is created, so callers never get null.
	 */
	private DriverTask.HandleCiResult driverTaskHandlesChecklistItem( DriverAction cDriverAction )
	{
		DriverTask.HandleCiResult vResult = null;

		for ( DriverTask actDriverTask : mDriverTasks )
		{
			vResult = actDriverTask.handleChecklistItem( cDriverAction );
			if ( vResult.mHandledAction )
			{
				break;
			}
		}

		if ( vResult == null )
		{
			vResult = new DriverTask.HandleCiResult( false, null );
		}

		return vResult;
	}

	/**
	 * The first task that accepts the change has its updated Task sent as the reply, and the loop
	 * stops there. The return value tells the caller whether any task took it.
	 */
	private boolean driverTaskHandlesStatusChange( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		boolean vHandledAction = false;

		for ( DriverTask actDriverTask : mDriverTasks )
		{
			if ( actDriverTask.handleStatusChange( cDriverAction ) )
			{
				sendReplySuccess( cReplyTo, actDriverTask.createTask(), cTransactionID );
				vHandledAction = true;
				break;
			}
		}

		return vHandledAction;
	}

	/**
	 * Tells each present handler to drop the cached data of the given trailer id. The temperatures
	 * handler also gets false as its extra flag.
	 */
	protected void invalidateTrailerData( String cOldTrailerId )
	{
		if ( mBbvHandler != null )
		{
			mBbvHandler.invalidateTrailerData( cOldTrailerId );
		}

		if ( mTpmsHandler != null )
		{
			mTpmsHandler.invalidateTrailerData( cOldTrailerId );
		}

		if ( mEbsHandler != null )
		{
			mEbsHandler.invalidateTrailerData( cOldTrailerId );
		}

		if ( mTemperaturesHandler != null )
		{
			mTemperaturesHandler.invalidateTrailerData( cOldTrailerId, false );
		}
	}

	/**
	 * Ignores "automatic". A new id goes to the front and the list is cut back to
	 * MAX_SIZE_TRAILERS_MRU, while an id already stored keeps its position. Example: [A,B,C,D,E]
	 * plus F gives [F,A,B,C,D], and adding C then leaves the list unchanged. The list is written
	 * back on each call.
	 */
	protected void updateMostRecentlyUsedTrailers( final String cTrailer )
	{
		// -- add the new trailer to the mru list --
		if ( !"automatic".equals( cTrailer ) )
		{
			final SharedPreferences vSharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext );
			final List<String> vMruTrailers = getGson().fromJson(
					vSharedPrefs.getString( PREF_TRAILERS_MRU, "[]" ), new TypeToken<List<String>>()
					{
					}.getType() );

			boolean alreadyThere = false;
			for ( String trailer : vMruTrailers )
			{
				if ( trailer.equals( cTrailer ) )
				{
					alreadyThere = true;
					break;
				}
			}

			if ( !alreadyThere )
			{
				// add new item
				vMruTrailers.add( 0, cTrailer );

				// truncate list at maximum length
				if ( vMruTrailers.size() > MAX_SIZE_TRAILERS_MRU )
					vMruTrailers.remove( vMruTrailers.size() - 1 );
			}

			// write back to storage
			vSharedPrefs.edit().putString( PREF_TRAILERS_MRU, getGson().toJson( vMruTrailers ) ).apply();
		}
	}

	/**
	 * Writes the int_coupled_assets_app signal through DataMgr. Null means no coupling,
	 * "automatic" means automatic coupling, and any other id means on-demand coupling with that id
	 * as the target. Without a DataMgr component nothing happens.
	 */
	protected void updateTrailerIdSignal( String cTrailerId )
	{
		final IDataMgr vDataMgr = (IDataMgr)Runtime.getComponent( "DataMgr" );
		if ( vDataMgr != null )
		{
			FvDataList vSignalName = new FvDataList( "int_coupled_assets_app" );

			if ( cTrailerId != null )
			{
				if ( cTrailerId.equals( "automatic" ) )
				{
					vSignalName.insertItem( new FvDataString( "couplingType", "automatic" ) );
				}
				else
				{
					vSignalName.insertItem( new FvDataString( "couplingType", "onDemand" ) );
					vSignalName.insertItem( new FvDataString( "onDemandTarget", cTrailerId ) );
				}
			}
			else
			{
				vSignalName.insertItem( new FvDataString( "couplingType", "none" ) );
			}

			FvDataList setSignalsList = new FvDataList( "setsignals" );
			setSignalsList.insertItem( vSignalName );

			vDataMgr.setSignals( setSignalsList, "set from appmgr" );
		}
	}

	/**
	 * Reverse of updateTrailerIdSignal: it returns "automatic", the on-demand target id, or null.
	 * Null comes back when there is no DataMgr, the signal is not VALID, its value is not a list,
	 * or no target is set.
	 */
	protected String getTrailerUniqueId()
	{
		String vAppTrailerId = null;
		final IDataMgr vDataMgr = (IDataMgr)Runtime.getComponent( "DataMgr" );
		if ( vDataMgr != null )
		{
			final Signal vSignal = vDataMgr.getSignal( "int_coupled_assets_app" );
			if ( vSignal.getStatus() == SignalStatus.VALID )
			{
				if ( vSignal.getValue() instanceof FvDataList )
				{
					final FvDataList vFvList = (FvDataList)vSignal.getValue();

					final String vActualCouplingType = vFvList.getValueAsString( "couplingType", "" );
					if ( vActualCouplingType.equals( "automatic" ) )
					{
						vAppTrailerId = "automatic";
					}
					else
					{
						final FvDataString vActualTrailerValue = vFvList.getItem( "onDemandTarget", FvDataString.class );
						if ( vActualTrailerValue != null )
						{
							vAppTrailerId = vActualTrailerValue.mValue;
						}
					}
				}
			}
		}

		return vAppTrailerId;
	}

	/**
	 * Created lazily on first use. serializeSpecialFloatingPointValues lets NaN and infinite
	 * doubles be written instead of making Gson throw. Pretty printing adds line breaks, also to
	 * the trailer list stored in preferences and to JSON sent to clients.
	 */
	protected Gson getGson()
	{
		if ( mGson == null )
		{
			mGson = new GsonBuilder()
					.setPrettyPrinting()
					.serializeSpecialFloatingPointValues()
					.create();
		}
		return mGson;
	}

	@Override
	public boolean isDemoModeEnabled()
	{
		return false;
	}


	/**
	 * Token values arrive as strings, and the timestamp is in seconds. A missing timestamp reads
	 * as "0" and is dropped as too old, as is anything older than 600 seconds; timestamps in the
	 * future pass. A repeat of the last accepted location is dropped while the stored timestamp is
	 * above the new one minus 30. Example: stored 1000 and new 1020 gives 1000 > 990, so it is
	 * filtered; new 1031 gives 1000 > 1001, false, so it is sent. Accepted requests go to all
	 * clients as GeoLocation JSON.
	 */
	protected void onRemoteNaviRequest( MacroAndTokenData macroAndTokenData )
	{
		try
		{
			// -- timestamp --
			final String vTimestamp = macroAndTokenData.mFvTokens.getValueAsString( "170", "0" );
			final long vTimestampSeconds = Long.valueOf( vTimestamp );
			final long vNowSeconds = System.currentTimeMillis() / 1000;

			if ( vTimestampSeconds < ( vNowSeconds - 600 ) )
			{
				Trace.w( TAG, "remote navi request: timestamp too old: " + vTimestampSeconds );
				return;
			}

			// -- assemble geo location data --
			final GeoLocation vLocation = new GeoLocation(
					macroAndTokenData.mFvTokens.getValueAsString( "174", "" ),
					macroAndTokenData.mFvTokens.getValueAsString( "175", "" ),
					macroAndTokenData.mFvTokens.getValueAsString( "172", "" ),
					macroAndTokenData.mFvTokens.getValueAsString( "178", "" ),
					macroAndTokenData.mFvTokens.getValueAsString( "171", "" ),
					string2DoubleObject( macroAndTokenData.mFvTokens.getValueAsString( "179", null ) ),
					string2DoubleObject( macroAndTokenData.mFvTokens.getValueAsString( "177", null ) ) );

			// -- check for duplicate geo location data --
			if ( vLocation.equals( mPreviousRemoteNaviRequest ) && ( mPreviousRemoteNaviTimestamp > ( vTimestampSeconds - 30 ) ) )
			{
				Trace.w( TAG, "remote navi request: filtering duplicate requests" );
				return;
			}

			mPreviousRemoteNaviRequest = vLocation;
			mPreviousRemoteNaviTimestamp = vTimestampSeconds;

			StatusNotification vNotification = new StatusNotification();
			vNotification.setType( StatusNotification.Type.REMOTE_START_NAVIGATION );

			// -- send request to GUI --
			vNotification.setValue( getGson().toJson( vLocation ) );

			// -- send message --
			sendToAllClients( vNotification );
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "failed to parse remote navi request", e );
		}
	}

	/**
	 * Null, empty or non-numeric text gives null instead of an exception, so a missing coordinate
	 * token does not abort the request.
	 */
	private Double string2DoubleObject( final String cValue )
	{
		try
		{
			if ( !TextUtils.isEmpty( cValue ) )
				return Double.valueOf( cValue );
		}
		catch ( Exception ignored )
		{
		}

		return null;
	}

	protected void handleActionDevConn( final Messenger cReplyTo, DriverAction cDriverAction, int cTransaction )
	{
	}

	/**
	 * Needs the CompSystemTests component; without it nothing is sent. Three fixed ids select the
	 * user-result, callback-message and run-all modes, and any other id is parsed as the number of
	 * a single test to run. Parse or test errors send a failure and stop. The single-test modes
	 * also record the test number as the one result index, while run-all does not.
	 */
	private void handleActionSystemTests( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID )
	{
		if ( cDriverAction != null )
		{
			ISystemTests cTester = (ISystemTests)Runtime.getComponent( "CompSystemTests" );
			if ( cTester != null )
			{
				SystemTestsData cData = new SystemTestsData();

				if ( "FINE_ILLDOITMYSELF".equals( cDriverAction.getId() ) )
				{
					try
					{
						// value1 is the test number, value2 must name a resultstate constant or
						// valueOf throws, and value3 is the message.
						int cTestID = Integer.parseInt( cDriverAction.getValue1() );
						SystemTestResult cResult = new SystemTestResult( SystemTestResult.resultstate.valueOf( cDriverAction.getValue2() ) );
						cResult.setMessage( cDriverAction.getValue3() );
						ArrayList<SystemTestResult> cList = new ArrayList<>();
						cList.add( cTester.setUserResult( cTestID, cResult ) );
						cData.setResults( cList );
						cData.setOneResultIndex( cTestID );
					}
					catch ( Exception e )
					{
						Trace.e( TAG, "handleActionSystemTests: failed to set user result", e );
						sendReplyFailure( cReplyTo );
						return;
					}
				}
				else if ( "ITS_AN_OLDER_CODE".equals( cDriverAction.getId() ) )
				{
					try
					{
						int cTestID = Integer.parseInt( cDriverAction.getValue1() );
						ArrayList<SystemTestResult> cList = new ArrayList<>();
						cList.add( cTester.addCallBackMsg( cTestID, cDriverAction.getValue2() ) );
						cData.setResults( cList );
						cData.setOneResultIndex( cTestID );
					}
					catch ( Exception e )
					{
						Trace.e( TAG, "handleActionSystemTests: failed to add callback message", e );
						sendReplyFailure( cReplyTo );
						return;
					}
				}
				else if ( "BRING_ME_EVERYONE".equals( cDriverAction.getId() ) )
				{
					cData.setResults( cTester.runAllTests() );
				}
				else
				{
					try
					{
						int cTestID = Integer.parseInt( cDriverAction.getId() );
						ArrayList<SystemTestResult> cList = new ArrayList<>();
						cList.add( cTester.runTest( cTestID ) );
						cData.setResults( cList );
						cData.setOneResultIndex( cTestID );
					}
					catch ( Exception e )
					{
						Trace.e( TAG, "handleActionSystemTests: failed to run test", e );
						sendReplyFailure( cReplyTo );
						return;
					}
				}

				sendReplySuccess( cReplyTo, cData, cTransactionID );
			}
		}
	}

	/**
	 * Delegates to CompUpdaterCom and returns null when that component is absent.
	 */
	protected String[] getMissingUpdaterPermissions()
	{
		final ICompUpdaterCom vCompUpdaterCom = (ICompUpdaterCom)Runtime.getComponent( "CompUpdaterCom" );
		if ( vCompUpdaterCom != null )
		{
			return vCompUpdaterCom.getMissingUpdaterPermissions();
		}
		return null;
	}

	/**
	 * Caches the result for 30 seconds and checks again when nothing is cached or the last check
	 * is more than 30000 ms old. Example: a check at t is reused at t+20 s and repeated at t+31 s.
	 * When no permissions are required, the cache and its time stay unset, so each call reads
	 * getRequiredPermissions again. Returns null instead of an empty array when none are missing.
	 */
	protected String[] getMissingPermissions()
	{
		if ( m_missingPermissions == null ||
				( m_lastPermissionsUpdate > 0 && new Date().getTime() - m_lastPermissionsUpdate > 30000 ) )
		{
			final String[] vRequiredPermissions = getRequiredPermissions();
			if ( vRequiredPermissions != null && vRequiredPermissions.length > 0 )
			{
				m_missingPermissions = PermissionHelper.getMissingPermissions( mContext, vRequiredPermissions );
				m_lastPermissionsUpdate = new Date().getTime();
			}
		}

		if ( m_missingPermissions != null && m_missingPermissions.length > 0 )
			return m_missingPermissions;

		return null;
	}

	protected String[] getRequiredPermissions()
	{
		return null;
	}

	/**
	 * Setting the check time to 1 makes it look decades old, which forces getMissingPermissions to
	 * check again when a result is cached. The result is not sent back; all clients get a driver
	 * update instead.
	 */
	private void handleActionPermissionCheckReq( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		m_lastPermissionsUpdate = 1;
		getMissingPermissions();
		sendDriverUpdateNotification();
	}

	protected abstract void handleActionMaintenance( Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID );

	protected abstract void handleActionDeviceConfigMgr( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId );

	protected abstract void handleActionDeviceConfigReportMgr( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId );

	protected abstract void handleActionLiftData( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId );

	protected void handleActionTelemetry( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionID ) {}

	/**
	 * Second half of cancelling a route. trigger forwards the navigation's cancel request to the
	 * clients, and once a client confirms, this sends notification 13 to the navigation. No reply
	 * is sent.
	 */
	protected void handleNaviCancelRouteConfirmed( final Messenger cReplyTo, DriverAction cDriverAction, final int cTransactionId )
	{
		Trace.i( TAG, "sending request to cancel current route to navi" );
		sendNaviNotification( 13 );
	}

	protected abstract Intent handleNaviRequestDriver();

	protected abstract Intent handleNaviRequestCommunicationState();

	protected abstract Intent handleNaviRequestLicenseInfo();

	protected abstract Intent handleNaviRequestDataUpdate();

	protected void handleActionPoiMgr( final Messenger cReplyTo, DriverAction cDriverAction, final int cTransactionId ) {}

	protected void handleRequestPoiData( final Messenger cReplyTo, RequestData cRequestData, final int cTransactionId ) {}

	protected void handleActionAssetNameChanged( final Messenger cReplyTo, DriverAction cDriverAction, final int cTransactionId ) {}

	/**
	 * REFRESH_REQUEST or CLEAR_DATA in the action id triggers the matching CompDrvData call and
	 * then pushes the new data to the navigation. Which intent is used depends on the name
	 * Common.findInstalledNavigation reports: the data-update intent for one name, the widget
	 * intent for two others, and no broadcast otherwise. The current driving time is returned for
	 * every id, or a failure when there is none. Without CompDrvData no reply is sent.
	 */
	protected void handleActionDrivingTimeDetails( final Messenger cReplyTo, DriverAction cDriverAction, final int cTransactionId )
	{
		Trace.d( TAG, "APP: -> DriverAction: handleActionDrivingTimeDetails" );

		try
		{
			IDrvData cDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
			if ( cDrvData != null )
			{
				boolean vDataChanged = false;
				if ( DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString().equals( cDriverAction.getId() ) )
				{
					cDrvData.refreshRequest();
					vDataChanged = true;
				}
				else if ( DrivingTimeSL.DriverActions.CLEAR_DATA.toString().equals( cDriverAction.getId() ) )
				{
					cDrvData.clearDriverData();
					vDataChanged = true;
				}

				// -- inform the navigation about the changed data --
				if ( vDataChanged )
				{
					Intent vResponse = null;

					if ( "tomtom".equals( Common.findInstalledNavigation( mContext ) ) )
					{
						vResponse = handleNaviRequestDataUpdate();
					}
					else if ( "cpik".equals( Common.findInstalledNavigation( mContext ) ) || "sygic".equals( Common.findInstalledNavigation( mContext ) ) )
					{
						final Intent cIntent = new Intent();
						// Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, giving
						// UI_MODE_NIGHT_YES (0x20) or UI_MODE_NIGHT_NO (0x10) for a set mode.
						cIntent.putExtra( "daynightmode", mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK );
						cIntent.putExtra( "index", 12 );
						vResponse = handleNaviRequestWidget( cIntent );
					}

					if ( vResponse != null )
					{
						mContext.sendBroadcast( vResponse, "com.zendazo.permission.NAVI_INTERFACE" );
					}
				}

				DrivingTimeSL vData = cDrvData.getDrivingTime( null, false );
				if ( vData != null )
				{
					sendReplySuccess( cReplyTo, vData, cTransactionId );
				}
				else
				{
					sendReplyFailure( cReplyTo );
				}
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleActionDrivingLicenceData: failed", e );
			sendReplyFailure( cReplyTo );
		}
	}

	/**
	 * value1 must be non-empty, otherwise a failure is sent. The check request is started first,
	 * and the reply then carries whatever getDrvLicCheck returns right after.
	 */
	protected void handleActionDrivingLicenceData( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		try
		{
			IDrvData cDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
			if ( cDrvData != null && !StringUtils.isEmpty( cDriverAction.getValue1() ) )
			{
				// Send Driving Licence Check request
				cDrvData.sendNewDrvLicCheckRequest( cDriverAction.getValue1() );
				sendReplySuccess( cReplyTo, cDrvData.getDrvLicCheck(), cTransactionId );
			}
			else
			{
				sendReplyFailure( cReplyTo );
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleActionDrivingLicenceData: failed", e );
			sendReplyFailure( cReplyTo );
		}
	}

	/**
	 * Replies with the result of clearDrvLicCheck, or with a failure when CompDrvData is absent or
	 * throws.
	 */
	protected void handleActionDrivingLicenceClear( final Messenger cReplyTo, DriverAction cDriverAction, int cTransactionId )
	{
		try
		{
			IDrvData cDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
			if ( cDrvData != null )
			{
				sendReplySuccess( cReplyTo, cDrvData.clearDrvLicCheck(), cTransactionId );
			}
			else
			{
				sendReplyFailure( cReplyTo );
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleActionDrivingLicenceClear: failed", e );
			sendReplyFailure( cReplyTo );
		}
	}

	/**
	 * Read-only: it replies with the current check state, or with a failure when CompDrvData is
	 * absent or throws.
	 */
	protected void handleRequestDrivingLicenceData( final Messenger cReplyTo, RequestData cRequestData, int cTransactionID )
	{
		Trace.d( TAG, "APP: -> RequestData: DrivingLicenceCheck" );
		try
		{
			IDrvData cDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
			if ( cDrvData != null )
			{
				sendReplySuccess( cReplyTo, cDrvData.getDrvLicCheck(), cTransactionID );
				return;
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleRequestDrivingLicenceData: failed", e );
		}
		sendReplyFailure( cReplyTo );
	}

	/**
	 * The passed data is not read. The current check is fetched from CompDrvData and broadcast
	 * under the DrvLicCheck category, which goes through the throttled runner.
	 */
	protected void handleDrvLicCheckUpdateInd( final IFvData cFvDrvLicCheck )
	{
		Trace.d( TAG, "APP: -> handleDrvLicUpdateInd" );

		try
		{
			IDrvData cDrvData = (IDrvData)Runtime.getComponent( "CompDrvData" );
			if ( cDrvData != null )
			{
				DrivingLicenceCheck cDrvLicCheck = cDrvData.getDrvLicCheck();
				Response vResponse = new Response( true, cDrvLicCheck );
				sendToAllClients( vResponse, "DrvLicCheck" );
			}
		}
		catch ( Exception e )
		{
			Trace.e( TAG, "handleDrvLicUpdateInd: failed", e );
		}
	}
}
