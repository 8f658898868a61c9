/*
 * Shows the summary screen of a daily defect report held by the hosting DefectReportActivity. It
 * builds a block of bold-labelled driver and vehicle details, and a list of only the items marked
 * defective, or a placeholder text when there are none. The title, the report buttons and the
 * share action all depend on whether the report is already complete. The share item's visibility
 * is set both in onPrepareOptionsMenu and in onResume, so whichever runs later decides it. The
 * inner adapter colours each row by severity and shows a camera button that opens the stored photo
 * in a dialog when its image file exists.
 */
package com.telravex.dd;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DailyDefectReport;

import java.util.ArrayList;
import java.util.List;

/**
 * onPrepareOptionsMenu and onResume cast getActivity() to DefectReportActivity to read the shared
 * report, so this fragment only works inside that activity.
 */
public class DefectReportCompleteFragment extends SherlockListFragment {
	private TextView defectCompleteTitle;
	private TextView defectDetails;
	private View reportButtons;
	private TextView reportDetails;
	private ListView defectiveItemList;
	/**
	 * Null until onPrepareOptionsMenu has run, which is why onResume checks it before toggling
	 * visibility.
	 */
	private MenuItem shareMenuItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_defect_report_complete,
				container, false);

		defectDetails = (TextView) view.findViewById(R.id.defect_details);
		defectCompleteTitle = (TextView) view
				.findViewById(R.id.defect_complete_title);
		reportButtons = view.findViewById(R.id.report_buttons);
		reportDetails = (TextView) view.findViewById(R.id.report_details);

		// SherlockListFragment binds its adapter to the view with android.R.id.list, so the
		// setListAdapter call in onResume fills this same ListView.
		defectiveItemList = (ListView) view.findViewById(android.R.id.list);

		// Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
		// invoked.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment_report_complete, menu);		
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// store a reference to the share menu item
		shareMenuItem = menu.findItem(R.id.menu_share);

		DailyDefectReport report = ((DefectReportActivity) getActivity()).getReport();
		// Share is offered only for a finished report; this repeats the check in onResume because
		// menu preparation and resume can come in either order.
		if (report.getComplete()) {
			shareMenuItem.setVisible(true);
		} else {
			shareMenuItem.setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final DailyDefectReport report = ((DefectReportActivity) getActivity())
				.getReport();

		// A report that is already complete gets the "already" title and loses its report buttons;
		// an unfinished one keeps the buttons visible so it can still be completed.
		if (report.getComplete()) {
			defectCompleteTitle.setText(R.string.daily_check_complete_already);
			reportButtons.setVisibility(View.GONE);

			if (shareMenuItem != null) {
				shareMenuItem.setVisible(true);
			}
		} else {
			defectCompleteTitle.setText(R.string.daily_check_complete);
			reportButtons.setVisibility(View.VISIBLE);

			if (shareMenuItem != null) {
				shareMenuItem.setVisible(false);
			}
		}

		// Each detail line is the label plus ": " with a bold span over that whole label, then the
		// plain value and a newline, e.g. a bold "Odometer reading: " followed by the formatted
		// reading; the odometer line is last and has no trailing newline.
		SpannableStringBuilder detailsBuilder = new SpannableStringBuilder();

		SpannableString driversName = new SpannableString(getResources()
				.getString(R.string.form_drivers_name) + ": ");
		driversName
				.setSpan(new StyleSpan(Typeface.BOLD), 0, driversName.length(), 0);
		detailsBuilder.append(driversName);
		detailsBuilder.append(report.getDriversName() + "\n");

		SpannableString vehicleRegistration = new SpannableString(getResources()
				.getString(R.string.form_vehicle_registration) + ": ");
		vehicleRegistration.setSpan(new StyleSpan(Typeface.BOLD), 0,
				vehicleRegistration.length(), 0);
		detailsBuilder.append(vehicleRegistration);
		detailsBuilder.append(report.getVehicleRegistration() + "\n");

		SpannableString vehicleMake = new SpannableString(getResources()
				.getString(R.string.form_vehicle_make) + ": ");
		vehicleMake
				.setSpan(new StyleSpan(Typeface.BOLD), 0, vehicleMake.length(), 0);
		detailsBuilder.append(vehicleMake);
		detailsBuilder.append(report.getVehicleMake() + "\n");

		SpannableString trailerNumber = new SpannableString(getResources()
				.getString(R.string.form_trailer_number) + ": ");
		trailerNumber.setSpan(new StyleSpan(Typeface.BOLD), 0,
				trailerNumber.length(), 0);
		detailsBuilder.append(trailerNumber);
		detailsBuilder.append(report.getTrailerNumber() + "\n");

		SpannableString odometerReadingLabel = new SpannableString(getResources()
				.getString(R.string.form_odometer_reading) + ": ");
		odometerReadingLabel.setSpan(new StyleSpan(Typeface.BOLD), 0,
				odometerReadingLabel.length(), 0);
		detailsBuilder.append(odometerReadingLabel);
		detailsBuilder.append(report.getFormattedOdometerReading());

		reportDetails.setText(detailsBuilder);

		// Only items flagged defective reach the list; the report's other checked items are
		// dropped here.
		List<CheckedItem> defectiveItemArrayList = new ArrayList<CheckedItem>();
		List<CheckedItem> checkedItems = report.getCheckedItemList();

		for (CheckedItem item : checkedItems) {
			if (item.getDefective()) {
				defectiveItemArrayList.add(item);
			}
		}

		// With no defects the placeholder text view is shown in place of the list.
		if (defectiveItemArrayList.size() == 0) {
			defectDetails.setVisibility(View.VISIBLE);
			defectiveItemList.setVisibility(View.GONE);
		} else {
			defectDetails.setVisibility(View.GONE);
			defectiveItemList.setVisibility(View.VISIBLE);

			// A new adapter is built on each resume, so the list reflects any change made to the
			// report since the fragment was last shown.
			DefectiveItemListAdapter adapter = new DefectiveItemListAdapter(
					getActivity(), defectiveItemArrayList);
			setListAdapter(adapter);
		}

	}

	/**
	 * Rows use the list_item_defective_item layout, backed by the filtered list of defective items
	 * passed in.
	 */
	public class DefectiveItemListAdapter extends ArrayAdapter<CheckedItem> {
		public DefectiveItemListAdapter(Context context,
				List<CheckedItem> defectiveItemArrayList) {
			super(context, R.layout.list_item_defective_item,
					defectiveItemArrayList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout v = (RelativeLayout) convertView;

			// A new row is inflated only when the ListView has no recycled view to pass in;
			// otherwise the recycled RelativeLayout is refilled.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = (RelativeLayout) inflater.inflate(
						R.layout.list_item_defective_item, null);
			}

			final CheckedItem c = getItem(position);

			TextView item = (TextView) v.findViewById(R.id.item_name);

			// Minor is tested first, then major, then critical, so the first flag that is set
			// decides the colour.
			if (c.getMinor()) {
				item.setTextColor(getContext().getResources().getColor(
						R.color.dark_grey));
			} else if (c.getMajor()) {
				item.setTextColor(getContext().getResources().getColor(
						R.color.holo_orange_dark));
			} else if (c.getCritical()) {
				item.setTextColor(getContext().getResources().getColor(
						R.color.holo_red_bright));
			}

			item.setText(c.getItemName());

			TextView details = (TextView) v.findViewById(R.id.item_details);
			details.setText(c.getDefectiveDetails());

			ImageButton camera = (ImageButton) v.findViewById(R.id.photo_icon);

			// The camera button appears only when the item's image file exists on disk; on click
			// the file is looked up again to get its absolute path for the dialog.
			if (c.getImageFile(getContext()).exists()) {
				camera.setVisibility(View.VISIBLE);
				camera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create the dialog fragment and show it
						ImageDialogFragment frag = new ImageDialogFragment(c
								.getImageFile(getContext()).getAbsolutePath());
						FragmentTransaction fragTran =

						getFragmentManager().beginTransaction();

						// DialogFragment.show with a transaction adds the dialog under the tag
						// "ImageDialogFragment" and commits the transaction.
						frag.show(fragTran, "ImageDialogFragment");

					}
				});
			} else {
				camera.setVisibility(View.GONE);
			}

			return v;
		}
	}
}
