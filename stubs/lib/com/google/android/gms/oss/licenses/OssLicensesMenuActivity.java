/*
 * Stand-in for Google's play-services-oss-licenses (not served): lists the libraries the app ships
 * and their licences, read from the asset oss_licenses.txt (one "library|licence" a line).
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open-Source-Lizenzen");
        List<String> entries = new ArrayList<>();
        // Entries come from an asset and show inline here, whereas the library reads raw resources
        // its Gradle plugin generates and opens each licence on tap.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("oss_licenses.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split("\\|", 2);
                if (parts.length == 2) {
                    entries.add(parts[0].trim() + "\n" + parts[1].trim());
                }
            }
        } catch (IOException e) {
            entries.add("Lizenzliste nicht lesbar: " + e.getMessage());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        setContentView(list);
    }
}
