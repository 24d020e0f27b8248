/*
 * Backs a RecyclerView of screenshot files in one folder, mixing title rows with file rows that
 * show a thumbnail, name, size, date and a selection checkbox. Each row is a ScreenshotItem in a
 * shared list whose selected flags drive the bulk actions: rename, delete, URIs, paths and detail
 * summaries, with each file located as folderPath plus "/" plus the item name. The hosting context
 * must be a ScreenshotsActivity, which the adapter calls back with the selected count and
 * select-all state, and asks whether selection mode is on. Checkbox changes write the flag into
 * the item and recompute the count, so toggleSelectMode and selectAll rely on rebinding to
 * keep that count in step.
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

public class DetailListHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListActions{
    /**
     * The caller's list is held as given, so removals in deleteSelected and renames change it for
     * the caller too.
     */
    private ArrayList<ScreenshotItem> items;
    private Context context;
    /**
     * Controls whether file rows show their checkbox layout; read in bindData and flipped only by
     * toggleSelectMode.
     */
    private boolean selectionMode = false;
    private String folderPath;
    /**
     * Cached number of selected items, recomputed by updateSelectionCount, zeroed directly by
     * clear-all and mode changes and set by delete to the files it could not delete;
     * getSelectedCount and the select-all and delete checks read this cache rather than counting.
     */
    private int selectedCount = 0;

    public DetailListHeaderAdapter(Context context, ArrayList<ScreenshotItem> items, String folderPath) {
        this.context = context;
        this.items = items;
        this.folderPath = folderPath;
    }

    /**
     * Counts selected items across the whole list, stores the result and pushes it to the
     * activity, ticking select-all only when the count equals the number of file rows; any
     * failure, including a context that is not a ScreenshotsActivity, is only logged.
     */
    private void updateSelectionCount(){
        try{
            int count = 0;
            int headers = 0;
            for(ScreenshotItem item: this.items){
                if(item.isSelected())
                    ++count;
                if(item.isHeader())
                    ++headers;
            }
            selectedCount = count;
            ((ScreenshotsActivity)context).updateSelectedCount(selectedCount);
            if(this.selectedCount == this.items.size() - headers)
                ((ScreenshotsActivity)context).setSelectAllChecked(true);
            else
                ((ScreenshotsActivity)context).setSelectAllChecked(false);
        }catch (Exception e){
            Log.e("error","compute error");
        }
    }

    @Override
    public String getFirstSelectedName(){
        String name = "";
        try{
            for(ScreenshotItem item: this.items){
                if(item.isSelected()){
                    // The regex strips the last dot and what follows, so "a.b.png" gives "a.b" and
                    // a name with no dot is returned whole; only the first selected item is used,
                    // and "" comes back when none is selected.
                    name =  item.getName().replaceFirst("[.][^.]+$", "");
                    break;
                }
            }
        }catch (Exception e){
            Log.e("error","get file name error");
        }
        return name;
    }

    @Override
    public void renameSelected(String value){
        try {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).isSelected()) {
                    String nameWithoutExt = this.items.get(i).getName().replaceFirst("[.][^.]+$", "");
                    // Removes dots, quotes, pipes, asterisks, colons, question marks, slashes,
                    // angle brackets and backslashes, so "my.shot" becomes "myshot" and the typed
                    // value cannot add an extension or a directory.
                    String newName = value.replaceAll("[.\"'|*:?/<>\\\\]","");
                    // Puts the cleaned name before the old extension: "img.png" renamed to "new"
                    // becomes "new.png".
                    newName = newName + this.items.get(i).getName().substring(nameWithoutExt.length());
                    File oldFile = new File(this.folderPath + "/" + this.items.get(i).getName());
                    File newFile =new File(this.folderPath + "/" + newName);
                    // The list entry and its row change only when the file system rename succeeds,
                    // and another file of the new name is never replaced.
                    boolean success = (newFile.equals(oldFile) || !newFile.exists()) && oldFile.renameTo(newFile);
                    if(success){
                        this.items.get(i).setName(newName);
                        notifyItemChanged(i);
                    }
                    else
                        Toast.makeText(this.context, context.getString(R.string.toast_failed), Toast.LENGTH_SHORT).show();
                    // Only the first selected item is renamed.
                    break;
                }
            }
        }catch (Exception e){
            Log.e("error","rename file error");
        }
    }

    @Override
    public void selectAll(boolean state){
        try{
            // Selecting all runs only when not every file is already selected, and clearing only
            // when every file is; title rows are never selected. Rebinding calls setChecked on
            // visible checkboxes, whose listener recomputes the count, so the select branch leaves
            // selectedCount to that path while the clear branch zeroes it at once.
            int files = 0;
            for(ScreenshotItem item: this.items)
                if(!item.isHeader())
                    ++files;
            if(this.selectedCount != files && state){
                for(ScreenshotItem item: this.items)
                    item.setSelected(!item.isHeader());
                notifyItemRangeChanged(0, this.items.size());
            }
            else if(this.selectedCount == files && !state){
                for(ScreenshotItem item: this.items)
                    item.setSelected(false);
                this.selectedCount = 0;
                notifyItemRangeChanged(0, this.items.size());
            }

        }catch (Exception e){
            Log.e("error","select all error");
        }
    }

    @Override
    public int getSelectedCount(){
        return this.selectedCount;
    }

    @Override
    public int getItemViewType(int position){
        // Header rows get view type 0 and the title layout; all other rows get type 1 and the file
        // layout.
        if(this.items.get(position).isHeader())
            return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_header_item, parent, false);
            return new ViewHeaderHolder(view);
        }
        else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_detail_list_item, parent, false);
            return new ViewItemHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class rather than the view type; both holders read their row
        // from items by position.
        if(holder instanceof ViewHeaderHolder)
            ((ViewHeaderHolder)holder).bindData(position);
        else if(holder instanceof ViewItemHolder)
            ((ViewItemHolder)holder).bindData(position);
    }


    @Override
    public ArrayList<Uri> getSelectedUris(){
        ArrayList<Uri> uris = new ArrayList<>();
        try{
            for(ScreenshotItem item: this.items){
                if(item.isSelected())
                    uris.add(Uri.fromFile(new File(this.folderPath + "/" + item.getName())));
            }
        }catch (Exception e){
            Log.e("error","get file detail error");
            return null;
        }
        return uris;
    }

    @Override
    public String[] getSelectedDetails(){
        try{
            // Holds name, formatted size, formatted modified date and folder path for the first
            // selected item; null comes back when nothing is selected or reading fails.
            String[] result = new String[4];
            for(ScreenshotItem item: this.items){
                File file = new File(this.folderPath + "/" + item.getName());
                if(item.isSelected()){
                    result[0] = item.getName();
                    result[1] = AppUtils.formatSize(file.length());
                    result[2] = AppUtils.formatDate(file.lastModified());
                    result[3] = this.folderPath;
                    return  result;
                }
            }
        }catch (Exception e){
            Log.e("error","get file detail error");
        }
        return null;
    }

    @Override
    public String[] getSelectionSummary(){
        try{
            // Holds the count text from the file string resource, the summed size of the selected
            // files and the folder path; two selected files of 100 and 250 bytes pass 350 to
            // formatSize.
            String[] result = new String[3];
            result[0] = context.getString(R.string.file, this.selectedCount);
            long size = 0;
            for(ScreenshotItem item: this.items){
                File file = new File(this.folderPath + "/" + item.getName());
                if(item.isSelected())
                    size += file.length();
            }
            result[1] = AppUtils.formatSize(size);
            result[2] = this.folderPath;
            return  result;
        }catch (Exception e){
            Log.e("error","get files detail error");
        }
        return null;
    }



    @Override
    public void deleteSelected(){
        try{
            // selectedCount gates the work, so it must be current before delete is called.
            if(this.selectedCount>0){
                // A file that can't be deleted keeps its row, selected.
                int failed = 0;
                for(int i = 0; i<this.items.size(); i++){
                    if(this.items.get(i).isSelected()){
                        if(!new File(this.folderPath + "/" + this.items.get(i).getName()).delete()){
                            ++failed;
                            continue;
                        }
                        // Removing shifts the next item into index i, so --i makes the loop test
                        // that index again; with rows 2 and 3 selected, row 2 goes, the old row 3
                        // becomes 2 and is checked on the next pass.
                        this.items.remove(i);
                        notifyItemRemoved(i);
                        // Rebinds from i to the end because each holder looks its data up by
                        // position, which has just shifted.
                        notifyItemRangeChanged(i, this.items.size());
                        --i;
                    }
                }

                Toast.makeText(this.context, context.getString(failed == 0 ? R.string.toast_success : R.string.toast_failed), Toast.LENGTH_SHORT).show();
                this.selectedCount = failed;
                ((ScreenshotsActivity)context).updateSelectedCount(selectedCount);
            }else
                Toast.makeText(this.context, context.getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Log.e("error","delete error");
        }
    }

    @Override
    public ArrayList<String> getSelectedPaths(){
        ArrayList<String> paths = new ArrayList<>();
        try{
            for(ScreenshotItem item: this.items){
                if(item.isSelected())
                    paths.add(this.folderPath + "/" + item.getName());
            }
        }catch (Exception e){
            Log.e("error","get file detail error");
            return null;
        }
        return paths;
    }

    @Override
    public boolean toggleSelectMode(){
        try {
            // if mode is selection -> reset before changing
            if (this.selectionMode) {
                for (ScreenshotItem item : this.items)
                    item.setSelected(false);
            }
            this.selectedCount = 0;
            this.selectionMode = !this.selectionMode;
            // A full rebind is needed because every file row must show or hide its checkbox
            // layout, and it also syncs each checkbox to its item's flag.
            notifyDataSetChanged();
        }catch (Exception e){
            Log.e("error","change mode error");
        }
        return  this.selectionMode;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return this.items != null ? this.items.size() : 0;
    }

    class ViewHeaderHolder extends RecyclerView.ViewHolder{
        @Bind(R.id.title_tv) TextView titleTV;
        ViewHeaderHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
        public void bindData(int position) {
            this.titleTV.setText(items.get(position).getName());
        }
    }


    /**
     * Listeners are attached once here and find their item through getAdapterPosition at event
     * time, since the holder is reused for other positions.
     */
    class ViewItemHolder extends RecyclerView.ViewHolder{
        @Bind(R.id.image_view) ImageView imageView;
        @Bind(R.id.title_tv) TextView titleTV;
        @Bind(R.id.select_layout) FrameLayout selectLayout;
        @Bind(R.id.checkbox) AppCompatCheckBox checkBox;
        @Bind(R.id.size_tv) TextView sizeTV;
        @Bind(R.id.date_tv) TextView dateTV;
        ViewItemHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // In selection mode a tap flips the checkbox, which goes through the
                        // checked-change listener below rather than editing the item directly;
                        // otherwise it opens the editor on the file.
                        if (((ScreenshotsActivity) context).isSelectMode())
                            checkBox.setChecked(!checkBox.isChecked());
                        else
                            openEditor(folderPath + "/" + items.get(getAdapterPosition()).getName());
                    }catch (Exception e){
                        Log.e("error","click error");
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (!((ScreenshotsActivity) context).isSelectMode())
                            ((ScreenshotsActivity) context).enterSelectMode();
                    }catch (Exception e){
                        Log.e("error","long click error");
                    }
                    // Returning false leaves the long press unconsumed, so the view can still
                    // deliver its normal click on release.
                    return false;
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    try {
                        // Fires for user taps and for setChecked calls in bindData whose value
                        // differs from the box's state, so rebinding also refreshes the count.
                        items.get(getAdapterPosition()).setSelected(state);
                        updateSelectionCount();
                    }catch (Exception e){
                        Log.e("error","checked change error");
                    }
                }
            });
        }

        /**
         * Passes the image path under EXTRA_PATH and leaves starting the activity to startEditActivity.
         */
        private void openEditor(String path){
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra(IntentKeys.EXTRA_PATH, path);
            ((ScreenshotsActivity)context).startEditActivity(intent);
        }

        public void bindData(int position) {
            String name = items.get(position).getName();
            File file = new File(folderPath + "/" + name);
            // Uri.decode turns percent-escapes such as %20 back into plain characters before Glide
            // loads the string.
            String uri = Uri.decode(Uri.fromFile(file).toString());
            RequestOptions options = new RequestOptions()
                    .signature(new ObjectKey(file.getPath() + "-" + file.lastModified()));
            Glide.with(context)
                    .load(uri)
                    .apply(options)
                    .into(this.imageView);

            this.titleTV.setText(name);
            this.sizeTV.setText(AppUtils.formatSize(file.length()));
            this.dateTV.setText(AppUtils.formatDate(file.lastModified()));
            // Restores the box from the item, since a recycled holder still shows the previous
            // row's state; a change here triggers the listener, which writes the same flag back
            // and recomputes the count.
            this.checkBox.setChecked(items.get(position).isSelected());
            this.selectLayout.setVisibility((selectionMode) ? View.VISIBLE : View.GONE);
        }
    }
}
