/*
 * Builds a pull-up drawer over a WebView inside a FrameLayout root, made of three layers: a bottom
 * handle bar, a dimming scrim, and a panel listing host-supplied items plus open-web and sign-in
 * actions. attach() must run first, because it builds the layers and sets panelH, and open() and
 * close() do nothing until it has. While a finger moves, the touch listeners on the handle bar and
 * the panel's grip set the panel's translationY and the scrim's alpha directly. On release they
 * hand off to open() or close(), which animate through animateTo(). When an open animation
 * finishes, refreshAccount() runs. It evaluates the host's probe script in the WebView or falls
 * back to the host's cached snapshot, and bindAccount() writes the result into the profile texts
 * and the handle label.
 */
package com.lannodor.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/** PullDrawer 将上拉抽屉的构建、手势、动画和账号绑定收敛为独立模块。 */
public class PullDrawer {
    /**
     * Callbacks into the owning screen. drawerItems() and isSignedIn() are read only while the
     * panel is built, so changes to them show up only after the next attach().
     */
    public interface Host {
        List<Item> drawerItems();
        boolean isSignedIn();
        String accountSnapshot();
        String accountProbeScript();
        void onAccountSynced(JSONObject account);
        void onNavigate(Item item);
        void onOpenWeb();
        void onLogin();
        void onLogout();
    }

    /**
     * One navigation row. A null path or anchor becomes an empty string, while icon, label and sub
     * stay as given: buildRow shows a bullet for a null icon and omits the subtitle line when sub
     * is null or empty.
     */
    public static class Item {
        public final String icon, label, sub, path, anchor;
        public Item(String icon, String label, String sub, String path) { this(icon, label, sub, path, ""); }
        public Item(String icon, String label, String sub, String path, String anchor) {
            this.icon = icon;
            this.label = label;
            this.sub = sub;
            this.path = path == null ? "" : path;
            this.anchor = anchor == null ? "" : anchor;
        }
    }

    /**
     * ARGB colours with full alpha, shared by the panel, the rows and the account texts.
     */
    private static final int CARD = 0xFF141A21, CARD2 = 0xFF1B232C, LINE = 0xFF242E39;
    private static final int TEXT = 0xFFE8EEF5, SUB = 0xFF8A97A6, DANGER = 0xFFF87171, ACCENT = 0xFF3B82F6;
    public static final int INSET_DP = 54;

    private final Activity act;
    private final FrameLayout root;
    private final WebView web;
    private final Host host;
    /**
     * Becomes true only when an open animation ends. An ended close animation, detach(), or
     * close() on a hidden panel sets it back to false.
     */
    private boolean opened = false;
    /**
     * Guards open() and close() so they never touch views that attach() has not created.
     */
    private boolean built = false;
    /** The latest open or close animation; an older one is cancelled and its end ignored. */
    private ValueAnimator animator;
    private View scrim;
    private LinearLayout panel, handleBar;
    private TextView tvName, tvSync, tvId, tvHandleName, tvAvatar;
    /**
     * Panel height in pixels, which is also the translationY that places the panel fully off
     * screen below its bottom-anchored slot.
     */
    private int panelH;
    private WebView boundWeb;

    public PullDrawer(Activity act, FrameLayout root, WebView web, Host host) {
        this.act = act; this.root = root; this.web = web; this.host = host;
    }

