/*
 * Shows the screenshot files of one folder in a RecyclerView list and carries out selection
 * actions on them for a ScreenshotsActivity. The context must be that activity, since it is cast
 * to that type throughout. Each ScreenshotItem's checked flag is the selection, and selectedCount
 * caches how many are checked; updateSelectionCount recomputes it whenever a row's checkbox
 * changes. Clicking a row toggles its checkbox in select mode or opens EditActivity otherwise, and
 * a long click asks the activity to enter select mode. The ListActions methods read or change the
 * checked items, building each path as folderPath + "/" + name.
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

public class DetailListAdapter extends RecyclerView.Adapter<DetailListAdapter.ViewHolder> implements ListActions {

    /**
     * Whether rows show their checkbox layout; only toggleSelectMode flips it.
     */
    private boolean inSelectMode = false;
    /**
     * Cached number of checked items. updateSelectionCount sets it, selectAll and toggleSelectMode
     * reset it to 0, and deleteSelected sets it to the files it could not delete.
     */
    private int selectedCount = 0;
    private Context context;
    private ArrayList<ScreenshotItem> items;
    private String folderPath;

    public DetailListAdapter(Context context, ArrayList<ScreenshotItem> items, String folderPath) {
        this.context = context;
        this.items = items;
        this.folderPath = folderPath;
    }

    /**
     * Counts checked items from scratch and reports the count to the activity. The activity's
     * select-all box is ticked only when every item is checked, so an empty list (0 == 0) also
     * reads as all selected.
     */
    private void updateSelectionCount() {
        try {
            int i = 0;
            for (ScreenshotItem n : items) if (n.isSelected()) i++;
            selectedCount = i;
            ((ScreenshotsActivity) context).updateSelectedCount(selectedCount);
            if (selectedCount == items.size()) ((ScreenshotsActivity) context).setSelectAllChecked(true);
            else ((ScreenshotsActivity) context).setSelectAllChecked(false);
        } catch (Exception e) {
            Log.e("error", "compute error");
        }
    }

    /**
     * Returns the first checked name without its last extension, so "shot.v2.png" gives "shot.v2".
     * A name with no dot is returned whole, and "" is returned when nothing is checked.
     */
    @Override
    public String getFirstSelectedName() {
        try {
            for (ScreenshotItem n : items) if (n.isSelected()) return n.getName().replaceFirst("[.][^.]+$", "");
        } catch (Exception e) {
            Log.e("error", "get file name error");
        }
        return "";
    }

    /**
     * The Glide signature joins path and lastModified, so a file changed in place, for example by
     * an edit or a rename, gets a new cache key rather than the old cached image.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = items.get(position).getName();
        File file = new File(folderPath + "/" + name);
        String imageUri = Uri.decode(Uri.fromFile(file).toString());
        RequestOptions options = new RequestOptions().signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
        Glide.with(context).load(imageUri).apply(options).into(holder.imageView);
        holder.titleTV.setText(name);
        holder.sizeTV.setText(AppUtils.formatSize(file.length()));
        holder.dateTV.setText(AppUtils.formatDate(file.lastModified()));
        holder.checkBox.setChecked(items.get(position).isSelected());
        holder.selectLayout.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Renames only the first checked item, then stops. The new name loses any of . " ' | * : ? / <
     * > and backslash, and takes the place of the old base name before the extension, so
     * "shot.png" renamed to "pic" becomes "pic.png". The item's name is updated only if no other
     * file has the new name and renameTo succeeds.
     */
    @Override
    public void renameSelected(String newName) {
        try {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    String oldName = items.get(i).getName().replaceFirst("[.][^.]+$", "");
                    String newFileName = newName.replaceAll("[.\"'|*:?/<>\\\\]", "") + items.get(i).getName().substring(oldName.length());
                    File file = new File(folderPath + "/" + items.get(i).getName());
                    File newFile = new File(folderPath + "/" + newFileName);
                    if ((newFile.equals(file) || !newFile.exists()) && file.renameTo(newFile)) {
                        items.get(i).setName(newFileName);
                        notifyItemChanged(i);
                    }
                    else{
                        Toast.makeText(context, context.getString(R.string.toast_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("error", "rename file error");
        }
    }

    /**
     * Acts only on a real change. selected=true checks all unless all are already checked, and
     * selected=false unchecks all only when every item is checked; any other call does nothing.
     */
    @Override
    public void selectAll(boolean selected) {
        try {
            if (selectedCount != items.size() && selected) {
                for (ScreenshotItem n : items) n.setSelected(true);
                notifyItemRangeChanged(0, items.size());
            } else if (selectedCount == items.size() && !selected) {
                for (ScreenshotItem n : items) n.setSelected(false);
                selectedCount = 0;
                notifyItemRangeChanged(0, items.size());
            }
        } catch (Exception e) {
            Log.e("error", "select all error");
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_detail_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (ScreenshotItem n : items) {
                if (n.isSelected()) {
                    Uri uri = Uri.fromFile(new File(folderPath + "/" + n.getName()));
                    uris.add(uri);
                }
            }
            return uris;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }
        return null;
    }

    /**
     * Returns the name, formatted size, formatted date and folder of the first checked item, or
     * null when nothing is checked.
     */
    @Override
    public String[] getSelectedDetails() {
        try {
            String[] details = new String[4];
            for (ScreenshotItem n : items) {
                File file = new File(folderPath + "/" + n.getName());
                if (n.isSelected()) {
                    details[0] = n.getName();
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

    /**
     * info[0] is the count text from selectedCount, info[1] the summed byte length of the checked
     * files (File.length gives 0 for a missing file), and info[2] the folder.
     */
    @Override
    public String[] getSelectionSummary() {
        try {
            String[] info = new String[3];
            info[0] = context.getString(R.string.file, selectedCount);
            long size = 0;
            for (ScreenshotItem n : items) {
                File file = new File(folderPath + "/" + n.getName());
                if (n.isSelected()) size += file.length();
            }
            info[1] = AppUtils.formatSize(size);
            info[2] = folderPath;
            return info;
        } catch (Exception e) {
            Log.e("error", "get files detail error");
        }
        return null;
    }

    @Override
    public void deleteSelected() {
        try {
            if (selectedCount > 0) {
                int failed = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        File f = new File(folderPath + "/" + items.get(i).getName());
                        // The list entry is removed only when the file is deleted; else it stays
                        // selected.
                        if (!f.delete()) {
                            failed++;
                            continue;
                        }
                        items.remove(i);
                        notifyItemRemoved(i);
                        notifyItemRangeChanged(i, items.size());
                        // After a removal the next item has moved into index i, so i is stepped
                        // back to check it too. Example: [A checked, B checked, C] removes A at 0;
                        // B moves to 0, i goes to -1 and then back to 0, and B is removed next.
                        i--;
                    }
                }
                Toast.makeText(context, context.getString(failed == 0 ? R.string.toast_success : R.string.toast_failed), Toast.LENGTH_SHORT).show();
                // The count of what stays selected is reported to the activity only after the loop.
                selectedCount = failed;
                ((ScreenshotsActivity) context).updateSelectedCount(selectedCount);
            } else Toast.makeText(context, context.getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("error", "delete error");
        }
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selectedItems = new ArrayList<>();
        try {
            for (ScreenshotItem n : items) {
                if (n.isSelected()) selectedItems.add(folderPath + "/" + n.getName());
            }
            return selectedItems;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }
        return null;
    }

    /**
     * Leaving select mode unchecks every item, while entering it keeps the current flags. The
     * count is zeroed in both directions, and every row is rebound so its checkbox layout shows or
     * hides. Returns the new mode.
     */
    @Override
    public boolean toggleSelectMode() {
        try {
            if (inSelectMode) {
                for (ScreenshotItem n : items) n.setSelected(false);
            }
            selectedCount = 0;
            inSelectMode = !inSelectMode;
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("error", "change mode error");
        }
        return inSelectMode;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Fields are filled through ButterKnife.bind by DetailListAdapter$ViewHolder$$ViewBinder.
     * Listeners are attached once per holder and act on whichever item the holder shows when the
     * event fires.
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
        @Bind(R.id.size_tv)
        TextView sizeTV;
        @Bind(R.id.date_tv)
        TextView dateTV;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // In select mode the click only flips the checkbox; the checked-change
                        // listener then records the flag and recounts.
                        if (((ScreenshotsActivity) context).isSelectMode())
                            checkBox.setChecked(!checkBox.isChecked());
                        else openEditor(folderPath + "/" + items.get(getAdapterPosition()).getName());
                    } catch (Exception e) {
                        Log.e("error", "click error");
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (!((ScreenshotsActivity) context).isSelectMode())
                            ((ScreenshotsActivity) context).enterSelectMode();
                    } catch (Exception e) {
                        Log.e("error", "long click error");
                    }
                    // Returns false, so the long click is not reported as consumed.
                    return false;
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    try {
                        // Writes the new state into the item, then recounts the whole list.
                        items.get(getAdapterPosition()).setSelected(checked);
                        updateSelectionCount();
                    } catch (Exception e) {
                        Log.e("error", "checked change error");
                    }
                }
            });
        }

        /**
         * Passes the file path to EditActivity, and leaves the launch to the activity's
         * startEditActivity.
         */
        private void openEditor(String path) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra(IntentKeys.EXTRA_PATH, path);
            ((ScreenshotsActivity) context).startEditActivity(intent);
        }

    }

}
