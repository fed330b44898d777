/*
 * Shows the chat with one partner and lets the driver send plain text messages or extended
 * messages with photo attachments. show picks the partner, newInstance carries its id as an
 * argument, and onCreate asks the connected activity for that partner's data. Event-bus callbacks
 * (onEventMainThread) then store the partner and call updateUI, which fills the list, marks
 * incoming messages as read and scrolls after sends. Two panels share one unsent draft held in
 * ExtMessageHelper, which is copied between the inputs whenever the panel switches, the fragment
 * pauses or resumes, or a message is sent. Swiping messages away builds up a pending deletion that
 * a snackbar can undo before the delete request is sent.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;
import com.solmetor.app.android.core.helper.FileAccessHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.CommunicationAdapter;
import eu.ralvara.app.adapter.MessageAttachmentAdapter;
import eu.ralvara.app.event.ChatPartnerEvent;
import eu.ralvara.app.event.CustomMessageEvent;
import eu.ralvara.app.event.DeleteMessagesEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.MessageAttachmentEvent;
import eu.ralvara.app.event.NewMessageEvent;
import eu.ralvara.app.helper.CameraPermissionHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.app.helper.RecyclerItemTouchHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.IMessageDeletable;
import eu.ralvara.common.helper.MessageAdapterPositionHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Acts as the swipe listener for the message list and as the callback MessageAttachmentAdapter
 * uses to report a change in the attachment count.
 */
public class CommunicationFragment extends EventBusFragment implements RecyclerItemTouchHelper.RecyclerCommunicationItemTouchHelperListener, MessageAttachmentAdapter.OnNumAttachmentsChangedListener {

    /**
     * Argument key for the partner id; refreshMessages, updateUI, sendMessage and sendExtMessage
     * all read it back from the arguments.
     */
    private static final String KEY_PARTNER_ID = "partner-id";
    /**
     * Read only in setMessagesAsRead, with the logged-in driver id as fallback; newInstance stores
     * only the partner id, so fragments built by it use that fallback.
     */
    private static final String KEY_DRIVER_ID = "driver-id";
    private static final String TAG = "CommunicationFragment";
    /**
     * Static, so the choice between the message panel and the attachment panel is shared by every
     * instance in the process and outlives a recreated fragment; onResume re-applies it.
     */
    private static boolean mShowExtMessageView = false;

    public TextView mPartnersView;
    public View mCustomTextView;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public View mEmptyView;
    public RecyclerView mRecyclerView;
    public RecyclerView mImageRecyclerView;
    public EditText mInputView;
    public EditText mInputAttachmentView;
    public View mAttachmentsView;
    public View mBtnAttachments;
    public View mContentMessagesView;
    public ImageView mAddNewPhotoView;
    public ImageView mBackToMessagesView;
    public ImageView mDeleteAttachmentMessageView;
    public ImageView add_photo_icon;
    public ImageView deleteAll;
    /**
     * Set by sends and new-message events and consumed and reset by the next updateUI, so each
     * request scrolls the list only once.
     */
    private Boolean mScrollToEndOfMessageList = false;
    private CommunicationAdapter mAdapter;
    private Partner mPartner;
    /**
     * Created on the first swipe and kept while further swipes add to it; cleared on undo or once
     * the delete request goes out after a timeout or manual dismissal.
     */
    private IMessageDeletable mDeletionHelper;
    private Context mContext;
    /**
     * Built in onCreateView; deleteMessageWithAttachments and sendExtMessage use it after the view
     * exists.
     */
    private MessageAttachmentAdapter mMessageAttachmentAdapter = null;

