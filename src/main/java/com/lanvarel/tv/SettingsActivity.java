/*
 * Shows the general preferences and tracks whether the user edited any of them through the static
 * settingsChanged flag. On Back or Up, a change restarts MainActivity with CLEAR_TOP and NEW_TASK
 * plus a returnFromSettings extra; otherwise the screen just finishes. The fragment fills the
 * first-tab list from the loaded categories at runtime and binds summaries for it and the
 * default-player preference.
 */
package com.lanvarel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the fragment's listener can set it; cleared in onCreate and again after the
     * initial summary binding, so only real user edits count.
     */
    protected static boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared for every new visit so a change from an earlier visit does not force a reload.
        settingsChanged = false;
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            // CLEAR_TOP removes the activities above MainActivity, and the extra lets MainActivity
            // tell this return apart from a normal launch.
            if (settingsChanged) {
                // re initialize main activity to reload data
                Intent intent = new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("returnFromSettings", true);
                startActivity(intent);
            } else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the Up-button logic so Back and Up behave the same way.
        if (settingsChanged) {
            // re initialize main activity to reload data
            Intent intent = new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("returnFromSettings", true);
            startActivity(intent);
        } else
            finish();
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Updates the summary to the human-readable entry and returns true so the new value is
         * saved. For a list, a value that matches no entry gives index -1 and a null summary; "-1"
         * maps to index 0, "None".
         */
        Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    Log.i("myTag", "current value: " + stringValue);
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);
                } else {
                    // if no listing to show then show values itself
                    preference.setSummary(stringValue);
                }
                // Also set by the initial calls from bindPreferenceSummary, which onCreate then
                // undoes.
                settingsChanged = true;
                return true;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // add category names list
            List<Category> list = AppUtils.loadCategories(getActivity());
            // finish() does not stop this method, so the list below is still built with only the
            // "None" entry.
            if (list.size() == 0) {
                Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            ListPreference firstTabPref = (ListPreference) findPreference(getString(R.string.key_first_tab));
            // Arrays are one longer than the category list because slot 0 holds "None"/"-1". Two
            // categories with ids 5 and 9 give values ["-1", "5", "9"].
            String entries[] = new String[list.size() + 1];
            String values[] = new String[list.size() + 1];
            entries[0] = "None";
            values[0] = "-1";
            for (int i = 1; i < list.size() + 1; i++) {
                Category category = list.get(i - 1);
                values[i] = String.valueOf(category.getId());
                entries[i] = category.getName();
            }
            // Entries and values must be set before binding, or the summary lookup finds no
            // matching index.
            firstTabPref.setEntries(entries);
            firstTabPref.setEntryValues(values);
            bindPreferenceSummary(firstTabPref);
            // player selection pref
            bindPreferenceSummary(findPreference(getString(R.string.key_default_player)));
            // the bindings above only show the stored values
            settingsChanged = false;
        }

        /**
         * Attaches the shared listener and calls it once with the stored value so the summary
         * shows immediately. Checkboxes are read as booleans defaulting to false; every other
         * preference is read as a string defaulting to "".
         */
        private void bindPreferenceSummary(Preference preference) {
            preference.setOnPreferenceChangeListener(preferenceChangeListener);
            if (preference instanceof CheckBoxPreference) {
                // Trigger the listener immediately with the preference's
                // current value.
                preferenceChangeListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), false));
            } else {
                // Trigger the listener immediately with the preference's
                // current value.
                preferenceChangeListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
            }
        }
    }
}
