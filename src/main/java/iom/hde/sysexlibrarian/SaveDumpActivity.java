/*
 * Collects SysEx messages sent by a MIDI device and saves them as one file in a given folder.
 * onStart reads the device info and target folder from the launching intent, opens the device's
 * first output port and connects a MidiReceiverWrap to it, then asks for storage write permission.
 * The receiver assembles each message from F0 to F7 and posts it to the UI thread, where it is
 * appended to Target and the list adapter is rebuilt. The menu enables Save and Refresh once data
 * arrives; Save pauses collection through listenToOutputPort, closes the port and writes Target in
 * order, while Refresh and row removal shrink the dump. onStop, onDestroy and the menu handlers
 * each disconnect the receiver, then close port and device.
 */
package iom.hde.sysexlibrarian;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
   "Manual Dump" mode: listens on the MIDI out port of the connected device,
   collects the received SysEx messages and saves them into a file
   in the currently shown directory. Saving requires storage access.
 */

public class SaveDumpActivity extends AppCompatActivity
{
    TextView textView3, textView4;
    ListView listViewSaveDump;

    /**
     * Completed messages in arrival order, each starting with F0 and ending with F7; the list
     * shows this list and the save writes it byte for byte.
     */
    List<byte[]> Target;
    DumpArrayAdapter dumpArrayAdapter;
    /**
     * Scroll position of the list, saved before the adapter is swapped and restored afterwards so
     * the list does not jump back to the top.
     */
    Parcelable STATE;

    /**
     * Recreated in each onStart and set to null whenever it is disconnected, which the null checks
     * in the close paths rely on.
     */
    public MidiReceiverWrap mReceiver;
    public MidiManager mManager;
    public MidiDevice mOpenDevice;
    public MidiOutputPort mOutputPort;

    public MidiDeviceInfo mConnectedDeviceInfo;
    /**
     * Read by onSend on every delivery; while false, incoming bytes are dropped entirely and
     * neither Target nor the partial message changes.
     */
    public boolean listenToOutputPort = true;

    /**
     * Holds the message being assembled; reset at each F0 and after each F7, and also by the
     * Refresh action.
     */
    public ByteArrayOutputStream mByteStream;

    /**
     * Folder the file is saved into, taken from the launching intent; when it is null saving
     * returns false and nothing is written.
     */
    public String currentShownDirPath;

    Handler mHandler;

    public Typeface robotoItalicTypeface, robotoRegularTypeface;

    private AdView mAdView;

    MidiDeviceInfo sdConnectedDevice = null;

    /**
     * A grant just returns; a denial, or a cancelled request, shows a toast and closes the
     * activity because the dump could not be saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    return;
                } else
                {
                    Toast.makeText(this, "Need storage access to save sysex dump!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
        }
    }

    private View mLayout;
    /**
     * Request code that links requestPermissions calls to the matching case in
     * onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 99;
    private boolean appHasStorageAccess()
    {
        return ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the platform asks for a rationale, a snackbar explains it and asks again on "Ok".
     */
    private void checkAndGetStorageWritePermission()
    {
        isExternalStorageWritable();
        // Request storage write permission if it is not granted yet and no rationale is needed.
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else askToRequestStoragePermissionAgain();
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or missing storage gives false.
     */
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }
    private void askToRequestStoragePermissionAgain()
    {
        // The indefinite snackbar stays until tapped, and "Ok" repeats the request with the same
        // request code so the result arrives in onRequestPermissionsResult again.
        Snackbar.make(mLayout, "Storage access needed to continue..." + "\n" +
                        "Try to access files again?",
                Snackbar.LENGTH_INDEFINITE).setAction("Ok", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityCompat.requestPermissions(SaveDumpActivity.this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }).show();
    }

