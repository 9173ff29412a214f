/*
 * Tests MainActivity as seen from outside: what its WebView loads and is sent, the permission
 * request, back handling, the chat views, started intents, toasts, media players, the bridge's
 * script queue and the avatar upload. Most tests start through AppTestBase.start and then give the
 * bridge the page's commands as confirm strings such as "toast,,Merhaba". They assert on
 * Play.Page.calls, on Robolectric's shadows and on the activity's package-visible fields.
 * Play.Page.address is cleared by hand before a reload check, so that only a fresh load of PAGE
 * can pass the check.
 */
package com.privinor.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsThePageWithTheBridgeAndHidesTheChat() {
        start();
        WebView webView = activity.findViewById(R.id.browser);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof MainActivity.JsBridge);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText2).getVisibility());

        // Robolectric's WebView loads nothing, so the page's finish is signalled by hand; the key
        // and version scripts are expected only after it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        // deviceId is read back from the activity, so the check holds for whatever value the
        // activity set when it started.
        assertTrue(pageGot("javascript:setKeyNo('" + activity.deviceId + "');"));
        assertTrue(pageGot("javascript:setAndroidVersion('35');"));
    }

    @Test
    public void thePhonePermissionIsAskedAllowedStartsDeniedExitsAfterThreeSeconds() {
        // Built without start, so READ_PHONE_STATE is not yet granted and the activity asks for
        // it; PAGE is loaded only once the grant comes back.
        MainActivity allowed = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(allowed).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        allowed.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(pageGot(PAGE));

        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reuses the first activity's request code and permissions, since both activities make the
        // same request.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Oyuna giris yapabilmek icin erisim izni vermelisiniz", ShadowToast.getTextOfLatestToast());
        // Nothing stops System.exit during these 2900 ms, so an earlier exit would end the run;
        // the next 100 ms, reaching 3 s, must call it with status 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, exitStatus(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))));
    }

    @Test
    public void startInBackgroundAndTheOptionsMenu() {
        // The cdvStartInBackground extra must send the task to the back right after setup.
        start(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.browser)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void backTellsThePageThenReloadsWhenListening() {
        start();
        confirm("chatModeOn,,");
        // With chat on, the first back only leaves chat mode, and the page is not told about it.
        activity.onBackPressed();
        assertFalse(activity.chatMode);
        assertFalse(pageGot("javascript:onBackPress();"));

        // With chat now off, back goes to the page as onBackPress.
        activity.onBackPressed();
        assertTrue(pageGot("javascript:onBackPress();"));

        confirm("backPressListen,,");
        // Cleared so the assertion can only pass on a new load of PAGE, not on the one made by
        // start.
        Play.Page.address = "";
        activity.onBackPressed();
        idle();
        assertEquals(PAGE, Play.Page.address);
    }

    @Test
    public void gotoGameReloadsThePage() {
        start();
        // Cleared so only the reload caused by gotoGame can set address to PAGE.
        Play.Page.address = "";
        confirm("backPressListen,,");
        confirm("gotoGame,,");
        assertEquals(PAGE, Play.Page.address);
        // gotoGame also ends the back-press listening that was turned on just before.
        assertFalse(activity.backPressListening);
    }

    @Test
    public void theChatLogPutsTheNewestLineOnTopWithoutBoldOrRepeats() {
        start();
        // Bold tags are stripped, each new line goes above the older ones, and the repeat of the
        // newest line is dropped, which leaves two lines, each ending in the platform separator.
        activity.jsBridge.addToLog("<b>Ali</b>: selam");
        activity.jsBridge.addToLog("Veli: merhaba");
        activity.jsBridge.addToLog("Veli: merhaba");
        String newLine = System.getProperty("line.separator");
        TextView log = activity.findViewById(R.id.editText1);
        assertEquals("Veli: merhaba" + newLine + "Ali: selam" + newLine, log.getText().toString());

        confirm("chatModeOn,,");
        // With chat mode on, imageView2 empties the log and imageView1 hides it.
        activity.findViewById(R.id.imageView2).performClick();
        assertEquals("", log.getText().toString());
        activity.findViewById(R.id.imageView1).performClick();
        assertEquals(View.INVISIBLE, log.getVisibility());
    }

    @Test
    public void openLinkToastAndKeyboard() {
        start();
        confirm("openLink,,http://example.org/kurallar");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/kurallar", intent.getDataString());
        WebView webView = activity.findViewById(R.id.browser);
        // A link that the page navigates to is opened outside the app: the WebView's last load
        // stays PAGE, and a VIEW intent for the link is started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/reklam");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://example.org/reklam", shadowOf(activity).getNextStartedActivity().getDataString());

        confirm("toast,,Merhaba");
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Compared with the state before rather than with true, so the test only asks that
        // openKeyboard change the soft input's visibility.
        boolean before = shadowOf(imm).isSoftInputVisible();
        confirm("openKeyboard,,");
        assertNotEquals(before, shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void soundsUseASecondPlayerWhenTheFirstIsBusyAndTheRadioPlaysAndStops() {
        // Every source reports a 1000 ms length and no preparation delay, so the players can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        confirm("playSound,,silence.wav");
        assertTrue(activity.soundPlayer.isPlaying());
        // The sound's name is looked up under the www asset folder.
        assertEquals("www/silence.wav", activity.soundPath);
        // Played again while the first player is still busy, so soundPlayer2 takes it.
        confirm("playSound,,silence.wav");
        assertTrue(activity.soundPlayer2.isPlaying());

        activity.jsBridge.androidPlayRadio("http://localhost/radio.mp3");
        assertTrue(activity.radioPlayer.isPlaying());
        activity.jsBridge.androidStopRadio();
        assertFalse(activity.radioPlayer.isPlaying());
    }

    @Test
    public void scriptQueueAndTouch() {
        start();
        // The queue starts as only the "javascript: " prefix, each execJS appends its script
        // followed by "; ", and reading the queue empties it.
        assertEquals("javascript: ", activity.jsBridge.getPendingJS());
        activity.jsBridge.execJS("a()");
        activity.jsBridge.execJS("b()");
        assertEquals("javascript: a(); b(); ", activity.jsBridge.getPendingJS());
        assertEquals("javascript: ", activity.jsBridge.getPendingJS());

        WebView webView = activity.findViewById(R.id.browser);
        long now = SystemClock.uptimeMillis();
        // A move to (12, 34) reaches the page together with the view's width and height and '35',
        // all passed as quoted strings.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 12, 34, 0));
        assertTrue(pageGot("onTouchMoveFromAndroid('12','34','" + webView.getWidth() + "','"
                + webView.getHeight() + "','35');"));
    }

    @Test
    public void avatarAsksForStorageThenSendsThePickedImageAsJpegParts() throws Exception {
        start();
        // Gallery answers media store queries, so the picked content URI resolves to a real file
        // through its _data column.
        Robolectric.setupContentProvider(Play.Gallery.class, MediaStore.AUTHORITY);
        // The avatar command first asks for storage permission; the picker starts only after the
        // grant.
        confirm("uploadAvatar,,facebook,,42,,http://localhost/avatar");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File image = new File(activity.getCacheDir(), "avatar.png");
        // The source image is 300 by 200, and the result is asserted to be 100 by 100, so the test
        // shows that the app resizes the image to that square.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Play.Gallery.picked = image.getPath();
        // Cleared so that index 0 holds the first call of the upload.
        Play.Page.calls.clear();
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        idle();

        assertEquals("javascript:nativeAvatarPartStart();", Play.Page.calls.get(0));
        assertEquals("javascript:nativeAvatarPartEnd();", Play.Page.calls.get(Play.Page.calls.size() - 1));
        StringBuilder encoded = new StringBuilder();
        for (String call : Play.Page.calls.subList(1, Play.Page.calls.size() - 1)) {
            // Each middle call reads javascript:nativeAvatarPart("…"); and the prefix and the
            // final three characters are cut off; each URL-decoded part holds at most 50
            // characters.
            String part = java.net.URLDecoder.decode(call.substring("javascript:nativeAvatarPart(\"".length(), call.length() - 3), "UTF-8");
            assertTrue(part.length() <= 50);
            encoded.append(part);
        }
        // The joined parts decode as base64 to bytes beginning FF D8, the JPEG start-of-image
        // marker.
        byte[] jpeg = Base64.decode(encoded.toString(), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, avatar.getWidth());
        assertEquals(100, avatar.getHeight());
    }

    @Test
    public void exitAppFinishesAndEndsTheProcess() {
        start();
        // exitApp must both end the process with status 0 and finish the activity.
        assertEquals(0, exitStatus(() -> activity.jsBridge.confirm("exitApp,,")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showReklamReadsReady() {
        start();
        // After showReklam with argument 7, ready is still false in this environment.
        confirm("showReklam,,7");
        assertFalse(activity.ready);
    }
}
