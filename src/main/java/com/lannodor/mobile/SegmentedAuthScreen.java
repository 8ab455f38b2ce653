/*
 * Builds a native Android login and registration screen as a vertical LinearLayout with a header,
 * a card holding a three-tab bar over a stack of three overlapping panes, and a footer. Tapping a
 * tab calls select, which clears focus, asks PaneStack to reveal the matching pane with a height
 * tween and fade-in, and asks TabBar to slide its highlight thumb. Each button checks its input
 * locally and then hands the request to Host with a callback. Every callback re-posts to the
 * main-thread Handler before touching views. Registration is a three-step wizard inside one pane
 * whose steps share state through one-element arrays, and it ends by switching back to the
 * password tab with the email prefilled.
 */
package com.lannodor.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 原生登录/注册页:胶囊滑块式三态切换 + 平滑高度换片。
 *
 * <ul>
 *   <li>卡片内一枚金色胶囊作为滑块滑到被选中的标签,滑动途中横向轻微拉伸后恢复。</li>
 *   <li>三个面板互相隐藏、同位重叠;切换时容器高度从当前平滑补间到新高度,
 *       新面板做 淡入 + 上移 进入动画。</li>
 * </ul>
 *
 * <p>本类只负责界面表现,不持有业务逻辑:密码登录 / 邮箱验证码登录 /
 * 注册 的实际请求通过 {@link Host} 回调交给宿主执行。
 */
public class SegmentedAuthScreen extends LinearLayout {

    /** 宿主需要提供的操作(登录/注册请求)与外部联动(打开重置页/吐 Toast)。 */
    public interface Host {
        /**
         * Callers in this class wrap every callback result in ui.post, so none of its view updates
         * depend on the thread the Host calls back on. The code argument is "" unless the
         * verification-code row of the password pane is showing.
         */
        void authWithPassword(String email, String password, String code, WebShellActivity.AuthCallback cb);
        void authWithCode(String email, String code, WebShellActivity.AuthCallback cb);
        void sendLoginCode(String email, WebShellActivity.AuthCallback cb);
        void registerSendCode(String email, WebShellActivity.AuthCallback cb);
        /**
         * A successful start answers through RegCallback.onToken; the register pane keeps that
         * token and passes it to registerFinish.
         */
        void registerStart(String email, String code, WebShellActivity.RegCallback cb);
        void registerFinish(String regToken, String password, WebShellActivity.AuthCallback cb);
        /** 注册向导第三步保存名称。 */
        void setName(String name, WebShellActivity.AuthCallback cb);
        /** 登录成功后由宿主接手。 */
        void onLoginSuccess(String toastMsg);
        /** 打开重置密码页。 */
        void onOpenReset();
        /**
         * Receives the trimmed email after a successful login, or the registered email from
         * backToPassword, which may be empty.
         */
        void rememberLoginId(String id);
        void toast(String msg);
    }

    /** 登录页配色。 */
    public static class Look {
        /**
         * ARGB colors read by the view factories: err colors error text and field error state, sub
         * colors hints and neutral messages, and gold tints the thumb, pills, code buttons and
         * links.
         */
        public int bg, card, gold, goldLight, text, sub, line, err;
    }

    /**
     * Shared easing for the thumb slide, the thumb stretch and both pane-height tweens. Both
     * control points sit at y = 1, so motion covers most of the distance early and settles slowly.
     */
    private static final PathInterpolator FLUID = new PathInterpolator(0.22f, 1.00f, 0.36f, 1.00f);

    /**
     * These indices address panes, TabBar.tabs and the icon type of AuthIconView (0 lock, 1
     * envelope, anything else the person with a plus).
     */
    private static final int TAB_PASSWORD = 0;
    private static final int TAB_CODE = 1;
    private static final int TAB_REGISTER = 2;

    // ---- 输入 ----
    private final Host host;
    private final Look look;
    private final Context ctx;
    private final String initialMessage;
    /**
     * Not final: a registration that reaches step 3 and backToPassword both overwrite it with the
     * registered email.
     */
    private String presetEmail = "";

    // ---- 面板控件 ----
    private final LinearLayout[] panes = new LinearLayout[3];
    /**
     * Assigned while build runs; select checks tabBar for null before moving the thumb.
     */
    private TabBar tabBar;
    private PaneStack stack;
    private FloatInputLayout pwdEmail, pwdCode, codeEmail, regEmail;
    /**
     * Starts GONE and is shown only when authWithPassword answers onNeedCode. The submit handler
     * reads its visibility to decide whether a code is sent.
     */
    private LinearLayout pwdCodeRow;
    private TextView pwdMsg, pwdSubmit;

