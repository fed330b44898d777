package com.torlerel.android.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.io.StringReader;

/**
 * Reads a database query into FvData structured into a given root node.
 *
 */
public class DbToFv {

    private static final String TAG = "DbToFv";
    
    /**
     * Returns the result as a {@link FvDataList}
     * with <rootId> as entry point.
     * The columns "ParentID" and "ID" (in this order) place each row in the tree.
     * Rows without "ID" are named "row0", "row1", ... Here is an example:
     * <table border="1">
     * <tr><th>ParentID</th><th>ID</th><th>...</th></tr>
     *  <tr><td>&nbsp;</td><td>item1</td><td>&nbsp;</td></tr>
     *  <tr><td>item1</td><td>item1.1</td><td>&nbsp;</td></tr>
     *  <tr><td>item1.1</td><td>item1.1.2</td><td>&nbsp;</td></tr>
     *  <tr><td>&nbsp;</td><td>item2</td><td>&nbsp;</td></tr>
     * </table>  
     * The return value will then be: <br>
     * "<rootId>"<br>
     * "+-item1"<br>
     * "| +-SubItems"<br>
     * "|   +-item1.1"<br>
     * "|     +-SubItems"<br>
     * "|       +-item1.1.2"<br>
     * "+-item2"<br>
     *   
     * @param db database to access
     * @param sql sql-statement, no ";" at the end
     * @param params values for the "?" parameters, if no parameters, then null is possible.
     * @param rootId id of the (only) root item of the returned tree structure  
     * @return a {@link FvDataList} with <rootId> as root entry
     */
    public static FvDataList query(SQLiteDatabase db, String sql, String[] params, String rootId) {
        Cursor cData = db.rawQuery(sql, params);
        try {
            FvDataList result = new FvDataList(rootId);
            FvDataList subItems = result;
            FvDataList item = null; 
            int cntViews = 0;
            // Each row is placed by its own ParentID and ID, because subItems and item are reset
            // at column 0.
            for (cData.moveToFirst(); !cData.isAfterLast(); cData.moveToNext()) {
                for (int i = 0; i < cData.getColumnCount(); i++) {
                    String name = cData.getColumnName(i);
                    String val = cData.getString(i);
                    // The reset also runs when column 0 is NULL, since it comes before the null
                    // check.
                    if (i == 0) {
                        subItems = result;
                        item = null;
                    }
                    // NULL values are skipped: a NULL ParentID keeps the row at the root, and a
                    // NULL ID leads to a generated "rowN" name.
                    if (val == null) {
                        continue;
                    }
                    // ParentID must come before ID and the data columns; read later, it sets item
                    // to null, so the remaining columns go into a new "rowN".
                    if ("ParentID".equals(name)) {
                        // Searches the whole tree built so far, depth first, so a parent row must
                        // come earlier in the result. The first list with that name anywhere is
                        // taken; an unknown ParentID puts the row at the root.
                        FvDataList parent = walkTree(result, val);
                        if (parent == null) {
                            subItems = result;
                        } else {
                            subItems = parent.getItem("SubItems", FvDataList.class);
                            if (subItems == null) {
                                subItems = new FvDataList("SubItems");
                                parent.insertItem(subItems);
                            }
                            item = null;
                        }
                        continue;
                    } else if ("ID".equals(name)) {
                        // A repeated ID under the same parent reuses the node, so several rows
                        // merge into one; the first value per column wins (see the check below).
                        item = subItems.getItem(val, FvDataList.class);
                        if (item == null) {
                            item = new FvDataList(val);
                            subItems.insertItem(item);
                        }
                        continue;
                    }
                    if (item == null) {
                        // The counter runs across all rows, not per parent: row0 may be at the
                        // root and row1 under item1.
                        item = new FvDataList("row" + String.valueOf(cntViews++));
                        subItems.insertItem(item);
                    }
                    if (item.getItem(name) != null) {
                        // do not override a feature twice
                        continue;
                    }
                    // Columns named "Doc..." hold XML that becomes a child list named after the
                    // column. A list root is copied in child by child; any other root becomes a
                    // single child. An IllegalStateException skips only this column.
                    if (name.startsWith("Doc")) {
                        try {
                            FvDataList view = new FvDataList(name);
                            IFvData rootFvData = FvDataXmlStreamer.unstreamLight(new StringReader(val));
                            if (rootFvData instanceof FvDataList) {
                                view.insertAll((FvDataList) rootFvData);
                            } else {
                                view.insertItem(rootFvData);
                            }
                            item.insertItem(view);
                        } catch (IllegalStateException ex) {
                            Log.e(TAG, "Unable to insert 'Doc' column into view model", ex);
                        }
                    } else {
                        item.insertItem(new FvDataString(name, val));
                    }
                }
            }
            return result;
        } finally {
            cData.close();
        }
    }

    /**
     * Depth-first search by feature name; returns null when no list matches.
     */
    private static FvDataList walkTree(FvDataList actItem, String parentId) {
        
        for(IFvData child : actItem) {
            if (child instanceof FvDataList) {
                if (parentId.equals(child.getFeature())) {
                    return (FvDataList) child;
                } else {
                    FvDataList sub = walkTree((FvDataList) child, parentId);
                    if (sub != null) {
                        return sub;
                    }
                }
            }
        }
        return null;
    }
}
