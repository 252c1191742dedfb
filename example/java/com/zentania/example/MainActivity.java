package com.zentania.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaApplicationFilterList;
import com.zentania.sdk.ZentaniaMiniApp;
import com.zentania.sdk.ZentaniaPersistentMiniApp;
import com.zentania.sdk.ZentaniaPopOutMiniApp;

/** The example host app's launcher: it uses the SDK as an app does, adding its two mini-apps once. */
public class MainActivity extends Activity {
    public long notesId;
    public long newsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Zentania zentania = Zentania.getInstance(this);
        if (zentania.getAllMiniApps().isEmpty()) {
            ZentaniaPersistentMiniApp notes = new ZentaniaPersistentMiniApp(this, NotesActivity.class);
            // notes stay out of the way while the browser is in front
            ZentaniaApplicationFilterList.BlackList notInBrowser = new ZentaniaApplicationFilterList.BlackList();
            notInBrowser.addFilter("com.android.chrome");
            notes.setFilterList(notInBrowser);
            notes.setIcon(icon(Color.rgb(0x2e, 0x7d, 0x32)));
            notes.bubbleBackgroundColor = Color.WHITE;
            notes.contentText = "Your notes";
            notesId = zentania.addMiniApp(notes);

            ZentaniaMiniApp news = new ZentaniaPopOutMiniApp(this, NewsActivity.class);
            news.setIcon(icon(Color.rgb(0x15, 0x65, 0xc0)));
            news.contentText = "Latest news";
            newsId = zentania.addMiniApp(news);
        }
    }

    /** A plain solid icon in the given colour. */
    private static Bitmap icon(int color) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }
}
