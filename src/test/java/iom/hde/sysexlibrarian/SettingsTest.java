/*
 * Checks the settings screen, AppPreferences, and the folder chooser it opens. Setup makes Banks
 * holding a 600-byte Lead.syx plus notes.txt, plugs a device, launches the main screen, and opens
 * settings from its menu while stopping the main screen. The tests enter numbers through integer
 * edit preferences and check that the next send uses them. Others pick or cancel a default folder
 * in ChangeDefaultFolderActivity, then resume the main screen to see which folder it lists.
 */
package iom.hde.sysexlibrarian;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import phone.Phone;
import usbmidi.UsbMidiDevice;

import static iom.hde.sysexlibrarian.FileJobsTest.items;
import static iom.hde.sysexlibrarian.FileJobsTest.names;
import static iom.hde.sysexlibrarian.MidiDeviceTest.listView;
import static iom.hde.sysexlibrarian.MidiDeviceTest.menu;
import static iom.hde.sysexlibrarian.MidiDeviceTest.tap;
import static iom.hde.sysexlibrarian.MidiDeviceTest.waitForSend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the settings screen and changing the default folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Phone phone;
    UsbMidiDevice device;
    MainActivity main;
    AppPreferences settings;
    SharedPreferences prefs;

    @Before
    public void openSettings() throws Exception {
        storage.newFolder("Banks");
        Files.write(new File(storage.getRoot(), "Banks/Lead.syx").toPath(), new byte[600]);
        Files.write(storage.newFile("notes.txt").toPath(), new byte[1]);
        phone = new Phone(storage.getRoot());
        device = phone.midi.plug("USB Synth");
        main = phone.launch(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(menu(main, R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        phone.controller.pause().stop();
        settings = Robolectric.buildActivity(AppPreferences.class, intent).setup().get();
        Phone.idle();
    }

    /** Taps the preference at the position, as a user taps its row. */
    void tapPreference(int position) {
        ListView list = settings.settingsFragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, position, position);
        Phone.idle();
    }

    void enter(String key, String text) {
        IntEditTextPreference preference = (IntEditTextPreference) settings.settingsFragment.findPreference(key);
        // The row is found through the preference's order, so that order must match its position
        // in the list.
        tapPreference(preference.getOrder());
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void numbersAreStoredAsIntsAndShownAndTheNextSendUsesThem() throws Exception {
        assertEquals(5, settings.settingsFragment.getPreferenceScreen().getPreferenceCount());
        assertEquals(storage.getRoot().getAbsolutePath(), settings.settingsFragment.findPreference("default_folder").getSummary());
        // A numeric summary ends with two line breaks and the stored value, which for
        // view_file_max_length is 10000000.
        assertTrue(settings.settingsFragment.findPreference("view_file_max_length").getSummary().toString().endsWith("\n\n10000000"));

        enter("output_buffer_size", "512");
        // The entered text is stored as an int, not a string, and the summary shows the new value.
        assertEquals(512, prefs.getInt("output_buffer_size", 0));
        assertTrue(settings.settingsFragment.findPreference("output_buffer_size").getSummary().toString().endsWith("\n\n512"));
        // Text that is not a number toasts and stores -1 for the key.
        enter("delay_between_handling_buffers", "no number");
        assertEquals("Invalid number entered.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, prefs.getInt("delay_between_handling_buffers", 0));

        settings.finish();
        phone.controller.restart().resume();
        Phone.idle();
        // The first tap opens Banks, and the second tap sends Lead.syx from the refreshed list.
        tap(listView(main), 0);
        tap(listView(main), 0);
        waitForSend(main);
        // With a 512-byte buffer, 600 bytes go out as 512 + 88, and the stored -1 delay does not
        // stop the send.
        assertEquals(Arrays.asList(512, 88), device.sends);
    }

    ChangeDefaultFolderActivity openChooser() {
        // Position 0 is default_folder, whose tap starts the chooser. The chooser lists folders
        // only, so notes.txt is absent at the root.
        tapPreference(0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ChangeDefaultFolderActivity chooser = Robolectric.buildActivity(ChangeDefaultFolderActivity.class, intent).setup().get();
        assertEquals(List.of("Banks"), items(chooser.listView));
        chooser.listView.performItemClick(null, 0, 0);
        // Inside Banks, the "..." row for going up comes first and files are listed too.
        assertEquals(List.of("...", "Lead.syx"), items(chooser.listView));
        return chooser;
    }

    void close(ChangeDefaultFolderActivity chooser) {
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code back to settings, as the system would once the chooser
        // finishes. It then closes settings and resumes the main screen so it reads the preference
        // again.
        shadowOf(settings).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), null);
        settings.finish();
        phone.controller.restart().resume();
        Phone.idle();
    }

    @Test
    public void selectedFolderBecomesTheDefaultThatTheMainScreenLists() {
        ChangeDefaultFolderActivity chooser = openChooser();
        // Selecting the shown folder stores it in default_folder at once, before the chooser is
        // closed.
        shadowOf(chooser).clickMenuItem(R.id.action_select_current_dir);
        String banks = new File(storage.getRoot(), "Banks").getAbsolutePath();
        assertEquals(banks, prefs.getString("default_folder", null));
        close(chooser);
        assertEquals(banks, settings.settingsFragment.findPreference("default_folder").getSummary());
        assertEquals(List.of("Lead.syx"), names(main));
        assertEquals(banks, main.currentFolderShownTV.getText().toString());
    }

    @Test
    public void chooserListsTheStorageOnceAccessIsAllowed() {
        // With storage denied, the chooser lists nothing until the permission answer grants
        // access.
        shadowOf(phone.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapPreference(0);
        ChangeDefaultFolderActivity chooser = Robolectric.buildActivity(ChangeDefaultFolderActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        phone.answerStorageRequest(chooser, true);
        Phone.idle();
        assertEquals(List.of("Banks"), items(chooser.listView));
        shadowOf(chooser).clickMenuItem(R.id.action_select_current_dir);
        assertEquals(storage.getRoot().getAbsolutePath(), prefs.getString("default_folder", null));
    }

    @Test
    public void cancelledChooserStoresNothing() {
        ChangeDefaultFolderActivity chooser = openChooser();
        // Cancel finishes the chooser without storing, so the main screen still lists the root.
        shadowOf(chooser).clickMenuItem(R.id.action_cancel_select_dir);
        close(chooser);
        assertEquals(storage.getRoot().getAbsolutePath(), prefs.getString("default_folder", null));
        assertEquals(List.of("Banks", "notes.txt"), names(main));
    }
}
