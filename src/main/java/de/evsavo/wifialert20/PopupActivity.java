/*
 * Dialog-like screen that shows one network entry, passed in the networktext extra, and moves it
 * between the green and blue list files. Each colour choice first removes the entry from the other
 * file and then adds it, so the entry ends up in one list. The red choice removes it from both.
 * Every action finishes the activity, and MainActivity rereads the files when it comes back to the
 * foreground.
 */
package de.evsavo.wifialert20;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PopupActivity extends AppCompatActivity {

    /**
     * Stays empty when the activity starts without extras.
     */
    private String network = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the opening animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_popup);

        TextView mTextView = findViewById(R.id.popup_window_text);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Falls back to 'text' when the bundle exists but lacks the key.
            network = extras.getString("networktext", "text");
            mTextView.setText(network);
        }
    }

    public void callgreen(View view) {
        delfromfile(network, "wifilistblue.txt");//delete from blue list
        addtofile(network, "wifilistgreen.txt");//add to green list
        PopupActivity.this.finish();
    }

    public void callblue(View view) {
        delfromfile(network, "wifilistgreen.txt");//delete from green list
        addtofile(network, "wifilistblue.txt");//add to blue list
        PopupActivity.this.finish();
    }

    /**
     * Red is ItemAdapter's default colour, so removing the entry from both files is enough to show
     * it as red.
     */
    public void callred(View view) {
        delfromfile(network, "wifilistgreen.txt");//delete from green list
        delfromfile(network, "wifilistblue.txt");//delete from blue list
        PopupActivity.this.finish();
    }
    //store blue or green entry in file
    private void addtofile(String network, String fileName){
        // Stays empty if the file is missing or unreadable, so the write below starts a fresh
        // file.
        String text = "";
        File file = new File(getFilesDir(), fileName);
        StringBuilder building = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                building.append(line).append('\n');
            }
            br.close();
            text = building.toString();
        } catch (IOException ignored) {
        }

        try {
            // Skips the write when the entry already appears anywhere in the file as a substring.
            // Otherwise the whole file is rewritten as the old content plus '?;' and the entry;
            // for example, adding 'A;B' to an absent file gives '?;A;B'.
            if (!(text.contains(network))) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                OutputStreamWriter outWriter = new OutputStreamWriter(out);
                String toStore = text + "?" + ";" + network; // text in a file
                outWriter.append(toStore);
                outWriter.close();
                out.flush();
                out.close();
            }
        } catch (Exception ignored) {
        }
    }
    //delete from text blue or green entry in file
    private void delfromfile(String network, String fileName){
        File file = new File(getFilesDir(), fileName);
        StringBuilder building = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                building.append(line).append('\n');
            }
            br.close();
            String textToDel = building.toString();
            // replace removes every occurrence of the entry but keeps its '?;' marker, so '?;A;B',
            // read back as '?;A;B\n', becomes '?;\n'. A missing file makes FileReader throw, and
            // nothing is written.
            if (textToDel.contains(network)) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                OutputStreamWriter outWriter = new OutputStreamWriter(out);
                outWriter.append(textToDel.replace(network, ""));
                outWriter.close();
                out.flush();
                out.close();
            }
        } catch (IOException ignored) {
        }
    }
}
