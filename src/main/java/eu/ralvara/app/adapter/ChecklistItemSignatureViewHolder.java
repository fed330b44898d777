/*
 * Binds a checklist row that holds a signature image. With no value a placeholder and sign button
 * are shown; otherwise the stored image is loaded with Picasso. Tapping the sign button or the
 * image opens a drawing dialog. Saving writes a PNG file in the background, reports its file URI
 * through the listener and rebinds. A confirmed delete reports an empty value and rebinds.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.model.ChecklistItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The delete and save paths only rebind after onValueUpdated returns, so the rebind shows whatever
 * value the item holds then.
 */
class ChecklistItemSignatureViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    public TextView value;
    public ImageView photo;
    private final TextView asteriskTextView;

    private final View mPlaceholderView;
    private final View mDetailsView;
    private final View mSignButton;
    private final View mDeleteButton;
    private ChecklistItem mChecklistItem;
    /**
     * Stored in onBind so that rebinds after save or delete keep the row's enabled state.
     */
    private boolean mEnabled;

    private final File outDir = new File(Application.getInstance().getExternalFilesDir(null), "files_cap/");
    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

    /**
     * One Picasso instance, built lazily from the application context, is shared by all holders
     * and has the extra Base64RequestHandler added.
     */
    private static Picasso sPicasso;

    private static Picasso getPicasso(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(new Base64RequestHandler()).build();
        }
        return sPicasso;
    }

    ChecklistItemSignatureViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        value = itemView.findViewById(R.id.value);
        photo = itemView.findViewById(R.id.photo);
        mPlaceholderView = itemView.findViewById(R.id.placeholder);
        mDetailsView = itemView.findViewById(R.id.details);
        mSignButton = itemView.findViewById(R.id.sign);
        mDeleteButton = itemView.findViewById(R.id.delete);

        // Tapping the image and tapping the sign button both open the drawing dialog.
        photo.setOnClickListener(this::onSignButtonClicked);
        mSignButton.setOnClickListener(this::onSignButtonClicked);
        mDeleteButton.setOnClickListener(v -> {
            // Nothing happens before the first bind, since there is no item to clear yet.
            if (mListener == null || mChecklistItem == null) {
                return;
            }

            new AlertDialog.Builder(v.getContext())
                    .setMessage(com.solmetor.lib_string_res.R.string.checklistitem_signature_delete_confirm)
                    .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, which) -> {
                        // The follow-up notifications are sent only when onValueUpdated returns
                        // true.
                        if (mListener.onValueUpdated(mChecklistItem, "")) {
                            mListener.onValuesChanged();
                            mListener.onValueChanged(mChecklistItem, "");
                        }
                        bind(mChecklistItem);
                    })
                    .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                    .show();
        });
        // File name timestamps are in UTC.
        picDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onBind(final ChecklistItem item, final boolean enabled, boolean compulsoryItem) {
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        mChecklistItem = item;
        mEnabled = enabled;
        bind(item);
    }

    /**
     * Called from onBind and again after save or delete, so it relies on mEnabled and shows the
     * item's value at that moment.
     */
    private void bind(final ChecklistItem item) {
        // Determine the state based on values
        boolean isEmpty = TextUtils.isEmpty(item.getValue());

        // set the name of the entry as the value
        value.setText(item.getName());

        // Toggle view visibility based on the state
        if (isEmpty) {
            mPlaceholderView.setVisibility(View.VISIBLE);
            mDetailsView.setVisibility(View.GONE);
            // A transparent image replaces the previous picture, since a reused holder may still
            // show another row's signature.
            photo.setImageResource(android.R.color.transparent);
        } else {
            mPlaceholderView.setVisibility(View.GONE);
            mDetailsView.setVisibility(View.VISIBLE);
            // The error drawable is shown if the stored value cannot be loaded.
            getPicasso(photo.getContext()).load(item.getValue()).error(android.R.drawable.ic_menu_close_clear_cancel).into(photo);
        }

        // Set button state
        mSignButton.setEnabled(mEnabled);
        photo.setEnabled(mEnabled);
        // The delete button is hidden rather than disabled when the row is disabled.
        mDeleteButton.setVisibility(mEnabled ? View.VISIBLE : View.GONE);

        mSignButton.setFocusable(true);
        mSignButton.setFocusableInTouchMode(true);
        mSignButton.setOnTouchListener( (v,event) -> {
            mSignButton.requestFocus();
            return false;
        });

        mSignButton.setOnFocusChangeListener((view, b) -> {
            if(b) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    private void onSignButtonClicked(View view) {
        View v = View.inflate(view.getContext(), R.layout.dialog_signature, null);
        final SignatureView signatureView = v.findViewById(R.id.signature);
        final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                .setCancelable(true)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.save, (dialog1, which) -> onPositiveButtonClicked(signatureView))
                .setNegativeButton(com.solmetor.lib_string_res.R.string.delete, null)
                .setView(v)
                .create();
        // Outside taps do not dismiss the dialog, so a signature in progress is not lost.
        dialog.setCanceledOnTouchOutside(false);
        // The negative button clears the signature instead of closing the dialog
        dialog.setOnShowListener(dialogInterface -> {
            final AlertDialog alertDialog = (AlertDialog) dialogInterface;
            final Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                // Replacing the listener after the dialog is shown stops the negative button from
                // dismissing it; it only clears the pad.
                cancelButton.setOnClickListener(clickedView -> signatureView.clear());
            }
        });
        dialog.show();
    }

    private void onPositiveButtonClicked(final SignatureView signatureView) {
        // A reference id is needed to build the file name, so saving is skipped without one.
        if (mListener == null || mChecklistItem == null || mChecklistItem.getRefId() == null) {
            return;
        }
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                if (signatureView.containsData()) {
                    // The output folder is created before writing the file.
                    outDir.mkdirs();
                    File outFile = new File(outDir, createSignatureFilename(mChecklistItem.getRefId()));

                    try {
                        signatureView.saveToFile(outFile);
                    } catch (Exception e) {
                        Log.e("Acme App", "Error saving signature", e);
                        // The previous value is kept when the file could not be written.
                        return mChecklistItem.getValue();
                    }

                    // The file URI string is stored as the value, and bind loads it with Picasso.
                    return Uri.fromFile(outFile).toString();
                } else {
                    // An empty pad reports null as the new value.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread after the background work; the row is rebound whether or
                // not the update was accepted.
                if (mListener.onValueUpdated(mChecklistItem, result)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(mChecklistItem, result);
                }
                bind(mChecklistItem);
            }
        };
        task.execute();
    }

    private String createSignatureFilename(String baseName) {
        // Example: reference id "A1" gives "A1_" followed by the UTC yyyyMMdd-HHmmss timestamp and
        // ".png".
        return baseName + "_" + picDateFormat.format(new Date()) + ".png";
    }

}
