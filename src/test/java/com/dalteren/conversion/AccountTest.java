/*
 * Drives the log-in, settings, about and membership screens under Robolectric against StubServer.
 * Each test checks what the user sees (toasts, dialogs, started intents) and also what was stored.
 * That means the token in the "userData" preferences, the "myData" picture list and, where it
 * matters, the server's own answer through ApiManager's service. signIn and freeUses from the base
 * class supply a token and read its remaining free uses.
 */
package com.dalteren.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import backend.StubServer;

import com.dalteren.conversion.activity.AboutActivity;
import com.dalteren.conversion.activity.LoginActivity;
import com.dalteren.conversion.activity.OpenVipActivity;
import com.dalteren.conversion.activity.SetActivity;
import com.dalteren.conversion.bean.MyDataBean;
import com.dalteren.conversion.bean.StandardBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.ListDataSave;
import com.dalteren.conversion.view.CancellationDialog;
import com.dalteren.conversion.view.QuitDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log-in, settings, about and membership against the backend stand-in.
 */
public class AccountTest extends ScreenTestBase {

    /**
     * The preferences where the app keeps the token these tests read back. The file is read fresh
     * each time from the Robolectric application.
     */
    private static SharedPreferences userData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userData", Context.MODE_PRIVATE);
    }

    /**
     * Goes through waitFor instead of reading the toast once, because some toasts here appear only
     * after a server reply.
     */
    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds a new LoginActivity for each attempt, fills both fields and taps confirm. The caller
     * decides what to wait for afterwards.
     */
    private static Activity logIn(String account, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        click(login, R.id.login_confirm);
        return login;
    }

    @Test
    public void logInStoresTheTokenOrShowsWhyNot() throws Exception {
        Activity login = logIn("alice", "pw1");
        // The token is read only after the screen finishes, which marks a successful log-in.
        waitFor(login::isFinishing);
        String token = userData().getString("token", null);
        // A token that yields the server's starting number of free uses must be one the server
        // issued.
        assertEquals(StubServer.FREE_USES, freeUses(token));

        // A wrong password and then empty fields must each produce their own toast.
        logIn("alice", "wrong");
        toast("密码错误");
        logIn("", "");
        toast("请输入账号和密码");
        // Neither failed attempt may overwrite or clear the token stored by the first log-in.
        assertEquals(token, userData().getString("token", null));
    }

    @Test
    public void logOutClearsTheUser() {
        signIn(RuntimeEnvironment.getApplication());
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.set_quit);
        // The token goes only after the QuitDialog is confirmed, and the settings screen closes.
        click(dialog(QuitDialog.class).findViewById(R.id.quit_confirm));
        assertNull(userData().getString("token", null));
        assertTrue(set.isFinishing());
    }

    @Test
    public void cancelAccountDeletesItOnTheServerThenLocally() throws Exception {
        String token = signIn(RuntimeEnvironment.getApplication());
        // Seeds one entry in the local picture history, so the test can see cancellation empty it.
        new ListDataSave(RuntimeEnvironment.getApplication(), "myData").setDataList("myPictureData", Arrays.asList(new MyDataBean("x", 0, true)));
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.set_cancellation);
        click(dialog(CancellationDialog.class).findViewById(R.id.cancellation_confirm));
        toast("账号已注销");
        assertTrue(set.isFinishing());
        assertNull(userData().getString("token", null));
        assertTrue(new ListDataSave(set, "myData").getDataList("myPictureData").isEmpty());
        // Asks the server directly with the old token. The reply message shows the account is gone
        // on the server as well as on the device.
        StandardBean reply = new Gson().fromJson(ApiManager.getInstence().getDailyService()
                .getUserInfo(token, new HashMap<>()).execute().body().string(), StandardBean.class);
        assertEquals("请先登录", reply.getMsg());
    }

    @Test
    public void aboutShowsVersionAndMailboxAndCopiesIt() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.8", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        TextView mailbox = about.findViewById(R.id.about_mailbox);
        // The mailbox text is waited for, not read at setup, because it is filled in later.
        waitFor(() -> mailbox.getText().length() > 0);
        assertEquals("support@example.com", mailbox.getText().toString());
        assertTrue(mailbox.performLongClick());
        // Picks the first item of the long-press menu, which must put the same text on the
        // clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, R.id.about_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.9", shadowOf(offer).getTitle().toString());
        // Accepting the offer starts the download. The install intent is then expected from
        // started.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = started(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The APK is handed over through the app's FileProvider authority, so the Uri's last
        // segment is the file name in the downloads folder.
        assertEquals("com.dalteren.conversion.fileprovider", apk.getAuthority());
        File file = new File(about.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), apk.getLastPathSegment());
        // The expected size is the line's length times 4096: 17 characters × 4096 = 69632 bytes.
        assertEquals(("conversion 1.0.9\n").length() * 4096, file.length());
    }

    @Test
    public void noUpdateWhenThisIsTheLatest() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the installed versionName equal to the one offered in the update test, so the check
        // must find nothing newer.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0.9";
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, R.id.about_update);
        toast("已是最新版本");
        // No offer dialog may appear, only the toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void membershipListsTiersAndOrdersTheChosenOne() {
        Activity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        GridView tiers = vip.findViewById(R.id.open_vip_gv);
        waitFor(() -> tiers.getAdapter() != null);
        // Three tiers, and the one at index 1 starts selected.
        assertEquals(3, tiers.getAdapter().getCount());
        assertTrue(tiers.getAdapter().getView(1, null, tiers).isSelected());
        // getView is called again after the click, so the adapter's current selection is checked
        // rather than an old view.
        tiers.performItemClick(null, 2, 2);
        assertTrue(tiers.getAdapter().getView(2, null, tiers).isSelected());
        assertFalse(tiers.getAdapter().getView(1, null, tiers).isSelected());

        // Without a token, confirm sends the user to log in instead of ordering.
        click(vip, R.id.open_vip_confirm);
        assertStarted(LoginActivity.class, shadowOf(vip).getNextStartedActivity());
        signIn(vip);
        click(vip, R.id.open_vip_confirm);
        // Signed in, the order gets as far as payment. It fails with a toast and the screen must
        // stay open.
        toast("支付失败");
        assertFalse(vip.isFinishing());
    }

    @Test
    public void aCancelledAccountsTokenIsRefused() throws Exception {
        String token = signIn(RuntimeEnvironment.getApplication());
        // Cancels on the server only. The device still holds the token, so the app must act on the
        // server's refusal.
        ApiManager.getInstence().getDailyService().cancelAccount(token, new HashMap<>()).execute();
        Activity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        waitFor(() -> ((GridView) vip.findViewById(R.id.open_vip_gv)).getAdapter() != null);
        click(vip, R.id.open_vip_confirm);
        // The tier list is waited for first so that confirm has a tier to order.
        toast("请先登录");
    }
}
