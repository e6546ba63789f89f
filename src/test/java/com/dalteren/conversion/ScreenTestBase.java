package com.dalteren.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import backend.StubServer;

import com.dalteren.conversion.bean.TipsBean;
import com.dalteren.conversion.bean.UserInfo;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the backend stand-in on this machine (set up before any screen
 * reads its address), waiting on the main looper for replies and worker threads, taps, the picker
 * and the pictures it hands back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /** The backend the tests started, or null when one was already named. */
    static StubServer server;

    static {
        if (System.getProperty("conversion.server") == null) {
            try {
                server = new StubServer(0, "1.0.9");
                System.setProperty("conversion.server", "http://localhost:" + server.getPort() + "/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric's native graphics set up their JNI tables on the first decode of a file, which
     * must not race on worker threads (Android does it at start-up); and FileProvider keeps the folders it
     * resolved for good, while each test here has folders of its own, as a new device would.
     */
    @Before
    public void startLikeADevice() throws Exception {
        BitmapFactory.decodeFile(picture("start.png", 1, 1, 0).getPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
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

    /** The dialog of that type once it is showing. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The next screen the activity starts, once it has started one. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void assertStarted(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Clicks the view and lets the main looper run, as a tap does (Butter Knife takes one tap per frame). */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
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

    /** A picture file of one colour, as a camera folder holds it. */
    public static File picture(String name, int width, int height, int color) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Taps the screen's select entry, grants what it asks and picks the files in the picker. */
    public static void pick(Activity activity, int selectId, File... files) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity, selectId);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("picked", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The files the app asked the media scanner to add, in order. */
    public static List<String> scanned() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                paths.add(intent.getData().getPath());
            }
        }
        return paths;
    }

    /** The account's free uses as the backend holds them now. */
    public static int freeUses(String token) {
        try {
            return new Gson().fromJson(ApiManager.getInstence().getDailyService().getUserInfo(token, new HashMap<>())
                    .execute().body().string(), UserInfo.class).getData().getFree_num();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