    // MIDI Open/close commands to get on devices and Midi up and running
    public void tryToOpenAndSetMidiDevice(MidiDeviceInfo device)
    {
        // A null device, such as a missing intent extra, opens nothing, so no bytes are ever
        // received.
        if(device != null)
        {
            int outputPortNumber = 0;
            boolean foundOutputPort = false;
            // Takes the first port of type output; outputPortNumber stays 0 when the loop finds
            // none.
            for (MidiDeviceInfo.PortInfo port : device.getPorts())
            {
                if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
                {
                    outputPortNumber = port.getPortNumber();
                    foundOutputPort = true;
                    break;
                }
            }
            // Without an output port the toast and finish are posted to the UI thread.
            if (!foundOutputPort)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "MIDI Out not found",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            // Copied to a final local because the anonymous listener below can only capture
            // effectively final values.
            final int openPortNumber = outputPortNumber;

            // openDevice returns at once; its result comes back through mHandler, which is on the
            // main looper, so onDeviceOpened runs on the UI thread.
            mManager.openDevice(device, new MidiManager.OnDeviceOpenedListener()
            {
                @Override
                public void onDeviceOpened(MidiDevice device)
                {
                    if (device == null)
                    {
                        // tell the user and close the activity
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), "Failed to open device",
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else
                    {
                        String deviceName = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                        // name of the connected device as reported by the device
                        if (deviceName == null)
                            deviceName = "(DEVICE NAME N/A)";

                        tvSetText(textView4,"MIDI Out: " + deviceName);
                        // Device and port are kept in fields so every close path can find them;
                        // they are set only after the device has opened.
                        mConnectedDeviceInfo = device.getInfo();
                        mOpenDevice = device;
                        mOutputPort = mOpenDevice.openOutputPort(openPortNumber);
                        // When the port cannot be opened the device is closed and mOpenDevice
                        // cleared, so the close paths, which need both fields, skip it before the
                        // activity ends.
                        if (mOutputPort == null)
                        {
                            try {mOpenDevice.close(); mOpenDevice = null;} catch (IOException e){}
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(), "Failed to open MIDI out",
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                            return;
                        }
                        // From this call on, data the device sends on this port is delivered to
                        // MidiReceiverWrap.onSend.
                        mOutputPort.onConnect(mReceiver);       // MidiReceiver for other device
                    }
                }
            }, mHandler);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Teardown needs both device and port; the receiver is detached before the port closes,
        // and the fields are nulled so onDestroy or a menu action later finds nothing to close,
        // while onStart opens them again.
        if (mOpenDevice != null && mOutputPort != null)
        {
            if(mReceiver != null)
                mOutputPort.onDisconnect(mReceiver);
            mReceiver = null;
            try {mOutputPort.close(); mOpenDevice.close(); mOutputPort = null; mOpenDevice = null;}
            catch (IOException e){
            }
        }
    }

    /**
     * Sum of the lengths of all messages in Target, shown as Received Bytes; kept in step on every
     * add, removal and clear.
     */
    int TargetTotalSize = 0;
    /**
     * Read by onCreateOptionsMenu and onPrepareOptionsMenu; after changing them
     * invalidateOptionsMenu must be called for the menu to follow. Cancel starts enabled, Save and
     * Refresh only after data arrives.
     */
    boolean showSaveButton = false, showRefreshButton = false, showCancelButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_save_dump_list_view);
        mLayout = findViewById(R.id.saveDumpLayout);
        setTitle("Manual Dump");
        robotoItalicTypeface = Typeface.createFromAsset(getAssets(),"Roboto-Italic.ttf");
        robotoRegularTypeface = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
        textView3 = findViewById(R.id.textView3);
        textView3.setTypeface(robotoItalicTypeface);
        textView3.setText("Received Bytes: 0");
        textView4 = findViewById(R.id.textView4);
        textView4.setTypeface(robotoRegularTypeface);
        textView4.setText(" ");
        mHandler = new Handler(Looper.getMainLooper());
        listViewSaveDump = findViewById(R.id.listViewSaveDump);
        // The adapter is given Target itself, so changes to Target show once the adapter is
        // notified or rebuilt.
        Target = new ArrayList<byte[]>();
        dumpArrayAdapter = new DumpArrayAdapter(this,R.layout.dump_list_item_single,Target,true);

