/*
 * Tests device handling on the main screen: picking among plugged USB MIDI devices, opening one at
 * start and again after a stop, reacting to unplugging, and sending a tapped .syx file in buffers
 * on a separate thread behind a progress dialog. The static helpers menu, status, listView, tap
 * and waitForSend are shared with the other test classes. Because sends run off the main thread,
 * tests poll or sleep before checking what the device received.
 */
package iom.hde.sysexlibrarian;

import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;
import usbmidi.UsbMidiDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5 and 6: pick a device, auto-connect and unplug, send a .syx file. */
@RunWith(RobolectricTestRunner.class)
public class MidiDeviceTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    static boolean menu(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The action runs only when its item is enabled, so a disabled item returns false without
        // acting. Pending work is run afterward.
        boolean done = toolbar.getMenu().findItem(id).isEnabled() && toolbar.getMenu().performIdentifierAction(id, 0);
        Phone.idle();
        return done;
    }

    static String status(MainActivity activity) {
        // Returns the text currently shown by the status switcher, which is the connected device's
        // name, or empty once it is unplugged.
        TextSwitcher switcher = activity.findViewById(R.id.usbStatusTextSwitcher);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    static ListView listView(MainActivity activity) {
        return ((MainActivityListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    static void tap(ListView list, int position) {
        // Passes the child view at the position, so that row must be laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        Phone.idle();
    }

    @Test
    public void pickingAnotherDeviceClosesTheOpenOneAndOpensIt() throws Exception {
        Phone phone = new Phone(storage.getRoot());
        UsbMidiDevice first = phone.midi.plug("First Synth");
        UsbMidiDevice second = phone.midi.plug("Second Synth");
        MainActivity activity = phone.launch(true);
        // The first plugged device is opened at launch and named in the status.
        assertEquals("First Synth", status(activity));

        assertTrue(menu(activity, R.id.action_select_midi_devices));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("First Synth", items.getAdapter().getItem(0));
        assertEquals("Second Synth", items.getAdapter().getItem(1));
        // Choosing the second entry closes the first device, opens the second and dismisses the
        // picker.
        items.performItemClick(null, 1, 1);
        Phone.idle();

        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
        assertEquals(second.info.getId(), activity.mConnectedDeviceInfo.getId());
        assertEquals("Second Synth", status(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A device plugged in while the app is in front brings the same picker.
        phone.midi.plug("Third Synth");
        Phone.idle();
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Third Synth", items.getAdapter().getItem(2));
        items.performItemClick(null, 2, 2);
        Phone.idle();
        assertEquals("Third Synth", status(activity));
    }

    @Test
    public void pickerWithNoDeviceSaysSo() {
        MainActivity activity = new Phone(storage.getRoot()).launch(true);
        assertTrue(menu(activity, R.id.action_select_midi_devices));
        assertEquals("No MIDI Devices Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachedDeviceOpensAtStartAgainAfterStopAndClosesWhenUnplugged() throws Exception {
        Phone phone = new Phone(storage.getRoot());
        UsbMidiDevice device = phone.midi.plug("USB Synth");
        MainActivity activity = phone.launch(true);
        assertTrue(device.isOpen());
        assertEquals("USB Synth", status(activity));
        // With a device connected, the ticker changes from "Connect device" to a prompt to pick a
        // file.
        assertEquals("select file to send", activity.tickerViewX.getText().toString());

        // Stopping the activity closes the device, and a restart reopens the same device.
        phone.controller.pause().stop();
        assertFalse(device.isOpen());
        phone.controller.restart().resume();
        Phone.idle();
        assertTrue(device.isOpen());
        assertEquals(device.info.getId(), activity.mConnectedDeviceInfo.getId());

        // Unplugging toasts, closes the device, empties the status and sets the ticker back to
        // "Connect device".
        phone.midi.unplug(device);
        Phone.idle();
        assertEquals("Unplugged MIDI Device", ShadowToast.getTextOfLatestToast());
        assertFalse(device.isOpen());
        assertEquals("", status(activity));
        assertEquals("Connect device", activity.tickerViewX.getText().toString());
    }

    @Test
    public void unpluggingADeviceWithoutAnInputPortClosesIt() throws Exception {
        Phone phone = new Phone(storage.getRoot());
        UsbMidiDevice controller = phone.midi.plug("USB Controller", 0, 1);
        MainActivity activity = phone.launch(true);
        assertTrue(controller.isOpen());

        phone.midi.unplug(controller);
        Phone.idle();
        assertFalse(controller.isOpen());
        assertEquals("Connect device", activity.tickerViewX.getText().toString());
    }

    /** Lets the send thread run until the progress dialog closes, or a few seconds have passed. */
    static void waitForSend(MainActivity activity) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, running main-thread work on each
        // pass so the dialog can be dismissed.
        for (int i = 0; i < 300 && activity.sendProgressDialog.isShowing(); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
    }

    @Test
    public void tappingAFileSendsItInBuffersOfTheSetSize() throws Exception {
        File patch = storage.newFile("STRINGS.syx");
        byte[] bytes = new byte[600];
        // A seeded Random gives the same 600 bytes on every run.
        new Random(1).nextBytes(bytes);
        Files.write(patch.toPath(), bytes);
        Phone phone = new Phone(storage.getRoot());
        UsbMidiDevice device = phone.midi.plug("USB Synth");
        MainActivity activity = phone.launch(true);

        tap(listView(activity), 0);
        assertEquals("Sending Syx File", shadowOf(activity.sendProgressDialog).getTitle().toString());
        waitForSend(activity);

        assertArrayEquals(bytes, device.received());
        // At the buffer size used here, 600 bytes go out as 256 + 256 + 88, and the progress ends
        // at the full 600.
        assertEquals(Arrays.asList(256, 256, 88), device.sends);
        assertEquals(600, activity.sendProgressDialog.getProgress());
        assertFalse(activity.sendProgressDialog.isShowing());
        // After the send, the ticker shows the file's name without .syx.
        assertEquals("STRINGS", activity.tickerViewX.getText().toString());
    }

    /**
     * Set by launchWithASlowSend for the tests that call it.
     */
    Phone phone;
    UsbMidiDevice device;

    /** Launches with one 2000-byte file and 300 ms between buffers, so that its send takes a while. */
    MainActivity launchWithASlowSend() throws Exception {
        // At 256 bytes a buffer, 2000 bytes need 8 buffers. With 300 ms between them, the send
        // lasts over two seconds.
        Files.write(storage.newFile("Big.syx").toPath(), new byte[2000]);
        phone = new Phone(storage.getRoot());
        device = phone.midi.plug("USB Synth");
        MainActivity activity = phone.launch(true);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("delay_between_handling_buffers", 300).commit();
        return activity;
    }

    @Test
    public void cancelledSendStopsAndNoDeviceSendsNothing() throws Exception {
        MainActivity activity = launchWithASlowSend();

        tap(listView(activity), 0);
        // About 100 ms in, the send is still early, so cancelling stops it and fewer than 2000
        // bytes ever arrive.
        Thread.sleep(100);
        Phone.idle();
        activity.sendProgressDialog.cancel();
        Phone.idle();
        assertEquals("Send Cancelled", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        assertTrue(device.received().length < 2000);

        // With the device unplugged, tapping the file must send no buffer at all.
        phone.midi.unplug(device);
        Phone.idle();
        int sendsBefore = device.sends.size();
        tap(listView(activity), 0);
        Thread.sleep(100);
        assertEquals(sendsBefore, device.sends.size());
    }

    @Test
    public void closingTheAppDuringASendEndsTheSendWithoutACrash() throws Exception {
        MainActivity activity = launchWithASlowSend();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any thread, the send thread included, are collected here
        // instead of ending the run. The old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tap(listView(activity), 0);
            // Waits for the first buffer, then destroys the activity during the 300 ms pause
            // before the next one.
            for (int i = 0; i < 300 && device.sends.isEmpty(); i++) {
                Thread.sleep(5);
            }
            phone.controller.pause().stop().destroy();
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        // Only the first 256-byte buffer went out, and the send ended with the activity without
        // any crash.
        assertEquals(List.of(256), device.sends);
    }
}
