/*
 * Builds an outlined text field whose label rests inside the input while it is empty and
 * unfocused, then shrinks and moves to the top edge once it is focused or holds text. Focus and
 * text listeners call sync, which decides the floating state and calls place. place derives the
 * label's scale, vertical offset and colors from the current sizes, so it does nothing before the
 * view has a height; onLayout calls it again once sizes exist. naturalWidth caches the label's
 * unscaled text width and is reset whenever the label text changes. The error state overrides the
 * label and stroke colors and is cleared by any text edit.
 */
package com.lannodor.mobile;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 浮动标签输入控件。
 *
 * 结构：FrameLayout 描边圆角容器 + 填满容器的 EditText + 一个浮动的标签 TextView。
 *
 * 按静止/浮起两种状态算出标签位置，用 translationY / scaleX / scaleY 在两者之间切换。
 */
public class FloatInputLayout extends FrameLayout {

    /**
     * Length of the label's move, used only when the floating state changes after layout.
     */
    private static final long ANIM_MS = 180;

    /**
     * Default floated scale; place goes smaller when the label would not fit.
     */
    private static final float FLOAT_SCALE = 0.8f;

    /* 浮起后标签顶边距离容器顶边（dp） */
    private static final int FLOAT_TOP = 7;

    private final EditText edit;
    private final TextView label;
    private final GradientDrawable frame;

    /**
     * -1 means not measured yet; naturalWidth() fills it on demand.
     */
    private int naturalWidth = -1;
    private boolean floating;
    /**
     * Stays false until the first onLayout, and sync never animates before then.
     */
    private boolean laidOut;
    private boolean error;
    /**
     * 0 means unset; setError then copies the accent color into it.
     */
    private int colorError;

    private final int colorSub;
    private final int colorAccent;
    private final int strokeIdle;
    private final int strokeFilled;

