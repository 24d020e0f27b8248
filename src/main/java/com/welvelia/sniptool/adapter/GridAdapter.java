/*
 * Shows one directory's images as a RecyclerView grid, with Glide loading each thumbnail. It
 * carries out the FileActions operations (rename, delete, details, path and URI lists) on the
 * items whose checked flag is set, and builds each path from dirPath, a slash and the FileItem's
 * name. Selection state is split between two places. The adapter's selectionMode only shows or
 * hides checkboxes. The context, cast to ScreenshotsActivity, decides what a tap does and receives
 * the selected count and the all-selected flag.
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

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> implements FileActions {

    /**
     * Also cast to ScreenshotsActivity for every callback; with another context those casts throw
     * ClassCastException, which the surrounding catch blocks only log.
     */
    private Context context;
    private String dirPath;
    /**
     * Held by reference, so flag changes, renames and removals made here are seen by the caller's
     * list too.
     */
    private ArrayList<FileItem> files;
    private boolean selectionMode = false;
    /**
     * Cached number of checked items: recounted after each checkbox change, zeroed by changeMode,
     * set by selectAll, and set to the failure count by delete.
     */
    private int selectedCount = 0;

    public GridAdapter(Context context, ArrayList<FileItem> files, String dirPath) {
        this.context = context;
        this.files = files;
        this.dirPath = dirPath;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_grid_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String imgPath = files.get(position).getName();
        File file = new File(dirPath + "/" + imgPath);
        String url = Uri.fromFile(file).toString();
        url = Uri.decode(url);
        // The signature changes with the modification time, so edited images are reloaded
        RequestOptions options = new RequestOptions();
        options.signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(holder.imageView);

        // If a recycled checkbox held the other state, this fires onCheckedChanged, which writes
        // the flag back and recounts the selection.
        holder.checkBox.setChecked(files.get(position).isChecked());
        // changeMode rebinds every row through notifyDataSetChanged, so toggling the mode shows or
        // hides all checkboxes here.
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    /**
     * One grid cell; its constructor binds the views and attaches the listeners that route taps
     * either to selection or to the editor.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.image_view)
        ImageView imageView;
        @Bind(R.id.checkbox)
        AppCompatCheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);

            // Must run before the listeners are set, because checkBox stays null until ButterKnife
            // fills it.
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this::onItemClick);
            itemView.setOnLongClickListener(this::onItemLongClick);
            checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
        }

        private void onItemClick(View view) {
            try {
                // In selection mode a tap flips the checkbox, and the resulting onCheckedChanged
                // updates the item and the count; otherwise the image opens in the editor.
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

            // Returning false leaves the long press unconsumed, so the view may still report a
            // click when the press is released.
            return false;
        }

        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // Writes the state to this row's item, then recounts the whole list instead of
                // adding or subtracting one.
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
    }

    /**
     * Counts checked items and reports both the count and whether it equals the non-header total,
     * e.g. 4 checked of 4 images sets all-selected to true.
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
            // Only the first checked item is renamed; the method returns after it whether or not
            // the rename worked.
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).isChecked()) {
                    // Name without its extension
                    String fileName = files.get(i).getName();
                    // Strips the last dot and what follows it, e.g. "shot.png" becomes "shot" and
                    // "a.tar.gz" becomes "a.tar"; a name with no dot is unchanged.
                    fileName = fileName.replaceFirst("[.][^.]+$", "");
                    // The new base name takes the place of the old one before the extension.
                    String newName = name.replaceAll("[.\"'|*:?/<>\\\\]", "") + files.get(i).getName().substring(fileName.length());
                    File fromFile = new File(dirPath + "/" + files.get(i).getName());
                    File toFile = new File(dirPath + "/" + newName);
                    // It never replaces another file.
                    if ((toFile.equals(fromFile) || !toFile.exists()) && fromFile.renameTo(toFile)) {
                        // The stored name changes only after renameTo succeeds, and rebinding that
                        // one row gives Glide the new path.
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
            // The count text uses the cached selectedCount, not the loop below.
            info[0] = context.getString(R.string.file, selectedCount);
            long size = 0;
            for (FileItem file : files) {
                File fileInfo = new File(dirPath + "/" + file.getName());
                if (file.isChecked()) {
                    // File.length gives 0 for a missing file; e.g. checked files of 1024 and 2048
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
            // Relies on the cached count; with 0, nothing is deleted and a toast asks for at least
            // one item.
            if (selectedCount > 0) {
                // a file that can't be deleted keeps its item, checked
                int failed = 0;
                // A removal shifts later items down one index, so i is stepped back to revisit
                // that index; e.g. with items at 2 and 3 checked, the second is read again at
                // index 2.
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
                // Only failed items stay checked, so their number becomes the selection count;
                // e.g. 3 checked with 1 failure leaves a count of 1 and the failure toast.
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

    @Override
    public void selectAll(boolean isSelectAll) {
        try {
            if (selectedCount != countUnselected() && isSelectAll) {
                for (FileItem file : files) {
                    file.setChecked(true);
                }
                // The count is set to the non-header total, e.g. 5 for 5 images.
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
     * Counts items that are not headers, whatever their checked flag; the selection totals are
     * compared with this number.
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
