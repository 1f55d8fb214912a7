/*
 * Hosts the settings screen. The activity adds a PreferenceFragment that builds its entries from
 * an XML resource and turns the "default_folder" entry into a launcher for
 * ChangeDefaultFolderActivity, started with request code 9992. When that activity returns,
 * onActivityResult refreshes the entry's summary, which reads the folder back from default shared
 * preferences.
 */
package iom.hde.sysexlibrarian;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

public class AppPreferences extends AppCompatActivity {

    public SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_linear_layout);

        // Display the fragment as the main content.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        settingsFragment = new SettingsFragment();
        // android.R.id.content is the window's content root, so the fragment goes there rather
        // than inside the layout set above.
        transaction.add(android.R.id.content, settingsFragment);
        transaction.commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Same object as the "default_folder" preference, cast to the custom type so its summary
         * can be refreshed; it is null until onCreate runs.
         */
        EditTextPreferences folderPreference;

        public void refreshFolderPreferenceView() {
            if (folderPreference != null) {
                folderPreference.refreshSummary();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Returning from the folder chooser started below.
            if (requestCode == 9992) {
                // resultCode is not checked, so the summary is reread after a cancel too; in that
                // case it simply shows the unchanged folder.
                refreshFolderPreferenceView();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.app_preferences);

            Preference defaultFolderPreference = findPreference("default_folder");
            // The XML must declare "default_folder" as an EditTextPreferences, or this cast
            // throws.
            folderPreference = (EditTextPreferences) findPreference("default_folder");

            defaultFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), ChangeDefaultFolderActivity.class);

                    // The request code must match the one tested in onActivityResult, or the
                    // summary is never refreshed.
                    startActivityForResult(intent, 9992);
                    return true;
                }
            });

            defaultFolderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true accepts every new value, so it is always persisted.
                    return true;
                }
            });
        }
    }
}
