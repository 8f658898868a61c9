/*
 * Shows the saved daily defect reports, newest first, in a multi-choice list. Tapping a row opens
 * that report for editing, and an action mode lets the user delete the selected reports after a
 * confirmation or share the completed ones as PDFs. The DAO is fetched in onActivityCreated, and
 * init() then reloads everything: on resume, and on completion-changed or reports-sent events
 * while the fragment is registered between onResume and onPause. Each init builds a new adapter
 * over a fresh reports list, and the row rendering, the click handling and the action-mode code
 * all use adapter positions as indices into that list.
 */
package com.telravex.dd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.multichoiceadapter.CheckableRelativeLayout;
import com.manuelpeinado.multichoiceadapter.MultiChoiceArrayAdapter;
import com.telravex.dd.event.ReportCompletionChangedEvent;
import com.telravex.dd.event.ReportsSentEvent;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DailyDefectReportDao;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefectReportListFragment extends SherlockListFragment {

	/**
	 * Set in onActivityCreated from the hosting MainActivity's session, which comes before
	 * onResume and therefore before init uses it.
	 */
	private DailyDefectReportDao dao;

	/**
	 * Replaced on every init, and the positions in the list view are indices into it.
	 */
	private List<DailyDefectReport> reports;

	/**
	 * Recreated on every init, and onSaveInstanceState calls it.
	 */
	private DefectReportListAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dao = ((MainActivity) getSherlockActivity()).getDaoSession().getDailyDefectReportDao();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_defect_report_list,
				container, false);
		return v;
	}

	// onEvent Methods
	// --------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		// Events arrive only while the fragment is resumed, so init runs here to pick up changes
		// made while it was paused.
		EventBus.getDefault().register(this);
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any alert messages still queued, such as the cannot-share alert raised from the
		// action mode.
		Crouton.cancelAllCroutons();
	}
	
	/**
	 * A report's completion changing affects its row text and whether it can be shared, so the
	 * whole list is reloaded.
	 */
	public void onEvent(ReportCompletionChangedEvent event) {
		init();
	}

	public void onEvent(ReportsSentEvent event) {
		init();
	}

	/**
	 * Skipped when the fragment has no activity. The session is cleared before querying so the
	 * cached entities are reloaded from the database instead of being reused.
	 */
	protected void init() {
		
		// Activity should be set up if it's going to be using this fragment
		if (getSherlockActivity() != null) {

			// Clear the session and pick up any changes
			((MainActivity) getSherlockActivity()).getDaoSession().clear();

			// Load the reports
			reports = dao.queryBuilder().orderDesc(
					DailyDefectReportDao.Properties.ReportDate).list();
			
			// Handle the text explaining that there are no reports
			if (reports.size() == 0) {
				// An empty result shows both hint views, and a non-empty one hides them.
				getSherlockActivity().findViewById(R.id.no_reports_info).setVisibility(View.VISIBLE);
				getSherlockActivity().findViewById(R.id.no_reports_checklists).setVisibility(View.VISIBLE);
			} else {
				getSherlockActivity().findViewById(R.id.no_reports_info).setVisibility(View.GONE);
				getSherlockActivity().findViewById(R.id.no_reports_checklists).setVisibility(View.GONE);
			}

			// Load the adapter
			adapter = new DefectReportListAdapter(getSherlockActivity());
			// The position indexes the reports list loaded in this same call, and only the
			// report's id is passed to the editor.
			adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Load the details editor for the item
					((MainActivity) getActivity()).editReport(reports.get(
							position).getId());
				}
			});
			// Attaches the new adapter to this fragment's list view, which replaces the adapter
			// left by the previous init.
			adapter.setAdapterView(getListView());
		}
	}

	// Saving state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Lets the adapter write its multi-choice state into the bundle.
		adapter.save(outState);
	}

	// Overridden adapters
	// --------------------------------------------------

	public class DefectReportListAdapter extends MultiChoiceArrayAdapter<DailyDefectReport> {

		public DefectReportListAdapter(Context context) {
			// Backed by the list that init has just loaded, so adapter positions and reports
			// indices match.
			super(null, context, R.layout.list_item_defect_report, reports);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Inflate the menu for the action bar
			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.activity_main_selected, menu);
			// Returning true lets the action mode start with the inflated menu.
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.menu_delete) {
				deleteSelectedItems();
			} else if (item.getItemId() == R.id.menu_share) {
				
				List<DailyDefectReport> toShare = new ArrayList<DailyDefectReport>();

				// Checked positions arrive as longs and are cast to int to index reports.
				// Incomplete reports are skipped, so if positions 0 and 2 are checked and only 2
				// is complete, one report is shared.
				for (long position : getCheckedItems()) {
					if (reports.get((int)position).getComplete()) {
						toShare.add(reports.get((int)position));
					}
				}
				
				// With nothing complete selected, the mode still ends and an alert explains why
				// nothing was shared.
				if (toShare.size() > 0) {
					DefectReportPdfGenerator pdfg = new DefectReportPdfGenerator();
					pdfg.sharePdfs(getSherlockActivity(), dao, toShare);
					this.finishActionMode();
				} else {
					this.finishActionMode();
					Crouton.makeText(getActivity(), R.string.cant_share_incomplete, Style.ALERT).show();
				}
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		/**
		 * Copies the checked reports into an array before the dialog appears, so the deletion acts
		 * on the selection as it stood when the button was pressed.
		 */
		private void deleteSelectedItems() {
			Set<Long> checkedItems = getCheckedItems();

			final DailyDefectReport[] toDelete = new DailyDefectReport[checkedItems
					.size()];
			int i = 0;
			for (long position : checkedItems) {
				toDelete[i++] = getItem((int) position);
			}

			if (toDelete.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The plural message is formatted with the count, so selecting 3 reports puts 3
				// into the string.
				if (toDelete.length > 1) {
					builder.setMessage(String.format(getContext()
							.getResources().getString(
									R.string.dialog_confirm_delete_plural),
							toDelete.length));
				} else {
					builder.setMessage(R.string.dialog_confirm_delete_singular);
				}
				// The dialog can't be dismissed by back or an outside touch, so one of the two
				// buttons must be pressed.
				builder.setCancelable(false);
				builder.setPositiveButton(
						R.string.dialog_confirm_delete_positive,
						new DialogInterface.OnClickListener() {
							// Every report and its checked items are deleted inside one session
							// transaction.
							public void onClick(DialogInterface dialog, int id) {

								((MainActivity) getSherlockActivity())
										.getDaoSession().runInTx(
												new Runnable() {
													@Override
													public void run() {
														for (DailyDefectReport d : toDelete) {
															
															// delete all related Checked Items
															for (CheckedItem c: d.getCheckedItemList()) {
																// The row is deleted first, and then the item's
																// image file is removed only if it exists on disk.
																c.delete();
																final File f = c.getImageFile(getActivity());
																if (f.exists()) {
																	f.delete();
																}
																
															}
															
															// delete the report
															d.delete();
														}
													}

												});

								// The mode ends and the list reloads, which also updates the
								// no-reports hints if everything was deleted.
								finishActionMode();
								init();
							}
						});
				builder.setNegativeButton(
						R.string.dialog_confirm_delete_negative,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		}

		@Override
		public View getViewImpl(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row when one is given and inflates a new one only when it is
			// null.
			CheckableRelativeLayout v = (CheckableRelativeLayout) convertView;

			if (v == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = (CheckableRelativeLayout) li.inflate(
						R.layout.list_item_defect_report, null);
			}

			// populate the fields based on the defect report
			final DailyDefectReport report = reports.get(position);
			final TextView reportDate = (TextView) v
					.findViewById(R.id.report_date);
			final TextView reportDetails = (TextView) v
					.findViewById(R.id.report_details);
			final ImageView sentIndicator = (ImageView) v
					.findViewById(R.id.sent_indicator);

			// Uses the locale's medium date style.
			reportDate.setText(SimpleDateFormat.getDateInstance(
					SimpleDateFormat.MEDIUM).format(report.getReportDate()));
			
			// The sent icon is shown only for reports that have been sent.
			if (report.getSent()) {
				sentIndicator.setVisibility(View.VISIBLE);
			} else {
				sentIndicator.setVisibility(View.GONE);
			}

			// Collects the details text: styled defect counts for complete reports, or a plain
			// incomplete notice.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			
			// Show the numbers of defects per category for completed reports, otherwise
			// notify the user that the report is incomplete
			if (report.getComplete()) {
				// add nil defects (green)
				if (report.getNumDefects() == 0) {
					// A complete report with zero defects shows only the green nil-defects text.
					SpannableString s = new SpannableString(getResources().getString(R.string.nil_defects_reported));
					TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.SmallGreen);
					s.setSpan(tas, 0, s.length(), 0);
					// Each segment is prefixed with a space. With 2 minor, 0 major and 1 critical
					// defects, the text reads " 2 <minor> 1 <critical>", and the major segment is
					// left out.
					ssb.append(" ").append(s);
				} else {
					// add minor defects (grey)
					if (report.getNumMinor() > 0) {
						String defMinor = String.valueOf(report.getNumMinor());
						defMinor += " "
								+ getResources().getString(R.string.minor);
						SpannableString s = new SpannableString(defMinor);
						TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.SmallGrey);
						s.setSpan(tas, 0, s.length(), 0);
						ssb.append(" ").append(s);
					}
					// add major defects (orange)
					if (report.getNumMajor() > 0) {
						String defMajor = String.valueOf(report.getNumMajor());
						defMajor += " "
								+ getResources().getString(R.string.major);
						SpannableString s = new SpannableString(defMajor);
						TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.SmallOrange);
						s.setSpan(tas, 0, s.length(), 0);
						ssb.append(" ").append(s);
					}
					// add critical defects (red)
					if (report.getNumCritical() > 0) {
						String defCritical = String.valueOf(report
								.getNumCritical());
						defCritical += " "
								+ getResources().getString(R.string.critical);
						SpannableString s = new SpannableString(defCritical);
						TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.SmallRed);
						s.setSpan(tas, 0, s.length(), 0);
						ssb.append(" ").append(s);
					}
				}
			} else {
				// Incomplete reports show unstyled text with no counts.
				ssb.append(getResources().getString(R.string.details_incomplete));
			}
			reportDetails.setText(ssb);

			return v;
		}

	}
}
