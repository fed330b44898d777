/*
 * Binds a checklist item holding a short vehicle number of the form digit, dot, digits (such as
 * 1.23), capped at four characters, with an optional scan button. A TextWatcher reformats typed
 * text so a single dot sits after the first character. When the item's refId is one of three
 * vehicle prefixes, the button either opens a prompt and waits on EventBus for a
 * BarcodeScannedEvent from the hardware scanner, or opens ScanViewHelper's scan view, which
 * answers through onScanResult. Both paths strip the prefix and pass the rest to setTextFromScan,
 * which validates it and commits it through the listener like typed input. mRefId, mChecklistItem,
 * mContext and openDlg are set by onBind and the button click and read later by these callbacks.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.textfield.TextInputLayout;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;

class ChecklistItemLeclercVehicleNrViewHolder extends ChecklistAdapter.ChecklistItemViewHolder implements ScanViewHelper.ScanViewCallback {

    /**
     * Prefix that scanned codes must carry; the scan callbacks strip it off.
     */
    private String mRefId = null;
    /**
     * Set on each scan-button click; the prompt and the invalid-barcode toast use it.
     */
    private Context mContext = null;
    private ChecklistItem mChecklistItem = null;
    /**
     * Non-null while the hardware-scan prompt is open; the dismiss listener and onEventMainThread
     * check it to decide whether to unregister from EventBus.
     */
    private AlertDialog openDlg = null;

    private final ImageButton btn_scan;
    private final TextView asteriskTextView;
    public EditText value;
    LinearLayout input;
    private TextInputLayout label;
    /**
     * Read after the constructor sets TYPE_CLASS_NUMBER when input_text exists; onBind restores it
     * for enabled items after a disabled bind set TYPE_NULL.
     */
    private int mInputType;

    public ChecklistItemLeclercVehicleNrViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener changeListener, ChecklistAdapter adapter) {
        super(itemView, changeListener, adapter);
        // value is looked up on the row first and again inside input_text when that exists; the
        // constructor needs it non-null either way.
        value = itemView.findViewById(R.id.value);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        btn_scan = itemView.findViewById(R.id.btn_scan);
        input = itemView.findViewById(R.id.input_text);
        if (input!=null) {
            value = input.findViewById(R.id.value);
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
            label = input.findViewById(R.id.label);
            if (label!=null){
                label.setStartIconDrawable(null);
            }
        }
        mInputType = value.getInputType();
    }

    @Override
    public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean autoFocus) {
        asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        itemView.setTag(checklistItem.getUniqueId());
        label.setHint(checklistItem.getName());
        mChecklistItem = checklistItem;

        mRefId = checklistItem.getRefId();
        if (!StringUtils.isEmpty(mRefId)) {
            initScanBtn(checklistItem);
        } else {
            btn_scan.setVisibility(View.GONE);
        }
        value.setText(checklistItem.getValue());
        InputFilter[] filters = new InputFilter[1];
        // Four characters fit one digit, the dot and two digits, e.g. 1.23.
        filters[0] = new InputFilter.LengthFilter(4);
        value.setFilters(filters);
        // The field is shown only for compulsory items; INVISIBLE keeps its space in the layout
        // otherwise.
        value.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        value.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        value.addTextChangedListener(new TextWatcher() {
            private boolean deleting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // True when the edit puts in fewer characters than it removes, as a backspace
                // does.
                deleting = after < count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int end, int before) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field's full text; text stays null unless the input must be rewritten.
                String s_now = ChecklistItemLeclercVehicleNrViewHolder.this.value.getText().toString();
                String text = null;
                // Typing 1 into an empty field gives "1."; deleting back from "1." to "1" leaves
                // it alone, so the dot can be erased; a lone dot is cleared.
                if (s_now.length() == 1) {
                    //a leading dot is dropped, otherwise a dot follows the first digit
                    if (s_now.equals(".")) {
                        text = "";
                    } else if (!deleting) {
                        s_now += ".";
                        text = s_now;
                    }
                }

                // E.g. pasted 12 becomes 1.2, and .5 loses its dot and becomes 5, which is then
                // too short for the dot insertion below.
                if (s_now.length() >= 2) {
                    //remove dot on the beginning
                    if (s_now.substring(0, 1).equals(".")) {
                        s_now = s_now.substring(1);
                        text = s_now;
                    }
                    //insert dot on the second position
                    if (s_now.length() >= 2) {
                        if (!s_now.substring(1, 2).equals(".")) {
                            s_now = s_now.substring(0, 1) + "." + s_now.substring(1);
                            text = s_now;
                        }

                    }
                    //remove additional dots
                    while (s_now.length() > 2 && s_now.indexOf(".", 2) > 0) {
                        int idx = s_now.indexOf(".", 2);
                        text = s_now.substring(0, idx);
                        text += (idx + 1) < s_now.length() ? s_now.substring(idx + 1) : "";
                        s_now = text;
                    }
                }

                // setText runs this watcher again; the rewritten text is already formatted, so
                // that pass leaves text null and the recursion stops.
                if (text != null) {
                    ChecklistItemLeclercVehicleNrViewHolder.this.value.setText(text);
                    ChecklistItemLeclercVehicleNrViewHolder.this.value.setSelection(text.length());
                }
            }
        });

        if (autoFocus)
            value.requestFocus();
        value.setOnFocusChangeListener((v, hasFocus) -> {
            String inputValue = value.getText().toString();
            if (!hasFocus && mListener != null) {
                if (mListener.onValueUpdated(checklistItem, inputValue)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(checklistItem, inputValue);
                }
            }
        });

        // Re-enabling restores the saved type, undoing TYPE_NULL from an earlier disabled bind of
        // this recycled row.
        if (!enabled) {
            value.setInputType(InputType.TYPE_NULL);
        } else {
            value.setInputType(mInputType);
        }

        value.setEnabled(enabled);
        value.setFocusable(enabled);
        value.setFocusableInTouchMode(enabled);

        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done hides the keyboard and commits; clearing focus can run the focus-loss
                // commit as well, so the listener may get the value twice.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    value.clearFocus();

                    String inputValue = value.getText().toString();
                    if (mListener != null && mListener.onValueUpdated(checklistItem, inputValue)) {
                        mListener.onValuesChanged();
                        mListener.onValueChanged(checklistItem, inputValue);
                    }
                }
                return handled;
            }
        });

        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initScanBtn(final ChecklistItem checklistItem) {
        // Only these three refIds show the button; any other non-empty refId hides it.
        if ("trailer:".equals(mRefId) || "truck:".equals(mRefId) || "vehicle:".equals(mRefId)) {
            btn_scan.setVisibility(View.VISIBLE);
            btn_scan.setOnClickListener(view -> {
                mContext = view.getContext();
                ConfigHelper conf = null;
                Driver driver = Application.getInstance().getDriver();
                if (driver != null) {
                    conf = new ConfigHelper(driver);
                }

                // Without a current driver conf stays null and the scan view opens; the prompt
                // path needs a hardware scanner and scan control in the driver's config.
                if ((conf != null) && conf.hasHardwareScanner() && (!conf.isScanCtrlMissing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                    // The message follows the prefix: truck, trailer, or the general vehicle text
                    // for vehicle:.
                    builder.setTitle(com.solmetor.lib_string_res.R.string.scan)
                            .setMessage(mRefId.equals("truck:") ? com.solmetor.lib_string_res.R.string.lc_scan_truck : (mRefId.equals("trailer:") ? com.solmetor.lib_string_res.R.string.lc_scan_trailer : com.solmetor.lib_string_res.R.string.lc_scan_vehicle))
                            .setNegativeButton(com.solmetor.lib_string_res.R.string.dialog_abort, (dialog, which) -> {
                                if (openDlg != null) {
                                    openDlg.dismiss();
                                }
                            }).setOnDismissListener(dialog -> {
                        // Unregisters only while openDlg is still set; setTextFromScan clears
                        // openDlg after closing the prompt, and onEventMainThread then unregisters
                        // instead.
                        if (openDlg != null) {
                            EventBus.getDefault().unregister(this);
                            openDlg = null;
                        }
                    });
                    openDlg = builder.create();
                    openDlg.show();

                    // Registered after the prompt shows; the check keeps a repeated click from
                    // registering twice.
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                } else {
                    // onScanResult accepts a result only for this vehicle_nr tag.
                    ScanViewHelper.openScanView((FragmentActivity) Common.getActivityFromContext(mContext), this, "vehicle_nr", ScanViewHelper.ScanMode.CODE);
                }
            });
        } else {
            btn_scan.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus calls this by its method name on the main thread while the holder is registered; a
     * null event, null barcode or empty refId is ignored without a toast.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(BarcodeScannedEvent scanEvent) {
        String barcode = (scanEvent != null) ? scanEvent.getBarcode() : null;
        String trimmed = null;

        if ((barcode != null) && (!StringUtils.isEmpty(mRefId))) {
            // E.g. refId truck: and barcode truck:1.23 give 1.23; a vehicle: item also accepts
            // truck: and trailer: codes; any other code leaves trimmed null, which brings the
            // invalid-barcode toast.
            if (barcode.startsWith(mRefId)) {
                trimmed = barcode.substring(mRefId.length());
            } else if ("vehicle:".equals(mRefId)) {
                if (barcode.startsWith("truck:")) {
                    trimmed = barcode.substring("truck:".length());
                } else if (barcode.startsWith("trailer:")) {
                    trimmed = barcode.substring("trailer:".length());
                }
            }

            setTextFromScan(trimmed, true);

            // While the prompt stays open, e.g. after an invalid code, the holder stays registered
            // so the user can scan again.
            if (this.openDlg == null) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    public void onScanResult(String viewTag, String scannedCode) {
        if ("vehicle_nr".equals(viewTag)) {
            String trimmed = null;
            if (scannedCode.startsWith(mRefId)) {
                trimmed = scannedCode.substring(mRefId.length());
            } else if ("vehicle:".equals(mRefId)) {
                if (scannedCode.startsWith("truck:")) {
                    trimmed = scannedCode.substring("truck:".length());
                } else if (scannedCode.startsWith("trailer:")) {
                    trimmed = scannedCode.substring("trailer:".length());
                }
            }
            // Same prefix handling as onEventMainThread; there is no prompt to close, so isDlg is
            // false.
            setTextFromScan(trimmed, false);
        }
    }

    @Override
    public void onScanAborted(String viewTag) {

    }

    private void setTextFromScan(String trimmed, boolean isDlg) {
        if (trimmed != null) {
            // Accepts only four characters with a dot at index 1 and digits elsewhere, e.g. 1.23;
            // 12.3 fails at index 1 and 1.2a fails the digit check.
            if ((trimmed.length() != 4) || (trimmed.charAt(1) != '.') || (!TextUtils.isDigitsOnly(trimmed.replace(".", ""))))
                trimmed = null;
        }

        // A rejected or missing code leaves the field unchanged and shows a toast with the context
        // from the last button click.
        if (!StringUtils.isEmpty(trimmed)) {
            value.setText(trimmed);

            if ((mListener != null) && mListener.onValueUpdated(mChecklistItem, trimmed)) {
                mListener.onValuesChanged();
                mListener.onValueChanged(mChecklistItem, trimmed);
            }

            // On success the prompt closes and openDlg is cleared, so onEventMainThread
            // unregisters afterwards.
            if (isDlg && (openDlg != null)) {
                openDlg.dismiss();
                openDlg = null;
            }
        } else {
            Toast.makeText(mContext, com.solmetor.lib_string_res.R.string.lc_invalid_barcode, Toast.LENGTH_LONG).show();
        }
    }

}
