/*
 * Edits the item list of the checklist that the hosting CustomChecklistActivity has selected, in a
 * drag-sort list where items are reordered by a handle, removed by a click, or added through
 * addItem. onActivityCreated takes the checklist DAO from the activity's session, and each
 * onResume rebuilds the adapter from the selected checklist's items. Every edit changes the
 * adapter first, then calls setItemList on the checklist and saves it with a DAO update, so
 * adapter, selected and dao must all be set before an edit arrives.
 */
package com.telravex.dd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.ChecklistDao;

import java.util.List;

public class CustomChecklistItemsFragment extends SherlockListFragment {

	private Checklist selected;
	private ArrayAdapter<String> adapter;
	private ChecklistDao dao;
	private DragSortListView dslv;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dao = ((CustomChecklistActivity)getSherlockActivity()).getDaoSession().getChecklistDao();
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		dslv = (DragSortListView) inflater.inflate(R.layout.fragment_checklist_item_list, container, false);
		// One controller serves as both float view manager and touch listener: a drag starts on
		// touch-down of the drag_handle view, and a click on click_remove removes the row.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.CLICK_REMOVE);

		dslv.setFloatViewManager(controller);
		dslv.setOnTouchListener(controller);
		
	    dslv.setDropListener(new DragSortListView.DropListener() {
	    	public void drop(int from, int to) {
	    		// Equal positions mean the item was dropped where it started, so nothing is moved
	    		// or saved. Otherwise the item is taken out and put back in: dropping from 0 to 2
	    		// in [a,b,c] removes a to give [b,c], then inserts it at 2 to give [b,c,a].
	    		if (from != to) {
	    			String item = adapter.getItem(from);
	    			adapter.remove(item);
	    			adapter.insert(item, to);
	    			selected.setItemList();
	    			dao.update(selected);
	    		}
	    	}
	    });

		dslv.setRemoveListener(new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which) {
					adapter.remove(adapter.getItem(which));
					selected.setItemList();
					dao.update(selected);
				}
			});

		setHasOptionsMenu(true);

		dslv.setDragEnabled(true);
		
		return dslv;
	}

	public void addItem(String itemName) {
		// The adapter is only created in init, so an item added before the first onResume is
		// dropped without being saved.
		if (adapter != null) {
			adapter.add(itemName);
			selected.setItemList();
			dao.update(selected);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_checklist_item_list, menu);
	}

	public void onResume() {
        super.onResume();

        init();
    }

	protected void init() {
		// With no activity attached, init leaves selected and adapter as they were.
		if (getSherlockActivity() != null) {
			selected = ((CustomChecklistActivity)getSherlockActivity()).getSelectedChecklist();

			getSherlockActivity().getSupportActionBar().setTitle(selected.getTemplateName() );
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			List<String> items = selected.getItemList();

			adapter = new ArrayAdapter<String>(getSherlockActivity(),
					R.layout.list_item_checklist_item,
					R.id.text,
					items);

			setListAdapter(adapter);
		}
	}
	
}