        dumpArrayAdapter.setMainContext(this);
        listViewSaveDump.setAdapter(dumpArrayAdapter);
        mByteStream = new ByteArrayOutputStream();

        mAdView = findViewById(R.id.receiveSyxAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }



    /**
     * Removes the message at index position; the index must be valid or Target.get throws.
     * Example: 300 bytes total minus a 12-byte message leaves 288.
     */
    public void removeFromListAndUpdateAdapter (int position)
    {
        byte[] removedMessage = Target.get(position);
        Target.remove(position);                // get rid of useless data
        TargetTotalSize -= removedMessage.length;
        // A new adapter is set instead of notifying the old one, and the saved scroll state is put
        // back afterwards so the list stays where it was.
        STATE = listViewSaveDump.onSaveInstanceState();
        dumpArrayAdapter = new DumpArrayAdapter(this,R.layout.dump_list_item_single,Target,true);
        dumpArrayAdapter.setMainContext(this);
        listViewSaveDump.setAdapter(dumpArrayAdapter);
        listViewSaveDump.onRestoreInstanceState(STATE);
        // When the last message is gone, Save and Refresh are greyed out again.
        if(TargetTotalSize <= 0)
        {
            showSaveButton = false; showRefreshButton = false;
            invalidateOptionsMenu();
        }
        tvSetText(textView3,"Received Bytes: " + TargetTotalSize);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // A fresh receiver is needed here because onStop sets the old one to null; its f0_received
        // starts false.
        mReceiver = new MidiReceiverWrap();
        mManager = (MidiManager)getSystemService(Context.MIDI_SERVICE);

        Intent intent = getIntent();
        // Both values come from the launching intent under these keys and are null when the extra
        // is missing.
        sdConnectedDevice = intent.getParcelableExtra("CONNECTED_DEVICE_INFO_K");
        currentShownDirPath = intent.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K");

        tryToOpenAndSetMidiDevice(sdConnectedDevice);
        checkAndGetStorageWritePermission();
    }

    @Override
    public void onDestroy()
    {
        // Same teardown as onStop; after a normal stop both fields are already null and this block
        // is skipped.
        if (mOpenDevice != null && mOutputPort != null)
        {
            if(mReceiver != null)
                mOutputPort.onDisconnect(mReceiver);
            mReceiver = null;
            try {mOutputPort.close(); mOpenDevice.close(); mOutputPort = null; mOpenDevice = null;}
            catch (IOException e){}
        }

        super.onDestroy();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs again after each invalidateOptionsMenu and copies the three flags onto the items,
        // so the menu follows the receive state.
        super.onPrepareOptionsMenu(menu);
        MenuItem refreshButton = menu.findItem(R.id.action_refresh_dump_stream);
        refreshButton.setEnabled(showRefreshButton);

        MenuItem saveButton = menu.findItem(R.id.action_save_dump_into_file);
        saveButton.setEnabled(showSaveButton);

        MenuItem cancelButton = menu.findItem(R.id.action_cancel_save_dump);
        cancelButton.setEnabled(showCancelButton);

        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Applies the same three flags when the menu is first built.
        getMenuInflater().inflate(R.menu.menu_save_manual_dump, menu);
        MenuItem refreshButton = menu.findItem(R.id.action_refresh_dump_stream);
        refreshButton.setEnabled(showRefreshButton);

        MenuItem saveButton = menu.findItem(R.id.action_save_dump_into_file);
        saveButton.setEnabled(showSaveButton);

        MenuItem cancelButton = menu.findItem(R.id.action_cancel_save_dump);
        cancelButton.setEnabled(showCancelButton);

        return true;
    }

