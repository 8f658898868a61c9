package com.telravex.dd;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity through its real lifecycle under Robolectric, then prints what its
 * first screen shows. The README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle());
		try { shadowOf(activity).clickMenuItem(R.id.menu_settings); System.out.println("clicked: " + shadowOf(activity).getNextStartedActivity()); } catch (Throwable t) { t.printStackTrace(System.out); }
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("[menu] " + menu.getItem(i).getTitle());
			}
		}
		for (int id : new int[] { R.id.no_reports_info, R.id.no_reports_checklists }) {
			TextView text = (TextView) activity.findViewById(id);
			if (text.getVisibility() == View.VISIBLE) {
				System.out.println(text.getText());
			}
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("- " + ((TextView) row.findViewById(R.id.report_date)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.report_details)).getText());
		}
	}
}
