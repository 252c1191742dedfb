package com.zentania.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import com.zentania.sdk.ZentaniaActivities;

/**
 * A mini-app of the example host app on the SDK's FragmentActivity base (support library). A tap
 * asks another app for a topic (startActivityForResult) and shows the answer.
 */
public class NewsActivity extends ZentaniaActivities.FragmentActivity {
    static final int PICK_TOPIC = 1;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setText("News");
        text.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK).setType("text/x-topic"), PICK_TOPIC));
        setContentView(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TOPIC && resultCode == RESULT_OK) {
            text.setText("News: " + data.getStringExtra("topic"));
        }
    }
}
