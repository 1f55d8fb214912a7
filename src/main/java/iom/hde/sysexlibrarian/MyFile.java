/*
 * Wraps a File so a list row shows either its name or "..." when flagged as the parent-directory
 * entry, while the other methods pass straight through to the File. getParentFile returns an
 * unflagged wrapper, so that entry displays by its real name.
 */
package iom.hde.sysexlibrarian;

import java.io.File;

/*
    Class MyFile to make the Array Adapter namely with "..." and all to work correctly

 */

public class MyFile
{
    boolean isUpDir = false;
    public File f;

    MyFile(File f) { this.f = f;}

    MyFile(File f, boolean isUpDir)
    {
        this.f = f;
        this.isUpDir = isUpDir;
    }

    @Override
    public String toString()
    {
        if(isUpDir)
            return "...";
        return f.getName();
    }

    public MyFile getParentFile() {
        return new MyFile(f.getParentFile());
    }
    public String getName() {
        return f.getName();
    }
    public boolean isDirectory() {
        return f.isDirectory();
    }
    public boolean isFile() { return f.isFile(); }
    public String getAbsolutePath() {
        return f.getAbsolutePath();
    }
}