    /**
     * Returns true once the file is written. A null folder, an existing file or a failed write
     * returns false without finishing, so the dump is kept. An existing file is never
     * overwritten. Messages are written back to back in the order they arrived.
     */
    private boolean saveReceivedBatchMsg (String filename)
    {
        // writes all received messages into a new file in the currently shown directory
        if(currentShownDirPath == null) return false;
        // The name is used exactly as typed, relative to the shown folder; the dialog prefills
        // ".syx".
        File sdNewFile = new File(currentShownDirPath, filename);
        if (sdNewFile.exists())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                { Toast.makeText(SaveDumpActivity.this, "File already exists. Cancel Save.", Toast.LENGTH_SHORT).show(); }
            });
            return false;
        }
        else
        {
            try {
                // try-with-resources closes the stream even when a write throws, and that
                // exception reaches the catch below.
                sdNewFile.createNewFile();
                try (FileOutputStream stream = new FileOutputStream(sdNewFile)) {
                    // Messages of 10 and 20 bytes, for example, give a 30-byte file with the
                    // 10-byte message first.
                    for (byte[] message : Target) stream.write(message);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { Toast.makeText(SaveDumpActivity.this, "New patch successfully created!", Toast.LENGTH_SHORT).show(); }
                });
            } catch (IOException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { Toast.makeText(SaveDumpActivity.this, "Save Error: File Write Error", Toast.LENGTH_SHORT).show(); }
                });
                return false;
            }
        }
        // A successful save ends the activity here, before returning true.
        finish();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.action_cancel_save_dump:
                // Disconnects and closes before finishing; the received dump is dropped without
                // saving.
                if (mOpenDevice != null && mOutputPort != null)
                {
                    if(mReceiver != null)
                        mOutputPort.onDisconnect(mReceiver);
                    mReceiver = null;
                    try {mOutputPort.close(); mOpenDevice.close(); mOutputPort = null; mOpenDevice = null;}
                    catch (IOException e){}
                }
                finish();
                return true;
            case R.id.action_refresh_dump_stream:
                // Discards everything collected: the partly assembled message, the list and the
                // byte count, and greys out Save and Refresh until new data arrives.
                showRefreshButton = false; showSaveButton = false;
                this.invalidateOptionsMenu();
                mByteStream.reset();
                Target.clear();
                runOnUiThread(new Runnable() {  @Override public void run() { dumpArrayAdapter.notifyDataSetChanged(); } });
                TargetTotalSize = 0;
                tvSetText(textView3,"Received Bytes: 0");
                return true;
            case R.id.action_save_dump_into_file:
                // Stops collecting before the dialog opens. Cancel finishes the activity; a
                // dialog dismissed without a button, or a save that wrote nothing, collects again.
                listenToOutputPort = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent because the dialog provides the container for this
                // view.
                View custom = inflater.inflate(R.layout.custom_dialog, null);
                builder.setView(custom);
                final EditText edt = custom.findViewById(R.id.edit1);
                // Cursor at 0 places typed text before the extension, so typing bank1 yields
                // bank1.syx.
                edt.setText(".syx");
                edt.setSelection(0);
                builder.setTitle("Enter File Name");
                builder.setMessage("Save in: " + "\n" + this.currentShownDirPath);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // close the MIDI output port
                        if (mOpenDevice != null && mOutputPort != null)
                        {
                            if(mReceiver != null)
                                mOutputPort.onDisconnect(mReceiver);
                            mReceiver = null;
                            try {mOutputPort.close(); mOpenDevice.close(); mOpenDevice = null; mOutputPort = null;}
                            catch (IOException e){}
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                        // This must run before Target.clear(), since it writes the contents of
                        // Target. When nothing was written, the dump stays for another try.
                        if (!saveReceivedBatchMsg(edt.getText().toString()))
                        {
                            listenToOutputPort = true;
                            return;
                        }
                        // Reached only after a successful write; saveReceivedBatchMsg has already
                        // called finish.
                        Target.clear();
                        TargetTotalSize = 0;
                        finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // close the MIDI output port
                        if (mOpenDevice != null && mOutputPort != null)
                        {
                            if(mReceiver != null)
                                mOutputPort.onDisconnect(mReceiver);
                            mReceiver = null;
                            try {mOutputPort.close(); mOpenDevice.close(); mOutputPort = null; mOpenDevice = null;}
                            catch (IOException e){}
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                        // Cancel throws the dump away without writing anything.
                        Target.clear();
                        TargetTotalSize = 0;
                        dialog.dismiss();
                        finish();
                    }
                });
                // When no button was pressed the port is still open, so clearing the pause flag is
                // all it takes to resume.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) { listenToOutputPort = true; }
                });
                AlertDialog ad = builder.create();
                ad.show();
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard so the file name can be typed straight away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts setText to the UI thread, so the receiver callback can update labels; on the UI thread
     * runOnUiThread runs the update at once.
     */
    private void tvSetText(TextView ftv, final CharSequence ftext)
    {
        runOnUiThread(new Runnable() { @Override public void run() { ftv.setText(ftext); } });
    }

    /**
     * Assembles SysEx messages from F0 to F7. f0_received and mByteStream live across calls, so
     * one message may arrive spread over several onSend calls.
     */
    class MidiReceiverWrap extends MidiReceiver
    {
        /**
         * True from an accepted F0 until the next F7; kept between onSend calls.
         */
        public boolean f0_received = false;

        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp)
        {
            if(listenToOutputPort == false)
            {
                // ignore incoming data while the save dialog is open
                return;
            }
            for(int i = 0; i < count; i++)
            {
                // Bit 7 marks a MIDI status byte; data bytes inside SysEx are 0 to 127 and have it
                // clear.
                int statusBit = (data[offset + i] >> 7) & 1;
                byte currentByte = data[offset + i];
                // skip status bytes other than SOX (F0) and EOX (F7)
                if( statusBit != 0 && currentByte != (byte)0xF0 && currentByte != (byte)0xF7) continue;
                // For F0 43 10 F7 in one call: F0 resets and writes, 43 and 10 are appended, F7 is
                // appended and the 4-byte message is posted.
                if(f0_received && currentByte == (byte)0xF7)
                {
                    //     f7 EOX
                    mByteStream.write(data,offset+i, 1);
                    // The buffer is copied before the reset below, so the posted message is not
                    // changed by later bytes.
                    final byte[] message = mByteStream.toByteArray();
                    // Target and its total are changed only on the UI thread; the adapter is
                    // rebuilt and the list scrolls to the newest message.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Target.add(message);
                            TargetTotalSize += message.length;
                            tvSetText(textView3,"Received Bytes: " + Integer.toString(TargetTotalSize));
                            dumpArrayAdapter = new DumpArrayAdapter(SaveDumpActivity.this,R.layout.dump_list_item_single,Target,true);
                            dumpArrayAdapter.setMainContext(SaveDumpActivity.this);
                            listViewSaveDump.setAdapter(dumpArrayAdapter);
                            listViewSaveDump.setSelection(listViewSaveDump.getCount() - 1);
                        }
                    });
                    mByteStream.reset();
                    f0_received = false;
                }
                else if(!f0_received && currentByte == (byte)0xF0)
                {
                    //     f0 SOX
                    f0_received = true;
                    // The reset drops any bytes written outside a message, such as data before the
                    // first F0 or a stray F7, which the final else branch also stores. A second F0
                    // before F7 fails the !f0_received test and is stored as ordinary data.
                    mByteStream.reset();                                   // FIRST 'reset' the stream
                    mByteStream.write(data, offset + i, 1);        // WRITE first data package <f0>
                }
                else
                    mByteStream.write(data,offset+i, 1);           // WRITE Any other continuing data
            }
            // Runs after every delivered packet, even one without a complete message, so Save and
            // Refresh are enabled as soon as any byte arrives while listening.
            showRefreshButton = true; showSaveButton = true;
            invalidateOptionsMenu();
        }
    }

}
