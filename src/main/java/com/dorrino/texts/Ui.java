package com.dorrino.texts;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Builds the app's views and drawables in code, with one palette for light mode and one for dark mode.
 */
final class Ui {

    // Font weights for {@link #face}
    static final int BLACK = 860;
    static final int BODY = 500;
    static final int BOLD = 700;
    static final int HEAVY = 800;
    static final int MEDIUM = 600;

    /**
     * A colour with a gradient partner and a highlight, plus tints derived from the base for dark and light surfaces.
     */
    static final class Hue {
        final int base, partner, hi, tintDark, tintLight;
        /**
         * Both tints are fully opaque. The dark tint is blended over the same value as the
         * dark-mode surface, so the two must change together.
         */
        Hue(int base, int partner, int hi) {
            this.base = base;
            this.partner = partner;
            this.hi = hi;
            // the base laid faintly over the dark surface and over white
            tintDark = blend(-14473143, base, 0.26f);
            tintLight = blend(0xffffffff, base, 0.13f);
        }
    }

    // The hues a conversation can be given; {@link #hueFor} picks one by index.
    static final Hue[] HUES = {
            new Hue(-3913958, -4705702, -2333643),
            new Hue(-6662144, -4963302, -4688881),
            new Hue(-11175406, -13730491, -9530336),
            new Hue(-13861570, -15828363, -12609198),
            new Hue(-15762589, -16027766, -14706821),
            new Hue(-16024444, -14195511, -14902622),
            new Hue(-14717248, -11907882, -12941098),
            new Hue(-12952597, -9814048, -10519563),
            new Hue(-11319082, -7651416, -9608216),
            new Hue(-9156898, -5686091, -7444758),
            new Hue(-6539086, -4051092, -5024056),
            new Hue(-4051092, -3655377, -2731383),
    };

    /** The app's own hue. */
    static final Hue BRAND = new Hue(-16024444, -12952597, -14902622);

    private static final Pattern HEX = Pattern.compile("^[0-9a-f]{8}.*"); // starts with eight lowercase hex digits
    private static final SparseArray<Typeface> FACES = new SparseArray<>();

    /**
     * A stable hue for a seed: a leading hex prefix is used as the number directly, anything else is hashed.
     */
    static Hue hueFor(String seed) {
        if (seed == null) { seed = ""; }
        long v;
        // Only lowercase hex digits match, so an uppercase prefix is hashed instead. Eight hex
        // digits give at most 0xffffffff, which fits a long without going negative.
        if (HEX.matcher(seed).matches()) {
            v = Long.parseLong(seed.substring(0, 8), 16);
        } else {
            // FNV-1a, 64-bit
            long h = 0xcbf29ce484222325L;
            // Each 16-bit char is mixed in whole rather than as UTF-8 bytes, so non-ASCII seeds
            // hash differently from a byte-wise FNV-1a of the same text.
            for (int i = 0; i < seed.length(); i++) {
                h ^= seed.charAt(i);
                h *= 0x100000001b3L;
            }
            // Clearing the sign bit keeps v non-negative, so the remainder below is a valid index.
            // A negative long would give a negative remainder.
            v = h & 0x7fffffffffffffffL;
        }
        // The index depends on the length and order of HUES, so adding, removing or reordering
        // hues changes the hue of every existing seed. With twelve hues, a seed starting
        // "0000000d" gives 13 % 12 = 1, the second hue.
        return HUES[(int) (v % HUES.length)];
    }

    final Context context;
    final boolean dark;
    final float density;

    // The palette, chosen once for the current night mode
    final int bg;
    final int surface;
    final int surface2;
    final int text;
    final int text2;
    final int text3;
    final int line;
    final int ok;
    final int warn;
    final int bad;
    final int focus;
    final int scrim;
    final int snackBg;
    final int snackText;
    final int link;

    Ui(Context context) {
        this.context = context;
        // Night mode is read once here, so this instance's palette does not follow a later change.
        dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // dp rounds to the nearest pixel; at density 2.625, dp(3) = round(7.875) = 8.
        density = context.getResources().getDisplayMetrics().density;
        if (dark) {
            bg = -15197386;
            surface = -14473143;
            surface2 = -13814952;
            text = -1117958;
            text2 = -5656629;
            text3 = -8617050;
            line = 352321535;
            ok = -13319281;
            warn = -678620;
            bad = -890005;
            focus = -856755974;
            scrim = -1291121378;
            snackBg = -1117958;
            snackText = -15197386;
            link = -7350051;
        } else {
            bg = -789254;
            surface = 0xffffffff;
            surface2 = -1578508;
            text = -15460562;
            text2 = -10854272;
            text3 = -7696210;
            line = -1907215;
            ok = -14775716;
            warn = -5742080;
            bad = -3657169;
            focus = -871098578;
            scrim = -2146166994;
            snackBg = -15460562;
            snackText = -789254;
            link = -16027786;
        }
    }

