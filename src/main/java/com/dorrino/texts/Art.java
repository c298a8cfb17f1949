/*
 * Draws two custom views for the screens, each from Paints, paths and rectangles set up once and
 * reused on every draw. Pair is a fixed-size picture: two rounded phone frames, warm on the left
 * and cool on the right, a dashed arc joining them, and a yellow dot at a fixed point along the
 * arc. Ring draws a shadowed disc with an arc inside it. The arc either spins endlessly while
 * spin(true) is on, or grows and turns with the value last passed to progress(). Both take their
 * colours and dp sizes from the Ui they are built with.
 */
package com.dorrino.texts;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Small drawn illustrations used by the screens.
 */
final class Art {

    private Art() {}

    /** Two phones joined by a dashed arc, with a dot partway along it. */
    static final class Pair extends View {

        private final Paint phone = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lip = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint beam = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arc = new Path();
        private final PathMeasure measure = new PathMeasure();
        private final float[] at = new float[2];

        private final Ui ui;

        Pair(Ui ui) {
            super(ui.context);
            this.ui = ui;
            // These colours don't follow the theme, so the phones look the same in light and dark.
            glass.setColor(0x38FFFFFF);
            lip.setColor(0x40000000);
            beam.setStyle(Paint.Style.STROKE);
            beam.setStrokeWidth(ui.dp(2.5f));
            beam.setStrokeCap(Paint.Cap.ROUND);
            beam.setColor(Ui.alpha(ui.text2, 0.55f));
            beam.setPathEffect(new DashPathEffect(
                    new float[]{ui.dp(5), ui.dp(5)}, 0));
            spark.setColor(0xFFF5C44A);
            halo.setColor(0x38F5C44A);
        }

        /**
         * Built once, on the first phone() call, from that call's y and height. Both calls in
         * onDraw pass the same y and height, so one pair of gradients fits both frames.
         */
        private Shader warm, cool;

        @Override protected void onMeasure(int ws, int hs) {
            // The measure spec is ignored: the view is always 196 by 112 dp.
            setMeasuredDimension(ui.dp(196), ui.dp(112));
        }

        private final RectF r = new RectF();

        /** A phone with a glass screen; the frame is warm or cool. */
        private void phone(Canvas c, float x, float y, float w, float h, boolean sent) {
            float rad = ui.dp(14);
            r.set(x, y, x + w, y + h);
            if (warm == null) {
                warm = new LinearGradient(0, y, 0, y + h, 0xFFE86A3A, 0xFFC22F6C, Shader.TileMode.CLAMP);
                cool = new LinearGradient(0, y, 0, y + h, 0xFF1C9AA2, 0xFF3A5BEB, Shader.TileMode.CLAMP);
            }
            phone.setShader(sent ? warm : cool);
            c.drawRoundRect(r, rad, rad, phone);
            // A darker lip along the bottom edge gives the frame a little depth.
            c.save();
            clip.reset();
            clip.addRoundRect(r, rad, rad, Path.Direction.CW);
            c.clipPath(clip);
            c.drawRect(x, y + h - ui.dp(4), x + w, y + h, lip);
            c.restore();
            // Glass screen.
            r.set(x + ui.dp(7), y + ui.dp(8), x + w - ui.dp(7), y + ui.dp(46));
            c.drawRoundRect(r, ui.dp(6), ui.dp(6), glass);
        }

        private final Path clip = new Path();

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float pw = ui.dp(54), ph = ui.dp(82);
            float phoneY = ui.dp(24);
            // Two phones at either edge, joined by an arc above them.
            float lx = 0, rx = w - pw;
            arc.reset();
            float ax = lx + pw - ui.dp(4), bx = rx + ui.dp(4), midY = phoneY + ui.dp(8);
            arc.moveTo(ax, midY);
            arc.cubicTo(ax + ui.dp(18), ui.dp(2), bx - ui.dp(18), ui.dp(2), bx, midY);
            // The arc is drawn before the phones. Its ends start 4 dp inside each frame, so the
            // phones cover them.
            canvas.drawPath(arc, beam);

            phone(canvas, lx, phoneY, pw, ph, true);
            phone(canvas, rx, phoneY, pw, ph, false);

            measure.setPath(arc, false);
            // getPosTan writes the point at 72% of the arc's length into at. The dot is drawn last
            // so it sits above the arc.
            measure.getPosTan(measure.getLength() * TRAVEL, at, null);
            canvas.drawCircle(at[0], at[1], ui.dp(10), halo);
            canvas.drawCircle(at[0], at[1], ui.dp(6), spark);
        }

        private static final float TRAVEL = 0.72f;
    }

    /** Progress disc: an arc that spins, or grows with progress. */
    static final class Ring extends View {

        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private ValueAnimator spin;
        private float angle, progress;

        Ring(Ui ui) {
            super(ui.context);
            disc.setColor(ui.dark ? ui.surface2 : ui.surface);
            disc.setShadowLayer(ui.dp(3), 0, ui.dp(1), 0x40000000);
            // A shadow layer on a non-text shape is only drawn in software rendering on older
            // Android versions, so this view uses a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(ui.dp(2.6f));
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setColor(ui.dark ? 0xFF8FD8DD : Ui.BRAND.base);
        }

        void progress(float value) {
            // The value is clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
            progress = Math.max(0, Math.min(1, value));
            invalidate();
        }

        void spin(boolean on) {
            // The null check keeps repeated spin(true) calls from starting a second animator. A
            // running animator sweeps angle from 0 to 360 every 900 ms and redraws on each step.
            if (on && spin == null) {
                spin = ValueAnimator.ofFloat(0, 360);
                spin.setDuration(900);
                spin.setRepeatCount(ValueAnimator.INFINITE);
                spin.setInterpolator(new LinearInterpolator());
                spin.addUpdateListener(a -> { angle = (float) a.getAnimatedValue(); invalidate(); });
                spin.start();
            } else if (!on && spin != null) {
                // Setting spin back to null is what tells onDraw to switch to the progress arc,
                // and angle is reset so the next spin starts from 0.
                spin.cancel(); spin = null; angle = 0;
            }
        }

        @Override protected void onDetachedFromWindow() { spin(false); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The radius is half the shorter side less 4 dp, which leaves room for the 3 dp shadow
            // and its 1 dp drop. In a 48 dp square, r is 20 dp and the arc radius is 10.4 dp.
            float r = Math.min(cx, cy) - 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(cx, cy, r, disc);
            float ring = r * 0.52f;
            box.set(cx - ring, cy - ring, cx + ring, cy + ring);
            boolean spinning = spin != null;
            // Broken (90° gap) when spinning; an arc that grows with progress otherwise.
            float sweep = spinning ? 270f : 300f * progress;
            // Angles start at three o'clock and turn clockwise, so -90 is the top. At progress 0.5
            // the arc sweeps 150° starting at 10°. At progress 1 it sweeps 300° starting at 110°.
            float start = spinning ? angle : -90f + 200f * progress;
            canvas.drawArc(box, start, sweep, false, arc);
        }
    }
}
