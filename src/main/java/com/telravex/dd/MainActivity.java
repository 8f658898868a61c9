/*
 * Shows the defect report list, opens the "dailydefects" database into one DaoSession, and adds
 * the two built-in checklists when no non-custom checklist is stored. createDailyDefectReport
 * either uses the default checklist saved in preferences or asks the user to pick one. The private
 * overload then copies vehicle details from the newest report, inserts the report and one
 * CheckedItem per checklist entry, and opens it for editing. The activity also listens on the
 * default EventBus for completion changes and can share a completed report as a PDF at once.
 * onCreate must run first, since it sets daoSession for every DAO-based method.
 */
package com.telravex.dd;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telravex.dd.event.ReportCompletionChangedEvent;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.CheckedItemDao;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.ChecklistDao;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DailyDefectReportDao;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Set in onCreate to the latest created instance, after its session is opened.
	 */
	protected static MainActivity activity;
	
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Null until onCreate opens the database; getDaoSession returns it.
     */
    private DaoSession daoSession;
    
	/**
	 * String resources whose text becomes the 21 items of the built-in goods checklist, in this
	 * order.
	 */
	public static int[] goodsSteps = {
		R.string.step_1_fuel_oil,
		R.string.step_2_battery,
		R.string.step_3_tyres,
		R.string.step_4_spray_suppression,
		R.string.step_5_steering,
		R.string.step_6_security_of_load,
		R.string.step_7_mirrors,
		R.string.step_8_lights,
		R.string.step_9_reflectors,
		R.string.step_10_indicators,
		R.string.step_11_wipers,
		R.string.step_12_washers,
		R.string.step_13_horn,
		R.string.step_14_exhaust,
		R.string.step_15_brake_lines,
		R.string.step_16_coupling,
		R.string.step_17_electrical,
		R.string.step_18_brakes,
		R.string.step_19_body,
		R.string.step_20_markers,
		R.string.step_21_glass, 
	};
	
	/**
	 * String resources whose text becomes the 19 items of the built-in passenger checklist, in
	 * this order.
	 */
	public static int[] paxSteps = {
		R.string.step_1_fuel_oil_pax,
		R.string.step_2_battery_pax,
		R.string.step_3_tyres_pax,
		R.string.step_4_brakes_pax,
		R.string.step_5_doors_pax,
		R.string.step_6_indicators_pax,
		R.string.step_7_fire_pax,
		R.string.step_8_wipers_pax,
		R.string.step_9_washers_pax,
		R.string.step_10_horn_pax,
		R.string.step_11_glass_pax,
		R.string.step_12_reflectors_pax,
		R.string.step_13_body_ext_pax,
		R.string.step_14_first_aid_pax,
		R.string.step_15_mirrors_pax,
		R.string.step_16_steering_pax,
		R.string.step_17_heating_pax,
		R.string.step_18_body_int_pax,
		R.string.step_19_exhaust,
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Fragment fragment = Fragment.instantiate(this, DefectReportListFragment.class.getName());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		
		// Uses the same database name as SettingsActivity, so both screens read the same
		// checklists.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "dailydefects", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		
		activity = this;
		
		ChecklistDao checklistDao = daoSession.getChecklistDao();
		
		// Built-in templates are stored with Custom false; they are seeded only when none exist,
		// so later launches do not add duplicates.
		List<Checklist> defaults = checklistDao.queryBuilder().where(ChecklistDao.Properties.Custom.eq(false)).list();
		
		if (defaults.isEmpty()) {
			Checklist vosaGoods = new Checklist();
			vosaGoods.setCustom(false);
			vosaGoods.setTemplateName(getResources().getString(R.string.checklist_vosa_goods));
			// The strings are added to the list returned by getItemList, and setItemList() is
			// called after it is filled and before the insert.
			List<String> items = vosaGoods.getItemList();
			for (int i = 0; i < goodsSteps.length; i++) {
				items.add(getResources().getString(goodsSteps[i]));
			}
			vosaGoods.setItemList();
			checklistDao.insert(vosaGoods);
			
			Checklist vosaPax = new Checklist();
			vosaPax.setCustom(false);
			vosaPax.setTemplateName(getResources().getString(R.string.checklist_vosa_pax));
			items = vosaPax.getItemList();
			for (int i = 0; i < paxSteps.length; i++) {
				items.add(getResources().getString(paxSteps[i]));
			}
			vosaPax.setItemList();
			checklistDao.insert(vosaPax);
		}
		
		// Registered only after daoSession is set, because onEvent uses it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated screen's old instance stops hearing events, so a report is sent only once.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Called when a {@link DailyDefectReport} is marked complete or returned to a pending state. If 
	 * the report was marked complete and immediate sending of completed reports is enabled, the 
	 * report is sent.
	 * 
	 * @param event
	 */
	public void onEvent(ReportCompletionChangedEvent event) {
		// Only a report that is now complete is sent, and only when "send_pdf_immediately" is on
		// (default false); the report is wrapped in a one-element list for sharePdfs.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (event.getReport().getComplete() && preferences.getBoolean("send_pdf_immediately", false)) {
			List<DailyDefectReport> reports = new ArrayList<DailyDefectReport>();
			reports.add(event.getReport());
			DefectReportPdfGenerator generator = new DefectReportPdfGenerator();
			generator.sharePdfs(this, daoSession.getDailyDefectReportDao(), reports);
		}
	}
	
	/**
	 * Create a Daily Defect Report. Based on whether a default checklist has been selected in 
	 * {@link SettingsActivity}, a new report is created and if the default checklist has not been
	 * changed from "always ask", a dialog is displayed to allow the user to choose which 
	 * checklist to use. Once a checklist is selected and a report is created, the report is 
	 * displayed for editing.
	 */
	public void createDailyDefectReport() {
		
		ChecklistDao checklistDao = daoSession.getChecklistDao();
		
		// The preference is stored as a string; "-999" means always ask and matches the first
		// entry SettingsActivity writes.
		Long defaultChecklistId = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).
				getString("default_checklist", "-999"));
		
		// When load returns null for the stored id, no report is created and no dialog is shown.
		if (defaultChecklistId != -999) {
			Checklist c = checklistDao.load(defaultChecklistId);
			if (c != null) {
				createDailyDefectReport(c);
			}
		} else {
			final List<Checklist> checklists;
			checklists = checklistDao.loadAll();
			
			// Dialog rows follow loadAll order, so the clicked index "which" maps straight back to
			// checklists.get(which).
			String[] items = new String[checklists.size()];
			for (int i = 0; i < checklists.size(); i++) {
				items[i] = checklists.get(i).getTemplateName();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_pick_checklist);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Checklist c = checklists.get(which);
					createDailyDefectReport(c);
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * The Profile query below needs API 14; the SDK_INT check guards it at runtime.
	 */
	@TargetApi(14)
	private void createDailyDefectReport(Checklist checklist) {
		DailyDefectReportDao dao = daoSession.getDailyDefectReportDao();	
		// Newest report by ReportDate, limited to one row; unique gives null when no report exists
		// yet.
		DailyDefectReport mostRecent = dao.queryBuilder().orderDesc(
				DailyDefectReportDao.Properties.ReportDate).limit(1).build().unique();
		
		DailyDefectReport report = new DailyDefectReport();
		report.setReportDate(new Date());
		report.setComplete(false);
		report.setSent(false);
		
		// Driver, trailer, make and registration carry over from the last report; the defect
		// counts are set only in the else branch.
		if (mostRecent != null) {
			report.setDriversName(mostRecent.getDriversName());
			report.setTrailerNumber(mostRecent.getTrailerNumber());
			report.setVehicleMake(mostRecent.getVehicleMake());
			report.setVehicleRegistration(mostRecent.getVehicleRegistration());
		}
		else {
			report.setDriversName("");
			// The device owner's profile is read only for the very first report, to prefill the
			// driver's name.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
				int count = c.getCount();
				String[] columnNames = c.getColumnNames();
				
				// The name is used only when the profile has exactly one row, found by the
				// "display_name" column; with two rows the name stays "".
				if (c.moveToFirst() && count == 1) {
					for (int i = 0; i < columnNames.length; i++) {
						if (c.getPosition() == 0) {
							if (columnNames[i].equals("display_name")) {
								report.setDriversName(c.getString(i));
							}
						}
					}
				}
				
				c.close();
			}
			report.setTrailerNumber("");
			report.setVehicleMake("");
			report.setVehicleRegistration("");
			report.setNumMinor(0);
			report.setNumMajor(0);
			report.setNumCritical(0);
		}
		// The odometer starts at 0 on every new report, even when other details are copied.
		report.setOdometerReading(0.0f);
		
		// A name copied from an earlier report may be null, so it is normalised to "".
		if (report.getDriversName() == null) {
			report.setDriversName("");
		}

		// The insert gives the report its row id, which each CheckedItem below uses as its foreign
		// key, so it must come first.
		dao.insert(report);
		
		List<CheckedItem> items = new ArrayList<CheckedItem>();
		List<String> itemList = checklist.getItemList();
		for (String i : itemList) {
			CheckedItem c = new CheckedItem();
			c.setItemName(i);
			c.setChecked(false);
			// Each item starts unchecked, marked minor, not skipped, with empty details.
			c.setMinor(true);
			c.setMajor(false);
			c.setCritical(false);
			c.setDefectiveDetails("");
			c.setSkipped(false);
			c.setDailyDefectReportId(report.getId());
			items.add(c);
		}
		
		CheckedItemDao cidao = daoSession.getCheckedItemDao();
		// All items are inserted in one transaction.
		cidao.insertInTx(items);
		
		editReport(report.getId());
	}
	
	/**
	 * Opens DefectReportActivity with the report's row id in the "id" extra.
	 */
	protected void editReport(long id) {
		Intent editReport = new Intent(this, DefectReportActivity.class);
		editReport.putExtra("id", id);
		startActivity(editReport);
	}
	
	/**
	 * Create the options menu for the main activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.activity_main, menu);

		// The Trucker Timer promotion item is hidden when that app is already installed.
		if (isTruckerTimerInstalled()) {
			menu.findItem(R.id.menu_truckertimer).setVisible(false);
		}
		
		return true;
	}
	
	/**
	 * Test if Trucker Timer is installed.
	 * @return true if "com.telravex.tt" is installed, false otherwise
	 */
	private boolean isTruckerTimerInstalled() {
		boolean isInstalled = false;
		PackageManager pm = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which leaves
			// isInstalled false.
			pm.getPackageInfo("com.telravex.tt", PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return isInstalled;
	}

	/**
	 * Calls the appropriate action method based on which menu item the user selected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
			break;
		case R.id.menu_add_report:
			createDailyDefectReport();
			break;
		case R.id.menu_truckertimer:
				//show dialog
				AdDialogFragment ad = new AdDialogFragment();
				ad.show(getSupportFragmentManager().beginTransaction(), "ImageDialogFragment");
				// Runs the pending show at once, so getDialog is non-null before the information
				// view is hidden.
				getSupportFragmentManager().executePendingTransactions();
				ad.getDialog().findViewById(R.id.ad_information).setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
		// After handling, the item is still passed to the superclass, whose result is returned.
		return super.onMenuItemSelected(featureId, item);
	}
	
	protected DaoSession getDaoSession() {
		return daoSession;
	}
}
