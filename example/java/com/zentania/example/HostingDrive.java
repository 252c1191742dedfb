package com.zentania.example;

import static com.zentania.example.ExampleDrive.bubble;
import static com.zentania.example.ExampleDrive.say;
import static com.zentania.example.ExampleDrive.settle;
import static com.zentania.example.ExampleDrive.startLaunched;
import static com.zentania.example.ExampleDrive.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.zentania.sdk.SdkProbe;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaUIService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity hosting in the example host app: the sidebar opens the News mini-app (FragmentActivity
 * base), whose content runs in the floating panel; from there it asks for a result, which comes
 * back through ZentaniaProxyActivity; back sends it to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingDrive {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidSystem.startHostApp(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(app);
        Zentania zentania = Zentania.getInstance(app);
        ZentaniaUIService ui = (ZentaniaUIService) AndroidSystem.services.get(ZentaniaUIService.class.getName()).get();

        // a tap on the bubble opens the sidebar on News, the mini-app added last: the service sends
        // the agent message 2 and the agent starts News
        tap(bubble(app));
        settle(app);
        ActivityController<NewsActivity> controller = (ActivityController<NewsActivity>) startLaunched(app);
        NewsActivity news = controller.get();
        ViewGroup panel = (ViewGroup) news.getWindow().getDecorView().getParent();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
        say("the sidebar opened News (app id " + news.getZentaniaAppId() + " of " + main.newsId + ", started by Zentania "
                + news.isStartedByZentania() + "): its content is in the floating panel window, "
                + lp.width + "x" + lp.height + " at y=" + lp.y + " (sidebar header " + SdkProbe.headerHeight(ui) + "), background #"
                + Integer.toHexString(((ColorDrawable) panel.getBackground()).getColor()) + " from its theme meta-data");

        news.text.performClick();
        ShadowActivity.IntentForResult viaProxy = shadowOf(news).getNextStartedActivityForResult();
        Activity proxy = AndroidSystem.launch(viaProxy.intent).get();
        // the proxy's new task covers the mini-app
        controller.pause().stop();
        settle(app);
        ShadowActivity.IntentForResult pick = shadowOf(proxy).getNextStartedActivityForResult();
        say("News asked for a topic from the panel: " + proxy.getClass().getSimpleName() + " started "
                + pick.intent.getAction() + " (" + pick.intent.getType() + ") for request " + pick.requestCode
                + "; sidebar open " + SdkProbe.sidebarOpen(ui) + ", visible app " + zentania.getVisibleAppId());
        // the picking app answers
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("topic", "Science"));
        say("the result came back to News: \"" + news.text.getText() + "\"; proxy finished " + proxy.isFinishing());

        // a notification brings the bubble back; a tap opens News again: the system brings its task
        // back with the new intent
        zentania.buildNotification(main.newsId).setNotificationText("Science picked").buildAndNotify();
        settle(app);
        tap(bubble(app));
        settle(app);
        Intent again = shadowOf(app).getNextStartedActivity();
        controller.newIntent(again).restart().resume();
        settle(app);
        say("the sidebar opened News again (request " + again.getLongExtra("com.zentania.sdk.p26", 0) + "): in the panel "
                + (news.getWindow().getDecorView().getParent() == panel) + ", showing \"" + news.text.getText()
                + "\", visible app " + zentania.getVisibleAppId());
        news.onBackPressed();
        settle(app);
        say("back in the panel: News finishing " + news.isFinishing() + ", panel closed " + (news.getWindow().getDecorView().getParent() != panel)
                + ", sidebar open " + SdkProbe.sidebarOpen(ui) + ", visible app " + zentania.getVisibleAppId());
    }
}
