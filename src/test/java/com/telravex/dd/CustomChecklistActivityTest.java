/*
 * Drives the custom checklist screens through Robolectric and reads the database after each step.
 * A new checklist copies a base checklist's items. Deleting it asks first and leaves the built-in
 * checklists alone. Each add, move and remove in the item editor is stored at once.
 */
package com.telravex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.ChecklistDao;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CustomChecklistActivityTest extends AppTestBase {

	/**
	 * Reads through a new session, so it sees the rows as the screens stored them.
	 */
	private static List<Checklist> customChecklists() {
		return session().getChecklistDao().queryBuilder().where(ChecklistDao.Properties.Custom.eq(true)).list();
	}

	@Test
	public void newChecklistCopiesItsBaseAndDeletingOneAsksFirst() {
		// Starting the main screen seeds the two built-in checklists that the base picker offers.
		startMain();
		CustomChecklistActivity custom = start(CustomChecklistActivity.class, null);
		assertEquals(View.VISIBLE, custom.findViewById(R.id.no_checklists_info).getVisibility());

		clickMenu(custom, R.id.menu_add_checklist);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		((EditText) dialog().findViewById(R.id.checklist_name)).setText("Minibus");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(custom.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CustomChecklistItemsFragment);
		Checklist minibus = customChecklists().get(0);
		assertEquals("Minibus", minibus.getTemplateName());
		// Row 1 of the picker is the second stored checklist, so the copy must hold the same items
		// in the same order.
		assertEquals(session().getChecklistDao().loadAll().get(1).getItemList(), minibus.getItemList());

		clickMenu(custom, android.R.id.home);
		ListView list = (ListView) custom.findViewById(android.R.id.list);
		assertEquals(View.GONE, custom.findViewById(R.id.no_checklists_info).getVisibility());
		assertEquals(1, list.getAdapter().getCount());

		// With no rows given, only the single custom checklist at row 0 is selected.
		select(list);
		act(list, R.id.menu_delete);
		assertEquals("Delete this checklist?", shadowOf(dialog()).getMessage().toString());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, customChecklists().size());
		// The two built-in checklists remain.
		assertEquals(2, session().getChecklistDao().count());
		assertEquals(View.VISIBLE, custom.findViewById(R.id.no_checklists_info).getVisibility());
	}

	@Test
	public void itemEditorStoresEachAddedMovedAndRemovedItem() {
		// Stores a custom checklist of three items. The report this also makes is not used here.
		newReportOn(startMain(), "Lights", "Tyres", "Brakes");
		CustomChecklistActivity custom = start(CustomChecklistActivity.class, null);
		shadowOf((ListView) custom.findViewById(android.R.id.list)).performItemClick(0);
		idle();

		clickMenu(custom, R.id.menu_add_item);
		((EditText) dialog().findViewById(R.id.checklist_name)).setText("Coupling");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Lights", "Tyres", "Brakes", "Coupling"), customChecklists().get(0).getItemList());

		DragSortListView items = (DragSortListView) custom.findViewById(android.R.id.list);
		// Moving Lights from 0 to 2 gives Tyres, Brakes, Lights, Coupling. Removing row 1 below
		// then drops Brakes.
		items.moveItem(0, 2);
		assertEquals(Arrays.asList("Tyres", "Brakes", "Lights", "Coupling"), customChecklists().get(0).getItemList());
		items.removeItem(1);
		idle();
		assertEquals(Arrays.asList("Tyres", "Lights", "Coupling"), customChecklists().get(0).getItemList());
	}
}
