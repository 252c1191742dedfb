package com.zentania.example;

import android.os.Bundle;
import android.widget.TextView;
import com.zentania.sdk.ZentaniaActivities;

/** A mini-app of the example host app on the SDK's FragmentActivity base (support library). */
public class NewsActivity extends ZentaniaActivities.FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("News");
        setContentView(text);
    }
}
