/*
 * Shows a camera preview dialog that reads either a barcode or printed text and hands one result
 * back to a caller-supplied callback. The factory methods store the callback, two context strings
 * and the scan mode. onCreate starts fetching the camera provider, and onCreateDialog builds the
 * layout and sets up the buttons for the mode. Once the provider is ready, bindPreview attaches a
 * preview and a frame analyzer to the fragment's lifecycle. Each frame goes to an ML Kit barcode
 * scanner in the CODE modes or to a text recognizer in the text modes. The first accepted value
 * goes through onSuccess, which beeps, dismisses the dialog and calls the callback; onAbort
 * reports a cancel instead.
 */
package eu.ralvara.app.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.app.helper.TpmsSensorIdHelper;
import eu.ralvara.app.widget.ScanViewFocusRectangle;
import eu.ralvara.app.widget.ScanViewOverlayView;
import eu.ralvara.common.helper.ImeiHelper;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Callback and mode are set only by newInstance and are not stored in the fragment arguments, so
 * an instance rebuilt by the system through the no-arg constructor has them null, and onResume
 * then aborts it.
 */
public class ScanViewDialogFragment extends DialogFragment {

    /**
     * Compile-time switch; while false, the overlay view is set to GONE in every mode, including
     * the text modes.
     */
    private static final boolean bEnableOcrDebugOverlay = false;

    /**
     * The dialog returned by onCreateDialog. onSuccess and onAbort set it to null once they
     * dismiss it, so a non-null value also means the scan is still open; onNow relies on this.
     */
    private AlertDialog alertDialog = null;
    /**
     * Opaque context strings that are passed back unchanged to the callback. The additional one
     * reaches only callbacks that implement ScanViewCallbackAdditionalCtx.
     */
    private String mScanCtx = null;
    private String mAdditionalCtx = null;
    /**
     * Chooses between the barcode and text analysis paths and decides which of the settings, Now
     * and focus-rectangle views are shown.
     */
    private ScanViewHelper.ScanMode mScanMode = null;
    /**
     * Cleared after the first result or abort is delivered, so the callback fires at most once per
     * fragment.
     */
    private ScanViewHelper.ScanViewCallback callback = null;

    /**
     * Requested in onCreate and left null if no context was available then; onCreateDialog adds
     * its bind listener to it.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView previewView;

    /**
     * In the TPMS text modes this rectangle is redrawn on every recognized frame, together with
     * the currently pending candidate text.
     */
    private ScanViewFocusRectangle focus_rectangle = null;
    private ScanViewOverlayView overlayView = null;
    /**
     * True only while an OCR success handler is running; while it is set, the analyzer skips OCR
     * for new frames.
     */
    private boolean bScannerIsBusy = false;

    private AlertDialog settingsDialog = null;
    /**
     * Set false whenever the settings dialog opens and OR-ed with the result of each checkbox
     * update; it decides whether the scanner is rebuilt on dismiss.
     */
    boolean mSettingsChanged = false;

    /**
     * Read by the frame analyzer and replaced by the settings dismiss listener, so access goes
     * through the synchronized accessors below.
     */
    private com.google.mlkit.vision.barcode.BarcodeScanner mScanner = null;
    /**
     * Set by the Now button when no candidate is pending; only the plain-text OCR branch reads it,
     * and it then returns the next recognized text.
     */
    private boolean mNowTriggered = false;
    /**
     * Sensor-id candidate found in TEXT_TPMS_SENSOR_IDEM_OR_LID mode that did not pass the IDEM
     * check. It is shown in the focus rectangle and returned when Now is pressed.
     */
    private String mText2Return = null;
    /**
     * Kept in a field only so onDestroy can close the recognizer; the analyzer uses its own final
     * local copy.
     */
    private TextRecognizer mOcr = null;

