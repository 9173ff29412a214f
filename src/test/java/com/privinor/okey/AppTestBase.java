/*
 * Gives each Robolectric test a started MainActivity and helpers that drive it and read what it
 * did. The page calls recorded by the Play.Page shadow are static state shared by every test, so
 * they are cleared before each one. start grants the phone permission before building, so setup
 * goes straight on to load the page. idle and await run the main looper's queued work, polling so
 * that posts from the app's own threads are seen. exitStatus stops System.exit so that exit paths
 * can be asserted.
 */
package com.privinor.okey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** MainActivity started by Robolectric, as its host starts it, with the page's calls recorded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Play.Page.class)
public abstract class AppTestBase {

    static final String PAGE = "file:///android_asset/www/index.html";

    static {
        // Runs once when the class loads; plainHttps ignores a second setting of the factory, so
        // several test classes can share one JVM.
        Play.plainHttps();
    }

    MainActivity activity;

    @Before
    public void clearPage() {
        // calls is static and outlives a test, so without this a test could pass on calls recorded
        // by an earlier one.
        Play.Page.calls.clear();
    }

    MainActivity start() {
        return start(null);
    }

    /** Starts the activity with READ_PHONE_STATE granted, from intent (null: the launcher's). */
    MainActivity start(Intent intent) {
        // Granted before the activity is built, so onCreate finds the permission held and does not
        // stop at a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    void confirm(String message) {
        // Calls the bridge as the page would, then drains the looper so work posted to the UI
        // thread is done before the test asserts.
        activity.jsBridge.confirm(message);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for 5 s at most. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit; each round idles before checking, so posts made
        // by other threads since the last round run first.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Not seen: " + what);
    }

    /** Runs the main looper until the page has been given a call that starts with prefix. */
    static String awaitPage(String prefix) throws InterruptedException {
        // A one-element array lets the lambda hand out the matching call; when several match, the
        // last one in the list wins.
        String[] found = new String[1];
        await(prefix + " in " + Play.Page.calls, () -> {
            // Locked while iterating because the app's threads may add to the synchronized list at
            // the same time.
            synchronized (Play.Page.calls) {
                for (String call : Play.Page.calls) if (call.startsWith(prefix)) found[0] = call;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean pageGot(String call) {
        return Play.Page.calls.contains(call);
    }

    /** Runs action and returns the status that it passed to System.exit, which is kept from ending the JVM. */
    static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Every other permission check passes, so only the exit is stopped; checkExit throws
        // ExitCalled, which unwinds out of System.exit and into the catch below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (ExitCalled exit) {
            return exit.status;
        } finally {
            // Restored on every path, so later tests run with the JVM's previous manager.
            System.setSecurityManager(previous);
        }
        // Reached only when action returned without calling System.exit.
        fail("System.exit was not called");
        return -1;
    }

    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
