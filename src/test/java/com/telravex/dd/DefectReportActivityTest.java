/*
 * Walks a driver through a daily check with Robolectric, using the base class's helpers, and reads
 * the stored report after each step. The tests cover the details form's required fields and its
 * suggestions from earlier reports, and the nil-defects shortcut with one check turned off in the
 * settings. They also cover ticking, crossing and skipping items, carrying on after the report
 * screen is recreated, and the completion screen's list, restart and defect counts.
 */
package com.telravex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DaoSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public class DefectReportActivityTest extends AppTestBase {

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void detailsFormRequiresItsFieldsAndOffersEarlierValues() {
		MainActivity main = startMain();
		DaoSession session = session();
		// The first report gets a registration and make so that the next report's form can offer
		// them.
		DailyDefectReport earlier = session.getDailyDefectReportDao().load(newReport(main, 0));
		earlier.setVehicleRegistration("AA11 AAA");
		earlier.setVehicleMake("Scania R");
		session.update(earlier);
		// With no owner profile, the second report starts with no driver's name.
		ownerName = null;
		long id = newReport(startMain(), 0);

		DefectReportActivity report = openReport(id);
		AutoCompleteTextView registration = (AutoCompleteTextView) report.findViewById(R.id.form_vehicle_registration);
		// The make is cleared first, so the assertion below shows the make coming from the chosen
		// suggestion and not from the copied report.
		type(report, R.id.form_vehicle_make, "");
		// The listener is called directly with position 0, the first suggestion.
		registration.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Scania R", text(report.findViewById(R.id.form_vehicle_make)));

		// With the name emptied and the odometer still unset, both fields must be flagged, while
		// the filled make must not.
		type(report, R.id.form_drivers_name, "");
		tap(report, R.string.form_start_button);
		assertEquals("Required", ((TextView) report.findViewById(R.id.form_drivers_name)).getError().toString());
		assertEquals("Required", ((TextView) report.findViewById(R.id.form_odometer_reading)).getError().toString());
		assertNull(((TextView) report.findViewById(R.id.form_vehicle_make)).getError());
		// A failed Start keeps the details form and stores nothing, so the odometer is still 0.
		assertTrue(shown(report) instanceof DefectReportDetailsFragment);
		assertEquals(0f, session().getDailyDefectReportDao().load(id).getOdometerReading(), 0);

		startChecks(report, false);
		// The first item of the checklist at picker row 0 is now shown.
		assertEquals("Fuel and oil leaks", text(report.findViewById(R.id.checked_item_text)));
		DailyDefectReport stored = session().getDailyDefectReportDao().load(id);
		assertEquals("Dave Driver", stored.getDriversName());
		assertEquals(12345f, stored.getOdometerReading(), 0);
	}

	@Test
	public void nilDefectsChecksEveryItemAndSkipsTheDisabledChecks() {
		MainActivity main = startMain();
		// Turning off this setting makes the check at index 2 skipped, as the loop below expects.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("truck_check_2", false).commit();
		long id = newReport(main, 0);
		DefectReportActivity report = openReport(id);
		// Nil defects ticks every item at once and goes straight to the completion screen.
		startChecks(report, true);

		assertTrue(shown(report) instanceof DefectReportCompleteFragment);
		assertEquals(View.VISIBLE, report.findViewById(R.id.defect_details).getVisibility());
		List<CheckedItem> items = session().getDailyDefectReportDao().load(id).getCheckedItemList();
		for (int i = 0; i < items.size(); i++) {
			assertTrue(items.get(i).getChecked());
			assertFalse(items.get(i).getDefective());
			assertEquals(i == 2, items.get(i).getSkipped());
		}
	}

	@Test
	public void itemStepsTickCrossAndSkipUpToTheCompletionScreen() throws Exception {
		long id = newReportOn(startMain(), "Lights", "Tyres", "Brakes");
		DefectReportActivity report = openReport(id);
		// A 100 pixel wide photo is written for Tyres first. After the crossing with a photo it
		// must be 64 wide, the size of the camera's image.
		File photo = session().getDailyDefectReportDao().load(id).getCheckedItemList().get(1).getImageFile(report);
		ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		startChecks(report, false);
		// Ticks Lights and moves on to Tyres.
		tap(report, R.string.button_nil_defect);
		assertEquals("Tyres", text(report.findViewById(R.id.checked_item_text)));

		// Discarding the defect screen keeps Tyres current and leaves it not defective.
		crossItem(report, R.id.item_defective_severity_major, "Ignored", false, R.string.edit_button_cancel);
		assertEquals("Tyres", text(report.findViewById(R.id.checked_item_text)));
		assertFalse(session().getCheckedItemDao().loadAll().get(1).getDefective());

		// Saving marks Tyres major and moves on to Brakes.
		crossItem(report, R.id.item_defective_severity_major, "Worn tread", true, R.string.edit_button_save);
		assertEquals("Brakes", text(report.findViewById(R.id.checked_item_text)));
		tap(report, R.string.button_skip);

		assertTrue(shown(report) instanceof DefectReportCompleteFragment);
		List<CheckedItem> items = session().getDailyDefectReportDao().load(id).getCheckedItemList();
		assertTrue(items.get(0).getChecked() && !items.get(0).getDefective());
		// Choosing major leaves minor unset.
		assertTrue(items.get(1).getDefective() && items.get(1).getMajor() && !items.get(1).getMinor());
		assertEquals("Worn tread", items.get(1).getDefectiveDetails());
		assertEquals(64, ImageIO.read(photo).getWidth());
		assertTrue(items.get(2).getSkipped());
	}

	@Test
	public void stepsCarryOnWhenTheScreensAreRecreatedWhileTheDefectScreenOrCameraIsOpen() throws Exception {
		long id = newReportOn(startMain(), "Lights", "Tyres");
		ActivityController<DefectReportActivity> controller = Robolectric.buildActivity(DefectReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DefectReportActivity.class).putExtra("id", id)).setup();
		startChecks(controller.get(), false);
		tap(controller.get(), R.string.button_defect);
		Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Recreating the report screen while the defect screen is open must keep it on Lights.
		controller.recreate();
		idle();
		DefectReportActivity report = controller.get();
		assertEquals("Lights", text(report.findViewById(R.id.checked_item_text)));

		// The defect screen is only created from the saved request, not resumed, and still takes
		// the camera's photo.
		DefectiveItemDetailsActivity screen = Robolectric.buildActivity(DefectiveItemDetailsActivity.class, request).create().get();
		screen.findViewById(R.id.form_defect_photo).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) screen.findViewById(R.id.form_defect_photo)).getDrawable());

		// The result is handed straight to the recreated report screen, and Done moves it on to
		// Tyres.
		report.onActivityResult(DefectiveItemDetailsActivity.ACTIVITY_CODE, DefectiveItemDetailsActivity.RESULT_CODE_DONE, null);
		idle();
		assertEquals("Tyres", text(report.findViewById(R.id.checked_item_text)));
	}

	@Test
	public void completionShowsTheDefectsRestartsAndCompletesWithTheCounts() throws Exception {
		installTruckerTimer();
		MainActivity main = startMain();
		long id = newReportOn(main, "Lights", "Tyres", "Brakes");
		DefectReportActivity report = openReport(id);
		startChecks(report, false);
		// Three ticks finish the three items and show the completion screen.
		tap(report, R.string.button_nil_defect);
		tap(report, R.string.button_nil_defect);
		tap(report, R.string.button_nil_defect);

		// Restart goes back to the details form and unchecks every stored item.
		tap(report, R.string.restart_report);
		assertTrue(shown(report) instanceof DefectReportDetailsFragment);
		for (CheckedItem item : session().getDailyDefectReportDao().load(id).getCheckedItemList()) {
			assertFalse(item.getChecked());
		}

		// The form keeps its values, so Start passes at once.
		tap(report, R.string.form_start_button);
		// Lights, Tyres and Brakes get minor, major and critical in turn, and only Lights gets a
		// photo.
		crossItem(report, R.id.item_defective_severity_minor, "Cracked lens", true, R.string.edit_button_save);
		crossItem(report, R.id.item_defective_severity_major, "", false, R.string.edit_button_save);
		crossItem(report, R.id.item_defective_severity_critical, "", false, R.string.edit_button_save);

		ListView defects = (ListView) report.findViewById(android.R.id.list);
		// Row 0 is Lights, the minor defect, drawn in dark grey. Its photo icon opens the image
		// dialog.
		View row = defects.getAdapter().getView(0, null, defects);
		assertEquals("Lights", text(row.findViewById(R.id.item_name)));
		assertEquals(report.getResources().getColor(R.color.dark_grey),
				((TextView) row.findViewById(R.id.item_name)).getCurrentTextColor());
		row.findViewById(R.id.photo_icon).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.defect_image) != null);
		// Row 2, the critical defect, is drawn in bright red and hides its icon because it has no
		// photo.
		View critical = defects.getAdapter().getView(2, null, defects);
		assertEquals(report.getResources().getColor(R.color.holo_red_bright),
				((TextView) critical.findViewById(R.id.item_name)).getCurrentTextColor());
		assertEquals(View.GONE, critical.findViewById(R.id.photo_icon).getVisibility());

		// Complete closes the screen and stores one defect of each severity, which the main list
		// then shows.
		tap(report, R.string.complete_report);
		assertTrue(report.isFinishing());
		DailyDefectReport stored = session().getDailyDefectReportDao().load(id);
		assertTrue(stored.getComplete());
		assertEquals(1, stored.getNumMinor());
		assertEquals(1, stored.getNumMajor());
		assertEquals(1, stored.getNumCritical());
		ListView list = (ListView) startMain().findViewById(android.R.id.list);
		assertEquals(" 1 minor 1 major 1 critical",
				text(list.getAdapter().getView(0, null, list).findViewById(R.id.report_details)));
	}

	@Test
	public void completeCountsADefectUnderItsFirstSeverityAndNoSoundItem() {
		installTruckerTimer();
		long id = newReportOn(startMain(), "Lights", "Tyres", "Brakes");
		DaoSession session = session();
		// Item 0 keeps the minor flag it was stored with and gains major. Item 2 has minor cleared
		// and critical set. Item 1 stays sound.
		List<CheckedItem> items = session.getDailyDefectReportDao().load(id).getCheckedItemList();
		items.get(0).setDefective(true);
		items.get(0).setMajor(true);
		items.get(2).setDefective(true);
		items.get(2).setMinor(false);
		items.get(2).setCritical(true);
		session.getCheckedItemDao().updateInTx(items);

		DefectReportActivity report = openReport(id);
		// Goes to the completion screen directly, skipping the form and the item steps.
		report.showCompletionStep();
		idle();
		tap(report, R.string.complete_report);
		DailyDefectReport stored = session().getDailyDefectReportDao().load(id);
		// Minor is counted before major, so item 0 counts only as minor and item 2 as critical.
		// That gives 1, 0, 1, and item 1 is counted nowhere.
		assertEquals(1, stored.getNumMinor());
		assertEquals(0, stored.getNumMajor());
		assertEquals(1, stored.getNumCritical());
	}
}
