/*
 * Shows up to three configured driving-time values with their titles, the time of the last update
 * and a refresh countdown. After inflating, the view renders once with no data; each updateData
 * call stores the event's DrivingTimeSL and renders again. Rendering asks DrivingTimeHelper which
 * item type goes in each of three slots and passes each slot to the helper for filling. It then
 * colours and formats each row according to its type.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.common.model.DrivingTimeSL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrivingTimeDashboardView extends LinearLayout {

    View view;

    LinearLayout stateWrapper;
    LinearLayout timestampWrapper;
    TextView tv_item1;
    TextView tv_item2;
    TextView tv_item3;
    TextView tv_titleItem1;
    TextView tv_titleItem2;
    TextView tv_titleItem3;

    TextView mNextRefresh;
    TextView mTimestampLastRequest;
    TextView mTitleBreak;
    ImageView mActualState;


    /**
     * Stays null until the first updateData call; updateUI then passes null on to the helpers.
     */
    DrivingTimeSL mDrivingTimeSLData = null;

    public DrivingTimeDashboardView(Context context) {
        super(context);
        init(context);
    }

    public DrivingTimeDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrivingTimeDashboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        XmlResourceParser layout = context.getResources().getLayout(R.layout.view_driving_time_dashboard);
        // Inflating with this as root makes the layout's views children of this LinearLayout
        // before the lookups below.
        view = inflater.inflate(layout, this);

        tv_item1 = view.findViewById(R.id.item1);
        tv_item2 = view.findViewById(R.id.item2);
        tv_item3 = view.findViewById(R.id.item3);

        tv_titleItem1 = view.findViewById(R.id.title_item1);
        tv_titleItem2 = view.findViewById(R.id.title_item2);
        tv_titleItem3 = view.findViewById(R.id.title_item3);

        mTimestampLastRequest = view.findViewById(R.id.timestamp_last_request);
        mActualState = view.findViewById(R.id.actual_state);
        mNextRefresh = view.findViewById(R.id.next_refresh);

        stateWrapper = view.findViewById(R.id.state_wrapper);
        timestampWrapper = view.findViewById(R.id.timestamp_wrapper);
        mTitleBreak = view.findViewById(R.id.title_break);

        updateUI();
    }

    private void updateUI() {

        // One instant is taken per render and shared by the timestamp check and the countdown, so
        // both compare against the same now.
        Date todayNow = new Date();
        Date adUpdateTime = null;
        if (mDrivingTimeSLData != null)
            adUpdateTime = mDrivingTimeSLData.getAdObuUpdateTime();

        // There are three slots, one per row; a slot whose item type is null is never passed to
        // the helper, and updateTextView skips that row.
        Long[] item = new Long[3];
        String[] titleItem = new String[3];

        DrivingTimeHelper.drvTimeItemType[] drvTimeItemTypes = DrivingTimeHelper.getDrvTimeItemTypeFromConfig();

        if (drvTimeItemTypes != null) {

            for (int position = 0; position < drvTimeItemTypes.length; position++) {

                DrivingTimeHelper.drvTimeItemType itemType = drvTimeItemTypes[position];

                if (itemType != null)
                    DrivingTimeHelper.setWidgetData(mDrivingTimeSLData, itemType, position, item, titleItem, getContext());
            }


            // Indexes 0 to 2 are read directly, so the configured type array must hold at least
            // three entries.
            updateTextView(tv_titleItem1, tv_item1, item[0], titleItem[0], drvTimeItemTypes[0]);
            updateTextView(tv_titleItem2, tv_item2, item[1], titleItem[1], drvTimeItemTypes[1]);
            updateTextView(tv_titleItem3, tv_item3, item[2], titleItem[2], drvTimeItemTypes[2]);
        }

        // Without an update time the wrapper is made INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (adUpdateTime != null) {
            updateTimestamp(adUpdateTime, todayNow);
            timestampWrapper.setVisibility(VISIBLE);
        } else
            timestampWrapper.setVisibility(INVISIBLE);

        mNextRefresh.setText(DrivingTimeHelper.refreshCountDown(getContext(), ((mDrivingTimeSLData != null) ? mDrivingTimeSLData.getNextUpdateTime() : null), todayNow.getTime()));
    }

    private void updateTimestamp(Date itemUpdateDate, Date todayNow) {

        // The checks run in order: a different day shows the date with the time in alarm colour;
        // the same day but older than one minute shows only the time in alarm colour; otherwise
        // the time shows in the default colour.
        if (DrivingTimeHelper.isDateNotTodaysDate(itemUpdateDate, todayNow)) {

            mTimestampLastRequest.setText(DrivingTimeHelper.formatDateToDateWithTimestamp(itemUpdateDate, true));
            mTimestampLastRequest.setTextColor(getResources().getColor(R.color.content_alarm));

        } else if (DrivingTimeHelper.isDataOlderThanOneMin(itemUpdateDate.getTime(), todayNow.getTime())) {

            mTimestampLastRequest.setText(DrivingTimeHelper.formatDateToTime(itemUpdateDate));
            mTimestampLastRequest.setTextColor(getResources().getColor(R.color.content_alarm));

        } else {

            mTimestampLastRequest.setText(DrivingTimeHelper.formatDateToTime(itemUpdateDate));
            mTimestampLastRequest.setTextColor(getResources().getColor(R.color.text_default));
        }
    }

    private void updateTextView(TextView titleTextview, TextView textView, Long item, String itemTitle, DrivingTimeHelper.drvTimeItemType drvTimeItemType) {

        // Nothing happens unless both the title and the type are set, so the row keeps whatever it
        // showed before.
        if (itemTitle != null && drvTimeItemType != null) {
            titleTextview.setText(itemTitle);
            // driving or rest time negativ
            boolean isNegative = item != null && item <= 0L
                    && drvTimeItemType != DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT;

            // A value of 0 or below turns the row alarm-coloured, except for the block-break-left
            // type; for example, 0 driving time is flagged but 0 block break left is not.
            int colorId = isNegative ? R.color.content_alarm : R.color.text_default;
            textView.setTextColor(getResources().getColor(colorId));

            // Shift start and shift end hold epoch milliseconds, formatted as day, month, hour and
            // minute; every other type, and a null item, goes to the duration formatter as
            // seconds.
            if (item != null && (drvTimeItemType == DrivingTimeHelper.drvTimeItemType.AD_TCO_SHIFT_START || drvTimeItemType == DrivingTimeHelper.drvTimeItemType.AD_TCO_SHIFT_END)) {

                Date date = new Date(item);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);
                textView.setText(sdf.format(date));

            } else {
                textView.setText(DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(), item, true, (drvTimeItemType == DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT ? true : false)));
            }
        }
    }

    /**
     * This touches views, so it has to run on the UI thread; the event's data replaces the
     * previous data and the whole view renders again.
     */
    public void updateData(DrivingTimesEvent event) {

        mDrivingTimeSLData = event.getDrivingTimesSl();
        updateUI();
    }
}
