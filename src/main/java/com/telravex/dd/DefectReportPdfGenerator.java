/*
 * Builds one A4 PDF per daily defect report in a DailyDefects folder on external storage and hands
 * the set to a share chooser. sharePdfs does the work in an AsyncTask: it empties the folder, sets
 * the four shared fonts, calls generatePdf for each report, then back on the UI thread shares the
 * resulting Uris, marks the reports sent, saves them and posts an event. generatePdf picks a free
 * file name and writes the sections in a fixed order: metadata, title, title block, checked-items
 * grid, defect details. The section builders read the font fields, so they depend on sharePdfs
 * having set them first, and PageXofY stamps "Page N of M" in each footer.
 */
package com.telravex.dd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.telravex.dd.event.ReportsSentEvent;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DailyDefectReport;
import com.telravex.dd.model.DailyDefectReportDao;

import de.greenrobot.event.EventBus;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DefectReportPdfGenerator {

    /**
     * Fonts shared by the section builders. They stay null until doInBackground in sharePdfs
     * assigns them, so generatePdf only works when called after that.
     */
    private Font normal;
    private Font small;
    private Font bold;
    private Font big;

    /**
     * ctx must be an Activity because it both shows the progress dialog and starts the chooser.
     * The uris list is filled on the background thread and read only in onPostExecute, which runs
     * after doInBackground has returned.
     */
    public void sharePdfs(final Activity ctx, final DailyDefectReportDao dao, final List<DailyDefectReport> reports) {

        final ArrayList<Uri> uris = new ArrayList<Uri>();

        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progress;
            @Override protected void onPreExecute() {
                // Shown on the UI thread before any work starts. onPostExecute dismisses it first,
                // whatever the result.
                progress = ProgressDialog.show(ctx, ctx.getResources().getString(R.string.dialog_please_wait), ctx.getResources().getString(R.string.dialog_generating_pdfs));
            }
            @Override protected Boolean doInBackground(Void... params) {
                // delete existing files
                File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "DailyDefects");
                // The folder is emptied on every run so it holds only this batch. After that,
                // generatePdf's suffix loop clashes only when two reports in the batch share a
                // date and registration.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                else {
                    for (File f : directory.listFiles()) {
                        f.delete();
                    }
                }

                // generate the PDFs
                normal = new Font(Font.HELVETICA, 12);
                small = new Font(Font.HELVETICA, 8, Font.ITALIC, new Color(0.5f, 0.5f, 0.5f));
                bold = new Font(Font.HELVETICA, 12, Font.BOLD);
                big = new Font(Font.HELVETICA, 24);

                // A failure on any report ends the loop and returns false. No chooser appears and
                // no report is marked sent, though PDFs written before the failure stay in the
                // folder.
                try {
                    for (DailyDefectReport report : reports) {
                        uris.add(generatePdf(ctx, report));
                    }
                }
                catch (Exception e) {
                    return false;
                }

                return true;
            }
            @Override protected void onPostExecute(Boolean result) {
                progress.dismiss();
                if (result) {
                    Intent share = null;
                    // One file is sent with ACTION_SEND and a single Uri extra. Two or more use
                    // ACTION_SEND_MULTIPLE with the whole list.
                    if (uris.size() == 1) {
                        share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else if (uris.size() > 1) {
                        share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    share.setType("application/pdf");
                    ctx.startActivity(Intent.createChooser(share, ctx.getResources().getString(R.string.dialog_send_pdfs_to)));

                    // Reports are marked sent as soon as the chooser is started, not when a target
                    // app accepts them. updateInTx saves them all in one transaction, and
                    // ReportsSentEvent carries the same list on the default bus.
                    for (DailyDefectReport r : reports) {
                        r.setSent(true);
                    }
                    dao.updateInTx(reports);
                    EventBus.getDefault().post(new ReportsSentEvent(reports));
                }
                else {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.error_pdf_generation), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Writes one report to a new PDF and returns a file Uri for it. Any failure is rethrown as a
     * RuntimeException, which the loop in sharePdfs catches to fail the whole batch.
     */
    private Uri generatePdf(Context ctx, DailyDefectReport report) {

        // A4 with 50pt margins on every side. PageXofY positions its footer from these margins
        // through document.bottom() and document.right().
        Document document = new Document(PageSize.A4, 50, 50, 50, 50);
        String filePath;

        try {
            File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "DailyDefects");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The base name is DailyDefects_, the report date as yyyy-MM-dd, an underscore and the
            // registration with spaces turned into hyphens. For example, registration "AB12 CDE"
            // ends the name with _AB12-CDE.
            String filename = "DailyDefects_" + new SimpleDateFormat("yyyy-MM-dd").format(report.getReportDate()) + "_" + report.getVehicleRegistration().replace(' ', '-');
            filePath = Environment.getExternalStorageDirectory() + File.separator + "DailyDefects" + File.separator + filename + ".pdf";
            File f = new File(filePath);
            int suffix = 0;
            // If that name is taken, _1, _2 and so on are appended until a free name is found. A
            // second report for the same day and vehicle becomes ..._AB12-CDE_1.pdf.
            while (f.exists()) {
                suffix += 1;
                String newfilename = filename + "_" + String.valueOf(suffix);
                filePath = Environment.getExternalStorageDirectory() + File.separator + "DailyDefects" + File.separator + newfilename + ".pdf";
                f = new File(filePath);
            }

            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filePath));
            // The page event is registered before document.open() so that its onOpenDocument runs
            // and creates the total-pages template before the first page ends.
            writer.setPageEvent(new PageXofY());

            document.open();

            // Sections are added top to bottom in this order, with a one-line spacer paragraph
            // between the larger blocks.
            addMetaData(document, report);
            addTitle(document);
            addBlankRow(document);
            addTitleBlock(document, report);
            addBlankRow(document);
            addCheckedItemsTable(document, report);
            addBlankRow(document);
            addDefectDetailsTable(ctx, document, report);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Closing writes out the file and fires onCloseDocument, which fills in the total page
        // count. It runs after a failure too, so the file is not left open.
        finally {
            if (document.isOpen()) {
                document.close();
            }
        }

        // filePath is assigned by this point, because any earlier failure has already thrown out
        // of the method.
        return Uri.fromFile(new File(filePath));
    }

    /**
     * Fills the PDF info fields: title with the locale-formatted report date, author from the
     * driver's name, subject from make, registration and odometer, and keywords from the trailer
     * number.
     */
    private void addMetaData(Document document, DailyDefectReport report) throws Exception {
        document.addTitle("Daily Defect Report: " + SimpleDateFormat.getDateInstance().format(report.getReportDate()));
        document.addAuthor(report.getDriversName());
        document.addSubject(report.getVehicleMake() + " " + report.getVehicleRegistration() + " at " + report.getFormattedOdometerReading());
        document.addKeywords(report.getTrailerNumber());
        document.addCreator("DailyDefects Android app");
    }

    private void addBlankRow(Document document) throws Exception {
        // Adds a one-space paragraph that serves as a vertical gap between sections.
        document.add(new Paragraph(" "));
    }

    private void addTitle(Document document) throws Exception {
        Paragraph p = new Paragraph("Vehicle Defect Report", big);
        document.add(p);
    }

    /**
     * Builds three rows of boxed fields. Column widths of 5:1:5 leave a narrow gutter between the
     * left and right fields. Each field is a small grey caption cell with no border, followed by a
     * value cell with a full border. The same PdfPCell object is reused for every cell, so
     * padding, colspan and border are set again before each addCell.
     */
    private void addTitleBlock(Document document, DailyDefectReport report) throws Exception {

        PdfPTable title = new PdfPTable(3);
        title.setHorizontalAlignment(Element.ALIGN_LEFT);
        title.setWidthPercentage(100f);
        title.setWidths(new float[] { 5, 1, 5 });

        PdfPCell cell = new PdfPCell();
        cell.setBorderColor(new Color(0,0,0));
        cell.setBorderWidth(1f);
        cell.setPadding(0);
        cell.setPaddingBottom(2.0f);

        // Row 1: driver name and date

        cell.setPhrase(new Phrase("Driver's name", small));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase("Date", small));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);


        cell.setPadding(6f);
        cell.setPaddingLeft(8f);
        cell.setPhrase(new Phrase(report.getDriversName(), normal));
        cell.setColspan(1);
        // The border flags are distinct bits, so adding them gives the same value as OR-ing them:
        // a full box around the value.
        cell.setBorder(
                  Rectangle.TOP
                + Rectangle.LEFT
                + Rectangle.BOTTOM
                + Rectangle.RIGHT);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(SimpleDateFormat.getDateInstance().format(report.getReportDate()), normal));
        cell.setColspan(1);
        cell.setBorder(
                Rectangle.TOP
                        + Rectangle.LEFT
                        + Rectangle.BOTTOM
                        + Rectangle.RIGHT);
        title.addCell(cell);


        // Row 2: vehicle reg + make/model

        cell.setPadding(0);
        cell.setPaddingTop(14f);
        cell.setPaddingBottom(2.0f);
        cell.setPhrase(new Phrase("Vehicle no., make and type", small));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);


        cell.setPadding(6f);
        cell.setPaddingLeft(8f);
        // The vehicle cell spans all three columns. That is why this row's caption has one label
        // and two blank caption cells.
        cell.setPhrase(new Phrase(report.getVehicleRegistration() + " " + report.getVehicleMake()));
        cell.setColspan(3);
        cell.setBorder(
                  Rectangle.TOP
                + Rectangle.LEFT
                + Rectangle.BOTTOM
                + Rectangle.RIGHT);
        title.addCell(cell);


        // Row 3: trailer fleet no + odometer

        cell.setPadding(0);
        cell.setPaddingTop(14f);
        cell.setPaddingBottom(2.0f);
        cell.setPhrase(new Phrase("Trailer fleet/serial no.", small));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase("Odometer reading", small));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);


        cell.setPadding(6f);
        cell.setPaddingLeft(8f);
        cell.setPhrase(new Phrase(report.getTrailerNumber()));
        cell.setColspan(1);
        cell.setBorder(
                Rectangle.TOP
                        + Rectangle.LEFT
                        + Rectangle.BOTTOM
                        + Rectangle.RIGHT);
        title.addCell(cell);

        cell.setPhrase(new Phrase(" "));
        cell.setColspan(1);
        cell.setBorder(Rectangle.NO_BORDER);
        title.addCell(cell);

        cell.setPhrase(new Phrase(report.getFormattedOdometerReading()));
        cell.setColspan(1);
        cell.setBorder(
                Rectangle.TOP
                        + Rectangle.LEFT
                        + Rectangle.BOTTOM
                        + Rectangle.RIGHT);
        title.addCell(cell);


        // The table is marked complete once its last row is added, before it is handed to the
        // document.
        title.setComplete(true);
        document.add(title);
    }

    /**
     * Lays out the checked items as three name/status column pairs (width ratio 5:1), filled down
     * each column before moving right. A bold header spans all six columns.
     */
    private void addCheckedItemsTable(Document document, DailyDefectReport report) throws Exception {

        PdfPTable table = new PdfPTable(6);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setWidthPercentage(100f);
        table.setWidths(new float[] { 5, 1, 5, 1, 5, 1 });

        PdfPCell cell = new PdfPCell();
        cell.setBorderColor(new Color(0,0,0));
        cell.setBorderWidth(1f);
        cell.setPadding(6f);
        cell.setPaddingLeft(8f);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // title row

        cell.setPhrase(new Phrase("Daily or shift check", bold));
        cell.setColspan(6);
        table.addCell(cell);

        // add checkboxes
        cell.setColspan(1);
        // The fixed height stays on the reused cell, so every item row after the header is 30pt
        // tall.
        cell.setFixedHeight(30f);

        // we need the images...
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Tick and cross are decoded from app drawables through MainActivity.activity's resources
        // and re-encoded as PNG bytes for iText. The stream is reset between the two so the cross
        // bytes are not appended to the tick's.
        Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.tick);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        com.lowagie.text.Image tick = com.lowagie.text.Image.getInstance(stream.toByteArray());
        stream.reset();
        bitmap = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.cross);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        com.lowagie.text.Image cross = com.lowagie.text.Image.getInstance(stream.toByteArray());

        // numRows is the ceiling of the item count divided by three. With 7 items, (7+2)/3 = 3
        // rows: row 0 gets items 0, 3, 6, row 1 gets items 1, 4 and row 2 gets items 2, 5. With no
        // items there are no rows, only the header.
        int numRows = (report.getCheckedItemList().size() + 2) / 3;
        for (int i = 0; i < numRows; ++i) {
            int j = i;
            while (j < report.getCheckedItemList().size()) {
                cell.setPadding(6f);
                cell.setPaddingLeft(8f);
                CheckedItem item = report.getCheckedItemList().get(j);
                cell.setPhrase(new Phrase(item.getItemName(), normal));
                table.addCell(cell);

                // The status cell uses an even 6pt padding without the 8pt left padding. The name
                // cell above sets the left padding again on the next pass.
                cell.setPadding(6f);
                // Skipped takes priority over defective. A skipped item shows "N/A", a defective
                // one the cross, and any other item the tick.
                if (item.getSkipped()) {
                    cell.setPhrase(new Phrase("N/A", small));
                }
                else if (item.getDefective()) {
                    cell.setImage(cross);
                }
                else {
                    cell.setImage(tick);
                }
                table.addCell(cell);

                j = j + numRows;
            }
            // A row with fewer than three items is filled with blank cells, so the grid stays
            // aligned and the last row is drawn.
            table.completeRow();
        }

        document.add(table);
    }

    /**
     * Lists each defective item as a row of severity, name with details, and photo. If the report
     * counts no defects, a single "Nil defects reported" row takes their place. setSplitLate(true)
     * and setSplitRows(false) keep each row whole, so a tall photo row moves to the next page
     * instead of being cut across two.
     */
    private void addDefectDetailsTable(Context ctx, Document document, DailyDefectReport report) throws Exception {

        PdfPTable table = new PdfPTable(3);
        table.setSplitLate(true);
        table.setSplitRows(false);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setWidthPercentage(100f);
        table.setWidths(new float[] { 2, 2, 4 });


        PdfPCell cell = new PdfPCell();
        cell.setBorderColor(new Color(0,0,0));
        cell.setBorderWidth(1f);
        cell.setPadding(6f);
        cell.setPaddingLeft(8f);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // title row

        cell.setPhrase(new Phrase("Defect details", bold));
        cell.setColspan(3);
        table.addCell(cell);

        if (report.getNumDefects() == 0) {
            cell.setPhrase(new Phrase("Nil defects reported", normal));
            cell.setColspan(3);
            table.addCell(cell);
        }
        else {
            for (CheckedItem c : report.getCheckedItemList()) {
                if (!c.getDefective()) continue;

                cell.setColspan(1);
                String s = "";
                // Flags are tested in the order minor, major, critical, and the first one set
                // wins. If none is set, the severity cell is left empty.
                if (c.getMinor()) {
                    s = "Minor defect";
                }
                else if (c.getMajor()) {
                    s = "Major defect";
                }
                else if (c.getCritical()) {
                    s = "Critical defect";
                }
                cell.setPhrase(new Phrase(s));
                table.addCell(cell);

                s = c.getItemName();
                // Details follow a colon only when they are not empty, for example "Tyres: cut in
                // sidewall".
                if (!c.getDefectiveDetails().isEmpty()) {
                    s = s + ": " + c.getDefectiveDetails();
                }
                cell.setPhrase(new Phrase(s));
                table.addCell(cell);

                File f = c.getImageFile(ctx);
                if (f.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);

                    bmOptions.inJustDecodeBounds = false;
                    // A sample size of 4 decodes at a quarter of each side, so a 4000x3000 photo
                    // becomes 1000x750 before it is put in the PDF.
                    bmOptions.inSampleSize = 4;
                    bmOptions.inPurgeable = true;

                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encoded in memory as JPEG at quality 80 so iText can build an Image from
                    // the bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    com.lowagie.text.Image photo = com.lowagie.text.Image.getInstance(stream.toByteArray());
                    cell.setImage(photo);
                }
                else {
                    // With no photo, the third column gets a blank phrase so the row still has
                    // three cells.
                    cell.setPhrase(new Phrase(" "));
                }
                table.addCell(cell);
            }
        }

        document.add(table);
    }



    /**
     * Writes "Page N of " at the right of each footer and then places one shared template for the
     * total. The total is only known at close, and every page refers to the same template, so all
     * pages show the final count.
     */
    private class PageXofY extends PdfPageEventHelper {

        protected PdfTemplate total;

        protected BaseFont helv;

        public void onOpenDocument(PdfWriter writer, Document document) {
            // The template's bounding box reaches 20 units below and left of its origin, leaving
            // room around text drawn at 0,0.
            total = writer.getDirectContent().createTemplate(100, 100);
            total.setBoundingBox(new Rectangle(-20, -20, 100, 100));
            try {
                // Built-in Helvetica with Cp1252 encoding, not embedded. ExceptionConverter wraps
                // the checked exception so it can escape this event method.
                helv = BaseFont.createFont("Helvetica", "Cp1252", false);
            }
            catch (Exception e) {
                throw new ExceptionConverter(e);
            }
        }

        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            String text = "Page " + writer.getPageNumber() + " of ";
            // The footer baseline sits 20pt below the bottom margin. The text ends one "0" width
            // left of the right margin, and the total template goes in that gap. At size 12 a
            // Helvetica "0" is about 6.67pt wide, so if the text is 60pt wide it starts at right −
            // 66.67 and the total at right − 6.67.
            float textBase = document.bottom() - 20;
            float textSize = helv.getWidthPoint(text, 12);
            cb.beginText();
            cb.setFontAndSize(helv, 12);
            float adjust = helv.getWidthPoint("0", 12);
            cb.setTextMatrix(document.right() - textSize - adjust, textBase);
            cb.showText(text);
            cb.endText();
            cb.addTemplate(total, document.right() - adjust, textBase);
            cb.restoreState();
        }

        public void onCloseDocument(PdfWriter writer, Document document) {
            total.beginText();
            total.setFontAndSize(helv, 12);
            total.setTextMatrix(0, 0);
            // When the document closes, the writer's page number is one past the last page
            // written, so 1 is subtracted: a three-page report shows 3.
            total.showText(String.valueOf(writer.getPageNumber() - 1));
            total.endText();
        }
    }
}
