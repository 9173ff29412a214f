/*
 * Checks the app's web calls, cached downloads and sign-in against one local HttpServer. Before
 * each test, serve starts the server on a free port and points http.proxyHost and http.proxyPort
 * at it, so requests to the game's fixed hosts and the Graph host arrive here with absolute URIs;
 * only then does it call start. handle answers every request using shared fields: requests logs
 * the non-Graph calls, answer holds the next reply body, and downloads counts hits on /cache. stop
 * clears the proxy properties and shuts the server down after each test.
 */
package com.privinor.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.SignInScreen;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The page's web calls and sign-in, against a local HTTP server that also stands for the game's fixed web hosts. */
public class WebTest extends AppTestBase {

    private HttpServer server;
    private String base;
    /**
     * Non-Graph requests in arrival order, each as method, URI and body if there is one. Proxied
     * calls show the full URL; calls to base show only the path, because the JVM's default
     * nonProxyHosts sends localhost direct.
     */
    private final List<String> requests = new ArrayList<>();
    private String answer = "";
    /**
     * Counts /cache hits and names each reply after the count, so the first download gets "v1" and
     * the second "v2". This lets a test tell a fresh download from a cached one.
     */
    private int downloads;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Java's default proxy selector reads these two properties, so plain-HTTP connections to
        // any host other than localhost go through this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        start();
    }

    @After
    public void stop() {
        // Cleared so that later tests in the same JVM don't route through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Graph requests are answered here but not logged, so requests.get(0) in the sign-in tests is
     * the app's own first call.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        // Only proxied requests carry a host in their URI. Direct calls to base give a null host,
        // which equals turns into false, so they take the else branch.
        if ("graph.facebook.com".equals(exchange.getRequestURI().getHost())) {
            boolean revoke = exchange.getRequestMethod().equals("DELETE") && exchange.getRequestURI().getQuery().contains("access_token=");
            reply = revoke ? "{\"success\":true}" : "{\"error\":{\"message\":\"Unsupported request\"}}";
        } else {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            reply = exchange.getRequestURI().getPath().equals("/cache") ? "v" + ++downloads : answer;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // A length of 0 makes HttpServer use chunked encoding, so an empty answer still sends a
        // valid empty body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void ajaxRequestHandsTheEncodedBodyToTheCallback() {
        answer = "it's ok";
        confirm("ajaxRequest,,," + base + "/data,,,onScores");
        // The reply reaches the page URL-encoded: the apostrophe becomes %27 and the space %20,
        // giving 'it%27s%20ok'.
        assertTrue(Play.Page.calls.toString(), pageGot("javascript:onRequestResult('it%27s%20ok','onScores');"));
    }

    @Test
    public void downloadCacheServesTheCacheWhileFreshAndKeepsKeysInsideIt() throws Exception {
        activity.jsBridge.downloadCache("ayarlar.json", 600, base + "/cache");
        idle();
        // Same name and limit again: the stored copy is served, no request is made, downloads
        // stays 1, and the page gets "v1" twice.
        activity.jsBridge.downloadCache("ayarlar.json", 600, base + "/cache");
        idle();
        assertEquals(1, downloads);
        assertEquals(2, Play.Page.calls.stream().filter("javascript:onFileDownload('ayarlar.json','v1');"::equals).count());

        // A limit of 0 treats the stored copy as stale and forces a second download, "v2".
        activity.jsBridge.downloadCache("ayarlar.json", 0, base + "/cache");
        idle();
        assertTrue(pageGot("javascript:onFileDownload('ayarlar.json','v2');"));

        // Nothing answers on port 1, so the page gets an empty string. The check below shows that
        // the failed download leaves the stored "v2" in place.
        activity.jsBridge.downloadCache("ayarlar.json", 0, "http://localhost:1/cache");
        idle();
        assertTrue(pageGot("javascript:onFileDownload('ayarlar.json','');"));
        assertEquals("v2", Files.readString(new File(activity.getCacheDir(), "ayarlar.json").toPath()));

        answer = "it's";
        activity.jsBridge.downloadCache("notlar.txt", 600, base + "/notlar");
        idle();
        // Here the apostrophe is escaped for the JavaScript string as \' rather than URL-encoded
        // as in ajaxRequest.
        assertTrue(pageGot("javascript:onFileDownload('notlar.txt','it\\'s');"));

        // A name that climbs out of the cache directory is refused before any request is made: the
        // page gets '', downloads stays 2, and no file appears beside the cache directory.
        activity.jsBridge.downloadCache("../disari.json", 600, base + "/cache");
        idle();
        assertTrue(pageGot("javascript:onFileDownload('../disari.json','');"));
        assertEquals(2, downloads);
        assertFalse(new File(activity.getCacheDir().getParentFile(), "disari.json").exists());
    }

    /**
     * Returns the started FacebookActivity request so that each test can answer it with its own
     * result code and data.
     */
    private ShadowActivity.IntentForResult openSignIn() {
        confirm("faceLogin,,");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void signInWelcomesTellsThePageAndRevokesTheToken() throws InterruptedException {
        ShadowActivity.IntentForResult signIn = openSignIn();
        answer = "{\"id\":\"42\",\"first_name\":\"Ali\",\"last_name\":\"D'Veli\",\"pass\":\"h42\"}";
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, SignInScreen.signedIn(signIn.intent, "Ali.Veli"));
        idle();

        // The adapter call goes through the proxy, so its full URL is logged, and the token
        // "Ali.Veli" is forwarded as the access_token.
        assertEquals("GET http://www.game-portal.example/winphone/facebookLoginAdapter.php?access_token=Ali.Veli", requests.get(0));
        assertEquals("Hoş Geldiniz, Ali D'Veli", ShadowToast.getTextOfLatestToast());
        // The page gets the adapter JSON inside single quotes, so " becomes \" and ' becomes \';
        // for example, D'Veli arrives as D\'Veli.
        String info = "javascript:onFacebookInfo('" + answer.replace("\"", "\\\"").replace("'", "\\'") + "');";
        assertTrue(pageGot(info));
        assertTrue(pageGot("javascript:onFacebookHash('h42');"));
        assertTrue(pageGot("javascript:startConnection();"));
        // The sign-in ends logged out once the Graph DELETE, which handle answers with success,
        // has run.
        await("log out", () -> AccessToken.getCurrentAccessToken() == null);

        WebView webView = activity.findViewById(R.id.browser);
        // Finishing a load of PAGE again makes the app resend the stored info, so the same call
        // shows up twice.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(2, Play.Page.calls.stream().filter(info::equals).count());
    }

    @Test
    public void signInCancelErrorAndAnAdapterError() throws InterruptedException {
        activity.onActivityResult(openSignIn().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(requests.isEmpty());

        // A result code other than OK or CANCELED, with no data, gives a login-error toast. The
        // double space is part of the expected text.
        activity.onActivityResult(openSignIn().requestCode, Activity.RESULT_FIRST_USER, null);
        idle();
        assertEquals("Facebook API  - Login Error", ShadowToast.getTextOfLatestToast());

        // An adapter reply with err shows that text instead of a greeting, and the token is still
        // cleared.
        answer = "{\"err\":\"Hesap bulunamadı\"}";
        ShadowActivity.IntentForResult signIn = openSignIn();
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, SignInScreen.signedIn(signIn.intent, "x"));
        idle();
        assertEquals("Hesap bulunamadı", ShadowToast.getTextOfLatestToast());
        await("log out", () -> AccessToken.getCurrentAccessToken() == null);
    }

    @Test
    public void facebookInfoPostsTheHashedIdKeepsTheAnswerAndFailClearsIt() {
        String info = "{\"id\":\"42\",\"name\":\"Ali Veli\"}";
        String hash = MainActivity.md5Hex(MainActivity.md5Hex(MainActivity.md5Hex(MainActivity.md5Hex("42"))));
        answer = "h42";
        // Emptied so the check below proves that a good reply makes the app load PAGE.
        Play.Page.address = "";
        confirm("onFacebookInfo,," + info);
        // The info JSON goes into the body unencoded, followed by "&hash=" and four rounds of
        // md5Hex over the id.
        assertEquals("POST http://social.tile-game.example/play/face_androidhandler.php faceinfo=" + info + "&hash=" + hash,
                requests.get(0));
        assertEquals("h42", activity.fbHash.trim());
        assertEquals(PAGE, Play.Page.address);

        // FAIL empties fbHash and shows the security-password toast.
        answer = "FAIL";
        confirm("onFacebookInfo,," + info);
        assertEquals("", activity.fbHash);
        assertEquals("Okey-Face Güvenlik şifresi alınamadı. Lütfen daha sonra tekrar deneyiniz", ShadowToast.getTextOfLatestToast());

        // onFacebookHash sets fbHash directly, with no request.
        confirm("onFacebookHash,,h7");
        assertEquals("h7", activity.fbHash);
    }
}
