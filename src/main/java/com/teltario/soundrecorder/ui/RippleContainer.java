/*
 * ConstraintLayout that takes every touch away from its children and paints a radial gradient
 * ripple, centred on the touch point, over its content. Events go through a GestureDetector. A
 * shown press or a tap starts a ripple whose radius grows. A tap or a long press is forwarded to
 * the topmost visible child under the finger that is clickable or long-clickable. Release or
 * cancel fades the paint alpha to zero, and when the fade ends the radius and alpha are reset for
 * the next touch. Both animators drive private Property objects whose setters invalidate the view,
 * so each frame redraws the ripple.
 */
package com.teltario.soundrecorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.teltario.soundrecorder.R;

import java.util.Optional;
import java.util.function.Predicate;

public class RippleContainer extends ConstraintLayout {
    /**
     * Shared by both properties. Its alpha 0x4C is the ripple's resting opacity, and its shader is
     * replaced on every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Current ripple radius in pixels. Zero or less means nothing is drawn.
     */
    private float radius;
    /**
     * Non-null from the start of a ripple until its fade-out ends. While set, it blocks a second
     * ripple and allows a fade-out.
     */
    private ObjectAnimator rippleAnimator;
    private ObjectAnimator fadeAnimator;
    /**
     * Touch-down position in this view's coordinates. It is both the ripple centre and the input
     * to getEndRadius.
     */
    private float x;
    private float y;
    /**
     * When false, no ripple starts and no fade runs, but taps and long presses still reach the
     * children.
     */
    private boolean rippleEnable = true;
    /**
     * Reused hit rectangle, so findHitChild creates no Rect per event.
     */
    private final Rect r = new Rect();

    /**
     * The setter ignores its target argument, writes this instance's radius and redraws.
     */
    private final Property<RippleContainer, Float> radiusProperty =
        new Property<RippleContainer, Float>(Float.class, "radius") {
            @Override
            public Float get(RippleContainer object) {
                return radius;
            }

            @Override
            public void set(RippleContainer object, Float value) {
                radius = value;
                invalidate();
            }
        };

    /**
     * Animatable ripple opacity, stored as the paint's alpha.
     */
    private final Property<RippleContainer, Integer> alphaProperty =
        new Property<RippleContainer, Integer>(Integer.class, "rippleAlpha") {
            @Override
            public Integer get(RippleContainer object) {
                return paint.getAlpha();
            }

            @Override
            public void set(RippleContainer object, Integer value) {
                paint.setAlpha(value);
                invalidate();
            }
        };

    private final int rippleColor;

    private final GestureDetector gestureDetector;

    public RippleContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rippleColor = ContextCompat.getColor(context, R.color.colorOnBackground);
        // Same 0x4C as the fade-out's start value and the value restored after it.
        paint.setAlpha(0x4C);
        // Clears the flag that lets a ViewGroup skip its own draw pass, so the overridden draw
        // runs.
        setWillNotDraw(false);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Only a long-clickable child under the finger gets the long click. If none is
                // found, nothing happens.
                findHitChild(e, View::isLongClickable).ifPresent(View::performLongClick);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Covers taps too quick for onShowPress. If a ripple already started, this call
                // does nothing.
                startRipple();
                findHitChild(e, View::isClickable).ifPresent(View::performClick);
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                startRipple();
            }
        });
    }

    /**
     * Walks children from last to first, the top of the drawing order, so overlapping children
     * resolve to the one drawn on top. Invisible or gone children and children failing shouldCheck
     * are skipped, and a null predicate accepts any visible child. Hit rects share this view's
     * coordinates with the event.
     */
    private Optional<View> findHitChild(MotionEvent e, @Nullable Predicate<View> shouldCheck) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && (shouldCheck == null || shouldCheck.test(child))) {
                child.getHitRect(r);
                // Event coordinates are truncated to int for Rect.contains.
                if (r.contains((int) e.getX(), (int) e.getY())) {
                    return Optional.of(child);
                }
            }
        }
        return Optional.empty();
    }

    public void setRippleEnable(boolean enable) {
        rippleEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts every gesture from its first event, so children never receive touches
        // directly. They only get the performClick and performLongClick calls made above.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The detector reports the press later and the tap on release, so x and y are already set
        // from ACTION_DOWN when startRipple reads them.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release starts the fade even while the grow animation is still running, and both
                // then run together.
                startFadeOut();
                break;
        }
        return true;
    }

    private void startRipple() {
        // Blocks a second grow animation while one is running or still fading.
        if (rippleEnable && rippleAnimator == null) {
            rippleAnimator = ObjectAnimator.ofFloat(this, radiusProperty, 0, getEndRadius());
            rippleAnimator.setDuration(300);
            rippleAnimator.setInterpolator(new DecelerateInterpolator());
            rippleAnimator.start();
        }
    }

    private void startFadeOut() {
        // Nothing to fade when no ripple started, for example when ripples are disabled.
        if (rippleAnimator == null) {
            return;
        }
        // Cancels any earlier fade before starting a new one.
        cancelAnimation(fadeAnimator);
        fadeAnimator = ObjectAnimator.ofInt(this, alphaProperty, 0x4C, 0);
        fadeAnimator.setDuration(300);
        fadeAnimator.setInterpolator(new AccelerateInterpolator());
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the resting alpha and zero radius, then clears both animators so the
                // next touch can start a fresh ripple.
                alphaProperty.set(RippleContainer.this, 0x4C);
                radiusProperty.set(RippleContainer.this, 0f);
                rippleAnimator = null;
                fadeAnimator = null;
            }
        });
        fadeAnimator.start();
    }

    private void cancelAnimation(@Nullable Animator animator) {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    /**
     * Takes the distance from the touch point to the farther edge on each axis, combines them with
     * Pythagoras and triples the result. Example: a 400x200 view touched at (100, 50). 100 < 200
     * gives dx 300 and 50 < 100 gives dy 150, so sqrt(112500) ≈ 335.4, times 3 ≈ 1006. Tripling
     * keeps the farthest corner well inside the gradient, away from its transparent edge.
     */
    private float getEndRadius() {
        final int width = getWidth();
        final int height = getHeight();

        final int halfWidth = width / 2;
        final int halfHeight = height / 2;

        final float distanceX = halfWidth > x ? width - x : x;
        final float distanceY = halfHeight > y ? height - y : y;

        return (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2)) * 3;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the ripple is painted over them.
        super.draw(canvas);
        drawGradientRipple(canvas);
    }

    private void drawGradientRipple(Canvas canvas) {
        if (radius <= 0.0f) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);

        // Goes from rippleColor at the centre to fully transparent at the radius and stays clamped
        // beyond it. The paint alpha scales the whole gradient during the fade.
        Shader shader = new RadialGradient(x, y, radius, rippleColor, 0,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Fills the whole clip. The shader confines the visible tint to the circle.
        canvas.drawPaint(paint);
    }
}
