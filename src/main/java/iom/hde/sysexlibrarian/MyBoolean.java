package iom.hde.sysexlibrarian;

/**
 * A boolean that can be changed from inside an anonymous class, such as the send thread and the
 * progress dialog in MainActivity.writeSyxToUsbSerial.
 */
public class MyBoolean {
    private volatile boolean value;

    public MyBoolean(boolean value) {
        this.value = value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
