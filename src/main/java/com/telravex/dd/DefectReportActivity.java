/*
 * Walks the user through one daily defect report, one checked item per step, then shows a
 * completion screen. onCreate opens the database, loads the report whose id comes in the intent
 * extras and sizes a fragment cache to its item count. Step 0 is the details screen and step n
 * shows item n-1. The tick and skip handlers record the current item's result and then advance
 * through showNextStep; cross advances only when the defective-item screen returns done.
 * completeReport tallies defect severities, saves the report, posts a ReportCompletionChangedEvent
 * and finishes, while restartPressed resets the items and returns to step 0.
 */
package com.telravex.dd;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telravex.dd.event.ReportCompletionChangedEvent;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

public class DefectReportActivity extends SherlockFragmentActivity {

	/**
	 * 0 is the details screen, 1 to n are the item steps, and any value above n means the
	 * completion screen.
	 */
	private int currentStep = 0;
	private DaoSession daoSession;
	private DailyDefectReport report;
	/**
	 * Item fragments indexed by step minus one. Slots are filled lazily in showNextStep and reused
	 * when a step is shown again after a restart.
	 */
	private Fragment[] fragments;
	private SharedPreferences prefs;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras is used without a check, so the launching intent must carry the id extra.
		long reportId = getIntent().getExtras().getLong("id");


		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "dailydefects", null);
		DaoMaster master = new DaoMaster(helper.getWritableDatabase());
		daoSession = master.newSession();

		report = daoSession.getDailyDefectReportDao().load(reportId);
		// The cache size is fixed from the item count at load time.
		fragments = new Fragment[report.getCheckedItemList().size()];

		setContentView(R.layout.activity_defect_report);

		getSherlock().getActionBar().setTitle(getResources().getString(R.string.title_activity_report_details));
		getSherlock().getActionBar().setSubtitle(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(report.getReportDate()));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated screen keeps its step and the fragment that the manager has restored. A report
		// already complete opens straight on the completion screen.
		if (savedInstanceState != null) {
			currentStep = savedInstanceState.getInt("currentStep");
		} else if (report.getComplete()) {
			Fragment fragment = Fragment.instantiate(this, DefectReportCompleteFragment.class.getName());
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, fragment)
			.commit();
		} else {
			Fragment fragment = Fragment.instantiate(this, DefectReportDetailsFragment.class.getName());
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, fragment)
			.commit();
		}

		// prefs supplies the per-item skip defaults used by clearCheckedItems.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentStep", currentStep);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP removes the activities above an existing MainActivity in the task, this
			// one included.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		}

		return false;
	}

	public void showNextStep() {

		if (report.getComplete()) {
			showCompletionStep();
		}

		currentStep++;

		// With 3 items, moving on from step 3 makes currentStep 4, which is above 3, so the
		// completion screen follows. Moving on from step 1 makes it 2, and fragments[1] shows item
		// index 1.
		if (currentStep > report.getCheckedItemList().size()) {
			showCompletionStep();
		} else {
			if (fragments[currentStep-1] == null) {
				Fragment fragment;
				Bundle bundle = new Bundle();
				// The fragment gets the item name and the 1-based step number as its arguments.
				bundle.putString(DefectReportItemFragment.CHECKED_ITEM_NAME_KEY, report.getCheckedItemList().get(currentStep-1).getItemName());
				bundle.putInt(DefectReportItemFragment.STEP_KEY, currentStep);

				fragment = Fragment.instantiate(this, DefectReportItemFragment.class.getName());
				fragment.setArguments(bundle);
				fragments[currentStep-1] = fragment;
			}

			getSupportFragmentManager().beginTransaction().setCustomAnimations(
					R.anim.slide_in_right, R.anim.slide_out_left)
					.replace(R.id.container, fragments[currentStep-1]).commit();
		}
	}

	public void showCompletionStep() {
		Fragment fragment = Fragment.instantiate(this, DefectReportCompleteFragment.class.getName());

		getSupportFragmentManager().beginTransaction().setCustomAnimations(
				R.anim.slide_in_right, R.anim.slide_out_left)
				.replace(R.id.container, fragment).commit();
	}

	public void tickPressed(View view) {

		// At step 0 the details screen is showing and there is no current item, so only the step
		// advances.
		if (currentStep!=0) {
			CheckedItem item = report.getCheckedItemList().get(currentStep-1);

			item.setChecked(true);
			item.setDefective(false);
			item.setSkipped(false);

			daoSession.update(item);
		}

		showNextStep();
	}

	public void crossPressed(View view) {
		if (currentStep!=0) {
			Intent showDefectiveItemDetails = new Intent(getApplicationContext(), DefectiveItemDetailsActivity.class);

			showDefectiveItemDetails.putExtra("id", report.getCheckedItemList().get(currentStep-1).getId());

			// Only RESULT_CODE_DONE under ACTIVITY_CODE advances the step. Any other result stays on
			// the current item.
			startActivityForResult(showDefectiveItemDetails, DefectiveItemDetailsActivity.ACTIVITY_CODE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (DefectiveItemDetailsActivity.ACTIVITY_CODE): {
			if (resultCode == DefectiveItemDetailsActivity.RESULT_CODE_DONE) {
				// refresh reloads the item from the database, so the changes saved by the
				// defective-item screen are seen before moving on.
				report.getCheckedItemList().get(currentStep-1).refresh();

				showNextStep();
			}
			break;
		}
		}
	}

	public void skipPressed(View view) {
		if (currentStep!=0) {
			CheckedItem item = report.getCheckedItemList().get(currentStep-1);

			item.setChecked(true);
			item.setDefective(false);
			// A skipped item is still marked checked, with skipped set and defective cleared.
			item.setSkipped(true);

			daoSession.update(item);
		}

		showNextStep();
	}

	/**
	 * Resets every item in one transaction. checked takes the given flag and defective is cleared.
	 * skipped is the inverse of the preference truck_check_ plus the item index, which defaults to
	 * true, so an item is not skipped unless its preference is false. For example, index 2 with
	 * truck_check_2 set to false becomes skipped.
	 */
	public void clearCheckedItems(final boolean setChecked) {
		daoSession.callInTxNoException(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				for (int i=0; i<report.getCheckedItemList().size(); i++) {
					CheckedItem item = report.getCheckedItemList().get(i);

					item.setChecked(setChecked);
					item.setDefective(false);
					item.setSkipped(!prefs.getBoolean("truck_check_" + String.valueOf(i), true));

					daoSession.update(item);

				}

				return true;

			}
		});

	}

	public void completeReportPressed(View view) {
		// Seeded from the current time in milliseconds.
		Random random = new Random(new Date().getTime());

		// Shows the ad roughly one time in five unless the timer app is installed
		if (!isTruckerTimerInstalled() && random.nextInt(5)>=4) {
			final AdDialogFragment ad = new AdDialogFragment();
			ad.show(getSupportFragmentManager().beginTransaction(), "ImageDialogFragment");
			// Runs the show transaction at once, so the fragment has created its dialog before
			// getDialog is called below.
			getSupportFragmentManager().executePendingTransactions();

			ad.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// The fragment's own dismiss handling, which this listener replaces, removes it.
					ad.onDismiss(dialog);
					completeReport();
				}
			});
		} else {
			completeReport();
		}
	}

	private boolean isTruckerTimerInstalled() {
		PackageManager pm = this.getPackageManager();

		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that is turned into false.
			pm.getPackageInfo("com.telravex.tt", PackageManager.GET_ACTIVITIES);

			return true;

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void completeReport() {
		report.setComplete(true);

		int numMinor = 0;
		int numMajor = 0;
		int numCritical = 0;


		// Each defective item counts under one severity only, tested in the order minor, major,
		// critical, so an item flagged both minor and major counts as minor. Items that are not
		// defective are not counted.
		for (CheckedItem item : report.getCheckedItemList()) {
			if (item.getDefective() && item.getMinor()) {
				numMinor++;
			} else if (item.getDefective() && item.getMajor()) {
				numMajor++;
			} else if (item.getDefective() && item.getCritical()) {
				numCritical++;
			}
		}

		report.setNumMinor(numMinor);
		report.setNumMajor(numMajor);
		report.setNumCritical(numCritical);

		daoSession.update(report);

		// Subscribers on the default bus receive the updated report.
		EventBus.getDefault().post(new ReportCompletionChangedEvent(report));

		finish();
	}

	public void restartPressed(View view) {
		currentStep = 0;

		// Passing false leaves every item unchecked, while the skip flags are set again from the
		// preferences.
		clearCheckedItems(false);

		report.setComplete(false);

		daoSession.update(report);

		EventBus.getDefault().post(new ReportCompletionChangedEvent(report));

		Fragment fragment = Fragment.instantiate(this, DefectReportDetailsFragment.class.getName());

		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_share:
			shareReport(report);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

    private void shareReport(DailyDefectReport report) {
    	List<DailyDefectReport> reports = new ArrayList<DailyDefectReport>();

    	reports.add(report);

    	// The generator takes a list, so the single report is wrapped in a one-element list.
    	new DefectReportPdfGenerator().sharePdfs(this, daoSession.getDailyDefectReportDao(), reports);
    }

	/**
	 * Both accessors return fields set in onCreate, so they are null before it runs.
	 */
	protected DailyDefectReport getReport() {
		return report;
	}

	protected DaoSession getDaoSession() {
		return daoSession;
	}
}
