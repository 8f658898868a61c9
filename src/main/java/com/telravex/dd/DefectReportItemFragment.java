/*
 * Shows the name of one checked item, read from the fragment arguments under
 * CHECKED_ITEM_NAME_KEY, and keeps the step index stored under STEP_KEY for getStep to return.
 */
package com.telravex.dd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class DefectReportItemFragment extends SherlockFragment {

	public final static String CHECKED_ITEM_NAME_KEY = "CHECKED_ITEM_NAME";
	public final static String STEP_KEY = "STEP";
			
	private int step;
	private String checkedItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_defect_report_item, container, false);
		
		TextView itemText = (TextView) view.findViewById(R.id.checked_item_text);
		
		checkedItem = getArguments().getString(CHECKED_ITEM_NAME_KEY);
		// The arguments must be set before the view is created; a missing STEP_KEY reads as 0.
		step = getArguments().getInt(STEP_KEY);
		
		itemText.setText(checkedItem);
		
		return view;
	}
	
	protected int getStep() {
		return step;
	}
	
}
