/*
 * Shows the app name, a label string and the installed versionName in one padded TextView built in
 * code, with no layout file.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

//版本資訊
public class ActivityVersion extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv_version = new TextView(this);
        tv_version.setPadding(48, 48, 48, 48);
        tv_version.setTextSize(20);
        try {
            tv_version.setText(getString(R.string.app_name) + " " + getString(R.string.fragment_title05_2) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package's own info cannot be found, so the screen shows just
            // the app name.
            tv_version.setText(getString(R.string.app_name));
        }
        setContentView(tv_version);
    }
}
