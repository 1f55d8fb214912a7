/*
 * Robolectric shadow that stands in for the socket side of the app's input port to a USB MIDI
 * device: what the app sends reaches the UsbMidiDevice stand-in.
 */
package usbmidi;

import android.media.midi.MidiInputPort;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {
    @RealObject
    MidiInputPort realPort;

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) {
        UsbMidiDevice.of(ReflectionHelpers.getField(realPort, "mDeviceServer")).receive(msg, offset, count);
    }

    @Implementation
    protected void onFlush() {
    }

    @Implementation
    protected void close() {
        ((CloseGuard) ReflectionHelpers.getField(realPort, "mGuard")).close();
    }
}