    /** Dips to pixels. */
    int dp(float v) { return Math.round(v * density); }

    /** The hue's tint for the current mode. */
    int tint(Hue h) { return dark ? h.tintDark : h.tintLight; }

    /**
     * Figtree at the given weight, cached per weight; falls back to the system face when the font cannot be built.
     */
    Typeface face(int weight) {
        // The cache is static and shared by every Ui, which is why it is locked. Each weight is
        // built from the assets of whichever context asks for it first.
        synchronized (FACES) {
            Typeface cached = FACES.get(weight);
            // The cache is keyed by the weight as requested, before any clamping.
            if (cached != null) { return cached; }
            Typeface face = null;
            try {
                face = new Typeface.Builder(context.getAssets(), "fonts/Figtree.ttf")
                        .setFontVariationSettings("'wght' " + weight)
                        .setWeight(Math.min(1000, Math.max(1, weight)))
                        .build();
            } catch (RuntimeException ignored) {
                // falls back to the system face below
            }
            if (face == null) {
                face = Typeface.create(Typeface.DEFAULT, Math.min(1000, weight), false);
            }
            // The fallback is cached too, so a font that failed to build is not retried for that
            // weight.
            FACES.put(weight, face);
            return face;
        }
    }

    /** Plain text. */
    TextView label(CharSequence text, float sp, int weight, int color) {
        return dress(new TextView(context), text, sp, weight, color);
    }

    /** Text on a Button, so accessibility treats it as one. */
    TextView button(CharSequence text, float sp, int weight, int color) {
        return dress(new Button(context, null, 0, 0), text, sp, weight, color);
    }

    private TextView dress(TextView v, CharSequence text, float sp, int weight, int color) {
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTypeface(face(weight));
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        v.setLineSpacing(dp(2), 1f);
        return v;
    }

