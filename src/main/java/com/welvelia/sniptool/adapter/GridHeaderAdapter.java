/*
 * Shows one directory's images in a RecyclerView grid with title rows mixed in. A FileItem whose
 * isHeader is true becomes a header row showing its name, and any other item becomes a Glide
 * thumbnail with a checkbox. getItemViewType picks the row type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder passes the position to the holder's bind method. Selection
 * and the FileActions operations read and change the checked flags of the shared files list,
 * joining dirPath and each name into a path. The context, cast to ScreenshotsActivity, decides
 * whether a tap toggles or opens the editor, and it receives the selection count.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;

import actions.FileActions;

import model.FileItem;

import utils.Constants;
import utils.FormatUtils;

public class GridHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FileActions {

    /**
     * Cast to ScreenshotsActivity for callbacks; if that cast fails, the catch blocks only log it.
     */
    private Context context;
    private String dirPath;
    /**
     * The caller's list, held by reference: headers and images in display order, with flags, names
     * and removals changed in place.
     */
    private ArrayList<FileItem> files;
    private boolean selectionMode = false;
    /**
     * Cached checked count, refreshed by updateSelectionCount, selectAll, changeMode and delete.
     */
    private int selectedCount = 0;

    public GridHeaderAdapter(Context context, ArrayList<FileItem> files, String dirPath) {
        this.context = context;
        this.files = files;
        this.dirPath = dirPath;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the header layout; every other type falls through to the grid item layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_list_header_item, parent, false);

            return new ViewHeaderHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_grid_item, parent, false);

        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHeaderHolder) {
            ((ViewHeaderHolder) holder).bindTitle(position);
        } else if (holder instanceof ViewItemHolder) {
            ((ViewItemHolder) holder).bindItem(position);
        }
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    // Headers use view type 0, images view type 1
    @Override
    public int getItemViewType(int position) {
        return files.get(position).isHeader() ? 0 : 1;
    }

    /**
     * Title row with no click, long-click or checkbox listeners, so a header can't be checked by
     * tapping.
     */
    class ViewHeaderHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.title_tv)
        TextView titleTV;

        ViewHeaderHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void bindTitle(int itemPos) {
            // For a header item, the name holds the title text rather than a file name.
            titleTV.setText(files.get(itemPos).getName());
        }
    }

    class ViewItemHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.image_view)
        ImageView imageView;
        @Bind(R.id.checkbox)
        AppCompatCheckBox checkBox;

        ViewItemHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this::onItemClick);
            itemView.setOnLongClickListener(this::onItemLongClick);
            checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
        }

        private void onItemClick(View view) {
            try {
                // The activity's mode decides: a tap either flips the checkbox, which reaches
                // onCheckedChanged, or opens the image in the editor.
                if (((ScreenshotsActivity) context).isSelectionMode()) {
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    // getAdapterPosition can return -1 (NO_POSITION) for a row no longer laid out;
                    // files.get then throws and the catch only logs it.
                    openEditor(dirPath + "/" + files.get(getAdapterPosition()).getName());
                }
            } catch (Exception e) {
                Log.e("error", "click error");
            }
        }

        private boolean onItemLongClick(View view) {
            try {
                if (!((ScreenshotsActivity) context).isSelectionMode()) {
                    ((ScreenshotsActivity) context).enterSelectionMode();
                }
            } catch (Exception e) {
                Log.e("error", "long click error");
            }

            // The long press is left unconsumed, so the view may still deliver a click on release.
            return false;
        }

        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // Stores the new state on this row's item, then recounts the full list.
                files.get(getAdapterPosition()).setChecked(isChecked);
                updateSelectionCount();
            } catch (Exception e) {
                Log.e("error", "checked change error");
            }
        }

        private void openEditor(String path) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra(Constants.KEY_IMAGE_PATH, path);
            ((ScreenshotsActivity) context).launchEdit(intent);
        }

        public void bindItem(int itemPos) {
            String imgPath = files.get(itemPos).getName();
            File file = new File(dirPath + "/" + imgPath);
            String url = Uri.fromFile(file).toString();
            // Decoding turns percent escapes back into characters, e.g. "%20" into a space, before
            // Glide loads the URL.
            url = Uri.decode(url);
            // The signature changes with the modification time, so edited images are reloaded
            RequestOptions options = new RequestOptions();
            // Key example: "dir/a.png-12345" for a file last modified at 12345 ms; a new time
            // gives a new key and a fresh load.
            options.signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(imageView);

            // Setting a different state on a recycled checkbox fires onCheckedChanged, which
            // recounts the selection.
            checkBox.setChecked(files.get(itemPos).isChecked());
            // Visibility follows this adapter's selectionMode, which changeMode flips before
            // rebinding every row.
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns whether the item at position is a header, not whether it is checked; a bad position
     * or a null list yields false through the catch.
     */
    public boolean isItemSelected(int position) {
        try {
            return files.get(position).isHeader();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts checked items and reports both the count and whether it matches the non-header total,
     * e.g. 3 checked of 3 images sets all-selected.
     */
    private void updateSelectionCount() {
        try {
            int count = 0;
            for (FileItem file : files) {
                if (file.isChecked()) {
                    count++;
                }
            }
            selectedCount = count;

            ((ScreenshotsActivity) context).setSelectedCount(selectedCount);
            ((ScreenshotsActivity) context).setAllSelected(selectedCount == countUnselected());
        } catch (Exception e) {
            Log.e("error", "compute error");
        }
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        try {
            ArrayList<String> pathList = new ArrayList<>();
            for (FileItem file : files) {
                if (file.isChecked()) {
                    pathList.add(dirPath + "/" + file.getName());
                }
            }

            return pathList;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }

        return null;
    }

    @Override
    public void rename(String name) {
        try {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).isChecked()) {
                    // Name without its extension
                    String fileName = files.get(i).getName();
                    // Removes the last dot and what follows it: "shot.png" gives "shot",
                    // "a.tar.gz" gives "a.tar", and "shot" stays "shot".
                    fileName = fileName.replaceFirst("[.][^.]+$", "");
                    // Renames only the first checked item. Unsafe characters are removed from the
                    // new name, which takes the place of the old base name before the extension.
                    String newName = name.replaceAll("[.\"'|*:?/<>\\\\]", "") + files.get(i).getName().substring(fileName.length());
                    File fromFile = new File(dirPath + "/" + files.get(i).getName());
                    File toFile = new File(dirPath + "/" + newName);
                    // It never replaces another file.
                    if ((toFile.equals(fromFile) || !toFile.exists()) && fromFile.renameTo(toFile)) {
                        // The item takes the new name only after renameTo succeeds, and rebinding
                        // that row gives Glide the new path.
                        files.get(i).setName(newName);
                        notifyItemChanged(i);
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_failed), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("error", "rename file error");
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public ArrayList<Uri> getSelectedUris() {
        try {
            ArrayList<Uri> uriList = new ArrayList<>();
            for (FileItem file : files) {
                if (file.isChecked()) {
                    uriList.add(Uri.fromFile(new File(dirPath + "/" + file.getName())));
                }
            }

            return uriList;
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }

        return null;
    }

    @Override
    public String[] getFileDetail() {
        try {
            String[] info = new String[4];
            for (FileItem file : files) {
                File fileInfo = new File(dirPath + "/" + file.getName());
                if (file.isChecked()) {
                    info[0] = file.getName();
                    info[1] = FormatUtils.formatSize(fileInfo.length());
                    info[2] = FormatUtils.formatDate(fileInfo.lastModified());
                    info[3] = dirPath;

                    return info;
                }
            }
        } catch (Exception e) {
            Log.e("error", "get file detail error");
        }

        return null;
    }

    @Override
    public String[] getFilesDetail() {
        try {
            String[] info = new String[3];
            // The count text uses the cached selectedCount rather than counting in the loop below.
            info[0] = context.getString(R.string.file, selectedCount);
            long size = 0;
            for (FileItem file : files) {
                File fileInfo = new File(dirPath + "/" + file.getName());
                if (file.isChecked()) {
                    // File.length is 0 for a missing file; e.g. checked files of 1024 and 2048
                    // bytes total 3072 before formatting.
                    size += fileInfo.length();
                }
            }
            info[1] = FormatUtils.formatSize(size);
            info[2] = dirPath;

            return info;
        } catch (Exception e) {
            Log.e("error", "get files detail error");
        }

        return null;
    }

    @Override
    public void delete() {
        try {
            // With a cached count of 0, nothing is deleted and a toast asks for at least one item.
            if (selectedCount > 0) {
                // Removes checked rows in place; decrementing i re-examines the index the next row
                // shifted into. A file that can't be deleted keeps its row, checked.
                int failed = 0;
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).isChecked()) {
                        String imgPath = dirPath + "/" + files.get(i).getName();
                        File file = new File(imgPath);
                        if (!file.delete()) {
                            failed++;
                            continue;
                        }
                        files.remove(i);
                        notifyItemRemoved(i);
                        notifyItemRangeChanged(i, files.size());
                        i = i - 1;
                    }
                }

                Toast.makeText(context, context.getString(failed == 0 ? R.string.toast_success : R.string.toast_failed), Toast.LENGTH_SHORT).show();
                // Only items that failed are still checked, so e.g. 3 checked with 1 failure
                // leaves a count of 1 and the failure toast.
                selectedCount = failed;
                ((ScreenshotsActivity) context).setSelectedCount(selectedCount);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("error", "delete error");
        }
    }

    @Override
    public String getFileName() {
        try {
            for (FileItem file : files) {
                if (file.isChecked()) {
                    String fileName = file.getName();
                    fileName = fileName.replaceFirst("[.][^.]+$", "");

                    return fileName;
                }
            }
        } catch (Exception e) {
            Log.e("error", "get file name error");
        }

        return "";
    }

    @Override
    public boolean changeMode() {
        try {
            if (selectionMode) {
                for (FileItem file : files) {
                    file.setChecked(false);
                }
            }
            selectedCount = 0;
            selectionMode = !selectionMode;
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("error", "change mode error");
        }

        return selectionMode;
    }

    /**
     * The select-all totals come from countUnselected(), so with headers present the count still
     * excludes them, and headers are never checked.
     */
    @Override
    public void selectAll(boolean isSelectAll) {
        try {
            // Acts only when the request changes the state: it selects when the count differs from
            // the image total and clears when it equals it. A false request with a partial
            // selection changes nothing and just reports the count.
            if (selectedCount != countUnselected() && isSelectAll) {
                for (FileItem file : files) {
                    file.setChecked(!file.isHeader());
                }
                // E.g. 2 headers and 5 images with 2 checked: all 5 images end up checked and the
                // count becomes 5.
                selectedCount = countUnselected();
                notifyItemRangeChanged(0, files.size());
            } else if (selectedCount == countUnselected() && !isSelectAll) {
                for (FileItem file : files) {
                    file.setChecked(false);
                }
                selectedCount = 0;
                notifyItemRangeChanged(0, files.size());
            }

            ((ScreenshotsActivity) context).setSelectedCount(selectedCount);
        } catch (Exception e) {
            Log.e("error", "select all error");
        }
    }

    /**
     * Counts non-header items whatever their checked state; this is the total that all-selected
     * and select-all compare against.
     */
    private int countUnselected() {
        int count = 0;
        for (FileItem file : files) {
            if (!file.isHeader()) {
                count++;
            }
        }

        return count;
    }
}
