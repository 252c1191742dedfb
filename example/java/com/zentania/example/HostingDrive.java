package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.zentania.sdk.ZentaniaAppService;
import com.zentania.stubs.SidebarStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity hosting in the example host app: the sidebar opens the News mini-app (FragmentActivity
 * base), whose content runs in the floating panel; from there it asks for a result, which comes
 * back through ZentaniaProxyActivity; back sends it to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingDrive {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidSystem.install(app);
        SidebarStandIn sidebar = SidebarStandIn.bind(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the system starts the SDK's app service, which hands its window manager to the agent
        ServiceController<ZentaniaAppService> service = Robolectric.buildService(ZentaniaAppService.class).create();
        idle();

        sidebar.open(main.newsId, 1, 96, 48);
        idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        ActivityController<NewsActivity> controller = AndroidSystem.launch(launch);
        NewsActivity news = controller.get();
        ViewGroup panel = (ViewGroup) news.getWindow().getDecorView().getParent();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
        System.out.println("example: the sidebar opened News (app id " + news.getZentaniaAppId() + ", started by Zentania "
                + news.isStartedByZentania() + "): its content is in the floating panel window, "
                + lp.width + "x" + lp.height + " at y=" + lp.y + ", background #"
                + Integer.toHexString(((ColorDrawable) panel.getBackground()).getColor()) + " from its theme meta-data");

        news.text.performClick();
        ShadowActivity.IntentForResult viaProxy = shadowOf(news).getNextStartedActivityForResult();
        Activity proxy = AndroidSystem.launch(viaProxy.intent).get();
        // the proxy's new task covers the mini-app
        controller.pause().stop();
        ShadowActivity.IntentForResult pick = shadowOf(proxy).getNextStartedActivityForResult();
        System.out.println("example: News asked for a topic from the panel: " + proxy.getClass().getSimpleName()
                + " started " + pick.intent.getAction() + " (" + pick.intent.getType() + ") for request " + pick.requestCode);
        // the picking app answers
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("topic", "Science"));
        System.out.println("example: the result came back to News: \"" + news.text.getText() + "\"; proxy finished "
                + proxy.isFinishing());

        // the sidebar opens News again: the system brings its task back with the new intent
        sidebar.open(main.newsId, 2, 96, 48);
        idle();
        controller.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
        idle();
        System.out.println("example: the sidebar opened News again: in the panel " + (news.getWindow().getDecorView().getParent() == panel)
                + ", showing \"" + news.text.getText() + "\", in the background " + shadowOf(news).isTaskMovedToBack());
        news.onBackPressed();
        idle();
        System.out.println("example: back in the panel: News moved to the background " + shadowOf(news).isTaskMovedToBack()
                + ", panel closed " + (news.getWindow().getDecorView().getParent() != panel)
                + "; codes the agent sent the sidebar: " + sidebar.received);
        service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
