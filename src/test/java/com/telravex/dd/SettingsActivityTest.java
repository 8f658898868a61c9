/*
 * Drives SettingsActivity under Robolectric through helpers from AppTestBase and checks its
 * preferences. The default-checklist list pairs a leading "Always ask" entry with one entry per
 * checklist, and its summary follows the chosen value even in a freshly started activity. Two
 * click listeners are checked by reading back the intent each one records: one opens the
 * custom-checklist screen, the other opens the about page, whose text is then read.
 */
package com.telravex.dd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Test;

public class SettingsActivityTest extends AppTestBase {

	@Test
	public void defaultChecklistListsAlwaysAskAndEveryChecklistAndItsSummaryFollows() {
		startMain();
		SettingsActivity settings = start(SettingsActivity.class, null);
		ListPreference checklist = (ListPreference) settings.findPreference("default_checklist");
		assertArrayEquals(new CharSequence[] { "Always ask", "Goods vehicle", "Passenger vehicle" }, checklist.getEntries());
		assertEquals("-999", checklist.getEntryValues()[0]);
		assertEquals("Always ask", checklist.getSummary());

		String passenger = checklist.getEntryValues()[2].toString();
		// Calling the listener directly only approves the change, and it must return true. It does
		// not store the value, so the next line sets it as the framework would.
		assertTrue(checklist.getOnPreferenceChangeListener().onPreferenceChange(checklist, passenger));
		checklist.setValue(passenger);
		assertEquals("Passenger vehicle", checklist.getSummary());
		// A second activity has only the saved preference to go on, so its summary shows that the
		// value was persisted and not just held by the first screen.
		checklist = (ListPreference) start(SettingsActivity.class, null).findPreference("default_checklist");
		assertEquals("Passenger vehicle", checklist.getSummary());
		// The return value is not checked here; only the summary going back to "Always ask" is.
		checklist.getOnPreferenceChangeListener().onPreferenceChange(checklist, "-999");
		assertEquals("Always ask", checklist.getSummary());

		Preference manage = settings.findPreference("manage_custom_checklists");
		manage.getOnPreferenceClickListener().onPreferenceClick(manage);
		assertEquals(CustomChecklistActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.findPreference("truck_check_20") != null);
	}

	@Test
	public void aboutShowsTheAboutPage() {
		SettingsActivity settings = start(SettingsActivity.class, null);
		Preference about = settings.findPreference("about_daily_defects");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		// The recorded intent is passed to start, so AboutActivity receives what the click sent.
		AboutActivity page = start(AboutActivity.class, shadowOf(settings).getNextStartedActivity());
		String text = ((TextView) page.findViewById(R.id.about_text)).getText().toString();
		assertTrue(text, text.startsWith("Daily Defects"));
		assertTrue(text, text.contains("daily walkaround check"));
	}
}