    public boolean isOpen() { return opened; }
    /**
     * With no WebView nothing is built. Calling detach() first keeps repeated attaches from
     * stacking duplicate views. Example for panelH: a 2400 px tall screen at density 3 gives 0.64
     * × 2400 = 1536, and dp(470) = 1410, so panelH is 1410. The build order matters because the
     * FrameLayout draws later children over earlier ones: the scrim covers the handle bar and the
     * panel sits above both.
     */
    public void attach() {
        if (web == null) return;
        detach();
        panelH = Math.min(Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.64f), dp(470));
        buildHandleBar(); buildScrim(); buildPanel(); built = true; boundWeb = web;
    }
    /**
     * Clears the open flag even when nothing is built, then removes whichever of the three layers
     * exist and drops the references so attach() can rebuild them.
     */
    public void detach() {
        opened = false;
        if (!built) return;
        if (handleBar != null) root.removeView(handleBar); if (scrim != null) root.removeView(scrim); if (panel != null) root.removeView(panel);
        handleBar = null; scrim = null; panel = null; built = false; boundWeb = null;
    }

    /**
     * A 46dp rounded bar pinned to the root's bottom with side margins. Dragging it up opens the
     * drawer, and bindAccount later replaces its hint text with the account number.
     */
    private void buildHandleBar() {
        handleBar = new LinearLayout(act); handleBar.setOrientation(LinearLayout.VERTICAL); handleBar.setGravity(Gravity.CENTER);
        GradientDrawable glass = roundAll(0xF2141A21, dp(18)); glass.setStroke(dp(1), LINE); handleBar.setBackground(glass); handleBar.setPadding(dp(14), dp(7), dp(14), dp(7));
        View dot = new View(act); dot.setBackground(roundAll(0xFF39434F, dp(3))); LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(40), dp(4)); handleBar.addView(dot, dotLp);
        tvHandleName = new TextView(act); tvHandleName.setText("上拉查看菜单"); tvHandleName.setTextColor(SUB); tvHandleName.setTextSize(11); tvHandleName.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = dp(5); handleBar.addView(tvHandleName, tp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(46)); lp.gravity = Gravity.BOTTOM; lp.leftMargin = dp(16); lp.rightMargin = dp(16); lp.bottomMargin = dp(6); root.addView(handleBar, lp);
        bindDragOpen(handleBar);
    }

    /**
     * Starts hidden and fully transparent. showLayers() and the drag listeners raise its alpha,
     * and a tap on it closes the drawer.
     */
    private void buildScrim() {
        scrim = new View(act); scrim.setBackgroundColor(0xFF05080C); scrim.setAlpha(0); scrim.setVisibility(View.GONE); scrim.setOnClickListener(v -> close());
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }

    private void buildPanel() {
        panel = new LinearLayout(act); panel.setOrientation(LinearLayout.VERTICAL);
        // Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded.
        GradientDrawable bg = new GradientDrawable(); bg.setColor(CARD); float r = dp(22); bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0}); panel.setBackground(bg); panel.setElevation(dp(16));
        // The panel starts GONE and shifted down by panelH, which is the closed state that
        // animateTo restores after every close.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, panelH); lp.gravity = Gravity.BOTTOM; root.addView(panel, lp); panel.setTranslationY(panelH); panel.setVisibility(View.GONE);
        FrameLayout grip = new FrameLayout(act); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dp(28)); panel.addView(grip, gp);
        // The grip strip is the only area with the drag-to-close listener. Rows in the list below
        // do not react to drags.
        View knob = new View(act); knob.setBackground(roundAll(0xFF39434F, dp(3))); FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(dp(44), dp(5)); kp.gravity = Gravity.CENTER; grip.addView(knob, kp); bindDragClose(grip);
        LinearLayout profile = new LinearLayout(act); profile.setOrientation(LinearLayout.HORIZONTAL); profile.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pg = roundAll(CARD2, dp(18)); pg.setStroke(dp(1), LINE); profile.setBackground(pg); profile.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.setMargins(dp(16), dp(2), dp(16), dp(12)); panel.addView(profile, plp);

        tvAvatar = new TextView(act); tvAvatar.setGravity(Gravity.CENTER); tvAvatar.setTextSize(18); tvAvatar.setTextColor(Color.WHITE); tvAvatar.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable ag = new GradientDrawable(); ag.setShape(GradientDrawable.OVAL); ag.setColor(ACCENT); tvAvatar.setBackground(ag); tvAvatar.setText("C");
        profile.addView(tvAvatar, new LinearLayout.LayoutParams(dp(46), dp(46)));

        LinearLayout texts = new LinearLayout(act); texts.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(0, -2, 1); txp.leftMargin = dp(12); profile.addView(texts, txp);
        tvName = new TextView(act); tvName.setText("Lannodor 用户"); tvName.setTextColor(TEXT); tvName.setTextSize(15); tvName.setTypeface(Typeface.DEFAULT_BOLD); tvName.setSingleLine(true); texts.addView(tvName);
        tvId = new TextView(act); tvId.setText("编号 —"); tvId.setTextColor(SUB); tvId.setTextSize(12); tvId.setSingleLine(true); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2); ip.topMargin = dp(3); texts.addView(tvId, ip);
        // Tapping the sync line probes the web page again without reopening the drawer.
        tvSync = new TextView(act); tvSync.setText("点击同步网页端账号"); tvSync.setTextColor(0xFF6B7684); tvSync.setTextSize(11); tvSync.setSingleLine(true); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.topMargin = dp(3); tvSync.setOnClickListener(v -> refreshAccount()); texts.addView(tvSync, sp);

        // A height of 0 with weight 1 lets the scroll area take whatever height the grip and the
        // profile card leave inside panelH.
        ScrollView sv = new ScrollView(act); sv.setVerticalScrollBarEnabled(false); LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(-1, 0, 1); panel.addView(sv, svp);
        LinearLayout list = new LinearLayout(act); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // A null list still yields the divider and the two action rows.
        List<Item> items = host.drawerItems(); if (items != null) for (int i = 0; i < items.size(); i++) list.addView(buildRow(items.get(i)));
        list.addView(buildDivider()); list.addView(buildAction("在浏览器打开网页版", SUB, v -> { close(); host.onOpenWeb(); }));
        // signedIn is captured once, so both the label and the chosen callback stay fixed until
        // the drawer is rebuilt. A trailing 10dp spacer pads the end of the list.
        boolean signedIn = host.isSignedIn(); list.addView(buildAction(signedIn ? "退出登录" : "登录", signedIn ? DANGER : ACCENT, v -> { close(); if (signedIn) host.onLogout(); else host.onLogin(); })); list.addView(new View(act), new LinearLayout.LayoutParams(-1, dp(10)));
    }

    /**
     * Each row closes the drawer before passing its Item to the host. close() only starts the
     * animation, so the host's navigation runs while the panel is still sliding away.
     */
    private View buildRow(Item item) {
        LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(20), dp(11), dp(20), dp(11));
        TextView icon = new TextView(act); icon.setText(item.icon == null ? "•" : item.icon); icon.setTextSize(15); icon.setGravity(Gravity.CENTER); row.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(24)));
        LinearLayout texts = new LinearLayout(act); texts.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = dp(12); row.addView(texts, tp);
        TextView label = new TextView(act); label.setText(item.label); label.setTextColor(TEXT); label.setTextSize(14); texts.addView(label);
        if (item.sub != null && !item.sub.isEmpty()) { TextView sub = new TextView(act); sub.setText(item.sub); sub.setTextColor(SUB); sub.setTextSize(11); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.topMargin = dp(2); texts.addView(sub, sp); }
        TextView chev = new TextView(act); chev.setText("›"); chev.setTextColor(0xFF4A5663); chev.setTextSize(17); row.addView(chev);
        row.setOnClickListener(v -> { close(); host.onNavigate(item); }); return row;
    }

    /**
     * Math.max keeps the divider at least 1 px tall even where dp(1) rounds to 0.
     */
    private View buildDivider() { View d = new View(act); d.setBackgroundColor(LINE); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))); p.setMargins(dp(20), dp(8), dp(20), dp(6)); d.setLayoutParams(p); return d; }
    private View buildAction(String text, int color, View.OnClickListener click) { TextView tv = new TextView(act); tv.setText(text); tv.setTextColor(color); tv.setTextSize(13.5f); tv.setPadding(dp(20), dp(12), dp(20), dp(12)); tv.setOnClickListener(click); tv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return tv; }

    /**
     * Raw screen Y is used so that moving views do not shift the coordinates. Consuming
     * ACTION_DOWN is what makes the view receive the later move and up events.
     */
    private void bindDragOpen(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY; private long t0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: startY = e.getRawY(); t0 = System.currentTimeMillis(); return true;
                    // Only upward movement shows and drags the panel, which follows the finger
                    // from its closed offset. Example with panelH 1410: up = 470 gives ty = 940
                    // and scrim alpha 1 − 940/1410 ≈ 0.33.
                    case MotionEvent.ACTION_MOVE: float up = startY - e.getRawY(); if (up > 0) { showLayers(); float ty = Math.max(0, panelH - up); panel.setTranslationY(ty); scrim.setAlpha(clamp(1 - ty / panelH)); } return true;
                    // Speed is in px per ms, with the divisor held at 1 or more. A movement under
                    // 8dp counts as a tap and opens the drawer. Otherwise the drawer opens past
                    // 16% of panelH (about 226 px when panelH is 1410), or past 22dp at more than
                    // 0.35 px/ms. Any other release, including a downward swipe, closes it.
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: float diff = startY - e.getRawY(); float speed = diff / Math.max(1L, System.currentTimeMillis() - t0); if (Math.abs(diff) < dp(8)) open(); else if (diff > panelH * 0.16f || (diff > dp(22) && speed > 0.35f)) open(); else close(); return true;
                    default: return false;
                }
            }
        });
    }

    /**
     * Mirrors the open drag for the grip strip, but measures downward distance and starts from a
     * fully open panel.
     */
    private void bindDragClose(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY; private long t0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: startY = e.getRawY(); t0 = System.currentTimeMillis(); return true;
                    // The offset is clamped to 0..panelH, so dragging upward cannot lift the panel
                    // above its open position.
                    case MotionEvent.ACTION_MOVE: float down = e.getRawY() - startY; float ty = Math.max(0, Math.min(panelH, down)); panel.setTranslationY(ty); scrim.setAlpha(clamp(1 - ty / panelH)); return true;
                    // Closes past 26% of panelH, or on a flick over 26dp faster than 0.3 px/ms.
                    // Anything less, including a plain tap, springs the drawer back open.
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: float diff = e.getRawY() - startY; float speed = diff / Math.max(1L, System.currentTimeMillis() - t0); if (diff > panelH * 0.26f || (diff > dp(26) && speed > 0.3f)) close(); else open(); return true;
                    default: return false;
                }
            }
        });
    }

    /**
     * Values are reset only when a layer changes from hidden to visible, so repeated move events
     * during a drag do not snap the panel back to closed.
     */
    private void showLayers() { if (panel.getVisibility() != View.VISIBLE) { panel.setVisibility(View.VISIBLE); panel.setTranslationY(panelH); } if (scrim.getVisibility() != View.VISIBLE) { scrim.setVisibility(View.VISIBLE); scrim.setAlpha(0); } }
    public void open() { if (!built) return; showLayers(); animateTo(0, true); }
    /**
     * A panel that is already hidden has nothing to animate, so only the flag is cleared.
     */
    public void close() { if (!built) return; if (panel.getVisibility() != View.VISIBLE) { opened = false; return; } animateTo(panelH, false); }

    /**
     * Starts from the current translation and alpha, so a release in the middle of a drag
     * continues smoothly from where the finger let go. Each frame interpolates linearly by
     * fraction f. Example: from 940 to 0 at f = 0.5 gives 470, before the decelerate curve shapes
     * the timing.
     */
    private void animateTo(final float target, final boolean opening) {
        final LinearLayout panel = this.panel; final View scrim = this.scrim;   // detach() may drop the fields before this animation ends
        final float from = panel.getTranslationY(); final float fromAlpha = scrim.getAlpha(); final float to = opening ? 1 : 0;
        ValueAnimator a = ValueAnimator.ofFloat(0, 1); a.setDuration(opening ? 230 : 200); a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(anim -> { float f = (float) anim.getAnimatedValue(); panel.setTranslationY(from + (target - from) * f); scrim.setAlpha(fromAlpha + (to - fromAlpha) * f); });
        // When an open animation ends, the drawer is marked open and the account is refreshed.
        // When a close animation ends, both layers are hidden and reset to their closed values,
        // ready for the next showLayers(). An animation that a later one replaced does nothing.
        a.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator an) { if (an != animator) return; if (opening) { opened = true; scrim.setAlpha(1); refreshAccount(); } else { opened = false; panel.setVisibility(View.GONE); panel.setTranslationY(panelH); scrim.setVisibility(View.GONE); scrim.setAlpha(0); } } });
        ValueAnimator prev = animator; animator = a; if (prev != null) prev.cancel();
        a.start();
    }

    /**
     * Without a probe script, only the cached snapshot is shown and marked unsynced. The probe
     * result is accepted only if it has a non-empty "id", and only then is it reported to the
     * host. If the cache is also unusable, the views keep their earlier text.
     */
    public void refreshAccount() {
        if (web == null) return;
        String script = host.accountProbeScript();
        if (script == null || script.isEmpty()) { JSONObject cached = parse(host.accountSnapshot()); if (cached != null) bindAccount(cached, false); return; }
        web.evaluateJavascript(script, value -> {
            JSONObject account = parse(unwrap(value));
            if (account != null && !account.optString("id", "").isEmpty()) { host.onAccountSynced(account); bindAccount(account, true); }
            else { JSONObject cached = parse(host.accountSnapshot()); if (cached != null) bindAccount(cached, false); }
        });
    }

    /**
     * Missing fields read as empty strings, and an account counts as official only when "official"
     * is exactly "1". "created" is read as epoch milliseconds and shown as a date only when it is
     * positive. Example: id "42" with official "1" and no date gives "编号 42 · 官方账号".
     */
    private void bindAccount(JSONObject account, boolean synced) {
        String id = account.optString("id", ""); String name = account.optString("name", ""); String created = account.optString("created", ""); boolean official = "1".equals(account.optString("official", "0"));
        if (name.isEmpty()) name = "Lannodor 用户";
        tvName.setText(name); tvAvatar.setText(initial(name, id));
        StringBuilder info = new StringBuilder("编号 "); info.append(id.isEmpty() ? "—" : id); info.append(official ? " · 官方账号" : " · 普通账号");
        long time = parseLong(created); if (time > 0) info.append(" · ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time)));
        tvId.setText(info.toString()); tvSync.setText(synced ? "已同步网页端账号" : "本地缓存账号 · 点击重新同步"); tvHandleName.setText(id.isEmpty() ? "上拉查看菜单" : "#" + id + " · 点击上拉查看菜单");
    }

    /**
     * Returns the first character of the name, upper-cased with the root locale. If the name is
     * empty it uses the last character of the id, and "C" if both are empty. bindAccount always
     * passes a non-empty name.
     */
    private String initial(String name, String id) { if (name != null && !name.isEmpty()) return name.substring(0, 1).toUpperCase(Locale.ROOT); if (id != null && !id.isEmpty()) return id.substring(id.length() - 1); return "C"; }
    /**
     * Any failure, including a null value, returns 0, which bindAccount treats as having no
     * creation time.
     */
    private long parseLong(String value) { try { return Long.parseLong(value.trim()); } catch (Exception e) { return 0; } }
    /**
     * evaluateJavascript returns its result as JSON, so a script result that is a string arrives
     * quoted. Decoding it here yields the inner object text. A "null" result decodes to a
     * non-string value, so the raw text is returned and parse() then rejects it.
     */
    private String unwrap(String raw) { if (raw == null) return ""; try { Object val = new JSONTokener(raw).nextValue(); return val instanceof String ? (String) val : raw; } catch (Exception e) { return raw; } }
    /**
     * Returns null for null, blank or malformed input, so callers only need a null check.
     */
    private JSONObject parse(String raw) { if (raw == null || raw.trim().isEmpty()) return null; try { return new JSONObject(raw); } catch (Exception e) { return null; } }
    /**
     * Keeps scrim alpha within 0..1, since drag offsets can push the ratio outside that range.
     */
    private float clamp(float value) { return value < 0 ? 0 : (value > 1 ? 1 : value); }
    private GradientDrawable roundAll(int color, float r) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(r); return d; }
    /**
     * Rounds to the nearest pixel. Example: at density 2.75, dp(8) = 22.
     */
    private int dp(int value) { return Math.round(value * act.getResources().getDisplayMetrics().density); }
}
