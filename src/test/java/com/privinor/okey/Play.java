/*
 * Runs MainActivity interactively under Robolectric. A daemon thread queues lines from standard
 * input, and the single JUnit test, play, loops in 50 ms rounds: it acts on at most one line,
 * advances the main looper by 50 ms and reports what changed. act maps user and phone actions onto
 * views, permission results and activity results, and passes any other first word to callBridge,
 * which calls the bridge method of that name by reflection. report compares the activity's state
 * with fields holding what was last printed, so each change is printed once. permissionRequest and
 * startedForResult keep the latest requests, so that later allow, deny, login, cancel and pick
 * lines can answer them.
 */
package com.privinor.okey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.okhttp.HttpHandler;
import com.facebook.FacebookActivity;
import com.facebook.login.SignInScreen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host does: MainActivity under Robolectric. Each line on standard input is
 * one thing a user, the page or the phone does (see README); what the app does is printed as
 * lines that start with "==". Argument: HOST:PORT of the game server stand-in's web port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Play.Page.class, Play.ShownToast.class})
public class Play {

    // A distinct String instance that play compares by identity, so an input line that reads "end
    // of input" does not end the loop.
    private static final String END = new String("end of input");

    /** Records every address and script that the app gives a WebView. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static String address = "";

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps ShadowWebView's own record, such as the last loaded URL, which
            // the tests read.
            super.loadUrl(url);
            // Scripts are not kept here, so address stays the last page loaded; "loaded" reports
            // that page, and the reload checks read it.
            if (!url.startsWith("javascript:")) address = url;
            calls.add(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            calls.add(script);
        }
    }

    /** Prints each toast as it is shown. */
    @Implements(Toast.class)
    public static class ShownToast extends ShadowToast {
        @Implementation
        @Override
        protected void show() {
            super.show();
            say("toast   " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The gallery's media store: the picked image's row, with its file in _data. */
    public static class Gallery extends ContentProvider {
        /**
         * The path returned for every query; it must be set before the pick result is delivered.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A one-column cursor holding the single row, whatever uri or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void main(String[] args) {
        // HOST:PORT becomes the JVM's http proxy, which the connections opened by plainHttps go
        // through.
        if (args.length > 0) {
            String[] proxy = args[0].split(":");
            System.setProperty("http.proxyHost", proxy[0]);
            System.setProperty("http.proxyPort", proxy[1]);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        plainHttps();
        // Runs play under the Robolectric runner so that the Android environment exists; failures
        // are printed to standard error, which keeps standard output for the == lines, and any
        // failure gives exit status 1.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Play.class, "play"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The phone's https calls (the sign-in SDK's) go out as plain http on Android's own HTTP stack,
     * through the http proxy when one is set (a stand-in in stubs/ or a test's server). Set once for the JVM.
     */
    static void plainHttps() {
        try {
            // A handler is returned only for https; null for any other protocol leaves the JDK's
            // default handler in place.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    // Keeps the host and the path with its query, but with the http scheme; the
                    // https URL's port is not carried over, so the default http port is used.
                    URL plain = new URL("http", url.getHost(), url.getFile());
                    // The default selector uses the http.proxyHost and http.proxyPort properties
                    // for http URIs, or a direct connection when they are unset; the first choice
                    // is taken.
                    Proxy proxy = ProxySelector.getDefault().select(URI.create(plain.toString())).get(0);
                    return HttpHandler.createHttpOkUrlFactory(proxy).open(plain);
                }
            });
        } catch (Error alreadySet) {
        }
    }

    static void say(String line) {
        System.out.println("== " + line);
    }

    private MainActivity activity;
    // Keyed by the started component's class name, or by the intent's action when the intent has
    // no component, as with ACTION_PICK.
    private final Map<String, ShadowActivity.IntentForResult> startedForResult = new HashMap<>();
    private ShadowActivity.PermissionsRequest permissionRequest;
    private String chatLog = "";
    private boolean chatShown;
    private boolean keyboardShown;
    // The data source each player last reported, by the name sound uses; null means not playing.
    private final Map<String, Object> playing = new HashMap<>();