    // ---- 状态 ----
    private int selected = -1;
    /**
     * Main-looper Handler used to bring every Host callback back to the UI thread and to run the
     * resend countdown.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public SegmentedAuthScreen(Context context, Host host, Look look, String brand, String subtitle,
                               String presetEmail, String initialMessage) {
        // Fields are assigned before build because buildPasswordPane reads presetEmail and
        // initialMessage while it creates views.
        super(context);
        this.ctx = context;
        this.host = host;
        this.look = look;
        // Null inputs are normalized to "" so later isEmpty checks never meet null. A null or
        // empty brand falls back to "Lannodor".
        this.presetEmail = presetEmail == null ? "" : presetEmail;
        this.initialMessage = initialMessage == null ? "" : initialMessage;
        build(brand == null || brand.isEmpty() ? "Lannodor" : brand, subtitle == null ? "" : subtitle);
    }

    // ---------------------------------------------------------------- 构建

    private void build(String brand, String subtitle) {
        setOrientation(VERTICAL);
        setBackgroundColor(look.bg);
        setPadding(dp(22), dp(48), dp(22), dp(30));

        TextView brandView = new TextView(ctx);
        brandView.setText(brand);
        brandView.setTextColor(look.text);
        brandView.setTextSize(30);
        brandView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brandView.setLetterSpacing(0.1f);
        // -2 and -1 are the WRAP_CONTENT and MATCH_PARENT constants, used as raw values
        // throughout.
        addView(brandView, new LayoutParams(-2, -2));

        View divider = new View(ctx);
        GradientDrawable line = new GradientDrawable();
        line.setColor(look.gold);
        line.setCornerRadius(dp(2));
        divider.setBackground(line);
        // Math.max keeps the rule at least one pixel tall at very low density.
        LayoutParams dvp = new LayoutParams(dp(34), Math.max(1, dp(2)));
        dvp.topMargin = dp(14);
        addView(divider, dvp);

        TextView sub = new TextView(ctx);
        sub.setText(subtitle);
        sub.setTextColor(look.sub);
        sub.setTextSize(13);
        sub.setLineSpacing(dp(4), 1.15f);
        LayoutParams sp = new LayoutParams(-1, -2);
        sp.topMargin = dp(12);
        sp.bottomMargin = dp(22);
        addView(sub, sp);

        addView(buildCard(), new LayoutParams(-1, -2));

        TextView foot = new TextView(ctx);
        foot.setText("登录一次后，站内所有页面无需重复登录");
        foot.setTextColor(withAlpha(look.text, 0.34f));
        foot.setTextSize(12);
        LayoutParams fp = new LayoutParams(-1, -2);
        fp.topMargin = dp(20);
        addView(foot, fp);

        // Posted rather than called directly, so it runs after construction returns. If the tabs
        // have no width yet, moveThumb only records the index and TabBar.onLayout places the thumb
        // later. selected starts at -1, so this first call always passes the duplicate check.
        post(new Runnable() { @Override public void run() { select(TAB_PASSWORD, false); } });
    }

    private LinearLayout buildCard() {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(look.card);
        bg.setCornerRadius(dp(20));
        bg.setStroke(Math.max(1, dp(1)), look.line);
        card.setBackground(bg);
        card.setPadding(dp(18), dp(16), dp(18), dp(20));

        tabBar = new TabBar(ctx);
        LinearLayout.LayoutParams tp = new LayoutParams(-1, -2);
        tp.bottomMargin = dp(18);
        card.addView(tabBar, tp);

        stack = new PaneStack(ctx);
        card.addView(stack, new LayoutParams(-1, -2));

        panes[TAB_PASSWORD] = buildPasswordPane();
        panes[TAB_CODE] = buildCodePane();
        panes[TAB_REGISTER] = buildRegisterPane();
        // Every pane starts GONE inside the FrameLayout, so the panes overlap in one slot and
        // stack.show decides which single one is visible.
        for (int i = 0; i < panes.length; i++) {
            panes[i].setVisibility(View.GONE);
            stack.addView(panes[i], new FrameLayout.LayoutParams(-1, -2));
        }
        return card;
    }

    // ---------------------------------------------------------------- 切换

    private void select(int index, boolean animate) {
        // Out-of-range indices are ignored. Re-selecting the pane that is already visible is a
        // no-op, so repeated taps on the active tab do not restart animations.
        if (index < 0 || index >= panes.length) return;
        if (index == selected && panes[index].getVisibility() == View.VISIBLE) return;
        // Focus is dropped before the switch so the keyboard closes before the focused field's
        // pane is set to GONE.
        dropFocus();
        selected = index;
        stack.show(panes[index], animate);
        if (tabBar != null) tabBar.moveThumb(index, animate);
    }

    /** 切换前清除焦点并收起键盘。 */
    private void dropFocus() {
        // findFocus searches only this view's subtree. When nothing there holds focus, there is no
        // keyboard to hide.
        View focused = findFocus();
        if (focused == null) return;
        focused.clearFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    // ---------------------------------------------------------------- 三态面板

    private LinearLayout buildPasswordPane() {
        LinearLayout pane = column();
        pwdEmail = field("邮箱", false, true);
        if (!presetEmail.isEmpty()) pwdEmail.edit().setText(presetEmail);
        addField(pane, pwdEmail);

        final FloatInputLayout pwd = field("密码（至少 6 位）", true, false);
        pwd.addTrailing("显示", new View.OnClickListener() {
            // Starts false, matching the password input type that field() applied, so the first
            // tap reveals the text.
            private boolean shown;
            @Override public void onClick(View v) {
                shown = !shown;
                EditText e = pwd.edit();
                // The caret position is saved before the input type changes and restored
                // afterwards. It is clamped to the text length so setSelection always gets an
                // in-range index.
                int sel = e.getSelectionStart();
                e.setInputType(shown ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                e.setSelection(Math.min(sel, e.getText().length()));
                ((TextView) v).setText(shown ? "隐藏" : "显示");
                pwd.refresh();
            }
        });
        addField(pane, pwd);

        TextView hint = hint("开启了二级验证的账号，登录时还需输入邮箱验证码");
        LayoutParams hp = new LayoutParams(-1, -2);
        hp.topMargin = dp(2); hp.bottomMargin = dp(12);
        pane.addView(hint, hp);

        // A horizontal row of the code field and its send button. It stays hidden until the server
        // asks for a second-step code.
        pwdCodeRow = new LinearLayout(ctx);
        pwdCodeRow.setOrientation(HORIZONTAL);
        pwdCodeRow.setGravity(Gravity.CENTER_VERTICAL);
        pwdCodeRow.setVisibility(View.GONE);
        pwdCode = field("邮箱验证码", false, false);
        pwdCode.edit().setInputType(InputType.TYPE_CLASS_NUMBER);
        // Width 0 with weight 1 lets the field take all width the button leaves, minus an 8dp gap.
        LayoutParams cp = new LayoutParams(0, -2, 1);
        cp.rightMargin = dp(8);
        pwdCodeRow.addView(pwdCode, cp);
        TextView codeBtn = codeButton("获取验证码");
        // The button gets a fixed 44dp height so it lines up with the field beside it.
        LayoutParams cb = new LayoutParams(-2, dp(44));
        pwdCodeRow.addView(codeBtn, cb);
        LayoutParams rp = new LayoutParams(-1, -2);
        rp.bottomMargin = dp(12);
        pane.addView(pwdCodeRow, rp);

        pwdSubmit = pill("登录", true);
        LayoutParams sp = new LayoutParams(-1, -2);
        sp.topMargin = dp(6);
        pane.addView(pwdSubmit, sp);

        // Seeded with initialMessage; message() leaves it INVISIBLE when that text is empty.
        pwdMsg = message(initialMessage);
        LayoutParams mp = new LayoutParams(-1, -2);
        mp.topMargin = dp(8);
        pane.addView(pwdMsg, mp);

        TextView reset = link("忘记密码？用邮箱验证码重置");
        LayoutParams kp = new LayoutParams(-2, -2);
        kp.topMargin = dp(4); kp.gravity = Gravity.CENTER_HORIZONTAL;
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.onOpenReset(); }
        });
        pane.addView(reset, kp);

        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The email is read and trimmed at click time, so edits made after building are
                // honoured. isReg false routes the request to sendLoginCode.
                String email = pwdEmail.edit().getText().toString().trim();
                requestCode(email, codeBtn, pwdMsg, false);
            }
        });

        pwdSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String email = pwdEmail.edit().getText().toString().trim();
                String pass = pwd.edit().getText().toString();
                // Whether a code is part of this login depends only on whether the code row is
                // currently visible.
                boolean needCode = pwdCodeRow.getVisibility() == View.VISIBLE;
                String code = needCode ? pwdCode.edit().getText().toString().trim() : "";

                // Checks run in order: email, then password or code, then code length. Each
                // failure shows a message, focuses the field and returns before any request.
                if (email.isEmpty()) { setMsg(pwdMsg, "请输入邮箱", true); pwdEmail.setError(true); pwdEmail.edit().requestFocus(); return; }
                // An empty password is accepted only when the code row is visible and holds a
                // 6-character code; that case becomes a code-only login through submitByCode. For
                // example, password "" with code "123456" calls authWithCode.
                if (pass.isEmpty()) {
                    // 密码留空 → 提交验证码登录
                    if (needCode && code.length() == 6) { submitByCode(email, code, pwdMsg, pwdSubmit); return; }
                    // With the code row visible and the code empty, the user is asked for the
                    // code; in every other remaining case they are asked for the password.
                    setMsg(pwdMsg, needCode && code.isEmpty() ? "请输入邮箱验证码" : "请输入密码", true);
                    if (needCode) { pwdCode.setError(true); pwdCode.edit().requestFocus(); }
                    else { pwd.setError(true); pwd.edit().requestFocus(); }
                    return;
                }
                // With a password present the code is optional: "" passes and is sent as "", but
                // any other length than 6 stops the submit. For example, "12345" is rejected.
                if (needCode && !code.isEmpty() && code.length() != 6) {
                    setMsg(pwdMsg, "请输入 6 位邮箱验证码", true); pwdCode.edit().requestFocus(); return;
                }
                // setBusy stores the original button label in its tag so the "not busy" call can
                // restore it.
                setBusy(pwdSubmit, true, "登录中…");
                setMsg(pwdMsg, "正在连接 site.example …", false);
                host.authWithPassword(email, pass, code, new WebShellActivity.AuthCallback() {
                    @Override public void onSuccess(final String toast) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(pwdSubmit, false, "");
                            // The login id is remembered before the host takes over the screen on
                            // success.
                            host.rememberLoginId(email);
                            host.onLoginSuccess(toast);
                        }});
                    }
                    @Override public void onFailure(final String msg) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(pwdSubmit, false, "");
                            setMsg(pwdMsg, msg, true);
                        }});
                    }
                    @Override public void onNeedCode(final String maskedEmail) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(pwdSubmit, false, "");
                            // The row is revealed only once. resizeToContent then animates the
                            // pane to its taller height instead of letting it jump.
                            if (pwdCodeRow.getVisibility() != View.VISIBLE) {
                                pwdCodeRow.setVisibility(View.VISIBLE);
                                if (stack != null) stack.resizeToContent();
                            }
                            pwdCode.edit().requestFocus();
                            // An empty or null masked email selects the generic "two-step enabled"
                            // message; otherwise the message names where the code was sent.
                            setMsg(pwdMsg, maskedEmail == null || maskedEmail.isEmpty()
                                    ? "该账号已开启二级验证，请输入邮箱验证码"
                                    : "验证码已发送至 " + maskedEmail + "，10 分钟内有效", false);
                        }});
                    }
                });
            }
        });
        return pane;
    }

    private LinearLayout buildCodePane() {
        LinearLayout pane = column();
        TextView hint = hint("输入账号绑定的邮箱，收到 6 位验证码即可登录，全程不需要密码");
        LayoutParams hp = new LayoutParams(-1, -2);
        hp.bottomMargin = dp(14);
        pane.addView(hint, hp);

        // Uses the same presetEmail prefill as the password pane, so both login tabs start with
        // the same address.
        codeEmail = field("邮箱", false, true);
        if (!presetEmail.isEmpty()) codeEmail.edit().setText(presetEmail);
        addField(pane, codeEmail);

        final FloatInputLayout code = field("邮箱验证码", false, false);
        code.edit().setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams cp = new LayoutParams(0, -2, 1);
        cp.rightMargin = dp(8);
        row.addView(code, cp);
        final TextView codeBtn = codeButton("获取验证码");
        row.addView(codeBtn, new LayoutParams(-2, dp(44)));
        LayoutParams rp = new LayoutParams(-1, -2);
        rp.bottomMargin = dp(14);
        pane.addView(row, rp);

        final TextView submit = pill("验证码登录", true);
        pane.addView(submit, new LayoutParams(-1, -2));

        final TextView msg = message("");
        LayoutParams mp = new LayoutParams(-1, -2);
        mp.topMargin = dp(8);
        pane.addView(msg, mp);

        TextView foot = hint("还没有账号？切到「注册」，用邮箱验证码开通，同样不需要密码。");
        LayoutParams fp = new LayoutParams(-1, -2);
        fp.topMargin = dp(8);
        pane.addView(foot, fp);

        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestCode(codeEmail.edit().getText().toString().trim(), codeBtn, msg, false);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String email = codeEmail.edit().getText().toString().trim();
                String c = code.edit().getText().toString().trim();
                if (email.isEmpty()) { setMsg(msg, "请输入邮箱", true); codeEmail.setError(true); codeEmail.edit().requestFocus(); return; }
                // Only the length is checked here; the number input type set above limits the
                // keyboard but not pasted text.
                if (c.length() != 6) { setMsg(msg, "请输入 6 位邮箱验证码", true); code.setError(true); code.edit().requestFocus(); return; }
                // Shares submitByCode with the password pane, passing this pane's own message view
                // and button.
                submitByCode(email, c, msg, submit);
            }
        });
        return pane;
    }

    private LinearLayout buildRegisterPane() {
        // Holds the three wizard steps stacked vertically; only one step is visible at a time.
        // Each change of step calls stack.resizeToContent so the card height follows.
        final LinearLayout pane = column();
        // step1: email + code
        final LinearLayout step1 = column();
        TextView s1Hint = hint("先验证邮箱，验证码正确后才能设定密码");
        LayoutParams hp = new LayoutParams(-1, -2);
        hp.bottomMargin = dp(14);
        step1.addView(s1Hint, hp);

        regEmail = field("邮箱", false, true);
        if (!presetEmail.isEmpty()) regEmail.edit().setText(presetEmail);
        addField(step1, regEmail);

        final FloatInputLayout regCode = field("邮箱验证码", false, false);
        regCode.edit().setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams cp = new LayoutParams(0, -2, 1);
        cp.rightMargin = dp(8);
        row.addView(regCode, cp);
        final TextView regSend = codeButton("获取验证码");
        row.addView(regSend, new LayoutParams(-2, dp(44)));
        LayoutParams rp = new LayoutParams(-1, -2);
        rp.bottomMargin = dp(14);
        step1.addView(row, rp);

        final TextView regNext = pill("下一步", true);
        step1.addView(regNext, new LayoutParams(-1, -2));

        final TextView regMsg = message("");
        LayoutParams mp = new LayoutParams(-1, -2);
        mp.topMargin = dp(8);
        step1.addView(regMsg, mp);
        pane.addView(step1, new LayoutParams(-1, -2));

        // step2: password + confirm
        final LinearLayout step2 = column();
        // Steps 2 and 3 start GONE, so a fresh register tab always opens on email verification.
        step2.setVisibility(View.GONE);
        final TextView s2Hint = hint("邮箱已验证通过，请设定登录密码");
        LayoutParams s2h = new LayoutParams(-1, -2);
        s2h.bottomMargin = dp(14);
        step2.addView(s2Hint, s2h);

        final FloatInputLayout pwd1 = field("密码（至少 6 位）", true, false);
        addField(step2, pwd1);
        final FloatInputLayout pwd2 = field("确认密码", true, false);
        addField(step2, pwd2);
        final TextView finish = pill("完成注册", true);
        step2.addView(finish, new LayoutParams(-1, -2));
        final TextView msg2 = message("");
        LayoutParams m2 = new LayoutParams(-1, -2);
        m2.topMargin = dp(8);
        step2.addView(msg2, m2);
        final TextView back = link("返回上一步，重新验证邮箱");
        LayoutParams bp = new LayoutParams(-2, -2);
        bp.topMargin = dp(4); bp.gravity = Gravity.CENTER_HORIZONTAL;
        step2.addView(back, bp);
        pane.addView(step2, new LayoutParams(-1, -2));

        // step3: set display name
        final LinearLayout step3 = column();
        step3.setVisibility(View.GONE);
        final TextView s3Hint = hint("账号已创建，给自己起个名称（可与其他用户重复）");
        LayoutParams s3h = new LayoutParams(-1, -2);
        s3h.bottomMargin = dp(14);
        step3.addView(s3Hint, s3h);

        final FloatInputLayout name = field("名称（最多 20 字，可跳过）", false, false);
        name.edit().setSingleLine(true);
        // LengthFilter caps typed or pasted input at 20 characters.
        name.edit().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        addField(step3, name);

        final TextView saveName = pill("保存名称", true);
        step3.addView(saveName, new LayoutParams(-1, -2));

        final TextView msg3 = message("");
        LayoutParams m3 = new LayoutParams(-1, -2);
        m3.topMargin = dp(8);
        step3.addView(msg3, m3);

        final TextView skip = link("暂不设置，稍后在「我的」里设置");
        LayoutParams sk = new LayoutParams(-2, -2);
        sk.topMargin = dp(4); sk.gravity = Gravity.CENTER_HORIZONTAL;
        step3.addView(skip, sk);
        pane.addView(step3, new LayoutParams(-1, -2));

        // One-element arrays let the anonymous listeners share mutable state across steps. token
        // holds the registration token, and an empty token means there is no usable session.
        // regMail holds the email that passed step 1.
        final String[] token = {""};
        final String[] regMail = {""};
        final String[] doneMsg = {""};

        regSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // isReg true routes this request to registerSendCode instead of the login code
                // endpoint.
                requestCode(regEmail.edit().getText().toString().trim(), regSend, regMsg, true);
            }
        });

        regNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String email = regEmail.edit().getText().toString().trim();
                final String c = regCode.edit().getText().toString().trim();
                if (email.isEmpty()) { setMsg(regMsg, "请输入邮箱", true); regEmail.setError(true); regEmail.edit().requestFocus(); return; }
                if (c.length() != 6) { setMsg(regMsg, "请输入 6 位邮箱验证码", true); regCode.setError(true); regCode.edit().requestFocus(); return; }
                setBusy(regNext, true, "验证中…");
                setMsg(regMsg, "正在校验验证码…", false);
                // On success the wizard moves to step 2; on failure it stays on step 1 with the
                // server message.
                host.registerStart(email, c, new WebShellActivity.RegCallback() {
                    @Override public void onToken(final String regToken, final String maskedEmail) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(regNext, false, "");
                            token[0] = regToken;
                            // The email that was verified is stored here, so later edits to the
                            // email field do not change which address is prefilled after
                            // registration.
                            regMail[0] = email;
                            // Shows the masked email when the server gave one, or else the address
                            // the user typed.
                            s2Hint.setText("邮箱已验证通过：" + (maskedEmail == null || maskedEmail.isEmpty() ? email : maskedEmail));
                            step1.setVisibility(View.GONE);
                            step2.setVisibility(View.VISIBLE);
                            if (stack != null) stack.resizeToContent();
                            pwd1.edit().requestFocus();
                            setMsg(msg2, "", false);
                        }});
                    }
                    @Override public void onFailure(final String msg) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(regNext, false, "");
                            setMsg(regMsg, msg, true);
                        }});
                    }
                });
            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String p1 = pwd1.edit().getText().toString();
                String p2 = pwd2.edit().getText().toString();
                // Local password checks come first: at least 6 characters, then both entries must
                // be equal. For example, "abc12" fails on length before the match is tested.
                if (p1.length() < 6) { setMsg(msg2, "密码至少需要 6 位", true); return; }
                if (!p1.equals(p2)) { setMsg(msg2, "两次输入的密码不一致", true); return; }
                // Without a token, registerFinish is never called; the wizard goes back to step 1
                // with an error asking for a new code. This happens, for example, when onToken
                // delivered an empty token.
                if (token[0].isEmpty()) {
                    step1.setVisibility(View.VISIBLE);
                    step2.setVisibility(View.GONE);
                    if (stack != null) stack.resizeToContent();
                    setMsg(regMsg, "注册会话已失效，请重新获取验证码", true);
                    return;
                }
                setBusy(finish, true, "注册中…");
                setMsg(msg2, "正在创建账号…", false);
                host.registerFinish(token[0], p1, new WebShellActivity.AuthCallback() {
                    @Override public void onSuccess(final String toast) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(finish, false, "");
                            // The token is cleared once used, and presetEmail takes the verified
                            // email for the step 3 hint and later prefill.
                            token[0] = "";
                            doneMsg[0] = toast;
                            presetEmail = regMail[0];
                            s3Hint.setText("账号已创建：" + presetEmail + "，给自己起个名称（可跳过）");
                            step2.setVisibility(View.GONE);
                            step3.setVisibility(View.VISIBLE);
                            if (stack != null) stack.resizeToContent();
                            name.edit().requestFocus();
                            setMsg(msg3, "名称可与他人的重复，也可先跳过，稍后在「我的」里设置", false);
                        }});
                    }
                    @Override public void onFailure(final String msg) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(finish, false, "");
                            setMsg(msg2, msg, true);
                        }});
                    }
                    // Registration completion does not ask for a second code, so this callback is
                    // left empty.
                    @Override public void onNeedCode(String maskedEmail) {}
                });
            }
        });

        // Going back keeps the token and the typed passwords. A new successful step 1 overwrites
        // token[0] with a fresh one.
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                step2.setVisibility(View.GONE);
                step1.setVisibility(View.VISIBLE);
                if (stack != null) stack.resizeToContent();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            // Skipping still finishes registration: it returns to password login with regMail
            // prefilled and a note that the name can be set later.
            @Override public void onClick(View v) { backToPassword(regMail[0], "注册成功，已跳过设置名称，稍后可在「我的」里设置"); }
        });

        saveName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String n = name.edit().getText().toString().trim();
                if (n.isEmpty()) { setMsg(msg3, "请输入名称，或点下方「暂不设置」", true); name.edit().requestFocus(); return; }
                if (n.length() > 20) { setMsg(msg3, "名称最多 20 个字符", true); return; }
                setBusy(saveName, true, "保存中…");
                setMsg(msg3, "正在保存名称…", false);
                host.setName(n, new WebShellActivity.AuthCallback() {
                    @Override public void onSuccess(final String toast) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(saveName, false, "");
                            // n is effectively final, so the success message can quote the saved
                            // name.
                            backToPassword(regMail[0], "注册成功，名称已设为「" + n + "」");
                        }});
                    }
                    @Override public void onFailure(final String msg) {
                        ui.post(new Runnable() { @Override public void run() {
                            setBusy(saveName, false, "");
                            setMsg(msg3, msg, true);
                        }});
                    }
                    @Override public void onNeedCode(String maskedEmail) {}
                });
            }
        });
        return pane;
    }

    /** 注册完成 → 切回密码登录,预填邮箱。 */
    private void backToPassword(String email, String toast) {
        // A null email becomes "". The login email fields are overwritten only when the email is
        // non-empty, so an empty value leaves whatever they already hold.
        presetEmail = email == null ? "" : email;
        if (pwdEmail != null && !presetEmail.isEmpty()) {
            pwdEmail.edit().setText(presetEmail);
            pwdEmail.refresh();
        }
        if (codeEmail != null && !presetEmail.isEmpty()) {
            codeEmail.edit().setText(presetEmail);
            codeEmail.refresh();
        }
        // rememberLoginId is called even when the email is empty.
        host.rememberLoginId(presetEmail);
        host.toast(toast);
        select(TAB_PASSWORD, true);
        // The message is set after select so it appears in the password pane that is now visible.
        setMsg(pwdMsg, toast, false);
    }

    // ---------------------------------------------------------------- 网络动作

    private void submitByCode(final String email, final String code, final TextView msg, final TextView btn) {
        // Disables whichever button started the request and shows progress in that pane's message
        // view; both are restored on failure.
        setBusy(btn, true, "登录中…");
        setMsg(msg, "正在验证验证码…", false);
        host.authWithCode(email, code, new WebShellActivity.AuthCallback() {
            @Override public void onSuccess(final String toast) {
                ui.post(new Runnable() { @Override public void run() {
                    setBusy(btn, false, "");
                    host.rememberLoginId(email);
                    host.onLoginSuccess(toast);
                }});
            }
            @Override public void onFailure(final String m) {
                ui.post(new Runnable() { @Override public void run() {
                    setBusy(btn, false, "");
                    setMsg(msg, m, true);
                }});
            }
            @Override public void onNeedCode(String maskedEmail) {}
        });
    }

    /**
     * An empty email shows an error and returns before the button is touched. Otherwise the button
     * is disabled at once so repeated taps cannot send more requests.
     */
    private void requestCode(final String email, final TextView btn, final TextView msg, final boolean isReg) {
        if (email.isEmpty()) { setMsg(msg, "请输入邮箱", true); return; }
        btn.setEnabled(false); btn.setAlpha(0.6f); btn.setText("发送中…");
        setMsg(msg, "正在发送验证码…", false);
        WebShellActivity.AuthCallback cb = new WebShellActivity.AuthCallback() {
            // On success the button stays disabled and the countdown takes over re-enabling it.
            @Override public void onSuccess(final String toast) {
                ui.post(new Runnable() { @Override public void run() {
                    setMsg(msg, toast, false);
                    startCountdown(btn);
                }});
            }
            @Override public void onFailure(final String m) {
                ui.post(new Runnable() { @Override public void run() {
                    // On failure the button is restored to its fixed "get code" label; setBusy is
                    // not used here, so no tag is involved.
                    btn.setEnabled(true); btn.setAlpha(1f); btn.setText("获取验证码");
                    setMsg(msg, m, true);
                }});
            }
            @Override public void onNeedCode(String maskedEmail) {}
        };
        if (isReg) host.registerSendCode(email, cb); else host.sendLoginCode(email, cb);
    }

    /**
     * Each call has its own counter. The first tick fires after 1 s and shows 59s; the 60th tick
     * brings the count to 0, restores the button and stops re-posting, about 60 s in all.
     */
    private void startCountdown(final TextView btn) {
        // 取码成功后进入 60s 倒计时,到 0 还原按钮。
        final int[] left = {60};
        btn.setEnabled(false); btn.setAlpha(0.6f); btn.setText("重新获取 60s");
        final Runnable tick = new Runnable() {
            @Override public void run() {
                left[0]--;
                if (left[0] <= 0) {
                    btn.setEnabled(true); btn.setAlpha(1f); btn.setText("获取验证码");
                    return;
                }
                btn.setText("重新获取 " + left[0] + "s");
                // The tick re-posts itself each second until the counter reaches zero.
                ui.postDelayed(this, 1000);
            }
        };
        ui.postDelayed(tick, 1000);
    }

    /**
     * The label is saved in the tag only when the tag is empty, so the first label is kept across
     * repeated busy calls. For example, "登录" is saved, "登录中…" is shown, and the release call
     * restores "登录". On release the text argument is ignored.
     */
    private void setBusy(TextView btn, boolean busy, String text) {
        if (btn == null) return;
        if (busy) {
            if (btn.getTag() == null) btn.setTag(btn.getText().toString());
            btn.setEnabled(false); btn.setAlpha(0.6f); btn.setText(text);
        } else {
            btn.setEnabled(true); btn.setAlpha(1f);
            Object tag = btn.getTag();
            if (tag instanceof CharSequence) btn.setText((CharSequence) tag);
        }
    }

    // ---------------------------------------------------------------- 控件工厂

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(VERTICAL);
        return c;
    }

    /**
     * password takes precedence over email. When both are false, the EditText keeps whatever input
     * type FloatInputLayout gave it.
     */
    private FloatInputLayout field(String label, boolean password, boolean email) {
        FloatInputLayout f = new FloatInputLayout(ctx, inputBg(), look.text, look.sub, look.gold);
        f.setLabel(label);
        f.setErrorColor(look.err);
        EditText e = f.edit();
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (email) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return f;
    }

    private void addField(LinearLayout parent, FloatInputLayout f) {
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = dp(12);
        parent.addView(f, lp);
    }

    private TextView hint(String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(look.sub);
        t.setTextSize(12);
        t.setLineSpacing(dp(3), 1.2f);
        return t;
    }

    /**
     * An empty message is INVISIBLE rather than GONE, so its 18dp minimum height stays reserved
     * and showing a message does not change the pane height.
     */
    private TextView message(String text) {
        TextView t = new TextView(ctx);
        t.setTextSize(13);
        t.setTextColor(look.err);
        t.setSingleLine(false);
        t.setMinHeight(dp(18));
        t.setText(text == null ? "" : text);
        t.setVisibility(text == null || text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        return t;
    }

    /**
     * Errors use look.err and progress or info text uses look.sub; null or empty text hides the
     * view but keeps its space.
     */
    private void setMsg(TextView t, String text, boolean err) {
        if (t == null) return;
        t.setTextColor(err ? look.err : look.sub);
        t.setText(text == null ? "" : text);
        t.setVisibility(text == null || text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Primary pills show look.text on a stronger gold tint; secondary ones show gold text on a
     * faint tint.
     */
    private TextView pill(String text, boolean primary) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(14);
        t.setTextColor(primary ? look.text : look.gold);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setFocusable(true);
        t.setPadding(dp(18), dp(12), dp(18), dp(12));
        t.setLetterSpacing(0.06f);
        t.setBackground(pillBackground(primary));
        return t;
    }

    private TextView codeButton(String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(look.gold);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setFocusable(true);
        t.setSingleLine(true);
        t.setPadding(dp(14), 0, dp(14), 0);
        t.setBackground(pillBackground(false));
        return t;
    }

    private TextView link(String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(look.gold);
        t.setClickable(true);
        t.setFocusable(true);
        t.setPadding(dp(6), dp(10), dp(6), dp(10));
        return t;
    }

    private StateListDrawable pillBackground(final boolean primary) {
        StateListDrawable s = new StateListDrawable();
        // Pressed must be added first because a StateListDrawable uses the first matching state;
        // the empty state array matches every state.
        s.addState(new int[]{android.R.attr.state_pressed}, pillDrawable(primary, true));
        s.addState(new int[]{}, pillDrawable(primary, false));
        return s;
    }

    private GradientDrawable pillDrawable(boolean primary, boolean pressed) {
        GradientDrawable g = new GradientDrawable();
        // A 999dp radius is far more than half of any button height, which gives fully rounded
        // ends.
        g.setCornerRadius(dp(999));
        if (primary) {
            g.setColor(withAlpha(look.gold, pressed ? 0.34f : 0.18f));
            g.setStroke(Math.max(1, dp(1)), withAlpha(look.gold, 0.55f));
        } else {
            g.setColor(withAlpha(look.gold, pressed ? 0.14f : 0.06f));
            g.setStroke(Math.max(1, dp(1)), withAlpha(look.gold, pressed ? 0.45f : 0.28f));
        }
        return g;
    }

    private int inputBg() {
        // Input background is the card color moved 6% toward opaque white.
        return blend(look.card, 0xFFFFFFFF, 0.06f);
    }

    /**
     * Each RGB channel is interpolated linearly from c to o by a, and the result is always opaque.
     * For example, c = 0xFF101010, o = white and a = 0.06 give 16 + 239 × 0.06 = 30.34, which
     * rounds to 30, so the result is 0xFF1E1E1E.
     */
    private static int blend(int c, int o, float a) {
        int cr = (c >> 16) & 0xFF, cg = (c >> 8) & 0xFF, cb = c & 0xFF;
        int or = (o >> 16) & 0xFF, og = (o >> 8) & 0xFF, ob = o & 0xFF;
        int r = Math.round(cr + (or - cr) * a);
        int g = Math.round(cg + (og - cg) * a);
        int b = Math.round(cb + (ob - cb) * a);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * alpha is clamped to [0, 1] and replaces the color's alpha byte. For example, 0.18 × 255 =
     * 45.9, which rounds to 46, so the alpha byte becomes 0x2E.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * The int version rounds to whole pixels, for example 22dp at density 2.75 is 60.5, which
     * rounds to 61. The float version keeps the fraction.
     */
    private int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    // ---------------------------------------------------------------- 标签条(胶囊滑块)

    private final class TabBar extends FrameLayout {
        /**
         * Three tabs sit over a shared thumb; current is the index whose tab the thumb should
         * cover, or -1 before the first select.
         */
        private final Tab[] tabs = new Tab[3];
        private final View thumb;
        private final LinearLayout row;
        private int current = -1;

        TabBar(Context c) {
            super(c);
            // Clipping is turned off so the thumb's horizontal stretch can draw past its bounds.
            setClipChildren(false); setClipToPadding(false);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(withAlpha(0xFF000000, 0.22f));
            bg.setCornerRadius(dp(14));
            bg.setStroke(Math.max(1, dp(1)), look.line);
            setBackground(bg);
            setPadding(dp(4), dp(4), dp(4), dp(4));

            thumb = new View(c);
            GradientDrawable tg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{withAlpha(look.gold, 0.34f), withAlpha(look.gold, 0.17f)});
            tg.setCornerRadius(dp(11));
            tg.setStroke(Math.max(1, dp(1)), withAlpha(look.gold, 0.50f));
            thumb.setBackground(tg);
            // The thumb is added first so the FrameLayout draws it beneath the tab row. Its 0×0
            // layout params never give it a size; moveThumb and reflowThumb set its bounds
            // directly with layout().
            addView(thumb, new LayoutParams(0, 0));

            row = new LinearLayout(c);
            row.setOrientation(HORIZONTAL);
            addView(row, new LayoutParams(-1, -2));

            String[] labels = {"密码登录", "验证码登录", "注册"};
            for (int i = 0; i < 3; i++) {
                final int idx = i;
                Tab tab = new Tab(c, idx, labels[i]);
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { select(idx, true); }
                });
                // Width 0 with weight 1 gives the three tabs equal widths across the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1);
                row.addView(tab, lp);
                tabs[i] = tab;
            }
        }

        /**
         * super.onLayout lays the thumb out again at 0×0 from its params, so its position over the
         * current tab must be restored after every layout pass.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            reflowThumb();
        }

        private void reflowThumb() {
            if (current < 0) return;
            Tab tab = tabs[current];
            if (tab == null || tab.getWidth() == 0) return;
            // The tab's left edge is relative to the row, so the row's own offset inside the
            // padded bar is added to get bar coordinates.
            int x = row.getLeft() + tab.getLeft();
            int y = row.getTop() + tab.getTop();
            thumb.layout(x, y, x + tab.getWidth(), y + tab.getHeight());
        }

        void moveThumb(int index, boolean animate) {
            if (index < 0 || index >= tabs.length) return;
            // Only the chosen tab gets gold bold text and a gold icon; the others revert to
            // look.sub, measured or not.
            for (int i = 0; i < tabs.length; i++) tabs[i].setOn(i == index);
            Tab tab = tabs[index];
            // Before the tabs are measured, only the thumb's index is recorded; the next onLayout
            // positions the thumb through reflowThumb.
            if (tab == null || tab.getWidth() == 0) { current = index; return; }
            // The old left edge is read before the thumb is moved. The thumb is then laid out at
            // its destination and offset back by translationX, which animates to 0. For example,
            // prev 10 and x 200 start the slide at -190.
            int prev = thumb.getLeft();
            int x = row.getLeft() + tab.getLeft();
            int y = row.getTop() + tab.getTop();
            current = index;
            thumb.layout(x, y, x + tab.getWidth(), y + tab.getHeight());
            if (animate) {
                // 滑块从原位置平滑滑到新标签。
                thumb.animate().cancel();
                thumb.setTranslationX(prev - x);
                thumb.animate().translationX(0).setDuration(420).setInterpolator(FLUID).start();
                // 滑动途中横向轻微拉伸,结束时恢复。
                final ValueAnimator squash = ValueAnimator.ofFloat(0f, 1f);
                squash.setDuration(420);
                squash.setInterpolator(FLUID);
                squash.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator a) {
                        float v = (Float) a.getAnimatedValue();
                        // sin(v·π) is 0 at both ends and 1 at v = 0.5, so the width peaks at 1.12×
                        // mid-slide and returns to 1× at the end.
                        float s = 1f + 0.12f * (float) Math.sin(v * Math.PI);
                        thumb.setScaleX(s);
                    }
                });
                squash.addListener(new AnimatorListenerAdapter() {
                    // Forces an exact scale of 1 when the animator ends, including after a cancel.
                    @Override public void onAnimationEnd(Animator animation) { thumb.setScaleX(1f); }
                });
                squash.start();
            } else {
                // Without animation, any running slide is cancelled and offset and scale are
                // reset, so the thumb sits exactly on its laid-out bounds.
                thumb.animate().cancel();
                thumb.setTranslationX(0);
                thumb.setScaleX(1f);
            }
        }
    }

    private final class Tab extends LinearLayout {
        private final AuthIconView icon;
        private final TextView label;

        Tab(Context c, int type, String text) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
            // The tab index doubles as the icon type, which selects the shape AuthIconView draws.
            icon = new AuthIconView(c, type, look.sub);
            addView(icon, new LinearLayout.LayoutParams(dp(15), dp(15)));
            label = new TextView(c);
            label.setText(text);
            label.setTextSize(13);
            label.setTextColor(look.sub);
            label.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = dp(6);
            addView(label, lp);
        }

        void setOn(boolean on) {
            label.setTextColor(on ? look.gold : look.sub);
            label.setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
            icon.setIconColor(on ? look.gold : look.sub);
        }
    }

    // ---------------------------------------------------------------- 换片容器(高度补间)

    private final class PaneStack extends FrameLayout {
        /**
         * The pane currently made visible by show; resizeToContent measures this one.
         */
        private View active;

        PaneStack(Context c) {
            super(c);
            setClipChildren(false);
        }

        void show(View next, boolean animate) {
            if (next == active || next == null) return;
            // The height is captured before other panes are hidden, so the tween starts from what
            // is on screen now.
            int fromH = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != next) child.setVisibility(View.GONE);
            }
            next.setVisibility(View.VISIBLE);
            active = next;
            // Without animation, or before the stack has a height (first show), the pane appears
            // at once and the stack returns to WRAP_CONTENT.
            if (!animate || fromH <= 0) {
                next.setAlpha(1f);
                next.setTranslationY(0);
                setStackHeight(LayoutParams.WRAP_CONTENT);
                return;
            }
            // 进入面板:淡入 + 轻微上移。
            next.setAlpha(0f);
            next.setTranslationY(dp(10));
            // 高度平滑补间到目标。
            final int target = measurePane(next);
            if (target <= 0) {
                next.setAlpha(1f); next.setTranslationY(0);
                setStackHeight(LayoutParams.WRAP_CONTENT);
                return;
            }
            ValueAnimator va = ValueAnimator.ofInt(fromH, target);
            va.setDuration(400);
            va.setInterpolator(FLUID);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    setStackHeight((Integer) a.getAnimatedValue());
                }
            });
            // Once the tween ends, the height goes back to WRAP_CONTENT so later content changes
            // size the stack naturally.
            va.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    setStackHeight(LayoutParams.WRAP_CONTENT);
                }
            });
            va.start();
            // A 60 ms delay plus 340 ms makes the fade finish together with the 400 ms height
            // tween.
            next.animate().alpha(1f).translationY(0).setStartDelay(60)
                    .setDuration(340).setInterpolator(FLUID).start();
        }

        /** 当前面板内容变化后,高度平滑补间到新的内容高度。 */
        void resizeToContent() {
            // Called right after a visibility change inside the active pane, while getHeight still
            // reports the old height. It does nothing before layout or when the height is
            // unchanged; WRAP_CONTENT then covers the change.
            if (active == null) return;
            int from = getHeight();
            int to = measurePane(active);
            if (from <= 0 || to <= 0 || from == to) return;
            ValueAnimator va = ValueAnimator.ofInt(from, to);
            va.setDuration(320);
            va.setInterpolator(FLUID);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    setStackHeight((Integer) a.getAnimatedValue());
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    setStackHeight(LayoutParams.WRAP_CONTENT);
                }
            });
            va.start();
        }

        private int measurePane(View pane) {
            int paneWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // When the stack has no width yet, the screen width minus 80dp stands in: 22 + 22 from
            // the screen padding plus 18 + 18 from the card padding.
            if (paneWidth <= 0) paneWidth = getResources().getDisplayMetrics().widthPixels - dp(80);
            if (paneWidth <= 0) return 0;
            // Exact width with unspecified height yields the pane's natural full height.
            pane.measure(View.MeasureSpec.makeMeasureSpec(paneWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return pane.getMeasuredHeight();
        }

        private void setStackHeight(int h) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp == null) return;
            // Skipping an equal height avoids a layout request on every animation frame that does
            // not change anything. A null LayoutParams means the stack is not attached yet.
            if (lp.height == h) return;
            lp.height = h;
            setLayoutParams(lp);
            requestLayout();
        }
    }

    // ---------------------------------------------------------------- 登录/注册页小图标

    private static final class AuthIconView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int type;
        private int color;

        AuthIconView(Context c, int type, int color) {
            super(c);
            this.type = type;
            this.color = color;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * invalidate makes the next draw use the new color, as when TabBar highlights or releases
         * a tab.
         */
        void setIconColor(int c) { this.color = c; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // For example, a 15dp view at density 2 is 30 px, so s = 1.25 and the centering offset
            // is 0; a non-square view centers the grid on the longer side.
            float s = Math.min(w, h) / 24f;
            canvas.save();
            canvas.translate((w - 24 * s) / 2f, (h - 24 * s) / 2f);
            canvas.scale(s, s);
            p.setColor(color);
            // The 1.7 stroke width is in grid units and scales with the canvas, and the style is
            // reset to STROKE for each draw.
            p.setStrokeWidth(1.7f);
            p.setStyle(Paint.Style.STROKE);
            RectF rect = new RectF();
            if (type == TAB_PASSWORD) {
                // 密码登录:锁头
                rect.set(4.2f, 10.4f, 19.8f, 20.2f);
                canvas.drawRoundRect(rect, 2.6f, 2.6f, p);
                rect.set(8.2f, 4.1f, 15.8f, 11.7f);
                canvas.drawArc(rect, 180, 180, false, p);
                // The keyhole dot is the only filled shape, so the style returns to STROKE right
                // after it.
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12f, 15.4f, 1.15f, p);
                p.setStyle(Paint.Style.STROKE);
            } else if (type == TAB_CODE) {
                // 验证码登录:信封
                rect.set(3.4f, 6.6f, 20.6f, 17.8f);
                canvas.drawRoundRect(rect, 2.4f, 2.4f, p);
                Path flap = new Path();
                flap.moveTo(4.9f, 8f);
                flap.lineTo(12f, 13.1f);
                flap.lineTo(19.1f, 8f);
                canvas.drawPath(flap, p);
            } else {
                // 注册:人物轮廓 + 加号
                canvas.drawCircle(9.6f, 8.6f, 3.4f, p);
                rect.set(3.7f, 13.3f, 15.5f, 25.1f);
                canvas.drawArc(rect, 0, 180, false, p);
                canvas.drawLine(18.4f, 9.5f, 18.4f, 13.9f, p);
                canvas.drawLine(16.2f, 11.7f, 20.6f, 11.7f, p);
            }
            canvas.restore();
        }
    }
}