    /**
     * Convenience overload for callers with no additional context; mAdditionalCtx stays null.
     */
    public static ScanViewDialogFragment newInstance(ScanViewHelper.ScanViewCallback callback, String scanCtx, ScanViewHelper.ScanMode scanMode)
    {
        return newInstance(callback, scanCtx, scanMode, null);
    }
    public static ScanViewDialogFragment newInstance(ScanViewHelper.ScanViewCallback callback, String scanCtx, ScanViewHelper.ScanMode scanMode, String additionalCtx)
    {
        ScanViewDialogFragment dialog_scan_view = new ScanViewDialogFragment();
        dialog_scan_view.callback = callback;
        dialog_scan_view.mScanCtx = scanCtx;
        dialog_scan_view.mAdditionalCtx = additionalCtx;
        dialog_scan_view.mScanMode = scanMode;
        return dialog_scan_view;
    }

    /**
     * Both accessors lock on the fragment instance, so a scanner swapped in by the settings dialog
     * is seen as a whole by the analyzer's next read.
     */
    private synchronized void setBarcodeScanner(com.google.mlkit.vision.barcode.BarcodeScanner scanner) {
        this.mScanner = scanner;
    }
    private synchronized com.google.mlkit.vision.barcode.BarcodeScanner getBarcodeScanner()
    {
        return this.mScanner;
    }

