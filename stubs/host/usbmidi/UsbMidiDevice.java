/*
 * Stand-in for a USB MIDI device, served by MidiService: it keeps every byte the app sends to its
 * input port, and its owner can make it send bytes (a dump) out of its output port to the app.
 */
package usbmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbMidiDevice {
    public final MidiDeviceInfo info;
    /** The size of each send that reached the input port, in order. */
    public final List<Integer> sends = new ArrayList<>();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final List<MidiReceiver> receivers = new ArrayList<>();
    final IBinder token = new Binder();
    int openCount;

    final Server server = new Server();

    /** The device's side of the ports that MidiDevice opens. */
    class Server extends IMidiDeviceServer.Stub {
        UsbMidiDevice device() {
            return UsbMidiDevice.this;
        }

        /** A port the device does not have gives no descriptor, and MidiDevice then no port. */
        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return portNumber < info.getInputPortCount() ? new FileDescriptor() : null;
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            return portNumber < info.getOutputPortCount() ? new FileDescriptor() : null;
        }

        @Override
        public void closePort(IBinder token) {
        }

        @Override
        public void closeDevice() {
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            return 0;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
        }
    }

    UsbMidiDevice(MidiDeviceInfo info) {
        this.info = info;
    }

    /** The device behind a port's server. */
    static UsbMidiDevice of(Object server) {
        return ((Server) server).device();
    }

    public boolean isOpen() {
        return openCount > 0;
    }

    /** Every byte the app sent to the device, in order. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    synchronized void receive(byte[] data, int offset, int count) {
        received.write(data, offset, count);
        sends.add(count);
    }

    /** Sends bytes (0 to 255 each) out of the device's output port to every receiver the app connected. */
    public void send(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        for (MidiReceiver receiver : new ArrayList<>(receivers)) {
            receiver.send(data, 0, data.length);
        }
    }
}
