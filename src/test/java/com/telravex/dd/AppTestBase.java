package com.telravex.dd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Window;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the device's owner profile, background tasks run in order, and the steps a
 * driver takes on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The device owner's name in the contacts profile; null for a device with no profile. */
	static String ownerName = "Owner Name";

	/** Plays the device's contacts provider: the owner's profile, one row or none. */
	public static class ProfileProvider extends ContentProvider {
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
		Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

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

	static DefectReportActivity openReport(long id) {
		return start(DefectReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DefectReportActivity.class).putExtra("id", id));
	}
}
