/*
 * Starts the app from the manifest's launcher activity and follows it through the first-use
 * notice, the guide pages, the splash and the home screen. It also covers the home screen's
 * entries and the notice's two links. The "agreement" value in "userData" and "isFirst" in
 * "guideData" decide whether the notice and guide appear. macHooked tells whether WifiManager's
 * service is replaced by a proxy from HookUtils, which the tests expect only while the notice has
 * not been accepted.
 */
package com.dalteren.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalteren.conversion.activity.AboutActivity;
import com.dalteren.conversion.activity.Compress2Activity;
import com.dalteren.conversion.activity.GuideActivity;
import com.dalteren.conversion.activity.MajorActivity;
import com.dalteren.conversion.activity.OpenVipActivity;
import com.dalteren.conversion.activity.SetActivity;
import com.dalteren.conversion.activity.ShowActivity;
import com.dalteren.conversion.activity.TransformActivity;
import com.dalteren.conversion.activity.TrimVideoActivity;
import com.dalteren.conversion.activity.TruingActivity;
import com.dalteren.conversion.activity.WelcomeActivity;
import com.dalteren.conversion.networkconfig.Constants;
import com.dalteren.conversion.util.HookUtils;
import com.dalteren.conversion.view.TipsDialog3;
import com.dalteren.conversion.view.UsersKnowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started as Android starts it: the manifest's launcher activity, then the splash and the
 * home screen.
 */
public class LaunchTest extends ScreenTestBase {

    /** Starts the launcher activity that the manifest names. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        // The launcher is looked up through PackageManager rather than named, so a change to the
        // manifest's launcher is caught here.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unchecked cast from the component's class name. Robolectric needs the class to build the
        // activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static boolean macHooked(Context context) throws Exception {
        // Reads WifiManager's private mService by reflection. The field name is a framework detail
        // the test depends on.
        Field service = WifiManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        Object wifiService = service.get(context.getSystemService(Context.WIFI_SERVICE));
        // True only for a dynamic proxy whose handler's class name starts with HookUtils's name.
        // That prefix also matches nested and anonymous classes of HookUtils.
        return Proxy.isProxyClass(wifiService.getClass())
                && Proxy.getInvocationHandler(wifiService).getClass().getName().startsWith(HookUtils.class.getName());
    }

    @Test
    public void firstLaunchAcceptsNoticeThenGuideLeadsToHome() throws Exception {
        Activity guide = launch();
        assertTrue(guide instanceof GuideActivity);
        // Before the notice is answered, the proxy must be in place.
        assertTrue(macHooked(guide));
        Dialog notice = dialog(UsersKnowDialog.class);

        click(notice.findViewById(R.id.users_know_confirm));
        SharedPreferences userData = guide.getSharedPreferences("userData", Context.MODE_PRIVATE);
        // Accepting stores "yes" and removes the proxy in the same step.
        assertEquals("yes", userData.getString("agreement", null));
        assertFalse(macHooked(guide));
        assertFalse(notice.isShowing());

        ViewPager pages = guide.findViewById(R.id.guide_vp);
        // Three pages. On the last one, the skip view must be gone.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2, false);
        assertEquals(View.GONE, guide.findViewById(R.id.guide_skip).getVisibility());
        // dragging on past the last page leaves once, however long the drag goes on
        long time = SystemClock.uptimeMillis();
        // A drag from x 200 to the left past the last page: nine moves at x 180, 160, …, 20,
        // stamped 20 to 180 ms after the down event.
        pages.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int x = 180; x > 0; x -= 20) {
            pages.dispatchTouchEvent(MotionEvent.obtain(time, time + 200 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        // Exactly one start of WelcomeActivity, however many move events go past the edge. The
        // second read confirms nothing else was queued.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
        // The start button also leads to WelcomeActivity and must finish the guide.
        click(guide, R.id.guide_start);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        // Idling the main looper for 1500 ms runs whatever the splash posted within that time,
        // which must include starting MajorActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MajorActivity.class.getName(), home.getComponent().getClassName());
        // The splash marks the home screen's caller with "from" "0".
        assertEquals("0", home.getStringExtra("from"));
        assertTrue(welcome.isFinishing());
        Activity major = Robolectric.buildActivity(MajorActivity.class, home).setup().get();
        assertTrue(major.findViewById(R.id.major_transform).isShown());
    }

    @Test
    public void laterLaunchSkipsNoticeAndGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both flags are already stored, as they would be after a first launch.
        context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit().putString("agreement", "yes").commit();
        context.getSharedPreferences("guideData", Context.MODE_PRIVATE).edit().putString("isFirst", "yes").commit();

        Activity guide = launch();
        assertFalse(macHooked(guide));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        waitFor(() -> true);
        // Neither the notice nor any other dialog may have been shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declinedNoticeAsksAgainOrQuits() throws Exception {
        Activity guide = launch();
        // The first decline leads to TipsDialog3. Confirming it brings the notice back.
        click(dialog(UsersKnowDialog.class).findViewById(R.id.users_know_cancel));
        click(dialog(TipsDialog3.class).findViewById(R.id.tv_confirm));
        click(dialog(UsersKnowDialog.class).findViewById(R.id.users_know_cancel));
        // Declining again and cancelling TipsDialog3 closes the app without storing an agreement.
        click(dialog(TipsDialog3.class).findViewById(R.id.tv_cancel));
        assertTrue(guide.isFinishing());
        assertEquals(null, guide.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("agreement", null));
    }

    @Test
    public void homeOpensEachTool() {
        Activity home = Robolectric.buildActivity(MajorActivity.class).setup().get();
        // entries and screens are parallel arrays. Index i of one must match index i of the other.
        int[] entries = {R.id.major_transform, R.id.major_compress, R.id.major_truing, R.id.major_trim,
                R.id.major_vip, R.id.major_set, R.id.major_about};
        Class<?>[] screens = {TransformActivity.class, Compress2Activity.class, TruingActivity.class,
                TrimVideoActivity.class, OpenVipActivity.class, SetActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(home, entries[i]);
            // Each started intent is taken off the queue, so the next round sees only the intent
            // from its own click.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void noticeLinksOpenTheirPages() throws Exception {
        Activity guide = launch();
        TextView links = dialog(UsersKnowDialog.class).findViewById(R.id.users_know_tv);
        // The spans are read in text order, and pages expects the privacy policy first, then the
        // user agreement.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        String[][] pages = {{"隐私政策", Constants.PRIVACY_POLICY}, {"用户协议", Constants.USER_AGREEMENT}};
        for (int i = 0; i < pages.length; i++) {
            spans[i].onClick(links);
            Intent intent = shadowOf(guide).getNextStartedActivity();
            assertStarted(ShowActivity.class, intent);
            Activity show = Robolectric.buildActivity(ShowActivity.class, intent).setup().get();
            assertEquals(pages[i][0], ((TextView) show.findViewById(R.id.show_title)).getText().toString());
            // The WebView must have loaded exactly the constant's URL.
            assertEquals(pages[i][1], shadowOf((WebView) show.findViewById(R.id.show_webview)).getLastLoadedUrl());
            // Also fetches each URL over the network and requires HTTP 200, so this test needs the
            // pages to be reachable.
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(pages[i][1]).build()).execute()) {
                assertEquals(200, page.code());
            }
            click(show, R.id.show_back);
            assertTrue(show.isFinishing());
        }
    }
}
