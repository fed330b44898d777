/*
 * Builds and drives the expandable card for one task of a tour stop. It inflates item_task and
 * binds the title, description, shipment table, three checklists (start, main, problem) and the
 * action buttons. It decides what is enabled or visible from the task, its sibling tasks, the stop
 * and the tour, mostly through ButtonHelper. Checklist edits go through listeners that store the
 * value with ChecklistItemHelper, re-check the related button and asterisk, and send DriverAction
 * messages through the hosting ServiceConnectedActivity. Button clicks send CHANGE_OF_STATUS
 * actions, and done or submit-problem also posts a CollapseTaskEvent on the EventBus.
 * updateTaskViewholder must run before any handler that reads mTask, and deactivate() stops the
 * listeners from applying further user edits.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.Trace;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.fragment.ShipmentsFragment;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plain holder around one inflated item_task view, not a RecyclerView.ViewHolder subclass. The
 * caller keeps the instance and places the view obtained from getView().
 */
public class TaskViewHolder {

    /**
     * Root of the card. Its enabled state, set in updateTaskViewholder, decides the checklist
     * adapters' editability and whether the button bar shows. Its tag is set to the task's unique
     * id.
     */
    private View mView;

    public TextView mTitleView, mDescriptionView;
    public View mProblemContentView;
    public View mDetailsView;
    public View mButtonBar, mHeaderView, mIndicatorView;
    //region Start task
    public RecyclerView mStartCheckListRecyclerView;
    private TextView mandatoryTextStart;
    public Button mStartButton, mResumeButton, mPauseButton;
    //endregion
    //region All other fields
    public RecyclerView mCheckListRecyclerView, mProblemChecklistRecyclerView;
    public View mDoneButton;
    public View mCancelButton, mProblemButton, mSubmitProblemButton;
    private TextView mandatoryText, mandatoryTextProblem;
    ImageView mAccordionIconView;
    public View mProblemDescriptionLabelView;
    //endregion
    private LinearLayout mShipmentList;

    /**
     * Gates every checklist listener. Once deactivate() clears it, edits are no longer stored or
     * sent, except onValueChanged calls flagged as internal corrections of illegal input. Nothing
     * in this class sets it back to true.
     */
    private boolean isActive = true; // cleared by deactivate()

    /**
     * Starts collapsed. getStatusColorLight reads this flag, so every code path sets it before
     * asking for the header colour.
     */
    private boolean mIsCollapsed = true;
    private boolean mIsAccentTask = false;
    private StateChangeCallback mStateChangeListener;

    private Task mTask;
    private Tour mTour;
    private TourStop mTourStop;
    private List<Task> mTasks;

    /**
     * Forwarded unchanged to every ChecklistAdapter created in updateTaskViewholder.
     */
    private boolean bForceNarrowLayout = false;
    private TextView messageTextView;

    /**
     * Lets the owner hand over the fragment whose FragmentManager performDoneClick uses to open
     * the shipments screen.
     */
    public interface IFragmentCallBack{
        Fragment getParentFragment4Task();
    }

    /**
     * Stays null when the constructor without a callback is used. performDoneClick then never
     * opens the shipments screen.
     */
    private IFragmentCallBack pFragmentCallback = null;

