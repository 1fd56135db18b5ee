/*
 * Shows a padded text view built in code, with no layout file, holding the app label and its
 * version name. If the package lookup fails, the version shows as an empty string and the error is
 * only logged.
 */
package de.valmebex.verbrauchsrechner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "info" screen of the main menu: the app's name and version.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Info", e.toString());
        }
        TextView textView = new TextView(this);
        // 16 dp in pixels; at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n" + getString(R.string.info_version, version));
        setContentView(textView);
    }
}
