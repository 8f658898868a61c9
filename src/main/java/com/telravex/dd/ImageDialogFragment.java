/*
 * Shows one photo in a dialog: the file path given to the constructor is kept and decoded into a
 * bitmap each time the view is built.
 */
package com.telravex.dd;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the photo stored in the given file.
 */
public class ImageDialogFragment extends DialogFragment {

	private String path;

	public ImageDialogFragment(String path) {
		this.path = path;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = (ImageView) inflater.inflate(R.layout.dialog_image, container, false);
		// decodeFile returns null for a file it cannot read, which leaves the image empty.
		image.setImageBitmap(BitmapFactory.decodeFile(path));
		return image;
	}
}
