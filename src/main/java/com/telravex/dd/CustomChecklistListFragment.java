/*
 * Lists the custom checklists stored in the database and lets the user open one for editing or
 * select several for deletion. onActivityCreated takes the checklist DAO from the hosting
 * CustomChecklistActivity. Each onResume runs init, which clears the DAO session, queries the
 * checklists flagged custom, shows or hides the empty-state message and builds a new
 * ChecklistListAdapter over that list. The inner adapter supplies the contextual action mode; its
 * delete action asks for confirmation, deletes in one transaction, ends the action mode and calls
 * init again to reload.
 */
package com.telravex.dd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.multichoiceadapter.CheckableRelativeLayout;
import com.manuelpeinado.multichoiceadapter.MultiChoiceArrayAdapter;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.ChecklistDao;

import java.util.List;
import java.util.Set;

public class CustomChecklistListFragment extends SherlockListFragment  {

	private List<Checklist> checklists;

	private ChecklistListAdapter adapter;

	private ChecklistDao dao;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dao = ((CustomChecklistActivity)getSherlockActivity()).getDaoSession().getChecklistDao();

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View list = inflater.inflate(R.layout.fragment_custom_checklist_list, container, false);

		setHasOptionsMenu(true);

		return list;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_custom_checklist_list, menu);
	}

	public void onResume() {
        super.onResume();

        init();
    }

	protected void init() {
		if (getSherlockActivity() != null) {

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.title_custom_checklists));

			((CustomChecklistActivity)getSherlockActivity()).getDaoSession().clear();
			// The session is cleared first, so the query returns rows as they are now stored
			// rather than entities cached from earlier loads.
			checklists = dao.queryBuilder().
					where(ChecklistDao.Properties.Custom.eq(true)).list();

			if (checklists.size() == 0) {
				getSherlockActivity().findViewById(R.id.no_checklists_info).setVisibility(View.VISIBLE);
			} else {
				getSherlockActivity().findViewById(R.id.no_checklists_info).setVisibility(View.GONE);
			}

			adapter = new ChecklistListAdapter(getSherlockActivity());

			// pos indexes the checklists field directly, which matches the rows because the
			// adapter is built over that same list.
			adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					((CustomChecklistActivity)getActivity()).editChecklist(checklists.get(pos));

				}
			});

			// The adapter is bound through setAdapterView, not setListAdapter. getListView needs
			// the view made in onCreateView, which exists by the time onResume runs.
			adapter.setAdapterView(getListView());
		}
	}

	/**
	 * Multi-choice adapter over the fragment's checklists field. It reads that field both when it
	 * is built and in getViewImpl, so each reload in init replaces the adapter as well as the
	 * list.
	 */
	public class ChecklistListAdapter extends MultiChoiceArrayAdapter<Checklist> {

		public ChecklistListAdapter(Context context) {
			super(null, context, R.layout.list_item_custom_checklist, checklists);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.activity_custom_checklist_selected, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete:
				deleteSelectedItems();
				break;
			}

			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed on prepare.
			return false;
		}

		private void deleteSelectedItems() {
			// Checked positions come back as longs. Each is cast to int and turned into its
			// Checklist now, before the dialog opens, so the array holds the entities picked at
			// this moment.
			Set<Long> selection = getCheckedItems();

			final Checklist[] toDelete = new Checklist[selection.size()];

			int i = 0;
			for (long position : selection) {
				toDelete[i++] = getItem((int)position);
			}

			// With nothing checked, no dialog is shown.
			if (toDelete.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				// Two or more selections use the plural text with the count put in, so 3 selected
				// formats 3 into that string; a single selection uses the singular text.
				if (toDelete.length > 1) {
					builder.setMessage(String.format(getContext().getResources().getString(R.string.dialog_confirm_delete_checklist_plural), toDelete.length));
				} else {
					builder.setMessage(R.string.dialog_confirm_delete_checklist_singular);
				}

				// The dialog cannot be dismissed by back or an outside touch, so one of the two
				// buttons must be chosen.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_confirm_delete_positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((CustomChecklistActivity)getSherlockActivity()).getDaoSession().runInTx(new Runnable() {

							@Override
							public void run() {
								// All deletes run inside one session transaction, so they commit
								// together.
								for (Checklist c : toDelete) {
									dao.delete(c);
								}
							}

						});

						// The action mode ends, then init reloads from the database, so the
						// deleted rows disappear and a new adapter replaces the old one.
						finishActionMode();

						init();

					}
				});
				builder.setNegativeButton(R.string.dialog_confirm_delete_negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		}

		@Override
		public View getViewImpl(int position, View convertView, ViewGroup parent) {
			CheckableRelativeLayout v = (CheckableRelativeLayout) convertView;

			// A recycled row is reused as it is; a row is only inflated when none is passed in.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = (CheckableRelativeLayout)vi.inflate(R.layout.list_item_custom_checklist, null);
			}

			Checklist c = checklists.get(position);

			((TextView)v.findViewById(R.id.checklist_name)).setText(c.getTemplateName());

			return v;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state bundle is handed to the adapter's save. adapter is only set in init, so this
		// depends on onResume having run.
		adapter.save(outState);
	}

}
