/*
 * Tests the bridge's socket commands against a ServerSocket on a free local port. Messages in both
 * directions end with a zero byte, and serverSends and serverReceives frame them by hand. The app
 * reads on its own thread and posts to the page, so results are waited for with awaitPage and
 * await, which poll the main looper. connect sets client and must run before the server-side
 * helpers are used. stop closes both ends and waits for the app's threads, so none of them posts
 * into the next test.
 */
package com.privinor.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game's socket connection against a real server on this machine. */
public class SocketTest extends AppTestBase {

    private ServerSocket server;
    private Socket client;

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0);
        // accept, and later the reads, fail after 5 s instead of hanging the test.
        server.setSoTimeout(5000);
        start();
    }

    /** Ends the app's reader thread by closing the server's side, and runs its last posts in this test, not the next. */
    @After
    public void stop() throws Exception {
        if (client != null) client.close();
        server.close();
        // Waits up to 5 s for each other thread that is running code of a MainActivity nested
        // class, then idles so their last posts run now.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (thread != Thread.currentThread() && frame.getClassName().startsWith(MainActivity.class.getName() + "$"))
                    thread.join(5000);
        idle();
    }

    private void connect() throws Exception {
        // Asks the app to connect, then accepts its connection on the server side.
        confirm("socket.connect,,localhost,," + server.getLocalPort());
        client = server.accept();
        client.setSoTimeout(5000);
        awaitPage("javascript:onNativeConnect();");
    }

    private void serverSends(String message) throws Exception {
        OutputStream out = client.getOutputStream();
        // The zero byte ends each message.
        out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next message that reaches the server, without its closing "\0". */
    private String serverReceives() throws Exception {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Reads one byte at a time up to the zero; -1 means the app closed the connection first.
        for (int b; (b = in.read()) != 0; ) {
            if (b < 0) fail("closed after " + message);
            message.write(b);
        }
        return message.toString("UTF-8");
    }

    @Test
    public void connectHandsEachReadToThePageAndTheServerCloseTurnsTheChatOff() throws Exception {
        connect();
        serverSends("7||it's");
        // The apostrophe becomes {trk}, {chr} is added at the end, and the whole message is then
        // percent-encoded, pipes included.
        assertEquals("javascript:onNativeData('7%7C%7Cit%7Btrk%7Ds%7Bchr%7D');", awaitPage("javascript:onNativeData("));

        confirm("chatModeOn,,");
        client.close();
        awaitPage("javascript:onNativeClose();");
        // Closing the server side makes the app report the close to the page and leave chat mode.
        await("chat off", () -> !activity.chatMode);
    }

    @Test
    public void aRefusedConnectionIsToastedAndClosed() throws Exception {
        int port = server.getLocalPort();
        // Closed before connecting, so the connection to the port is refused.
        server.close();
        confirm("socket.connect,,localhost,," + port);
        awaitPage("javascript:onNativeClose();");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection Problem:"));
    }

    @Test
    public void sendsReachTheServerAndALeftOverQueueIsFlushedByTheTimer() throws Exception {
        // A send made before any connection shows a sendError toast.
        confirm("socket.send,,lost");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("sendError:"));

        connect();
        confirm("socket.send,,1||a||");
        assertEquals("1||a||", serverReceives());
        activity.jsBridge.socketSend("2||b||");
        assertEquals("2||b||", serverReceives());

        // flushData sends the first queued message at once; the second goes out when the timer
        // empties the queue.
        activity.sendQueue.add("3||c||");
        activity.sendQueue.add("4||d||");
        activity.jsBridge.flushData();
        assertEquals("3||c||", serverReceives());
        await("the timer's flush", () -> activity.sendQueue.isEmpty());
        assertEquals("4||d||", serverReceives());
    }

    @Test
    public void closeClosesTheSocket() throws Exception {
        connect();
        confirm("socket.close,,");
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void theServersPingIsAnsweredAndItsChatLinesReachTheLog() throws Exception {
        connect();
        serverSends("ping||");
        // The app answers the ping with pong on its own, without the page.
        assertEquals("pong||", serverReceives());

        TextView log = activity.findViewById(R.id.editText1);
        serverSends("47||Ali%3A%20G%C3%BCnayd%C4%B1n||");
        await("Ali", () -> log.getText().toString().startsWith("Ali: Günaydın"));
        // <PARAM> in the text is replaced by the next field, giving "Veli kazandı".
        serverSends("47x||<PARAM>%20kazand%C4%B1||Veli||");
        await("Veli", () -> log.getText().toString().startsWith("Veli kazandı"));
    }

    @Test
    public void theChatSendsTypedTextOfTwoOrMoreCharactersAndQuickPhrases() throws Exception {
        connect();
        confirm("chatModeOn,,");
        EditText box = activity.findViewById(R.id.editText2);
        assertEquals(View.VISIBLE, box.getVisibility());

        // The one-character text sends nothing, since the first message received is the later
        // text.
        box.setText("a");
        activity.findViewById(R.id.button2).performClick();
        box.setText("iyi şanslar");
        activity.findViewById(R.id.button2).performClick();
        assertEquals("15||1||iyi%20\\u015Fanslar||", serverReceives());
        assertEquals("", box.getText().toString());

        box.setText("ok");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("15||1||ok||", serverReceives());

        // Button02 sends its fixed phrase in the same form.
        activity.findViewById(R.id.Button02).performClick();
        assertEquals("15||1||Tebrikler||", serverReceives());

        confirm("chatModeOff,,");
        assertEquals(View.INVISIBLE, box.getVisibility());
    }
}
