/*
 * Binds a checklist row that collects photos, shown in a horizontal list under a capture button.
 * The button starts the camera, writing to a timestamped file under the app's external files
 * folder. The result arrives as a ChecklistItemPhotoTakenEvent on EventBus, and the holder
 * registers for it only while a capture is pending. The photo is then scaled in the background and
 * added to the inner adapter. The adapter calls back updatePhotoList, which joins the list into
 * the item's comma-separated value, reports it to the listener, and enables or disables the button
 * against the item's maximum.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.ChecklistItemPhotoTakenEvent;
import eu.ralvara.app.helper.CameraPermissionHelper;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChecklistItemPhotoViewHolder extends ChecklistAdapter.ChecklistItemViewHolder implements IChecklistItemPhotoDataUpdateListener {

    private static final String TAG = "CLIPhoto";
    public TextView label;
    public View value;
    public RecyclerView photos;
    private ChecklistItem checklistItem;
    private final TextView asteriskTextView;
    /**
     * The file the camera was asked to write; it is non-null only between starting the camera and
     * receiving the result event.
     */
    private File requestedFile;
    private final File outDir = new File(Application.getInstance().getExternalFilesDir(null), "files_cap/");
    /**
     * Formatted in UTC, set in the constructor, so file names do not depend on the device time
     * zone.
     */
    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private boolean mEnabled = true;

    public ChecklistItemPhotoViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        label = itemView.findViewById(R.id.label);
        value = itemView.findViewById(R.id.button);
        photos = itemView.findViewById(R.id.photos);

        // The inner adapter is created once per holder and reports list changes back through this
        // holder's updatePhotoList.
        ChecklistItemPhotoAdapter photoAdapter = new ChecklistItemPhotoAdapter();
        photoAdapter.setDataUpdateListener(this);
        photos.setAdapter(photoAdapter);

        picDateFormat.setTimeZone(UTC);
    }

    @Override
    public void onBind(final ChecklistItem item, final boolean enabled, final boolean compulsoryItem) {
        // Set asterisk visibility
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        checklistItem = item;

        // Set label
        String labelText = item.getName();
        if (TextUtils.isEmpty(labelText)) {
            labelText = itemView.getContext()
                    .getString(com.solmetor.lib_string_res.R.string.checklistitem_photo_label);
        }
        label.setText(labelText);

        // Setup multiple photos wrapper
        photos.setLayoutManager(new LinearLayoutManager(photos.getContext(), RecyclerView.HORIZONTAL, false));
        // The list is hidden while the item has no stored photos; it becomes visible again when a
        // photo is added.
        photos.setVisibility(TextUtils.isEmpty(item.getValue()) ? View.GONE : View.VISIBLE);
        // Add the spacing only once, the holder is bound repeatedly
        if (photos.getItemDecorationCount() == 0) {
            photos.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each photo gets an 8dp gap on its right side, converted to pixels for the
                    // screen density.
                    outRect.set(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, photos.getContext().getResources().getDisplayMetrics()), 0);
                }
            });
        }

        // Set the click behavior for single cellView
        final View.OnClickListener listener = v -> {
            // The reference id is the base of the photo file name, so no capture can start without
            // it.
            if (item.getRefId() == null) {
                Log.e(TAG, "no RefId found in picture checklist item");
                return;
            }

            if (CameraPermissionHelper.isCameraPermissionGranted((Activity) itemView.getContext())) {

                // Subscribe to picture taken event
                EventBus.getDefault().register(this);

                // Start the camera intent
                requestedFile = new File(outDir, createPictureFilename(item.getRefId()));
                // The authority is the package name plus ".fileProvider", which must match the
                // provider the app declares for the camera to get a content URI.
                final Uri contentUri = FileProvider.getUriForFile(v.getContext(), v.getContext().getApplicationContext().getPackageName() + ".fileProvider", requestedFile);
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app gets URI permission through this flag, and EXTRA_OUTPUT makes it
                // write the full-size image to the requested file instead of returning a
                // thumbnail.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                ((Activity) itemView.getContext()).startActivityForResult(intent, Application.Requests.TAKE_PICTURE_CHECKLISTITEM);
            } else {
                // Only the permission request happens here, so the user must tap the button again
                // after granting it to take a photo.
                CameraPermissionHelper.grantMissingPermission((Activity) itemView.getContext());
            }
        };

        // Apply pictures state
        final List<String> pictures = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getValue())) {
            // The stored value is a comma-separated list of photo entries. Example: "a.jpg,b.jpg"
            // gives two pictures.
            pictures.addAll(Arrays.asList(item.getValue().split(",")));
        }
        final int count = pictures.size();
        ChecklistItemPhotoAdapter photoAdapter = (ChecklistItemPhotoAdapter) photos.getAdapter();
        if (photoAdapter != null) {
            photoAdapter.setEnabled(enabled);
            photoAdapter.setPhotoList(pictures);
        }

        // Kept so that updatePhotoList can recompute the button state without the bind arguments.
        mEnabled = enabled;
        boolean hasSpaceLeft = true;

        // Keep track of max entries
        final int maxEntries = item.getMaxEntries();
        // A maximum of zero or less means no limit. Example: maxEntries 3 and three stored photos
        // leaves no space, so the button is disabled.
        if (maxEntries > 0 && count >= maxEntries) {
            hasSpaceLeft = false;
        }

        // Disable button when no space left for pictures
        value.setOnClickListener(enabled ? listener : null);
        value.setEnabled(enabled && hasSpaceLeft);

        value.setFocusable(true);
        value.setFocusableInTouchMode(true);
        // Returning false lets the click go through after the focus request, which hides the
        // keyboard.
        value.setOnTouchListener( (v,event) -> {
            value.requestFocus();
            return false;
        });

        value.setOnFocusChangeListener((view, b) -> {
            if(b) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

    }

    @Override
    public void updatePhotoList(List<String> pictures) {
        // update photo list
        String refId = null;
        if(pictures != null){
            // The list is joined back with commas, the reverse of the split in onBind; a null list
            // reports null.
            refId = TextUtils.join(",", pictures);
        }
        // Three notifications are sent in this order: the stored value update, a general change
        // signal, then the per-item change with the flag set to true.
        mListener.onValueUpdated(checklistItem, refId);
        mListener.onValuesChanged();
        mListener.onValueChanged(checklistItem, refId, true);

        // Keep track of max entries and update button state
        int count = (pictures != null) ? pictures.size() : 0;
        boolean hasSpaceLeft = true;
        final int maxEntries = checklistItem.getMaxEntries();
        if (maxEntries > 0 && count >= maxEntries) {
            hasSpaceLeft = false;
        }
        value.setEnabled(mEnabled && hasSpaceLeft);
    }
    private String createPictureFilename(String baseName) {
        // Example: reference id "A1" gives "A1_" followed by the yyyyMMdd-HHmmss UTC timestamp and
        // ".jpg".
        return baseName + "_" + picDateFormat.format(new Date()) + ".jpg";
    }

    /**
     * EventBus delivers methods with this name on the main thread, so the views can be touched
     * here.
     */
    public void onEventMainThread(final ChecklistItemPhotoTakenEvent event) {
        // Unsubscribe
        EventBus.getDefault().unregister(this);

        // We need to have asked for a  photo
        if (requestedFile == null) {
            return;
        } else {
            // Hold reference to file and nullify
            File file = requestedFile;
            // The pending file is cleared before processing, so a second event cannot reuse it.
            requestedFile = null;

            // Check if activity ended successfully
            if (event.resultCode == Activity.RESULT_OK) {

                // Now scale the photos
                final AsyncTask<File, Integer, String> task = new AsyncTask<File, Integer, String>() {

                    @Override
                    protected String doInBackground(File... params) {
                        // Scaling runs off the main thread; the returned string is what
                        // onPostExecute adds to the photo list.
                        return PhotoCompressHelper.executePhotoScalingTask(params[0]);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        photos.setVisibility(View.VISIBLE);
                        ((ChecklistItemPhotoAdapter) photos.getAdapter()).addPhoto(result);
                    }
                };
                try {
                    task.execute(file);
                } catch (Exception e) {
                    Log.e(TAG, "Error executing photo scaling task", e);
                }
            }
        }
    }


}
