/*
 * Shows the about layout and fills the version line from the installed package's versionName.
 */
package tech.caldania.fortunetelling;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galronor.tools.ActivityUtils;

/**
 * About screen: the app's icon, name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tv_version = ActivityUtils.findViewById(this, R.id.tv_version);
        try {
            // e.g. versionName 1.2 shows V1.2; the lookup is of this app's own package.
            tv_version.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and taking a View, the form an android:onClick attribute requires; it just closes the
     * screen.
     */
    public void onBackClick(View view) {
        finish();
    }
}
