/*
 * Shows the about screen by reading the raw about resource as UTF-8 text, in chunks of up to 1024
 * characters, into a string and showing that string as HTML in the about text view.
 */
package com.telravex.dd;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class AboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		 InputStream inputStream = getResources().openRawResource(R.raw.about);

		    Writer writer = new StringWriter();
		    char[] buffer = new char[1024];
		    try {
		        Reader reader = new BufferedReader(
		                new InputStreamReader(inputStream, "UTF-8"));
		        int n;
		        // read returns -1 at end of stream, and each pass writes only the n characters it
		        // filled, so a short last chunk adds nothing stale from the buffer.
		        while ((n = reader.read(buffer)) != -1) {
		            writer.write(buffer, 0, n);
		        }
		    } catch (IOException e) {
		    } finally {
		        // The stream is closed whether reading finished or failed.
		        try {
					inputStream.close();
				} catch (IOException e) {
				}
		    }

			TextView textView = (TextView)findViewById(R.id.about_text);
			// If reading fails partway, the exception is swallowed and the text shown is whatever
			// was read before it.
			textView.setText(Html.fromHtml(writer.toString()));
	}


}