    /** Text on one line, ellipsized at the end. */
    TextView line(CharSequence text, float sp, int weight, int color) {
        TextView v = label(text, sp, weight, color);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    /** A small white label on a rounded background of the given colour. */
    TextView tag(String text, int color) {
        TextView v = label(text, 10f, HEAVY, 0xffffffff);
        v.setLetterSpacing(0.09f);
        v.setSingleLine(true);
        v.setPadding(dp(7), dp(3), dp(7), dp(3));
        // 99dp is more than half of any tag's height, which makes the ends fully round.
        v.setBackground(rounded(color, 99));
        return v;
    }

    GradientDrawable rounded(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    GradientDrawable gradient(int a, int b, GradientDrawable.Orientation to, float radiusDp) {
        GradientDrawable d = new GradientDrawable(to, new int[] {a, b});
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /** A transparent shape with only an outline. */
    GradientDrawable stroke(int color, float widthDp, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setStroke(dp(widthDp), color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /** The ripple colour for the current mode. */
    int ripple() { return dark ? 0x33FFFFFF : 0x1F14172E; }

    /** The content with a rounded ripple on press and a focus ring when focused. */
    Drawable pressable(Drawable content, float radiusDp) {
        // The ripple uses only the mask's shape, not its colour.
        GradientDrawable mask = rounded(0xffffffff, radiusDp); // keeps the ripple inside the rounded corners
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(ripple()), content, mask);
        StateListDrawable rings = new StateListDrawable();
        rings.addState(new int[] { android.R.attr.state_focused }, stroke(focus, 2, radiusDp));
        // The first matching state wins and an empty state set matches everything, so this default
        // must stay after the focused entry.
        rings.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        // The ring is layered above the ripple so a press never covers it.
        return new LayerDrawable(new Drawable[] { ripple, rings });
    }

    Drawable pressable(float radiusDp) { return pressable(null, radiusDp); }

    /** Clips the view to a rounded rectangle. */
    void clip(View view, float radiusDp) {
        final float r = dp(radiusDp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        view.setClipToOutline(true);
    }

    /** A tinted, square icon. */
    ImageView icon(int drawableId, int color, float sizeDp) {
        ImageView v = new ImageView(context);
        v.setImageResource(drawableId);
        v.setImageTintList(ColorStateList.valueOf(color));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // These params assume a LinearLayout parent. Inside another parent, pass your own params,
        // as iconButton and chip do.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return v;
    }

    /** A 44dp touch target with a centred icon. */
    FrameLayout iconButton(int drawableId, String description, int color, View.OnClickListener click) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(pressable(14));
        box.setFocusable(true);
        box.setClickable(true);
        box.setContentDescription(description);
        box.setOnClickListener(click);
        box.addView(icon(drawableId, color, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return box;
    }

    /** A rounded button on the given fill, with an optional leading icon. */
    TextView pill(String text, int drawableId, Drawable fill, int color, View.OnClickListener click) {
        TextView v = button(text, 15.5f, HEAVY, color);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setPadding(dp(18), 0, dp(18), 0);
        v.setMinHeight(dp(46));
        // 23dp is half of the 46dp minimum height, which gives round ends at that height.
        v.setBackground(pressable(fill, 23));
        v.setFocusable(true);
        v.setClickable(true);
        v.setOnClickListener(click);
        if (drawableId != 0) {
            // Mutated so the tint does not reach other users of the same drawable resource.
            Drawable d = context.getDrawable(drawableId).mutate();
            d.setTint(color);
            // Relative compound drawables keep the bounds already set on them, so without this the
            // icon would draw at zero size.
            d.setBounds(0, 0, dp(19), dp(19));
            v.setCompoundDrawablesRelative(d, null, null, null);
            v.setCompoundDrawablePadding(dp(8));
        }
        return v;
    }

    /** A pill on the hue's gradient, with white text. */
    TextView primary(String title, int drawableId, Hue hue, View.OnClickListener click) {
        return pill(title, drawableId, gradient(hue.base, hue.partner, GradientDrawable.Orientation.TL_BR, 23), 0xffffffff, click);
    }

    /** A pill on the surface colour. */
    TextView secondary(String title, int drawableId, View.OnClickListener click) {
        return pill(title, drawableId, rounded(surface, 23), text, click);
    }

    /** A button with no fill of its own. */
    TextView textButton(String title, int color, View.OnClickListener click) {
        TextView v = button(title, 15f, HEAVY, color);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(16), dp(11), dp(16), dp(11));
        v.setBackground(pressable(20));
        v.setFocusable(true);
        v.setClickable(true);
        v.setOnClickListener(click);
        return v;
    }

    /** A heading above a group. */
    TextView section(String title) {
        TextView v = label(title, 13f, HEAVY, text2);
        v.setPadding(dp(8), dp(16), dp(8), dp(7));
        return v;
    }

    /** A rounded vertical card with dividers between its children. */
    LinearLayout group() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(rounded(surface, 18));
        // Clipping to the background's outline keeps children's backgrounds and ripples inside the
        // rounded corners.
        box.setClipToOutline(true);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(line);
        // Only the height matters in a vertical layout. It is at least one pixel so the divider
        // never vanishes at low density.
        divider.setSize(1, Math.max(1, dp(1)));
        box.setDividerDrawable(divider);
        box.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return box;
    }

    /** A small icon on a rounded coloured square, spaced from what follows it. */
    FrameLayout chip(int drawableId, int color, int wash) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(rounded(wash, 9));
        box.addView(icon(drawableId, color, 17), new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(30), dp(30));
        lp.setMarginEnd(dp(12));
        box.setLayoutParams(lp);
        return box;
    }

    /** A chip background: the colour faintly over the surface (dark) or white (light). */
    int chipBg(int color) {
        return blend(dark ? surface : 0xffffffff, color, dark ? 0.22f : 0.14f);
    }

    /** The parts of a row built by {@link #row}. */
    static final class Row {
        final LinearLayout view;
        final FrameLayout icon;
        final TextView title;
        final TextView sub;
        /** Holds whatever is shown at the row's end. */
        final LinearLayout end;

        Row(LinearLayout view, FrameLayout icon, TextView title, TextView sub, LinearLayout end) {
            this.view = view;
            this.icon = icon;
            this.title = title;
            this.sub = sub;
            this.end = end;
        }

        /**
         * Sets the subtitle, hiding it when empty.
         */
        Row sub(CharSequence text) {
            sub.setText(text);
            // Both null and empty hide the line, so the row leaves no blank gap.
            sub.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
            return this;
        }
    }

    /** A row with an optional icon chip, a title, a hidden subtitle and an end slot; pressable when given a listener. */
    Row row(int drawableId, int color, String title, View.OnClickListener open) {
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.HORIZONTAL);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setMinimumHeight(dp(54));
        v.setPadding(dp(14), dp(10), dp(12), dp(10));
        // With drawableId 0 there is no chip, and Row.icon is null.
        FrameLayout icon = drawableId != 0 ? chip(drawableId, color, chipBg(color)) : null;
        if (icon != null) { v.addView(icon); }
        LinearLayout mid = new LinearLayout(context);
        mid.setOrientation(LinearLayout.VERTICAL);
        TextView name = label(title, 15.5f, BOLD, text);
        TextView sub = label("", 13f, BODY, text3);
        sub.setPadding(0, dp(2), 0, 0);
        sub.setVisibility(View.GONE);
        mid.addView(name);
        mid.addView(sub);
        // Zero width with weight 1 lets the text column take whatever the end slot leaves, so a
        // long title wraps instead of pushing the end slot out.
        v.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout end = new LinearLayout(context);
        end.setGravity(Gravity.CENTER_VERTICAL);
        v.addView(end, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (open != null) {
            v.setBackground(pressable(0));
            v.setFocusable(true);
            v.setClickable(true);
            v.setOnClickListener(open);
        }
        return new Row(v, icon, name, sub, end);
    }

    /** Fills the row's end with an optional value and an optional chevron. */
    void endValue(Row row, String text, boolean chevron) {
        // Cleared first so that repeated calls replace the end content rather than append to it.
        row.end.removeAllViews();
        if (text != null && !text.isEmpty()) {
            TextView shown = label(text, 13.5f, HEAVY, text2);
            // The small gap before the end appears only when a chevron follows the text.
            shown.setPadding(dp(8), 0, chevron ? dp(2) : 0, 0);
            row.end.addView(shown);
        }
        if (chevron) { row.end.addView(icon(R.drawable.ic_chevron, text3, 18)); }
    }

    /**
     * A short message near the bottom of a FrameLayout that hides itself after a while or when tapped.
     */
    static final class Snack {
        private final Ui ui;
        private final TextView view;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The hide task is kept in one field so removeCallbacks can match it. A fresh method
         * reference on each call would be a different object, and its pending post would never be
         * removed.
         */
        private final Runnable hide = this::dismiss;

        Snack(Ui ui, FrameLayout room) {
            this.ui = ui;
            view = ui.label("", 14.5f, MEDIUM, ui.snackText);
            view.setBackground(ui.rounded(ui.snackBg, 16));
            view.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
            view.setGravity(Gravity.CENTER);
            view.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(76));
            room.addView(view, lp);
            view.setOnClickListener(v -> dismiss());
        }

        /** Shows the text, replacing any shown one; a non-positive duration means 2.8 seconds. */
        void show(CharSequence text, long ms) {
            view.setText(text);
            // Cancelling the earlier timer first stops a replacing message from being cut short by
            // the old message's remaining time.
            handler.removeCallbacks(hide);
            // The slide-in runs only when the view is hidden. While a message is already shown, a
            // new one just swaps the text and restarts the timer.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setTranslationY(ui.dp(12));
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).translationY(0f).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
            }
            // Raises the message above any sibling added to the FrameLayout after it.
            view.bringToFront();
            handler.postDelayed(hide, ms > 0 ? ms : 2800);
        }

        void dismiss() {
            handler.removeCallbacks(hide);
            if (view.getVisibility() != View.VISIBLE) { return; }
            // The view stays VISIBLE until the fade ends and only then goes GONE, so text() still
            // reports the message during the fade.
            view.animate().alpha(0f).translationY(ui.dp(8)).setDuration(140)
                    .withEndAction(() -> view.setVisibility(View.GONE)).start();
        }

        /** The text currently shown, or empty when hidden. */
        CharSequence text() { return view.getVisibility() == View.VISIBLE ? view.getText() : ""; }
    }

