/*
 * Robolectric shadow that stands in for the socket side of the app's output port from a USB MIDI
 * device: no reader thread is started, and the receivers the app connects get what the
 * UsbMidiDevice stand-in sends.
 */
package usbmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private UsbMidiDevice device;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        device = UsbMidiDevice.of(server);
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        device.receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        device.receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
    }
}