    /**
     * Requesting the provider here lets it resolve while onCreateDialog builds the views.
     * setCancelable(true) lets the dialog be dismissed with back or an outside tap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        Context ctx = getContext();
        if (ctx != null) {
            cameraProviderFuture = ProcessCameraProvider.getInstance(ctx);
        }
    }

    /**
     * A fragment that lacks its mode or callback, for example one rebuilt without newInstance, is
     * closed at once through onAbort.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.mScanMode == null || this.callback == null)
            onAbort();
    }

    /**
     * Releases the ML Kit detectors; the scanner is read through the synchronized getter because
     * the settings dialog may have replaced it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        com.google.mlkit.vision.barcode.BarcodeScanner scanner = getBarcodeScanner();
        if (scanner != null)
            scanner.close();
        if (mOcr != null)
            mOcr.close();
    }

    /**
     * Runs on the main executor once the camera provider future completes. It needs previewView,
     * which onCreateDialog looks up before it registers the listener.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        Preview preview = new Preview.Builder()
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // OCR recognizer (only in text scan modes)
        final TextRecognizer ocr = (ScanViewHelper.isTextScanMode(mScanMode)) ?
				TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) : null;

        // The analyzer uses the final local ocr; this field copy exists only so onDestroy can
        // close it.
        mOcr = ocr;

        // Decide barcode scanner based on mode
        if (mScanMode == ScanViewHelper.ScanMode.CODE ||
                mScanMode == ScanViewHelper.ScanMode.CODE_IMEI)
        {
            // The format set comes from the stored per-format settings as a bit mask, so only the
            // formats enabled in the settings dialog are decoded.
            setBarcodeScanner(BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(
                    ScanViewHelper.getCodeTypeEnabledBitFlags(getContext())
            ).build()));
        }
        else
        {
            // Outside the two CODE modes no barcode scanner exists, so the analyzer's barcode
            // branch can never run there.
            if (ScanViewHelper.isTextScanMode(mScanMode))
            {
                mScanner = null; // Text scan mode → no barcode scanner
            } else {
                mScanner = null;
            }
        }

        // KEEP_ONLY_LATEST drops frames that arrive while the previous ImageProxy is still open
        // and keeps only the newest. Analysis never queues, but every frame has to be closed
        // before another one is delivered.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // This executor runs each analysis callback directly on the thread that calls execute,
        // with no extra thread pool.
        imageAnalysis.setAnalyzer(
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                },
                new ImageAnalysis.Analyzer() {
                    @SuppressLint("UnsafeOptInUsageError")
                    @Override
                    public void analyze(@NonNull ImageProxy imageProxy) {
                        // getImage can return null; that frame is closed at once in the outer else
                        // branch.
                        @Nullable
                        Image mediaImage = imageProxy.getImage();
                        if (mediaImage != null) {
                            // Passing the rotation lets ML Kit work on the upright image, so the
                            // bounding boxes it returns are in upright image coordinates, which
                            // the focus-rectangle maths below assumes.
                            InputImage image =
                                    InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                            // Read once per frame, so a scanner swapped in from the settings
                            // dialog takes effect from the next frame.
                            com.google.mlkit.vision.barcode.BarcodeScanner barcodeScanner = getBarcodeScanner();

                            if ((mScanMode == ScanViewHelper.ScanMode.CODE || mScanMode == ScanViewHelper.ScanMode.CODE_IMEI) &&
                                    barcodeScanner != null)
                            {
                                // Detection is asynchronous; the ImageProxy has to stay open until
                                // the task completes, which is why it is closed only in the
                                // complete listener.
                                Task<List<Barcode>> result = barcodeScanner.process(image);
                                result.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                    @Override
                                    public void onSuccess(List<Barcode> barcodes) {
                                        // Barcodes are checked in the order returned. In CODE mode
                                        // the first one wins; in CODE_IMEI mode the first whose
                                        // raw value passes ImeiHelper.isValidIMEI wins, and a
                                        // frame with no valid IMEI is just dropped.
                                        if (barcodes != null && barcodes.size() > 0)
                                        {
                                            for (Barcode barcode: barcodes) {
                                                String scanValue = barcode.getRawValue();
                                                if ((mScanMode == ScanViewHelper.ScanMode.CODE) ||
                                                        ((mScanMode == ScanViewHelper.ScanMode.CODE_IMEI) &&
                                                                (ImeiHelper.isValidIMEI(scanValue))))
                                                {
                                                    // Clearing the analyzer first stops any further
                                                    // frames from producing a second result. The return
                                                    // skips the remaining barcodes of this frame.
                                                    imageAnalysis.clearAnalyzer();
                                                    ScanViewDialogFragment.this.onSuccess(scanValue);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    // A failed detection drops only this frame; the next frame is
                                    // tried as usual.
                                    @Override
                                    public void onFailure(@NonNull Exception e) {}
                                }).addOnCompleteListener(task -> {
                                    // Runs after success or failure and releases the frame, so
                                    // CameraX can deliver the next one under KEEP_ONLY_LATEST.
                                    imageProxy.close();
                                });

                            }
                            else
                            {
                                // OCR runs only in text modes with a recognizer and when no
                                // earlier success handler is still running.
                                if (ScanViewHelper.isTextScanMode(mScanMode) && ocr != null && !bScannerIsBusy) {
                                    Task<Text> result =
                                            ocr.process(image)
                                                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                                                        @Override
                                                        public void onSuccess(Text visionText) {
                                                            // Marks OCR handling as in progress so the analyzer
                                                            // starts no new recognition until the flag is
                                                            // cleared at the end of this handler.
                                                            bScannerIsBusy = true;
                                                            // In both TPMS modes only text inside a fixed focus
                                                            // band counts. Other text modes take the whole
                                                            // recognized text in the else branch.
                                                            if (mScanMode == ScanViewHelper.ScanMode.TEXT_TPMS_SENSOR_IDEM ||
                                                                    mScanMode == ScanViewHelper.ScanMode.TEXT_TPMS_SENSOR_IDEM_OR_LID)
                                                            {
                                                                int[] location = new int[2];
                                                                previewView.getLocationOnScreen(location);

                                                                // In upright orientation the sides swap for a 90 or 270
                                                                // degree rotation, so the width and height below are
                                                                // measured in the same orientation as the preview.
                                                                boolean swapDimensions = (Math.abs(image.getRotationDegrees()) % 180 == 90);
                                                                // Example: a 640x480 frame at 90 degrees gives
                                                                // swapDimensions true, imageWidth 480 and
                                                                // imageHeight 640.
                                                                int imageWidth = swapDimensions ? image.getHeight() : image.getWidth();
                                                                int imageHeight = swapDimensions ? image.getWidth() : image.getHeight();

                                                                // Factors that map upright image pixels to preview
                                                                // pixels. With a 1080x1440 preview and the 480x640
                                                                // image above, both are 2.25.
                                                                float scaleY = (float)previewView.getHeight()/(float)imageHeight;
                                                                float scaleX = (float)previewView.getWidth()/(float)imageWidth;

                                                                // The band covers the middle two thirds of the width
                                                                // and runs from one quarter to 0.45 of the height.
                                                                // For 480x640: marginX 80, top 160, bottom 288,
                                                                // which scales by 2.25 to Rect(180, 360, 900, 648).
                                                                int marginX = imageWidth / 6;
                                                                int top = imageHeight / 4;
                                                                int bottom = top + imageHeight / 5;
                                                                Rect boundingBoxFocus = new Rect(
                                                                        (int)(marginX * scaleX),
                                                                        (int)(top * scaleY),
                                                                        (int)((imageWidth - marginX) * scaleX),
                                                                        (int)(bottom * scaleY));
                                                                // Redrawn on every recognized frame so the shown
                                                                // band follows preview size changes and shows the
                                                                // current pending candidate, if any.
                                                                focus_rectangle.drawFocusRect(boundingBoxFocus, mText2Return);

                                                                // Set once a candidate that fails the IDEM check has
                                                                // been stored, so the scan stops at that line.
                                                                boolean bValidSensorIdDetected = false;
                                                                for (Text.TextBlock block : visionText.getTextBlocks()) {
                                                                    for (Text.Line line : block.getLines()) {
                                                                        String line_text = line.getText();
                                                                        Rect boundingBox = line.getBoundingBox();

                                                                        // The line is upper-cased and every letter O is
                                                                        // replaced by zero before the search; the helper
                                                                        // returns the candidate it finds or null.
                                                                        String potentialIdemID = TpmsSensorIdHelper.containsPossibleSensorId(line_text.toUpperCase().replace("O", "0"));

                                                                        // idemID is non-null only when the candidate also
                                                                        // passes the IDEM validity check.
                                                                        String idemID = (potentialIdemID != null
                                                                                && TpmsSensorIdHelper.isValidSensorIdIdemTpms(potentialIdemID)) ? potentialIdemID : null;

                                                                        // TEXT_TPMS_SENSOR_IDEM accepts only validated ids,
                                                                        // while the OR_LID mode accepts any candidate, so a
                                                                        // null searchText means this line has nothing
                                                                        // usable.
                                                                        final String searchText = (mScanMode == ScanViewHelper.ScanMode.TEXT_TPMS_SENSOR_IDEM) ? idemID : potentialIdemID; // check for certain sensor id pattern

                                                                        Rect boundingBoxFocus2 = null;
                                                                        if (searchText != null && boundingBox != null) {
                                                                            // The line box is scaled with the same factors as
                                                                            // the focus band, so both rectangles are compared in
                                                                            // preview pixels.
                                                                            boundingBoxFocus2 = new Rect(
                                                                                    ((int) (boundingBox.left * scaleX)),
                                                                                    ((int) (boundingBox.top * scaleY)),
                                                                                    ((int) (boundingBox.right * scaleX)),
                                                                                    ((int) (boundingBox.bottom * scaleY)));

                                                                            // skip lines outside the focus rectangle
                                                                            if (boundingBoxFocus2.left < boundingBoxFocus.left || boundingBoxFocus2.right > boundingBoxFocus.right ||
                                                                                    boundingBoxFocus2.top < boundingBoxFocus.top || boundingBoxFocus2.bottom > boundingBoxFocus.bottom)
                                                                            {
                                                                                continue;
                                                                            }
                                                                            // Given a non-null searchText, idemID can be null
                                                                            // only in OR_LID mode. The candidate is kept as
                                                                            // pending, shown in the rectangle and returned if
                                                                            // the user presses Now. A validated IDEM id ends the
                                                                            // scan at once instead.
                                                                            if (idemID == null) {
                                                                                mText2Return = potentialIdemID;
                                                                                focus_rectangle.updateText(mText2Return);
                                                                                bValidSensorIdDetected = true;
                                                                            } else {
                                                                                // The analyzer is cleared before onSuccess so no
                                                                                // later frame reports the id again.
                                                                                Toast.makeText(getContext(), getResources().getString(R.string.gwpro_sensor_id_detected) + " " + idemID, Toast.LENGTH_LONG).show();
                                                                                imageAnalysis.clearAnalyzer();
                                                                                ScanViewDialogFragment.this.onSuccess(idemID);
                                                                            }
                                                                        }
                                                                        // This break leaves only the loop over the current
                                                                        // block's lines; later blocks are still visited.
                                                                        if (bValidSensorIdDetected)
                                                                            break;
                                                                    }
                                                                }
                                                            } else { // TEXT (one shot) scan mode
                                                                // Covers every text mode other than the two TPMS
                                                                // modes. The full recognized text is returned only
                                                                // after Now was pressed, and until then each frame's
                                                                // text is discarded.
                                                                String resultText = visionText.getText();
                                                                if (mNowTriggered) {
                                                                    Toast.makeText(getContext(), resultText, Toast.LENGTH_SHORT).show();
                                                                    imageAnalysis.clearAnalyzer();
                                                                    ScanViewDialogFragment.this.onSuccess(resultText);
                                                                }
                                                            }
                                                            // Cleared at the end of the handler so the analyzer
                                                            // may start OCR on later frames again.
                                                            bScannerIsBusy = false;
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {}
                                                    }).addOnCompleteListener(task -> {
                                                        // Releases the frame after recognition finishes,
                                                        // whether it succeeded or failed.
                                                        imageProxy.close();
                                                    });
                                }
                            }
                        }
                        else
                        {
                            // Without a media image there is nothing to analyze, but the proxy
                            // still has to be closed or no further frames arrive.
                            imageProxy.close();
                        }
                    }
                }
        );

        // Binding to the fragment ties camera start and stop to its lifecycle, and both use cases
        // share the back camera selected above.
        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                imageAnalysis,
                preview);
    }

    /**
     * Creates the AlertDialog around the scan layout and shows only the controls that match the
     * mode. It then starts binding the camera once the provider future completes.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = View.inflate(getContext(), eu.ralvara.app.R.layout.dialog_scan_view, null);
        alertDialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .create();

        Button abortBtn = view.findViewById(eu.ralvara.app.R.id.abort_btn);
        abortBtn.setOnClickListener(v -> onAbort());

        // Only CODE mode shows the settings button, since that dialog changes the barcode formats.
        // The null check allows a layout that lacks the button.
        ImageView settingsBtn = view.findViewById(eu.ralvara.app.R.id.settings_btn);
        if (settingsBtn != null) {
            if (mScanMode == ScanViewHelper.ScanMode.CODE) {
                settingsBtn.setVisibility(View.VISIBLE);
                settingsBtn.setOnClickListener(v -> onSettings());
            } else {
                settingsBtn.setVisibility(View.GONE);
            }
        }

        // Now appears only in the modes where the user confirms a result: plain TEXT and the
        // OR_LID TPMS mode. The other modes return on their own.
        Button nowBtn = view.findViewById(eu.ralvara.app.R.id.now_btn);
        if (mScanMode == ScanViewHelper.ScanMode.TEXT ||
                mScanMode == ScanViewHelper.ScanMode.TEXT_TPMS_SENSOR_IDEM_OR_LID)
        {
            nowBtn.setOnClickListener(v -> onNow());
            nowBtn.setVisibility(View.VISIBLE);
        } else {
            nowBtn.setVisibility(View.GONE);
        }
        // Cleared each time the dialog is built so an earlier press cannot return text from the
        // first frame.
        mNowTriggered = false;

        // The focus rectangle is visible in the text modes only; the TPMS branch draws on it for
        // each frame.
        focus_rectangle = view.findViewById(eu.ralvara.app.R.id.focus_rectangle);
        if (focus_rectangle != null) {
            if (ScanViewHelper.isTextScanMode(mScanMode)) {
                focus_rectangle.setVisibility(View.VISIBLE);
            } else {
                focus_rectangle.setVisibility(View.GONE);
            }
        }

        overlayView = view.findViewById(eu.ralvara.app.R.id.overlayView);
        if (overlayView != null) {
            overlayView.setVisibility(
                    (ScanViewHelper.isTextScanMode(mScanMode) &&
                            bEnableOcrDebugOverlay) ? View.VISIBLE : View.GONE);
        }
        previewView = view.findViewById(eu.ralvara.app.R.id.previewView);

        // The listener runs on the main thread because bindPreview touches views and binds to the
        // lifecycle. If the provider cannot be obtained, the dialog stays open with no camera, and
        // the user can still abort.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // camera provider not available, nothing to bind
            }
        }, ContextCompat.getMainExecutor(getContext()));

        return alertDialog;
    }

    /**
     * Plays a 200 ms beep on the alarm stream at volume 100, then dismisses the dialog and
     * delivers the value. The callback is chosen by whether it also takes the additional context.
     */
    private void onSuccess(String scanValue) {
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        // startTone returns at once, so the generator is released 200 ms later on the main looper;
        // releasing it right away would cut the tone short.
        new Handler(Looper.getMainLooper()).postDelayed(toneGen1::release, 200);

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (callback != null) {
            if (callback instanceof ScanViewHelper.ScanViewCallbackAdditionalCtx)
                ((ScanViewHelper.ScanViewCallbackAdditionalCtx)callback).onScanResult(mScanCtx, scanValue, mAdditionalCtx);
            else
                callback.onScanResult(mScanCtx, scanValue);
            // Nulling the callback makes later calls, for example another valid line in the same
            // frame, skip delivery.
            callback = null;
        }
    }