    /**
     * Resolves the partner before opening the chat: an explicit id wins, else a lone chat partner
     * is used, else the driver picks one in a dialog.
     */
    public static void show(FragmentManager fragmentManager, String partnerId) {
        if (partnerId == null) {
            Driver driver = Application.getInstance().getDriver();
            if (driver == null) return;
            // With exactly one chat partner there is nothing to choose, so that partner's id is
            // used directly; with zero or several the id stays null.
            if (driver.getChatPartners() != null && driver.getChatPartners().size() == 1) {
                // calling partner is actually the only available chat partner.
                partnerId = driver.getChatPartners().get(0).getUniqueId();
                // re-store last used partner as default partner...
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
                // apply() writes the preference in the background, so opening the chat does not
                // wait on disk.
                prefs.edit().putString("last.chat.partner.id", partnerId).apply();
            }
        }

        // Still null here means several partners or none, so the selection dialog takes over and
        // no chat fragment is added.
        if (partnerId == null) {
            SelectChatPartnerDialogFragment.newInstance().show(fragmentManager, "dialog-select-chat-partner");
            return;
        }

        Fragment f = fragmentManager.findFragmentByTag("communication");
        // Skips the transaction when a visible chat is already showing, so repeated calls do not
        // stack identical screens.
        if (f == null || !f.isVisible()) {
            // pop an existing communication entry from the back stack before adding a new one
            fragmentManager.popBackStack("communication", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Popping every back-stack entry named "communication" first leaves at most one chat
            // entry, so Back leads out of the chat rather than into an older one.
            fragmentManager.beginTransaction().replace(R.id.container, newInstance(partnerId), "communication").addToBackStack("communication").commit();
        }
    }

    /**
     * Only the partner id goes into the arguments; the fragment loads everything else at runtime.
     */
    public static CommunicationFragment newInstance(String partnerId) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_PARTNER_ID, partnerId);

        CommunicationFragment fragment = new CommunicationFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu so onCreateOptionsMenu and onPrepareOptionsMenu run and can add
        // or remove the call item.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Requests the partner data at once; until mPartner is set by a ChatPartnerEvent, updateUI
        // keeps the progress bar visible and the content hidden.
        refreshMessages();
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires both panels: the message list with its input and send controls, and the hidden
        // attachment panel with photo, custom text, delete and send controls.
        View view = inflater.inflate(R.layout.fragment_communication, container, false);
        deleteAll = view.findViewById(R.id.deleteAll);
        deleteAll.setOnClickListener(view1 -> onDeleteMessagesClick());
        mRecyclerView = view.findViewById(android.R.id.list);
        mInputView = view.findViewById(R.id.input);

