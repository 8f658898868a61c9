/*
 * Runs the first step of the report form. onCreateView finds the fields, and onActivityCreated
 * then fills them from the activity's shared report and attaches autocomplete lists read from
 * earlier rows of DAILY_DEFECT_REPORT. Choosing a registration from its dropdown fills in the
 * vehicle make last recorded for it. The start button hides the keyboard and calls beginReport,
 * which validates the required fields, copies them into the report and saves it through the dao.
 * It then tells the activity either to clear the checked items and go to completion, when nil
 * defects is ticked, or to go to the next step.
 */
package com.telravex.dd;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DailyDefectReportDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefectReportDetailsFragment extends SherlockFragment {
	
	private AutoCompleteTextView driversName;
	private AutoCompleteTextView vehicleRegistration;
	private AutoCompleteTextView vehicleMake;
	private AutoCompleteTextView trailerNumber;
	private EditText odometerReading;
	private CheckBox nilDefects;
	/**
	 * dao and report are both set in onActivityCreated, and beginReport depends on them having
	 * been set before the start button is pressed.
	 */
	private DailyDefectReportDao dao;
	private DailyDefectReport report;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		dao = ((DefectReportActivity) getSherlockActivity()).getDaoSession().getDailyDefectReportDao();
		report = ((DefectReportActivity) getSherlockActivity()).getReport();		
				
		driversName.setText(report.getDriversName());
		vehicleRegistration.setText(report.getVehicleRegistration());
		vehicleMake.setText(report.getVehicleMake());
		trailerNumber.setText(report.getTrailerNumber());
		
		// A reading of 0 counts as not yet entered, so the field is left empty rather than showing
		// a zero.
		if (report.getOdometerReading() != 0) {
			odometerReading.setText(report.getFormattedOdometerReading());
		}		
				
		// DISTINCT with ORDER BY yields each earlier driver name once, alphabetically, as the
		// dropdown suggestions.
		final Cursor autocompleteCursor = dao.getDatabase().rawQuery("SELECT DISTINCT DRIVERS_NAME FROM DAILY_DEFECT_REPORT ORDER BY DRIVERS_NAME", null);
		
		List<String> autocompleteArray = new ArrayList<String>();
		
		while (autocompleteCursor.moveToNext()) {
			autocompleteArray.add(autocompleteCursor.getString(0));
		}
		
		// The cursor is read fully into a list and closed before the adapter is built, so the
		// adapter keeps no hold on the database.
		autocompleteCursor.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_dropdown_item_1line, autocompleteArray.toArray(new String[0]));
		driversName.setAdapter(adapter);
		
		// For each registration the subquery keeps only rows at its latest REPORT_DATE, so the
		// paired make comes from the most recent report; e.g. a registration saved first with make
		// A and later with make B returns only B. If two rows share that latest date with
		// different makes, both are returned and the map below keeps whichever comes last.
		final Cursor vehicleRegistrationCursor = dao.getDatabase().rawQuery("SELECT DISTINCT V.VEHICLE_REGISTRATION, V.VEHICLE_MAKE FROM DAILY_DEFECT_REPORT V WHERE V.REPORT_DATE IN (SELECT MAX(A.REPORT_DATE) FROM DAILY_DEFECT_REPORT A WHERE A.VEHICLE_REGISTRATION = V.VEHICLE_REGISTRATION) ORDER BY VEHICLE_REGISTRATION", null);
		
		List<String> vehicleRegistrationArray = new ArrayList<String>();
		
		// Maps each registration to its make; the item-click listener reads it to autofill the
		// make field.
		final Map<String, String> makeAutoFillMap = new HashMap<String, String>();
		
		while (vehicleRegistrationCursor.moveToNext()) {
			vehicleRegistrationArray.add(vehicleRegistrationCursor.getString(0));
			makeAutoFillMap.put(vehicleRegistrationCursor.getString(0), vehicleRegistrationCursor.getString(1));
		}
		
		vehicleRegistrationCursor.close();
		ArrayAdapter<String> regoadapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_dropdown_item_1line, vehicleRegistrationArray.toArray(new String[0]));
		vehicleRegistration.setAdapter(regoadapter);
		
		vehicleRegistration.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The click position refers to the filtered dropdown, and ArrayAdapter.getItem
				// reads from that same filtered list, so the key is the registration that was
				// actually picked.
				vehicleMake.setText(makeAutoFillMap.get(vehicleRegistration.getAdapter().getItem(position)));				
			}
			
		});	
		
		final Cursor vehicleMakeCursor = dao.getDatabase().rawQuery("SELECT DISTINCT VEHICLE_MAKE FROM DAILY_DEFECT_REPORT ORDER BY VEHICLE_MAKE", null);
		
		List<String> vehicleMakeArray = new ArrayList<String>();
		
		while (vehicleMakeCursor.moveToNext()) {
			vehicleMakeArray.add(vehicleMakeCursor.getString(0));
		}
		
		vehicleMakeCursor.close();
		ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_dropdown_item_1line, vehicleMakeArray.toArray(new String[0]));
		vehicleMake.setAdapter(makeAdapter);	
		
		final Cursor trailerNumberCursor = dao.getDatabase().rawQuery("SELECT DISTINCT TRAILER_NUMBER FROM DAILY_DEFECT_REPORT ORDER BY TRAILER_NUMBER", null);
		
		List<String> trailerNumberArray = new ArrayList<String>();
		
		while (trailerNumberCursor.moveToNext()) {
			trailerNumberArray.add(trailerNumberCursor.getString(0));
		}
		
		trailerNumberCursor.close();
		ArrayAdapter<String> trailerAdapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_dropdown_item_1line, trailerNumberArray.toArray(new String[0]));
		trailerNumber.setAdapter(trailerAdapter);
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_defect_report_details, container, false);
		
		Button b = (Button) view.findViewById(R.id.form_start_button);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before validation and any move to another step.
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				
				beginReport();
			}
			
		});
		
		driversName = (AutoCompleteTextView) view.findViewById(R.id.form_drivers_name);
		vehicleRegistration = (AutoCompleteTextView) view.findViewById(R.id.form_vehicle_registration);
		vehicleMake = (AutoCompleteTextView) view.findViewById(R.id.form_vehicle_make);
		trailerNumber = (AutoCompleteTextView) view.findViewById(R.id.form_trailer_number);
		odometerReading = (EditText) view.findViewById(R.id.form_odometer_reading);
		nilDefects = (CheckBox) view.findViewById(R.id.form_nil_defects);
		
		return view;
	}
	
	private void beginReport() {
		boolean valid = true;
		
		// Every required field is checked without stopping at the first failure, so all empty
		// fields show their errors together; a field that passes clears any earlier error and
		// copies its text into the report.
		if (driversName.getText() == null || driversName.getText().length() == 0) {
			valid = false;
			driversName.setError(getResources().getString(R.string.error_required));
		} else {
			driversName.setError(null);
			report.setDriversName(driversName.getText().toString());
		}
		
		if (vehicleRegistration.getText() == null || vehicleRegistration.getText().length() == 0) {
			valid = false;
			vehicleRegistration.setError(getResources().getString(R.string.error_required));
		} else {
			vehicleRegistration.setError(null);
			report.setVehicleRegistration(vehicleRegistration.getText().toString());
		}
		
		if (vehicleMake.getText() == null || vehicleMake.getText().length() == 0) {
			valid = false;
			vehicleMake.setError(getResources().getString(R.string.error_required));
		} else {
			vehicleMake.setError(null);
			report.setVehicleMake(vehicleMake.getText().toString());
		}
		
		// Trailer number is optional and is copied as it stands, including when empty.
		report.setTrailerNumber(trailerNumber.getText().toString());
		
		if (odometerReading.getText() == null || odometerReading.getText().length() == 0) {
			valid = false;
			odometerReading.setError(getResources().getString(R.string.error_required));
		} else {
			odometerReading.setError(null);
			report.setOdometerReading(Float.valueOf(odometerReading.getText().toString()));
		}
		
		// Valid fields were already copied into the in-memory report above even if another field
		// failed, but the report is saved through the dao only when every required field is
		// filled.
		if (valid) {
			dao.update(report);			
			
			// Ticking nil defects skips the item checks: the activity clears the checked items and
			// jumps straight to the completion step.
			if (nilDefects.isChecked()) {
				// clear the checkedItems
				((DefectReportActivity) getSherlockActivity()).clearCheckedItems(true);
				((DefectReportActivity) getSherlockActivity()).showCompletionStep();
			} else {
				((DefectReportActivity) getSherlockActivity()).showNextStep();
			}
		}
	}
}
