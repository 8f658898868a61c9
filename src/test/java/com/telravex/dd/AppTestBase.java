package com.telravex.dd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.manuelpeinado.multichoiceadapter.MultiChoiceArrayAdapter;
import com.telravex.dd.model.Checklist;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * What the tests share: the device's owner profile, background tasks run in order, and the steps a
 * driver takes on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The device owner's name in the contacts profile; null for a device with no profile. */
	static String ownerName;

	/**
	 * Plays the device's providers: the contacts profile (the owner's row, or none) and the media
	 * scanner, which hands back the address of the file it is given.
	 */
	public static class DeviceProvider extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name" });
			if (ownerName != null) cursor.addRow(new Object[] { 1, ownerName });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUpDevice() {
		ownerName = "Owner Name";
		Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A fresh event bus for every test, so that no screen of one test hears the next test's events. */
	@After
	public void forgetSubscribers() throws Exception {
		java.lang.reflect.Field instance = EventBus.class.getDeclaredField("defaultInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static DaoSession session() {
		return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "dailydefects", null)
				.getWritableDatabase()).newSession();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static MainActivity startMain() {
		return start(MainActivity.class, null);
	}

	/** The options menu as the window builds it. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void clickMenu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Long-presses the list's first row, which starts a selection, then taps the other rows given. */
	static void select(ListView list, int... rows) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		for (int row : rows) {
			shadowOf(list).performItemClick(row);
		}
	}

	/** Presses an item in the selection's action bar. */
	static void act(ListView list, int item) {
		((MultiChoiceArrayAdapter<?>) list.getAdapter()).onActionItemClicked(null, new MenuItemWrapper(new RoboMenuItem(item)));
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickButton(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** New report from the main menu on the checklist at the given row of the picker. */
	static long newReport(MainActivity main, int checklist) {
		clickMenu(main, R.id.menu_add_report);
		shadowOf(dialog()).clickOnItem(checklist);
		idle();
		return shadowOf(main).getNextStartedActivity().getLongExtra("id", -1);
	}

	/** A custom checklist of the given items, made the default, and a new report on it. */
	static long newReportOn(MainActivity main, String... items) {
		Checklist checklist = new Checklist();
		checklist.setTemplateName("Trailer");
		checklist.setCustom(true);
		checklist.getItemList().addAll(Arrays.asList(items));
		checklist.setItemList();
		session().getChecklistDao().insert(checklist);
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("default_checklist", String.valueOf(checklist.getId())).commit();
		clickMenu(main, R.id.menu_add_report);
		return shadowOf(main).getNextStartedActivity().getLongExtra("id", -1);
	}

	static void installTruckerTimer() {
		PackageInfo timer = new PackageInfo();
		timer.packageName = "com.telravex.tt";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(timer);
	}

	/** Taps the view on the screen that shows the given text. */
	static void tap(Activity activity, int text) {
		find(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
		idle();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void type(Activity activity, int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	/** Fills the details form and presses Start. */
	static void startChecks(DefectReportActivity report, boolean nilDefects) {
		type(report, R.id.form_drivers_name, "Dave Driver");
		type(report, R.id.form_vehicle_registration, "AB12 CDE");
		type(report, R.id.form_vehicle_make, "Volvo FH");
		type(report, R.id.form_odometer_reading, "12345");
		((CheckBox) report.findViewById(R.id.form_nil_defects)).setChecked(nilDefects);
		tap(report, R.string.form_start_button);
	}

	/**
	 * Crosses the current item and, in the defect screen, picks the severity, types the details,
	 * takes a photo when asked to (the test plays the camera) and presses Done or Discard.
	 */
	static void crossItem(DefectReportActivity report, int severity, String details, boolean photo, int button)
			throws Exception {
		tap(report, R.string.button_defect);
		Intent request = shadowOf(report).getNextStartedActivityForResult().intent;
		DefectiveItemDetailsActivity screen = start(DefectiveItemDetailsActivity.class, request);
		((RadioButton) screen.findViewById(severity)).setChecked(true);
		type(screen, R.id.form_defect_details, details);
		if (photo) {
			screen.findViewById(R.id.form_defect_photo).performClick();
			Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
			shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
			idle();
		}
		tap(screen, button);
		assertTrue(screen.isFinishing());
		shadowOf(report).receiveResult(request, shadowOf(screen).getResultCode(), null);
		idle();
	}

	static Fragment shown(DefectReportActivity report) {
		return report.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static DefectReportActivity openReport(long id) {
		return start(DefectReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DefectReportActivity.class).putExtra("id", id));
	}
}
