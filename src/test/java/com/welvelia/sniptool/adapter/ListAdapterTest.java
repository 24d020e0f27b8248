/*
 * Walks one file through ScreenshotsActivity's list: an empty shot.png in the storage folder is
 * selected with a long click and a click, renamed, then deleted. The assertions check both the
 * adapter's counts and names and the real files on disk. layOut measures and lays out the
 * RecyclerView at 1000 by 1000 pixels so it has row views to click; it is public static, so other
 * tests can use it.
 */
package com.welvelia.sniptool.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvelia.sniptool.R;
import com.welvelia.sniptool.ScreenshotsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selectRenameAndDeleteWorkOnTheFiles() throws Exception {
        File shot = folder.newFile("shot.png");
        // The new file stays empty; only its name and extension matter to the list.
        new FileOutputStream(shot).close();
        Context context = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Storage", folder.getRoot().getPath()).commit();
        ScreenshotsActivity activity = Robolectric.buildActivity(ScreenshotsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        layOut(list);
        // The adapter is used through ListActions for the select, rename and delete calls.
        ListActions adapter = (ListActions) list.getAdapter();

        View row = list.getChildAt(0);
        row.performLongClick();
        assertTrue(activity.isSelectMode());
        layOut(list);
        // The row is fetched again after the second layout, since the old view may have been
        // replaced on rebinding.
        row = list.getChildAt(0);
        row.performClick();
        assertEquals(1, adapter.getSelectedCount());
        // The name is given without its .png extension.
        assertEquals("shot", adapter.getFirstSelectedName());

        // "re:named" becomes renamed.png: the colon is dropped and the old extension is kept.
        adapter.renameSelected("re:named");
        File renamed = new File(folder.getRoot(), "renamed.png");
        assertTrue(renamed.exists());
        assertFalse(shot.exists());

        adapter.deleteSelected();
        assertFalse(renamed.exists());
        // The list empties once its only file is deleted.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // as the device does before the next touch, after notifyDataSetChanged
    public static void layOut(RecyclerView list) {
        // EXACTLY specs fix the size, so the rows are laid out the same way on every run.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
    }
}