    /** A coloured dot with a halo that pulses while active. */
    static final class Light extends View {
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float phase;
        private ValueAnimator pulse;

        Light(Context c) { super(c); }

        void set(int color, boolean pinging) {
            dot.setColor(color);
            halo.setColor(color);
            // A call that keeps pinging on reuses the running pulse and only changes the colour.
            if (pinging && pulse == null) {
                pulse = ValueAnimator.ofFloat(0f, 1f).setDuration(1400);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
                pulse.start();
            } else if (!pinging && pulse != null) {
                pulse.cancel();
                pulse = null;
                phase = 0f;
            }
            invalidate();
        }

        @Override protected void onDetachedFromWindow() {
            // The pulse repeats forever, so it is stopped here or it would keep invalidating a
            // detached view. A later set with pinging true starts a new one.
            if (pulse != null) { pulse.cancel(); }
            pulse = null;
            super.onDetachedFromWindow();
        }

        /** Without a pulse the halo stays at a fixed size and alpha. */
        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float rest = Math.min(cx, cy) * 0.5f;
            float swell = pulse != null ? phase : 0.55f;
            // The halo's alpha is overwritten on every draw, so any alpha in the colour given to
            // set only affects the dot. While pulsing, the halo grows from the dot's radius to the
            // view's edge and fades from 70 to 0. At rest it sits 55% of the way out with alpha
            // 49. In a 40px view the dot radius is 10 and the resting halo radius is 15.5.
            halo.setAlpha((int) (70 * (1f - (pulse != null ? phase : 0.3f))));
            canvas.drawCircle(cx, cy, rest + (Math.min(cx, cy) - rest) * swell, halo);
            canvas.drawCircle(cx, cy, rest, dot);
        }
    }

    /** A bitmap drawn center-cropped into a rounded rectangle. */
    static final class Picture extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF box = new RectF();
        private final Matrix matrix = new Matrix();
        private final float radius;
        private Bitmap bitmap;

        Picture(Ui ui, float radiusDp) {
            super(ui.context);
            radius = ui.dp(radiusDp);
        }

        void setBitmap(Bitmap b) {
            // Passing the same bitmap instance again does nothing, not even a redraw.
            if (b == bitmap) { return; }
            bitmap = b;
            paint.setShader(b == null ? null : new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            invalidate();
        }

        Bitmap getBitmap() { return bitmap; }

        @Override protected void onDraw(Canvas canvas) {
            if (bitmap == null || paint.getShader() == null) { return; }
            float w = getWidth(), h = getHeight();
            // scale to cover the view, centred
            float scale = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
            // Scaling covers the view. A 200x100 bitmap in a 100x100 view gets scale max(0.5, 1) =
            // 1 and is shifted 50px left, which crops 50px from each side.
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
            // The shader draws in view coordinates, so this matrix places the bitmap on the view
            // before the rounded rect is filled.
            paint.getShader().setLocalMatrix(matrix);
            box.set(0, 0, w, h);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
    }

    /**
     * An avatar drawn as a rounded key: a gradient in the hue, a dark lip at the bottom, a thin shine at the top,
     * and either initials or a white glyph.
     */
    static final class Keycap extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lip = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint.FontMetrics fm = new Paint.FontMetrics();
        private final RectF box = new RectF();

        private Hue hue = BRAND;
        private String initials = "";
        private Drawable glyph;
        private boolean glass;
        private Shader shader;
        private int shaderFor;
        /** The name the current initials were made from, so they are only recomputed when it changes. */
        private String named;
        /** The group glyph, loaded and tinted once. */
        private Drawable groupGlyph;

        Keycap(Ui ui) {
            super(ui.context);
            letters.setColor(0xffffffff);
            letters.setTypeface(ui.face(HEAVY));
            letters.setTextAlign(Paint.Align.CENTER);
            lip.setColor(0x3D000000);
            shine.setColor(0x38FFFFFF);
        }

        void set(Hue hue, String name, boolean group) {
            this.hue = hue;
            if (group) {
                // The name goes with the initials, so a person shown here again gets them back.
                initials = "";
                named = null;
                if (groupGlyph == null) {
                    groupGlyph = getContext().getDrawable(R.drawable.ic_group).mutate();
                    groupGlyph.setTint(0xffffffff);
                }
                glyph = groupGlyph;
            } else {
                if (named == null || !named.equals(name)) { initials = initials(name); named = name; }
                glyph = null;
            }
            invalidate();
        }

        /** Shows the given drawable in white instead of initials. */
        void setGlyph(int drawable) {
            initials = "";
            named = null;
            glyph = getContext().getDrawable(drawable).mutate();
            glyph.setTint(0xffffffff);
            invalidate();
        }

        /** Draws a translucent white fill instead of the hue gradient. */
        void setGlass(boolean on) {
            glass = on;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The corner radius is 32% of the smaller side, so the shape scales with any size.
            float r = Math.min(w, h) * 0.32f;
            box.set(0, 0, w, h);
            if (glass) {
                fill.setShader(null);
                fill.setColor(0x2EFFFFFF);
            } else {
                // the gradient is rebuilt only when the hue or the height changes
                int key = hue.base * 31 + (int) h;
                // The gradient runs from the highlight at the top to the base at 75% of the
                // height. CLAMP keeps the base colour below that point.
                if (shader == null || shaderFor != key) {
                    shader = new LinearGradient(0, 0, 0, h * 0.75f, hue.hi, hue.base, Shader.TileMode.CLAMP);
                    shaderFor = key;
                }
                fill.setShader(shader);
            }
            canvas.drawRoundRect(box, r, r, fill);
            // the lip: the bottom strip of the shape, darkened
            float lipH = Math.max(2f, h * 0.07f);
            // The whole rounded shape is drawn clipped to the bottom strip, so the darkening
            // follows the rounded corners. The strip is 7% of the height but at least 2px; a 48px
            // key gets a 3.36px lip.
            canvas.save();
            canvas.clipRect(0, h - lipH, w, h);
            canvas.drawRoundRect(box, r, r, lip);
            canvas.restore();
            // the shine: the top strip of the shape, lightened
            canvas.save();
            // The shine uses the same approach, at 2.5% of the height and at least 1px.
            canvas.clipRect(0, 0, w, Math.max(1f, h * 0.025f));
            canvas.drawRoundRect(box, r, r, shine);
            canvas.restore();
            // content is centred in the area above the lip
            if (glyph != null) {
                int size = (int) (Math.min(w, h) * 0.50f);
                // Content is centred in the height above the lip, so it sits slightly high on the
                // key. The glyph is half the smaller side.
                int l = (int) ((w - size) / 2f), t = (int) ((h - lipH - size) / 2f);
                glyph.setBounds(l, t, l + size, t + size);
                glyph.draw(canvas);
            } else if (!initials.isEmpty()) {
                // Two initials are drawn smaller than one so that both fit across the key.
                letters.setTextSize(h * (initials.length() > 1 ? 0.36f : 0.42f));
                letters.getFontMetrics(fm);
                // Ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the text's box is centred on that point.
                canvas.drawText(initials, w / 2f, (h - lipH) / 2f - (fm.ascent + fm.descent) / 2f, letters);
            }
        }
    }

    /** Receives the value of the option tapped in a segmented control. */
    interface Choice {
        void chose(String value);
    }

    /** The parts of a segmented control built by {@link #segmented}. */
    static final class Segmented {
        final LinearLayout view;
        final TextView[] options;
        final String[] values;

        Segmented(LinearLayout view, TextView[] options, String[] values) {
            this.view = view;
            this.options = options;
            this.values = values;
        }
    }

    /** A row of equally wide options; tapping one reports its value. */
    Segmented segmented(String[] labels, String[] values, Choice choice) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(3);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackground(rounded(dark ? bg : surface2, 13));
        TextView[] out = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            TextView tab = label(labels[i], 13.5f, HEAVY, text2);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(6), dp(8), dp(6), dp(8));
            tab.setFocusable(true);
            tab.setClickable(true);
            String value = values[i];
            // value is a fresh local on each pass, so each listener reports its own option.
            // Tapping only reports the value; the highlight changes only through select. labels
            // and values run in parallel, and values needs at least as many entries as labels.
            tab.setOnClickListener(v -> choice.chose(value));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) { lp.setMarginStart(dp(3)); }
            bar.addView(tab, lp);
            out[i] = tab;
        }
        return new Segmented(bar, out, values);
    }

    /** Highlights the option whose value equals the given one. */
    void select(Segmented tabs, String value) {
        for (int i = 0; i < tabs.options.length; i++) {
            // A null value highlights nothing.
            boolean on = tabs.values[i].equals(value);
            TextView tab = tabs.options[i];
            tab.setTextColor(on ? text : text2);
            Drawable settled = on ? new LayerDrawable(new Drawable[] {rounded(dark ? surface2 : surface, 10)}) : null;
            tab.setBackground(pressable(settled, 10));
            tab.setSelected(on); // so the selection is reported to accessibility, not only shown
        }
    }

    /**
     * Up to two initials for a name: the first two digits of a number, otherwise the first letter or digit of
     * the first two words, upper-cased; "#" when there is nothing to use.
     */
    static String initials(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) { return "#"; }
        StringBuilder sb = new StringBuilder();
        if (Numbers.isNumber(trimmed)) {
            // Only ASCII digits are kept, so a name accepted as a number like "+1 555 0100" gives
            // "15".
            String digits = trimmed.replaceAll("[^0-9]", "");
            return digits.length() >= 2 ? digits.substring(0, 2) : digits.isEmpty() ? "#" : digits;
        }
        // words that do not start with a letter or digit are skipped
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) { continue; }
            // Words are the whitespace-separated runs of the trimmed name; "ana maria lopez" gives
            // "AM".
            int cp = word.codePointAt(0);
            if (!Character.isLetterOrDigit(cp)) { continue; }
            sb.appendCodePoint(Character.toUpperCase(cp));
            // Counting code points makes a letter stored as two chars count as one initial.
            if (sb.codePointCount(0, sb.length()) == 2) { break; }
        }
        return sb.length() == 0 ? "#" : sb.toString();
    }

    /**
     * Mixes two colours, {@code t} of the way from the first to the second, fully opaque.
     */
    static int blend(int from, int to, float t) {
        // The result is always opaque and the alpha of both inputs is ignored. For example,
        // blend(white, black, 0.25) gives 191 per channel (255 × 0.75 = 191.25).
        float k = 1f - t;
        return Color.argb(255,
                Math.round(Color.red(from) * k + Color.red(to) * t),
                Math.round(Color.green(from) * k + Color.green(to) * t),
                Math.round(Color.blue(from) * k + Color.blue(to) * t));
    }

    /** The colour with its alpha replaced by {@code t}. */
    static int alpha(int color, float t) {
        // t is expected in 0..1; other values do not yield a single alpha byte. t = 0.5 gives
        // round(127.5) = 128, which is alpha 0x80.
        return (color & 0x00ffffff) | (Math.round(t * 255) << 24);
    }

    /** Colours the status and navigation bars; {@code dark} gives them light icons, otherwise dark icons. */
    static void bars(Window window, int color, boolean dark) {
        if (window == null) { return; }
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            // Any other visibility flags already set are kept.
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Colours the navigation bar; {@code dark} gives it light icons, otherwise dark icons.
     */
    static void navBar(Window window, int color, boolean dark) {
        if (window == null) { return; }
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Colours the status bar; {@code dark} gives it light icons, otherwise dark icons. */
    static void statusBar(Window window, int color, boolean dark) {
        if (window == null) { return; }
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Shows a dialog with a title, an optional message, Cancel and a confirm button that runs {@code ok}. */
    static Dialog confirm(Activity activity, Ui ui, String title, String message,
                          String okLabel, boolean danger, Runnable ok) {
        Dialog dialog = new Dialog(activity);
        // This has to come before setContentView, because window features cannot be requested
        // after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(20), ui.dp(20), ui.dp(16), ui.dp(12));
        card.setBackground(ui.rounded(ui.surface, 24));

        card.addView(ui.label(title, 18, HEAVY, ui.text));
        if (message != null && !message.isEmpty()) {
            TextView body = ui.label(message, 14.5f, BODY, ui.text2);
            body.setPadding(0, ui.dp(8), ui.dp(4), 0);
            card.addView(body);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        actions.setPadding(0, ui.dp(14), 0, 0);
        TextView cancel = ui.textButton("Cancel", ui.text2, v -> dialog.dismiss());
        TextView confirm = ui.textButton(okLabel, danger ? ui.bad : ui.text, v -> {
            // ok runs only after dismissal has begun, so it never acts with this dialog still
            // open.
            dialog.dismiss();
            ok.run();
        });
        actions.addView(cancel);
        actions.addView(confirm);
        card.addView(actions);

        dialog.setContentView(card);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // the card draws its own rounded background
            // The card leaves 16dp on each side and is capped at 400dp. On a 360dp-wide screen it
            // is 328dp wide.
            int width = activity.getResources().getDisplayMetrics().widthPixels - ui.dp(32);
            window.setLayout(Math.min(width, ui.dp(400)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        // Focus starts on the confirm button, so keyboard and d-pad users can accept straight
        // away.
        confirm.requestFocus();
        return dialog;
    }
}
