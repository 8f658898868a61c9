/*
 * Runs the custom checklist screens on one database session, opened in onCreate and exposed
 * through getDaoSession. The list fragment is shown first. Choosing or creating a checklist stores
 * it as the selected checklist and swaps in the item editor on the back stack, so up or back pops
 * to the list. Menu items start dialog chains: pick a base checklist, then name its copy; or name
 * an item, which the editor then adds.
 */
package com.telravex.dd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import java.util.List;

/**
 * Manages the custom checklists: lists them, makes a new one from a base checklist, and hosts the
 * item editor for the checklist chosen.
 */
public class CustomChecklistActivity extends SherlockFragmentActivity {

	/**
	 * Opened once in onCreate; every dialog callback here reads and writes through it.
	 */
	private DaoSession daoSession;
	/**
	 * Null until editChecklist first runs; getSelectedChecklist returns it.
	 */
	private Checklist selectedChecklist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_checklist);

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "dailydefects", null);
		// The session keeps a writable database open for the activity's lifetime.
		daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();

		Fragment fragment = Fragment.instantiate(this, CustomChecklistListFragment.class.getName());
		// Replaced without a back stack entry, so the list is the bottom screen that popBackStack
		// returns to.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	/**
	 * Opens the item editor for the given checklist. Up, or back, returns to the list.
	 */
	public void editChecklist(Checklist checklist) {
		// Set before the editor fragment is created, so getSelectedChecklist already gives this
		// checklist when that fragment starts.
		selectedChecklist = checklist;

		Fragment fragment = Fragment.instantiate(this, CustomChecklistItemsFragment.class.getName());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
		.addToBackStack(null).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Pops the editor's back stack entry; on the list itself there is no entry, so nothing
			// is popped.
			getSupportFragmentManager().popBackStack();
			return true;
		case R.id.menu_add_checklist:
			pickBaseChecklist();
			return true;
		case R.id.menu_add_item:
			askItemName();
			return true;
		}
		// Unhandled ids return false so that other handlers can take them.
		return false;
	}

	/**
	 * Asks which checklist the new one starts from, then asks for its name.
	 */
	private void pickBaseChecklist() {
		final List<Checklist> checklists = daoSession.getChecklistDao().loadAll();

		// names[i] matches checklists.get(i), so the tapped index which maps back to the same
		// checklist; with no checklists the picker shows no rows.
		String[] names = new String[checklists.size()];
		for (int i = 0; i < checklists.size(); i++) {
			names[i] = checklists.get(i).getTemplateName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_pick_base_checklist);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nameChecklist(checklists.get(which));
			}
		});
		builder.show();
	}

	/**
	 * Stores a custom checklist with the base's items under the name given, and opens it.
	 */
	private void nameChecklist(final Checklist base) {
		final EditText name = (EditText) getLayoutInflater().inflate(R.layout.dialog_checklist_name, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_create_checklist_name);
		builder.setView(name);
		builder.setPositiveButton(R.string.dialog_confirm_create_positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Checklist checklist = new Checklist();
				checklist.setCustom(true);
				checklist.setTemplateName(name.getText().toString());
				// The base's items are appended first, and setItemList runs only once the list is
				// complete, before the insert.
				checklist.getItemList().addAll(base.getItemList());
				checklist.setItemList();
				daoSession.getChecklistDao().insert(checklist);

				// Opens the stored checklist straight in the item editor.
				editChecklist(checklist);
			}
		});
		// A null listener still closes the dialog, and nothing is stored.
		builder.setNegativeButton(R.string.dialog_confirm_create_negative, null);
		builder.show();
	}

	/**
	 * Asks for the name of a new item and adds it to the checklist being edited.
	 */
	private void askItemName() {
		// Reuses the name layout, whose root view is the EditText.
		final EditText name = (EditText) getLayoutInflater().inflate(R.layout.dialog_checklist_name, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_add_checklist_item);
		builder.setView(name);
		builder.setPositiveButton(R.string.dialog_add_checklist_positive, new DialogInterface.OnClickListener() {
			// The cast holds only while the item editor is the fragment in the container, as it is
			// after editChecklist.
			public void onClick(DialogInterface dialog, int id) {
				((CustomChecklistItemsFragment) getSupportFragmentManager().findFragmentById(R.id.container))
				.addItem(name.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.dialog_add_checklist_negative, null);
		builder.show();
	}

	protected Checklist getSelectedChecklist() {
		return selectedChecklist;
	}

	protected DaoSession getDaoSession() {
		return daoSession;
	}
}
