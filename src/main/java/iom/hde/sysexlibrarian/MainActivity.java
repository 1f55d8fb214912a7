/*
 * Connects to a USB MIDI device and sends .syx files to its input port, keeping a status line, a
 * ticker and the options menu in step with the connection. Devices are opened asynchronously
 * through MidiManager, with callbacks delivered on a main-looper Handler. The open device, its
 * input port and its info live in fields shared with SysexSendTask and the list fragment. onStop
 * closes the port and device but remembers the info, and onStart reopens that device if it is
 * still attached, otherwise the first one listed. A send reads the file in chunks on a background
 * thread, and each chunk is written by a task on a single-thread scheduler that the thread waits
 * on.
 */
package iom.hde.sysexlibrarian;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    MenuItem midiSelectOpt, saveDumpOpt, createNewFolderOpt, settingsOpt;
    TextView usbStatusTextSwitcherHead;
    public TextView currentFolderShownTV;
    TextSwitcher usbStatusTextSwitcher;

    String currentShownDir;

    /**
     * Record which status the switcher currently shows, so changeUsbStatusIfNecessary only
     * replaces the device name when the state flips; after any call at most one of them is true.
     */
    boolean connectedShowing;
    boolean disconnectedShowing;

    /**
     * Holds the last fully sent file's name without its final four characters, as shown in the
     * ticker.
     */
    String tickerViewXString;
    public TextView tickerViewX;

    /**
     * A non-null value is the sole test for being connected; it is set only in a successful
     * onDeviceOpened and cleared by the close paths.
     */
    public MidiDeviceInfo mConnectedDeviceInfo;
    /**
     * Saved in onStop before the device is closed, so onStart can reopen the same device if it is
     * still attached.
     */
    public MidiDeviceInfo mConnectedDeviceInfoMostRecent;
    public MidiDevice mOpenDevice;
    /**
     * Read by SysexSendTask on the scheduler thread, so a send in progress sees it go null as soon
     * as a close path clears it.
     */
    public MidiInputPort mInputPort;
    /**
     * Bound to the main looper, so device callbacks and open results run on the UI thread.
     */
    public Handler mHandler;
    public MidiManager mManager;
    public MidiReceiverWrap mReceiver;
    public ByteArrayOutputStream mByteStream;

    /**
     * Set true in onResume and false in onPause; the device callbacks prompt and close only while
     * it is true.
     */
    private boolean mIsInForegroundMode;

    public int selectedDeviceItem = -99;
    /**
     * Set once addFirstListFragment has passed its permission check; it prevents a second add and
     * guards the list refreshes in onDeviceRemoved.
     */
    public boolean firstFragmentDisplayed = false;

    public boolean firstConnectionToDeviceMade = false;

    /**
     * A snapshot of the default-folder preference taken in onCreate and onStop; onStart compares
     * it with the current value to detect a folder changed in settings.
     */
    public String defaultFolderMostRecent;

    private Typeface robotoTypeface;
    private Typeface robotoItalicTypeface;

    ProgressDialog sendProgressDialog;

    private View mLayout;

    /**
     * Request code tying the permission request to the case handled in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 99;

    private AdView mAdView;

    /**
     * Only the storage request code is handled. A grant adds the first list if it is not shown
     * yet. A denial, or a cancelled request with empty arrays, leads to the snackbar that offers
     * to ask again.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    // Add first list fragment if not yet displayed.
                    if (!firstFragmentDisplayed) {
                        addFirstListFragment();
                    }
                } else {
                    askToRequestStoragePermissionAgain();
                }
                return;
            }
        }
    }

    /**
     * Used by onPrepareOptionsMenu to enable the menu items that touch storage.
     */
    public boolean appHasStoragePermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            return false;
        }
    }
    public boolean appIsConnectedToUsbMidi() {
        return (mConnectedDeviceInfo != null);
    }

    /**
     * Used by both device pickers. A null info returns silently, and an info whose id is no longer
     * in the live device list gets a toast and no open attempt. The open itself is asynchronous:
     * its result arrives in onDeviceOpened on mHandler, and the UI is refreshed afterwards.
     */
    public void tryToOpenAndSetMidiDevice(MidiDeviceInfo midiDeviceInfo) {
        if(midiDeviceInfo==null) {
            return;
        }
        // The info may come from a list read before the device was unplugged, so it is checked
        // against the current device list by id.
        boolean isDeviceInfoInList = false;
        for (MidiDeviceInfo mdi : mManager.getDevices()) {
            if (mdi.getId() == midiDeviceInfo.getId()) {
                isDeviceInfoInList = true;
                break;
            }
        }
        if (!isDeviceInfoInList) {
            Toast.makeText(MainActivity.this, "Error: MIDI device not found", Toast.LENGTH_LONG).show();
            return;
        }
        if (midiDeviceInfo != null) {
            // Defaults to 0 when the device lists no input port; otherwise the number of the first
            // input port found is used.
            int portNumber = 0;
            for (MidiDeviceInfo.PortInfo portInfo : midiDeviceInfo.getPorts()) {
                if (portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                    portNumber = portInfo.getPortNumber();
                    break;
                }
            }
            final int inputPortNumber = portNumber;
            mManager.openDevice(midiDeviceInfo, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    // A null device means the open failed, so all three fields are cleared and the
                    // status falls back to "Connect device".
                    if (device == null) {
                        mConnectedDeviceInfo = null;
                        mOpenDevice = null;
                        mInputPort = null;
                    } else {
                        mConnectedDeviceInfo = device.getInfo();
                        mOpenDevice = device;
                        mInputPort = mOpenDevice.openInputPort(inputPortNumber);
                        firstConnectionToDeviceMade = true;
                    }
                    // Run on UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A picked device can replace an open one, so its name is shown anew.
                            connectedShowing = false;
                            changeUsbStatusIfNecessary();
                            invalidateOptionsMenu();
                        }
                    });

                }
            }, mHandler);
        }
    }

    /**
     * Same as the one-argument open, but called from onStart. When keepSelectedPatchShowing is
     * true the status refresh is skipped, so the ticker keeps the last patch name instead of being
     * reset to "select file to send". onStart passes true only when it reopens the remembered
     * device and a list item is still selected.
     */
    public void tryToOpenAndSetMidiDevice(MidiDeviceInfo midiDeviceInfo, boolean keepSelectedPatchShowing) {
        if(midiDeviceInfo==null) {
            return;
        }
        boolean isDeviceInfoInList = false;
        for (MidiDeviceInfo mdi : mManager.getDevices()) {
            if (mdi.getId() == midiDeviceInfo.getId()) {
                isDeviceInfoInList = true;
                break;
            }
        }
        if (!isDeviceInfoInList) {
            Toast.makeText(MainActivity.this, "Error: MIDI device not found", Toast.LENGTH_LONG).show();
            return;
        }
        if (midiDeviceInfo != null) {
            int portNumber = 0;
            for (MidiDeviceInfo.PortInfo portInfo : midiDeviceInfo.getPorts()) {
                if (portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                    portNumber = portInfo.getPortNumber();
                    break;
                }
            }
            final int inputPortNumber = portNumber;
            mManager.openDevice(midiDeviceInfo, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    if (device == null) {
                        mConnectedDeviceInfo = null;
                        mOpenDevice = null;
                        mInputPort = null;
                    } else {
                        mConnectedDeviceInfo = device.getInfo();
                        mOpenDevice = device;
                        mInputPort = mOpenDevice.openInputPort(inputPortNumber);
                        firstConnectionToDeviceMade = true;
                    }
                    // Run on UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (keepSelectedPatchShowing == false) {
                                changeUsbStatusIfNecessary();
                            }
                            invalidateOptionsMenu();
                        }
                    });

                }
            }, mHandler);
        }
    }

    /**
     * Unlike the other opens, there is no device-list check, and the given dialog, which must be
     * non-null, is dismissed after the open result whether or not it succeeded. A null info does
     * nothing, so the dialog stays shown.
     */
    public void tryToOpenAndSetMidiDevice(MidiDeviceInfo midiDeviceInfo, final ProgressDialog progressDialog) {
        if (midiDeviceInfo != null) {
            int portNumber = 0;
            for (MidiDeviceInfo.PortInfo portInfo : midiDeviceInfo.getPorts()) {
                if (portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                    portNumber = portInfo.getPortNumber();
                    break;
                }
            }
            final int inputPortNumber = portNumber;
            mManager.openDevice(midiDeviceInfo, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    if (device == null) {
                        mConnectedDeviceInfo = null;
                        mOpenDevice = null;
                        mInputPort = null;
                    } else {
                        mConnectedDeviceInfo = device.getInfo();
                        mOpenDevice = device;
                        mInputPort = mOpenDevice.openInputPort(inputPortNumber);
                        firstConnectionToDeviceMade = true;
                    }
                    // Run on UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            changeUsbStatusIfNecessary();
                            invalidateOptionsMenu();
                            progressDialog.dismiss();
                        }
                    });

                }
            }, mHandler);
        }
    }

    /**
     * Returns index 0 of getDevices, or null when no devices are attached; with two attached
     * devices the first one listed is chosen.
     */
    public MidiDeviceInfo tryGetConnectedDeviceInfo() {
        MidiDeviceInfo midiDeviceInfo = null;
        // Check for any connected MIDI devices and, if any,
        // return the first in the list
        MidiDeviceInfo[] devInfos = mManager.getDevices();
        if (devInfos.length > 0) {
            midiDeviceInfo = devInfos[0];
        }
        return midiDeviceInfo;
    }

    /**
     * Shutting the scheduler down makes a running send loop's next schedule throw
     * RejectedExecutionException, which ends that loop. The port and device are closed only when
     * both exist, port first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduler.shutdown();
        if(mOpenDevice!=null) {
            if (mInputPort != null) {
                try {
                    mInputPort.close();
                    mOpenDevice.close();
                    mOpenDevice = null;
                    mInputPort = null;
                    mConnectedDeviceInfo = null;
                } catch (IOException ioE) {
                }
            }
        }
        mManager.unregisterDeviceCallback(mDeviceCallback);
    }

    /**
     * While the shown folder equals the stored default folder, Back opens the home screen instead
     * of finishing, so the activity stays in the task. In every other case the default Back
     * handling applies.
     */
    @Override public void onBackPressed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultFolder = sharedPref.getString("default_folder", null);
        if (currentShownDir != null && currentShownDir.equals(defaultFolder)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here: the Handler exists before the device callback is registered with it, and
     * the Roboto typefaces are created before the switcher factory uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        defaultFolderMostRecent = sharedPref.getString("default_folder", null);

        setContentView(R.layout.activity_main);
        mLayout = findViewById(R.id.mainLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        midiSelectOpt = (MenuItem) findViewById(R.id.action_select_midi_devices);
        saveDumpOpt = (MenuItem) findViewById(R.id.action_save_manual_dump);
        createNewFolderOpt = (MenuItem) findViewById(R.id.action_create_new_folder);
        settingsOpt = (MenuItem) findViewById(R.id.action_settings);
        usbStatusTextSwitcherHead = findViewById(R.id.usbStatusTextSwitcherHead);
        usbStatusTextSwitcher = findViewById(R.id.usbStatusTextSwitcher);
        tickerViewX = findViewById(R.id.tickerViewX);
        currentFolderShownTV = findViewById(R.id.currentFolderShownTV);

        // some midi stuff
        mHandler = new Handler(Looper.getMainLooper());
        // Create a MIDI Receiver
        mReceiver = new MidiReceiverWrap();
        mManager = (MidiManager) getSystemService(MIDI_SERVICE);
        mManager.registerDeviceCallback(mDeviceCallback, mHandler);

        // format tickerview
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        tickerViewX.setLayoutParams(params);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "DS-DIGII.TTF");
        tickerViewX.setTypeface(typeface);

        // USB connection status text switcher
        // generate Roboto Typefaces
        robotoTypeface = Typeface.createFromAsset(getAssets(), "Roboto-ThinItalic.ttf");
        robotoItalicTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Italic.ttf");

        usbStatusTextSwitcherHead.setTypeface(robotoTypeface);
        usbStatusTextSwitcherHead.setGravity(Gravity.LEFT);
        usbStatusTextSwitcherHead.setTextColor(Color.BLACK);
        usbStatusTextSwitcherHead.setText("MIDI In: ");

        currentFolderShownTV.setTypeface(robotoItalicTypeface);

        // setFactory builds the switcher's views at once, so robotoTypeface must already be
        // assigned.
        usbStatusTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView switcher = new TextView(MainActivity.this);
                // gravity
                switcher.setGravity(Gravity.LEFT);
                switcher.setTypeface(robotoTypeface);
                switcher.setTextColor(Color.BLACK);
                switcher.setHorizontallyScrolling(true);

                return switcher;
            }
        });

        Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.slide_in_left);
        Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.slide_out_right);

        usbStatusTextSwitcher.setInAnimation(slideIn);
        usbStatusTextSwitcher.setOutAnimation(slideOut);

        // Runs with no device open yet, so it shows the disconnected state. It needs the factory
        // views set up above.
        changeUsbStatusIfNecessary();

        // set title to JX-8P font
        Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "JX-8P_Font.ttf");
        // The toolbar's first child is taken to be its title TextView.
        TextView titleView = (TextView) toolbar.getChildAt(0);
        titleView.setTypeface(titleTypeface);
        titleView.setTextSize(20);

        // ads stuff
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.sendSyxAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    } // end onCreate


    /**
     * The menu is invalidated first, so item enablement reflects the current permission. Without
     * permission nothing else happens. Otherwise the list fragment is created for the default
     * folder, and firstFragmentDisplayed is set even when the layout has no fragment container.
     */
    private void addFirstListFragment() {

        invalidateOptionsMenu();

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String defaultFolder = sharedPref.getString("default_folder", null);

            // With no stored folder, the external storage root becomes the default and is written
            // back, so later reads in onBackPressed and onStart find a value.
            if (defaultFolder == null) {
                currentShownDir = Environment.getExternalStorageDirectory().getAbsolutePath();

                // hard WRITE user folder choice to shared prefs, so it exists
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("default_folder", currentShownDir);
                // commit writes synchronously, so the value is on disk before the fragment is
                // built.
                editor.commit();
            }
            else {
                currentShownDir = defaultFolder;
            }

            // Create an instance of MainActivityListFragment and add as startingFragment
            MainActivityListFragment startingFragment = new MainActivityListFragment();

            Bundle args = new Bundle();
            // The fragment reads its starting directory from this key.
            args.putCharSequence("rootDirStrKey", currentShownDir);
            startingFragment.setArguments(args);

            // Add the fragment to the launcher activity, only if the
            // launcher activity is using a specific layout for it
            if (findViewById(R.id.fragment_container) != null) {
                // Add the fragment to the launcher activity
                getFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, startingFragment).commit();
            } // end if 000

            firstFragmentDisplayed = true;
        } // end if 00
    } // end addFirstListFragment


    /**
     * Both branches send the same request; its outcome is delivered to onRequestPermissionsResult
     * under MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    private void checkAndGetStorageWritePermission() {
        isExternalStorageWritable();
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // if show explanation if request was previously denied
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else {
                // No explanation needed
                // Request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } // end if 1b
    } // end checkAndGetStorageWritePermission()

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The snackbar stays until tapped. "Ok" repeats the request with the same code, which loops
     * back into onRequestPermissionsResult.
     */
    private void askToRequestStoragePermissionAgain() {
        Snackbar.make(mLayout, "Storage access needed to continue..." +
                        "\nTry to access files again?",
                Snackbar.LENGTH_INDEFINITE).setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request the permission again.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }).show();
    }


    /**
     * Produces two uppercase hex characters per byte. Masking with 0xFF stops negative bytes
     * sign-extending: byte 0xF0 (-16) becomes v = 240, giving 'F' then '0'. An empty array gives
     * an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Indexed by a 4-bit value, 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns at once if no input port is open. Otherwise it keeps the screen on, shows a
     * byte-count progress dialog and starts a thread that sends the file in chunks of the
     * preferred buffer size (default 256), with a delay (default 40 ms) before each chunk after
     * the first. For a 1000-byte file with defaults, chunks of 256, 256, 256 and 232 bytes bring
     * progress to 256, 512, 768 and 1000, and the dialog is dismissed at 1000.
     */
    public void writeSyxToUsbSerial(final File patch) throws IOException {
        if (mInputPort == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        // Shared between the dialog's onStop on the UI thread and the send thread, which checks it
        // before each further chunk.
        final MyBoolean progressDialogStopped = new MyBoolean(false);

        // onStop runs whenever the dialog goes away. Progress below max distinguishes a cancel
        // from a finished send, which is dismissed only once progress equals max.
        sendProgressDialog = new ProgressDialog(MainActivity.this) {
            @Override
            protected void onStop() {
                super.onStop();

                if (getProgress() < getMax()) {
                    progressDialogStopped.set(true);
                    Toast.makeText(MainActivity.this, "Send Cancelled", Toast.LENGTH_SHORT).show();
                    // Clears the list selection and redraws the list; changeUsbStatusIfNecessary
                    // then resets the ticker to its connected or disconnected prompt.
                    mSelectedListItem = -1;
                    MainActivityListFragment listFragment = (MainActivityListFragment) getFragmentManager()
                            .findFragmentById(R.id.fragment_container);
                    ((MyArrayAdapter) listFragment.getListAdapter()).notifyDataSetChanged();
                    changeUsbStatusIfNecessary();
                }

                // Posted in both outcomes, so the keep-screen-on flag never outlives the dialog.
                final Runnable r = new Runnable() {
                    public void run() {
                        try {
                            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (NullPointerException npe) {

                        }
                    }
                };
                runOnUiThread(r);

            }
        };

        // The file length in bytes is the progress maximum, cast to int.
        sendProgressDialog.setMax((int) patch.length());
        sendProgressDialog.setProgressNumberFormat("%1d/%2d bytes");
        sendProgressDialog.setMessage("Writing to MIDI In...");
        sendProgressDialog.setTitle("Sending Syx File");
        sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        sendProgressDialog.show();

        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int outputBufferSize = sharedPref.getInt("output_buffer_size", 256);

        // Opened on the calling thread, so a missing file throws FileNotFoundException to the
        // caller and no send thread starts.
        final FileInputStream fileReader = new FileInputStream(patch);
        // One buffer is reused for every chunk. This works only because the thread waits for each
        // scheduled send to finish before the next read overwrites it.
        final byte[] outputBuffer = new byte[outputBufferSize];
        final int delayBetweenHandlingBuffers = sharedPref.getInt("delay_between_handling_buffers", 40);
        if (mInputPort != null) {
            Thread sendThread = new Thread(new Runnable() {
                public void run() {
                    // Raises the send thread's priority, as used for time-critical audio work.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    int bytesRead_inLoop = 0;
                    int loopCount = 0;

                    try {
                        // The first chunk is read and scheduled with no delay. An IOException here
                        // leaves bytesRead_inLoop at 0, so nothing is sent and loopCount stays 0.
                        bytesRead_inLoop = fileReader.read(outputBuffer);

                    } catch (IOException ex) {

                    }

                    if (bytesRead_inLoop > 0) {
                        SysexSendTask sst = new SysexSendTask(MainActivity.this, bytesRead_inLoop, outputBuffer);
                        // wait until the scheduled send has completed
                        ScheduledFuture<?> sf = scheduler.schedule(sst, 0, TimeUnit.MILLISECONDS);
                        // get blocks until the task ends. Any exception is swallowed and isDone is
                        // checked again, so an interrupt just resumes the wait.
                        while (!sf.isDone()) {
                            try {
                                sf.get();
                            } catch (ExecutionException eEx) {

                            } catch (InterruptedException iEx) {

                            }
                        }
                        // loopCount totals bytes sent and is compared with the file length to end
                        // the loop.
                        loopCount = loopCount + bytesRead_inLoop;
                        final int chunkSize = bytesRead_inLoop;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendProgressDialog.incrementProgressBy(chunkSize);
                                if (sendProgressDialog.getProgress() == sendProgressDialog.getMax()) {
                                    sendProgressDialog.dismiss();
                                    // Strips the last four characters: "Patch01.syx" shows as
                                    // "Patch01". A file that fits in one buffer finishes here,
                                    // keeping its case.
                                    tickerViewXString = patch.getName().substring(0, patch.getName().length() - 4);
                                    tickerViewX.setText(tickerViewXString);
                                }
                            }
                        });
                    }

                    // Ends when every byte has been counted, the dialog was cancelled, a read
                    // fails or the scheduler rejects a task.
                    while (loopCount < (int) patch.length() && !progressDialogStopped.get()) {
                        int bytesRead = 0;
                        try {
                            bytesRead = fileReader.read(outputBuffer);
                        } catch (IOException ex) {
                            // Dismissing with progress below max makes the dialog's onStop report
                            // a cancel as well as this error toast.
                            sendProgressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Send Error: File Read Error", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                        if (bytesRead > 0) {
                            SysexSendTask sst = new SysexSendTask(MainActivity.this, bytesRead, outputBuffer);
                            // Later chunks are delayed to give the receiving device time to
                            // process the previous buffer.
                            // Once onDestroy has shut the scheduler down, the rest is not sent.
                            ScheduledFuture<?> sf;
                            try {
                                sf = scheduler.schedule(sst, delayBetweenHandlingBuffers, TimeUnit.MILLISECONDS);
                            } catch (RejectedExecutionException reEx) {
                                break;
                            }
                            while (!sf.isDone()) {
                                try {
                                    sf.get();
                                } catch (ExecutionException eEx) {

                                } catch (InterruptedException iEx) {

                                }
                            }
                            loopCount = loopCount + bytesRead;
                            final int chunkSize = bytesRead;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendProgressDialog.incrementProgressBy(chunkSize);
                                    if (sendProgressDialog.getProgress() == sendProgressDialog.getMax()) {
                                        sendProgressDialog.dismiss();
                                        // Files needing more than one chunk finish here, so
                                        // "Patch01.syx" is shown as "PATCH01".
                                        tickerViewXString = patch.getName().substring(0, patch.getName().length() - 4).toUpperCase();
                                        tickerViewX.setText(tickerViewXString);
                                    }
                                }
                            });
                        }
                    }
                    // The stream is closed however the loop ended.
                    try {
                        fileReader.close();
                    } catch (IOException ex) {
                    }
                }
            });
            sendThread.start();
        }
    } // end writeSyxToUsbSerial()

    /**
     * A single thread runs the send tasks strictly one after another and in order; onDestroy shuts
     * it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Has two states, driven only by mConnectedDeviceInfo. The switcher text changes only on a
     * state flip, so its slide animation does not replay. In the connected state, however, the
     * ticker is reset to "select file to send" on every call. Switcher and ticker updates are
     * posted to the UI thread, so it can be called from any thread.
     */
    private void changeUsbStatusIfNecessary() {
        if(appIsConnectedToUsbMidi() == false) {
            if(disconnectedShowing == false) {
                disconnectedShowing = true;
                connectedShowing = false;
                tsSetText(usbStatusTextSwitcher, "");
                runOnUiThread(new Runnable() {
                    public void run() {
                        tickerViewX.setText("Connect device");
                    }
                });
            }
        } // end not connected
        else {
            if(connectedShowing == false) {
                connectedShowing = true;
                disconnectedShowing = false;
                String name = mConnectedDeviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                // A device with no name property is shown under a fixed placeholder.
                if(name == null) {
                    name = "(DEVICE NAME N/A)";
                }
                tsSetText(usbStatusTextSwitcher, name);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    tickerViewX.setText("select file to send");
                }
            });

        }
        // end connected
    } // end changeUsbStatusIfNecessary

    /**
     * -1 means no list item is selected. Cancel and disconnect reset it, and onStart reads it to
     * decide whether the patch name stays shown.
     */
    public int mSelectedListItem = -1;

    /**
     * Takes the folder snapshot that onStart compares against and dismisses any device picker. It
     * saves the connected info before closing port and device, so the device can be reopened
     * later.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        defaultFolderMostRecent = sharedPref.getString("default_folder", null);
        if (selectMidiAlertDialog != null && selectMidiAlertDialog.isShowing()) {
            selectMidiAlertDialog.dismiss();
        }
        if(mOpenDevice!=null) {
            if (mInputPort != null) {
                try {
                    mConnectedDeviceInfoMostRecent = mConnectedDeviceInfo;
                    mInputPort.close();
                    mOpenDevice.close();
                    mInputPort = null;
                    mOpenDevice = null;
                    mConnectedDeviceInfo = null;
                } catch (IOException ioE) {
                }
            }
        }
    }

    /**
     * Runs these steps in order: rebuild the list if the default folder changed while stopped,
     * request storage permission, add the first list if it is still missing, close any open
     * device, then open the remembered device or the first attached one. A null choice makes the
     * open return silently.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: the snapshot is /sdcard/A and settings now hold /sdcard/B, so the old fragment
        // is removed and a new one opens B. A null snapshot, as on first launch with no stored
        // folder, skips this.
        if (defaultFolderMostRecent != null && defaultFolderMostRecent.equals(sharedPref.getString("default_folder", null)) == false) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.fragment_container)).commit();
            addFirstListFragment();
        }
        // Check write storage permission
        checkAndGetStorageWritePermission();
        // addFirstListFragment checks permission itself, so without a grant nothing is added until
        // onRequestPermissionsResult.
        if (!firstFragmentDisplayed) {
            addFirstListFragment();
        }
        if(mOpenDevice!=null) {
            if (mInputPort != null) {
                try {
                    mInputPort.close();
                    mOpenDevice.close();
                    mInputPort = null;
                    mOpenDevice = null;
                    mConnectedDeviceInfo = null;
                } catch (IOException ioE) {
                }
            }
        }

        MidiDeviceInfo mdi;
        boolean showingSelectedPatch = false;
        // Reopens the remembered device only if its id is still listed; the patch name is kept
        // showing only when a list item is still selected.
        if (mConnectedDeviceInfoMostRecent != null && midiDeviceStillConnected(mConnectedDeviceInfoMostRecent, mManager)) {
            mdi = mConnectedDeviceInfoMostRecent;
            if (mSelectedListItem != -1) {
                showingSelectedPatch = true;
            }
        }
        else {
            mdi = tryGetConnectedDeviceInfo();
        }
        tryToOpenAndSetMidiDevice(mdi, showingSelectedPatch);

        loadPreferences();

    } // end onStart

    /**
     * Called after each invalidateOptionsMenu. Saving a dump needs both a connection and storage
     * permission; new folder and settings need permission only.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_save_manual_dump).setEnabled(appIsConnectedToUsbMidi() && appHasStoragePermission());
        menu.findItem(R.id.action_create_new_folder).setEnabled(appHasStoragePermission());
        menu.findItem(R.id.action_settings).setEnabled(appHasStoragePermission());
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // All three items start disabled; onPrepareOptionsMenu enables them once the conditions
        // hold.
        menu.findItem(R.id.action_save_manual_dump).setEnabled(false);
        menu.findItem(R.id.action_create_new_folder).setEnabled(false);
        menu.findItem(R.id.action_settings).setEnabled(false);
        return true;
    }

    /**
     * The device list last used to build a picker. The picker's click listener maps the chosen
     * index back to a device through it, so it must not change while the picker is open.
     */
    public MidiDeviceInfo[] deviceInfos;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The picker lists devices in getDevices order and preselects the connected one by id, or
        // none (-1). Picking the connected device again only dismisses the picker; any other pick
        // closes the current device and opens the new one.
        if (id == R.id.action_select_midi_devices) {
            deviceInfos = mManager.getDevices();
            if (deviceInfos.length < 1) {
                Toast.makeText(this, "No MIDI Devices Connected", Toast.LENGTH_SHORT).show();
                return true;
            }
            int selectedItem = -1;
            final String[] items = new String[deviceInfos.length];
            for (int i=0; i<deviceInfos.length; i++) {
                items[i] = deviceInfos[i].getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                if (mConnectedDeviceInfo != null) {
                    if (mConnectedDeviceInfo.getId() == deviceInfos[i].getId()) {
                        selectedItem = i;
                    }
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Select Midi Device");
            alertDialogBuilder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean reconnect = false;
                    if (mConnectedDeviceInfo != null) {
                        if (mConnectedDeviceInfo.getId() != deviceInfos[which].getId()) {
                            reconnect = true;
                        }
                    }
                    else {
                        reconnect = true;
                    }
                    if (reconnect == true) {
                        // The current port and device are closed and cleared before the new open,
                        // so a failed open leaves the app disconnected.
                        if(mOpenDevice!=null) {
                            if (mInputPort != null) {
                                try {
                                    mInputPort.close();
                                    mOpenDevice.close();
                                    mInputPort = null;
                                    mOpenDevice = null;
                                    mConnectedDeviceInfo = null;
                                } catch (IOException ioE) {
                                }
                            }
                        }
                        tryToOpenAndSetMidiDevice(deviceInfos[which]);
                    }
                    dialog.dismiss();
                }
            });
            selectMidiAlertDialog = alertDialogBuilder.create();
            selectMidiAlertDialog.show();
            return true;
        }

        if (id == R.id.action_settings) {
            Intent prefIntent = new Intent(MainActivity.this, AppPreferences.class);
            startActivity(prefIntent);
            return true;
        } // end settings option

        // The dump screen gets the connected device info, plus the fragment's current folder when
        // it has one.
        if (id == R.id.action_save_manual_dump) {
            if (appIsConnectedToUsbMidi()) {
                Intent saveDumpIntent = new Intent(MainActivity.this, SaveDumpActivity.class);
                saveDumpIntent.putExtra("CONNECTED_DEVICE_INFO_K", mConnectedDeviceInfo);
                MainActivityListFragment listFragment = (MainActivityListFragment) getFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                if (listFragment.currentShownDir != null) {
                    saveDumpIntent.putExtra("CURRENT_SHOWN_DIR_FRAG_K", listFragment.currentShownDir);
                }
                startActivity(saveDumpIntent);
            }
            return true;
        } // end save dump option


        // The new folder is made inside the fragment's current directory when that exists,
        // otherwise the parent is the empty string.
        if (id == R.id.action_create_new_folder) {
            String pFolder = "";
            final MainActivityListFragment mlf = (MainActivityListFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
            if (mlf.currentShownDir != null && new File(mlf.currentShownDir).exists()) {
                pFolder = mlf.currentShownDir;
            }
            final String parentDir = pFolder;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
            alertDialogBuilder.setView(dialogLayout);

            final EditText edt = dialogLayout.findViewById(R.id.edit1);

            alertDialogBuilder.setTitle("Enter New Directory Name");
            alertDialogBuilder.setMessage("Save in: " + "\n" + parentDir);
            alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                    String new_dir_name = edt.getText().toString();
                    File newDirFile = new File(parentDir, new_dir_name);

                    if (newDirFile.exists()) {
                        dialog.dismiss();
                    }

                    boolean isDirMade = newDirFile.mkdir();

                    if (isDirMade == false) {
                        dialog.dismiss();
                    }

                    // The parent directory is reloaded between the fragment's save and restore
                    // calls, so the list shows the new folder.
                    mlf.saveListFragmentState();
                    mlf.showNewDir(new File(parentDir));
                    mlf.restoreListFragmentState();
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // Forces the keyboard up for the name field; both dialog buttons hide it again.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            return true;

        } // end create new folder option


        if (id == R.id.action_exit_app) {
            // Removes the task, then System.exit ends the process.
            finishAndRemoveTask();
            System.exit(0);
        }

        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected

    AlertDialog selectMidiAlertDialog;

    private void loadPreferences() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.getBoolean("show_syx_only", false);
    } // end loadPreferences

    /**
     * Marks the app as not in the foreground, so device callbacks skip the picker and handle
     * removals through the background branch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsInForegroundMode = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForegroundMode = true;
    }

    /**
     * Keeps a message only when its first byte is a data byte (high bit 0) or a SysEx start (0xF0)
     * or end (0xF7). A note-on 0x90 has its high bit set and is dropped, while a message starting
     * with 0xF0 is written whole. mByteStream must be assigned before any message arrives.
     */
    class MidiReceiverWrap extends MidiReceiver {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            byte b1 = data[offset];
            // keep data bytes and SysEx start/end bytes
            if (((b1 >> 7) & 0x1) == 0 || b1 == (byte) 0xF0 || b1 == (byte) 0xF7) {
                mByteStream.write(data, offset, count);
            }
        }
    }

    /**
     * Registered in onCreate on mHandler and unregistered in onDestroy.
     */
    MidiManager.DeviceCallback mDeviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo device) {
            if (appIsInForeground() == false) {
                return;
            }
            deviceInfos = mManager.getDevices();
            if (deviceInfos.length < 1) {
                Toast.makeText(MainActivity.this, "No MIDI Devices Connected", Toast.LENGTH_SHORT).show();
                return;
            }
            int selectedItem = -1;
            final String[] items = new String[deviceInfos.length];
            for (int i=0; i<deviceInfos.length; i++) {
                items[i] = deviceInfos[i].getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                if (mConnectedDeviceInfo != null) {
                    if (mConnectedDeviceInfo.getId() == deviceInfos[i].getId()) {
                        selectedItem = i;
                    }
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle("Select Midi Device");
            alertDialogBuilder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean reconnect = false;
                    if (mConnectedDeviceInfo != null) {
                        if (mConnectedDeviceInfo.getId() != deviceInfos[which].getId()) {
                            reconnect = true;
                        }
                    }
                    else {
                        reconnect = true;
                    }
                    if (reconnect == true) {
                        // As in the menu's picker, the old port and device are closed first.
                        if (mOpenDevice != null) {
                            try {
                                if (mInputPort != null) mInputPort.close();
                                mOpenDevice.close();
                            } catch (IOException ioE) {
                            }
                        }
                        tryToOpenAndSetMidiDevice(deviceInfos[which]);
                    }
                    dialog.dismiss();
                }
            });
            selectMidiAlertDialog = alertDialogBuilder.create();
            selectMidiAlertDialog.show();
        }

        // In the background, only the removal of the remembered device matters: it is forgotten,
        // so onStart will not reopen it, and the status, menu and selection are reset. In the
        // foreground any picker is dismissed because its list may now be out of date. If the
        // removed device was the open one, it is closed, the status and menu are refreshed and the
        // list is reloaded without a selection.
        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            selectedDeviceItem = -99;
            if (appIsInForeground() == false) {
                // handle disconnection when app was in background
                if (mConnectedDeviceInfoMostRecent != null && mConnectedDeviceInfoMostRecent.getId() == device.getId()) {

                    firstConnectionToDeviceMade = false;
                    mConnectedDeviceInfoMostRecent = null;

                    changeUsbStatusIfNecessary();
                    invalidateOptionsMenu();
                    mSelectedListItem = -1;
                    if (firstFragmentDisplayed) {
                        MainActivityListFragment listFragment = (MainActivityListFragment) getFragmentManager()
                                .findFragmentById(R.id.fragment_container);
                        ((MyArrayAdapter) listFragment.getListAdapter()).notifyDataSetChanged();
                    }
                }
                return;
            }
            if (selectMidiAlertDialog != null && selectMidiAlertDialog.isShowing()) {
                selectMidiAlertDialog.dismiss();
            }
            boolean isConnectedDevice = false;
            if (mConnectedDeviceInfo != null) {
                if (device.getId() == mConnectedDeviceInfo.getId()) {
                    isConnectedDevice = true;
                }
            }
            if (isConnectedDevice == true) {
                Toast.makeText(MainActivity.this, "Unplugged MIDI Device", Toast.LENGTH_SHORT).show();
                try {
                    // no longer connected
                    firstConnectionToDeviceMade = false;
                    mConnectedDeviceInfoMostRecent = null;
                    // Port before device, matching the other close paths. A device without an
                    // input port has none to close.
                    if (mInputPort != null) mInputPort.close();
                    mOpenDevice.close();
                    mInputPort = null;
                    mOpenDevice = null;
                    mConnectedDeviceInfo = null;
                }
                catch (IOException ex) {}
                changeUsbStatusIfNecessary();
                invalidateOptionsMenu();
                if (firstFragmentDisplayed) {
                    MainActivityListFragment listFragment = (MainActivityListFragment) getFragmentManager()
                            .findFragmentById(R.id.fragment_container);
                    // Falls back to an empty path when the fragment's folder is unset or no longer
                    // exists.
                    String directoryToAuditionFiles = "";
                    if (listFragment.currentShownDir != null && new File(listFragment.currentShownDir).exists()) {
                        directoryToAuditionFiles = listFragment.currentShownDir;
                    }
                    listFragment.saveListFragmentState();
                    listFragment.showNewDir(new File(directoryToAuditionFiles));
                    listFragment.restoreListFragmentState();
                    mSelectedListItem = -1;
                    ((MyArrayAdapter) listFragment.getListAdapter()).notifyDataSetChanged();
                }
            } // end if disconnected from connected device
        }

    }; // end mDeviceCallback

    /**
     * Compares ids only, and returns false when no devices are attached.
     */
    public boolean midiDeviceStillConnected(MidiDeviceInfo midiDeviceInfo, MidiManager midiManager) {
        boolean isDeviceInfoInList = false;
        for (MidiDeviceInfo mdi : midiManager.getDevices()) {
            if (mdi.getId() == midiDeviceInfo.getId()) {
                isDeviceInfoInList = true;
                break;
            }
        }
        return isDeviceInfoInList;
    }

    public boolean appIsInForeground() {
        return mIsInForegroundMode;
    }

    private void tvAppend(TextView ftv, CharSequence ftext) {
        runOnUiThread(new Runnable() {
            public void run() {
                ftv.append(ftext);
            }
        });
    }

    public void tvSetText(TextView ftv, CharSequence ftext) {
        runOnUiThread(new Runnable() {
            public void run() {
                ftv.setText(ftext);
            }
        });
    }

    private void tvClear(TextView ftv) {
        runOnUiThread(new Runnable() {
            public void run() {
                ftv.setText(" ");
            }
        });
    }


    /**
     * Posts the update to the UI thread, so changeUsbStatusIfNecessary can run from MIDI or send
     * threads.
     */
    private void tsSetText(TextSwitcher fts, CharSequence ftext) {
        runOnUiThread(new Runnable() {
            public void run() {
                fts.setText(ftext);
            }
        });
    }

    private void etSetText(EditText fet, CharSequence ftext) {
        runOnUiThread(new Runnable() {
            public void run() {
                fet.setText(ftext);
            }
        });
    }

} // end MainActivity class
