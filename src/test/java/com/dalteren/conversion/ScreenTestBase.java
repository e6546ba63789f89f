package com.dalteren.conversion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import backend.StubServer;

import com.dalteren.conversion.bean.TipsBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the screen tests share: the backend stand-in on this machine (set up before any screen
 * reads its address), and waiting on the main looper for replies and worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    static {
        // A backend already named (the README's start command runs one) is used as it is.
        if (System.getProperty("conversion.server") == null) {
            try {
                StubServer server = new StubServer(0, "1.0.9");
                System.setProperty("conversion.server", "http://localhost:" + server.getPort() + "/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and lets the main looper run, as a tap does (Butter Knife takes one tap per frame). */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs a new account in on the backend and stores its token as the log-in screen does. */
    public static String signIn(Context context) {
        Map<String, String> form = new HashMap<>();
        form.put("account", "user-" + UUID.randomUUID());
        form.put("password", "secret");
        try {
            String token = new Gson().fromJson(ApiManager.getInstence().getDailyService().login(form).execute().body().string(),
                    TipsBean.class).getData();
            context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit().putString("token", token).commit();
            return token;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
