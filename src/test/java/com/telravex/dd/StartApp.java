package com.telravex.dd;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app: MainActivity through its real lifecycle under Robolectric, then prints what its
 * first screen shows. The README's start command runs it; the test command leaves it out.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		MainActivity activity = startMain();

		System.out.println("== " + activity.getTitle());
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("[" + menu.getItem(i).getTitle() + "]");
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
			System.out.println("- " + ((TextView) row.findViewById(R.id.report_date)).getText() + ":"
					+ ((TextView) row.findViewById(R.id.report_details)).getText());
		}
	}
}
