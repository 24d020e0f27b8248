/*
 * Lists the image files of the storage folder, newest first, through one of the four ListActions
 * adapters; the options menu steps to the next of them. A long press enters select mode, which
 * shows a bar whose controls hand the selection to the adapter: select all, rename, share,
 * details and delete. Back leaves select mode before it leaves the screen.
 */
package com.welvelia.sniptool;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvelia.sniptool.adapter.DetailListAdapter;
import com.welvelia.sniptool.adapter.DetailListHeaderAdapter;
import com.welvelia.sniptool.adapter.ListActions;
import com.welvelia.sniptool.adapter.ListAdapter;
import com.welvelia.sniptool.adapter.ListHeaderAdapter;
import com.welvelia.sniptool.model.ScreenshotItem;
import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ScreenshotsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View selectBar;
    private TextView selectedCountTV;
    private CheckBox selectAllCB;
    /**
     * Replaced by every showList call; selectMode only mirrors what this adapter returned from its
     * last toggleSelectMode, so the two must be changed together.
     */
    private ListActions adapter;
    private String folderPath;
    private boolean selectMode = false;
    /**
     * 0 list, 1 detail list, 2 list with day headers, 3 detail list with day headers.
     */
    private int viewMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenshots_activity);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        selectBar = findViewById(R.id.select_bar);
        selectedCountTV = findViewById(R.id.selected_count_tv);
        selectAllCB = findViewById(R.id.select_all_cb);
        // The box's state after the click is passed on, so a tap that unticks it asks the adapter
        // to clear every selection.
        selectAllCB.setOnClickListener(v -> adapter.selectAll(selectAllCB.isChecked()));
        // Unlike rename, share and details, this handler does no count check; an empty selection
        // is left to the adapter's deleteSelected.
        findViewById(R.id.delete_btn).setOnClickListener(v -> adapter.deleteSelected());
        findViewById(R.id.rename_btn).setOnClickListener(v -> showRenameDialog());
        findViewById(R.id.share_btn).setOnClickListener(v -> share());
        findViewById(R.id.details_btn).setOnClickListener(v -> showDetails());
        // getAbsolutePath turns a relative Storage value into an absolute one, so the paths handed
        // to the adapters start from the root.
        folderPath = new File(PrefHelper.getString(this, "Storage", IntentKeys.DEFAULT_STORAGE)).getAbsolutePath();
        showList();
    }

    /**
     * Builds the rows afresh from the folder and sets the adapter of the current view mode; the
     * header modes put a row titled with the day before the files of each day.
     */
    private void showList() {
        // The match ignores case and needs at least one character before the dot: "a.PNG" and
        // "b.jpeg" pass, but ".png" and "c.gif" do not. Directories whose names match pass too.
        File[] files = new File(folderPath).listFiles((dir, name) -> name.matches("(?i).+\\.(png|jpe?g|webp)"));
        // listFiles gives null when the folder is missing or unreadable; the empty array then
        // yields an empty list instead of a crash.
        if (files == null) files = new File[0];
        // Comparing b before a sorts in descending order, so the newest modification time comes
        // first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        boolean headers = viewMode >= 2;
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ArrayList<ScreenshotItem> items = new ArrayList<>();
        String lastDay = null;
        for (File file : files) {
            // Days use the default time zone. In a header mode, files at 12:00 and 12:01 on one
            // day give three rows: the day, the newer file and the older one. Later files of that
            // day add no header because lastDay already matches.
            String day = dayFormat.format(new Date(file.lastModified()));
            if (headers && !day.equals(lastDay)) items.add(new ScreenshotItem(day, true));
            lastDay = day;
            items.add(new ScreenshotItem(file.getName(), false));
        }
        // viewMode only takes 0 to 3 through the modulo in onOptionsItemSelected, so the final
        // else serves mode 3.
        if (viewMode == 0) adapter = new ListAdapter(this, items, folderPath);
        else if (viewMode == 1) adapter = new DetailListAdapter(this, items, folderPath);
        else if (viewMode == 2) adapter = new ListHeaderAdapter(this, items, folderPath);
        else adapter = new DetailListHeaderAdapter(this, items, folderPath);
        // Each ListActions class must also be a RecyclerView.Adapter, or this cast throws
        // ClassCastException.
        recyclerView.setAdapter((RecyclerView.Adapter<?>) adapter);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void enterSelectMode() {
        // This toggles rather than sets, so it enters select mode only when called outside it.
        toggleSelectMode();
    }

    private void toggleSelectMode() {
        // The adapter decides the new mode. Both entering and leaving reset the select-all box and
        // the shown count to 0.
        selectMode = adapter.toggleSelectMode();
        selectAllCB.setChecked(false);
        updateSelectedCount(0);
        selectBar.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    public void updateSelectedCount(int count) {
        selectedCountTV.setText(String.valueOf(count));
    }

    public void setSelectAllChecked(boolean checked) {
        selectAllCB.setChecked(checked);
    }

    public void startEditActivity(Intent intent) {
        startActivity(intent);
    }

    private void showRenameDialog() {
        // Rename needs a selection; with several selected, the dialog is filled from the first of
        // them.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText input = new EditText(this);
        input.setText(adapter.getFirstSelectedName());
        // The OK button passes the typed text unchanged to renameSelected; the dialog has no other
        // button, so dismissing it renames nothing.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rename))
                .setView(input)
                .setPositiveButton(getString(R.string.dialog_ok), (DialogInterface dialog, int which) ->
                        adapter.renameSelected(input.getText().toString()))
                .create().show();
    }

    private void share() {
        ArrayList<Uri> uris = adapter.getSelectedUris();
        // An adapter may return either null or an empty list when nothing is selected; both get
        // the toast.
        if (uris == null || uris.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
            return;
        }
        // SEND_MULTIPLE is used even for a single file, so one intent shape covers any selection
        // size.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * One selected item shows its name, size, date and folder; several show their count, total
     * size and folder.
     */
    private void showDetails() {
        int count = adapter.getSelectedCount();
        if (count == 0) {
            Toast.makeText(this, getString(R.string.toast_at_least_1_item), Toast.LENGTH_SHORT).show();
            return;
        }
        // Exactly one selected item gets its own details; two or more get the summary. A null
        // array shows an empty message.
        String[] details = count == 1 ? adapter.getSelectedDetails() : adapter.getSelectionSummary();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.details))
                .setMessage(details == null ? "" : String.join("\n", details))
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.change_view, Menu.NONE, getString(R.string.change_view));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_view) {
            // This leaves select mode first, since showList puts in a fresh adapter and the bar
            // and selectMode must not stay set for it.
            if (selectMode) toggleSelectMode();
            // The modes step 0, 1, 2, 3, then back to 0: (3 + 1) % 4 = 0.
            viewMode = (viewMode + 1) % 4;
            showList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes select mode first; only a second press leaves the screen.
        if (selectMode) toggleSelectMode();
        else super.onBackPressed();
    }
}
