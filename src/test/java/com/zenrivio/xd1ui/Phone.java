package com.zenrivio.xd1ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.stubhost.MediaStoreProvider;
import com.zenrivio.stubhost.UrlContent;
import com.zenrivio.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's part under Robolectric, which only records what an app asks of the system: it starts
 * the app's launcher activity and then, after each user action, creates each activity that is
 * started (finishing those that finish, with their results back to the caller), creates and runs
 * each service that is started or bound, fires due alarms and runs the main looper, on which
 * broadcasts arrive. The phone has an identity (-Dxd1.imei, -Dxd1.mac), a storage folder
 * (-Dxd1.storage.dir) listed by the media provider of stubs/host, and app data kept between runs
 * of the same device (-Dxd1.data.dir); its outside hosts are the stand-in server. Used by the
 * start's runner (PhoneRunner) and by the tests of the start path.
 */
public final class Phone {

    /** Singletons of the app and its libraries: each new process starts without them. */
    private static final String[] SINGLETONS = {
        "android.support.v4.content.LocalBroadcastManager",
        "com.facebook.login.LoginManager",
        "com.google.android.gms.analytics.GoogleAnalytics",
        "com.zenrivio.analytics.google.AnalyticsManager",
        "com.zenrivio.auth.TokenRefresher",
        "com.zenrivio.core.CoreConfig",
        "com.zenrivio.core.csp.CspManager",
        "com.zenrivio.core.notification.DownloadNotifier",
        "com.zenrivio.core.notification.NotificationHelper",
        "com.zenrivio.csp.common.database.CspDbOpenHelper",
        "com.zenrivio.csp.common.logging.CloudLogger",
        "com.zenrivio.csp.core.McCSPClientImpl",
        "com.zenrivio.csp.sdk.CspSDK",
        "com.zenrivio.source.ScheduleAndStateManager",
        "com.zenrivio.source.factory.SourceFactory",
        "com.zenrivio.storage.CacheManager",
        "com.zenrivio.storage.CloudCacheManager",
        "com.zenrivio.storage.SyncStateManager",
        "com.zenrivio.storage.ThumbnailCacheManager",
        "com.zenrivio.utils.FileCountNotifier",
        "com.zenrivio.xd1.ui.utils.NavigationManager",
    };

    /** How long the phone waits for the app to go quiet after an action. */
    private static final long SETTLE_MS = 30000;

    private final Application app;
    private final ShadowApplication system;
    private final List<Screen> stack = new ArrayList<Screen>();
    private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
    /** The phone of the process that PhoneApplication is starting, until start() takes it. */
    private static Phone booting;
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
    private final List<String> outside = new ArrayList<String>();
    private final Map<WebView, String> loadedPages = new java.util.WeakHashMap<WebView, String>();
    private int startId;
    private int toastsSeen;
    /** Time let pass by waitSeconds alone, which the phone's wall clock (RTC alarms) is ahead of the host's. */
    private long waited;
    /** True during the runner's wait, whose real time moves the host's clock as well. */
    private boolean realTime;

    /** One activity on the back stack, with whom to give its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private Phone(Application app) {
        this.app = app;
        this.system = shadowOf(app);
    }

    /**
     * Makes the folder kept for this device, when -Dxd1.data.dir names one, the app's data folder
     * under its own path (the app keeps absolute paths of its files, thumbnails among them).
     * Called before the application is created, while it has looked up no folder yet.
     */
    static void mountData(Context base) {
        String kept = System.getProperty("xd1.data.dir");
        if (kept == null || kept.isEmpty()) {
            return;
        }
        Path target = Paths.get(kept).toAbsolutePath();
        try {
            Files.createDirectories(target);
        } catch (IOException e) {
            throw new IllegalStateException("cannot keep the app data in " + kept, e);
        }
        Object apk = org.robolectric.util.ReflectionHelpers.getField(base, "mPackageInfo");
        org.robolectric.util.ReflectionHelpers.setField(apk, "mDataDir", target.toString());
        org.robolectric.util.ReflectionHelpers.setField(apk, "mDataDirFile", target.toFile());
        base.getApplicationInfo().dataDir = target.toString();
    }

