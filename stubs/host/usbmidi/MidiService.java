/*
 * Stand-in for Android's system MIDI service, which Robolectric does not publish, with USB MIDI
 * devices that can be plugged in and out. The app's own MidiManager and MidiDevice code lists,
 * opens and closes the devices through it and is told when one is plugged in or out.
 */
package usbmidi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class MidiService extends IMidiManager.Default {
    private final List<UsbMidiDevice> devices = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final Map<IBinder, UsbMidiDevice> opened = new HashMap<>();
    private int nextId = 1;

    /** Publishes the service; call it before the app first asks for Context.MIDI_SERVICE. */
    public static MidiService install(Context context) {
        MidiService service = new MidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        return service;
    }

    /** Attaches a USB device with one input and one output port under the given name. */
    public UsbMidiDevice plug(String name) throws RemoteException {
        return plug(name, 1, 1);
    }

    /** Attaches a USB device with the given numbers of input and output ports. */
    public UsbMidiDevice plug(String name, int inputPorts, int outputPorts) throws RemoteException {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        UsbMidiDevice device = new UsbMidiDevice(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, inputPorts, outputPorts,
                new String[] {name}, new String[] {name}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        devices.add(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAdded(device.info);
        }
        return device;
    }

    public void unplug(UsbMidiDevice device) throws RemoteException {
        devices.remove(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceRemoved(device.info);
        }
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = devices.get(i).info;
        }
        return infos;
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Opening a device that is no longer attached fails, as on a phone. */
    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        for (UsbMidiDevice device : devices) {
            if (device.info.getId() == info.getId()) {
                device.openCount++;
                opened.put(device.token, device);
                callback.onDeviceOpened(device.server, device.token);
                return;
            }
        }
        callback.onDeviceOpened(null, null);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        opened.get(deviceToken).openCount--;
    }
}
