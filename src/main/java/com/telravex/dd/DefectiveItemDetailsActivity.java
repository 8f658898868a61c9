/*
 * Edits the defect details of one CheckedItem, loaded by the id in the launching intent: severity
 * radio buttons, free text and an optional photo. All photo work goes through a temp file in the
 * external cache dir. An existing image is copied there after the first layout, the camera writes
 * there, and setPhoto displays whatever is there. Only Done copies the temp file back over the
 * item's image and saves the item. Discard and Done each finish with their own result code.
 */
package com.telravex.dd;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telravex.dd.model.CheckedItem;
import com.telravex.dd.model.DaoMaster;
import com.telravex.dd.model.DaoSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DefectiveItemDetailsActivity extends SherlockFragmentActivity {

    protected static final int ACTIVITY_CODE = 111;

    /**
     * Result codes returned to the caller. With discard, nothing is written to the database. With
     * done, the item has been updated.
     */
    protected static final int RESULT_CODE_DISCARD = 222;
    protected static final int RESULT_CODE_DONE = 333;
    /**
     * Request code for the camera intent, matched again in onActivityResult.
     */
    private static final int ACTIVITY_CODE_PHOTO = 444;

    private RadioButton minorDefect, majorDefect, criticalDefect;
    private EditText details;
    private ImageView photo;

    /**
     * tempName is the fixed cache file name, and imagePath is the full path that setPhoto decodes.
     */
    private String tempName;
    private String imagePath;

    private DaoSession daoSession;
    private CheckedItem checkedItem;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -999 marks a missing id. With no id, or if no row loads for it, the activity finishes
        // before inflating any layout.
        long checkedItemId = this.getIntent().getLongExtra("id", -999);
        if (checkedItemId == -999) {
            finish();
            return;
        }

        // get checked item to be edited
        DaoMaster.DevOpenHelper helperw = new DaoMaster.DevOpenHelper(this, "dailydefects", null);
        SQLiteDatabase dbw = helperw.getWritableDatabase();
        daoSession = (new DaoMaster(dbw)).newSession();

        checkedItem = daoSession.getCheckedItemDao().load(checkedItemId);
        if (checkedItem == null) {
            finish();
            return;
        }

        // inflate ribbons
        setContentView(R.layout.fragment_defective_item_details);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.ab_custom_view_done_discard);

        // set up defects forms
        minorDefect = (RadioButton)findViewById(R.id.item_defective_severity_minor);
        majorDefect = (RadioButton)findViewById(R.id.item_defective_severity_major);
        criticalDefect = (RadioButton)findViewById(R.id.item_defective_severity_critical);
        details = (EditText)findViewById(R.id.form_defect_details);
        photo = (ImageView)findViewById(R.id.form_defect_photo);

        minorDefect.setChecked(checkedItem.getMinor());
        majorDefect.setChecked(checkedItem.getMajor());
        criticalDefect.setChecked(checkedItem.getCritical());
        details.setText(checkedItem.getDefectiveDetails());

        // copies of image, to be saved on DONE button
        tempName = "dd-temp.jpg";
        // The temp file has one fixed name in the cache dir, so each time this screen opens it
        // reuses the same temp path.
        final File image = checkedItem.getImageFile(this);
        final File tempImage = new File(getExternalCacheDir(), tempName);
        imagePath = tempImage.getAbsolutePath();

        // The copy and display wait for the first layout so setPhoto can read the view's real
        // width and height. Later layouts don't copy again over a new photo.
        if (image.exists()) {

            // get the width/height of the image view, with a view observer
            ViewTreeObserver vto = photo.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the copy and display run
                    // only once.
                    photo.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // first, copy the file...
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override protected void onPreExecute() {
                        }
                        @Override protected Boolean doInBackground(Void... params) {
                            try {
                                copyFile(image, tempImage);
                            }
                            catch(IOException ioe) {
                                throw new RuntimeException(ioe);
                            }
                            return true;
                        }
                        @Override protected void onPostExecute(Boolean result) {
                            if (result) {
                                // Runs on the UI thread after the copy has finished, so setPhoto
                                // decodes a complete file.
                                setPhoto();
                            }
                        }
                    }.execute();
                }
            });
        }
        else {
            // With no stored image, a leftover temp file is deleted. Otherwise Done would copy it
            // onto this item.
            if (tempImage.exists()) tempImage.delete();
        }

        // wire up photo actions
        photo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                takePhoto();
            }
        });

        // wire up ribbon actions
        View abCustom = getSupportActionBar().getCustomView();
        abCustom.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setResult(RESULT_CODE_DISCARD);
                finish();
            }
        });
        abCustom.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Done always marks the item checked, defective and not skipped, whichever
                // severity is picked.
                checkedItem.setMinor(minorDefect.isChecked());
                checkedItem.setMajor(majorDefect.isChecked());
                checkedItem.setCritical(criticalDefect.isChecked());
                checkedItem.setDefectiveDetails(details.getText().toString());
                checkedItem.setChecked(true);
                checkedItem.setDefective(true);
                checkedItem.setSkipped(false);

                // copy temp photo to real location
                if (tempImage.exists()) {

                    // copy the file...
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override protected void onPreExecute() {
                        }
                        @Override protected Boolean doInBackground(Void... params) {
                            try {
                                copyFile(tempImage, image);
                            }
                            catch(IOException ioe) {
                                throw new RuntimeException(ioe);
                            }
                            return true;
                        }
                        @Override protected void onPostExecute(Boolean result) {
                        }
                    }.execute();
                }

                checkedItem.update();

                setResult(RESULT_CODE_DONE);
                finish();
            }
        });
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full-size image to the temp file.
     * onActivityResult then displays it.
     */
    private void takePhoto() {
        File image = new File(getExternalCacheDir(), tempName);
        imagePath = image.getAbsolutePath();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
        startActivityForResult(takePictureIntent, ACTIVITY_CODE_PHOTO);
    }

    private void setPhoto() {
        // Get the dimensions of the View, or of the screen while the View is not laid out yet
        int targetW = photo.getWidth() > 0 ? photo.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int targetH = photo.getHeight() > 0 ? photo.getHeight() : getResources().getDisplayMetrics().heightPixels;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        // Clears the placeholder background once a real bitmap is shown.
        photo.setBackgroundResource(R.color.transparent);
        photo.setImageBitmap(bitmap);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACTIVITY_CODE_PHOTO) {
            // Any result other than cancel redisplays the temp file, which the camera has just
            // written.
            if(resultCode != RESULT_CANCELED) {
                setPhoto();
            }
        }
    }


    /**
     * Copies the whole source into the destination through file channels, creating the destination
     * if missing. FileOutputStream truncates any old content first. The finally block closes
     * whichever channels were opened, even when the transfer throws.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

}
