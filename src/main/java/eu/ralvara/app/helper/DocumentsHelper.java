/*
 * Builds a document list screen from either an asset folder or a folder under external storage.
 * createDocumentView inflates the layout and asks createDocumentList for the file names. It hands
 * them to DocumentsAdapter together with the same path and source flag, or shows the error text
 * when nothing was found.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DocumentsAdapter;
import eu.ralvara.common.model.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DocumentsHelper {

    public static View createDocumentView(Context ctx, LayoutInflater inflater, ViewGroup parent, String path, Boolean assets, int labelStringId, int errorReasonId) {
        View rootView = inflater.inflate(R.layout.fragment_document_menu, parent, false);
        RecyclerView recList = rootView.findViewById(R.id.documents);
        TextView errorText = rootView.findViewById(R.id.doc_error);
        TextView label = rootView.findViewById(R.id.doc_list_label);
        // A zero resource id leaves the layout's own text in place.
        if (label != null && labelStringId != 0) label.setText(labelStringId);
        ArrayList<Document> documentEntries = createDocumentList(ctx, path, assets);
        // An empty list covers a missing folder, a failed listing and an empty folder alike.
        if (!documentEntries.isEmpty()) {
            recList.setAdapter(new DocumentsAdapter(ctx, documentEntries, path, assets));
            LinearLayoutManager llm = new LinearLayoutManager(ctx);
            recList.setLayoutManager(llm);
            if (errorText != null) errorText.setVisibility(View.GONE);
        } else {
            if (errorText != null) {
                if (errorReasonId != 0) errorText.setText(errorReasonId);
                errorText.setVisibility(View.VISIBLE);
            }

        }
        return rootView;
    }

    public static ArrayList<Document> createDocumentList(Context ctx, String path, Boolean assets) {

        String[] files;
        File[] fileParts;
        ArrayList<Document> entries = new ArrayList<>();
        // Asset names are sorted alphabetically; storage files are sorted newest first by
        // modification time.
        if (assets) {
            AssetManager mgr = ctx.getAssets();
            try {
                files = mgr.list(path);
                if (files != null && files.length > 1) Arrays.sort(files);
                for (String file : files) {
                    entries.add(new Document(file));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // The path is resolved relative to the external storage root.
            File directory = new File(Environment.getExternalStorageDirectory(), path);
            // listFiles returns null when the directory is missing, is not a directory or cannot
            // be read, and that gives an empty list.
            fileParts = directory.listFiles();
            if (fileParts != null && fileParts.length > 1) {
                // newest first
                Arrays.sort(fileParts, (file, file1) -> Long.compare(file1.lastModified(), file.lastModified()));
            }
            if( fileParts != null ) {
                for (File filePart : fileParts) {
                    // Only the bare name is stored; the path reaches the adapter separately.
                    entries.add(new Document(filePart.getName()));
                }
            }
        }

        return entries;
    }

}
