/*
 * Lists a folder's screenshot files in a RecyclerView, with header rows and file rows mixed in one
 * shared items list, and carries out the actions on the selected files: paths, URIs, details,
 * rename and delete. Each ScreenshotItem holds its own selected flag, while the adapter keeps
 * selectionMode and a cached selectedCount. Checkbox changes flow through the item holder's
 * listener into updateSelectedCount, which pushes the count to the hosting activity. The context
 * is cast to ScreenshotsActivity throughout, so it must be one. Every file path is built as
 * folderPath + "/" + item name, and errors are caught and logged.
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

public class ListHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListActions {
    /**
     * Shared list of header and file rows; deleteSelected removes entries from it and
     * renameSelected changes names in place.
     */
    private ArrayList<ScreenshotItem> items;
    private Context context;
    /**
     * Joined as folderPath + "/" + name everywhere, so a trailing slash here would give a double
     * slash in each path.
     */
    private String folderPath;
    /**
     * Read by bindData to show or hide each row's checkbox layout; flipped only by
     * toggleSelectMode.
     */
    private boolean selectionMode = false;
    /**
     * Cached count of selected items; recomputed by updateSelectedCount, reset to 0 by
     * toggleSelectMode and selectAll(false), and set by deleteSelected to the files it could not
     * delete.
     */
    private int selectedCount = 0;

    public ListHeaderAdapter(Context context, ArrayList<ScreenshotItem> items, String folderPath) {
        this.context = context;
        this.items = items;
        this.folderPath = folderPath;
    }

    /**
     * Recounts selected flags over the whole list, caches the result and reports it to the
     * activity, then ticks the select-all box only when the count equals the number of file rows,
     * header rows left out.
     */
    private void updateSelectedCount() {
        try {
            int selectedCount = 0;
            int headers = 0;
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    selectedCount++;
                }
                if (item.isHeader()) headers++;
            }
            this.selectedCount = selectedCount;
            ((ScreenshotsActivity) context).updateSelectedCount(this.selectedCount);
            // An empty list gives 0 == 0, so the select-all box is ticked even though nothing is
            // selected.
            if (selectedCount == items.size() - headers) ((ScreenshotsActivity) context).setSelectAllChecked(true);
            else ((ScreenshotsActivity) context).setSelectAllChecked(false);
        }
        catch (Exception e) {
            Log.e("error", "compute error");
        }
    }

    @Override
    public boolean toggleSelectMode() {
        try {
            if (selectionMode) {
                for (ScreenshotItem item : items) item.setSelected(false);
            }
            selectedCount = 0;
            selectionMode = !selectionMode;
            notifyDataSetChanged();
        }
        catch (Exception e) {
            Log.e("error", "change mode error");
        }
        return selectionMode;
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selectedPaths = new ArrayList<>();
        try {
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    selectedPaths.add(folderPath + "/" + item.getName());
                }
            }
            return selectedPaths;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
            return null;
        }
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
        return "";
    }

    @Override
    public void renameSelected(String newName) {
        try {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    String oldName = items.get(i).getName();
                    String oldBaseName = oldName.replaceFirst("[.][^.]+$", "");
                    // keep the extension, drop characters not allowed in file names
                    newName = newName.replaceAll("[.\"'|*:?/<>\\\\]", "") + oldName.substring(oldBaseName.length());
                    File from = new File(folderPath + "/" + oldName);
                    File to = new File(folderPath + "/" + newName);
                    // The list entry takes the new name only when the rename on disk succeeds; it
                    // never replaces another file.
                    if((to.equals(from) || !to.exists()) && from.renameTo(to)) {
                        items.get(i).setName(newName);
                        notifyItemChanged(i);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.toast_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("error", "rename file error");
        }
    }

    @Override
    public void selectAll(boolean check) {
        try {
            // header rows are never selected
            int files = 0;
            for (ScreenshotItem item : items) if (!item.isHeader()) files++;
            if (selectedCount != files && check) {
                for (ScreenshotItem item : items) {
                    item.setSelected(!item.isHeader());
                }
                notifyItemRangeChanged(0, items.size());
            } else if (selectedCount == files && !check) {
                for (ScreenshotItem item : items) {
                    item.setSelected(false);
                }
                selectedCount = 0;
                notifyItemRangeChanged(0, items.size());
            }
        } catch (Exception e) {
            Log.e("error", "select all error");
        }
    }

    @Override
    public String[] getSelectedDetails() {
        try {
            String[] details = new String[4];
            for (ScreenshotItem item : items) {
                File file = new File(folderPath + "/" + item.getName());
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
        return null;
    }

    @Override
    public String[] getSelectionSummary() {
        try {
            String[] summary = new String[3];
            summary[0] = context.getString(R.string.file, selectedCount);
            long length = 0;
            for (ScreenshotItem item : items) {
                File file = new File(folderPath + "/" + item.getName());
                if (item.isSelected()) {
                    length += file.length();
                }
            }
            summary[1] = AppUtils.formatSize(length);
            summary[2] = folderPath;
            return summary;
        } catch (Exception e) {
            Log.e("error", "get files detail error");
            return null;
        }
    }

    @Override
    public ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> selectedUris = new ArrayList<>();
        try {
            for (ScreenshotItem item : items) {
                if (item.isSelected()) {
                    selectedUris.add(Uri.fromFile(new File(folderPath + "/" + item.getName())));
                }
            }
            return selectedUris;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
            return null;
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public void deleteSelected() {
        try {
            if (selectedCount > 0) {
                // a file that can't be deleted keeps its row, selected
                int failed = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        File file = new File(folderPath + "/" + items.get(i).getName());
                        if (!file.delete()) {
                            failed++;
                            continue;
                        }
                        items.remove(i);
                        notifyItemRemoved(i);
                        notifyItemRangeChanged(i, items.size());
                        // the next item has moved into this index
                        i--;
                    }
                }
                Toast.makeText(context, context.getString(failed == 0 ? R.string.toast_success : R.string.toast_failed), Toast.LENGTH_SHORT).show();
                selectedCount = failed;
                ((ScreenshotsActivity) context).updateSelectedCount(failed);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("error", "delete error");
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(items.get(position).isHeader())
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_header_item, parent, false);
            return new ViewHeaderHolder(headerView);
        }
        else  {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false);
            return new ViewItemHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHeaderHolder) {
            ((ViewHeaderHolder) holder).bindData(position);
        }
        else if(holder instanceof ViewItemHolder) {
            ((ViewItemHolder) holder).bindData(position);
        }
    }

    @Override
    public int getItemCount() {
        if(items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * File row: a tap toggles the checkbox in selection mode or opens the editor otherwise, a long
     * press starts selection mode, and a checkbox change writes the item's flag and recounts.
     */
    class ViewItemHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.image_view)
        ImageView imageView;

        @Bind(R.id.title_tv)
        TextView titleTV;

        @Bind(R.id.select_layout)
        FrameLayout selectLayout;

        @Bind(R.id.checkbox)
        AppCompatCheckBox checkBox;

        ViewItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (((ScreenshotsActivity) context).isSelectMode()) {
                            // Flipping the box fires the checked-change listener below, so taps
                            // and direct checkbox presses update selection through the same path.
                            checkBox.setChecked(!checkBox.isChecked());
                        } else {
                            openEditor(folderPath + "/" + items.get(getAdapterPosition()).getName());
                        }
                    }
                    catch (Exception e) {
                        Log.e("error", "click error");
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (!((ScreenshotsActivity) context).isSelectMode())
                            ((ScreenshotsActivity) context).enterSelectMode();
                    }
                    catch (Exception e) {
                        Log.e("error", "long click error");
                    }
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Also runs when bindData's setChecked changes a recycled box's state.
                        items.get(getAdapterPosition()).setSelected(isChecked);
                        updateSelectedCount();
                    }
                    catch (Exception e) {
                        Log.e("error", "checked change error");
                    }
                }
            });
        }

        /**
         * Passes the full path under EXTRA_PATH and launches through the activity rather than
         * starting it directly.
         */
        private void openEditor(String path) {
            Intent i = new Intent(context, EditActivity.class);
            i.putExtra(IntentKeys.EXTRA_PATH, path);
            ((ScreenshotsActivity)context).startEditActivity(i);
        }

        public void bindData(int position) {
            String fileName = items.get(position).getName();
            File file = new File(folderPath + "/" + fileName);
            Uri imageUri = Uri.fromFile(file);
            // Uri.decode turns escapes such as %20 back into plain characters, so the string
            // passed on holds the raw path.
            String url = Uri.decode(imageUri.toString());
            RequestOptions options = new RequestOptions();
            // path and modification time as signature, so a changed file is reloaded
            options = options.signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
            Glide.with(context).load(url).apply(options).into(imageView);

            titleTV.setText(fileName);
            checkBox.setChecked(items.get(position).isSelected());
            // Uses the adapter's own mode flag, which is why toggleSelectMode rebinds every row
            // after flipping it.
            if (selectionMode)
                selectLayout.setVisibility(View.VISIBLE);
            else {
                selectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header row: shows the item's name as its title and has no click handling.
     */
    class ViewHeaderHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.title_tv)
        TextView titleTV;

        ViewHeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindData(int position) {
            titleTV.setText(items.get(position).getName());
        }
    }
}
