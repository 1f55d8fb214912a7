/*
 * Shows a list of byte arrays as rows of hex text, each row with a cancel icon that asks the
 * owning SaveDumpActivity to remove that row. getView inflates a fresh row on every call, formats
 * the bytes with bytesToHex and binds the icon to the row's position. The icon does nothing until
 * setMainContext has been called, and one constructor flag decides whether rows are enabled.
 */
package iom.hde.sysexlibrarian;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DumpArrayAdapter extends ArrayAdapter<byte[]> {

    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext already returns the
     * context passed in, and the fonts can be loaded from assets here.
     */
    private Typeface robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
    private Typeface robotoTypefaceFat = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
    private LayoutInflater mLayoutInflater;
    private boolean itemsEnabled = false;

    SaveDumpActivity mainContext;

    public void setMainContext(SaveDumpActivity mainContext) {
        this.mainContext = mainContext;
    }

    public DumpArrayAdapter(Context context, int resource, List<byte[]> objects, boolean itemsEnabled) {
        super(context, resource, objects);
        this.itemsEnabled = itemsEnabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        byte[] item = getItem(position);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dump_list_item_single, parent, false);
        TextView dumpItemTextView = view.findViewById(R.id.dumpItemTextView);
        ImageView cancelItemImageView = view.findViewById(R.id.dumpItemCancelIcon);
        cancelItemImageView.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_cancel_black_24dp));
        // The row's position is captured when the row is built, and removal is requested by that
        // index.
        cancelItemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without setMainContext, taps on the icon are ignored.
                if (mainContext == null) {
                    return;
                }
                mainContext.removeFromListAndUpdateAdapter(position);
            }
        });

        dumpItemTextView.setTypeface(robotoTypefaceFat);
        dumpItemTextView.setText(bytesToHex(item));

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // One flag applies to every row, so rows are either all clickable or none are.
        return itemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
    }


    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // Each byte becomes two hex digits followed by a space.
    public static String bytesToHex(byte[] bytes) {
        // Each byte takes three chars, so the output ends with a space: {0x0F, (byte) 0xF0} gives
        // "0F F0 ", and an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte into 0..255; for example -16 becomes 240, whose high
            // and low nibbles, 15 and 0, pick "F" and "0".
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
}
