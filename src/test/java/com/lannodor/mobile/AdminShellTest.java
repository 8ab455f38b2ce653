package com.lannodor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannodor.admin.MainActivity;
import com.lannodor.admin.R;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import site.NoticeApi;

@RunWith(RobolectricTestRunner.class)
public class AdminShellTest {
    private HttpServer site;
    private MainActivity app;

    @Before public void start() throws Exception {
        site = NoticeApi.start(0, "s3cret'pw");
        System.setProperty("lannodor.site", "http://127.0.0.1:" + site.getAddress().getPort());
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stop() { site.stop(0); }

    /* ---------- helpers: the WebView engine's page events, views by text ---------- */

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void pageStart(WebShellActivity a) { shadowOf(a.web).getWebViewClient().onPageStarted(a.web, shadowOf(a.web).getLastLoadedUrl(), null); }

    static void pageLoad(WebShellActivity a) {
        pageStart(a);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
        idle(300);
    }

    static String js(WebShellActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    /** First shown view under v, depth first, that matches. */
    static View first(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), match);
            if (f != null) return f;
        }
        return null;
    }

    static View find(View v, String text) { return first(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString())); }

    static void click(WebShellActivity a, String text) {
        View v = find(a.root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(500);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(50); }
        assertTrue(done.getAsBoolean());
    }

    static EditText edit(View v) { return (EditText) first(v, x -> x instanceof EditText); }

    private void submit(String password) {
        edit(app.root).setText(password);
        click(app, "进入管理后台");
    }

    private boolean signedIn() { return ((WebShellActivity) app).signedIn(); }

    /* ---------- jobs ---------- */

    @Test public void launchOpensAdminPageWithSplashThatHidesByNineSeconds() {
        assertEquals("https://shell.example/admin", shadowOf(app.web).getLastLoadedUrl());
        assertNotNull(app.getActionBar());
        assertNotNull(app.bar);
        assertEquals("Lannodor 管理后台", app.getTitle().toString());
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) app.splash).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        idle(9000);
        assertNull(app.splash);
    }

    @Test public void pageLoadReloadsOnceThenScrollsToNoticeCardAndHidesSplash() {
        pageLoad(app);
        assertEquals(1, shadowOf(app.web).getReloadInvocations());
        assertNotNull(app.splash);
        pageLoad(app);
        assertNull(app.splash);
        assertTrue(js(app).contains("var id='noticeCard'"));
    }

    @Test public void drawerSectionsAccountCardAndOpenInBrowser() {
        pageLoad(app); pageLoad(app);
        app.drawer.open(); idle(500);
        assertNotNull(find(app.root, "站点管理员"));
        assertNotNull(find(app.root, "编号 admin · 官方账号"));
        String[][] sections = {{"概览", "ovCard"}, {"编辑公告", "noticeCard"}, {"聊天室管理", "roomAdminCard"},
                {"建议管理", "sugAdminCard"}, {"官方账号", "offAdminCard"}, {"文章审核", "artAdminCard"}, {"来自手机的消息", "reportAdminCard"}};
        for (String[] s : sections) {
            click(app, s[0]);
            assertFalse(app.drawer.isOpen());
            assertTrue(s[1], js(app).contains("var id='" + s[1] + "'"));
            app.drawer.open(); idle(500);
        }
        click(app, "在浏览器打开网页版");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://shell.example/", i.getDataString());
    }

    @Test public void drawerSectionOnAnotherPageLoadsAdminThenScrollsToItsAnchor() {
        app.web.loadUrl("https://shell.example/admin/help");
        pageLoad(app); pageLoad(app);
        app.drawer.open(); idle(500);
        click(app, "建议管理");
        assertEquals("https://shell.example/admin", shadowOf(app.web).getLastLoadedUrl());
        pageLoad(app);
        assertTrue(js(app).contains("var id='sugAdminCard'"));
    }

    @Test public void adminLoginRefusesEmptyAndWrongPasswordsThenStoresTheRightOne() throws Exception {
        app.drawer.open(); idle(500);
        click(app, "登录");
        assertTrue(app.authScreenShowing);
        submit("");
        assertNotNull(find(app.root, "请输入管理员密码"));
        submit("wrong");
        await(() -> find(app.root, "管理员密码不正确") != null);
        assertFalse(signedIn());
        submit("s3cret'pw");
        await(() -> app.web != null);
        assertEquals("验证通过", ShadowToast.getTextOfLatestToast());
        assertTrue(signedIn());
        pageLoad(app);
        String inject = js(app);
        assertTrue(inject.contains("sessionStorage.setItem('lannodor_admin_pwd','s3cret\\'pw')"));
        assertTrue(inject.contains("lb.style.display='none'"));
        assertTrue(inject.contains("eb.style.display='flex'"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((WebShellActivity) again).signedIn());
    }

    @Test public void adminLoginShowsTheNetworkMessageWhenTheSiteIsDown() throws Exception {
        site.stop(0);
        app.showAuth(null);
        submit("s3cret'pw");
        await(() -> find(app.root, "进入管理后台") != null && find(app.root, "进入管理后台").isEnabled());
        TextView msg = (TextView) ((ViewGroup) find(app.root, "进入管理后台").getParent()).getChildAt(2);
        assertTrue(msg.getText().toString(), msg.getText().toString().startsWith("网络异常，未能连接站点（"));
        assertFalse(signedIn());
    }

    @Test public void logoutFromOptionsMenuAndDrawerClearsPasswordAndPageSession() {
        app.store.put("admin_pwd", "s3cret'pw");
        Menu menu = new RoboMenu(app);
        assertTrue(app.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals("退出管理登录", menu.getItem(0).getTitle().toString());
        android.webkit.WebView page = app.web;
        app.onOptionsItemSelected(menu.getItem(0));
        assertFalse(signedIn());
        assertTrue(shadowOf(page).wasClearHistoryCalled());
        pageStart(app);
        assertTrue(js(app).startsWith("try{sessionStorage.removeItem('lannodor_account_id');"));
        assertEquals("已退出登录，继续以游客身份浏览", ShadowToast.getTextOfLatestToast());

        app.store.put("admin_pwd", "s3cret'pw");
        app.showWeb();
        app.drawer.open(); idle(500);
        click(app, "退出登录");
        assertFalse(signedIn());
        pageStart(app);
        assertTrue(js(app).startsWith("try{sessionStorage.removeItem('lannodor_account_id');"));
    }

    @Test public void guardedInjectSkipsWhenThePageHoldsTheAccountIdItsForcedFormClears() {
        pageLoad(app);
        assertTrue(js(app).startsWith("(function(){try{if(sessionStorage.getItem('lannodor_account_id'))return;}"));
    }

    private boolean back() { return app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

    @Test public void backClosesDrawerCancelsAuthGoesBackLeavesLoginPagesThenExitsOnSecondPress() {
        app.web.loadUrl("https://shell.example/admin/help");
        app.drawer.open(); idle(500);
        assertTrue(back()); idle(500);
        assertFalse(app.drawer.isOpen());
        assertFalse(app.authScreenShowing);

        app.showAuth(null);
        assertTrue(back());
        assertFalse(app.authScreenShowing);
        assertEquals("https://shell.example/admin/help", shadowOf(app.web).getLastLoadedUrl());

        shadowOf(app.web).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        shadowOf(app.web).setCanGoBack(false);

        app.web.loadUrl("https://shell.example/login");
        assertTrue(back());
        assertEquals("https://shell.example/admin", shadowOf(app.web).getLastLoadedUrl());

        assertTrue(back());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        assertTrue(back());
        assertTrue(app.isFinishing());
    }

    @Test public void ownHostStaysInWebViewOtherHostsOpenOutside() {
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(app.web, "https://shell.example/admin/notice"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(app.web, "https://example.org/a"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/a", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(app.web, "https://shell.example/index.html"));
        assertEquals("https://shell.example/admin", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(app.web, "https://shell.example/user/account"));
        assertTrue(app.authScreenShowing);
    }

    @Test public void bridgeOpenLoginOpensTheLoginScreenAndIgnoresOtherMessages() throws Exception {
        Object bridge = shadowOf(app.web).getJavascriptInterface("LannodorBridge");
        java.lang.reflect.Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        for (String other : new String[]{"{\"lannodor\":\"share\"}", "not json", ""}) post.invoke(bridge, other);
        idle(100);
        assertFalse(app.authScreenShowing);
        post.invoke(bridge, "{\"lannodor\":\"open-login\"}");
        idle(100);
        assertTrue(app.authScreenShowing);
        assertNotNull(find(app.root, "进入管理后台"));
    }

    @Test public void tapOutsideTheFocusedFieldHidesTheKeyboard() {
        app.showAuth(null);
        idle(100);
        EditText field = edit(app.root);
        field.requestFocusFromTouch();
        shadowOf(app).setCurrentFocus(field);   // Robolectric's window keeps no focus of its own
        InputMethodManager im = (InputMethodManager) app.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(field, 0);
        int[] at = new int[2]; field.getLocationOnScreen(at);
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        assertTrue(shadowOf(im).isSoftInputVisible());
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shadowOf(im).isSoftInputVisible());
    }

    /* ---------- library surfaces the admin app leaves off ---------- */

    private FloatInputLayout wrap(String label) { return (FloatInputLayout) find(app.root, label).getParent(); }

    @Test public void segmentedRegisterChecksEmailAndCodeThenSendGetsTheUnsupportedDefault() {
        app.showLoginSegmented(null);
        idle(500);
        click(app, "注册");
        click(app, "下一步");
        assertNotNull(find(app.root, "请输入邮箱"));
        FloatInputLayout mail = wrap("邮箱");
        assertTrue(mail.isError());
        mail.edit().setText("a@b.example");
        assertFalse(mail.isError());
        wrap("邮箱验证码").edit().setText("12345");
        click(app, "下一步");
        assertNotNull(find(app.root, "请输入 6 位邮箱验证码"));
        click(app, "获取验证码");
        assertNotNull(find(app.root, "当前客户端不支持注册"));
        assertTrue(find(app.root, "获取验证码").isEnabled());
    }

    @Test public void registerPanelNeedsAnEmailThenGetsTheUnsupportedDefaultAndReturnsToLogin() {
        app.showRegister(null);
        click(app, "获取验证码");
        assertNotNull(find(app.root, "请输入邮箱"));
        wrap("邮箱（用于接收验证码）").edit().setText("a@b.example");
        click(app, "获取验证码");
        assertNotNull(find(app.root, "当前客户端不支持注册"));
        assertTrue(find(app.root, "获取验证码").isEnabled());
        click(app, "下一步");
        assertNotNull(find(app.root, "请输入邮箱验证码"));
        click(app, "返回登录");
        assertTrue(app.authScreenShowing);
        assertNotNull(find(app.root, "进入管理后台"));
    }

    @Test public void resetChecksEmailCodeLengthAndMatchInOrderThenGetsTheUnsupportedDefault() {
        app.showReset(null);
        View send = find(app.root, "获取验证码");
        ViewGroup panel = (ViewGroup) send.getParent();
        View submit = panel.getChildAt(panel.indexOfChild(send) + 1);
        String[][] steps = {{"邮箱", "a@b.example", "请输入邮箱"}, {"6 位邮箱验证码", "123456", "请输入邮箱验证码"},
                {"新密码（至少 6 位）", "abc123", "新密码至少需要 6 位"}, {"确认新密码", "abc123", "两次输入的密码不一致"}};
        for (String[] s : steps) {
            submit.performClick(); idle(100);
            assertNotNull(s[2], find(app.root, s[2]));
            wrap(s[0]).edit().setText(s[1]);
        }
        submit.performClick(); idle(100);
        assertNotNull(find(app.root, "当前客户端不支持重置密码"));
        assertTrue(submit.isEnabled());
    }

    @Test public void changeIdStopsWithoutALocalAccountNumber() {
        app.showChangeId(null);
        click(app, "确认更改");
        assertNotNull(find(app.root, "本机没有登录态，请先退出后重新登录"));
    }

    @Test public void netFoldsAnUnreachableHostIntoNetEscapesJsStringsAndHashes() throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        org.json.JSONObject r = Net.postJson("http://127.0.0.1:" + port + "/api/notice", new org.json.JSONObject(), 2000);
        assertFalse(r.getBoolean("ok"));
        assertEquals("net", r.getString("error"));
        assertEquals("'a\\'b\\n\\\\\\u0001'", Net.jsString("a'b\n\\\u0001"));
        assertEquals("''", Net.jsString(null));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Net.sha256Hex("abc"));
    }
}
