/*
 * Builds the preferences screen and fills the "default_checklist" list with an always-ask entry
 * valued "-999", followed by each stored checklist's name and id. Checklists are read once in
 * onCreate, and then the database helper is closed. The cached list drives the summary shown for
 * the current and newly chosen value. Two other preferences open the custom checklist and about
 * screens.
 */
package com.telravex.dd;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.ChecklistDao;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import java.util.List;

/**
 * Application preferences. Makes a list of available {@link Checklist}s. Allows the user to 
 * select a default checklist when they create a report. The user can choose to be asked for which 
 * checklist to use each time.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	
	/**
	 * Loaded once in onCreate and not refreshed, so summaries use the names read then.
	 */
	private List<Checklist> checklists;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		DaoSession daoSession;
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "dailydefects", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		
		ChecklistDao dao = daoSession.getChecklistDao();
		checklists = dao.loadAll();
		// The helper is closed once the list is in memory; nothing later queries the database.
		helper.close();
		
		final ListPreference defaultChecklist = (ListPreference) findPreference("default_checklist");
		
		Long defaultChecklistId = Long.valueOf(defaultChecklist.getValue());
		
		// Both arrays are one longer for the always-ask entry at index 0; with 2 checklists there
		// are 3 entries, and checklist i sits at i + 1.
		String[] entries = new String[checklists.size() + 1];
		String[] values = new String[checklists.size() + 1];
		
		entries[0] = getResources().getString(R.string.always_ask);
		values[0] = "-999";
		
		for (int i = 0; i < checklists.size(); i++) {
			entries[i + 1] = checklists.get(i).getTemplateName();
			values[i + 1] = checklists.get(i).getId().toString();
			
			// When the stored value is -999 nothing matches, and the summary keeps its value from
			// the XML.
			if (defaultChecklistId.equals(checklists.get(i).getId())) {
				defaultChecklist.setSummary(checklists.get(i).getTemplateName());
			}
		}
		
		defaultChecklist.setEntries(entries);
		defaultChecklist.setEntryValues(values);
		
		defaultChecklist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is one of the entry value strings set above.
				Long i = Long.valueOf((String)newValue);
				if (i == -999) {
					defaultChecklist.setSummary(getResources().getString(R.string.always_ask));
				}
				
				else {
					// An id with no matching checklist leaves the summary unchanged.
					for (int j = 0; j < checklists.size(); j++) {
						if (i.equals(checklists.get(j).getId())) {
							defaultChecklist.setSummary(checklists.get(j).getTemplateName());
						}
					}
				}
				// Returning true lets the new value be saved.
				return true;
			}
		});
		
		Preference manageCustomChecklists = findPreference("manage_custom_checklists");
		
		manageCustomChecklists.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent(getApplicationContext(), CustomChecklistActivity.class);
				startActivity(intent);
				
				// Returning false reports the click as not handled; the activity has already been
				// started.
				return false;
			}
		});
		
		Preference about = findPreference("about_daily_defects");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
				
				return false;
			}
		});
	}
}
