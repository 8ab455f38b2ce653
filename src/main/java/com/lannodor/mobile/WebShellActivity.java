/*
 * Base Activity that swaps one root FrameLayout between a native sign-in flow and a WebView
 * showing pages of SITE. The sign-in flow is either a segmented screen or a classic form, with
 * extra panels for registration, password reset and changing the account number. Every screen
 * switch clears root; the auth screens and panels also destroy the WebView and drawer, and showWeb
 * builds a fresh WebView with a progress bar, a JavaScript bridge, an optional pull drawer and a
 * splash overlay. Subclasses supply the network calls through the do* hooks, which answer through
 * AuthCallback or RegCallback; every callback here posts back to the ui Handler before touching
 * views. Before sign-in the page URL and scroll position (in CSS pixels) are captured, and they
 * are restored after success or cancel. forceInject makes the next inject script clear the cached
 * account keys in sessionStorage once.
 */
package com.lannodor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 各 APP 共用的"套壳外壳"基类：原生登录（分段/经典两种）+ 网页容器 + 注入接力 + 下拉二级导航。
 * 子类只需给品牌/接口/导航这一层差异配置即可，整套外壳逻辑在此统一。
 */
public abstract class WebShellActivity extends Activity {
    // ===== 基础色板 =====
    protected static final int BG = 0xFF0B0F14, CARD = 0xFF141A21, TEXT = 0xFFE8EEF5, SUB = 0xFF8A97A6, ACCENT = 0xFFFF6B4A;

    // ===== 品牌色 =====
    protected static final int BRAND_INK = 0xFF0E1B2A;
    /**
     * Deepest brand tone; only BRAND_INK and BRAND_CREAM among the brand colours are read by the
     * code shown here.
     */
    protected static final int BRAND_DEEP = 0xFF080D14;
    protected static final int BRAND_CORAL = 0xFFFF6B4A;
    /**
     * Text colour of the splash caption built in buildSplash.
     */
    protected static final int BRAND_CREAM = 0xFFF3EADA;   // 启动页文字
    // ===== 登录面板（暗面板） =====
    protected static final int AUTH_BG = 0xFF14181A;      // 页面底
    /**
     * Classic login form card background; makeField also uses it for field backgrounds when
     * adminShell() is true.
     */
    protected static final int AUTH_CARD = 0xFF1B2023;    // 登录面板底
    /**
     * Main text colour on the dark auth screens; also the field text colour for admin shells in
     * makeField.
     */
    protected static final int AUTH_TEXT = 0xFFF7F4EE;    // 标题/正文
    /**
     * Same hue as AUTH_TEXT with a partial alpha byte, used for hints, the footer and neutral
     * status messages.
     */
    protected static final int AUTH_SUB = 0x8CF7F4EE;     // 提示/弱字
    /**
     * Low-alpha white stroke around the classic form card.
     */
    protected static final int AUTH_LINE = 0x1FFFFFFF;    // 边框
    /**
     * Error message colour in the classic form; the panels use their own red through makeMsg and
     * setMsg.
     */
    protected static final int AUTH_ERR = 0xFFE8A08C;     // 错误提示色
    /**
     * Accent for the classic login: the divider under the title, the send button text and the gold
     * pill buttons; makeField also uses it as the field accent when adminShell() is true.
     */
    protected static final int GOLD = 0xFFC8A96E;
    /**
     * Lighter gold passed only into the segmented screen's Look.
     */
    protected static final int GOLD_LIGHT = 0xFFE8C07A;

    /**
     * Base origin for every page load; handleUrl compares link hosts against this host to decide
     * between in-app loading and the system browser.
     */
    protected static final String SITE = "https://shell.example";

    /**
     * Main-thread Handler; the auth callbacks may arrive on any thread, so each one reposts its UI
     * work through here.
     */
    protected final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cached thread pool shared with subclasses; onDestroy calls shutdownNow, which interrupts
     * tasks still running.
     */
    protected final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Created in onCreate before any screen is shown; logout wipes it with clearAll.
     */
    protected SecretStore store;
    /**
     * Single container whose children are fully replaced on each switch between web, auth and
     * panel screens.
     */
    protected FrameLayout root;
    /**
     * Null whenever an auth screen or panel is shown; the callbacks posted later check for null
     * before using it.
     */
    protected WebView web;
    /**
     * Thin progress bar created by showWeb and updated by the chrome client.
     */
    protected ProgressBar bar;
    /**
     * Non-null only while a web screen is shown and navEnabled() returns true; each auth screen or
     * panel detaches it first.
     */
    protected PullDrawer drawer;
    /**
     * Cleared to null by hideSplash before it fades out, so a second hide call does nothing.
     */
    protected View splash;        // 启动页（防白屏）
    /**
     * While true, the next onPageFinished only schedules a reload and returns early; showWeb sets
     * it, and the auth screens clear it.
     */
    protected boolean bootPhase = false; // true=首轮加载完成后自动 reload 一次
    /**
     * Time of the last back press in milliseconds, used for the two-press exit within 2000 ms.
     */
    protected long lastBackAt = 0;
    /**
     * Read and cleared by the next onPageFinished; openNavItem sets it when the target page
     * differs from the current one.
     */
    protected String pendingAnchor = "";   // 待滚动到的锚点，页面加载完后生效
    /**
     * Prefill for the login ID and email fields; updated after registration, reset, a number
     * change, or by the segmented screen's rememberLoginId.
     */
    protected String lastLoginId = "";     // 本次会话记住的登录凭证（用于预填）
    // 登录态上下文：必须在登录前捕获，登录成功后恢复
    protected String pendingWebUrl = "";     // 登录前网页地址，用于登录成功后原地刷新
    /**
     * Written only with positive values by captureWebState and cleared by cancelAuth or
     * resumeWebAfterLogin.
     */
    protected int pendingScrollY = 0;        // 登录前滚动位置（CSS 像素），用于登录成功原样恢复
    /**
     * Consumed by the first onPageFinished after the boot reload, which resets it to 0 before
     * scrolling.
     */
    protected int restoreScrollY = 0;        // 页面刷新完成后一次性恢复滚动位置
    /**
     * One-shot flag: the first settleInjectScript call after it is set returns the clearing script
     * and resets it. That first call is usually the next onPageStarted.
     */
    protected boolean forceInject = false;   // 登录成功后强制重灌仓库，清理旧匿名账号缓存
    /**
     * Set once initialAnchor() returns a non-empty value, so later page loads do not jump back to
     * that anchor.
     */
    private boolean initialAnchorDone = false; // 初次进站只定位一次，避免刷新覆写用户当前位置
    /**
     * Checked first after the drawer by the back key handler, so back on an auth screen returns to
     * the captured page instead of leaving.
     */
    protected boolean authScreenShowing = false; // 当前是否显示登录页，用于返回键取消恢复

    /**
     * Three outcomes for an auth request; onNeedCode means a second-factor email code is required,
     * and its argument is the masked destination, which may be empty.
     */
    public interface AuthCallback { void onSuccess(String msg); void onFailure(String msg); void onNeedCode(String masked); }
    /** true=使用分段登录页，并显示注册/忘记密码入口；false=隐藏这些入口。 */
    protected boolean accountExtraEnabled() { return !adminShell(); }
    /** 注册-第①步：下发邮箱验证码。 */
    protected void doRegisterSendCode(String mail, AuthCallback cb) { cb.onFailure("当前客户端不支持注册"); }
    /** 点下一步：校验邮箱验证码。成功回 cb.onToken(regToken, ...)，失败回 cb.onFailure。 */
    protected void doRegisterStart(String mail, String code, RegCallback cb) { cb.onFailure("当前客户端不支持注册"); }
    /** 注册-第②步：凭 regToken 设置密码。 */
    protected void doRegisterFinish(String regToken, String newPassword, AuthCallback cb) { cb.onFailure("当前客户端不支持注册"); }
    /** 设置名称。 */
    protected void doSetName(String name, AuthCallback cb) { cb.onFailure("当前客户端不支持设置名称"); }

    /** 忘记密码-第①步：下发重置验证码。 */
    protected void doResetSendCode(String mail, AuthCallback cb) { cb.onFailure("当前客户端不支持重置密码"); }
    /** 忘记密码-第②步：凭验证码直接重置密码。成功后引导回登录页。 */
    protected void doResetFinish(String mail, String code, String newPassword, AuthCallback cb) { cb.onFailure("当前客户端不支持重置密码"); }
    // 注册回调多带一个 regToken
    public interface RegCallback { void onToken(String regToken, String sentTo); void onFailure(String msg); }

    /* ================== 账号编号 ================== */

    /** 本机登录的账号编号，无则返回空串。 */
    protected String localAccountId() { return ""; }
    /** 更改编号：curId 当前编号，newId 新编号，password 当前密码。 */
    protected void doChangeId(String curId, String newId, String password, AuthCallback cb) { cb.onFailure("当前客户端不支持更改编号"); }

    /**
     * Opens straight on the web page: the login screen appears only later, through showAuth.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Status and navigation bars share the root background so the splash and the page edges
        // blend.
        w.setStatusBarColor(BRAND_INK); w.setNavigationBarColor(BRAND_INK);
        // Must exist before any logout can run, since logout calls store.clearAll without a null
        // check.
        store = new SecretStore(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(BRAND_INK);
        setContentView(root);
        showWeb();
    }

    /** 子类提供标题/描述文案 */
    protected abstract String appTitle();
    /**
     * Subtitle shown under the title on the classic form and passed to the segmented screen.
     */
    protected abstract String loginHint();
    /** true=后台壳（管理员密码登录）；false=前台壳。 */
    protected abstract boolean adminShell();

