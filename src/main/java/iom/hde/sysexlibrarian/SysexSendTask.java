/*
 * Writes the first numBytesToWrite bytes of the given buffer to the activity's current MIDI input
 * port. It does nothing when no port is open and ignores send errors.
 */
package iom.hde.sysexlibrarian;

import java.io.IOException;

class SysexSendTask implements Runnable {
    final MainActivity activity;
    final byte[] buffer;
    int numBytesToWrite;
    public SysexSendTask(MainActivity activity, int numBytesToWrite, byte[] buffer) {
        this.activity = activity;
        this.buffer = buffer;
        this.numBytesToWrite = numBytesToWrite;
    }
    @Override
    public void run() {
        if (activity.mInputPort != null) {
            try {
                activity.mInputPort.send(buffer, 0, numBytesToWrite);
            }
            catch (IOException e) {
            }
        }
    }
}