    public FloatInputLayout(Context ctx, int fillColor, int textColor,
                            int subColor, int accentColor) {
        super(ctx);
        this.colorSub = subColor;
        this.colorAccent = accentColor;
        // The alpha fractions give alpha bytes of round(0.30*255)=77 for idle and
        // round(0.24*255)=61 for filled.
        this.strokeIdle = withAlpha(subColor, 0.30f);
        this.strokeFilled = withAlpha(subColor, 0.24f);

        setClipChildren(false);
        setClipToPadding(false);

        frame = new GradientDrawable();
        frame.setShape(GradientDrawable.RECTANGLE);
        frame.setCornerRadius(dp(12));
        frame.setColor(fillColor);
        frame.setStroke(Math.max(1, dp(1)), strokeIdle);
        setBackground(frame);

        /* 容器本身不留内边距，字距由 EditText 自己的 padding 决定。 */
        setPadding(0, 0, 0, 0);

        edit = new EditText(ctx);
        edit.setBackgroundDrawable(null);
        edit.setHint(null);
        edit.setTextColor(textColor);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        edit.setSingleLine(true);
        edit.setIncludeFontPadding(false);
        edit.setHighlightColor(withAlpha(accentColor, 0.35f));
        // The 24dp top padding leaves room above the text for the floated label, which sits 7dp
        // from the top.
        edit.setPadding(dp(14), dp(24), dp(14), dp(9));
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        label = new TextView(ctx);
        label.setSingleLine(true);
        label.setTextColor(subColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setIncludeFontPadding(false);
        // With the pivot at the top-left corner, scaling keeps the label's left edge on its 14dp
        // margin.
        label.setPivotX(0);
        label.setPivotY(0);
        label.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { edit.requestFocus(); }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = dp(14);
        addView(label, lp);

        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) { sync(); }
        });
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Any edit clears the error flag before sync, so the error colors are gone after the
            // next place.
            public void afterTextChanged(Editable s) { error = false; sync(); }
        });
    }

    /** 真正的输入框 */
    public EditText edit() { return edit; }

    public void setLabel(String text) {
        label.setText(text == null ? "" : text);
        naturalWidth = -1;   // 换了标签字，自然宽度要重量
        sync();
    }

    /** 重摆一次标签 */
    public void refresh() { sync(); }

    public void setErrorColor(int c) { colorError = c; }

    /** 错误态：描边和标签改用错误色（未设置时用强调色）。 */
    public void setError(final boolean e) {
        // The fallback runs before the early return, so even setError(false) fills colorError.
        if (colorError == 0) colorError = colorAccent;
        if (error == e) return;
        error = e;
        place(true);
    }

    public boolean isError() { return error; }

    /** 给描边输入框的尾部追加一个文字按钮，并把输入内文给这个按钮让出位置。 */
    public TextView addTrailing(String text, OnClickListener click) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTextColor(colorAccent);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setPadding(dp(10), dp(10), dp(10), dp(10));
        tv.setOnClickListener(click);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.rightMargin = dp(10);
        addView(tv, lp);
        // The right padding grows from 14dp to 70dp so that typed text does not run under the
        // trailing button.
        edit.setPadding(dp(14), dp(24), dp(70), dp(9));
        return tv;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
        // This is the first point where heights are known; place(false) snaps the label into its
        // state without animating.
        place(false);
    }

    private void sync() {
        // Only a real change of state animates, and only once laidOut is true.
        boolean want = edit.hasFocus() || edit.getText().length() > 0;
        boolean changed = want != floating;
        floating = want;
        place(changed && laidOut);
    }

    /**
     * 摆放标签并给容器描边上色。
     *
     * 浮起时 scale 既是缩放比例也是字号——直接 scale，不用切 paint。
     */
    private void place(boolean animate) {
        int h = getHeight();
        int lh = label.getHeight();
        // Zero sizes mean the view is not measured yet; onLayout will call place again.
        if (h <= 0 || lh <= 0) return;

        float scale = 1f;
        float target;
        if (floating) {
            int avail = getWidth() - dp(14) - edit.getPaddingRight();
            int nat = naturalWidth();
            // Available width is the container minus 14dp on the left and the input's right
            // padding: 14dp, or 70dp beside a trailing button. Without one, at density 1, a 300px
            // container gives avail 272. A 400px label then gives fit 0.68, below 0.8, so the scale
            // is 0.68. A 200px label keeps 0.8.
            if (avail > 0 && nat > avail) {
                float fit = (float) avail / nat;
                scale = (fit < FLOAT_SCALE) ? fit : FLOAT_SCALE;
            } else {
                scale = FLOAT_SCALE;
            }
            target = dp(FLOAT_TOP);
        } else {
            // The resting label is centred on the first text line: top padding plus half the line
            // height, minus half the label height.
            target = edit.getPaddingTop()
                    + edit.getLineHeight() / 2f - lh / 2f;
        }

        // Label color priority is error, then accent while floating, then the sub color.
        int lc = error && colorError != 0 ? colorError
                : (floating ? colorAccent : colorSub);
        label.setTextColor(lc);

        // Stroke priority is error, then accent while focused, then the filled or idle tint
        // depending on whether there is text.
        int sc = error && colorError != 0 ? colorError
                : (edit.hasFocus() ? colorAccent
                : (edit.getText().length() > 0 ? strokeFilled : strokeIdle));
        frame.setStroke(Math.max(1, dp(1)), sc);

        if (animate) {
            label.animate().scaleX(scale).scaleY(scale)
                    .translationY(target).setDuration(ANIM_MS).start();
        } else {
            label.setScaleX(scale);
            label.setScaleY(scale);
            label.setTranslationY(target);
        }
    }

    /** 标签以 16sp 排的宽度。缩放后视觉宽度 = 这个值 × scale，要确保它落在可用宽度以内，
       否则缩放中心是左边、文字往右溢出到尾部按钮下面。末尾再加一点点余量免得边界抖。 */
    private int naturalWidth() {
        if (naturalWidth < 0) {
            CharSequence t = label.getText();
            // Measured at the unscaled 16sp size, because the scale is applied as a view
            // transform.
            naturalWidth = (int) Math.ceil(label.getPaint().measureText(t == null ? "" : t.toString())) + dp(2);
        }
        return naturalWidth;
    }

    private int dp(int v) {
        // For example, at density 2.625 dp(14) is round(36.75) = 37 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private static int withAlpha(int rgb, float alpha) {
        // alpha is clamped to [0,1]; the color keeps its low 24 RGB bits, and its own alpha byte
        // is replaced.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
}
