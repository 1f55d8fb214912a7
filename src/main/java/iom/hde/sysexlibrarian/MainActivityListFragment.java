/*
 * Lists one folder's contents for MainActivity and drives folder navigation, sending, deleting and
 * renaming. Each folder gets its own fragment instance: the path arrives in the arguments under
 * ROOT_DIR_K, showNewDir fills listOfFiles and installs a MyArrayAdapter, and tapping a folder
 * replaces this fragment with a new one on the back stack. Tapping a file while MainActivity
 * reports a USB MIDI connection highlights the row and sends the file through writeSyxToUsbSerial.
 * Long-press multi-select fills selectedFiles, which the delete and rename actions use before
 * reloading the folder at the scroll position saved in STATE.
 */
package iom.hde.sysexlibrarian;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MainActivityListFragment extends ListFragment {

    /**
     * Bundle key written in onListItemClick and read back in onActivityCreated.
     */
    public static final String ROOT_DIR_K = "rootDirStrKey";

    public String currentShownDir;
    public View selectedItemView;
    /**
     * Scroll and selection state of the list view. It is saved on pause and stop and around every
     * reload, and restored in onResume.
     */
    Parcelable STATE = null;
    /**
     * Holds the same MyFile instances as listOfFiles, so removing one on uncheck finds the exact
     * object that was added.
     */
    List<MyFile> selectedFiles;
    List<MyFile> listOfFiles;
    ProgressDialog sendProgressDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both lists must exist before showNewDir, which clears and refills listOfFiles and reads
        // selectedFiles from its callbacks.
        listOfFiles = new ArrayList<MyFile>();
        selectedFiles = new ArrayList<MyFile>();

        Bundle args = getArguments();
        // Each instance needs ROOT_DIR_K naming an existing folder; otherwise no adapter is
        // installed for the notifyDataSetChanged call below to use.
        if (args != null) {
            String rootDirectory = args.getCharSequence(ROOT_DIR_K).toString();
            showNewDir(new File(rootDirectory));
        }

        ((MainActivity) getActivity()).mSelectedListItem = -1;

        ((MyArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Shares the STATE field with onPause, onStop and the reloads after delete or rename, so the
     * latest of these writes wins.
     */
    public void saveListFragmentState() {
        STATE = getListView().onSaveInstanceState();
    }

    public void restoreListFragmentState() {
        getListView().onRestoreInstanceState(STATE);
    }

    /**
     * A missing path or a file leaves everything unchanged, including currentShownDir and the
     * current adapter.
     */
    public void showNewDir(File file) {

        if (file.exists() && file.isDirectory()) {
            currentShownDir = file.getAbsolutePath();
            FileFilter fileFilter;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With "show_syx_only" off, the filter is null and listFiles returns every entry,
            // hidden files included.
            if (prefs.getBoolean("show_syx_only", false)) {
                fileFilter = new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory() || file.getName().toLowerCase().endsWith(".syx");
                    }
                };
            } else {
                fileFilter = null;
            }

            // Cleared and refilled in place, so the positions used by the selection callbacks
            // index the list that was just built.
            listOfFiles.clear();
            File[] files = file.listFiles(fileFilter);
            // A folder that cannot be listed shows no entries.
            if (files == null) files = new File[0];
            // Sorted by path name, so folders and files are mixed and case decides order on a
            // case-sensitive file system.
            Arrays.sort(files);
            for (File f : files) {
                listOfFiles.add(new MyFile(f));
            }

            MyArrayAdapter syxFileAdapter = new MyArrayAdapter(this.getActivity(),
                    android.R.layout.simple_list_item_1, listOfFiles, true);

            syxFileAdapter.setMainContext((MainActivity) getActivity());

            // The send icon is shown only while the activity reports a USB MIDI connection at the
            // moment the folder is loaded.
            if (((MainActivity) getActivity()).appIsConnectedToUsbMidi()) {
                syxFileAdapter.setShowIcon(true);
            }

            setListAdapter(syxFileAdapter);

            // Multiple modal mode starts the contextual action mode on long-press and reports each
            // check change below.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                // Read by onPrepareActionMode; it is updated on each check change, and
                // actionMode.invalidate makes the menu pick it up.
                boolean showRenameButton = true;

                @Override
                public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.contextualaction_delete:

                            // With nothing selected, the mode just closes without a dialog.
                            if (selectedFiles.size() > 0) {

                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                                // For example, three selected files give the title "Delete 3
                                // items?".
                                if (selectedFiles.size() == 1) {
                                    dialog.setTitle("Delete 1 item?");
                                } else {
                                    dialog.setTitle("Delete " + selectedFiles.size() + " items?");
                                }
                                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        for (MyFile f : selectedFiles) {
                                            // Non-empty folders are removed recursively with
                                            // FileUtils.deleteDirectory, ignoring an IOException.
                                            // Empty folders and files go through File.delete,
                                            // whose false result is ignored. Either way, a failed
                                            // item simply stays in the reloaded list.
                                            if (f.f.isDirectory() && f.f.listFiles().length > 0) {
                                                try {
                                                    FileUtils.deleteDirectory(f.f);
                                                } catch (IOException e) {
                                                    // Do nothing
                                                }
                                            } else {
                                                f.f.delete();
                                            }
                                        }

                                        // Cleared before finishing the mode; onDestroyActionMode
                                        // clears it again.
                                        selectedFiles.clear();
                                        actionMode.finish();

                                        // Saves the scroll position, rebuilds the list from disk,
                                        // then restores the position, so the view does not jump to
                                        // the top after items vanish.
                                        STATE = getListView().onSaveInstanceState();
                                        showNewDir(new File(currentShownDir));
                                        getListView().onRestoreInstanceState(STATE);

                                        ((MainActivity) getActivity()).mSelectedListItem = -1;
                                        ((MyArrayAdapter) getListAdapter()).notifyDataSetChanged();


                                        dialog.dismiss();
                                    }
                                });
                                // "No" only closes the mode; no files are touched.
                                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        actionMode.finish();
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog ad = dialog.create();
                                ad.show();
                            } else {
                                selectedFiles.clear();
                                actionMode.finish();
                            }
                            return true;
                        case R.id.contextualaction_rename_item:

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                            dialog.setView(dialogView);

                            final EditText edt = dialogView.findViewById(R.id.edit1);

                            // Set the text and place the cursor at the position just before the ".syx" extension.
                            edt.setText(selectedFiles.get(0).getName());
                            // Rename is enabled only when exactly one item is checked, so index 0
                            // is that item.
                            if (!selectedFiles.get(0).isDirectory()) {
                                // Puts the cursor before the last four characters without checking
                                // the extension: "patch.syx" (length 9) gives position 5, just
                                // before ".syx", and Math.max keeps a short name like "ab" at 0.
                                edt.setSelection(Math.max(0, selectedFiles.get(0).getName().length() - 4));
                            } else {
                                edt.setSelection(selectedFiles.get(0).getName().length());
                            }

                            dialog.setTitle("Rename File");
                            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String newFileName = edt.getText().toString();

                                    File fileDirPath = new File(currentShownDir);
                                    // The new name is resolved inside the folder on screen, not
                                    // the selected item's own path.
                                    File newFilePath = new File(fileDirPath, newFileName);

                                    // An existing target only shows a toast; otherwise renameTo
                                    // runs and its result is ignored.
                                    if (newFilePath.exists()) {
                                        // file path name already exists.

                                        Toast.makeText(getActivity(), "Cancel Rename: Path already exists.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        selectedFiles.get(0).f.renameTo(newFilePath);
                                    }

                                    // The mode closes whether or not the rename happened.
                                    actionMode.finish();

                                    // Hides the keyboard that was toggled open when the dialog
                                    // appeared.
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                                    dialog.dismiss();

                                    // Same save, reload and restore sequence as after delete, so
                                    // the list keeps its scroll position.
                                    STATE = getListView().onSaveInstanceState();
                                    showNewDir(new File(currentShownDir));
                                    getListView().onRestoreInstanceState(STATE);
                                }
                            });
                            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog ad = dialog.create();
                            ad.show();

                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Toggles the soft keyboard so it is open for the edit box as the
                            // dialog appears.
                            inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {

                    if (b) {
                        // i is the list position; the adapter was built from listOfFiles, so the
                        // same index finds the checked entry.
                        selectedFiles.add(listOfFiles.get(i));
                    } else {
                        selectedFiles.remove(listOfFiles.get(i));
                    }

                    // When the count drops to zero, the title is left as it was.
                    if (selectedFiles.size() > 0) {
                        actionMode.setTitle(selectedFiles.size() + " selected");
                    }

                    // Rename is allowed only with exactly one item checked; invalidate reruns
                    // onPrepareActionMode to apply it.
                    showRenameButton = selectedFiles.size() == 1;
                    actionMode.invalidate();
                }

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // Each new mode starts with an empty selection and the title "0 selected".
                    selectedFiles.clear();
                    actionMode.setTitle(selectedFiles.size() + " selected");
                    getActivity().getMenuInflater().inflate(R.menu.main_contextual_action_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                    MenuItem renameItem = menu.findItem(R.id.contextualaction_rename_item);
                    // Disabling the item, rather than hiding it, keeps the menu layout fixed as
                    // the count changes.
                    renameItem.setEnabled(showRenameButton);

                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Clearing here means the next long-press starts with an empty selection,
                    // however the mode ended.
                    selectedFiles.clear();
                    actionMode.finish();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on both pause and stop, so the value from stop is the one restored.
        STATE = getListView().onSaveInstanceState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onResume restores this after reloading the folder.
        STATE = getListView().onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // STATE is null on the first resume, when onActivityCreated has already loaded the folder.
        // On later resumes the folder is reread from disk, which picks up outside changes, and the
        // scroll is restored. Afterwards the activity's currentShownDir and its label are set to
        // this fragment's folder, so the activity follows back-stack navigation.
        if (STATE != null) {
            if (currentShownDir != null) {
                showNewDir(new File(currentShownDir));
            }

            getListView().onRestoreInstanceState(STATE);
        }

        ((MainActivity) getActivity()).currentShownDir = currentShownDir;
        ((MainActivity) getActivity()).tvSetText(((MainActivity) getActivity()).currentFolderShownTV, currentShownDir);
    }

    @Override
    public void onListItemClick(ListView l, final View clickedView, int position, long id) {
        super.onListItemClick(l, clickedView, position, id);
        final MyFile itemClickedOn = (MyFile) l.getItemAtPosition(position);

        if (itemClickedOn.isDirectory()) {
            String newRootDirectory = itemClickedOn.getAbsolutePath();

            // Each folder gets a new fragment on the back stack, so Back returns to the previous
            // folder's fragment, whose onResume reloads it and restores its STATE.
            MainActivityListFragment myListFragment = new MainActivityListFragment();

            Bundle args = new Bundle();
            args.putCharSequence(ROOT_DIR_K, newRootDirectory);
            myListFragment.setArguments(args);

            // Navigation happens only if the activity's layout has the fragment container.
            if (getActivity().findViewById(R.id.fragment_container) != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, myListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else {
            final MainActivity mainActivity = (MainActivity) getActivity();

            // Without a USB MIDI connection, tapping a file does nothing.
            if (mainActivity.appIsConnectedToUsbMidi()) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The bounds check skips a stale index from a longer list; for example, a
                        // highlight at 7 in a folder of 5 rows is not cleared.
                        if (mainActivity.mSelectedListItem > -1 && mainActivity.mSelectedListItem < getListAdapter().getCount()) {
                            // If the old row is off screen, getViewByPosition returns a freshly
                            // built view, so clearing its background has no visible effect.
                            View oldView = getViewByPosition(mainActivity.mSelectedListItem, getListView());
                            oldView.setBackgroundResource(0);
                        }

                        mainActivity.mSelectedListItem = position;
                        // The highlight is set before sending, so it stays on even if the send
                        // fails.
                        clickedView.setBackground(ContextCompat.getDrawable(getActivity(), R.color.colorListViewClick));
                        try {
                            // An IOException while sending is shown, and the row stays
                            // highlighted.
                            mainActivity.writeSyxToUsbSerial(itemClickedOn.f);
                        } catch (IOException e) {
                            Toast.makeText(mainActivity, "Send Error: File Read Error", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    }

    public View getViewByPosition(int pos, ListView listView) {
        // The visible range runs from the first visible position across getChildCount rows: with
        // first 10 and 6 children, positions 10 to 15 are on screen.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // Inside that range the on-screen child is returned, so position 12 gives child 2; outside
        // it, for example position 20, the adapter builds a new view that is not attached to the
        // list.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
