/*
 * Backs a RecyclerView of screenshot files that all sit in one folder, loading each thumbnail with
 * Glide and tracking a multi-select mode. Each ScreenshotItem holds only a file name, and every
 * file operation rebuilds the path as folderPath plus "/" plus that name. Row clicks, long clicks
 * and checkbox changes in ViewHolder write the selected flag into the shared items list and report
 * to the hosting ScreenshotsActivity, which the context is cast to. The ListActions methods then
 * read those flags to delete, rename, share or describe the chosen files. Most action methods
 * catch any exception and only log it.
 */
package com.welvelia.sniptool.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welvelia.sniptool.EditActivity;
import com.welvelia.sniptool.R;
import com.welvelia.sniptool.ScreenshotsActivity;
import com.welvelia.sniptool.model.ScreenshotItem;
import com.welvelia.sniptool.utils.AppUtils;
import com.welvelia.sniptool.utils.IntentKeys;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements ListActions {
    /**
     * Same list object the constructor receives, so removals and renames here change the caller's
     * list in place.
     */
    private ArrayList<ScreenshotItem> items;
    private String folderPath;
    private Context context;
    /**
     * selectMode decides whether rows show their checkbox layout; selectedCount caches how many
     * items are selected, reset to zero on every mode toggle and after a delete.
     */
    private boolean selectMode = false;
    private int selectedCount = 0;

    public ListAdapter(Context context, ArrayList<ScreenshotItem> items, String folderPath) {
        this.context = context;
        this.items = items;
        this.folderPath = folderPath;
    }

    // onBindViewHolder - used to bind data from our ArrayList of screenshot details to the view
    // holder that we created
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String name = items.get(position).getName();
        File file = new File(folderPath + "/" + name);
        // Uri.decode turns the percent-escapes produced by fromFile back into plain characters
        // before Glide loads the string.
        String imgUri = Uri.decode(Uri.fromFile(file).toString());
        // the signature changes whenever the file is modified, so cached thumbnails are refreshed
        RequestOptions requestOptions = new RequestOptions()
                .signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
        Glide.with(context).load(imgUri).apply(requestOptions).into(viewHolder.imageView);
        viewHolder.titleTV.setText(name);
        // Views are reused across positions, so the checkbox state is always taken from the item
        // rather than left from an earlier row.
        viewHolder.checkBox.setChecked(items.get(position).isSelected());
        viewHolder.selectLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    // onCreateViewHolder which simply inflates the view to be used as the item view.
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_list_item,
                viewGroup, false);
        return new ViewHolder(view);
    }

    // getItemCount for the recycler view to be able to know the number of list items to display
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean toggleSelectMode() {
        try {
            // Leaving select mode clears every flag; entering it keeps existing flags as they are.
            if (selectMode) {
                for (ScreenshotItem item : items) {
                    item.setSelected(false);
                }
            }
            selectedCount = 0;
            selectMode = !selectMode;
            // A full redraw is needed because every row must show or hide its checkbox layout.
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("error", "change mode error");
        }
        // Returns the new mode, true when select mode was just entered.
        return selectMode;
    }

    /**
     * Recounts by scanning the whole list, then sends the count and an all-selected flag to the
     * activity; with 5 items all checked, count 5 equals size 5 and setSelectAllChecked(true) is sent,
     * and an empty list also gives true since 0 equals 0.
     */
    private void updateSelectionState() {
        try {
            int count = 0;

            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    ++count;
                }
            }
            selectedCount = count;
            ((ScreenshotsActivity) context).updateSelectedCount(count);

            if (count == items.size()) {
                ((ScreenshotsActivity) context).setSelectAllChecked(true);
            } else {
                ((ScreenshotsActivity) context).setSelectAllChecked(false);
            }
        } catch (Exception e) {
            Log.e("error", "compute error");
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public void deleteSelected() {
        try {
            // Relies on the cached count, so with a count of zero only the warning toast is shown
            // and nothing is deleted.
            if (this.selectedCount > 0) {
                // Items whose file can't be deleted stay in the list, selected.
                int failed = 0;
                for (int i = 0; i < items.size(); ++i) {
                    if (items.get(i).isSelected()) {
                        File file = new File(folderPath + "/" + items.get(i).getName());
                        if (!file.delete()) {
                            ++failed;
                            continue;
                        }
                        // Removing index i shifts the next item into i, so the --i below makes the
                        // loop test that index again; with selected items at 2 and 3, removing 2
                        // moves the old 3 to 2, which is then removed too.
                        items.remove(i);
                        notifyItemRemoved(i);
                        // Rows from i onward are rebound so their positions match the shortened
                        // list.
                        notifyItemRangeChanged(i, items.size());
                        --i;
                    }
                }
                Toast.makeText(context, context.getString(failed == 0 ? R.string.toast_success : R.string.toast_failed),
                        Toast.LENGTH_SHORT).show();
                // Only the items that failed remain selected, so the count and the activity's
                // display both go to their number.
                selectedCount = failed;
                ((ScreenshotsActivity) context).updateSelectedCount(failed);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_at_least_1_item),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("error", "delete error");
        }
    }

    @Override
    public void selectAll(boolean selected) {
        try {
            // Selecting runs only when the cached count is below the list size, clearing only when
            // it equals the size; any other combination does nothing, and only the clearing branch
            // updates selectedCount.
            if (selectedCount != this.items.size() && selected) {
                for (ScreenshotItem item : this.items) {
                    item.setSelected(true);
                }
                notifyItemRangeChanged(0, this.items.size());
            } else if (selectedCount == this.items.size() && !selected) {
                for (ScreenshotItem item : this.items) {
                    item.setSelected(false);
                }
                selectedCount = 0;
                notifyItemRangeChanged(0, this.items.size());
            }

        } catch (Exception e) {
            Log.e("error", "select all error");
        }
    }

    @Override
    public void renameSelected(String name) {
        try {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).isSelected()) {
                    // the regex strips the last dot and what follows, so "shot_1.png" gives "shot_1"
                    String baseName = items.get(i).getName().replaceFirst("[.][^.]+$", "");
                    // characters that are not allowed in file names are dropped; the extension
                    // after the base name is kept
                    String newName = name.replaceAll("[.\"'|*:?/<>\\\\]", "")
                            + items.get(i).getName().substring(baseName.length());
                    File newFile = new File(folderPath + "/" + newName);
                    File originFile = new File(folderPath + "/" + items.get(i).getName());
                    // The list entry changes only when the file system rename succeeds; another
                    // file of that name is never replaced.
                    if ((newFile.equals(originFile) || !newFile.exists()) && originFile.renameTo(newFile)) {
                        items.get(i).setName(newName);
                        notifyItemChanged(i);
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Only the first selected item is handled; the loop stops after it whatever
                    // the result.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("error", "rename file error");
        }


    }

    @Override
    public ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();

        try {
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    // Each URI is built from the file, so its name is escaped.
                    uris.add(Uri.fromFile(new File(folderPath + "/" + item.getName())));
                }
            }
        } catch (Exception e) {
            // On any failure the caller gets null instead of a partial list.
            uris = null;
            Log.e("error", "get file detail error");
        }

        return uris;
    }

    @Override
    public String getFirstSelectedName() {
        try {
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    // name without its extension
                    return item.getName().replaceFirst("[.][^.]+$", "");
                }
            }
        } catch (Exception e) {
            Log.e("error", "get file name error");
        }
        // Empty when nothing is selected or the scan fails.
        return "";
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();

        try {
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    paths.add(folderPath + "/" + item.getName());
                }
            }
        } catch (Exception e) {
            paths = null;
            Log.e("error", "get file detail error");
        }

        return paths;
    }

    @Override
    public String[] getSelectedDetails() {
        try {
            // Holds name, formatted size, formatted modification date and folder, for the first
            // selected item only.
            String[] details = new String[4];
            File file;
            for (ScreenshotItem item : items) {
                file = new File(folderPath + "/" + item.getName());
                if (item.isSelected()) {
                    details[0] = item.getName();
                    details[1] = AppUtils.formatSize(file.length());
                    details[2] = AppUtils.formatDate(file.lastModified());
                    details[3] = folderPath;
                    return details;
                }
            }
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }
        // null when nothing is selected or an error occurs.
        return null;
    }

    @Override
    public String[] getSelectionSummary() {
        try {
            String[] summary = new String[3];
            long totalSize = 0;
            // The count text uses the cached selectedCount, not a fresh count of the flags.
            summary[0] = (context.getString(R.string.file, selectedCount));

            File file;
            for (ScreenshotItem item : items) {
                file = new File(folderPath + "/" + item.getName());
                if (item.isSelected()) {
                    // Sizes are summed in a long, so totals beyond int range are kept.
                    totalSize += file.length();
                }
            }

            summary[1] = AppUtils.formatSize(totalSize);
            summary[2] = folderPath;

            return summary;

        } catch (Exception e) {
            Log.e("error", "get files detail error");
        }

        return null;
    }

    /**
     * Inner non-static class, so its listeners use the adapter's items, folderPath and context
     * directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.image_view)
        ImageView imageView;
        @Bind(R.id.title_tv)
        TextView titleTV;
        @Bind(R.id.select_layout)
        FrameLayout selectLayout;
        @Bind(R.id.checkbox)
        AppCompatCheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            // Fills the four @Bind fields from the row view; they are null until this runs.
            ButterKnife.bind(this, view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // In select mode a tap flips the checkbox, whose listener then updates the
                        // item; otherwise the tapped file opens in the editor.
                        if (((ScreenshotsActivity) context).isSelectMode()) {
                            checkBox.setChecked(!checkBox.isChecked());
                        } else {
                            // getAdapterPosition gives the row's current index in items, which
                            // shifts after deletions.
                            openEditor(folderPath + "/" + items.get(getAdapterPosition()).getName());
                        }
                    } catch (Exception e) {
                        Log.e("error", "click error");
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (!(((ScreenshotsActivity) context).isSelectMode())) {
                            ((ScreenshotsActivity) context).enterSelectMode();
                        }
                    } catch (Exception e) {
                        Log.e("error", "long click error");
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    try {
                        // Stores the new state in the item at this holder's current position, then
                        // recounts so the activity's counter stays in step.
                        items.get(getAdapterPosition()).setSelected(checked);
                        updateSelectionState();
                    } catch (Exception e) {
                        Log.e("error", "checked change error");
                    }
                }
            });
        }

        private void openEditor(String path) {
            Intent intent = new Intent(context, EditActivity.class);
            // The file path is the only data passed to the editor; starting the activity is left
            // to ScreenshotsActivity.
            intent.putExtra(IntentKeys.EXTRA_PATH, path);
            ((ScreenshotsActivity) context).startEditActivity(intent);
        }
    }
}
