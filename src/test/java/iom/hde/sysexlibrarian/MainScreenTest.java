/*
 * Launches the app on a temporary storage root and checks the first screen: the title, the MIDI
 * status texts with no device plugged, the shown folder, the stored default folder, and each row's
 * name, size, type icon and edit icon.
 */
package iom.hde.sysexlibrarian;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, start, with job 3, the file rows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void startListsTheStorageRootWithIconsAndSizes() throws Exception {
        storage.newFolder("Patches");
        Files.write(storage.newFile("PAD.syx").toPath(), new byte[] {(byte) 0xF0, 0x43, 0x10, (byte) 0xF7});
        Files.write(storage.newFile("notes.txt").toPath(), new byte[10]);

        // launch(true) starts with storage access granted, so the list fragment is present.
        MainActivity activity = new Phone(storage.getRoot()).launch(true);

        assertEquals("SysEx Librarian", activity.getSupportActionBar().getTitle().toString());
        assertEquals("MIDI In: ", activity.usbStatusTextSwitcherHead.getText().toString());
        assertEquals("Connect device", activity.tickerViewX.getText().toString());
        String root = storage.getRoot().getAbsolutePath();
        assertEquals(root, activity.currentFolderShownTV.getText().toString());
        // At start the root shown is also stored as the default_folder preference.
        assertEquals(root, PreferenceManager.getDefaultSharedPreferences(activity).getString("default_folder", null));

        ListView list = ((MainActivityListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
        // Rows are sorted by name with case counting, so PAD.syx comes before Patches, notes.txt
        // comes last, and folders are mixed in among the files.
        assertEquals(3, list.getChildCount());
        assertRow(list.getChildAt(0), "PAD.syx", "4 bytes", R.drawable.file_syx_36);
        assertRow(list.getChildAt(1), "Patches", null, R.drawable.ic_folder_black_24dp);
        assertRow(list.getChildAt(2), "notes.txt", "10 bytes", R.drawable.question_36);
    }

    private static void assertRow(View row, String name, String size, int icon) {
        assertEquals(name, ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        TextView sizeView = row.findViewById(R.id.tvFileSize);
        // A hidden size view counts as no size, which is how folder rows are checked.
        assertEquals(size, sizeView.getVisibility() == View.VISIBLE ? sizeView.getText().toString() : null);
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.ivFileIcon)).getDrawable()).getCreatedFromResId());
        ImageView edit = row.findViewById(R.id.ivButtonSend);
        // Folders have no edit icon, while every file, .syx or not, shows the edit drawable.
        if (size == null) {
            assertNull(edit.getDrawable());
        } else {
            assertEquals(R.drawable.ic_mode_edit_black_24dp, shadowOf(edit.getDrawable()).getCreatedFromResId());
        }
    }
}