    /**
     * With a pending TPMS candidate, Now returns it at once. Otherwise it sets the trigger that
     * makes the plain-text branch return the next recognized text. The alertDialog check ignores
     * presses after the scan has already ended.
     */
    private void onNow() {
        if (alertDialog != null)
        {
            if (mText2Return != null) {
                onSuccess(mText2Return);
                return;
            }
            mNowTriggered = true;
        }
    }

    /**
     * Mirrors onSuccess without a value. Dismissing the dialog and nulling the callback make
     * repeated aborts, for example from onResume and the button, report at most once.
     */
    private void onAbort() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (callback != null) {
            if (callback instanceof ScanViewHelper.ScanViewCallbackAdditionalCtx)
                ((ScanViewHelper.ScanViewCallbackAdditionalCtx)callback).onScanAborted(mScanCtx, mAdditionalCtx);
            else
                callback.onScanAborted(mScanCtx);
            callback = null;
        }
    }

    /**
     * Opens a modal list of barcode-format checkboxes. Each change is saved at once, and the
     * scanner is rebuilt only when the dialog closes.
     */
    private void onSettings() {
        final Context ctx = getContext();
        if (ctx == null)
            return;

        // Reset per opening so only changes made in this session cause a scanner rebuild.
        mSettingsChanged = false;

        View view = View.inflate(ctx, eu.ralvara.app.R.layout.dialog_scanview_settings, null);
        // Not cancelable, so the accept button is the only way out, and the dismiss listener below
        // always runs through that path.
        settingsDialog = new AlertDialog.Builder(ctx)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_accept_changes, (dialog, which) -> {
                    if (settingsDialog != null)
                        settingsDialog.dismiss();
                })
                .create();

        // Each checkbox is set from the stored flag before its listener is attached, so the
        // initial setChecked stores nothing. Each later toggle saves at once, and its boolean
        // result is OR-ed into mSettingsChanged, so one reported change is enough to trigger a
        // rebuild.
        final CheckBox cb_type_code128 = view.findViewById(eu.ralvara.app.R.id.cb_type_code128);
        cb_type_code128.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_128, ctx));
        cb_type_code128.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_128, isChecked, ctx);
            }
        });

        final CheckBox cb_type_code39 = view.findViewById(eu.ralvara.app.R.id.cb_type_code39);
        cb_type_code39.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_39, ctx));
        cb_type_code39.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_39, isChecked, ctx);
            }
        });

        final CheckBox cb_type_code93 = view.findViewById(eu.ralvara.app.R.id.cb_type_code93);
        cb_type_code93.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_93, ctx));
        cb_type_code93.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_93, isChecked, ctx);
            }
        });

        final CheckBox cb_type_codabar = view.findViewById(eu.ralvara.app.R.id.cb_type_codabar);
        cb_type_codabar.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODABAR, ctx));
        cb_type_codabar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODABAR, isChecked, ctx);
            }
        });

        final CheckBox cb_type_ean13 = view.findViewById(eu.ralvara.app.R.id.cb_type_ean13);
        cb_type_ean13.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13, ctx));
        cb_type_ean13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13, isChecked, ctx);
            }
        });

        final CheckBox cb_type_ean8 = view.findViewById(eu.ralvara.app.R.id.cb_type_ean8);
        cb_type_ean8.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_8, ctx));
        cb_type_ean8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_8, isChecked, ctx);
            }
        });

        final CheckBox cb_type_itf = view.findViewById(eu.ralvara.app.R.id.cb_type_itf);
        cb_type_itf.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_ITF, ctx));
        cb_type_itf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_ITF, isChecked, ctx);
            }
        });

        final CheckBox cb_type_upca = view.findViewById(eu.ralvara.app.R.id.cb_type_upca);
        cb_type_upca.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_A, ctx));
        cb_type_upca.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_A, isChecked, ctx);
            }
        });

        final CheckBox cb_type_upce = view.findViewById(eu.ralvara.app.R.id.cb_type_upce);
        cb_type_upce.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_E, ctx));
        cb_type_upce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_E, isChecked, ctx);
            }
        });

        final CheckBox cb_type_qrcode = view.findViewById(eu.ralvara.app.R.id.cb_type_qrcode);
        cb_type_qrcode.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE, ctx));
        cb_type_qrcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE, isChecked, ctx);
            }
        });

        final CheckBox cb_type_pdf417 = view.findViewById(eu.ralvara.app.R.id.cb_type_pdf417);
        cb_type_pdf417.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_PDF417, ctx));
        cb_type_pdf417.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_PDF417, isChecked, ctx);
            }
        });

        final CheckBox cb_type_aztec = view.findViewById(eu.ralvara.app.R.id.cb_type_aztec);
        cb_type_aztec.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_AZTEC, ctx));
        cb_type_aztec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_AZTEC, isChecked, ctx);
            }
        });

        final CheckBox cb_type_datamatrix = view.findViewById(eu.ralvara.app.R.id.cb_type_datamatrix);
        cb_type_datamatrix.setChecked(ScanViewHelper.getIsCodeTypeEnabled(
                com.google.mlkit.vision.barcode.common.Barcode.FORMAT_DATA_MATRIX, ctx));
        cb_type_datamatrix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsChanged |= ScanViewHelper.updateSettingsCodeTypeEnabled(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_DATA_MATRIX, isChecked, ctx);
            }
        });


        // The new scanner is installed through the synchronized setter before the old one is
        // closed, so the analyzer's next getBarcodeScanner read returns the rebuilt scanner with
        // the new format mask.
        settingsDialog.setOnDismissListener(dialog -> {
            if (mSettingsChanged) {
                com.google.mlkit.vision.barcode.BarcodeScanner oldScanner = getBarcodeScanner();
                setBarcodeScanner(BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(
                        ScanViewHelper.getCodeTypeEnabledBitFlags(ctx)
                ).build()));
                if (oldScanner != null)
                    oldScanner.close();
            }
        });

        // Shown on top of the scan dialog while the camera analyzer keeps running with the current
        // scanner.
        settingsDialog.show();
    }
}
