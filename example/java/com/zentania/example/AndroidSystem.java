package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import com.zentania.sdk.ZentaniaSDKInfo;
import com.zentania.sdk.ZentaniaUIService;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Android's part for the example host app, done by hand under Robolectric. */
public final class AndroidSystem {
    /** The services that the system has created, by class name. */
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /** What reached Android's default handler for uncaught exceptions (which kills the process). */
    public static final List<Throwable> fatal = new CopyOnWriteArrayList<>();

    /** The activities that the system started and that are in front. */
    private static final List<ActivityController<? extends Activity>> activities = new CopyOnWriteArrayList<>();

    private static final Map<View, String> surfaces = new java.util.WeakHashMap<>();

    private AndroidSystem() {
    }

    /**
     * Starts the host app's process as the system does after installing it: the permissions its
     * manifest requests granted, the UI service bindable, the host's launcher in front.
     */
    public static void startHostApp(Application app) throws Exception {
        startProcess(app);
        install(app);
        makeUiServiceBindable(app);
        foreground(app, app.getPackageName(), MainActivity.class.getName());
    }

    /** Installs the host app: grants the permissions that its manifest requests. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        services.clear();
        surfaces.clear();
        activities.clear();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Makes the host's UI service bindable as the system would: the first bind creates the
     * service and hands the agent the binder that its onBind returns for the agent's bind intent.
     */
    public static void makeUiServiceBindable(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZentaniaUIService.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                ServiceController<? extends Service> ui = services.get(ZentaniaUIService.class.getName());
                if (ui == null) {
                    Intent bind = new Intent("com.zentania.sdk.BIND_UI_SERVICE")
                            .setClassName(app, ZentaniaUIService.class.getName())
                            .putExtra("com.zentania.sdk.p27", ZentaniaSDKInfo.ZENTANIA_SDK_VERSION)
                            .putExtra("com.zentania.sdk.p4", app.getPackageName());
                    ui = Robolectric.buildService(ZentaniaUIService.class, bind).create();
                    services.put(ZentaniaUIService.class.getName(), ui);
                    uiBinder = ui.get().onBind(bind);
                }
                return uiBinder.queryLocalInterface(descriptor);
            }
        });
    }

    private static IBinder uiBinder;

    /** Puts the given activity in front, as the task list that ActivityManager reports. */
    public static void foreground(Application app, String packageName, String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, className);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
    }

    /**
     * Runs the main looper; pauses and stops each started activity whose task moved to the back,
     * hands each overlay surface whose window size changed its new surface size, and starts each
     * service that the app asked for since the last call.
     */
    @SuppressWarnings("unchecked")
    public static void settle(Application app) throws Exception {
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> activity : activities) {
                if (shadowOf(activity.get()).isTaskMovedToBack()) {
                    activities.remove(activity);
                    activity.pause().stop();
                }
            }
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (v instanceof SurfaceView && !(v.getWidth() + "x" + v.getHeight()).equals(surfaces.get(v))) {
                    surfaces.put(v, v.getWidth() + "x" + v.getHeight());
                    ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder()
                            .emitSurfaceChanged(PixelFormat.TRANSLUCENT, v.getWidth(), v.getHeight());
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                services.put(name, service);
            }
            service.get().onStartCommand(started, 0, 1);
        }
    }

    /**
     * Starts the activity that a started intent names, as the system does: create, start, resume,
     * window shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Starts a new process of the host app as Android does (at the first start, or after a reboot),
     * before {@link #install} (Robolectric grants permissions to the pid): the last process's
     * services gone, a pid whose /proc entry exists, none of the SDK's singletons from the last process, the runtime's default handler for uncaught exceptions, and networks
     * named by their type ("WIFI", "MOBILE"; Robolectric leaves them unnamed).
     */
    public static void startProcess(Application app) throws ReflectiveOperationException {
        for (ServiceController<? extends Service> service : services.values()) {
            if (service.get().getApplication() == app) service.destroy();
        }
        services.clear();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        com.zentania.sdk.SdkProbe.killProcess();
        fatal.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            fatal.add(e);
            System.err.println("AndroidRuntime: FATAL EXCEPTION: " + thread.getName() + ": " + e);
        });
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
        }
    }
}
