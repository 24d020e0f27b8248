/*
 * What ScreenshotsActivity asks of whichever list adapter it shows; every path is the folder
 * path, "/" and the item's name.
 */
package com.welvelia.sniptool.adapter;

import android.net.Uri;

import java.util.ArrayList;

public interface ListActions {
    // returns the new mode, true when select mode was entered
    boolean toggleSelectMode();

    int getSelectedCount();

    void deleteSelected();

    void selectAll(boolean selected);

    void renameSelected(String name);

    ArrayList<Uri> getSelectedUris();

    // the first selected name without its extension
    String getFirstSelectedName();

    ArrayList<String> getSelectedPaths();

    // name, size, date and folder of the first selected item
    String[] getSelectedDetails();

    // count text, total size and folder of the selected items
    String[] getSelectionSummary();
}
