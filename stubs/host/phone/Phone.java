/*
 * Stand-in for the phone around the app under Robolectric: its external storage is a folder given
 * here, its MIDI service is MidiService, and it launches MainActivity the way the launcher does,
 * answering the storage request as a user tapping Allow or Deny would.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import iom.hde.sysexlibrarian.MainActivity;
import usbmidi.MidiService;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public final Application application = RuntimeEnvironment.getApplication();
    public final MidiService midi;
    public ActivityController<MainActivity> controller;

    public Phone(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        midi = MidiService.install(application);
    }

    /** Starts MainActivity from the launcher and answers its storage request. */
    public MainActivity launch(boolean allowStorage) {
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        answerStorageRequest(controller.get(), allowStorage);
        controller.resume().visible();
        idle();
        return controller.get();
    }

    /**
     * Answers the system's permission dialog that the activity opened last, as a user would. After
     * a denial the system asks the app to explain why it needs the permission.
     */
    public void answerStorageRequest(Activity activity, boolean allow) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            shadowOf(application).grantPermissions(permissions);
        }
        for (String permission : permissions) {
            shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Lets the main thread run what is posted to it, a second of animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
