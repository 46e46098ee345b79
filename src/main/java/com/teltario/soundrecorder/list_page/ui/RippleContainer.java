/*
 * A ConstraintLayout that takes over all touch handling for its children and paints a radial
 * ripple from the touch point on top of them. Every event is intercepted and fed to a
 * GestureDetector; taps and long presses are then replayed on the topmost visible child under the
 * finger through performClick or performLongClick. ACTION_DOWN records the ripple center, and a
 * show-press or tap grows radius through rippleAnimator. ACTION_UP or ACTION_CANCEL fades the
 * paint alpha through fadeAnimator, whose end resets radius, alpha and both animators so the next
 * gesture can start a new ripple.
 */
package com.teltario.soundrecorder.list_page.ui;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.teltario.soundrecorder.R;

import java.util.function.Predicate;

public class RippleContainer extends ConstraintLayout {

    /**
     * Resting paint alpha on the 0–255 scale; the fade animates from this value to 0 and restores
     * it when the fade ends.
     */
    private static final int DEFAULT_ALPHA = 76;
    private static final int DEFAULT_DURATION = 300;
    private static final int DEFAULT_FADE_DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Gates only the ripple drawing; clicks are still forwarded to children when it is false.
     */
    private boolean rippleEnable = true;

    /**
     * Ripple center from the last ACTION_DOWN and the current radius driven by radiusProperty; a
     * radius of 0 draws nothing.
     */
    private float x, y, radius;
    private ObjectAnimator rippleAnimator, fadeAnimator;
    private final int rippleColor;
    private final GestureDetector gestureDetector;

    public RippleContainer(Context context) {
        this(context, null);
    }

    public RippleContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rippleColor = ContextCompat.getColor(context, R.color.colorOnBackground);
        paint.setAlpha(DEFAULT_ALPHA);
        // Without this the ViewGroup may skip draw(), and the ripple painted there would never
        // appear.
        setWillNotDraw(false);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View view = findHitChild(e, View::isLongClickable);
                if (view != null) {
                    view.performLongClick();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Starts the ripple here too, because a quick tap can end before onShowPress
                // fires; if a ripple is already running, this call does nothing.
                startRipple();
                View view = findHitChild(e, View::isClickable);
                if (view != null) {
                    view.performClick();
                }

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                startRipple();
            }
        });
    }

    /**
     * Reused by findHitChild so a hit test does not allocate a new Rect each time.
     */
    private final Rect r = new Rect();

    private View findHitChild(MotionEvent ev, Predicate<View> predicate) {
        // Walks the children from last to first so the one drawn on top wins. Hit rects are in
        // this view's coordinates, matching the event's x and y. A null predicate accepts any
        // visible child.
        for (int index = getChildCount() - 1; index >= 0; index--) {
            View child = getChildAt(index);
            if (child.getVisibility() == VISIBLE && (predicate == null || predicate.test(child))) {
                child.getHitRect(r);
                if (r.contains((int) ev.getX(), (int) ev.getY())) {
                    return child;
                }
            }
        }

        return null;
    }

    public void setRippleEnable(boolean enable) {
        rippleEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepts, so children never receive touches directly and get clicks only
        // through the gesture listener above.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startFadeOut();
                break;
        }

        // Returns true to keep receiving the rest of the gesture.
        return true;
    }

    private void startRipple() {
        // Starts at most one ripple per gesture, since rippleAnimator stays set until the fade
        // ends.
        if (rippleEnable && rippleAnimator == null) {
            rippleAnimator = ObjectAnimator.ofFloat(this, radiusProperty, 0, getEndRadius());
            rippleAnimator.setDuration(DEFAULT_DURATION);
            rippleAnimator.setInterpolator(new DecelerateInterpolator());
            rippleAnimator.start();
        }
    }

    private void startFadeOut() {
        // There is nothing to fade when no ripple was started, for example when a drag ended
        // before a show-press.
        if (rippleAnimator == null) return;

        // Cancels any fade still running so that two fades never drive the alpha at once.
        cancelAnimation(fadeAnimator);

        fadeAnimator = ObjectAnimator.ofInt(this, alphaProperty, DEFAULT_ALPHA, 0);
        fadeAnimator.setDuration(DEFAULT_FADE_DURATION);
        fadeAnimator.setInterpolator(new AccelerateInterpolator());
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                alphaProperty.set(RippleContainer.this, DEFAULT_ALPHA);
                radiusProperty.set(RippleContainer.this, 0f);
                rippleAnimator = fadeAnimator = null;
            }
        });

        fadeAnimator.start();
    }

    private void cancelAnimation(Animator animator) {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    private float getEndRadius() {
        int width = getWidth();
        int height = getHeight();

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        // Picks the farther edge on each axis, which gives the distance to the farthest corner.
        // Tripling it leaves that corner only a third of the way into the fade to transparent.
        // Example: for a 200x100 view touched at (50, 20), distanceX = 150 and distanceY = 80, the
        // hypotenuse is 170, and the end radius is 510.
        float distanceX = halfWidth > x ? width - x : x;
        float distanceY = halfHeight > y ? height - y : y;

        return (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2)) * 3;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw so the ripple lies over the children.
        super.draw(canvas);
        drawGradientRipple(canvas);
    }

    private void drawGradientRipple(Canvas canvas) {
        if (radius <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs from rippleColor at the touch point to transparent at radius, and
        // CLAMP keeps it transparent beyond that. drawPaint fills the whole canvas, with the paint
        // alpha applied on top.
        paint.setShader(new RadialGradient(x, y, radius, rippleColor, 0, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
    }

    /**
     * Lets ObjectAnimator drive the radius; set invalidates to redraw, and both accessors ignore
     * the object argument and act on this view.
     */
    private final Property<RippleContainer, Float> radiusProperty = new Property<RippleContainer, Float>(Float.class, "radius") {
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
     * Lets the fade animator drive the paint alpha read by drawGradientRipple; each set
     * invalidates so the fading ripple is redrawn every frame.
     */
    private final Property<RippleContainer, Integer> alphaProperty = new Property<RippleContainer, Integer>(Integer.class, "rippleAlpha") {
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
}