    /**
     * The phone before the app's process starts: no singletons of an earlier process, the
     * permissions of the manifest granted, Wi-Fi connected, the identity and storage folder set.
     */
    static void prepare(Application app) {
        forgetProcess();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // a battery, 80% charged and unplugged, whose state a phone always keeps sticky
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));

        String imei = System.getProperty("xd1.imei");
        if (imei != null && !imei.isEmpty()) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        }
        String mac = System.getProperty("xd1.mac");
        if (mac != null && !mac.isEmpty()) {
            WifiInfo connection = ShadowWifiInfo.newInstance();
            shadowOf(connection).setMacAddress(mac);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        }
        String storage = System.getProperty("xd1.storage.dir");
        if (storage != null && !storage.isEmpty()) {
            Path folder = Paths.get(storage).toAbsolutePath();
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                throw new IllegalStateException("cannot make the storage folder " + storage, e);
            }
            ShadowEnvironment.setExternalStorageDirectory(folder);
            ShadowEnvironment.setExternalStoragePublicDirectory(folder);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        String cloud = System.getProperty("xd1.cloud.dir");
        if (cloud != null && !cloud.isEmpty()) {
            new File(cloud).mkdirs();
        }
        // the phone binds services from the process's start: the app's own onCreate and the
        // threads it starts may bind one before the launcher is tapped
        booting = new Phone(app);
        try {
            booting.bindOnDemand();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops what an earlier process of the app left in this JVM: the singletons and the gallery's
     * shared state (a search leaves it in folder mode). Every phone of the tests starts so.
     */
    public static void forgetProcess() {
        for (String name : SINGLETONS) {
            forgetStatics(name);
        }
        com.zenrivio.xd1ui.activities.GalleryViewExt.folderMode = false;
        com.zenrivio.xd1ui.activities.GalleryViewExt.entityList = null;
        com.zenrivio.xd1ui.activities.GalleryViewExt.filterGroups = null;
        com.zenrivio.xd1ui.activities.GalleryViewExt.deviceNameMap = null;
    }

    /** Drops a class's static singleton, its own nested objects and the contexts it keeps. */
    private static void forgetStatics(String className) {
        Class<?> owner;
        try {
            owner = Class.forName(className, false, Phone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        for (Field field : owner.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            Class<?> type = field.getType();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || type.isPrimitive()) {
                continue;
            }
            Class<?> top = type;
            while (top.getEnclosingClass() != null) {
                top = top.getEnclosingClass();
            }
            if ((type != Object.class && type.isAssignableFrom(owner)) || top == owner || Context.class.isAssignableFrom(type)
                    || BroadcastReceiver.class.isAssignableFrom(type)
                    || type.getName().startsWith("android.app.")) {
                try {
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Starts the app from the launcher: the stand-in server, the app's content providers, the
     * media provider and the phone's URL content, then the services the application started and
     * the launcher activity.
     */
    public static Phone start() throws Exception {
        StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        }
        MediaStoreProvider.register();
        UrlContent.install();
        // the process's phone already answers bindings; a phone made here must start to
        Phone phone = booting;
        booting = null;
        if (phone == null || phone.app != app) {
            phone = new Phone(app);
            phone.bindOnDemand();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phone.settle();
        phone.open(launch, null, -1);
        phone.settle();
        return phone;
    }

    /**
     * Installs an outside app on the phone that takes text sends (so the app lists it when it
     * shares) under label, with activity as its package and class.
     */
    public static void installSendApp(String packageName, String activity, String label) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activity;
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        app.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    /** The activity in front. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /**
     * A new user's first run from the landing pages: signs up as email (password secret123),
     * names and links this device "Alex phone", links no cloud account and goes on to the gallery.
     */
    public void signUp(String email) {
        waitSeconds(1);
        click("btnsignUp");
        type("edtemail", email);
        type("edtpassword", "secret123");
        type("edtconfrmpassword", "secret123");
        click("agreement");
        click("btncreateaccount");
        type("editDeviceName", "Alex phone");
        click("radioLink");
        click("btnNext");
        click("finishButton");
        click("cancel");
    }

    /** Runs one command line of the runner and returns the screen after it. */
    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "screen":
                break;
            case "click":
                click(name(rest), position(rest));
                break;
            case "longclick":
                longClick(name(rest), position(rest));
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "back":
                back();
                break;
            case "menu":
                menu();
                break;
            case "turn":
                turn();
                break;
            case "wait":
                // a second at a time, at the pace of real time, which the phone's peers and the
                // servers keep
                realTime = true;
                for (double left = Double.parseDouble(rest); left > 0; left -= 1) {
                    long second = System.currentTimeMillis() + Math.round(Math.min(1, left) * 1000);
                    waitSeconds(Math.min(1, left));
                    Thread.sleep(Math.max(0, second - System.currentTimeMillis()));
                }
                realTime = false;
                break;
            case "shot":
                return screen() + "shot: " + shot(new File(rest)).getPath() + "\n";
            case "redirect":
                redirect(rest);
                break;
            case "broadcast":
                broadcast(rest.split("\\s+"));
                break;
            case "console":
                console(rest);
                break;
            case "enter":
                enter(name(rest));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]
                        + " (screen, click, longclick, type, enter, back, menu, turn, wait, shot, redirect, broadcast, console, quit)");
        }
        return screen();
    }

    private static String name(String args) {
        return args.split("\\s+")[0];
    }

    private static int position(String args) {
        String[] parts = args.split("\\s+");
        return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
    }

    /** The text of the view named id on the front window, or null when none shows. */
    public String text(String id) {
        try {
            return ((TextView) find(id, -1)).getText().toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Taps the view named id. */
    public void click(String id) {
        click(id, -1);
    }

    /** Taps the view named id; on a list, its row at position; else the position-th such view. */
    public void click(String id, int position) {
        View view = find(id, position);
        // a tap on a part of a list row that takes no taps itself is a tap on the row
        for (View part = view; !(view instanceof AdapterView) && !part.isClickable()
                && part.getParent() instanceof View; part = (View) part.getParent()) {
            if (part.getParent() instanceof AdapterView) {
                view = (View) part.getParent();
                position = ((AdapterView<?>) view).getPositionForView(part);
            }
        }
        if (view instanceof AdapterView && position >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // a disabled list or row takes the tap and does nothing
            boolean rowEnabled = !(list.getAdapter() instanceof android.widget.ListAdapter)
                    || ((android.widget.ListAdapter) list.getAdapter()).isEnabled(position);
            if (list.isEnabled() && rowEnabled) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        } else {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            // a disabled view takes the tap and does nothing
            if (target.isEnabled()) {
                target.performClick();
            }
        }
        settle();
    }

    /** Presses and holds the view named id, or its list row at position. */
    public void longClick(String id, int position) {
        View view = find(id, position);
        if (view instanceof AdapterView && position >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
            if (listener != null && list.isEnabled()) {
                listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        } else if (view.isEnabled()) {
            view.performLongClick();
        }
        settle();
    }

    /** Taps the text field named id and types text into it. */
    public void type(String id, String text) {
        View view = find(id, -1);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(id + " is no text field");
        }
        view.requestFocus();
        ((TextView) view).setText(text);
        settle();
    }

    /** The keyboard's action key (Done, Search, Go...) on the text field named id. */
    public void enter(String id) {
        View view = find(id, -1);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(id + " is no text field");
        }
        int action = ((TextView) view).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        ((TextView) view).onEditorAction(action == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
                ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        settle();
    }

    /** The back key. */
    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    /** The menu key (the options or drawer menu). */
    public void menu() {
        key(KeyEvent.KEYCODE_MENU);
    }

    /**
     * Turns the phone to the other orientation: the front activity is made again with the state it
     * saved, as a phone does for an activity that does not handle the change itself.
     */
    public void turn() {
        android.content.res.Configuration config =
                new android.content.res.Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? android.content.res.Configuration.ORIENTATION_PORTRAIT
                : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        stack.get(stack.size() - 1).controller.configurationChange(config).visible();
        settle();
    }

    private void key(int code) {
        Dialog dialog = frontDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (top() != null) {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        settle();
    }

    /** Lets seconds pass on the phone's clocks: delayed messages, due alarms, started services. */
    public void waitSeconds(double seconds) {
        long end = SystemClock.uptimeMillis() + Math.round(seconds * 1000);
        while (true) {
            for (int task = 0; task < 100000 && step(); task++) {
                // each due task in turn
            }
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            long until = (next == 0 || next > end) ? end : next;
            if (until > SystemClock.uptimeMillis()) {
                waited += realTime ? 0 : until - SystemClock.uptimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
            }
            if (until == end) {
                break;
            }
        }
        drawFrame();
        settle();
    }

    /**
     * Draws the front window as the screen does on each frame, so that what moves as it is drawn
     * (a pager's scroll to the tab chosen...) moves on with the time that passed.
     */
    private void drawFrame() {
        View root = top() == null ? null : top().getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Sends a system event's broadcast, as the phone does (boot, connectivity, battery, power,
     * media mounted...): the action, then a data URI (file:///sdcard for MEDIA_MOUNTED) and extras
     * as name=value, a number or true/false (status=2 plugged=1 for BATTERY_CHANGED, which the
     * phone keeps sticky).
     */
    public void broadcast(String... words) {
        Intent event = new Intent(words[0]);
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            String value = words[i].substring(equals + 1);
            if (equals < 0) {
                event.setData(android.net.Uri.parse(words[i]));
            } else if (value.equals("true") || value.equals("false")) {
                event.putExtra(words[i].substring(0, equals), Boolean.parseBoolean(value));
            } else {
                event.putExtra(words[i].substring(0, equals), Integer.parseInt(value));
            }
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(words[0])) {
            app.sendStickyBroadcast(event);
        } else {
            app.sendBroadcast(event);
        }
        settle();
    }

    /** Hands url to the current WebView's client, as the sign-in page's redirect. */
    public void redirect(String url) {
        WebView web = findWebView(top().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web page on the screen");
        }
        WebViewClient client = ((ShadowWebView) Shadow.extract(web)).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        settle();
    }

    /**
     * Hands message to the current WebView's chrome client as a console message of its page: what
     * the page's script would log when asked for it (Robolectric's WebView runs no script).
     */
    public void console(String message) {
        WebView web = findWebView(top().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web page on the screen");
        }
        android.webkit.WebChromeClient client = ((ShadowWebView) Shadow.extract(web)).getWebChromeClient();
        if (client != null) {
            client.onConsoleMessage(new android.webkit.ConsoleMessage(message, "", 0,
                    android.webkit.ConsoleMessage.MessageLevel.LOG));
        }
        settle();
    }

    /** Ends the loading of the page last asked of the front window's WebView, as a phone's does. */
    private boolean loadPages() {
        WebView web = top() == null ? null : findWebView(top().getWindow().getDecorView());
        if (web == null) {
            return false;
        }
        ShadowWebView shadow = Shadow.extract(web);
        String url = shadow.getLastLoadedUrl();
        if (url == null || url.startsWith("javascript:") || url.equals(loadedPages.put(web, url))) {
            return false;
        }
        WebViewClient client = shadow.getWebViewClient();
        if (client != null) {
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
        return true;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen into a PNG file. */
    public File shot(File file) throws IOException {
        View root = frontDialog() != null ? frontDialog().getWindow().getDecorView()
                : top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Closes the app as the phone does when its process ends. */
    public void quit() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (i == stack.size() - 1) {
                screen.controller.pause();
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
        stack.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.QueuedWork.waitToFinish();
        PhoneFileObserver.closeAll();
        // the process's background work ends before a next app starts in this JVM
        long end = System.currentTimeMillis() + SETTLE_MS;
        while ((com.zenrivio.concurrent.ThreadPools.getExecutor().getActiveCount() > 0
                || ((ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The screen as text: the front activity's views, a dialog over it, new toasts and pages opened outside. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("[").append(top == null ? "no activity" : top.getClass().getSimpleName()).append("]\n");
        if (top != null) {
            dump(top.getWindow().getDecorView(), 1, out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (showsOver(dialog, top)) {
                out.append("[dialog]\n");
                dump(dialog.getWindow().getDecorView(), 1, out);
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(bar).getAllNotifications()) {
            CharSequence text = notice.extras.getCharSequence(Notification.EXTRA_TEXT);
            out.append("[notification] ").append(notice.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(text == null ? "" : ": " + text).append('\n');
        }
        int badge = 0;
        for (Intent sent : system.getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent.getIntExtra("badge_count", 0);
            }
        }
        if (badge > 0) {
            out.append("[launcher badge] ").append(badge).append('\n');
        }
        for (String page : outside) {
            out.append("[outside the app] ").append(page).append('\n');
        }
        outside.clear();
        return out.toString();
    }

    private void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = null;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            int variation = ((TextView) view).getInputType() & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD && shown.length() > 0) {
                shown = "••••••••".substring(0, Math.min(8, shown.length()));
            }
            text = shown.toString();
        } else if (view instanceof WebView) {
            ShadowWebView.LoadData page = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(view)).getLastLoadData();
            String shown = page == null ? "" : page.data.replaceAll("(?i)</tr>|<br/?>", " | ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            // a page that the app wrote: its text, rows parted by " | "
            text = shown.isEmpty() ? null : shown;
        }
        boolean shows = id != null || (text != null && !text.isEmpty()) || view instanceof Checkable
                || view.getParent() instanceof AdapterView
                || view instanceof EditText;
        if (shows) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            if (view.getParent() instanceof AdapterView) {
                out.append('#').append(((AdapterView<?>) view.getParent()).getPositionForView(view)).append(' ');
            }
            out.append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(' ').append(id);
            }
            if (text != null) {
                out.append(" \"").append(text.replace("\n", "\\n")).append('"');
                CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
                if (text.isEmpty() && hint != null) {
                    out.append(" hint=\"").append(hint).append('"');
                }
            }
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onScreen(group.getChildAt(i))) {
                    dump(group.getChildAt(i), depth, out);
                }
            }
        }
    }

    /**
     * False for a view moved beside the window, as pages of a pager and a closed drawer are, or
     * faded out entirely.
     */
    private static boolean onScreen(View view) {
        if (view.getAlpha() == 0f) {
            return false;
        }
        int width = view.getRootView().getWidth();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return width == 0 || view.getWidth() == 0 || (at[0] < width && at[0] + view.getWidth() > 0);
    }

    private static final List<String> FRAME_IDS = java.util.Arrays.asList("content",
            "statusBarBackground", "navigationBarBackground", "action_bar_root", "parentPanel",
            "topPanel", "contentPanel", "customPanel", "custom", "scrollView", "buttonPanel");

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            String name = view.getResources().getResourceEntryName(view.getId());
            if ("android".equals(view.getResources().getResourcePackageName(view.getId()))) {
                return FRAME_IDS.contains(name) ? null : "android:" + name;
            }
            return name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view named id on the front window: a dialog when one shows, else the activity. */
    private View find(String id, int position) {
        int resId;
        if (id.startsWith("android:")) {
            resId = app.getResources().getIdentifier(id.substring(8), "id", "android");
        } else {
            resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        }
        Dialog dialog = frontDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        List<View> found = new ArrayList<View>();
        if (resId != 0) {
            collect(root, resId, found);
        }
        if (found.isEmpty()) {
            // a view that shows the word, as a user taps a button by its label
            collectText(root, id, found);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no " + id + " on the screen"
                    + (dialog != null ? " (a dialog covers it)" : ""));
        }
        if (position >= 0 && !(found.get(0) instanceof AdapterView)) {
            return found.get(position);
        }
        return found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onScreen(group.getChildAt(i))) {
                    collect(group.getChildAt(i), id, found);
                }
            }
        }
    }

    private static void collectText(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onScreen(group.getChildAt(i))) {
                    collectText(group.getChildAt(i), text, found);
                }
            }
        }
    }

    private Dialog frontDialog() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (showsOver(dialog, top())) {
                front = dialog;
            }
        }
        return front;
    }

    /** True for a dialog on the screen over the activity in front (not one of those behind). */
    private static boolean showsOver(Dialog dialog, Activity front) {
        Context owner = dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return dialog.isShowing() && (!(owner instanceof Activity) || owner == front);
    }

    /**
     * Runs the phone until the app is quiet: the main looper idle, no activity or service
     * waiting to be started, and no AsyncTask running, for 15 rounds of 10 ms. Rounds, not time:
     * a task handed to the pool counts as running only once its thread begins it, and after a
     * pause of the whole process (a collection, a busy machine) this thread may look before it.
     */
    public void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + SETTLE_MS;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            if (step()) {
                quiet = 0;
                continue;
            } else if (++quiet > 15 && tasks.getActiveCount() == 0) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * One round of the phone's work: the services asked for, then one due task of the main
     * looper (so that a service is bound before its connection is told), then the activities;
     * true if anything happened.
     */
    private boolean step() {
        boolean busy = runServices();
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            busy = true;
        }
        busy |= startActivities();
        busy |= finishActivities();
        busy |= fireAlarms();
        busy |= loadPages();
        return busy;
    }

    private boolean startActivities() {
        List<Intent> started = new ArrayList<Intent>();
        List<Integer> codes = new ArrayList<Integer>();
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
                (next = system.getNextStartedActivityForResult()) != null; ) {
            started.add(0, next.intent);
            codes.add(0, next.requestCode);
        }
        system.clearNextStartedActivities();
        Activity caller = top();
        for (int i = 0; i < started.size(); i++) {
            open(started.get(i), caller, codes.get(i));
        }
        return !started.isEmpty();
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            // the chooser of an app picked already: the send goes to it
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
                outside.add(intent.getAction() + " " + intent.getDataString());
                return;
            }
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            outside.add(component.flattenToShortString() + sent(intent));
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Screen screen : stack) {
                screen.activity().finish();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean below = false;
            for (Screen screen : stack) {
                below |= screen.activity().getClass() == type;
                if (below) {
                    screen.activity().finish();
                }
            }
        }
        Screen front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (front != null && !front.stopped) {
            front.controller.pause();
        }
        Intent delivered = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, delivered).setup();
        if (front != null && !front.stopped) {
            front.controller.stop();
            front.stopped = true;
            if (front.activity().getIntent() != null
                    && (front.activity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                front.activity().finish();
            }
        }
        stack.add(new Screen(controller, caller, requestCode));
        finishActivities();
    }

    /** What a send hands an outside app: its type, subject, text and stream; "" for other intents. */
    private static String sent(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            return "";
        }
        StringBuilder out = new StringBuilder(" ").append(intent.getAction()).append(' ').append(intent.getType());
        for (String extra : new String[] {Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, Intent.EXTRA_STREAM}) {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(extra);
            if (value != null) {
                out.append(' ').append(extra.substring(extra.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT))
                        .append("=\"").append(value).append('"');
            }
        }
        return out.toString();
    }

    private boolean finishActivities() {
        boolean busy = false;
        for (Screen screen : new ArrayList<Screen>(stack)) {
            if (!screen.activity().isFinishing()) {
                continue;
            }
            busy = true;
            boolean front = screen == stack.get(stack.size() - 1);
            stack.remove(screen);
            if (front && !screen.stopped) {
                screen.controller.pause();
            }
            Screen under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (front && under != null && !under.activity().isFinishing()) {
                under.controller.restart();
                under.stopped = false;
                if (screen.requestCode >= 0 && screen.caller == under.activity()) {
                    shadowOf(under.activity()).callOnActivityResult(screen.requestCode,
                            shadowOf(screen.activity()).getResultCode(),
                            shadowOf(screen.activity()).getResultIntent());
                }
                under.controller.resume();
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
        return busy;
    }

    private boolean runServices() {
        boolean busy = false;
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            busy = true;
            Class<? extends Service> type = serviceClass(intent);
            if (type == null) {
                continue;
            }
            Service service = service(type, intent);
            if (service.onBind(intent) == null) {
                startId++;
                lastStartIds.put(type, startId);
                service.onStartCommand(intent, 0, startId);
            }
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            busy = true;
            Service service;
            synchronized (services) {
                service = services.remove(serviceClass(intent));
            }
            if (service != null) {
                service.onDestroy();
            }
        }
        List<Map.Entry<Class<?>, Service>> running;
        synchronized (services) {
            running = new ArrayList<Map.Entry<Class<?>, Service>>(services.entrySet());
        }
        for (Map.Entry<Class<?>, Service> entry : running) {
            org.robolectric.shadows.ShadowService shadow = shadowOf(entry.getValue());
            Integer last = lastStartIds.get(entry.getKey());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() < 0 || last == null
                    || shadow.getStopSelfId() == last)) {
                busy = true;
                synchronized (services) {
                    services.remove(entry.getKey());
                }
                entry.getValue().onDestroy();
            }
        }
        return busy;
    }

    /** The running service of type, created for intent if it does not run yet. */
    private Service service(Class<? extends Service> type, Intent intent) {
        synchronized (services) {
            Service service = services.get(type);
            if (service == null) {
                // created as the phone does, without running the main looper in between
                service = Robolectric.buildService(type, intent).get();
                service.onCreate();
                services.put(type, service);
            }
            return service;
        }
    }

    /**
     * Makes bindService create the service (if it does not run) and hand its binder to the
     * connection, as a phone does. Robolectric looks the binder up when bindService is called, in
     * a map of its ShadowInstrumentation; the phone answers those look-ups.
     */
    private void bindOnDemand() throws ReflectiveOperationException {
        ShadowInstrumentation instrumentation =
                Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field lookups = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        lookups.setAccessible(true);
        final java.lang.reflect.Constructor<?> connection = Class.forName(
                ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                .getDeclaredConstructor(ComponentName.class, android.os.IBinder.class);
        connection.setAccessible(true);
        lookups.set(instrumentation, new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object none) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                Class<? extends Service> type = serviceClass(intent);
                if (type == null) {
                    return none;
                }
                try {
                    return connection.newInstance(new ComponentName(app, type),
                            service(type, intent).onBind(intent));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            if (resolved != null) {
                name = resolved.serviceInfo.name;
            }
        }
        try {
            return name == null ? null : Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean busy = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() + waited : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
                busy = true;
            }
        }
        return busy;
    }
}
