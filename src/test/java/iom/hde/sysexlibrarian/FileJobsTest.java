/*
 * Drives the main screen's file jobs on a Phone built over a temporary folder: browsing and back
 * navigation, the hex view, making folders, deleting and renaming through the contextual action
 * mode, the .syx-only filter and the storage permission prompt. Every test starts from the tree
 * made in fillStorage, so list positions are fixed: 0 is Banks, 1 is PAD.SYX and 2 is notes.txt.
 * After each step that posts work, Phone.idle is called before results are checked. The names and
 * items helpers are also used by SettingsTest.
 */
package iom.hde.sysexlibrarian;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;

import static iom.hde.sysexlibrarian.MidiDeviceTest.listView;
import static iom.hde.sysexlibrarian.MidiDeviceTest.menu;
import static iom.hde.sysexlibrarian.MidiDeviceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 7, 8, 9, 10, 14 and 15: browse, hex view, new folder, delete, rename, .syx only, storage. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File root;
    Phone phone;

    @Before
    public void fillStorage() throws Exception {
        // The temporary folder is the storage root the app lists, so every path checked below is
        // built from it.
        root = storage.getRoot();
        storage.newFolder("Banks");
        Files.write(new File(root, "Banks/Lead.syx").toPath(), new byte[] {1, 2, 3});
        // PAD.SYX has an upper-case extension and holds the four bytes that the hex view test
        // expects to see as F0 43 10 F7.
        Files.write(storage.newFile("PAD.SYX").toPath(), new byte[] {(byte) 0xF0, 0x43, 0x10, (byte) 0xF7});
        // notes.txt is the one file that is not .syx, so the filter test can check that it is
        // hidden.
        Files.write(storage.newFile("notes.txt").toPath(), new byte[] {'x'});
        phone = new Phone(root);
    }

    /**
     * Reads the row labels of the main list, in list order, through items.
     */
    static List<String> names(MainActivity activity) {
        return items(listView(activity));
    }

    /**
     * Collects each adapter item's toString rather than reading child views, so it covers every
     * item, including any that are not laid out.
     */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    @Test
    public void tappingAFolderListsItAndBackGoesUpThenHome() {
        MainActivity activity = phone.launch(true);
        // Row 0 is Banks, and tapping it replaces the list with that folder's contents and shows
        // its path.
        tap(listView(activity), 0);
        assertEquals(List.of("Lead.syx"), names(activity));
        assertEquals(new File(root, "Banks").getAbsolutePath(), activity.currentFolderShownTV.getText().toString());

        activity.onBackPressed();
        Phone.idle();
        assertEquals(List.of("Banks", "PAD.SYX", "notes.txt"), names(activity));
        assertEquals(root.getAbsolutePath(), activity.currentFolderShownTV.getText().toString());

        // At the root, back starts the home screen through a CATEGORY_HOME intent, and the
        // activity stays alive rather than finishing.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editIconShowsTheFileAsHexUnlessItIsTooLarge() {
        MainActivity activity = phone.launch(true);
        // Child 1 is PAD.SYX, and its ivButtonSend view carries the edit icon, whose click starts
        // ShowSyxFileAsHex with the file's path.
        listView(activity).getChildAt(1).findViewById(R.id.ivButtonSend).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ShowSyxFileAsHex hex = Robolectric.buildActivity(ShowSyxFileAsHex.class, intent).setup().get();
        ScrollView content = (ScrollView) ((ViewGroup) hex.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("F0 43 10 F7 ", ((TextView) content.getChildAt(0)).getText().toString());

        // With view_file_max_length set to 3, the 4-byte file is over the limit, so the same click
        // only toasts and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("view_file_max_length", 3).commit();
        // Drops the intent left by the first click, so that the null check below sees only what
        // the second click started.
        shadowOf(activity).clearNextStartedActivities();
        listView(activity).getChildAt(1).findViewById(R.id.ivButtonSend).performClick();
        assertEquals("File size too large.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newFolderIsMadeInTheShownFolderAndListed() {
        MainActivity activity = phone.launch(true);
        assertTrue(menu(activity, R.id.action_create_new_folder));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter New Directory Name", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Drums");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(new File(root, "Drums").isDirectory());
        // The new folder is listed in sorted place between Banks and PAD.SYX, which shows the list
        // was read again after the dialog.
        assertEquals(List.of("Banks", "Drums", "PAD.SYX", "notes.txt"), names(activity));
    }

    /** A long press on the row at first, then taps on the others, as in the contextual action mode. */
    static ActionMode select(ListView list, int first, int... others) {
        // Checking the first row starts the action mode as a long press would, and each later item
        // click toggles another row in or out of the selection.
        list.setItemChecked(first, true);
        for (int position : others) {
            list.performItemClick(list.getChildAt(position), position, position);
        }
        // The list keeps its action mode in the private field mChoiceActionMode, so it is read by
        // reflection to reach the contextual menu.
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /**
     * Clicks the given button on the newest dialog and then runs pending work, so the button's
     * effect can be checked at once.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Phone.idle();
    }

    @Test
    public void deleteRemovesChosenFilesAndNonEmptyFoldersOnYesOnly() {
        MainActivity activity = phone.launch(true);
        // Chooses Banks and notes.txt, and Banks still holds Lead.syx, so deleting must remove a
        // folder that is not empty.
        ActionMode mode = select(listView(activity), 0, 2);
        mode.getMenu().performIdentifierAction(R.id.contextualaction_delete, 0);
        // Answering no must leave every chosen item in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(root, "Banks/Lead.syx").exists());

        mode = select(listView(activity), 0, 2);
        mode.getMenu().performIdentifierAction(R.id.contextualaction_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "Banks").exists());
        assertFalse(new File(root, "notes.txt").exists());
        assertEquals(List.of("PAD.SYX"), names(activity));
    }

    @Test
    public void renameTakesOneItemAndNeverOverwrites() {
        MainActivity activity = phone.launch(true);
        // With PAD.SYX and notes.txt both chosen, rename is disabled.
        ActionMode mode = select(listView(activity), 1, 2);
        assertFalse(mode.getMenu().findItem(R.id.contextualaction_rename_item).isEnabled());
        // Clicking notes.txt again takes it out of the selection, leaving PAD.SYX alone, and
        // rename turns on.
        listView(activity).performItemClick(null, 2, 2);
        assertTrue(mode.getMenu().findItem(R.id.contextualaction_rename_item).isEnabled());

        mode.getMenu().performIdentifierAction(R.id.contextualaction_rename_item, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit1)).setText("notes.txt");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cancel Rename: Path already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "PAD.SYX").exists());

        mode = select(listView(activity), 1);
        mode.getMenu().performIdentifierAction(R.id.contextualaction_rename_item, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit1)).setText("Pad2.syx");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "PAD.SYX").exists());
        // The list is read again after the rename, so Pad2.syx takes PAD.SYX's sorted place.
        assertEquals(List.of("Banks", "Pad2.syx", "notes.txt"), names(activity));
    }

    @Test
    public void showSyxOnlyListsFoldersAndSyxFilesOfAnyCase() {
        // The preference is set on the application before launch, so the first listing already
        // applies it. PAD.SYX still shows despite its upper-case extension, and folders are kept.
        PreferenceManager.getDefaultSharedPreferences(phone.application).edit().putBoolean("show_syx_only", true).commit();
        MainActivity activity = phone.launch(true);
        assertEquals(List.of("Banks", "PAD.SYX"), names(activity));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_syx_only", false).commit();
        // Stopping and restarting the activity makes it pick up the changed preference, and
        // notes.txt is listed again.
        phone.controller.pause().stop().restart().resume();
        Phone.idle();
        assertEquals(List.of("Banks", "PAD.SYX", "notes.txt"), names(activity));
    }

    @Test
    public void deniedStorageOffersToAskAgainAndAGrantShowsTheList() {
        // launch(false) starts without storage access, so no list fragment is added, and a
        // snackbar offers Ok to ask again.
        MainActivity activity = phone.launch(false);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        TextView ok = activity.findViewById(R.id.snackbar_action);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        // Granting the request that Ok raised lets the list of the root appear.
        phone.answerStorageRequest(activity, true);
        Phone.idle();
        assertEquals(List.of("Banks", "PAD.SYX", "notes.txt"), names(activity));
    }
}
