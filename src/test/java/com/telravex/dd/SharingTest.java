/*
 * Exercises PDF sharing of defect reports: from one report's menu, from a multi-selection in the
 * main list, refusal when only incomplete reports are selected, automatic sending on completion
 * when send_pdf_immediately is on, and the checked-items table in the generated PDF. Helpers build
 * a completed report, work out the expected file path from today's date and a name suffix, and
 * read the first page back as text with iText's reader and extractor. Each sharing path is judged
 * by the intent recorded on the activity's shadow, the report's stored sent flag, and whether the
 * file exists.
 */
package com.telravex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.telravex.dd.model.DailyDefectReport;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SharingTest extends AppTestBase {

	/** A report on the given checklist row, completed with nil defects. */
	private static long completedReport(MainActivity main, int checklist) {
		long id = newReport(main, checklist);
		DefectReportActivity report = openReport(id);
		startChecks(report, true);
		tap(report, R.string.complete_report);
		return id;
	}

	/**
	 * Only page 1 is read. Runs of whitespace collapse to one space, so a phrase broken across
	 * lines or cells, such as "Nil\n defects", still matches as "Nil defects".
	 */
	private static String pdfText(Uri uri) throws Exception {
		PdfReader reader = new PdfReader(uri.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		return text.replaceAll("\\s+", " ");
	}

	/**
	 * The date comes from the clock at call time. For suffix "AB12-CDE" the path is
	 * DailyDefects/DailyDefects_<today>_AB12-CDE.pdf under external storage.
	 */
	private static File pdf(String name) {
		return new File(Environment.getExternalStorageDirectory(), "DailyDefects/DailyDefects_"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_" + name + ".pdf");
	}

	@Test
	public void sharingACompleteReportWritesItsPdfOpensAChooserAndMarksItSent() throws Exception {
		installTruckerTimer();
		long id = completedReport(startMain(), 0);

		DefectReportActivity report = openReport(id);
		clickMenu(report, R.id.menu_share);
		// The chooser wraps the real send intent in EXTRA_INTENT, so the type and stream are read
		// from that inner intent.
		Intent chooser = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file name uses "AB12-CDE", while the PDF text below has "AB12 CDE".
		assertEquals(pdf("AB12-CDE").getPath(), uri.getPath());
		String text = pdfText(uri);
		assertTrue(text, text.contains("Dave Driver"));
		assertTrue(text, text.contains("AB12 CDE Volvo FH"));
		assertTrue(text, text.contains("12345"));
		assertTrue(text, text.contains("Nil defects reported"));
		assertTrue(session().getDailyDefectReportDao().load(id).getSent());
	}

	@Test
	public void sharingFromTheListSendsEveryCompleteReportUnderItsOwnName() {
		installTruckerTimer();
		MainActivity main = startMain();
		long first = completedReport(main, 0);
		long second = completedReport(main, 0);
		// A third report is left incomplete, and the send below still expects only two files.
		newReport(main, 0);

		main = startMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		select(list, 1, 2);
		act(list, R.id.menu_share);

		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals(pdf("AB12-CDE").getPath(), uris.get(0).getPath());
		// The second PDF would share the first one's name, so it gets the "_1" suffix.
		assertEquals(pdf("AB12-CDE_1").getPath(), uris.get(1).getPath());
		assertTrue(session().getDailyDefectReportDao().load(first).getSent());
		assertTrue(session().getDailyDefectReportDao().load(second).getSent());
	}

	@Test
	public void sharingOnlyIncompleteReportsMakesNoPdf() {
		MainActivity main = startMain();
		long id = newReport(main, 0);
		main = startMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		select(list);
		act(list, R.id.menu_share);

		// Nothing is started, a message is shown instead, the report stays unsent and no file is
		// written.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.cant_share_incomplete)));
		assertFalse(session().getDailyDefectReportDao().load(id).getSent());
		assertFalse(pdf("AB12-CDE").exists());
	}

	@Test
	public void sendAtOnceSharesTheReportOnCompletionOnceFromTheLiveListOnly() {
		installTruckerTimer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity old = controller.get();
		controller.recreate();
		MainActivity main = controller.get();
		// commit writes synchronously, so the flag is in place before completion reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("send_pdf_immediately", true).commit();
		long id = completedReport(main, 0);

		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(old).getNextStartedActivity());
		assertTrue(pdf("AB12-CDE").exists());
		DailyDefectReport stored = session().getDailyDefectReportDao().load(id);
		assertTrue(stored.getSent());
	}

	@Test
	public void checkedItemsTableListsEachOfNineteenItemsOnceBesideItsMark() throws Exception {
		installTruckerTimer();
		MainActivity main = startMain();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("truck_check_18", false).commit();
		long id = completedReport(main, 1);

		clickMenu(openReport(id), R.id.menu_share);
		String text = pdfText(Uri.fromFile(pdf("AB12-CDE")));
		for (int step : MainActivity.paxSteps) {
			String item = main.getString(step);
			// Equal first and last positions mean the item appears at most once. An absent item
			// gives -1 for both, so the next line is needed to require that it is present.
			assertEquals(item, text.indexOf(item), text.lastIndexOf(item));
			assertTrue(item, text.contains(item));
		}
		// Index 18 is the item whose check was turned off by truck_check_18, and it must be marked
		// N/A. The next line requires that N/A appears only once, for that item.
		assertTrue(text, text.contains(main.getString(MainActivity.paxSteps[18]) + " N/A"));
		assertEquals(text.indexOf("N/A"), text.lastIndexOf("N/A"));
	}
}
