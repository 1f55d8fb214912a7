/*
 * Lets the user browse external storage and store one folder as the "default_folder" preference.
 * Once write permission is granted, it lists the storage root. showNewDir fills the ListView with
 * an up entry, subfolders and .syx files, and tapping a folder calls showNewDir again, so
 * currentShownDir tracks the folder on screen. The menu's select action writes currentShownDir to
 * default shared preferences and finishes, returning control to the settings fragment that started
 * this activity.
 */
package iom.hde.sysexlibrarian;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChangeDefaultFolderActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to this
     * request.
     */
    public final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 99;
    /**
     * The select action saves whatever this holds at the moment it is tapped.
     */
    public String currentShownDir;
    ListView listView;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Change Default Folder");

        setContentView(R.layout.activity_change_default_folder);

        listView = findViewById(R.id.listView22);
        textView = findViewById(R.id.textView22);

        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        // Storage is listed now if write permission is already granted, else once the user grants
        // it; until then currentShownDir stays null.
        if (ContextCompat.checkSelfPermission(this, Manifest.
                permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            getAndShowRootStorage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission was requested.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getAndShowRootStorage();
        }
    }

    private void getAndShowRootStorage() {
        // Get Root Storage
        currentShownDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        showNewDir(new File(currentShownDir));
    }

    private void showNewDir(File file) {

        // The label is set before the existence check, so a missing path still shows its name
        // while the list keeps its previous contents.
        tvSetText(textView, file.getAbsolutePath());

        if (file.exists() && file.isDirectory()) {
            currentShownDir = file.getAbsolutePath();
            FileFilter fileFilter;

            fileFilter = new FileFilter() {

                @Override
                public boolean accept(File file) {
                    // Keeps folders, plus files whose name ends in .syx in any letter case (for
                    // example PATCH.SYX); files are listed, but tapping them does nothing.
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".syx");
                }
            };

            final List<MyFile> listOfFiles = new ArrayList<MyFile>();

            // Offer a way up unless already at the storage root.
            if (!file.equals(new File(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
                listOfFiles.add(new MyFile(file.getParentFile(), true));
            }

            File[] files = file.listFiles(fileFilter);
            // A folder that cannot be listed shows no entries.
            if (files == null) files = new File[0];
            // File ordering compares path names, so folders and files are mixed, and on a
            // case-sensitive file system "B.syx" sorts before "a.syx".
            Arrays.sort(files);
            for (File f : files) {
                listOfFiles.add(new MyFile(f));
            }

            // A plain ArrayAdapter shows each MyFile's toString as a one-line text row.
            final ArrayAdapter syxFileAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_list_item_1, listOfFiles);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(syxFileAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            final MyFile itemClickedOn = (MyFile) adapterView.getItemAtPosition(position);

                            if (!itemClickedOn.isDirectory()) {
                                // Do Nothing
                            } else {
                                // Walking into a folder is just another showNewDir call; the up
                                // entry makes the same call with the parent folder.
                                currentShownDir = itemClickedOn.f.getAbsolutePath();
                                showNewDir(itemClickedOn.f);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_default_dir, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_select_current_dir:

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("default_folder", currentShownDir);
                // commit writes synchronously before the activity closes, so the settings
                // fragment's refresh in onActivityResult reads the new value.
                editor.commit();
                finish();
                return true;
            case R.id.action_cancel_select_dir:
                // Cancel leaves the stored folder unchanged.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the text change to the UI thread, so this method can be called from any thread.
     */
    private void tvSetText(final TextView textView, final CharSequence text) {
        ChangeDefaultFolderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }
}