    @Test
    public void play() throws Exception {
        // Every media source reports 1000 ms and no preparation delay, so the players start under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread, so the loop keeps advancing the looper while
        // no line is waiting; END is queued even after a read error, so the loop always ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line);
            } catch (Exception ignored) {
            }
            input.add(END);
        });
        // Daemon, so a blocked read cannot keep the JVM alive after play returns.
        reader.setDaemon(true);
        reader.start();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Holds the starting visibility, so only a later change is printed.
        chatShown = activity.findViewById(R.id.editText2).getVisibility() == View.VISIBLE;
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.browser)).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) say("menu    " + menu.getItem(i).getTitle());
        while (true) {
            // Returns null after 50 ms without input; the round still reports and advances the
            // clock, so timers and background posts keep running.
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == END) break;
            // Reports before acting, so output caused by time passing is printed ahead of the new
            // line's effects.
            report();
            if (line != null && !line.trim().isEmpty()) {
                try {
                    act(line.trim());
                } catch (Exception ex) {
                    // Prints the cause when there is one, because a reflective call wraps the
                    // bridge's exception in InvocationTargetException.
                    say("error   " + (ex.getCause() != null ? ex.getCause() : ex));
                }
            }
            // Each round advances the simulated clock by 50 ms, so delayed posts fall due as
            // rounds pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            report();
        }
    }

    private void act(String line) throws Exception {
        // The first word is the command; rest is everything after the first space, or "" when
        // there is none.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        EditText chatBox = activity.findViewById(R.id.editText2);
        WebView webView = activity.findViewById(R.id.browser);
        switch (words[0]) {
            case "allow":
            case "deny":
                // For allow the permissions are granted in the shadow application, and grants
                // keeps its zeros, which equal PERMISSION_GRANTED; deny fills grants with
                // PERMISSION_DENIED.
                int[] grants = new int[permissionRequest.requestedPermissions.length];
                if (words[0].equals("allow"))
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissionRequest.requestedPermissions);
                else
                    java.util.Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(permissionRequest.requestCode, permissionRequest.requestedPermissions, grants);
                return;
            case "loaded":
                // Tells the activity that the last page address has finished loading.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, Page.address);
                return;
            case "back":
                activity.onBackPressed();
                return;
            case "tap":
                // rest is a view id name such as imageView1, resolved among the app package's ids.
                activity.findViewById(activity.getResources().getIdentifier(rest, "id", activity.getPackageName())).performClick();
                return;
            case "type":
                chatBox.setText(rest);
                return;
            case "enter":
                // Sends IME_ACTION_SEND, as the keyboard's send key would.
                chatBox.onEditorAction(EditorInfo.IME_ACTION_SEND);
                return;
            case "touch":
                // rest is "x y" in pixels, sent as one ACTION_MOVE at the current uptime.
                String[] xy = rest.split(" ");
                long time = SystemClock.uptimeMillis();
                webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                        Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                return;
            case "login":
                ShadowActivity.IntentForResult signIn = startedForResult.get(FacebookActivity.class.getName());
                // Answers the latest sign-in activity started for result; SignInScreen.signedIn
                // builds the result data from that request's intent and from rest.
                activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, SignInScreen.signedIn(signIn.intent, rest));
                return;
            case "cancel":
                activity.onActivityResult(startedForResult.get(FacebookActivity.class.getName()).requestCode, Activity.RESULT_CANCELED, null);
                return;
            case "pick":
                // The file becomes the _data of Gallery's single row, and then the picker's
                // request gets a content URI that Gallery answers.
                Gallery.picked = new File(rest).getAbsolutePath();
                activity.onActivityResult(startedForResult.get(Intent.ACTION_PICK).requestCode, Activity.RESULT_OK,
                        new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
                return;
            default:
                callBridge(words[0], rest);
        }
    }

    /** A page call on the bridge: the method's arguments are the words of rest, the last taking what is left. */
    private void callBridge(String name, String rest) throws Exception {
        for (Method method : MainActivity.JsBridge.class.getMethods()) {
            // Only methods annotated with JavascriptInterface are callable, the same set the page
            // can reach.
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            // Splits into at most as many words as there are parameters, so the last parameter
            // keeps the remaining spaces: "toast a b" with one String parameter passes "a b".
            String[] words = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                args[i] = types[i] == long.class ? (Object) Long.parseLong(words[i]) : words[i];
            Object result = method.invoke(activity.jsBridge, args);
            if (method.getReturnType() != void.class) say("returns " + result);
            return;
        }
        // Reached when no annotated method has this name.
        say("unknown " + name);
    }

    private void report() {
        // Printing and clearing happen under the list's lock, so a call added by an app thread
        // between the two steps is not lost.
        synchronized (Page.calls) {
            for (String call : Page.calls) say("page    " + call);
            Page.calls.clear();
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Compared by identity, so each new request is announced once and stays the one that allow
        // or deny answers.
        if (request != null && request != permissionRequest) {
            permissionRequest = request;
            say("asks    " + String.join(", ", request.requestedPermissions) + " (allow or deny)");
        }
        // Drains the shadow's queue, so each started activity is printed once.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; )
            say("starts  " + intent);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; )
            startedForResult.put(started.intent.getComponent() != null ? started.intent.getComponent().getClassName()
                    : started.intent.getAction(), started);
        String log = ((TextView) activity.findViewById(R.id.editText1)).getText().toString();
        // The assignment inside the expression makes the printed log the new baseline.
        if (!log.equals(chatLog)) say("chat log:\n" + (chatLog = log));
        boolean shown = activity.findViewById(R.id.editText2).getVisibility() == View.VISIBLE;
        if (shown != chatShown) say("chat    " + ((chatShown = shown) ? "shown" : "hidden"));
        boolean keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
        if (keyboard != keyboardShown) say("keyboard " + ((keyboardShown = keyboard) ? "shown" : "hidden"));
        sound("sound", activity.soundPlayer);
        sound("sound2", activity.soundPlayer2);
        sound("radio", activity.radioPlayer);
    }

    private void sound(String name, MediaPlayer player) {
        Object now = null;
        if (player != null && player.isPlaying())
            now = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        Object before = playing.put(name, now);
        // A switch from one source to another prints both the stop and the new play; the sound
        // players print the activity's soundPath, and the radio prints its source.
        if (before != null && !before.equals(now)) say(name + " stops");
        if (now != null && !now.equals(before)) say(name + " plays   " + (name.equals("radio") ? now : activity.soundPath));
    }
}
