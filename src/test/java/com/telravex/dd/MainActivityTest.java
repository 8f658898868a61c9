/*
 * Checks the main screen with Robolectric. It covers the empty state and the one-time seeding of
 * the two built-in checklists, and new reports made from the picker or from the default checklist.
 * It also covers opening a report to the right screen, deleting selected reports together with
 * their items and photos, and the menu entry that offers another app's store page.
 */
package com.telravex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DaoSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import java.util.List;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTheEmptyStateAndSeedsTheBuiltInChecklistsOnce() {
		MainActivity main = startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_reports_info).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_reports_checklists).getVisibility());

		// A second start must not seed the checklists again.
		startMain();
		List<Checklist> checklists = session().getChecklistDao().loadAll();
		assertEquals(2, checklists.size());
		assertEquals("Goods vehicle", checklists.get(0).getTemplateName());
		assertEquals(21, checklists.get(0).getItemList().size());
		assertEquals("Fuel and oil leaks", checklists.get(0).getItemList().get(0));
		assertEquals("Windscreen and glass", checklists.get(0).getItemList().get(20));
		assertEquals(19, checklists.get(1).getItemList().size());
	}

	@Test
	public void newReportStoresItsItemsUncheckedAndCopiesTheNewestReport() {
		// The controller is kept so the screen can be paused and resumed once the default
		// checklist is set.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		clickMenu(main, R.id.menu_add_report);
		AlertDialog picker = dialog();
		assertEquals("Passenger vehicle", shadowOf(picker).getItems()[1]);
		shadowOf(picker).clickOnItem(1);
		idle();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(DefectReportActivity.class.getName(), edit.getComponent().getClassName());

		DaoSession session = session();
		DailyDefectReport first = session.getDailyDefectReportDao().load(edit.getLongExtra("id", -1));
		// The name comes from the owner's row that the test's contacts provider returns.
		assertEquals("Owner Name", first.getDriversName());
		List<CheckedItem> items = first.getCheckedItemList();
		// There are 19 items, matching the passenger checklist picked at row 1.
		assertEquals(19, items.size());
		assertEquals("Fuel and oil leaks", items.get(0).getItemName());
		for (CheckedItem item : items) {
			assertFalse(item.getChecked());
		}

		first.setVehicleRegistration("AB12 CDE");
		first.setVehicleMake("Volvo FH");
		first.setTrailerNumber("T7");
		session.update(first);
		Checklist goods = session.getChecklistDao().loadAll().get(0);
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("default_checklist", String.valueOf(goods.getId())).commit();
		controller.pause().resume();

		// With a default checklist set, the next new report skips the picker, so the latest dialog
		// is still the first picker.
		clickMenu(main, R.id.menu_add_report);
		assertEquals(picker, dialog());
		DailyDefectReport second = session().getDailyDefectReportDao()
				.load(shadowOf(main).getNextStartedActivity().getLongExtra("id", -1));
		assertEquals("Owner Name", second.getDriversName());
		// The second report copies the newest report's registration, make and trailer, and takes
		// the 21 items of the default goods checklist.
		assertEquals("AB12 CDE", second.getVehicleRegistration());
		assertEquals("Volvo FH", second.getVehicleMake());
		assertEquals("T7", second.getTrailerNumber());
		assertEquals(21, second.getCheckedItemList().size());
	}

	@Test
	public void driversNameStaysEmptyWithoutAnOwnerProfile() {
		ownerName = null;
		long id = newReport(startMain(), 0);
		// With no profile row the name is empty, not null.
		assertEquals("", session().getDailyDefectReportDao().load(id).getDriversName());
	}

	@Test
	public void tappingAReportOpensTheFormOrTheCompletionScreen() {
		long id = newReport(startMain(), 0);
		// A new main screen lists the report just made.
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(View.GONE, main.findViewById(R.id.no_reports_info).getVisibility());
		shadowOf(list).performItemClick(0);
		assertEquals(id, shadowOf(main).getNextStartedActivity().getLongExtra("id", -1));

		DefectReportActivity report = openReport(id);
		// An incomplete report opens on the details form, and a complete one on the completion
		// screen.
		assertTrue(shown(report) instanceof DefectReportDetailsFragment);

		DailyDefectReport stored = session().getDailyDefectReportDao().load(id);
		stored.setComplete(true);
		session().update(stored);
		report = openReport(id);
		assertTrue(shown(report) instanceof DefectReportCompleteFragment);
		assertEquals("This daily check is complete",
				((TextView) report.findViewById(R.id.defect_complete_title)).getText().toString());
	}

	@Test
	public void deletingSelectedReportsAsksFirstThenRemovesTheirItemsAndPhotos() throws Exception {
		MainActivity main = startMain();
		newReport(main, 0);
		newReport(main, 1);

		main = startMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		DefectReportListFragment.DefectReportListAdapter adapter = (DefectReportListFragment.DefectReportListAdapter) list.getAdapter();
		// Long-presses row 0 and taps row 1, so both reports are selected and the message counts
		// 2.
		select(list, 1);
		act(list, R.id.menu_delete);
		assertEquals("Delete these 2 reports?", shadowOf(dialog()).getMessage().toString());
		// Cancelling deletes nothing.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, session().getDailyDefectReportDao().count());

		// Row 0 is the report to delete. Row 1's item count is what the checked items table must
		// keep.
		DailyDefectReport deleted = adapter.getItem(0);
		int itemsKept = adapter.getItem(1).getCheckedItemList().size();
		// A file is created at the first item's photo path so that its removal can be checked.
		File photo = deleted.getCheckedItemList().get(0).getImageFile(main);
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		// Tapping row 1 again deselects it, leaving one report and the singular message.
		shadowOf(list).performItemClick(1);
		act(list, R.id.menu_delete);
		assertEquals("Delete this report?", shadowOf(dialog()).getMessage().toString());
		clickButton(AlertDialog.BUTTON_POSITIVE);

		DaoSession session = session();
		assertEquals(1, session.getDailyDefectReportDao().count());
		assertNull(session.getDailyDefectReportDao().load(deleted.getId()));
		// Only the kept report's items remain, and the photo file is gone.
		assertEquals(itemsKept, session.getCheckedItemDao().count());
		assertFalse(photo.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void truckerTimerEntryOpensTheStorePageUnlessTheAppIsInstalled() {
		MainActivity main = startMain();
		// Without the package installed, the entry shows, and its dialog's positive button opens
		// the store page for that package.
		assertTrue(menu(main).findItem(R.id.menu_truckertimer).isVisible());
		clickMenu(main, R.id.menu_truckertimer);
		AlertDialog ad = dialog();
		assertEquals(View.GONE, ad.findViewById(R.id.ad_information).getVisibility());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.telravex.tt", store.getDataString());

		// Once the package is installed, a new main screen hides the entry.
		installTruckerTimer();
		assertFalse(menu(startMain()).findItem(R.id.menu_truckertimer).isVisible());
	}
}
