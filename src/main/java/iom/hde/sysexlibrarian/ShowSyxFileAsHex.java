/*
 * Shows the bytes of the file named in the launching intent as hex text in a scrolling view,
 * titled with the file's name. The whole file is read into memory, and a read failure shows an
 * error text instead of the bytes.
 */
package iom.hde.sysexlibrarian;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shows the bytes of the file whose path MyArrayAdapter passes under "FILE_TO_SHOW_K" as hex.
 */
public class ShowSyxFileAsHex extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File file = new File(getIntent().getStringExtra("FILE_TO_SHOW_K"));
        setTitle(file.getName());

        TextView textView = new TextView(this);
        textView.setPadding(16, 16, 16, 16);
        try {
            // bytesToHex gives each byte as two upper-case hex digits and a space, so a file of F0
            // 43 10 F7 shows as "F0 43 10 F7 ", trailing space included.
            textView.setText(DumpArrayAdapter.bytesToHex(FileUtils.readFileToByteArray(file)));
        } catch (IOException e) {
            textView.setText("File Read Error");
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