        mContentView = view.findViewById(R.id.content);
        mProgressView = view.findViewById(R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mBtnAttachments = view.findViewById(R.id.attachments);
        mBtnAttachments.setOnClickListener(view1 -> onAddAttachmentsClick());

        mPartnersView = view.findViewById(R.id.partners);
        mAttachmentsView = view.findViewById(R.id.view_attachments);
        // The attachment panel starts hidden; onResume calls switchExtMessageView to decide which
        // panel is shown.
        mAttachmentsView.setVisibility(View.GONE);
        mContentMessagesView = view.findViewById(R.id.messages_wrapper);

        mBackToMessagesView = mAttachmentsView.findViewById(R.id.back_to_messages);
        mBackToMessagesView.setOnClickListener(view1 -> onBackToMessagesClick());
        mImageRecyclerView = mAttachmentsView.findViewById(R.id.image_list);

        view.findViewById(R.id.send).setOnClickListener(view1 -> onSendClick());
        View recordAudio = view.findViewById(R.id.record_audio);
        // The audio button appears only when the driver's configuration enables voice messages.
        recordAudio.setVisibility(new ConfigHelper(Application.getInstance().getDriver()).voiceMessagesEnabled() ? View.VISIBLE : View.GONE);
        recordAudio.setOnClickListener(view1 -> RecordAudioDialogFragment.newInstance().show(getFragmentManager(), "dialog-record-audio"));

        mCustomTextView = mAttachmentsView.findViewById(R.id.custom_texts);
        mCustomTextView.setOnClickListener(view12 -> onCustomTextsClick());

        // add new photo..
        mAddNewPhotoView = mAttachmentsView.findViewById(R.id.add_new_photo);
        mAddNewPhotoView.setOnClickListener(view13 -> addNewPhotoClick());
        // Starts disabled and greyed out; checkMaxNumAttachments enables it once the panel is
        // shown and the attachment count is below the limit.
        mAddNewPhotoView.setEnabled(false);
        Drawable mAddNewPhotoImg = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
        mAddNewPhotoImg.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
        mAddNewPhotoView.setImageDrawable(mAddNewPhotoImg);


        mInputAttachmentView = mAttachmentsView.findViewById(R.id.input_attachments_view);
        // Each edit of the attachment-panel text re-checks whether the delete button has anything
        // to clear.
        mInputAttachmentView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkIfContentToDeleteExists();
            }
        });


        // delete message with attachments
        mDeleteAttachmentMessageView = mAttachmentsView.findViewById(R.id.delete_msg);
        // Disabled and greyed until checkIfContentToDeleteExists finds text or at least one
        // attachment.
        mDeleteAttachmentMessageView.setEnabled(false);
        Drawable mDeleteAttachmentMessageImg = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
        mDeleteAttachmentMessageImg.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
        mDeleteAttachmentMessageView.setImageDrawable(mDeleteAttachmentMessageImg);
        mDeleteAttachmentMessageView.setOnClickListener(view14 -> deleteMessageWithAttachments());


        // Passing this registers the fragment for OnNumAttachmentsChanged, which keeps the camera
        // and delete buttons in step with the attachment count.
        mMessageAttachmentAdapter = new MessageAttachmentAdapter(mContext, this);
        mImageRecyclerView.setAdapter(mMessageAttachmentAdapter);
        // Attachment thumbnails are listed vertically on phones and horizontally on other devices,
        // chosen by the isSmartphone resource.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), getResources().getBoolean(R.bool.isSmartphone) ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        mImageRecyclerView.setLayoutManager(linearLayoutManager);

        mAttachmentsView.findViewById(R.id.btn_send_extmsg).setOnClickListener(view15 -> onSendExtMessageClick());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest messages at the bottom and the list anchored
        // there when it is short.
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new CommunicationAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        // Attaches swipe handling that reports to onSwiped, where deletion with undo is handled.
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(mRecyclerView);

        InputFilter[] filterArray = new InputFilter[1];
        // One length filter capped at Message.MAX_TEXT_LENGTH is shared by both inputs, so neither
        // accepts more text than a message may carry.
        filterArray[0] = new InputFilter.LengthFilter(Message.MAX_TEXT_LENGTH);
        mInputView.setFilters(filterArray);

        // The keyboard's send action sends a plain message; other actions return false and keep
        // their default behaviour.
        mInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage(v.getText().toString());
                return true;
            } else
                return false;
        });

        mInputAttachmentView.setFilters(filterArray);
        // In the attachment panel the keyboard's send action sends an extended message with the
        // current attachments instead.
        mInputAttachmentView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendExtMessage(v.getText().toString());
                return true;
            } else
                return false;
        });

        // Runs after the adapter is set, because updateUI casts mRecyclerView.getAdapter() and
        // fills it.
        updateUI();
    }

    @Override
    public void onResume() {
        // Restores the remembered panel and loads the shared draft into the input of that panel.
        super.onResume();
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
        Common.updateActionbarTitle(getActivity(), com.solmetor.lib_string_res.R.string.ab_title_communication);

        switchExtMessageView(mShowExtMessageView);
        if (mShowExtMessageView) {
            updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
        } else {
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
        }
    }

    @Override
    public void onPause() {
        // Saves the visible input as the draft only when it is non-empty, so leaving with an empty
        // field keeps any earlier draft.
        super.onPause();
        String msgtext;
        if (mShowExtMessageView) {
            msgtext = mInputAttachmentView.getText().toString();
        } else {
            msgtext = mInputView.getText().toString();
        }
        if (!StringUtils.isEmpty(msgtext)) {
            ExtMessageHelper.setMessageText(msgtext);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_communication, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Driver driver = Application.getInstance().getDriver();
        // Without a driver or a dispatcher phone the call item is removed; updateUI invalidates
        // the menu so this re-runs when driver data arrives.
        if (driver == null || TextUtils.isEmpty(driver.getDispatcherPhone())) {
            menu.removeItem(R.id.call);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.call) {
            // The call item exists only when onPrepareOptionsMenu found a driver with a dispatcher
            // phone.
            Common.call(getActivity(), Application.getInstance().getDriver().getDispatcherPhone());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the chosen panel in the static flag and toggles which of the two content views is
     * visible.
     */
    private void switchExtMessageView(boolean showExtMessageView) {
        mShowExtMessageView = showExtMessageView;
        if (mShowExtMessageView) {
            mContentMessagesView.setVisibility(View.GONE);
            mAttachmentsView.setVisibility(View.VISIBLE);
            // Re-evaluates the camera button each time the attachment panel opens, since
            // attachments may have changed meanwhile.
            checkMaxNumAttachments();
        } else {
            mContentMessagesView.setVisibility(View.VISIBLE);
            mAttachmentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the camera button while the attachment count is below Message.MAX_NUM_ATTACHMENTS;
     * at count one below the limit it stays enabled, at the limit it is disabled. The drawable is
     * rebuilt only when the enabled state flips.
     */
    public void checkMaxNumAttachments() {
        if (mAddNewPhotoView != null) {
            if (ExtMessageHelper.getNumAttachments() < Message.MAX_NUM_ATTACHMENTS) {
                if (!mAddNewPhotoView.isEnabled()) {
                    mAddNewPhotoView.setEnabled(true);
                    // mutate() gives this drawable its own state, so the colour filter does not
                    // tint other users of the same resource.
                    Drawable mAddNewPhotoImg = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
                    mAddNewPhotoImg.setColorFilter(mContext.getResources().getColor(R.color.icon_color), PorterDuff.Mode.SRC_IN);
                    mAddNewPhotoView.setImageDrawable(mAddNewPhotoImg);
                }
            } else {
                if (mAddNewPhotoView.isEnabled()) {
                    mAddNewPhotoView.setEnabled(false);
                    Drawable mAddNewPhotoImg = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
                    mAddNewPhotoImg.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
                    mAddNewPhotoView.setImageDrawable(mAddNewPhotoImg);
                }
            }
        }
    }

    /**
     * The delete button is active when there is at least one attachment or some text in the
     * attachment input; zero attachments with empty or null text disables it.
     */
    public void checkIfContentToDeleteExists() {
        if (mDeleteAttachmentMessageView != null) {
            if (ExtMessageHelper.getNumAttachments() <= 0 && (mInputAttachmentView.getText() == null || mInputAttachmentView.getText().length() <= 0)) {
                mDeleteAttachmentMessageView.setEnabled(false);
                Drawable mDeleteAttachmentMessageImg = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
                mDeleteAttachmentMessageImg.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
                mDeleteAttachmentMessageView.setImageDrawable(mDeleteAttachmentMessageImg);
            } else {
                mDeleteAttachmentMessageView.setEnabled(true);
                Drawable mDeleteAttachmentMessageImg = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
                mDeleteAttachmentMessageImg.setColorFilter(mContext.getResources().getColor(R.color.icon_color), PorterDuff.Mode.SRC_IN);
                mDeleteAttachmentMessageView.setImageDrawable(mDeleteAttachmentMessageImg);
            }
        }
    }

    public void onSendClick() {
        sendMessage(mInputView.getText().toString());
    }

    public void onSendExtMessageClick() {
        sendExtMessage(mInputAttachmentView.getText().toString());
    }

    /**
     * Opens a confirmation dialog; the actual clearing runs in the DeleteMessagesEvent handler.
     */
    public void onDeleteMessagesClick() {
        ConfirmDeleteMessagesDialogFragment.newInstance().show(getFragmentManager(), "dialog-delete-messages");
    }

    /**
     * Moves a non-empty draft from the plain input into the shared draft before the attachment
     * input is filled from it, so typed text follows the switch.
     */
    public void onAddAttachmentsClick() {
        switchExtMessageView(true);
        String msgtext = mInputView.getText().toString();
        if (!StringUtils.isEmpty(msgtext)) {
            ExtMessageHelper.setMessageText(msgtext);
        }
        updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
    }

    /**
     * On confirmation clears all attachments and the draft, then empties both inputs; answering no
     * leaves everything unchanged.
     */
    private void deleteMessageWithAttachments() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyleDiag);
        builder.setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.cf_drv_add_msg_delete_msg));
        builder.setPositiveButton(getResources().getString(com.solmetor.lib_string_res.R.string.yes), (dialogInterface, i) -> {
            mMessageAttachmentAdapter.deleteEverything();
            ExtMessageHelper.setMessageText(null);
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
            updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
        });
        builder.setNegativeButton(getResources().getString(com.solmetor.lib_string_res.R.string.no), null);
        builder.show();
    }

    /**
     * Captures a photo into a new timestamped file under files_cap/, so each shot gets its own
     * name, for example msg_pic_ followed by the current milliseconds.
     */
    public void addNewPhotoClick() {
        if (CameraPermissionHelper.isCameraPermissionGranted(getActivity())) {
            File destinationPath = FileAccessHelper.getExternalFile(Application.getInstance(), null, "files_cap/");
            File output = FileAccessHelper.getFile(destinationPath, "msg_pic_" + new Date().getTime() + ".jpg");
            // The target file is handed to ExtMessageHelper before the camera starts.
            ExtMessageHelper.requestFileFormCamera(output);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority is the package name plus ".fileProvider", which must match the
            // FileProvider declared for the app or getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileProvider", output);
            // Grants the camera app access to the content URI it writes into.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            ((Activity) getContext()).startActivityForResult(intent, Application.Requests.TAKE_MESSAGE_ATTACHMENT_PICTURE);
        } else {
            // Without camera permission nothing is captured; the permission is requested and the
            // driver must tap again.
            CameraPermissionHelper.grantMissingPermission(getActivity());
        }
    }

    /**
     * Reverse of onAddAttachmentsClick: a non-empty attachment-panel text becomes the draft and
     * then fills the plain input.
     */
    private void onBackToMessagesClick() {
        switchExtMessageView(false);
        String msgtext = mInputAttachmentView.getText().toString();
        if (!StringUtils.isEmpty(msgtext)) {
            ExtMessageHelper.setMessageText(msgtext);
        }
        updateEditText(mInputView, ExtMessageHelper.getMessageText());
    }

    private void onCustomTextsClick() {
        SelectMessageDialogFragment.newInstance(Application.getInstance().getDriver().getCustomMessages()).show(getFragmentManager(), "dialog-custom-messages");
    }

    /**
     * Only message status changes trigger a reload; other notifications are ignored.
     */
    public void onEventMainThread(StatusNotification notification) {
        if (notification.getType() == StatusNotification.Type.MESSAGE_STATUS_CHANGED)
            refreshMessages();
    }

    public void onEventMainThread(CustomMessageEvent event) {
        // A trailing space is appended so the driver can keep typing after the inserted text.
        mInputView.setText(String.format("%1$s ", event.getMessage()));
        mInputView.setSelection(mInputView.length());

        mInputAttachmentView.setText(String.format("%1$s ", event.getMessage()));
        mInputAttachmentView.setSelection(mInputView.length());
    }

    public void onEventMainThread(NewMessageEvent event) {
        // Setting the flag before the reload lets the following updateUI scroll to the newest
        // message.
        mScrollToEndOfMessageList = true;
        refreshMessages();
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        updateUI();
    }

    public void onEventMainThread(ChatPartnerEvent event) {
        // Replaces the shown partner with the event's partner and redraws; this is how loaded data
        // reaches the screen.
        mPartner = event.getPartner();
        updateUI();
    }

    public void onEventMainThread(DeleteMessagesEvent event) {
        // Empties the list locally at once, then asks the server to delete every message of the
        // driver.
        mAdapter.removeAllItems();

        sendDeleteAllRequest();
    }

    /**
     * Sends one status change to 4 for each incoming unread message addressed to "you" or to this
     * driver, then a single driver reload if any were sent. With three unread incoming messages
     * that is three status requests plus one reload.
     */
    private void setMessagesAsRead() {
        boolean updateOfDriverNecessary = false;

        if (mPartner != null) {
            String driverId = getArguments().getString(KEY_DRIVER_ID, Common.getLoggedInDriverId(getActivity()));
            // nonNullIterable lets a partner with no message list skip the loop.
            for (Message message : eu.ralvara.common.helper.Common.nonNullIterable(mPartner.getMessages())) {
                // state 4 marks a message as read
                if (("you".equalsIgnoreCase(message.getRecipient()) || driverId.equals(message.getRecipient())) && message.getState() != 4) {
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.CHANGE_OF_STATUS, message.getUniqueId(), "ChatMessage", "4")));
                    updateOfDriverNecessary = true;
                }
            }

            // The driver reload is requested once after the loop rather than once per message.
            if (updateOfDriverNecessary) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))));
            }
        }
    }

    private void refreshMessages() {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // Asks for the partner named in the arguments; the reply callback does nothing, so the
        // data is applied through the event handlers.
        activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.PARTNER, getArguments().getString(KEY_PARTNER_ID))), message -> {}, 30000L);
    }

    private void updateUI() {
        Driver driver = Application.getInstance().getDriver();

        // The custom-text button is shown only when the driver has at least one custom message.
        mCustomTextView.setVisibility(driver != null && driver.getCustomMessages() != null && driver.getCustomMessages().size() > 0 ? View.VISIBLE : View.GONE);

        // The header text is set only when the argument's partner id matches the first chat
        // partner, case-insensitively.
        if (driver != null && driver.getChatPartners() != null && !driver.getChatPartners().isEmpty()
                && getArguments().getString(KEY_PARTNER_ID).equalsIgnoreCase(driver.getChatPartners().get(0).getUniqueId())) {
            mPartnersView.setText(driver.getChatPartners().get(0).getDescription());
        }

        if (mPartner != null) {
            mProgressView.hide();

            mContentView.setVisibility(View.VISIBLE);
            // Takes the adapter from the list again so the update goes to the one actually
            // attached.
            mAdapter = (CommunicationAdapter) mRecyclerView.getAdapter();
            mAdapter.update(mPartner.getMessages());
            // nonNullCollection treats a missing message list as empty, so the empty view is shown
            // instead of the list.
            if (eu.ralvara.common.helper.Common.nonNullCollection(mPartner.getMessages()).isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }

        // mark as read...
        setMessagesAsRead();
        // update the actionbar in order to show the phone icon....
        getActivity().supportInvalidateOptionsMenu();

        // Scrolls to the last item, then clears the flag so later redraws do not scroll.
        if (mScrollToEndOfMessageList) {
            int position = mRecyclerView.getAdapter().getItemCount() - 1;
            mRecyclerView.smoothScrollToPosition(position);
            mScrollToEndOfMessageList = false;
        }

        // Loads the draft only into an empty input, so text the driver is typing is never
        // overwritten by a redraw.
        if (mInputView.length() == 0) {
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
        }
    }

    /**
     * Sends a request without message ids that asks for every message of the logged-in driver to
     * be deleted.
     */
    private void sendDeleteAllRequest() {
        String uniqueDriverId = Common.getLoggedInDriverId(mContext);

        DriverAction driverAction = new DriverAction();
        driverAction.setUniqueIdDriver(uniqueDriverId);
        driverAction.setType(DriverAction.Type.DELETE_ALL_MESSAGE_REQUEST);

        ((ServiceConnectedActivity) mContext).sendMessage(MessageHelper.createMessage(driverAction));
    }

    /**
     * Joins the ids with commas, for example "a" and "b" become "a,b"; a null list leaves value1
     * unset.
     */
    private void sendDeleteRequest(List<String> uniqueMessageIds) {
        String uniqueDriverId = Common.getLoggedInDriverId(mContext);

        DriverAction driverAction = new DriverAction();
        driverAction.setUniqueIdDriver(uniqueDriverId);
        driverAction.setType(DriverAction.Type.DELETE_MESSAGE_REQUEST);
        if (uniqueMessageIds != null) {
            driverAction.setValue1(TextUtils.join(",", uniqueMessageIds));
        }

        ((ServiceConnectedActivity) mContext).sendMessage(MessageHelper.createMessage(driverAction));
    }

    /**
     * Empty or null text sends nothing; otherwise the text, cut by Message.limitMessageTextLength,
     * goes to the partner from the arguments.
     */
    private void sendMessage(String text) {
        if (text != null && text.length() > 0) {

            String uniqueDriverId = Common.getLoggedInDriverId(getActivity());

            DriverAction driverAction = new DriverAction();
            driverAction.setType(DriverAction.Type.CHAT_MESSAGE);
            driverAction.setId(getArguments().getString(KEY_PARTNER_ID));
            driverAction.setValue1(Message.limitMessageTextLength(text));
            driverAction.setUniqueIdDriver(uniqueDriverId);

            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // Both inputs are cleared, since either may hold the same draft.
            mInputView.setText(null);
            mInputAttachmentView.setText(null);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

            // scroll down after message has been sent.
            mScrollToEndOfMessageList = true;
            // cleanup. avoid msg to get "stacked"...
            ExtMessageHelper.setMessageText(null);
        }
    }

    /**
     * Builds the JSON payload from the text and the active attachments and tags it with "msg_pic";
     * empty text only shows a toast, even when photos are attached.
     */
    private void sendExtMessage(String text) {
        if (text != null && text.length() > 0) {
            String uniqueDriverId = Common.getLoggedInDriverId(getActivity());
            DriverAction driverAction = new DriverAction();
            driverAction.setType(DriverAction.Type.EXT_CHAT_MESSAGE);
            driverAction.setId(getArguments().getString(KEY_PARTNER_ID));
            driverAction.setValue1(ExtMessageHelper.buildJsonStringFromMessage(Message.limitMessageTextLength(text), ExtMessageHelper.getActiveAttachments()));
            driverAction.setValue2("msg_pic");
            driverAction.setUniqueIdDriver(uniqueDriverId);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));
            mInputAttachmentView.setText(null);
            mInputView.setText(null);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mInputAttachmentView.getWindowToken(), 0);
            // scroll down after message has been sent.
            mScrollToEndOfMessageList = true;
            // delete view / cleanup. avoid msg to get "stacked"...
            ExtMessageHelper.resetAttachments();
            mMessageAttachmentAdapter.notifyDataSetChanged();
            ExtMessageHelper.setMessageText(null);
            // nach dem senden, wieder die normale comm ansicht
            switchExtMessageView(false);
        } else
            Toast.makeText(mContext, mContext.getResources().getString(com.solmetor.lib_string_res.R.string.cf_drv_add_msg_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each swipe adds to one pending deletion until a snackbar ends it, so several swipes can be
     * undone or sent together.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Only swiping to the left is enabled.
        if (mDeletionHelper == null) {
            // The helper is built from the current list, which is what undo restores via
            // getMessageList.
            mDeletionHelper = new MessageAdapterPositionHelper(mAdapter.getMessages());
        }
        mDeletionHelper.markMessageForDeletion(mAdapter.getMessages().get(position));

        // The count covers every swipe since the helper was created, for example 2 after two quick
        // swipes, which picks the plural text.
        final int count = mDeletionHelper.getNumberOfMessagesToDelete();

        String message = " ";
        if (count > 1) {
            message = getString(com.solmetor.lib_string_res.R.string.messaging_messages_deleted);
        } else {
            message = getString(com.solmetor.lib_string_res.R.string.messaging_message_deleted);
        }

        // The snackbar shows the count followed by the singular or plural text.
        final Snackbar snackbar = Snackbar.make(mContentView, count + " " + message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(com.solmetor.lib_string_res.R.string.messaging_message_undo), view -> {
            // Undo puts back the saved list and drops the pending deletion, so nothing is sent.
            mAdapter.update(mDeletionHelper.getMessageList());
            mDeletionHelper = null;
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_content));
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_default));
        // The row is removed from the adapter at once; the server only learns of it once the
        // snackbar ends.
        mAdapter.removeItem(position);

        snackbar.setActionTextColor(getResources().getColor(R.color.text_accentbright));
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only TIMEOUT and MANUAL send the delete request. On a CONSECUTIVE or SWIPE
                // dismissal the helper is kept, so swiping A and then B sends both ids when the
                // later snackbar times out.
                switch (event) {
                    case Snackbar.Callback.DISMISS_EVENT_ACTION:
                        Log.d("dismissevent", "DISMISS_EVENT_ACTION");
                        break;
                    case Snackbar.Callback.DISMISS_EVENT_SWIPE:
                        Log.d("dismissevent", "DISMISS_EVENT_SWIPE");
                        break;
                    case Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE:
                        Log.d("dismissevent", "DISMISS_EVENT_CONSECUTIVE");
                        break;
                    case Snackbar.Callback.DISMISS_EVENT_TIMEOUT:
                        Log.d("dismissevent", "DISMISS_EVENT_TIMEOUT");
                        if (mDeletionHelper != null) {
                            sendDeleteRequest(mDeletionHelper.getUniqueMessageIdsOfMessagesToDelete());
                        }
                        mDeletionHelper = null;
                        break;
                    case Snackbar.Callback.DISMISS_EVENT_MANUAL:
                        Log.d("dismissevent", "DISMISS_EVENT_MANUAL");
                        if (mDeletionHelper != null) {
                            sendDeleteRequest(mDeletionHelper.getUniqueMessageIdsOfMessagesToDelete());
                        }
                        mDeletionHelper = null;
                        break;
                }
            }
        });

        snackbar.show();
    }

    /**
     * Compression runs on a background thread and the resulting path is added to the attachment
     * list back on the main thread.
     */
    public void onEventMainThread(MessageAttachmentEvent messageAttachmentEvent) {
        if (messageAttachmentEvent.imageFile != null) {
            new AsyncTask<File, Integer, String>() {
                @Override
                protected String doInBackground(File... uris) {
                    return PhotoCompressHelper.executePhotoScalingTask(uris[0]);
                }

                @Override
                protected void onPostExecute(String picturePath) {
                    ((MessageAttachmentAdapter) mImageRecyclerView.getAdapter()).addPhoto(picturePath);
                }
            }.execute(messageAttachmentEvent.imageFile);
        }
    }

    /**
     * A null message clears the field; otherwise the cursor goes to the end, for example position
     * 2 for "Hi".
     */
    private void updateEditText(EditText input, String msg) {
        input.setText(msg != null ? msg : "");
        input.setSelection(msg != null ? msg.length() : 0);
    }

    @Override
    public void OnNumAttachmentsChanged() {
        checkMaxNumAttachments();
        checkIfContentToDeleteExists();
    }
}
