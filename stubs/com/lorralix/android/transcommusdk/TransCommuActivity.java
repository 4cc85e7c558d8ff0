// Stand-in for the transcoding SDK's com.lorralix.android.transcommusdk.TransCommuActivity (not
// served): a plain screen that takes the caller's "ApplicationCode" extra; no transcoding here.
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TransCommuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Transcoding is not available (application " + getIntent().getStringExtra("ApplicationCode") + ")");
        setContentView(text);
    }
}
