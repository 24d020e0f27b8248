/*
 * Robolectric tests of the screenshots browser, run against a temporary folder set as the Storage
 * preference that holds two 4×3 PNGs taken one minute apart. They drive the screen through its
 * menu, list rows and select bar. They then check the adapter class, row counts, started intents,
 * dialog texts, toasts and the files left on disk. Each step that changes the list is followed by
 * ListAdapterTest.layOut before rows are read.
 */
package com.welvelia.sniptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welvelia.sniptool.adapter.DetailListAdapter;
import com.welvelia.sniptool.adapter.DetailListHeaderAdapter;
import com.welvelia.sniptool.adapter.ListActions;
import com.welvelia.sniptool.adapter.ListAdapter;
import com.welvelia.sniptool.adapter.ListAdapterTest;
import com.welvelia.sniptool.adapter.ListHeaderAdapter;
import com.welvelia.sniptool.utils.IntentKeys;
import com.welvelia.sniptool.utils.PrefHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScreenshotsActivity activity;
    private RecyclerView list;

    @Before
    public void openWithTwoShots() throws Exception {
        // The two files are one minute apart, so both land on the same day and the header views
        // add a single header row.
        long noon = 1_700_000_000_000L - 10 * 3600_000L;
        shot("older.png", noon);
        shot("newer.png", noon + 60_000);
        Context context = RuntimeEnvironment.getApplication();
        // commit is used rather than apply, so Storage is written before onCreate reads it; this
        // is the same default store that PrefHelper reads.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Storage", folder.getRoot().getPath()).commit();
        activity = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        ListAdapterTest.layOut(list);
    }

    @Test
    public void menuStepsThroughTheFourViews() {
        // There are five entries because the fourth menu click wraps back to the plain list. The
        // header views count one extra row for the shared day.
        Class<?>[] views = {ListAdapter.class, DetailListAdapter.class, ListHeaderAdapter.class,
                DetailListHeaderAdapter.class, ListAdapter.class};
        int[] rows = {2, 2, 3, 3, 2};
        for (int i = 0; i < views.length; i++) {
            assertEquals(views[i], list.getAdapter().getClass());
            assertEquals(rows[i], list.getAdapter().getItemCount());
            shadowOf(activity).clickMenuItem(R.id.change_view);
        }
    }

    @Test
    public void tapOpensTheNewestInTheEditorWhichHoldsOffTriggers() {
        // Row 0 is newer.png, since the list is sorted newest first.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder.getRoot().getPath() + "/newer.png", intent.getStringExtra(IntentKeys.EXTRA_PATH));

        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, intent).setup();
        ImageView image = editor.get().findViewById(R.id.image_view);
        // Width 4 comes from the 4×3 bitmap written by shot, so the file was decoded from
        // EXTRA_PATH.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(PrefHelper.getBoolean(activity, "IsEditing", false));
        editor.pause().stop().destroy();
        // Reading with a default of true means only a stored false passes, and onDestroy is what
        // writes it.
        assertFalse(PrefHelper.getBoolean(activity, "IsEditing", true));
    }

    @Test
    public void selectModeActionsWorkOnTheFiles() {
        // A long press enters select mode without selecting its row, so delete has nothing to act
        // on and the adapter shows the toast.
        list.getChildAt(0).performLongClick();
        assertTrue(activity.isSelectMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_bar).getVisibility());
        activity.findViewById(R.id.delete_btn).performClick();
        assertEquals(activity.getString(R.string.toast_at_least_1_item), ShadowToast.getTextOfLatestToast());

        // Select all ticks both files; the count text is read after a fresh layout.
        activity.findViewById(R.id.select_all_cb).performClick();
        ListAdapterTest.layOut(list);
        assertEquals("2", ((TextView) activity.findViewById(R.id.selected_count_tv)).getText().toString());
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<?> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        activity.findViewById(R.id.details_btn).performClick();
        // Two selected items take the summary path, which starts with the R.string.file text
        // formatted with the count 2.
        assertTrue(message().startsWith(activity.getString(R.string.file, 2)));

        activity.findViewById(R.id.select_all_cb).performClick();
        ListAdapterTest.layOut(list);
        // The second select-all click clears everything, so this tap leaves newer.png selected
        // alone and details take the single-item path.
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.details_btn).performClick();
        assertTrue(message().startsWith("newer.png"));
        activity.findViewById(R.id.rename_btn).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(rename.getWindow().getDecorView());
        // The rename field holds the name without its extension; after OK the extension is kept,
        // giving kept.png.
        assertEquals("newer", name.getText().toString());
        name.setText("kept");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs whatever the click left queued on the main looper before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder.getRoot(), "kept.png").exists());

        activity.findViewById(R.id.delete_btn).performClick();
        // Only the renamed file, still selected, is deleted; older.png was never selected.
        assertFalse(new File(folder.getRoot(), "kept.png").exists());
        assertTrue(new File(folder.getRoot(), "older.png").exists());
        activity.onBackPressed();
        assertFalse(activity.isSelectMode());
        assertEquals(View.GONE, activity.findViewById(R.id.select_bar).getVisibility());
    }

    @Test
    public void headerViewsSelectOnlyTheFiles() {
        // This moves to view 1, so the loop's first click lands on view 2, the first header view.
        shadowOf(activity).clickMenuItem(R.id.change_view);
        for (int view = 2; view <= 3; view++) {
            shadowOf(activity).clickMenuItem(R.id.change_view);
            ListAdapterTest.layOut(list);
            // Each view change leaves select mode, so the long press enters it again for the new
            // adapter.
            row("newer.png").performLongClick();
            CheckBox all = activity.findViewById(R.id.select_all_cb);
            all.performClick();
            ListAdapterTest.layOut(list);
            // There are three rows but the count is 2, because select all skips the day header.
            assertEquals("2", ((TextView) activity.findViewById(R.id.selected_count_tv)).getText().toString());
            assertTrue(all.isChecked());
            all.performClick();
            assertEquals(0, ((ListActions) list.getAdapter()).getSelectedCount());
        }
    }

    @Test
    public void renameKeepsOtherFilesAndDeleteKeepsWhatStays() throws Exception {
        // This is a non-empty directory whose name passes the image filter. It is listed as a row,
        // but File.delete cannot remove it.
        File stuck = new File(folder.getRoot(), "stuck.png");
        new File(stuck, "inside").mkdirs();
        for (int view = 0; view < 4; view++) {
            // newer.png is written again each round because the delete below removes it.
            shot("newer.png", 1_700_000_000_000L);
            selectInNextView("newer.png");
            ((ListActions) list.getAdapter()).renameSelected("older");
            assertTrue(new File(folder.getRoot(), "newer.png").exists());
            assertEquals(activity.getString(R.string.toast_failed), ShadowToast.getTextOfLatestToast());

            // This adds stuck.png to the selection, so delete acts on two items.
            row("stuck.png").performClick();
            activity.findViewById(R.id.delete_btn).performClick();
            ListAdapterTest.layOut(list);
            assertFalse(new File(folder.getRoot(), "newer.png").exists());
            assertEquals(activity.getString(R.string.toast_failed), ShadowToast.getTextOfLatestToast());
            // The count is 1 because newer.png went and stuck.png stayed selected.
            assertEquals("1", ((TextView) activity.findViewById(R.id.selected_count_tv)).getText().toString());
            assertTrue(row("stuck.png") != null);
        }
    }

    @Test
    public void shareNamesTheWholeFile() throws Exception {
        // '#' would begin a URI fragment if the path were parsed as a URI string, so the check
        // asserts that the whole name survives in the Uri path.
        shot("a#1.png", 1_700_000_000_000L);
        for (int view = 0; view < 4; view++) {
            selectInNextView("a#1.png");
            activity.findViewById(R.id.share_btn).performClick();
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(new File(folder.getRoot(), "a#1.png").getPath(), uris.get(0).getPath());
            // This leaves select mode so the next round starts with nothing selected.
            activity.onBackPressed();
        }
    }

    // steps to the next of the four views and selects the named file alone
    private void selectInNextView(String name) {
        // Stepping the view also leaves any open select mode; the list is laid out before rows are
        // read.
        shadowOf(activity).clickMenuItem(R.id.change_view);
        ListAdapterTest.layOut(list);
        row(name).performLongClick();
        ListAdapterTest.layOut(list);
        // The long press only enters select mode; this tap is what selects the row.
        row(name).performClick();
    }

    /**
     * Only the laid-out children are searched, by their title text; the result is null when no row
     * shows the name.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_tv);
            if (title.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search of the dialog's view tree for the first EditText, the rename field;
     * returns null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void shot(String name, long time) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The time set here is what the activity sorts and groups by.
        file.setLastModified(time);
    }
}
