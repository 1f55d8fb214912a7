/*
 * Checks the manual dump screen, SaveDumpActivity, which reads from a plugged MIDI device, keeps
 * each received system exclusive message as a list row, and writes the kept rows to a new .syx
 * file. Setup opens it from the main screen's menu with one device plugged. The tests then feed
 * bytes through that device and drive the save dialog, the refresh and cancel menu items, and the
 * storage prompt.
 */
package iom.hde.sysexlibrarian;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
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

import java.io.File;
import java.nio.file.Files;

import phone.Phone;
import usbmidi.UsbMidiDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a manual dump from the device, saved as a new .syx file. */
@RunWith(RobolectricTestRunner.class)
public class ManualDumpTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Phone phone;
    UsbMidiDevice device;
    SaveDumpActivity dump;

    @Before
    public void openManualDump() throws Exception {
        phone = new Phone(storage.getRoot());
        device = phone.midi.plug("USB Synth");
        MainActivity activity = phone.launch(true);
        assertTrue(MidiDeviceTest.menu(activity, R.id.action_save_manual_dump));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The main screen is paused and stopped first, as when it goes behind the new screen,
        // which closes its own device connection.
        phone.controller.pause().stop();
        dump = Robolectric.buildActivity(SaveDumpActivity.class, intent).setup().get();
        Phone.idle();
        assertEquals("MIDI Out: USB Synth", dump.textView4.getText().toString());
    }

    /**
     * Builds the row view for a position straight from the adapter, so a row can be read even when
     * it is not laid out, and returns its hex text.
     */
    String row(int position) {
        ListView list = dump.listViewSaveDump;
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.dumpItemTextView)).getText().toString();
    }

    /**
     * Opens the save dialog from the menu and types in the name, leaving it to the caller to
     * confirm or cancel.
     */
    AlertDialog saveAs(String name) {
        shadowOf(dump).clickMenuItem(R.id.action_save_dump_into_file);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(name);
        return dialog;
    }

    @Test
    public void eachSysexMessageBecomesARowAndSaveWritesThemToANewFile() throws Exception {
        // This is a whole message, F0 to F7, and it becomes row 0.
        device.send(0xF0, 0x43, 0x10, 0xF7);
        // The note bytes 90 40 7F come before F0, are outside any message, and are dropped. F0 7E
        // 01 then starts a message that stays open.
        device.send(0x90, 0x40, 0x7F, 0xF0, 0x7E, 0x01);
        // F8 is a MIDI real-time byte, so it is skipped inside the open message. 02 and F7 then
        // complete row 1 as F0 7E 01 02 F7, and the B0 after it is dropped.
        device.send(0xF8, 0x02, 0xF7, 0xB0);
        device.send(0xF0, 0x11, 0xF7);
        Phone.idle();

        assertEquals(3, dump.listViewSaveDump.getAdapter().getCount());
        assertEquals("F0 43 10 F7 ", row(0));
        assertEquals("F0 7E 01 02 F7 ", row(1));
        // Only bytes kept in messages are counted: 4 + 5 + 3 = 12, not the 17 that were sent.
        assertEquals("Received Bytes: 12", dump.textView3.getText().toString());

        ListView list = dump.listViewSaveDump;
        // Removing row 2, the three-byte F0 11 F7, takes the count down to 12 - 3 = 9.
        list.getAdapter().getView(2, null, list).findViewById(R.id.dumpItemCancelIcon).performClick();
        Phone.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Received Bytes: 9", dump.textView3.getText().toString());

        saveAs("Dump.syx").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The file holds the kept messages back to back with no separator, and a good save
        // finishes the screen.
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x43, 0x10, (byte) 0xF7, (byte) 0xF0, 0x7E, 0x01, 0x02, (byte) 0xF7},
                Files.readAllBytes(new File(storage.getRoot(), "Dump.syx").toPath()));
        assertTrue(dump.isFinishing());
    }

    @Test
    public void refreshClearsAFailedSaveKeepsTheDumpAndCancelLeaves() throws Exception {
        device.send(0xF0, 0x43, 0xF7);
        Phone.idle();
        // Refresh empties the list and resets the byte count to 0.
        shadowOf(dump).clickMenuItem(R.id.action_refresh_dump_stream);
        Phone.idle();
        assertEquals(0, dump.listViewSaveDump.getAdapter().getCount());
        assertEquals("Received Bytes: 0", dump.textView3.getText().toString());

        // Cancelling the save dialog leaves the screen reading, so a new message still arrives as
        // a row.
        saveAs("Dump.syx").cancel();
        Phone.idle();
        device.send(0xF0, 0x44, 0xF7);
        Phone.idle();
        assertEquals(1, dump.listViewSaveDump.getAdapter().getCount());

        Files.write(new File(storage.getRoot(), "Taken.syx").toPath(), new byte[] {1});
        // Saving onto an existing name is refused, the old file keeps its one byte, and the screen
        // stays open so another save can be tried.
        saveAs("Taken.syx").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("File already exists. Cancel Save.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(storage.getRoot(), "Taken.syx").toPath()));
        assertFalse(dump.isFinishing());
        // A path into a folder that does not exist fails to write. The toast reports it and the
        // rows are kept.
        saveAs("No folder/Dump.syx").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Save Error: File Write Error", ShadowToast.getTextOfLatestToast());
        assertFalse(dump.isFinishing());
        assertEquals("F0 44 F7 ", row(0));

        // Cancel finishes the screen and closes the device. As no save succeeded, storage holds
        // only Taken.syx.
        shadowOf(dump).clickMenuItem(R.id.action_cancel_save_dump);
        assertTrue(dump.isFinishing());
        assertFalse(device.isOpen());
        assertEquals(1, storage.getRoot().list().length);
    }

    @Test
    public void storageDeniedOnceIsAskedForAgainOnTheNextStart() {
        // With storage denied, refusing at the prompt toasts and finishes the screen.
        shadowOf(phone.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SaveDumpActivity first = Robolectric.buildActivity(SaveDumpActivity.class, dump.getIntent()).setup().get();
        phone.answerStorageRequest(first, false);
        assertEquals("Need storage access to save sysex dump!", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        // A new start offers the snackbar again, and granting there keeps the screen open.
        SaveDumpActivity again = Robolectric.buildActivity(SaveDumpActivity.class, dump.getIntent()).setup().get();
        Phone.idle();
        again.findViewById(R.id.snackbar_action).performClick();
        phone.answerStorageRequest(again, true);
        assertFalse(again.isFinishing());
    }
}
