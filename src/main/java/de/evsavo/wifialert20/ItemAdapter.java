/*
 * Adapts an array of network entries to list rows, each showing the entry text and an icon
 * coloured red, green or blue. The green and blue list files are loaded into the static strings
 * green and blue, which all adapters share. Callers must set both strings to non-null values
 * first; setting them to empty forces a reload, which is what MainActivity.showlist does before it
 * builds each new adapter. getView colours a row by a plain substring test of its entry against
 * those strings, and blue is checked last, so blue wins when an entry is in both lists.
 */
package de.evsavo.wifialert20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Shared by every adapter instance and null until something assigns it, so the length check in
     * the constructor needs it set beforehand.
     */
    static String green;
    static String blue;
    String[] items;

    /**
     * textViewResourceId is not read; rows always use list_row. A list file is read only when its
     * string is empty, and on a read failure the string stays empty, so the next constructor tries
     * again.
     */
    public ItemAdapter(Context context, int textViewResourceId, String[] items) {
        this.items = items;
        this.context = context;
        if (green.length() == 0) {
            File filegreen = new File(context.getFilesDir(), "wifilistgreen.txt");
            StringBuilder textgreen = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(filegreen));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with '\n'; since getView matches with contains, the
                    // newlines do not affect the test.
                    textgreen.append(line).append('\n');
                }
                br.close();
                green = textgreen.toString();
            } catch (IOException e) {
            }
        }
        if (blue.length() == 0) {
            File fileblue = new File(context.getFilesDir(), "wifilistblue.txt");
            StringBuilder textblue = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(fileblue));
                String line;
                while ((line = br.readLine()) != null) {
                    textblue.append(line).append('\n');
                }
                br.close();
                blue = textblue.toString();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // build a row with the network name and a colour-coded icon
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list hands one back and inflates list_row only when it does
        // not.
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row, null);
        }

        TextView txtTitle = rowView.findViewById(R.id.wifi_text);
        txtTitle.setText(items[position]);

        ImageView imageView = rowView.findViewById(R.id.wifi_image);
        // Red is the default, and the two checks below may override it in turn, so a row in both
        // lists ends up blue.
        imageView.setImageResource(R.mipmap.ic_wifired);

        //green list check will set images to green
        if (green.contains(items[position])) {
            imageView.setImageResource(R.mipmap.ic_wifigreen);
        }
        //blue list check will set images to blue
        if (blue.contains(items[position])) {
            imageView.setImageResource(R.mipmap.ic_wifiblue);
        }

        return rowView;
    }
}
