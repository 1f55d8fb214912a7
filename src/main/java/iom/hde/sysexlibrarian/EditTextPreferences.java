/*
 * A plain preference row whose summary is always the "default_folder" string from default shared
 * preferences, read fresh on each getSummary call; refreshSummary pushes that value through
 * setSummary so the displayed row redraws.
 */
package iom.hde.sysexlibrarian;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class EditTextPreferences extends Preference {
    public EditTextPreferences(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferences(Context context) {
        super(context);
    }

    public void refreshSummary() {
        setSummary(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("default_folder", null));
    }

    /**
     * Any summary from XML or setSummary is ignored, and the result is null when no folder is
     * stored.
     */
    @Override
    public CharSequence getSummary() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("default_folder", null);
    }
}
