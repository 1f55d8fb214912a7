/*
 * Builds the rows of the file browser list from MyFile items: each getView call inflates a row,
 * shows the name and, for files, the size and a type icon, and wires an edit button that starts
 * ShowSyxFileAsHex for that file. The MainActivity passed to setMainContext supplies the
 * highlighted row index and starts the viewer, so it must be set before any row is drawn. A single
 * itemsEnabled flag, from the constructor or setItemsEnabled, makes every row clickable or none.
 */
package iom.hde.sysexlibrarian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/*
    Custom adapter for the file list.
    Each list item shows the file icon, name and size, and files get an edit button
    that opens the file as hex. Enabling of items is controlled by
    areAllItemsEnabled() and isEnabled().
 */

public class MyArrayAdapter extends ArrayAdapter<MyFile>
{
    private LayoutInflater mLayoutInflater;
    MainActivity mainContext;
    private boolean itemsEnabled = false;
    /**
     * getContext() works in these initializers because field initializers run after the
     * ArrayAdapter constructor has stored the context; both fonts are loaded once per adapter and
     * only applied in getView.
     */
    private Typeface robotoTypeface = Typeface.createFromAsset(getContext().getAssets(),"Roboto-Medium.ttf");
    private Typeface robotoThinItalicTypeface = Typeface.createFromAsset(getContext().getAssets(),"Roboto-ThinItalic.ttf");

    private boolean showSendIcon = false;

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returns the same flag as isEnabled, so the list is either wholly clickable or wholly
        // inert.
        return itemsEnabled;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // The position is ignored; every row shares one enabled state.
        return itemsEnabled;
    }

    public void setShowIcon(boolean f)
    {
        showSendIcon = f;
    }

    public void setMainContext(MainActivity sdContext)
    {
        mainContext = sdContext;
    }

    public void setItemsEnabled(boolean sdEnabled)
    {
        itemsEnabled = sdEnabled;
    }

    public MyArrayAdapter(Context context, int resource, List<MyFile> objects, boolean ienabled)
    {
        super(context, resource, objects);
        itemsEnabled = ienabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused and a new row is inflated on each call, so background,
        // visibility and click listener never carry over from another item.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_single, parent, false);
        final MyFile item = getItem(position);

        // highlight the selected list item
        if(position == mainContext.mSelectedListItem && position > -1)
            convertView.setBackground(ContextCompat.getDrawable(mainContext,R.color.colorListViewClick));

        ImageView ivFileIcon = convertView.findViewById(R.id.ivFileIcon);
        ImageView ivButtonSend = convertView.findViewById(R.id.ivButtonSend);
        TextView tvFileName = convertView.findViewById(R.id.tvName);
        TextView tvFileSize = convertView.findViewById(R.id.tvFileSize);

        tvFileName.setTypeface(robotoTypeface);
        tvFileSize.setTypeface(robotoThinItalicTypeface);

        // toString gives "..." for the up-directory entry and the plain file name otherwise.
        tvFileName.setText(item.toString());

        if (item.isDirectory())                         // its a folder
            ivFileIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_folder_black_24dp));
        else                                                    // its a file
        {
            // Size text is made visible only for files; folder rows leave it as the layout sets
            // it.
            tvFileSize.setVisibility(View.VISIBLE);
            tvFileSize.setText(item.f.length() + " bytes");
            // The lowercased path is checked, so both NAME.SYX and name.syx get the SysEx icon;
            // any other file gets the question icon.
            if (item.getAbsolutePath().toLowerCase().endsWith(".syx"))
                ivFileIcon.setImageDrawable(getContext().getDrawable(R.drawable.file_syx_36));
            else
                ivFileIcon.setImageDrawable(getContext().getDrawable(R.drawable.question_36));

            ivButtonSend.setImageDrawable(getContext().getDrawable(R.drawable.ic_mode_edit_black_24dp));

            ivButtonSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mainContext == null) return;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Limit in bytes comes from default preferences, 10000000 if unset; a
                    // 12000000-byte file would get the toast and no viewer is started.
                    int fileMaxSize = prefs.getInt("view_file_max_length", 10000000);
                    if (item.f.length() > fileMaxSize)
                    {
                        Toast.makeText(getContext(), "File size too large.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent showFile = new Intent(mainContext, ShowSyxFileAsHex.class); // Show File as Hex activity
                    // The viewer receives the path as a string extra under FILE_TO_SHOW_K.
                    showFile.putExtra("FILE_TO_SHOW_K", item.getAbsolutePath());             // absolute path
                    mainContext.startActivity(showFile);  
                }
            });
        }
        // Return the completed view to render on screen
        return convertView;
    }

}
