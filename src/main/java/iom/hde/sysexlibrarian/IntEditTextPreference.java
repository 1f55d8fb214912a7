/*
 * Edits a number as text but stores it as an int. persistString parses the text and saves it with
 * persistInt, getPersistedString turns the stored int back into text, and -1 stands for both "no
 * value" and unparseable input.
 */
package iom.hde.sysexlibrarian;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default passed in is ignored, and "-1" is returned when nothing is stored.
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        int intval;
        try {
            // Blank text, decimals, or values past the int range such as "3000000000" land in the
            // catch and store -1.
            intval = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Invalid number entered.",
                    Toast.LENGTH_SHORT).show();
            intval = -1;
        }

        return persistInt(intval);
    }

    @Override
    public CharSequence getSummary() {
        // A summary must be declared, since toString is called on it; with summary "Delay" and 20
        // stored, this returns "Delay", a blank line, then 20.
        String summary = super.getSummary().toString();
        int value = getPersistedInt(-1);
        return summary + "\n\n" + value;
    }
}