    /** 捕获登录前网页位置。注意：scrollY 要按页面缩放还原成 CSS 像素，登录后刷新才还原得准。 */
    protected void captureWebState() {
        // Any WebView exception is swallowed, leaving the previous pending values unchanged.
        try {
            // Nothing to capture after the WebView has already been torn down.
            if (web == null) return;
            String u = web.getUrl();
            // A null or empty URL keeps the earlier pendingWebUrl instead of erasing it.
            if (u != null && !u.isEmpty()) pendingWebUrl = u;
            // A scale at or near zero is treated as 1 so the division below stays finite.
            float scale = web.getScale(); if (scale <= 0.05f) scale = 1f;
            // Converts device pixels to CSS pixels: for example scrollY 900 at scale 2.25 gives
            // 400, which window.scrollTo later uses as-is.
            int y = (int) (web.getScrollY() / scale);
            // A top-of-page reading (0) is not stored, so an earlier capture stays in place.
            if (y > 0) pendingScrollY = y;
        } catch (Exception ignored) {}
    }
    /** 取消登录：回到登录前页面，并恢复登录前位置。 */
    protected void cancelAuth() {
        // Copies the captured values before clearing them, so the pending fields do not leak into
        // a later sign-in.
        String u = pendingWebUrl; int y = pendingScrollY;
        // forceInject is cleared because a cancelled login keeps the old session; restoreScrollY
        // is then applied once after the boot reload.
        pendingWebUrl = ""; pendingScrollY = 0; restoreScrollY = y; forceInject = false;
        // An empty captured URL makes showWeb fall back to SITE plus sitePath().
        showWeb(u);
    }
    /** 登录成功后：回到登录前页面，并强制重灌仓库，避免沿用旧匿名账号缓存。 */
    protected void resumeWebAfterLogin() {
        // Same hand-off as cancelAuth, but the next inject clears the cached account keys so the
        // page picks up the new login.
        String u = pendingWebUrl; restoreScrollY = pendingScrollY;
        // forceInject is set after clearing the pending fields; showWeb itself resets
        // pendingWebUrl again.
        pendingWebUrl = ""; pendingScrollY = 0; forceInject = true;
        showWeb(u);
    }

