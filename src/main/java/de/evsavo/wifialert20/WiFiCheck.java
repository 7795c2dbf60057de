/*
 * Records network identities in wifilist.txt and classifies each one as already known, new, or a
 * known SSID seen with a different BSSID. store reads the whole file, appends '?;' plus the entry
 * when the entry is absent, and returns 0, 1 or 2. MainActivity.showlist later parses this same
 * file into its list.
 */
package de.evsavo.wifialert20;

import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class WiFiCheck extends Application {

    private static final String CHANNEL_ID = "Standard";
    private static final String TAG = "WiFiJobService";



    /**
     * Returns 0 when s is already in the file, contains 'unknown ssid', or the write fails.
     * Returns 2 when a new s shares its SSID part (the text up to and including the first ';')
     * with stored content, and 1 otherwise.
     */
    public int store(String s, File filesDir) {
        String text = null;
        File file = new File(filesDir, "wifilist.txt");
        StringBuilder building = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text = line;
                building.append(line).append('\n');
            }
            br.close();
            text = building.toString();
        } catch (IOException ignored) {
        }
        // text is null only when reading failed. An empty existing file yields '' instead, so its
        // first write is '?;' plus s, while a missing file gets '?;?;' plus s.
        if (text == null) {
            text = "?" + ";";
        }

        if (!(text.contains(s))) {
            if (s.contains("unknown ssid")) {
                return 0;
            }
            //add to list
            try {
                if (!file.exists()) {//create new text if empty
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                OutputStreamWriter outWriter = new OutputStreamWriter(out);
                String toStore = text + "?" + ";" + s; // text in a file
                outWriter.append(toStore);
                outWriter.close();
                out.flush();
                out.close();
                // The test is against the content as it was before this write. Example: with
                // '?;?;"home";aa' stored, s = '"home";bb' has the prefix '"home";', which is
                // found, so the result is 2. If s has no ';', the prefix is empty and the test
                // always matches.
                if (text.contains(s.substring(0, s.indexOf(";") + 1))){
                    return 2;//found SSID with diff. BSSID
                }
                return 1;//new SSID

            } catch (IOException ignored) {
            }
        }
        return 0;
    }
}