    /**
     * Inflates with attachToRoot false, so parent only supplies layout parameters and the caller
     * adds the view itself. initViews must run before updateTaskViewholder, because the bind
     * touches every looked-up view.
     */
    public TaskViewHolder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop stop,
                          boolean isEnabled, boolean expandIfProblem, boolean showProblems, String checklistJsonKey, boolean showSortOrder,
                          StateChangeCallback stateChangeListener, boolean forceNarrowLayout, IFragmentCallBack pCallback) {
        this.mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        pFragmentCallback = pCallback;
        initViews();
        updateTaskViewholder(tasks, parent, task, tour, stop, isEnabled, expandIfProblem, showProblems, checklistJsonKey, showSortOrder, stateChangeListener, forceNarrowLayout);
    }

    /**
     * Same as the full constructor, but with no fragment callback, so finishing the task never
     * opens the shipments screen.
     */
    public TaskViewHolder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop stop,
                          boolean isEnabled, boolean expandIfProblem, boolean showProblems, String checklistJsonKey, boolean showSortOrder,
                          StateChangeCallback stateChangeListener, boolean forceNarrowLayout) {
        this(tasks, parent, task, tour, stop, isEnabled, expandIfProblem, showProblems, checklistJsonKey, showSortOrder, stateChangeListener, forceNarrowLayout, null);
    }

    /**
     * Wraps an already inflated view and only binds its children. mTask, mTourStop and the other
     * model fields stay null until updateTaskViewholder is called. Handlers that dereference
     * mTask, such as the start and done clicks, need that call first.
     */
    public TaskViewHolder(View view) {
        this.mView = view;
        initViews();
    }

    /**
     * Resolves child views once and wires the click handlers. The lambdas call instance methods,
     * so they always act on whatever task the latest updateTaskViewholder bound.
     */
    private void initViews() {
        mTitleView = mView.findViewById(R.id.title);
        mDescriptionView = mView.findViewById(R.id.description);
        mProblemContentView = mView.findViewById(R.id.problem_content);
        mDetailsView = mView.findViewById(R.id.details);
        //region Start task fields
        mStartCheckListRecyclerView = mView.findViewById(R.id.start_checklist);
        mandatoryTextStart = mView.findViewById(R.id.start_asterisk);
        //endregion
        //region All other fields
        mCheckListRecyclerView = mView.findViewById(R.id.checklist);
        mHeaderView = mView.findViewById(R.id.header);
        // Tapping the header toggles between expanded and collapsed.
        mHeaderView.setOnClickListener(view -> onHeaderClick());
        mAccordionIconView = mView.findViewById(R.id.accordion_icon_expand);
        mIndicatorView = mView.findViewById(R.id.indicator);
        mButtonBar = mView.findViewById(R.id.button_bar);
        mDoneButton = mView.findViewById(R.id.done);
        // The done, cancel, problem and submit-problem buttons each route to the handler of the
        // same name. These handlers switch the card between normal mode and problem mode.
        mDoneButton.setOnClickListener((View view) -> onDoneClick());
        mCancelButton = mView.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(view -> onCancelClick());
        mProblemButton = mView.findViewById(R.id.problems);
        mProblemButton.setOnClickListener(view -> onProblemsClick());
        mSubmitProblemButton = mView.findViewById(R.id.submit_problem);
        mSubmitProblemButton.setOnClickListener(view -> onSubmitProblemClick());
        mProblemChecklistRecyclerView = mView.findViewById(R.id.problem_checklist);
        mandatoryTextProblem = mView.findViewById(R.id.asteriskProblem);
        //endregion
        //region Start task fields
        mStartButton = mView.findViewById(R.id.start);
        // Start and resume both send the same CHANGE_OF_STATUS value, so one server state covers
        // starting and continuing a task.
        mStartButton.setOnClickListener((View view) -> onStartClick());
        mResumeButton = mView.findViewById(R.id.resume);
        mResumeButton.setOnClickListener((View view) -> onResumeClick());
        mPauseButton = mView.findViewById(R.id.suspend);
        mPauseButton.setOnClickListener((View view) -> onSuspendClick());
        //endregion
        mProblemDescriptionLabelView = mView.findViewById(R.id.problem_description_label);
        mandatoryText = mView.findViewById(R.id.asterisk);
        // Single line of status text, filled by setMessageTextView with the first non-empty
        // message in priority order.
        messageTextView = mView.findViewById(R.id.task_message);
        mShipmentList = mView.findViewById(R.id.table_list);
    }

    /**
     * Rebinds the card to a task and can be called again on the same holder for a different task.
     * Every adapter, listener and visibility is recomputed, while anything not explicitly reset
     * keeps its state from the previous bind. The step order matters: the view's enabled state
     * must be final before the adapters and button bar read it. The visibility blocks near the end
     * override what setupButtons set.
     */
    public void updateTaskViewholder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop stop,
                                                   boolean isEnabled, boolean expandIfProblem, boolean showProblems, String checklistJsonKey, boolean showSortOrder,
                                                   StateChangeCallback stateChangeListener, boolean forceNarrowLayout) {
        bForceNarrowLayout = forceNarrowLayout;
        mTasks = tasks;
        mTour = tour;
        mTourStop = stop;
        mTask = task;
        mStateChangeListener = stateChangeListener;
        // The done button's look comes from a per-task flag. Both branches set background and text
        // colour, so a reused holder never keeps the other style.
        if(task.isDoneButtonAccentColor()){
            mDoneButton.setBackgroundResource(R.drawable.background_button_accent);
            ((Button)mDoneButton).setTextColor(mView.getContext().getResources().getColor(R.color.text_accent_button));
        }else{
            mDoneButton.setBackgroundResource(R.drawable.background_button_light);
            ((Button)mDoneButton).setTextColor(mView.getContext().getResources().getColor(R.color.stop_text));
        }

        // The three asterisks are initialised here and later refreshed by the matching checklist
        // listener each time a value is stored.
        mandatoryTextStart.setVisibility(ButtonHelper.isStartCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        mandatoryTextProblem.setVisibility(ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);

        // Combines the caller's flag with ButtonHelper's check. The result is enabled only if both
        // agree.
        isEnabled = isEnabled & ButtonHelper.areTaskInputFieldsEnabled(mTourStop, task);

        // check if another task is in CONFIRM_START_AND_COMPLETE (or with break) and already started
        for (Task tmpTask : Common.nonNullIterable(tasks)) {
            // Another task of the stop that has a start step and is in state 2 disables this card.
            // For example, with tasks A and B, where B is CONFIRM_START_AND_COMPLETE and in state
            // 2, A's card is disabled while B's is not, because comparing unique ids skips the
            // task itself.
            if (!tmpTask.getUniqueId().equals(mTask.getUniqueId()) &&
                    (tmpTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
                            tmpTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) &&
                    tmpTask.getState() == 2) {
                isEnabled = false; // all others are disabled!
            }
        }

        // disabled tasks are never enabled
        if(mTask.isTaskDisabled())
            isEnabled = false;

        // Must be set before the adapters are created below, since they read mView.isEnabled() as
        // their editable flag.
        mView.setEnabled(isEnabled);

        // Computed once and reused for the checklist adapters and setupButtons. The listeners
        // recompute it on each edit, because the sibling states in mTasks can change meanwhile.
        boolean allPredecessorsCompleted = areAllPredecessorsCompleted();

        // disable checklist items if not all predecessor tasks are completed
        if(!allPredecessorsCompleted){
            // With this task flag set, open predecessors only lock the two checklists while the
            // card stays enabled, so the problem flow is still usable. Without it the whole card
            // is disabled.
            if(mTask.getProblemDisregardsPredsCheck()){
                // if setting is set to true, just disable the checklists
                this.mCheckListRecyclerView.setEnabled(false);
                this.mStartCheckListRecyclerView.setEnabled(false);
            }
            else{
                // otherwise disable the whole view
                mView.setEnabled(false);
            }
        }

        // set this as tag to identify latter
        mView.setTag(mTask.getUniqueId());

        // Rebuilt on every bind, because removeAllViews inside discards the rows of any previously
        // bound task.
        buildShipmentList(parent.getContext());

        setMessageTextView();

        // For example, sort order 3 and name "Unload\\nDock" give "3. Unload", a line break, then
        // "Dock". A literal backslash-n in the name becomes a real newline, and a null sort order
        // prints as 0.
        String taskName = "";
        if (showSortOrder) {
            taskName = String.format(Locale.US, "%1$d. %2$s",
                    (mTask.getSortOrder() == null ? 0 : mTask.getSortOrder()),
                    task.getName() != null ? task.getName().replace("\\n", "\n") : "");
        } else {
            taskName = task.getName() != null ? task.getName().replace("\\n", "\n") : "";
        }
        mTitleView.setText(taskName);

        // Initial description follows showProblems, so a card opened in problem mode shows the
        // problem text.
        updateDescriptionText(showProblems);

        // set up checklist recycler view
        this.mCheckListRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // Listener for the main checklist. It stores values locally, re-checks the done button and
        // asterisk, and reports changes to the server.
        ChecklistAdapter.OnValuesChangedListener listener = new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValueChanged(ChecklistItem item, String nValue) {
                // The single-argument form delegates with the internal flag false, so the isActive
                // gate applies.
                onValueChanged(item, nValue, false);
            }
            @Override
            public void onValueChanged(ChecklistItem item, String nValue, boolean bOnValueChangedInternDueToIllegalUserInput) {
                // Sends a CHECKLIST_ITEM action with the new value. For a task whose only content
                // is a single checklist item, it also sends CHANGE_OF_STATUS "3", the same value
                // performDoneClick sends, because the single-task block below hides the done
                // button for such tasks.
                if (isActive || bOnValueChangedInternDueToIllegalUserInput) {
                    try{
                        Trace.d("CLIH", "mCheckListRecyclerView->onValueChanged nV1:"+nValue);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue, null)));
                        if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                            ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3")));
                        }
                    }
                    catch(Exception subEx){ }
                }
            }
            @Override
            public boolean onValueUpdated(ChecklistItem item, String nValue) {
                boolean res=false;
                if (isActive) {
                    res = ChecklistItemHelper.setChecklistItemValue(item, nValue, null);
                    // Predecessor completion is recomputed here rather than reusing
                    // allPredecessorsCompleted, so sibling progress made after the bind is taken
                    // into account.
                    mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop, areAllPredecessorsCompleted()));
                    mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                }
                return res;
            }

            @Override
            public void onValuesChanged() {
                // nothing to do here
            }

            @Override
            public void on2ValuesChanged(ChecklistItem item, String nValue1, String nValue2) {
                if (isActive) {
                    boolean valueChanged = ChecklistItemHelper.setChecklistItemValue(item, nValue1, nValue2);
                    mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop, areAllPredecessorsCompleted()));
                    mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    if(valueChanged){
                        Trace.d("CLIH", "mCheckListRecyclerView->on2ValuesChanged nV1:"+nValue1+" nV2:"+nValue2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue1, nValue2)));
                    }
                }
            }
        };

        // The main checklist is editable only if the card survived every disabling step above and
        // no predecessor is open.
        mCheckListRecyclerView.setAdapter(new ChecklistAdapter(task, task.getChecklist(), mView.isEnabled() && allPredecessorsCompleted, listener, checklistJsonKey, bForceNarrowLayout));
        // With wrap-content height the list shows all rows, and turning off nested scrolling lets
        // the enclosing scroll container do the scrolling.
        if (mCheckListRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mCheckListRecyclerView.setNestedScrollingEnabled(false);
        }

        // set up start checklist recycler view
        this.mStartCheckListRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // Same pattern as the main listener, but each edit re-evaluates the start button and the
        // start asterisk instead of the done button.
        ChecklistAdapter.OnValuesChangedListener startListener = new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValueChanged(ChecklistItem item, String nValue) {
                onValueChanged(item, nValue, false);
            }
            @Override
            public void onValueChanged(ChecklistItem item, String nValue, boolean bOnValueChangedInternDueToIllegalUserInput) {
                if (isActive || bOnValueChangedInternDueToIllegalUserInput) {
                    Trace.d("CLIH", "mStartCheckListRecyclerView->onValueChanged nV1:"+nValue);
                    ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue, null)));
                    if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3")));
                    }
                }
            }
            @Override
            public boolean onValueUpdated(ChecklistItem item, String nValue) {
                boolean res=false;
                if (isActive) {
                    res = ChecklistItemHelper.setChecklistItemValue(item, nValue, null);
                    // Uses the tour passed to this bind, which equals mTour unless the holder is
                    // rebound later.
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                    mandatoryTextStart.setVisibility(ButtonHelper.isStartCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                }
                return res;
            }

            @Override
            public void onValuesChanged() {
                // nothing to do here
            }

            @Override
            public void on2ValuesChanged(ChecklistItem item, String nValue1, String nValue2) {
                if (isActive) {
                    boolean valueChanged = ChecklistItemHelper.setChecklistItemValue(item, nValue1, nValue2);
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                    mandatoryTextStart.setVisibility(ButtonHelper.isStartCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    if(valueChanged){
                        Trace.d("CLIH", "mStartCheckListRecyclerView->on2ValuesChanged nV1:"+nValue1+" nV2:"+nValue2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue1, nValue2)));
                    }
                }
            }
        };

        // The start checklist is editable only while the task is in state 1 (not yet started), not
        // disabled and not held back by the predecessor check above, independent of the view's
        // enable state.
        boolean isStartCheckListVisible = this.mTask.getState() == 1;
        // Worked cases: a task in state 1, not disabled, with an open predecessor and the
        // disregard flag false gives (false || true) = true, so the start list stays editable even
        // though mView was disabled above. With the flag true the same task gives false.
        mStartCheckListRecyclerView.setAdapter(new ChecklistAdapter(task, task.getStartChecklist(), (isStartCheckListVisible && !mTask.isTaskDisabled() && (allPredecessorsCompleted || !mTask.getProblemDisregardsPredsCheck())), startListener, checklistJsonKey, bForceNarrowLayout));
        if (mStartCheckListRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mStartCheckListRecyclerView.setNestedScrollingEnabled(false);
        }
        // Swaps between the start and main checklists only for non-disabled tasks. A disabled task
        // keeps whatever visibilities the layout or a previous bind left.
        if (!mTask.isTaskDisabled()) {
            if ((mTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) ||
                    (mTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE))  {
                // Before the task is started only the start checklist shows, and the start button
                // is re-evaluated against its current values.
                if (mTask.getState() == 1) {
                    mStartCheckListRecyclerView.setVisibility(View.VISIBLE);
                    mCheckListRecyclerView.setVisibility(View.GONE);
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                } else {
                    mStartCheckListRecyclerView.setVisibility(View.GONE);
                    mCheckListRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                mStartCheckListRecyclerView.setVisibility(View.GONE);
                mCheckListRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        // Listener for the problem checklist. Each edit re-evaluates the submit-problem button and
        // the problem asterisk.
        ChecklistAdapter.OnValuesChangedListener problemListener = new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValueChanged(ChecklistItem item, String nValue) {
                onValueChanged(item, nValue, false);
            }
            @Override
            public void onValueChanged(ChecklistItem item, String nValue, boolean bOnValueChangedInternDueToIllegalUserInput) {
                if (isActive || bOnValueChangedInternDueToIllegalUserInput) {
                    Trace.d("CLIH", "mProblemChecklistRecyclerView->onValueChanged nV1:"+nValue);
                    ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue, null)));
                    if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3")));
                    }
                }
            }
            @Override
            public boolean onValueUpdated(ChecklistItem item, String nValue) {
                boolean res=false;
                if (isActive) {
                    res = ChecklistItemHelper.setChecklistItemValue(item, nValue, null);
                    mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));
                    mandatoryTextProblem.setVisibility(ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                }
                return res;
            }
            @Override
            public void onValuesChanged() {
                // nothing to do here
            }
            @Override
            public void on2ValuesChanged(ChecklistItem item, String nValue1, String nValue2) {
                if (isActive) {
                    boolean valueChanged = ChecklistItemHelper.setChecklistItemValue(item, nValue1, nValue2);
                    mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));
                    mandatoryTextProblem.setVisibility(ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    if(valueChanged){
                        Trace.d("CLIH", "mProblemChecklistRecyclerView->on2ValuesChanged nV1:"+nValue1+" nV2:"+nValue2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nValue1, nValue2)));
                    }
                }
            }
        };
        this.mProblemChecklistRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // Unlike the main checklist, editability here ignores predecessor completion. With the
        // disregard flag set, problems can therefore be filled in while predecessors are still
        // open.
        this.mProblemChecklistRecyclerView.setAdapter(new ChecklistAdapter(task, task.getProblemChecklist(), mView.isEnabled(), problemListener, checklistJsonKey, bForceNarrowLayout));

        // set status colour
        this.mIndicatorView.setBackgroundColor(getStatusColorDark());

        // Sets baseline visibility and enabled state for all seven buttons. The mode blocks below
        // may still override the visibility of done, problems, submit-problem and cancel.
        setupButtons(allPredecessorsCompleted);

        // A disabled card shows no button bar at all, so none of its buttons can be tapped.
        this.mButtonBar.setVisibility(mView.isEnabled() ? View.VISIBLE : View.GONE);

        // only show problem description label if it exists
        this.mProblemDescriptionLabelView.setVisibility(mTask.getProblemChecklist() != null && mTask.getProblemChecklist().size() != 0 ? View.VISIBLE : View.GONE);

        // These blocks run in order, and later ones win. If expandIfProblem and showProblems are
        // both true, the card ends in problem mode. The single-task block then overrides both, the
        // accent block recolours, and suppressProblems finally hides the problems button whatever
        // was chosen. Each block sets mIsCollapsed before calling getStatusColorLight, so the
        // header colour matches the new state.
        if (expandIfProblem) {
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask)?View.VISIBLE:View.GONE);
            prepareProblemsButton(View.VISIBLE);
        }

        if (showProblems) {
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.VISIBLE);
            prepareSubmitProblemsButton(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            prepareDoneButton(View.GONE);
            prepareProblemsButton(View.GONE);
        }

        if(!expandIfProblem && !showProblems){
            mIsCollapsed = true;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.GONE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_down);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask)?View.VISIBLE:View.GONE);
            prepareProblemsButton(View.VISIBLE);
        }

        // single task option
        if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(View.GONE);
            prepareProblemsButton(View.GONE);
        }

        // Accent tasks override the indicator colour set from the task state and the header colour
        // chosen above. The icon is also tinted white to stay readable on the accent background.
        if (mTask.isAccentTask()) {
            mIndicatorView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mTitleView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.text_white));
            mAccordionIconView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mAccordionIconView.setImageResource((!expandIfProblem && !showProblems)? R.drawable.ic_expand_down : R.drawable.ic_expand_up);
            mAccordionIconView.setColorFilter(mView.getContext().getResources().getColor(R.color.text_white));
        }

        // Null counts as not suppressed.
        if (task.getSuppressProblems() != null && task.getSuppressProblems()) {
            prepareProblemsButton(View.GONE);
        }

        // Runs after the accent block, so a disabled task or one with open predecessors on a
        // started stop gets the disabled title colour even when accented.
        showTitleBarPredecessorsHaveDependencies();

        // Runs last, so the icons sit next to the button text set by the prepare calls above.
        prepareProblemAndDoneButtonsWithImages(mView.getContext());
    }

    /**
     * Returns false as soon as any predecessor id matches a sibling in mTasks that is open or
     * started. Ids with no matching sibling count as completed. A null task or null or empty lists
     * yield true.
     */
    private boolean areAllPredecessorsCompleted() {

        if(mTask != null){

            for(String predId : Common.nonNullIterable(mTask.getPredecessors())){
                for(Task task : Common.nonNullIterable(mTasks)){
                    if(task.getUniqueId().equals(predId) && task.isStateOpenOrStarted()){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Uses the task's own label resource when it is non-zero, otherwise the shared default
     * problems label. The next two methods apply the same fallback to their buttons.
     */
    private void prepareProblemsButton(int nTaskProblemButtonVisible) {
        if(mTask != null && mProblemButton != null)
            prepareButtonInternal((Button) mProblemButton, nTaskProblemButtonVisible, (mTask.getProblemButtonTxtStrRes() != 0 ? mTask.getProblemButtonTxtStrRes() : com.solmetor.lib_string_res.R.string.problems));
    }

    private void prepareSubmitProblemsButton(int nTaskProblemCompleteButtonVisible) {
        if(mTask != null && mSubmitProblemButton != null)
            prepareButtonInternal((Button) mSubmitProblemButton, nTaskProblemCompleteButtonVisible, (mTask.getSubmitProblemButtonTxtStrRes() != 0 ? mTask.getSubmitProblemButtonTxtStrRes() : com.solmetor.lib_string_res.R.string.submit_problem));
    }

    private void prepareDoneButton(int nTaskCompleteButtonVisible) {
        if(mTask != null && mDoneButton != null)
            prepareButtonInternal((Button) mDoneButton, nTaskCompleteButtonVisible, (mTask.getDoneButtonTxtStrRes() != 0 ? mTask.getDoneButtonTxtStrRes() : com.solmetor.lib_string_res.R.string.submit));
    }

    /**
     * Text is only set when the button becomes visible. A hidden button keeps its previous label
     * until it is shown again.
     */
    private void prepareButtonInternal(Button button, int btnVisibilityVal, int nStrRes) {

        if(button != null){
            if (btnVisibilityVal == View.VISIBLE)
                button.setText(mView.getResources().getString(nStrRes));
            button.setVisibility(btnVisibilityVal);
        }
    }

    /**
     * Each image is optional and tinted with the stop text colour. mutate() keeps the tint from
     * changing other users of the same drawable resource. The icon is placed on the left of the
     * button.
     */
    private void prepareProblemAndDoneButtonsWithImages(Context context){

        if(mTask.getDoneButtonImageRes() != null){
            Drawable drawable = context.getResources().getDrawable(mTask.getDoneButtonImageRes());
            drawable.mutate().setColorFilter(context.getResources().getColor(R.color.stop_text),PorterDuff.Mode.SRC_IN);
            ((Button)mDoneButton).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        if(mTask.getProblemButtonImageRes() != null){
            Drawable drawable = context.getResources().getDrawable(mTask.getProblemButtonImageRes());
            drawable.mutate().setColorFilter(context.getResources().getColor(R.color.stop_text),PorterDuff.Mode.SRC_IN);
            ((Button)mProblemButton).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * The problem text replaces the note only when problem data is requested and a problem text
     * exists. Otherwise a non-empty plain note wins over the HTML note. For example, an empty note
     * and HTML "<b>x</b>" render the HTML, while a non-empty note shows plain text with literal
     * backslash-n turned into newlines.
     */
    private void updateDescriptionText(boolean bShowProblemData) {
        String note = mTask.getNote();
        String noteHtml = mTask.getNoteHTML();
        if (mTask.getProblemText() != null && bShowProblemData) {
            note = mTask.getProblemText();
            noteHtml = null; // only the plain problem text is shown
        }
        if (TextUtils.isEmpty(note) && TextUtils.isEmpty(noteHtml)) {
            this.mDescriptionView.setVisibility(View.GONE);
        }
        else if (!TextUtils.isEmpty(note)) {
            this.mDescriptionView.setVisibility(View.VISIBLE);
            this.mDescriptionView.setText(note.replace("\\n", "\n"));
        }
        else {
            this.mDescriptionView.setVisibility(View.VISIBLE);
            this.mDescriptionView.setText(Html.fromHtml(noteHtml));
        }
    }

    /**
     * Only sets the disabled colour, in either of two cases: the stop is started and some
     * predecessor is still open (a non-empty predecessor text), or the task itself is disabled.
     */
    private void showTitleBarPredecessorsHaveDependencies() {

        // show title in title_text_disabled color only if started and predecessors are not completed
        if (mTourStop != null && mTourStop.getState().equals(TourStop.State.STARTED) && getPredecessorsText(mTasks).length() > 0)
            mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.title_text_disabled));

        if(mTask.isTaskDisabled())
            mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.title_text_disabled));
    }

    /**
     * Each button's visibility and enabled state come from a separate ButtonHelper rule fed with
     * the task, the stop and the tour. The start, pause and resume buttons are only decided here,
     * since the mode blocks in updateTaskViewholder leave them alone.
     */
    private void setupButtons(Boolean allPredecessorsCompleted) {

        //region All buttons
        prepareProblemsButton(ButtonHelper.isTaskProblemButtonVisible(mTourStop) ? View.VISIBLE : View.GONE);
        mProblemButton.setEnabled(ButtonHelper.isTaskProblemButtonEnabled(mTourStop));
        prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop, allPredecessorsCompleted));
        mCancelButton.setVisibility(ButtonHelper.isTaskBackButtonVisible() ? View.VISIBLE : View.GONE);
        mCancelButton.setEnabled(ButtonHelper.isTaskBackButtonEnabled());
        prepareSubmitProblemsButton(ButtonHelper.isTaskProblemCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));
        //endregion

        //region Start task only
        mStartButton.setVisibility(ButtonHelper.isTaskStartButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, mTour));

        mPauseButton.setVisibility(ButtonHelper.isTaskBreakButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mPauseButton.setEnabled(ButtonHelper.isTaskBreakButtonEnabled(mTask, mTour, mTourStop));

        mResumeButton.setVisibility(ButtonHelper.isTaskResumeButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mResumeButton.setEnabled(ButtonHelper.isTaskResumeButtonEnabled(mTask, mTourStop, mTour));
        // endregion
    }

    /**
     * Builds a table from the task's shipment rows. Nothing shows unless there are at least two
     * records, a header plus one data row. The position counter also advances over null records,
     * so only the record at position 0 gets the header layout. For example,
     * [["Id","Qty"],["A1","2"]] gives a header row with two cells, then one normal row with two
     * cells.
     */
    private void buildShipmentList(Context context) {

        if(mShipmentList != null){

            // Hidden and emptied first, so a task without enough shipment data leaves no rows from
            // a previous bind.
            mShipmentList.setVisibility(View.GONE);
            mShipmentList.removeAllViews();

            boolean bShipmentDataIsHtml = mTask != null ? mTask.getShipmentDataIsHtml() : false;
            ArrayList<ArrayList<String>> aShipmentData = mTask != null ? mTask.getShipmentData() : null;

            if(aShipmentData != null && aShipmentData.size() >= 2){

                mShipmentList.setVisibility(View.VISIBLE);

                int nIndex = 0;
                for(ArrayList<String> aRecord : aShipmentData){

                    if( aRecord != null){

                        LinearLayout nLayoutToBeAdded;
                        //region Build layout
                        if(nIndex == 0){
                            // header row
                            nLayoutToBeAdded = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_shipment_list_header, mShipmentList, false);
                        }

                        else{
                            // normal row
                            nLayoutToBeAdded = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_shipment_list, mShipmentList, false);
                        }

                        mShipmentList.addView(nLayoutToBeAdded);
                        //endregion

                        //region Build cells
                        for(int nCellIndex = 1; nCellIndex <= aRecord.size(); nCellIndex++){

                            // inflate the cell and add to applicable row
                            View cell = LayoutInflater.from(context).inflate(R.layout.item_shipment_list_cell, nLayoutToBeAdded, false);
                            TextView textView = cell.findViewById(R.id.value);
                            String nCellContent = aRecord.get(nCellIndex - 1);
                            textView.setText(bShipmentDataIsHtml? Html.fromHtml(nCellContent): nCellContent);
                            nLayoutToBeAdded.addView(cell);
                        }

                        //endregion
                    }

                    nIndex++;
                }
            }
        }
    }

    public View getView() {
        return mView;
    }

    /**
     * Called by the owner to freeze the card. After this, checklist listeners ignore user edits
     * but buttons still work.
     */
    public void deactivate() {
        isActive = false;
    }

    /**
     * Switches to problem mode: the problem checklist and the submit and cancel buttons show, done
     * and problems hide, and the description shows the problem text if one exists.
     */
    public void onProblemsClick() {
        mProblemContentView.setVisibility(View.VISIBLE);
        mandatoryText.setVisibility(View.GONE);
        prepareDoneButton(View.GONE);
        prepareProblemsButton(View.GONE);
        mCancelButton.setVisibility(View.VISIBLE);
        prepareSubmitProblemsButton(View.VISIBLE);
        updateDescriptionText(true);
    }

    /**
     * Leaves problem mode. Visibility of the done button and the asterisk is recomputed rather
     * than restored, and the problems button stays hidden for tasks that suppress problems.
     */
    public void onCancelClick() {
        mProblemContentView.setVisibility(View.GONE);
        mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        prepareProblemsButton((mTask.getSuppressProblems() != null && mTask.getSuppressProblems()) ? View.GONE : View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        prepareSubmitProblemsButton(View.GONE);
        updateDescriptionText(false);
    }

    /**
     * Clears focus first, then posts the status change with zero delay. The message and the
     * collapse event therefore run in a later pass of the UI thread's queue, after this click has
     * been fully handled.
     */
    public void onSubmitProblemClick() {

        // clear focus before posting the state change
        this.getView().clearFocus();

        if (mTask != null) {
            this.getView().postDelayed(() -> {
                ((ServiceConnectedActivity) mView.getContext()).sendMessage(
                        MessageHelper.createMessage(new DriverAction(
                                eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()),
                                DriverAction.Type.CHANGE_OF_STATUS,
                                mTask.getUniqueId(), "Task",
                                "99")));
                // collapse the task
                EventBus.getDefault().post(new CollapseTaskEvent(mTask));
            }, 0);

            // The immediate onCancelClick returns the card to normal mode before the posted
            // message has even been sent.
            if (mTask.isCloseProblemsOnSubmit())
                onCancelClick();
        }
    }

    /**
     * Asks for confirmation only when the task supplies a non-zero confirmation text. Choosing no
     * dismisses the dialog without sending anything.
     */
    public void onDoneClick() {
        if (mTask != null && mTask.getDoneButtonConfirmTxtStrRes() != 0) {

            // ask for confirmation, with close message
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getView().getContext(), R.style.AlertDialogStyleDiag);
            alertDialog.setTitle(this.getView().getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_please_confirm));
            alertDialog.setMessage(this.getView().getContext().getResources().getString(mTask.getDoneButtonConfirmTxtStrRes()));

            alertDialog.setPositiveButton(this.getView().getContext().getString(com.solmetor.lib_string_res.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    performDoneClick();
                }
            });

            alertDialog.setNegativeButton(this.getView().getContext().getResources().getString(com.solmetor.lib_string_res.R.string.no), null);
            alertDialog.show();
        } else {
            performDoneClick();
        }
    }

    /**
     * Captures the timestamp at the moment of the click, before the post. The time sent with
     * status "3" is therefore the tap time, not the time the posted runnable runs.
     */
    private void performDoneClick() {
        long timestamp = new Date().getTime();
        // clear focus before posting the state change
        this.getView().clearFocus();

        this.getView().postDelayed(() -> {
            ((ServiceConnectedActivity) mView.getContext()).sendMessage(
                    MessageHelper.createMessage(new DriverAction(
                            eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()),
                            DriverAction.Type.CHANGE_OF_STATUS,
                            mTask.getUniqueId(), "Task",
                            "3",
                            String.valueOf(timestamp))));
            // say the task is complete
            EventBus.getDefault().post(new CollapseTaskEvent(mTask));
        }, 0);

        // show the open shipments of the stop if this task is the one configured to open them
        if (mTourStop != null &&
                mTourStop.getOpenConsignmentsAfterTask() != null &&
                pFragmentCallback != null &&
                mTourStop.getOpenConsignmentsAfterTask().equals(mTask.getUniqueId())) {
            // Climbs at most one level to the parent fragment, so the transaction runs on the
            // outer screen's FragmentManager.
            Fragment nParentFragment = pFragmentCallback.getParentFragment4Task();
            if(nParentFragment.getParentFragment() != null)
                nParentFragment = nParentFragment.getParentFragment();
            FragmentManager fm = nParentFragment.getFragmentManager();
            // The target container is chosen from which one currently holds a fragment, with
            // container2 preferred over container when both do. The new shipments fragment
            // replaces it and is added to the back stack, so back returns to the task list.
            int nLastShipments2ShowContainerIdx = (fm.findFragmentById(R.id.container) != null ? R.id.container: -1);
            nLastShipments2ShowContainerIdx = (fm.findFragmentById(R.id.container2) != null ? R.id.container2: nLastShipments2ShowContainerIdx);
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = ShipmentsFragment.newInstance(mTour.getUniqueId(), mTourStop, "", mTourStop.getNumConsignments2Show(), true/*OPENCONSIGS*/);
            ft.replace(nLastShipments2ShowContainerIdx, fragment, "shipments").addToBackStack("shipments").commit();
        }
    }

    /**
     * Expand or collapse on clicked
     */
    public void onHeaderClick() {

        // The state is read before the title colour refresh, then toggled through expand or
        // collapse.
        boolean isCollapsed = this.mIsCollapsed;

        showTitleBarPredecessorsHaveDependencies();

        if (isCollapsed) {
            expand();
        } else {
            collapse();
        }
    }

    public boolean isCollapsed() {
        return this.mIsCollapsed;
    }

    /**
     * Also restores the white icon tint for accent tasks, because clearColorFilter would otherwise
     * drop it. This is the only place that notifies mStateChangeListener.
     */
    public void collapse() {
        this.mIsCollapsed = true;
        this.mTitleView.setBackgroundColor(getStatusColorLight());
        this.mDetailsView.setVisibility(View.GONE);
        this.mAccordionIconView.setImageResource(R.drawable.ic_expand_down);
        if (this.mTask.isAccentTask()) {
            this.mAccordionIconView.setColorFilter(this.mView.getContext().getResources().getColor(R.color.text_white));
        } else {
            this.mAccordionIconView.clearColorFilter();
        }
        if (mStateChangeListener != null)
            mStateChangeListener.onStateChanged();
    }

    /**
     * Refreshes the status message, since stop or predecessor state may have changed while
     * collapsed. After 500 ms, once the details have been laid out, it asks the parent to scroll
     * the whole card into view.
     */
    public void expand() {
        this.mIsCollapsed = false;
        this.mTitleView.setBackgroundColor(getStatusColorLight());
        this.mDetailsView.setVisibility(View.VISIBLE);
        this.mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
        if (mTask.isAccentTask()) {
            mAccordionIconView.setColorFilter(mView.getContext().getResources().getColor(R.color.text_white));
        } else {
            mAccordionIconView.clearColorFilter();
        }

        setMessageTextView();

        // scroll the expanded task into view
        mView.postDelayed(() -> mView.requestRectangleOnScreen(new Rect(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight())), 500);
    }

    /**
     * Shows the first non-empty message in priority order: the task's own disabled text, then the
     * stop-state message, then the open-predecessor warning. The view is hidden when all three are
     * empty.
     */
    private void setMessageTextView() {
        String message = "";

        if(mTask != null) {
            if (mTask.isTaskDisabled() && mTask.getTaskDisabledStrRes() != 0)
                message = mView.getContext().getString(mTask.getTaskDisabledStrRes());
        }

        if (TextUtils.isEmpty(message))
            message = getStopStateMessage(mTourStop);

         if (TextUtils.isEmpty(message))
            message = getPredecessorsText(mTasks);

        messageTextView.setText(message);
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

    }

    /**
     * A finished stop gives the finished message, and any other state except STARTED gives the
     * inactive message. A started or null stop gives an empty string.
     */
    private String getStopStateMessage(TourStop nStop) {
        String nRetVal = "";

        if(nStop != null){
            if(nStop.isInFinalState()){
                nRetVal =  mView.getContext().getString(com.solmetor.lib_string_res.R.string.msg_stop_finished);
            } else if (nStop.getState() != TourStop.State.STARTED)
                nRetVal = mView.getContext().getString(com.solmetor.lib_string_res.R.string.msg_stop_inactive);
        }

        return nRetVal;
    }

    /**
     * For example, predecessors p1 and p2, both still open, named "Load" and "Seal", give the
     * warning string followed by ": Load, Seal". With no open predecessor the result is empty and
     * no warning text is added.
     */
    private String getPredecessorsText(List<Task> tasks) {

        String text = "";
        boolean isFirst = true;

        for(String predId : Common.nonNullIterable(mTask.getPredecessors())){
            for (Task task : Common.nonNullIterable(tasks)){

                if(task.getUniqueId().equals(predId) && task.isStateOpenOrStarted()){
                    text += (isFirst ? ": " : ", ") + task.getName();
                    isFirst = false;
                }
            }
        }

        return TextUtils.isEmpty(text)? text: mView.getContext().getString(com.solmetor.lib_string_res.R.string.warning_fill_predecessors_tasks) + text;
    }

    /**
     * Sends status "2". The task's state, and with it the buttons and checklists shown, changes
     * only when the card is bound again with updated data.
     */
    public void onStartClick() {
        ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(
                new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "2")));
    }

    /**
     * Resuming sends the same status as starting.
     */
    public void onResumeClick() {
        onStartClick();
    }

    /**
     * Sends status "4" for the pause button.
     */
    public void onSuspendClick() {
        ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(
                new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "4")));
    }

    /**
     * Maps the task state to the indicator colour. State 1 gets the compulsory colour only on a
     * started stop for a compulsory task, and otherwise falls through to grey. States 2, 3 and 99
     * each have their own colour, and any other value is grey.
     */
    private int getStatusColorDark() {

        switch(mTask.getState()){

            case 1:

                if(mTourStop != null) {

                    TourStop.State stopState = mTourStop.getState();

                    if(stopState != null && stopState == TourStop.State.STARTED)
                        if(mTask.isCompulsory()) {
                            return mView.getContext().getResources().getColor(R.color.stop_state_compulsory);
                        }
                }
                break;

            case 2:
                return mView.getContext().getResources().getColor(R.color.stop_state_blue_dark);

            case 3:
                return mView.getContext().getResources().getColor(R.color.stop_state_green_dark);

            case 99:
                return mView.getContext().getResources().getColor(R.color.stop_state_orange_dark);
        }

        return mView.getContext().getResources().getColor(R.color.stop_state_grey_dark);
    }

    /**
     * An accent task always gets the accent colour. Otherwise the colour depends on mIsCollapsed,
     * so callers must update that flag before calling this.
     */
    private int getStatusColorLight() {

        if(mTask.isAccentTask())
            return mView.getContext().getResources().getColor(R.color.bg_accent);

        if(mIsCollapsed)
            return mView.getContext().getResources().getColor(R.color.task_header_collapsed);

        return mView.getContext().getResources().getColor(R.color.task_header_unfolded);
    }

    /**
     * Owner hook invoked after collapse(). Expanding does not call it.
     */
    public interface StateChangeCallback {
        void onStateChanged();
    }

}
