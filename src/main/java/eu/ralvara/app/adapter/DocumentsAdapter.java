/*
 * Lists documents as rows with a title, a type icon and a button that opens the PDF through
 * PDFHelper. The path suffix given at construction selects both the icon and the telemetry event
 * sent when a document is opened. The included-in-app flag decides whether an eight-digit date is
 * stripped from shown titles, and it is also passed on to PDFHelper. The list, suffix and flag are
 * fixed for the adapter's life. The stored Context supplies resources and, cast to an Activity,
 * sends the telemetry.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.PDFHelper;
import eu.ralvara.app.helper.TelemetryUiHelper;
import eu.ralvara.common.model.Document;

import java.io.File;
import java.util.List;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ViewHolder> {

    /**
     * The caller's list is stored and indexed directly, so it must not be null.
     */
    private List<Document> mDocuments;
    private final String mPathSuffix;
    /**
     * Unboxed in onBindViewHolder, so it must not be null.
     */
    private final Boolean mInCludedInApp;
    /**
     * Cast to Activity in the click handler, so it must be an Activity for telemetry to work.
     */
    private Context mContext;


    public class ViewHolder extends RecyclerView.ViewHolder {

        View mButtonView;
        TextView mTitleView;
        ImageView mImageView;
        public ViewHolder(View itemView) {
            super(itemView);
            this.mButtonView = itemView.findViewById(R.id.action_button);
            this.mTitleView = itemView.findViewById(R.id.doc_title);
            this.mImageView = itemView.findViewById(R.id.doc_icon);
        }
    }

    public DocumentsAdapter(Context mContext, List<Document> documents, String pathSuffix, Boolean inCludedInApp) {
        this.mDocuments = documents;
        this.mPathSuffix = pathSuffix;
        this.mInCludedInApp = inCludedInApp;
        this.mContext = mContext;
    }


    @Override
    public DocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.item_document_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DocumentsAdapter.ViewHolder holder, int position) {
        final Document doc = mDocuments.get(position);

        // Documents without a title get an empty row.
        if (holder == null || holder.mTitleView == null)
            return;
        // Clearing the listener and icon stops a recycled row from opening or showing the previous
        // document.
        if (doc.mTitle == null) {
            holder.mTitleView.setText("");
            holder.mButtonView.setOnClickListener(null);
            holder.mImageView.setImageDrawable(null);
            return;
        }

        String title = doc.mTitle;
        if (mInCludedInApp) {
            // Only the displayed title is shortened; the click still passes the full doc.mTitle to
            // PDFHelper.
            title = removeDateFromFilename(doc.mTitle);
        }

        holder.mTitleView.setText(title);
        holder.mButtonView.setOnClickListener(view -> {
            PDFHelper.showPDFContent(doc.mTitle, Application.getInstance().getAndroidApp(), view.getContext(), mPathSuffix, mInCludedInApp);
            String DOCUMENT_TYPE = "";
            // Only these suffixes send telemetry. For example "install_docs" sends
            // "docs/doctype_installation_docu/doc". Any other suffix leaves DOCUMENT_TYPE empty
            // and sends nothing.
            switch (mPathSuffix) {
                case "Documents/idem_installation":
                case "/Documents/idem_installation":
                    DOCUMENT_TYPE = "doctype_install_reports";
                    break;
                case "Documents/idem_calibration":
                case "/Documents/idem_calibration":
                    DOCUMENT_TYPE = "doctype_calibration_reports";
                    break;
                case "install_docs":
                    DOCUMENT_TYPE = "doctype_installation_docu";
                    break;
                default:
                    break;
            }
            if (!DOCUMENT_TYPE.isEmpty()){
                TelemetryUiHelper.sendEvent((Activity) mContext, "docs/" +  DOCUMENT_TYPE + "/doc");
            }
        });

        // Ic_doc is the default icon. The installation and calibration suffixes match with or
        // without a leading slash, but "/Documents/idem_temperature" gets the report icon only
        // with its slash.
        Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_doc);
        if (mPathSuffix.equals("/Documents/idem_installation") || mPathSuffix.equals("/Documents/idem_calibration")
                || mPathSuffix.equals("Documents/idem_installation") || mPathSuffix.equals("Documents/idem_calibration")) {
            icon = mContext.getResources().getDrawable(R.drawable.ic_installation_report);
        } else if (mPathSuffix.equals("install_docs")) {
            icon = mContext.getResources().getDrawable(R.drawable.ic_installation_documentation);
        } else if (mPathSuffix.equals("/Documents/idem_temperature")){
            icon = mContext.getResources().getDrawable(R.drawable.ic_installation_report);
        }
        holder.mImageView.setImageDrawable(icon);

    }

    @Override
    public int getItemCount() {
        return mDocuments.size();
    }

    /**
     * This function removes the date part from the pdf title.
     *
     * @param filename the original name of the pdf file
     * @return the modified file name
     */
    public String removeDateFromFilename(String filename) {
        // Define the regex pattern to match the date in the filename
        String regex = ".*_\\d{8}\\.pdf";

        // Check if the filename matches the pattern
        if (filename.matches(regex)) {
            // Find the last underscore
            int lastUnderscoreIndex = filename.lastIndexOf('_');
            // Remove everything after the last underscore including the date
            filename = filename.substring(0, lastUnderscoreIndex) + ".pdf";
        }

        // Example: "report_12345678.pdf" becomes "report.pdf", and "a_b_12345678.pdf" becomes
        // "a_b.pdf", because only the last underscore is cut. Names that do not fit the pattern,
        // such as "report.PDF", are returned unchanged.
        return filename;
    }


    /**
     * Builds a content URI through the app's FileProvider, whose authority is the package name
     * plus ".fileProvider", and hands it to IntentHelper as an application/pdf share. The provider
     * must declare this directory, or getUriForFile throws IllegalArgumentException.
     */
    public void shareAssetFile(Context context, String filename) {
        File fileWithinMyDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/X/Y/Z/", filename);
        // Get a URI from the File object
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".fileProvider",
                fileWithinMyDir);

        IntentHelper.startAssetFileShareActivity(context, Intent.ACTION_SEND, uri,
                "application/pdf", "Share Asset");
    }

}
