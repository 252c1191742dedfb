package com.zentania.example;

import android.os.Bundle;
import android.widget.TextView;
import com.zentania.sdk.ZentaniaActivities;

/** A mini-app of the example host app: a plain activity on the SDK's Activity base. */
public class NotesActivity extends ZentaniaActivities.Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Notes");
        setContentView(text);
    }
}