    /** 统一进入登录页：先捕获网页上下文，再替换网页 */
    protected void showAuth(String prefill) {
        // 诊断：抓每一次跳登录页的触发点
        android.util.Log.i("LANNODOR_DBG", "showAuth=" + prefill + "\n" + android.util.Log.getStackTraceString(new Throwable()));
        // Must run before either login screen is built, because both destroy the WebView that
        // holds the URL and scroll position.
        captureWebState();
        // 启用账号扩展时走分段登录，否则走经典 showLogin
        if (accountExtraEnabled()) {
            // Segmented flow, used when accountExtraEnabled() is true (by default, on non-admin
            // shells).
            showLoginSegmented(prefill); return;
        }
        // Classic form for shells with account extras turned off.
        showLogin(prefill);
    }
    /** 应用版本号，取不到时用 "1.0.0"。 */
    protected String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return "1.0.0";}}
    /**
     * Builds the segmented auth screen; it tears down web state the same way showLogin does, then
     * wraps the screen in a scroll view.
     */
    protected void showLoginSegmented(String seed){
        authScreenShowing=true;
        // The view is removed from root before destroy(); bootPhase is cleared so no boot reload
        // is pending.
        if(web!=null){root.removeView(web);web.destroy();web=null;} bootPhase=false;
        // Detaching the drawer before removeAllViews lets it undo its own setup on root.
        if(drawer!=null){drawer.detach();drawer=null;} root.removeAllViews();
        // Copies the dark auth palette into the screen's Look so the screen does not read these
        // constants itself.
        SegmentedAuthScreen.Look look=new SegmentedAuthScreen.Look();
        look.bg=AUTH_BG; look.card=AUTH_CARD; look.text=AUTH_TEXT; look.sub=AUTH_SUB; look.gold=GOLD; look.goldLight=GOLD_LIGHT; look.line=AUTH_LINE; look.err=AUTH_ERR;
        // Adapter that forwards each screen action to the matching do* hook, so subclasses
        // override only the hooks.
        SegmentedAuthScreen.Host host=new SegmentedAuthScreen.Host(){
            public void authWithPassword(String id,String pwd,String code,AuthCallback cb){doAuth(id,pwd,code,cb);} 
            public void sendLoginCode(String id,AuthCallback cb){doSendCode(id,cb);} 
            public void authWithCode(String id,String code,AuthCallback cb){doLoginByCode(id,code,cb);} 
            public void registerSendCode(String mail,AuthCallback cb){doRegisterSendCode(mail,cb);} 
            public void registerStart(String mail,String code,RegCallback cb){doRegisterStart(mail,code,cb);} 
            public void registerFinish(String regToken,String pwd,AuthCallback cb){doRegisterFinish(regToken,pwd,cb);} 
            public void setName(String name,AuthCallback cb){doSetName(name,cb);} 
            // Kept in memory only, and used to prefill later screens during this session.
            public void rememberLoginId(String id){lastLoginId=id;}
            // Posted to ui because callers may be off the main thread; a null or empty message
            // falls back to a default toast, then the captured page is restored.
            public void onLoginSuccess(final String msg){ui.post(new Runnable(){public void run(){Toast.makeText(WebShellActivity.this,msg==null||msg.isEmpty()?"登录成功":msg,Toast.LENGTH_SHORT).show();resumeWebAfterLogin();}});}
            // The reset panel is shown with a fixed note in its message line.
            public void onOpenReset(){showReset("用邮箱验证码重置密码");}
            // Shows the toast directly, without posting to ui.
            public void toast(String msg){Toast.makeText(WebShellActivity.this,msg,Toast.LENGTH_LONG).show();}
        };
        // lastLoginId and seed let the screen prefill the ID and show a starting message.
        SegmentedAuthScreen screen=new SegmentedAuthScreen(this,host,look,appTitle(),loginHint(),lastLoginId,seed);
        // fillViewport stretches the short screen to full height; the child uses wrap height so
        // the content can scroll.
        ScrollView sv=new ScrollView(this); sv.setBackgroundColor(AUTH_BG); sv.setFillViewport(true); sv.addView(screen,new FrameLayout.LayoutParams(-1,-2));
        // Screen width in pixels and density, for the tablet check below.
        int sw=getResources().getDisplayMetrics().widthPixels; float density=getResources().getDisplayMetrics().density;
        // Above 600 dp of width the panel is capped and centred: for example 1600 px at density 2
        // is 800 dp, so the width becomes min(1600, dp(608)=1216).
        FrameLayout.LayoutParams rootLp=new FrameLayout.LayoutParams(-1,-1); if(density>0&&sw/density>600f){rootLp.width=Math.min(sw,dp(608));rootLp.gravity=Gravity.CENTER_HORIZONTAL;}
        // Added first, so the version label added next draws on top of the scroll view.
        root.addView(sv,rootLp);
        // 登录页底部常显版本号，不占面板高度
        TextView verTag=new TextView(this); verTag.setText("Lannodor v"+appVersion()); verTag.setTextColor(0x66F7F4EE); verTag.setTextSize(11); verTag.setGravity(Gravity.CENTER); FrameLayout.LayoutParams verLp=new FrameLayout.LayoutParams(-2,-2); verLp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL; verLp.bottomMargin=dp(12); root.addView(verTag,verLp);
    }

    /**
     * Classic login form: an optional ID field, password, an email code row and a status line, all
     * inside one dark card.
     */
    protected void showLogin(String prefill) {
        // Set first so the back key cancels even while this screen is still being built.
        authScreenShowing = true;
        // Same teardown as showLoginSegmented; the WebView must be destroyed before root is
        // cleared.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        // No boot reload may fire once the web screen is gone.
        bootPhase = false;
        // The drawer is detached before root.removeAllViews, as in the other screen builders.
        if (drawer != null) { drawer.detach(); drawer = null; }
        // Clears any earlier screen, including a splash that has not faded out yet.
        root.removeAllViews();
        // Replaces the brand background set in onCreate.
        root.setBackgroundColor(AUTH_BG);       // 整页暗底

        // Vertical stack: title, divider, hint, form card, footer.
        LinearLayout box = new LinearLayout(this);
        // Children are centred vertically inside the box.
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_VERTICAL);
        // Side padding 22 dp with extra space above the title.
        box.setPadding(dp(22), dp(40), dp(22), dp(30));
        // Centred in root; the block below caps the width on screens wider than 600 dp, the same
        // rule as the segmented screen.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2); blp.gravity = Gravity.CENTER;
        { float den = getResources().getDisplayMetrics().density; int sw = getResources().getDisplayMetrics().widthPixels; if (den > 0 && sw / den > 600f) blp.width = Math.min(sw, dp(608)); }

        // 标题：暗底 / 大字 / 浅字

        TextView title = new TextView(this); title.setText(appTitle()); title.setTextColor(AUTH_TEXT);
        // Bold, tracked large title.
        title.setTextSize(30); title.setTypeface(title.getTypeface(), Typeface.BOLD); title.setLetterSpacing(0.1f);
        // Full width, wrap height.
        box.addView(title, lp());
        // 自带的金色短线，把标题和说明连成一组
        View line = new View(this); GradientDrawable lg = new GradientDrawable();
        // Small gold bar with rounded ends.
        lg.setColor(GOLD); lg.setCornerRadius(dp(2)); line.setBackground(lg);
        // Math.max(1, …) keeps the divider at least one pixel tall on very low densities.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(34), Math.max(1, dp(2)));
        // Gap between the title and the divider.
        llp.topMargin = dp(14);
        // Added between the title and the hint.
        box.addView(line, llp);
        // Subtitle text supplied by loginHint().
        TextView sub = new TextView(this); sub.setText(loginHint()); sub.setTextColor(AUTH_SUB);
        // Extra line spacing so multi-line hints stay readable.
        sub.setTextSize(13); sub.setLineSpacing(dp(4), 1.15f);
        // Margins separate the hint from the title above and the card below.
        LinearLayout.LayoutParams tlp = lp(); tlp.topMargin = dp(12); tlp.bottomMargin = dp(22); box.addView(sub, tlp);

        // 表单卡片：深面板 + 描边
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        // Rounded dark card for the form.
        GradientDrawable fbg = new GradientDrawable(); fbg.setColor(AUTH_CARD); fbg.setCornerRadius(dp(20));
        // Stroke is at least 1 px; the inner padding keeps the fields off the card edge.
        fbg.setStroke(Math.max(1, dp(1)), AUTH_LINE); form.setBackground(fbg); form.setPadding(dp(18), dp(20), dp(18), dp(20));
        // The card goes inside the centred box.
        box.addView(form, lp());

        // Stays null on admin shells, which log in with a password only; the click handlers check
        // for null.
        EditText id = null;
        // Only non-admin shells ask for an account ID.
        if (!adminShell()) {
            // Label comes from the overridable loginIdHint().
            FloatInputLayout wrap = makeField(loginIdHint(), false);
            // Reference to the inner EditText, read on submit.
            id = wrap.edit();
            // Email keyboard or numeric-only keyboard, chosen by loginIdIsEmail().
            if (loginIdIsEmail()) { id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); } else { id.setInputType(InputType.TYPE_CLASS_NUMBER); }
            // Added with lp(), which replaces the bottom-margin params set in makeField.
            form.addView(wrap, lp());
            // Prefills the ID remembered from this session.
            if (!lastLoginId.isEmpty()) id.setText(lastLoginId);
        }
        // Label depends on the shell type.
        FloatInputLayout pwdWrap = makeField(adminShell() ? "管理员密码" : "密码", true);
        // Password text; it is read without trimming.
        EditText pwd = pwdWrap.edit();
        // Placed under the ID field, or first on admin shells.
        form.addView(pwdWrap, lp());

        // 验证码行：启用账号扩展时显示，否则在需要二级验证时出现
        LinearLayout codeRow = new LinearLayout(this); codeRow.setOrientation(LinearLayout.HORIZONTAL);
        // Hidden unless account extras are on; onNeedCode or a successful code send makes it
        // visible later.
        codeRow.setVisibility(accountExtraEnabled() ? View.VISIBLE : View.GONE);
        // Field for the optional email code.
        FloatInputLayout codeWrap = makeField("邮箱验证码（可选）", false);
        // Numeric keypad for the code.
        EditText code = codeWrap.edit(); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Width 0 with weight 1 gives the field all the row width the send button does not use.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1f); clp.bottomMargin = dp(12);
        codeRow.addView(codeWrap, clp);
        // Label differs by mode: a first request when extras are on, otherwise a resend after a
        // second-factor prompt.
        Button sendBtn = new Button(this); sendBtn.setText(accountExtraEnabled() ? "获取验证码" : "重新获取"); sendBtn.setAllCaps(false); sendBtn.setTextSize(13); sendBtn.setBackground(goldPill()); sendBtn.setTextColor(GOLD);
        // Fixed 48 dp height to match the field row.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, dp(48));
        // Small gap from the code field.
        slp.leftMargin = dp(8); slp.bottomMargin = dp(12); codeRow.addView(sendBtn, slp);
        // Row is added to the form even when hidden.
        form.addView(codeRow, lp());

        // A null prefill gives an empty neutral line; any non-null prefill, even an empty string,
        // switches to the error colour.
        TextView msg = new TextView(this); msg.setTextColor(prefill == null ? AUTH_SUB : AUTH_ERR); msg.setTextSize(13); msg.setPadding(0, dp(10), 0, dp(4)); msg.setText(prefill == null ? "" : prefill);
        // Status line sits under the code row.
        form.addView(msg, lp());

        // 主按钮：金描边胶囊
        Button btn = new Button(this); btn.setText(adminShell() ? "进入管理后台" : "登录"); btn.setAllCaps(false);
        // Gold pill background with light text.
        btn.setTextSize(15); btn.setTextColor(AUTH_TEXT); btn.setLetterSpacing(0.06f); btn.setBackground(goldPill());
        // Full width and 50 dp tall.
        LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(-1, dp(50)); blp2.topMargin = dp(12);
        // Submit button goes at the bottom of the card.
        form.addView(btn, blp2);

        // 启用账号扩展时才出注册与重置链接
        if (accountExtraEnabled()) {
            // Opens the registration panel.
            Button reg = linkBtn("没有账号？注册新账号");
            // The panel starts without a message.
            reg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRegister(null); } });
            form.addView(reg);

            // Opens the password reset panel.
            Button forgot = linkBtn("忘记密码？用邮箱验证码重置");
            // The panel starts without a message.
            forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showReset(null); } });
            // Added under the register link.
            form.addView(forgot);
        }

        // Footer with a shell-specific note and the app version.
        TextView foot = new TextView(this);
        // The version comes from appVersion(), which falls back to 1.0.0.
        foot.setText((adminShell() ? "登录信息经系统加密保存在本机，下次打开无需再次输入" : "登录一次后，站内所有页面无需重复登录") + "\nLannodor v" + appVersion());
        // Footer goes in the box, below the card.
        foot.setTextColor(AUTH_SUB); foot.setTextSize(12); foot.setPadding(dp(2), dp(20), dp(2), 0); box.addView(foot, lp());

        // Final copy so the anonymous listeners can capture the possibly-null field.
        final EditText idFinal = id;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The ID is trimmed but the password is taken exactly as typed, so spaces count.
                String idv = idFinal == null ? "" : idFinal.getText().toString().trim(), pw = pwd.getText().toString();
                // A hidden code row always sends an empty code, even if text was typed before it
                // was hidden.
                String cv = codeRow.getVisibility() == View.VISIBLE ? code.getText().toString().trim() : "";
                // Admin shells skip the ID check because they have no ID field.
                if (!adminShell() && idv.isEmpty()) { msg.setTextColor(AUTH_ERR); msg.setText(loginIdEmptyText()); return; }
                // Empty password is rejected before any request.
                if (pw.isEmpty()) { msg.setTextColor(AUTH_ERR); msg.setText(adminShell() ? "请输入管理员密码" : "请输入密码"); return; }
                // Disabling the button blocks double submits until one of the callbacks re-enables
                // it or leaves the screen.
                btn.setEnabled(false); btn.setText("验证中…"); msg.setTextColor(AUTH_SUB);
                // Shows the SITE host with its scheme stripped.
                msg.setText("正在连接 " + SITE.replace("https://", "") + " …");
                // The code argument is the empty string when there is no second factor yet.
                doAuth(idv, pw, cv, new AuthCallback() {
                    @Override public void onSuccess(final String m) {
                        // On success, clears cached account keys on the next inject and opens the
                        // default page, not the URL captured by showAuth.
                        ui.post(new Runnable() { public void run() { Toast.makeText(WebShellActivity.this, m, Toast.LENGTH_SHORT).show(); forceInject = true; showWeb(); } });
                    }
                    // Restores the button label for the shell type and shows the server message in
                    // the error colour.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { btn.setEnabled(true); btn.setText(adminShell() ? "进入管理后台" : "登录"); msg.setTextColor(AUTH_ERR); msg.setText(m); } }); }
                    // Second-factor path: the same button resubmits with the code once it is
                    // filled in.
                    @Override public void onNeedCode(final String masked) {
                        ui.post(new Runnable() { public void run() {
                            // Reveals the code row and moves focus into it.
                            codeRow.setVisibility(View.VISIBLE); code.requestFocus();
                            // Button is usable again.
                            btn.setEnabled(true); btn.setText(adminShell() ? "进入管理后台" : "登录");
                            // Neutral colour, since this is a prompt and not an error.
                            msg.setTextColor(AUTH_SUB);
                            // Shows the masked destination when provided; otherwise a generic
                            // second-factor prompt.
                            msg.setText(masked != null && !masked.isEmpty() ? "验证码已发送至 " + masked + "，10 分钟内有效" : "该账号已开启二级验证，请输入邮箱验证码");
                        } });
                    }
                });
            }
        });
        // Requests an email code for the typed ID; on admin shells idFinal is null, so this always
        // stops at the empty-ID message.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same null-safe read as the submit handler.
                String idv = idFinal == null ? "" : idFinal.getText().toString().trim();
                // Nothing is sent without an ID.
                if (idv.isEmpty()) { msg.setTextColor(AUTH_ERR); msg.setText(loginIdEmptyText()); return; }
                // Only the send button is disabled; the login button stays usable meanwhile.
                sendBtn.setEnabled(false); msg.setTextColor(AUTH_SUB); msg.setText("正在发送验证码…");
                // Subclass decides how the code is delivered.
                doSendCode(idv, new AuthCallback() {
                    // Success also reveals the code row, so the classic mode can use codes without
                    // a prior onNeedCode.
                    @Override public void onSuccess(final String m) { ui.post(new Runnable() { public void run() { sendBtn.setEnabled(true); codeRow.setVisibility(View.VISIBLE); msg.setTextColor(AUTH_SUB); msg.setText(m); } }); }
                    // Re-enables sending and shows the failure text.
                    @Override public void onFailure(final String f) { ui.post(new Runnable() { public void run() { sendBtn.setEnabled(true); msg.setTextColor(AUTH_ERR); msg.setText(f); } }); }
                    // Not expected for a code request, so it is ignored.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });

        // Added only after the whole form is wired up.
        root.addView(box, blp);
    }

    /* ===== 公共面板外壳：顶部标题 + 返回登录 ===== */

    private void showPanel(LinearLayout panel) {
        // Same WebView teardown as the login screens; authScreenShowing is left as it was, so back
        // on a panel opened from login still goes through cancelAuth.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        // No boot reload may fire after leaving the web screen.
        bootPhase = false;
        // The drawer is detached before root is cleared.
        if (drawer != null) { drawer.detach(); drawer = null; }
        // Drops the previous screen.
        root.removeAllViews();
        // fillViewport so short panels fill the screen.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        // Panel height wraps so tall forms scroll.
        sv.setBackgroundColor(BG); sv.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        // Full-screen scroll container.
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * Panel header: bold title with a right-aligned link button, then a description line.
     */
    private LinearLayout panelBox(String title, String desc) {
        // Vertical panel body.
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        // Side padding 26 dp.
        b.setPadding(dp(26), dp(44), dp(26), dp(28));
        // Horizontal header row.
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // Panel title.
        TextView t = new TextView(this); t.setText(title); t.setTextColor(TEXT); t.setTextSize(22);
        // Bold title.
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        // Weight 1 lets the title take the row width left of the link.
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        // Link-styled button in the header.
        Button back = linkBtn("返回登录"); head.addView(back, new LinearLayout.LayoutParams(-2, dp(40)));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showAuth(null); } });
        // Header row is the first child.
        b.addView(head, lp());
        // A null description becomes an empty line that still keeps its padding.
        TextView d = new TextView(this); d.setText(desc == null ? "" : desc); d.setTextColor(SUB); d.setTextSize(13); d.setPadding(0, dp(10), 0, dp(18));
        // The description sits under the header.
        b.addView(d, lp());
        // Callers append their fields to this box and then pass it to showPanel.
        return b;
    }
    /**
     * A non-empty prefill is shown in red as an error; null or empty gives a neutral blank line.
     */
    private TextView makeMsg(String prefill) {
        // Colour depends on whether prefill has text.
        TextView m = new TextView(this); m.setTextColor(prefill != null && !prefill.isEmpty() ? 0xFFF87171 : SUB); m.setTextSize(13);
        // A null prefill is shown as empty text.
        m.setPadding(0, dp(6), 0, dp(6)); m.setText(prefill == null ? "" : prefill); return m;
    }
    /**
     * Single place that switches a panel status line between error red and neutral; null text
     * becomes empty.
     */
    private void setMsg(TextView m, String text, boolean err) { m.setTextColor(err ? 0xFFF87171 : SUB); m.setText(text == null ? "" : text); }
    /**
     * Solid-colour button with white text; callers may override the text colour afterwards.
     */
    private Button primaryBtn(String text, int color) {
        // Caps are off so labels show as written.
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(Color.WHITE); b.setBackgroundColor(color); return b;
    }
    /**
     * Text-only button with a fully transparent background, used for inline links.
     */
    private Button linkBtn(String text) {
        // Accent-coloured text with no visible background.
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(ACCENT); b.setBackgroundColor(0x00000000); return b;
    }
    /**
     * Full-width 48 dp block with a top margin given in dp.
     */
    private LinearLayout.LayoutParams btnBlock(int topDp) {
        // The margin is converted through dp().
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, dp(48)); l.topMargin = dp(topDp); return l;
    }

    /* ===== 注册：邮箱验证码 → 设置密码 ===== */

    protected void showRegister(String prefill) {
        // Registration step one: the email code is requested and checked; a valid code yields a
        // regToken for step two.
        LinearLayout b = panelBox("注册新账号", "用邮箱接收验证码，验证通过后再设置密码");
        // Email keyboard for the address.
        FloatInputLayout mailWrap = makeEmailInput("邮箱（用于接收验证码）");
        // Reference read by both button handlers.
        EditText mail = mailWrap.edit();
        // Prefills the last ID used this session, which may not be an email in number mode.
        if (!lastLoginId.isEmpty()) mail.setText(lastLoginId);
        // Field added to the panel.
        b.addView(mailWrap, lp());
        // Numeric keypad for the code.
        FloatInputLayout codeWrap = makeCodeInput("6 位邮箱验证码");
        // Reference read by the next handler.
        EditText code = codeWrap.edit();
        // Field added under the email.
        b.addView(codeWrap, lp());
        // Any prefill is shown as an error.
        TextView msg = makeMsg(prefill);
        // Status line under the fields.
        b.addView(msg, lp());
        // Secondary style: card background with accent text.
        Button send = primaryBtn("获取验证码", CARD); send.setTextColor(ACCENT);
        // Small gap above it.
        b.addView(send, btnBlock(4));
        // Primary action.
        Button next = primaryBtn("下一步", ACCENT);
        // Gap under the send button.
        b.addView(next, btnBlock(10));
        // Sending needs only a non-empty email; format checks are left to the subclass.
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimmed before the empty check.
                String mv = mail.getText().toString().trim();
                // Rejects an empty email before any request.
                if (mv.isEmpty()) { setMsg(msg, "请输入邮箱", true); return; }
                // Disabled until the callback answers, to prevent repeated sends.
                send.setEnabled(false); send.setText("发送中…"); setMsg(msg, "正在发送验证码…", false);
                doRegisterSendCode(mv, new AuthCallback() {
                    // After a send the label becomes a resend prompt and focus moves to the code
                    // field.
                    @Override public void onSuccess(final String m) { ui.post(new Runnable() { public void run() { send.setEnabled(true); send.setText("重新获取"); code.requestFocus(); setMsg(msg, m, false); } }); }
                    // The original label returns on failure.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { send.setEnabled(true); send.setText("获取验证码"); setMsg(msg, m, true); } }); }
                    // Not used by this flow.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });
        // Verifies the code; both fields must be non-empty.
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Final so the success callback can pass it to the next step.
                final String mv = mail.getText().toString().trim();
                // Code is trimmed.
                String cv = code.getText().toString().trim();
                // Email checked first.
                if (mv.isEmpty()) { setMsg(msg, "请输入邮箱", true); return; }
                // Then the code.
                if (cv.isEmpty()) { setMsg(msg, "请输入邮箱验证码", true); return; }
                // Disabled while the code is checked.
                next.setEnabled(false); next.setText("验证中…"); setMsg(msg, "正在校验验证码…", false);
                // Uses RegCallback because success carries a token instead of a message.
                doRegisterStart(mv, cv, new RegCallback() {
                    // sentTo is not used; the email typed here is shown on the next panel.
                    @Override public void onToken(final String regToken, String sentTo) { ui.post(new Runnable() { public void run() { showRegisterPwd(regToken, mv); } }); }
                    // Re-enables the button with its label and shows the error.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { next.setEnabled(true); next.setText("下一步"); setMsg(msg, m, true); } }); }
                });
            }
        });
        // The panel is swapped in only after every view and listener exists.
        showPanel(b);
    }

    /**
     * Registration step two: the regToken is exchanged with a new password; success leads back to
     * login.
     */
    protected void showRegisterPwd(String regToken, String email) {
        // Shows which email was verified.
        LinearLayout b = panelBox("设置登录密码", "邮箱已验证通过：" + email);
        // Masked input.
        FloatInputLayout pwdWrap = makeField("密码（至少 6 位）", true);
        // First password entry.
        EditText pwd = pwdWrap.edit();
        // Added to the panel.
        b.addView(pwdWrap, lp());
        // Confirmation field.
        FloatInputLayout pwd2Wrap = makeField("确认密码", true);
        // Second entry, compared for equality on submit.
        EditText pwd2 = pwd2Wrap.edit();
        // Added under the first.
        b.addView(pwd2Wrap, lp());
        // Starts empty and neutral.
        TextView msg = makeMsg(null);
        // Status line.
        b.addView(msg, lp());
        // Primary action.
        Button finish = primaryBtn("完成注册", ACCENT);
        // Gap above.
        b.addView(finish, btnBlock(10));
        // Link back to step one.
        Button back = linkBtn("返回上一步，重新验证邮箱");
        // Rebuilds step one with an empty code field; the token from this step is dropped.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRegister(null); } });
        // Sits under the finish button.
        b.addView(back, btnBlock(6));
        // Checks run on the client before the token is spent.
        finish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both entries are read untrimmed.
                String pw = pwd.getText().toString(), pw2 = pwd2.getText().toString();
                // Counts characters, so "abc12" (5) is rejected and "abc123" passes.
                if (pw.length() < 6) { setMsg(msg, "密码至少需要 6 位", true); return; }
                // Exact match required, including spaces.
                if (!pw.equals(pw2)) { setMsg(msg, "两次输入的密码不一致", true); return; }
                // Disabled during the request.
                finish.setEnabled(false); finish.setText("注册中…"); setMsg(msg, "正在创建账号…", false);
                // The token from step one travels with the password.
                doRegisterFinish(regToken, pw, new AuthCallback() {
                    // Remembers the email so the classic login form opens prefilled; this always
                    // goes to showLogin, even when the segmented flow is enabled.
                    @Override public void onSuccess(final String m) { ui.post(new Runnable() { public void run() { lastLoginId = email; Toast.makeText(WebShellActivity.this, m, Toast.LENGTH_LONG).show(); showLogin(null); } }); }
                    // Re-enables the button and shows the failure.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { finish.setEnabled(true); finish.setText("完成注册"); setMsg(msg, m, true); } }); }
                    // Not used here.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });
        // Panel swapped in last.
        showPanel(b);
    }

    /* ===== 忘记密码：邮箱验证码 + 新密码 ===== */

    protected void showReset(String prefill) {
        // Password reset on one panel: a code is sent to the email, then the code and new password
        // are submitted together.
        LinearLayout b = panelBox("重置密码", "向账号绑定邮箱发验证码，验证通过后可直接设置新密码");
        // Email keyboard.
        FloatInputLayout mailWrap = makeEmailInput("邮箱");
        // Read by both handlers.
        EditText mail = mailWrap.edit();
        // Prefilled from this session's last ID.
        if (!lastLoginId.isEmpty()) mail.setText(lastLoginId);
        // Added first.
        b.addView(mailWrap, lp());
        // Numeric code field.
        FloatInputLayout codeWrap = makeCodeInput("6 位邮箱验证码");
        // Read on submit.
        EditText code = codeWrap.edit();
        // Added second.
        b.addView(codeWrap, lp());
        // New password, masked.
        FloatInputLayout pwdWrap = makeField("新密码（至少 6 位）", true);
        // First entry.
        EditText pwd = pwdWrap.edit();
        // Added third.
        b.addView(pwdWrap, lp());
        // Confirmation field.
        FloatInputLayout pwd2Wrap = makeField("确认新密码", true);
        // Compared on submit.
        EditText pwd2 = pwd2Wrap.edit();
        // Added fourth.
        b.addView(pwd2Wrap, lp());
        // Any prefill is shown as an error.
        TextView msg = makeMsg(prefill);
        // Status line.
        b.addView(msg, lp());
        // Secondary send button.
        Button send = primaryBtn("获取验证码", CARD); send.setTextColor(ACCENT);
        // Gap above.
        b.addView(send, btnBlock(4));
        // Primary submit.
        Button submit = primaryBtn("重置密码", ACCENT);
        // Gap under the send button.
        b.addView(submit, btnBlock(10));
        // Same send pattern as registration, but through doResetSendCode.
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimmed email.
                String mv = mail.getText().toString().trim();
                // Empty email is rejected locally.
                if (mv.isEmpty()) { setMsg(msg, "请输入邮箱", true); return; }
                // Disabled while sending.
                send.setEnabled(false); send.setText("发送中…"); setMsg(msg, "正在发送验证码…", false);
                doResetSendCode(mv, new AuthCallback() {
                    // Label becomes a resend prompt; focus moves to the code field.
                    @Override public void onSuccess(final String m) { ui.post(new Runnable() { public void run() { send.setEnabled(true); send.setText("重新获取"); code.requestFocus(); setMsg(msg, m, false); } }); }
                    // Label restored on failure.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { send.setEnabled(true); send.setText("获取验证码"); setMsg(msg, m, true); } }); }
                    // Ignored.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });
        // Checks run in order (email, code, length, match), and only the first failure is shown.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Final for the success callback.
                final String mv = mail.getText().toString().trim();
                // Trimmed code.
                String cv = code.getText().toString().trim();
                // Passwords untrimmed.
                String pw = pwd.getText().toString(), pw2 = pwd2.getText().toString();
                // Email first.
                if (mv.isEmpty()) { setMsg(msg, "请输入邮箱", true); return; }
                // Then the code.
                if (cv.isEmpty()) { setMsg(msg, "请输入邮箱验证码", true); return; }
                // Minimum of 6 characters.
                if (pw.length() < 6) { setMsg(msg, "新密码至少需要 6 位", true); return; }
                // Both entries must match.
                if (!pw.equals(pw2)) { setMsg(msg, "两次输入的密码不一致", true); return; }
                // Disabled during the request.
                submit.setEnabled(false); submit.setText("提交中…"); setMsg(msg, "正在重置密码…", false);
                // Email, code and new password are sent in one call.
                doResetFinish(mv, cv, pw, new AuthCallback() {
                    // Remembers the email, then returns to the classic login form.
                    @Override public void onSuccess(final String m) { ui.post(new Runnable() { public void run() { lastLoginId = mv; Toast.makeText(WebShellActivity.this, m, Toast.LENGTH_LONG).show(); showLogin(null); } }); }
                    // Re-enables submit and shows the error.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { submit.setEnabled(true); submit.setText("重置密码"); setMsg(msg, m, true); } }); }
                    // Not used.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });
        // Panel swapped in last.
        showPanel(b);
    }

    /* ===== 更改编号 ===== */

    protected void showChangeId(String prefill) {
        // Read once when the panel is built, so a later change to the local account is not seen
        // until the panel is rebuilt.
        final String curId = localAccountId();
        // Panel header with a fixed description.
        LinearLayout b = panelBox("更改编号", "编号仍可改，也仍可作为登录标识；日常登录请用邮箱");
        // Plain text field; the allowed characters are enforced on submit.
        FloatInputLayout idWrap = makeField("新编号（8 位数字、字母或 @）", false);
        // New number input.
        EditText newId = idWrap.edit();
        // Added first.
        b.addView(idWrap, lp());
        // Current password for confirmation.
        FloatInputLayout pwdWrap = makeField("当前密码", true);
        // Masked entry.
        EditText pwd = pwdWrap.edit();
        // Added second.
        b.addView(pwdWrap, lp());
        // Any prefill is shown as an error.
        TextView msg = makeMsg(prefill);
        // Status line.
        b.addView(msg, lp());
        // Primary action.
        Button submit = primaryBtn("确认更改", ACCENT);
        // Gap above.
        b.addView(submit, btnBlock(10));
        // Client-side checks run before doChangeId is called.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Final so the success callback can apply it.
                final String idv = newId.getText().toString().trim();
                // Password untrimmed.
                String pw = pwd.getText().toString();
                // Without a local account number there is nothing to change.
                if (curId.isEmpty()) { setMsg(msg, "本机没有登录态，请先退出后重新登录", true); return; }
                // Separate length check gives its own message: "Ab12@x" (6) fails here.
                if (idv.length() != 8) { setMsg(msg, "新编号必须是 8 位", true); return; }
                // Exactly 8 of letters, digits or @: "Ab12@xyz" passes, "Ab12-xyz" fails.
                if (!idv.matches("[A-Za-z0-9@]{8}")) { setMsg(msg, "新编号只能使用数字、字母（大小写均可）和 @", true); return; }
                // Case-sensitive comparison with the current number.
                if (idv.equals(curId)) { setMsg(msg, "新编号不能与当前编号相同", true); return; }
                // Empty password is rejected.
                if (pw.isEmpty()) { setMsg(msg, "请输入当前密码", true); return; }
                // Disabled during the request.
                submit.setEnabled(false); submit.setText("提交中…"); setMsg(msg, "正在更改编号…", false);
                // Current number, new number and password are sent.
                doChangeId(curId, idv, pw, new AuthCallback() {
                    @Override public void onSuccess(final String m) {
                        ui.post(new Runnable() { public void run() {
                            // The subclass hook runs first; the new number becomes the prefill,
                            // and the next inject clears the cached account keys.
                            onIdChanged(idv); lastLoginId = idv; forceInject = true;
                            // Returns to the default page rather than a captured URL.
                            Toast.makeText(WebShellActivity.this, m, Toast.LENGTH_LONG).show(); showWeb();
                        } });
                    }
                    // Re-enables submit and shows the error.
                    @Override public void onFailure(final String m) { ui.post(new Runnable() { public void run() { submit.setEnabled(true); submit.setText("确认更改"); setMsg(msg, m, true); } }); }
                    // Not used.
                    @Override public void onNeedCode(String m) {}
                });
            }
        });
        // Panel swapped in last.
        showPanel(b);
    }
    /** 编号更改成功后的回调，由子类补差异。 */
    protected void onIdChanged(String newId) {}

    // 邮箱/验证码输入框
    private FloatInputLayout makeEmailInput(String label) { FloatInputLayout w = makeField(label, false); w.edit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); return w; }
    /**
     * Numeric keypad variant of makeField.
     */
    private FloatInputLayout makeCodeInput(String label) { FloatInputLayout w = makeField(label, false); w.edit().setInputType(InputType.TYPE_CLASS_NUMBER); return w; }
    /**
     * Builds a floating-label input; password fields get masked text input.
     */
    private FloatInputLayout makeField(String label, boolean password) {
        // The darker auth palette is used only on admin shells; other shells use the base palette.
        boolean dark = adminShell();
        // Background, text, hint and accent colours, in the order the constructor takes them.
        FloatInputLayout wrap = new FloatInputLayout(this, dark ? AUTH_CARD : CARD, dark ? AUTH_TEXT : TEXT, dark ? AUTH_SUB : SUB, dark ? GOLD : ACCENT);
        // Floating label text.
        wrap.setLabel(label);
        // Masked text input.
        if (password) wrap.edit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets a 12 dp bottom margin; callers that pass their own params to addView, as lp() does,
        // replace it.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, -2); l.bottomMargin = dp(12); wrap.setLayoutParams(l); return wrap;
    }
    /** 金按钮：胶囊圆角 + 按下加深的半透明金底 + 金描边 */
    private StateListDrawable goldPill() {
        // Order matters: the pressed state must be added before the empty state set, which matches
        // every state.
        StateListDrawable sl = new StateListDrawable();
        // Pressed look.
        sl.addState(new int[]{android.R.attr.state_pressed}, goldPillDrawable(true));
        // Default look for any other state.
        sl.addState(new int[]{}, goldPillDrawable(false));
        return sl;
    }
    private GradientDrawable goldPillDrawable(boolean pressed) {
        // A 999 dp radius exceeds half of any button height, so the corners form a full capsule.
        GradientDrawable d = new GradientDrawable(); d.setCornerRadius(dp(999));
        // Same gold with a higher alpha when pressed, so the fill darkens on touch.
        d.setColor(pressed ? 0x57C8A96E : 0x2EC8A96E);
        // Stroke at least 1 px, in gold with partial alpha.
        d.setStroke(Math.max(1, dp(1)), 0x8CC8A96E); return d;
    }
    /**
     * Full width, wrap height; used for most stacked children.
     */
    private LinearLayout.LayoutParams lp() { return new LinearLayout.LayoutParams(-1, -2); }
    /**
     * Rounds dp to pixels: 12 dp at density 2.75 gives 33.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /* ================== 点空白收键盘 ================== */

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, so a touch that starts inside a field and drags out keeps
        // focus.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Currently focused view, if any.
            View focus = getCurrentFocus();
            // 触点不在当前输入框内时清焦点并收起键盘
            if (focus instanceof EditText && !hitView(focus, ev.getRawX(), ev.getRawY())) {
                // Clears focus before hiding so the field stops holding the keyboard.
                focus.clearFocus();
                // Input method service for hiding the keyboard.
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Null-checked in case the service is unavailable.
                if (im != null) im.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Hit test in screen coordinates, matching the raw coordinates of the event.
     */
    private boolean hitView(View v, float x, float y) {
        // A null or unmeasured view counts as a miss, so focus is cleared.
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
        // Top-left corner of the view on screen.
        int[] location = new int[2]; v.getLocationOnScreen(location);
        // Edges are inclusive on both sides.
        return x >= location[0] && x <= location[0] + v.getWidth()
                && y >= location[1] && y <= location[1] + v.getHeight();
    }

    /* ================== 网页容器 + 注入 ================== */

    /** 注入脚本：forceInject 时先清旧账号缓存再注入；否则页面已有账号时跳过注入 */
    private String settleInjectScript() {
        // Subclass script; null becomes empty so the concatenation below stays valid.
        String extra = injectScript();
        // Null guard for the subclass script.
        if (extra == null) extra = "";
        // The first call after the flag is set consumes it, so only one evaluation per flag gets
        // the clearing script; the next call is back to the guarded form.
        if (forceInject) {
            // Reset before returning, making it one-shot.
            forceInject = false;
            // Removes the three cached account keys, then runs the subclass script with no guard.
            return "try{sessionStorage.removeItem('lannodor_account_id');sessionStorage.removeItem('lannodor_account_name');sessionStorage.removeItem('lannodor_account_email');}catch(e){}" + extra;
        }
        // Guarded form: if sessionStorage already holds an account id, the subclass script is
        // skipped for that evaluation.
        return "(function(){try{if(sessionStorage.getItem('lannodor_account_id'))return;}catch(e){}" + extra + "})();";
    }
    /** 账号同步：执行探测脚本，读回账号信息后回调 onAccountSynced。 */
    private void syncAccountFromPage() {
        // Runs only with a live WebView and a signed-in state.
        if (web == null || !signedIn()) return;
        // Subclass probe script; empty means no sync.
        final String probe = accountProbeScript();
        // No probe means nothing to read back.
        if (probe == null || probe.isEmpty()) return;
        // The result arrives asynchronously as JSON text.
        web.evaluateJavascript(probe, new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                // evaluateJavascript 回传的 JSON 字符串带引号转义，先脱壳
                if (value != null) {
                    // Unwrap failures leave the raw value in place.
                    try {
                        // Unwraps a JSON string literal: the quoted, escaped text of {"id":"7"}
                        // becomes the object text itself, while a JS null stays the text null and
                        // fails the parse below.
                        Object unq = new JSONTokener(value).nextValue();
                        // Only string results are unwrapped.
                        if (unq instanceof String) value = (String) unq;
                    } catch (Exception ignored) {}
                }
                // Blank results end the sync silently.
                if (value == null || value.trim().isEmpty()) return;
                // Non-object results throw and are ignored.
                try {
                    // Parses the unwrapped text.
                    JSONObject o = new JSONObject(value);
                    // An object without a non-empty id is ignored.
                    if (!o.optString("id", "").isEmpty()) onAccountSynced(o);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Default page: SITE plus the subclass path.
     */
    protected void showWeb() { showWeb(SITE + sitePath()); }

    /**
     * Builds a fresh web screen; the order is WebView, progress bar, drawer, then splash, so the
     * splash ends up on top.
     */
    protected void showWeb(String url) {
        // Entering the web screen ends any login context: the captured URL is cleared and back no
        // longer cancels an auth screen.
        pendingWebUrl = ""; authScreenShowing = false;   // 进入网页态即视为离开登录页
        // Clears the previous screen's views; an old WebView and drawer are torn down first, as in
        // the other screen builders.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        if (drawer != null) { drawer.detach(); drawer = null; }
        root.removeAllViews();
        // Makes the first onPageFinished reload once before running any post-load steps.
        bootPhase = true;   // 首轮加载+注入后自动 reload 一次
        // Background matches the brand so no white frame shows before paint.
        web = new WebView(this); web.setBackgroundColor(BRAND_INK);
        // Full size.
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(-1, -1);
        // First child, drawn under everything else.
        root.addView(web, wlp);
        // 顶部加载条
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
        // 3 dp bar pinned to the top edge.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, dp(3)); blp.gravity = Gravity.TOP;
        // Accent tint for the progress.
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        // Drawn over the WebView.
        root.addView(bar, blp);

        // Settings for the new WebView.
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are required: the inject script writes sessionStorage and the
        // bridge is called from JS.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        // Wide viewport with overview fit, and zoom disabled.
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setSupportZoom(false);
        // Zoom controls off; mixed content is allowed in compatibility mode.
        s.setBuiltInZoomControls(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Media may autoplay without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends the subclass tag to the default user agent.
        s.setUserAgentString(s.getUserAgentString() + " " + uaTag());
        // Cookies on globally.
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies allowed for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Page scripts reach ShellBridge.postMessage under this global name.
        web.addJavascriptInterface(new ShellBridge(), "LannodorBridge");

        // Progress drives the top bar.
        web.setWebChromeClient(new WebChromeClient() {
            // Called with percentages from 0 to 100.
            @Override public void onProgressChanged(WebView v, int p) {
                // The bar hides at 100 and shows again when a new load starts.
                if (bar != null) { bar.setProgress(p); bar.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE); }
            }
        });
        // Routes navigation and runs the post-load steps.
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView load and lets handleUrl act instead.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return handleUrl(r.getUrl()); }
            // Older callback signature, routed the same way.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return handleUrl(Uri.parse(u)); }
            // Injects as early as possible so page scripts can see the account keys.
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                // Logs each page start under a debug tag.
                android.util.Log.i("LANNODOR_DBG", "start=" + u); super.onPageStarted(v, u, f);
                // Consumes forceInject if it is set.
                String js = settleInjectScript();
                // Evaluated without a result callback.
                if (js != null && !js.isEmpty()) v.evaluateJavascript(js, null);
            }
            // Post-load work; the first call after showWeb only reloads.
            @Override public void onPageFinished(WebView v, String u) {
                // Default handling first.
                super.onPageFinished(v, u);
                // Runs the inject script again on the loaded document; by now forceInject has
                // usually been consumed, so this is the guarded form.
                String js = settleInjectScript();
                // Evaluated without a callback.
                if (js != null && !js.isEmpty()) v.evaluateJavascript(js, null);
                // Boot pass: reloads after 60 ms and returns, so sync, splash, scroll and anchor
                // work happen only on the reloaded page.
                if (bootPhase) { bootPhase = false; v.postDelayed(new Runnable() { public void run() { if (web != null) web.reload(); } }, 60); return; }
                // Reads the account back from the page when signed in.
                syncAccountFromPage();
                // Normal path for hiding the splash.
                hideSplash();
                // Scroll restore runs once per cancel or login.
                if (restoreScrollY > 0) {
                    // Cleared before scheduling, so later loads do not scroll again.
                    final int sy = restoreScrollY; restoreScrollY = 0;
                    // The 260 ms delay gives the page time to lay out before scrolling.
                    v.postDelayed(new Runnable() { public void run() {
                        // Skipped if the screen has changed meanwhile.
                        if (web == null) return;
                        // The value is already in CSS pixels from captureWebState.
                        web.evaluateJavascript("(function(){try{window.scrollTo(0," + sy + ");}catch(e){}})()", null);
                    } }, 260);
                }
                // A nav anchor takes priority over the initial one; it is used up by this load.
                String anchor = pendingAnchor; pendingAnchor = "";
                // The initial anchor is tried only while none has been applied yet.
                if ((anchor == null || anchor.isEmpty()) && !initialAnchorDone) {
                    // Subclass default anchor.
                    anchor = initialAnchor();
                    // Marks it done only when non-empty, so an empty default is asked for again on
                    // later loads.
                    if (anchor != null && !anchor.isEmpty()) initialAnchorDone = true;
                }
                // Scrolls the current WebView to the chosen anchor.
                if (anchor != null && !anchor.isEmpty()) scrollToAnchor(web, anchor);
            }
            // Network errors show a toast.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures show it; failing subresources are ignored.
                if (r != null && r.isForMainFrame())
                    Toast.makeText(WebShellActivity.this, "网络异常，请检查网络后重进", Toast.LENGTH_SHORT).show();
            }
        });
        // A null or empty URL falls back to the default page.
        web.loadUrl(url == null || url.isEmpty() ? SITE + sitePath() : url);

        // 二级导航：给网页底部留出导航条空间，避免导航条盖住页面底部内容
        if (navEnabled()) {
            // Bottom padding of 54 dp keeps page content clear of the drawer bar.
            web.setPadding(0, 0, 0, dp(PullDrawer.INSET_DP)); web.setClipToPadding(true);
            // The drawer reaches back into the activity only through these host methods.
            drawer = new PullDrawer(this, root, web, new PullDrawer.Host() {
                // Subclass nav list.
                @Override public List<PullDrawer.Item> drawerItems() { return navItems(); }
                // Account JSON for the bar.
                @Override public String accountSnapshot() { return accountSnapshotJson(); }
                // Qualified call to the activity's own probe, since the host defines a method with
                // the same name.
                @Override public String accountProbeScript() { return WebShellActivity.this.accountProbeScript(); }
                // Same qualification for the sync callback.
                @Override public void onAccountSynced(JSONObject r) { WebShellActivity.this.onAccountSynced(r); }
                // Nav taps go through openNavItem.
                @Override public void onNavigate(PullDrawer.Item it) { openNavItem(it); }
                // Opens the site root outside the app.
                @Override public void onOpenWeb() {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/"))); } catch (Exception ignored) {}
                }
                // Logout from the drawer.
                @Override public void onLogout() { logout(); }
                // Delegates to the subclass.
                @Override public boolean isSignedIn() { return signedIn(); }
                // Goes through showAuth, so the page state is captured first.
                @Override public void onLogin() { showAuth(null); }
            });
            // Attached only after the WebView is in root.
            drawer.attach();
        }

        // 启动页盖在 WebView 之上，hideSplash 时淡出
        splash = buildSplash();
        // Added last, so it covers the WebView and the progress bar.
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        // 兜底：最迟 onPageFinished 会收掉；这里只防页面永远不触发完成回调
        ui.postDelayed(new Runnable() { public void run() { hideSplash(); } }, 9000);
    }

    /** 首屏加载页（防白屏）：logo(splash_logo) + 文案 + 短笔画，文案做呼吸动画。 */
    protected View buildSplash() {
        // Full-screen brand background with a centred column: logo, caption and a short stroke.
        FrameLayout s = new FrameLayout(this); s.setBackgroundColor(BRAND_INK);
        // Vertical column.
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // Children centred horizontally.
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Logo holder.
        ImageView logo = new ImageView(this);
        // The drawable is looked up by name, so an app without it gets 0 and an empty ImageView.
        int logoId = getResources().getIdentifier("splash_logo", "drawable", getPackageName());
        // Only set when the resource exists.
        if (logoId != 0) logo.setImageResource(logoId);
        // Square of 104 dp.
        int r = dp(104);
        // Logo uses that square.
        col.addView(logo, new LinearLayout.LayoutParams(r, r));
        // Caption under the logo.
        TextView tip = new TextView(this); tip.setText("正在打开希林");
        // Cream, tracked, centred text.
        tip.setTextColor(BRAND_CREAM); tip.setTextSize(14); tip.setLetterSpacing(0.16f); tip.setGravity(Gravity.CENTER);
        // Gap above the caption.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2); tlp.topMargin = dp(20);
        // Caption added to the column.
        col.addView(tip, tlp);
        // 文字下方倾斜的短笔画，连成一组
        View calli = new View(this);
        // Accent fill with slight rounding.
        GradientDrawable cg = new GradientDrawable(); cg.setColor(ACCENT); cg.setCornerRadius(dp(1));
        // Slight tilt of -2.5 degrees.
        calli.setBackground(cg); calli.setRotation(-2.5f);
        // 44 × 2 dp.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(44), dp(2));
        // Gap under the caption.
        clp.topMargin = dp(10);
        // Added last in the column.
        col.addView(calli, clp);
        // Column centred in the frame.
        FrameLayout.LayoutParams clp2 = new FrameLayout.LayoutParams(-2, -2); clp2.gravity = Gravity.CENTER;
        // Column added to the splash frame.
        s.addView(col, clp2);
        // Fades between full and 0.42 alpha over 950 ms.
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.42f); pulse.setDuration(950);
        // Reverses and repeats until the view is removed.
        pulse.setRepeatMode(Animation.REVERSE); pulse.setRepeatCount(Animation.INFINITE);
        // Only the caption pulses.
        tip.startAnimation(pulse);   // 文字呼吸
        // Returned for showWeb to add on top.
        return s;
    }

    /**
     * Safe to call more than once: page finish and the 9 s fallback both call it.
     */
    protected void hideSplash() {
        // Already hidden or never shown.
        if (splash == null) return;
        // Clears the field before animating, so a second call returns at once.
        final View s = splash; splash = null;
        // 260 ms fade; fillAfter keeps it transparent until it is removed.
        AlphaAnimation out = new AlphaAnimation(1f, 0f); out.setDuration(260); out.setFillAfter(true);
        // Removal waits for the fade to end.
        out.setAnimationListener(new Animation.AnimationListener() {
            // No start action.
            public void onAnimationStart(Animation a) {}
            // No repeat action.
            public void onAnimationRepeat(Animation a) {}
            // Removes the exact view that was faded, even if a newer splash now exists.
            public void onAnimationEnd(Animation a) { if (root != null) root.removeView(s); }
        });
        // Starts the fade-out.
        s.startAnimation(out);
    }

    /* ================== 子类必须实现的差异配置 ================== */

    /** 登录页标识占位（编号 or 邮箱） */
    protected String loginIdHint() { return "账号编号（6 位或 8 位）"; }
    /**
     * Error shown when the ID is empty on the classic form or when requesting a code.
     */
    protected String loginIdEmptyText() { return "请输入账号编号"; }
    /** true=登录框按邮箱输入；false=编号 */
    protected boolean loginIdIsEmail() { return false; }
    /** 发送验证码（邮箱模式用）。由子类实现对应口径的发码。 */
    protected void doSendCode(String loginId, AuthCallback cb) { cb.onFailure("当前客户端不支持邮箱验证码"); }
    /** 验证码登录（邮箱模式用） */
    protected void doLoginByCode(String loginId, String code, AuthCallback cb) { cb.onFailure("当前客户端不支持验证码登录"); }

    /** 执行登录。loginId：账号标识；password：密码；code：若刚收到二级码可带上。 */
    protected abstract void doAuth(String loginId, String password, String code, AuthCallback cb);
    /** 当前是否处于登录态。 */
    protected abstract boolean signedIn();
    /** 要灌进网页 sessionStorage 的键值脚本。 */
    protected abstract String injectScript();
    /** 附加到网页 UA 的标记 */
    protected abstract String uaTag();
    /** 默认进入的页路径 */
    protected abstract String sitePath();

    /* ================== 子类可覆盖：二级导航 ================== */

    /** 是否启用下拉二级导航（默认关闭） */
    protected boolean navEnabled() { return false; }
    /** 该端的二级导航项表。子类 override 返回本端页面列表；基类默认空（不显示页面项）。 */
    protected List<PullDrawer.Item> navItems() { return new ArrayList<PullDrawer.Item>(); }
    /** 当前登录账号 JSON（供导航条显示）。子类提供。 */
    protected String accountSnapshotJson() { return ""; }
    /** 账户探测脚本。无则返回空串。 */
    protected String accountProbeScript() { return ""; }
    /** 账号同步：读回账号信息后的回调。由子类补差异。 */
    protected void onAccountSynced(JSONObject resp) {}
    /** 点击导航项：基类负责「在当前页 -> 平滑滚动到锚点；不在 -> 由网页跳转后再滚」。 */
    protected void openNavItem(PullDrawer.Item item) {
        // Ignored while no WebView is shown.
        if (item == null || web == null) return;
        // Null path treated as empty.
        String path = item.path == null ? "" : item.path;
        // Null anchor treated as empty.
        String anchor = item.anchor == null ? "" : item.anchor;
        // Current path, or empty if unknown.
        String now = currentPath();
        // An empty item path counts as the current page.
        if (!path.isEmpty() && !samePath(now, path)) {
            // 不在该页 -> 加载目标页，加载完成后由 onPageFinished 的 pendingAnchor 机制滚过去
            pendingAnchor = anchor;
            // Loads the target page within SITE.
            web.loadUrl(SITE + path);
        } else {
            // 已在该页 -> 直接平滑滚动到锚点
            if (!anchor.isEmpty()) scrollToAnchor(web, anchor);
        }
    }
    /** 初次进站（未走 pendingAnchor 跳转）时定位的锚点，默认空=保持顶部。 */
    protected String initialAnchor() { return ""; }
    /** 当前页路径（去 host）。 */
    private String currentPath() {
        // Any parse failure yields an empty path.
        try {
            // Empty when there is no WebView.
            String u = web == null ? "" : web.getUrl();
            // Null or empty URL gives an empty path.
            if (u == null || u.isEmpty()) return "";
            // Parsed to extract the path.
            Uri uri = Uri.parse(u);
            // May be null.
            String p = uri.getPath();
            // Null becomes empty.
            return p == null ? "" : p;
        } catch (Exception ignored) { return ""; }
    }
    /** 按归一后的路径比较是否同页（去查询/锚点、尾 /、.htm(l)）。 */
    private boolean samePath(String a, String b) {
        // Empty normalised paths never match, so an unknown current path always triggers a load.
        String na = normPath(a), nb = normPath(b);
        // Compared only after both sides are normalised.
        return !na.isEmpty() && na.equals(nb);
    }
    /**
     * Examples: "/docs/guide.html?x=1#top" becomes "/docs/guide", "/a//" becomes "/a", and "/"
     * stays "/".
     */
    private String normPath(String p) {
        // Null becomes empty.
        if (p == null) return "";
        // Surrounding whitespace removed.
        String s = p.trim();
        // Query string dropped.
        int q = s.indexOf('?'); if (q >= 0) s = s.substring(0, q);
        // Fragment dropped.
        int h = s.indexOf('#'); if (h >= 0) s = s.substring(0, h);
        while (s.endsWith("/") && s.length() > 1) s = s.substring(0, s.length() - 1);
        // Drops a trailing .htm or .html in any letter case.
        s = s.replaceAll("(?i)\\.html?$", "");
        // Result is the normalised path.
        return s;
    }
    /** 在 WebView 内按 id 平滑滚到元素（重试至渲染就绪）。
        脚本回报 "hidden"（重试后经 LannodorBridge 的 anchor-hidden）时提示重新登录。 */
    protected void scrollToAnchor(WebView target, String anchor) {
        // Null target or empty anchor does nothing.
        if (target == null || anchor == null || anchor.isEmpty()) return;
        // 88 CSS px offset keeps the element below any fixed header.
        final String js = buildScrollScript(anchor, 88);
        // The first attempt waits 80 ms; further retries happen inside the script.
        target.postDelayed(new Runnable() { public void run() {
            // Uses the current web field, which may differ from target if the screen changed.
            if (web == null) return;
            // The result callback reads the script's return value.
            web.evaluateJavascript(js, new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    // Quotes are stripped from the returned JSON string before comparing.
                    String v = value == null ? "" : value.replace("\"", "");
                    if ("hidden".equals(v)) {
                        Toast.makeText(WebShellActivity.this, "该功能需管理员登录态，请重新登录", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } }, 80);
    }
    /**
     * The anchor id is escaped as a JS string by Net.jsString before insertion.
     */
    private String buildScrollScript(String id, int offset) {
        // Polls up to 60 times at 80 ms (about 4.8 s) for a visible element, then scrolls to its
        // top plus the current offset minus off. For example a top of 300 with a pageYOffset of
        // 1000 and off 88 gives 1212. It falls back to an instant scroll and outlines the element
        // for 1.2 s. An element still hidden after the retries is reported through
        // LannodorBridge as anchor-hidden, since the script itself has returned ok by then.
        return "(function(){"
            + "var id=" + Net.jsString(id) + ";"
            + "var off=" + offset + ";"
            + "var n=0;"
            + "function run(){"
            + "var el=document.getElementById(id);"
            + "if(!el){if(n++<60){setTimeout(run,80);return;}return;}"
            + "var st=window.getComputedStyle(el);"
            + "if(st.display==='none'||el.offsetParent===null){if(n++<60){setTimeout(run,80);return;}"
            + "try{LannodorBridge.postMessage('{\"lannodor\":\"anchor-hidden\"}');}catch(e){}return 'hidden';}"
            + "var y=window.pageYOffset||document.documentElement.scrollTop||0;"
            + "var t=el.getBoundingClientRect().top+y-off;"
            + "if(t<0)t=0;"
            + "try{window.scrollTo({top:t,behavior:'smooth'});}catch(e){window.scrollTo(0,t);}"
            + "try{el.style.outline='2px solid rgba(59,130,246,.9)';el.style.outlineOffset='6px';setTimeout(function(){el.style.outline='';el.style.outlineOffset='';},1200);}catch(e){}"
            + "}run();return 'ok';})()";
    }

    /** 本路径是否算网页首页/登录页（根路径或 index/account/guest）。 */
    private boolean isWebLoginPath(String path) {
        // Null path counts as root; the comparison ignores case.
        String p = path == null ? "/" : path.toLowerCase();
        // An empty path or "/" counts as the home page.
        if (p.isEmpty() || "/".equals(p)) return true;
        // Last path segment, for example "guest.html" from "/a/guest.html".
        String seg = p.substring(p.lastIndexOf('/') + 1);
        // Strips from the first dot, but only if the dot is not the first character.
        int dot = seg.indexOf('.'); if (dot > 0) seg = seg.substring(0, dot);
        // "/index.html", "/Account.htm" and "/guest" all return true.
        return "index".equals(seg) || "account".equals(seg) || "guest".equals(seg);
    }

    /** 是否为网页账号中心/登录入口（account 或 login）。 */
    private boolean isWebAccountPath(String path) {
        // Null becomes "/", whose last segment is empty and never matches.
        String p = path == null ? "/" : path.toLowerCase();
        // Last segment only, so "/user/login.php" is checked as "login.php".
        String seg = p.substring(p.lastIndexOf('/') + 1);
        // Extension removed as above.
        int dot = seg.indexOf('.'); if (dot > 0) seg = seg.substring(0, dot);
        // Matches account or login only.
        return "account".equals(seg) || "login".equals(seg);
    }

    /**
     * Returns true when the app handles the link itself and false to let the WebView load it.
     */
    private boolean handleUrl(Uri u) {
        // Logs every intercepted URL under a debug tag.
        android.util.Log.i("LANNODOR_DBG", "handleUrl=" + u.toString());
        // A null host, as in some custom schemes, becomes empty and is treated as external.
        String host = u.getHost() == null ? "" : u.getHost();
        // Any other host, subdomains included, is external.
        if (!host.equals("shell.example")) {
            // 站外链接：系统浏览器打开
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {} return true;
        }
        // 同源：账号/登录入口转原生登录页，首页/登录页回到默认页
        String p = u.getPath() == null ? "/" : u.getPath();
        // Checked before the home-page test, so an account page opens native auth even though
        // isWebLoginPath also matches "account".
        if (isWebAccountPath(p)) { showAuth(null); return true; }
        // Root, index and guest paths reload the default page instead of showing the web home.
        if (isWebLoginPath(p)) { if (web != null) web.loadUrl(SITE + sitePath()); return true; }
        // 其余同源网页内跳转正常放行，不破坏网页体验
        return false;
    }

    /* ================== Bridge：网页内点按钮主动开登录 ================== */

    private class ShellBridge {
        /**
         * Called from page JavaScript on a WebView thread that is not the main thread, so the UI
         * work is posted with runOnUiThread.
         */
        @JavascriptInterface public void postMessage(String json) {
            // Null or empty messages are dropped.
            if (json == null || json.length() == 0) return;
            // Action name from the message.
            String action;
            // Malformed JSON is dropped without an error.
            try { action = new JSONObject(json).optString("lannodor", ""); } catch (Exception e) { return; }
            // Only these two actions are recognised. The scroll script sends anchor-hidden from a
            // retry, after its own result has already gone back as ok.
            if ("open-login".equals(action))
                runOnUiThread(new Runnable() { public void run() { showAuth(null); } });
            else if ("anchor-hidden".equals(action))
                runOnUiThread(new Runnable() { public void run() { Toast.makeText(WebShellActivity.this, "该功能需管理员登录态，请重新登录", Toast.LENGTH_SHORT).show(); } });
        }
    }

    /* ================== 返回键 + 退出登录 ================== */

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key order: close drawer, cancel auth, go back in the page history, leave login
        // pages, then two-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer closes first.
            if (drawer != null && drawer.isOpen()) { drawer.close(); return true; }
            // On an auth screen, back restores the captured page.
            if (authScreenShowing) { cancelAuth(); return true; }
            // Page history comes before any exit.
            if (web != null && web.canGoBack()) { web.goBack(); return true; }
            // Current URL, or empty.
            String cur = "";
            // Read defensively, since the WebView may be torn down.
            try { if (web != null && web.getUrl() != null) cur = web.getUrl(); } catch (Exception ignored) {}
            // Plain substring checks on the full URL, so a query containing "/login" also matches.
            if (cur.contains("account.html") || cur.contains("/login") || cur.contains("/register")) {
                // 登录/注册页：先回默认页，不急着退出
                if (web != null) web.loadUrl(SITE + sitePath());
                // Consumes the key instead of exiting.
                return true;
            }
            // 其余页面：按两次退出
            long now = System.currentTimeMillis();
            // A second press within 2000 ms finishes the activity; otherwise the time is stored
            // and a hint is shown.
            if (now - lastBackAt < 2000) finish();
            else { lastBackAt = now; Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show(); }
            // The back key is always consumed here, so the system never handles it.
            return true;
        }
        // Other keys use the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /** 退出登录：清本地凭据、网页缓存/历史/表单与 Cookie，原地刷新为游客态。 */
    protected void logout() {
        // Empty default when there is no WebView.
        String keepUrl = "";
        // Captured before clearing so the same page reloads as a guest.
        try { if (web != null) keepUrl = web.getUrl(); } catch (Exception ignored) {}
        // Wipes stored credentials before reloading, so signedIn() should report false for the new
        // page.
        store.clearAll();
        if (web != null) {
            // Clears the cache including disk files, plus history and form data.
            web.clearCache(true); web.clearHistory(); web.clearFormData();
            // Cookies are shared by all WebViews.
            CookieManager cm = CookieManager.getInstance();
            // Removes all cookies without a callback; flush writes the change to storage.
            cm.removeAllCookies(null); cm.flush();
        }
        // Set before showWeb so the first page start clears the cached account keys.
        forceInject = true;   // 登出后原地刷新：强制清掉 sessionStorage 里的账号缓存
        // No scroll restore after logout.
        restoreScrollY = 0;
        // An empty keepUrl falls back to the default page.
        showWeb(keepUrl);
        // Confirmation toast.
        Toast.makeText(this, "已退出登录，继续以游客身份浏览", Toast.LENGTH_SHORT).show();
    }

    /**
     * Cleans up in reverse: WebView first, then the pool.
     */
    @Override protected void onDestroy() {
        // Removing before destroy() matches the teardown used by the screen switches.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        // Interrupts any tasks still running in the pool, then finishes destruction.
        pool.shutdownNow(); super.onDestroy();
    }

}
