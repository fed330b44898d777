/*
 * Shows a diagnose's values as key/value rows, splitting each value string on "##" into a label
 * and a value. update stores the Diagnose and redraws; getItemCount and onBindViewHolder both read
 * its value list, so no rows appear until update is called. Two labels, matched against localized
 * strings, get an action button. The asset-name row opens an edit dialog that sends a driver
 * action through the hosting ServiceConnectedActivity. The delete-user-data row opens a deletion
 * dialog, behind a password prompt when the driver's config asks for one.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.fragment.DeleteUserDataDialogFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.DriverAction;

/**
 * Every row uses the same layout and ViewHolder, and the binding code chooses each row's behaviour
 * from its label text, not from a view type.
 */
public class DiagnosticsAdapter extends RecyclerView.Adapter<DiagnosticsAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_diagnostics, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Last asset name the user submitted that differed from the shown value, or null when none is
     * pending. It is shared by all rows, so the asset-name row redraws it on every rebind until
     * the user submits a name equal to the current one.
     */
    private String newAssetNameRequested = null;

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Layouts lacking the key or value view are left blank.
        if (holder.key == null || holder.value == null)
            return;
        // Example: "Asset name##Truck 7" gives the parts "Asset name" and "Truck 7". A string
        // without "##" gives one part, and the value view is not written.
        final String[] parts = mDiagnose.getValues().get(position).split("##");
        holder.key.setText(parts[0]);
        if (parts.length > 1) {
            holder.value.setText(parts[1]);
        }

        // Action handling needs both the button and the new-value view; rows without them only
        // show key and value.
        if (holder.button != null && holder.new_value != null) {

            final Context context = holder.key.getContext();

            // set the text for the asset name
            if (context.getString(com.solmetor.lib_string_res.R.string.diagnose_asset_name).equals(parts[0])) {
                holder.value.setVisibility(View.VISIBLE);

                holder.button.setText(com.solmetor.lib_string_res.R.string.edit);
                holder.button.setVisibility(View.VISIBLE);
                // No text after "##" means the name is still being fetched, so a placeholder is
                // shown and the button stays disabled. Returning here skips the click listener and
                // the pending-name display.
                if (parts.length <= 1) {
                    holder.value.setText(context.getString(com.solmetor.lib_string_res.R.string.requesting_asset_name));
                    holder.button.setEnabled(false);
                    return;
                }
                // Captured for the dialog so that re-entering the unchanged name can be told apart
                // from a real edit.
                final String oldValue = parts[1];
                holder.button.setEnabled(true);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag);
                        // set the edittext object for entering the asset name
                        final EditText input = (EditText) LayoutInflater.from(context).inflate(R.layout.view_edittext, null);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Typed names are capped at 20 characters.
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                        builder.setView(input);
                        builder.setMessage(context.getString(com.solmetor.lib_string_res.R.string.diagnose_enter_asset_name_hint));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                String newValue = input.getText().toString();
                                // Example: the old value is "Truck 7" and the user enters "Truck
                                // 8". The name is stored, the message is sent, the new name is
                                // shown and the button is disabled until the row is next bound.
                                if (!newValue.equals(oldValue)) {
                                    newAssetNameRequested = newValue;
                                    // The message goes out only when the value and new-value texts
                                    // differ. It carries the logged-in driver id, the
                                    // ASSET_NAME_CHANGED type and the requested name. The row's
                                    // context must be a ServiceConnectedActivity for this cast to
                                    // succeed.
                                    if (!holder.value.getText().equals(
                                            holder.new_value.getText())) {
                                        ((ServiceConnectedActivity) context).sendMessage(MessageHelper.
                                                createMessage(new DriverAction(Common.getLoggedInDriverId(context), DriverAction.Type.ASSET_NAME_CHANGED, "REFRESH_ASSET_NAME", newAssetNameRequested, null)));
                                    }
                                    holder.new_value.setVisibility(View.VISIBLE);
                                    holder.new_value.setText(
                                            String.format(
                                                    "%s %s",
                                                    context.getString(com.solmetor.lib_string_res.R.string.diagnose_new_asset_name),
                                                    newAssetNameRequested
                                            )
                                    );
                                    holder.button.setEnabled(false);

                                } else {
                                    // Re-entering the current name clears the pending request held
                                    // in the adapter.
                                    newAssetNameRequested = null;
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
                // Restores the pending-name line after recycling or notifyDataSetChanged, since
                // the dialog only writes it on the view it was opened from.
                if (newAssetNameRequested != null) {
                    holder.new_value.setVisibility(View.VISIBLE);
                    holder.new_value.setText(String.format("%s %s", context.getString(com.solmetor.lib_string_res.R.string.diagnose_new_asset_name), newAssetNameRequested));
                }

            }
            // delete the user data of the current app
            else if (context.getString(com.solmetor.lib_string_res.R.string.diagnose_headline_delete_user_data).equals(parts[0])) {
                // This row is only a button, so its value text is hidden.
                holder.value.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setEnabled(true);
                holder.button.setText(com.solmetor.lib_string_res.R.string.diagnose_select_user_data);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Config is read at click time from the current driver, so a changed
                        // password setting applies without rebinding.
                        final ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
                        if (configHelper.isPasswordUserDataNeeded()) {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag);
                            // set the edittext object for entering the password
                            final EditText input = (EditText) LayoutInflater.from(context).inflate(R.layout.view_edittext, null);
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            builder.setView(input);
                            builder.setTitle(com.solmetor.lib_string_res.R.string.settings_password_dialog_title);
                            builder.setMessage(com.solmetor.lib_string_res.R.string.settings_password_dialog_message);
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the typed input is trimmed before it is compared; the
                                    // stored password is used as is.
                                    boolean correctPW = input.getText().toString().trim().equals(configHelper.getPasswordUserData());
                                    if (correctPW) {
                                        // createDeleteUserDataDialog may return null, in which
                                        // case nothing is shown.
                                        final AlertDialog dialog2 = DeleteUserDataDialogFragment.createDeleteUserDataDialog(context);
                                        if (dialog2 != null) {
                                            dialog2.show();
                                        }
                                    } else {
                                        // A wrong password shows an error with only an OK button;
                                        // to retry, the user must tap the row again.
                                        final AlertDialog.Builder builder2 =
                                                new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag);
                                        builder2.setMessage(com.solmetor.lib_string_res.R.string.devcfg_password_dialog_error);
                                        builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        builder2.show();
                                    }
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        } else {
                            final AlertDialog dialog = DeleteUserDataDialogFragment.createDeleteUserDataDialog(context);
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    }

                });

            } else {
                // Any other label is a plain row. The button and new-value line are hidden so that
                // a view recycled from an action row does not show them.
                holder.value.setVisibility(View.VISIBLE);
                holder.button.setVisibility(View.GONE);
                holder.new_value.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Replaces the whole data set and redraws every row; no diff is computed.
     */
    public void update(Diagnose diagnose) {
        this.mDiagnose = diagnose;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (this.mDiagnose == null)
            return 0;

        // A null value list counts as zero rows.
        return eu.ralvara.common.helper.Common.nonNullCollection(mDiagnose.getValues()).size();
    }

    private Diagnose mDiagnose;


    /**
     * Views are looked up once per inflated row. Any of them may be null if the layout lacks its
     * id, which onBindViewHolder checks before use.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Button button;
        public TextView key;
        public TextView value;
        public TextView new_value;

        public ViewHolder(View v) {
            super(v);
            key = v.findViewById(R.id.key);
            value = v.findViewById(R.id.value);
            button = v.findViewById(R.id.button);
            new_value = v.findViewById(R.id.new_value);
        }
    }
}
