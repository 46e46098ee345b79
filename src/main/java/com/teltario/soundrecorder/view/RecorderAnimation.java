/*
 * Shows a pulsing ripple using three stacked image views that share one bitmap, decoded from a raw
 * resource and held through a soft reference. A caller passes a signal level to
 * startAnimation(double), which turns it into a target scale and hands a start scale and alpha to
 * the three-argument overload. That overload gives each view a repeating scale-and-fade set,
 * staggered 200 ms apart, or restarts the set the view already has. stopAnimation recycles the
 * bitmap and hides the views, and the next start decodes the bitmap again.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.AsusLog;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class RecorderAnimation extends FrameLayout {
	/**
	 * Soft, so the system may clear it under memory pressure; get() then returns null and the
	 * views simply show no image.
	 */
	private SoftReference<Bitmap> m_bitmapRipple;
	private ImageView[] m_imageRecorders;
	/**
	 * Target scale of the previous call; starting at 0 makes the first call take the growing
	 * branch.
	 */
	private float mPreSacle = 0.0F;

	public RecorderAnimation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecorderAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecorderAnimation(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		loadRecorderBitmap();
		this.m_imageRecorders = new ImageView[3];
		// Inflating must come before the lookups below, which find the three rays inside the
		// inflated layout.
		LayoutInflater.from(getContext()).inflate(R.layout.recorder_anim, this);
		this.m_imageRecorders[0] = ((ImageView) findViewById(R.id.recorder_ray_1));
		this.m_imageRecorders[1] = ((ImageView) findViewById(R.id.recorder_ray_2));
		this.m_imageRecorders[2] = ((ImageView) findViewById(R.id.recorder_ray_3));
	}

	/**
	 * On failure the reference is left as it was, which is null on the first load, so the views
	 * later get no image.
	 */
	private void loadRecorderBitmap() {
		try (InputStream in = getContext().getResources().openRawResource(R.drawable.asus_big_circle)) {
			m_bitmapRipple = new SoftReference<>(BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			AsusLog.e("RecorderAnimation", Log.getStackTraceString(e));
		} catch (OutOfMemoryError e) {
			AsusLog.e("RecorderAnimation", Log.getStackTraceString(e));
			System.gc();
		}
	}

	public final void stopAnimation() {
		// Only the first pass can recycle, because the reference is nulled inside the loop; later
		// passes just clear and hide their view.
		for (int i = 0; i < this.m_imageRecorders.length; i++) {
			if (this.m_bitmapRipple != null) {
				Bitmap localBitmap = this.m_bitmapRipple.get();
				if ((localBitmap != null) && (!localBitmap.isRecycled())) {
					localBitmap.recycle();
				}
			}
			this.m_bitmapRipple = null;
			ImageView localImageView = this.m_imageRecorders[i];
			localImageView.setImageBitmap(null);
			localImageView.setVisibility(View.GONE);
			localImageView.clearAnimation();
		}
	}
	
    public void startAnimation(double signal) {
        float fromAlpha = 0.6F;
        float minSacle = 1.1F;
        float maxSacle = 1.21F;

        // The span 0.11 times signal over 5 falls below 1.1 for any signal under 50 and is
        // clamped; signal 52 gives about 1.144, and 55 or more reaches the 1.21 cap.
        double d = (maxSacle - minSacle) * signal / 5.0;
        if (d < minSacle)
            d = minSacle;
        float toSacle = (float) (d > maxSacle ? maxSacle : d);
    	// A growing level starts 0.10 below the last target, with a floor of 1, and fades from
    	// 0.3; e.g. last 1.21 and target 1.21 runs 1.11 to 1.21.
    	if(toSacle>=mPreSacle){
    		float fromSacle = mPreSacle - 0.10f;
    		if (fromSacle < 1.00f)
    			fromSacle = 1;
    		if (fromSacle>=maxSacle)
    			fromSacle = maxSacle - 0.14f;
       		fromAlpha =0.3f;
    		startAnimation(fromSacle,toSacle,fromAlpha);
    	}else{
    		// A shrinking level grows from full size and starts the fade at 0.6.
    		startAnimation(1,toSacle,fromAlpha);
    	}
    	mPreSacle = toSacle;
    }
	

    public final void startAnimation(float fromSacle, float toSacle, float fromAlpha) {
    	// Reloads after stopAnimation has dropped the bitmap.
    	if (m_bitmapRipple == null) {
    		loadRecorderBitmap();
    	}
    	for (int i = 0; i < m_imageRecorders.length; i++) {
    		ImageView localImageView = this.m_imageRecorders[i];
    		localImageView.setImageBitmap(this.m_bitmapRipple != null ? this.m_bitmapRipple.get() : null);
    		localImageView.setVisibility(View.VISIBLE);
    		// Staggers the three rays at 0, 200 and 400 ms.
    		long startoffset = 200L * i;

    		// A view that already has a set only restarts it, so new scale and alpha values do not
    		// reach it.
    		if (localImageView.getAnimation() == null) {
    			Animation panimation=new ScaleAnimation(fromSacle, toSacle, fromSacle, toSacle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    			panimation.setRepeatCount(Animation.INFINITE);

    			Animation canimation = new AlphaAnimation(fromAlpha, 0.2f);
    			
    			AnimationSet animSet = new AnimationSet(true);
    			animSet.addAnimation(panimation);
    			animSet.addAnimation(canimation);
    			// Set on the set, so the scale and fade share one 300 ms run and the shared
    			// interpolator.
    			animSet.setDuration(300L);
    			animSet.setFillEnabled(true);
    			animSet.setFillBefore(true);
    			animSet.setStartOffset(startoffset);
    			animSet.setInterpolator(new AccelerateDecelerateInterpolator());
    			animSet.setAnimationListener(new RecorderAnimationHandler(this, localImageView));
    			localImageView.setAnimation(animSet);
    			localImageView.startAnimation(animSet);
    		}else{
    			localImageView.getAnimation().start();
    		}
    	}
    }
	
	/**
	 * Hides its ray when the set ends and removes the stagger after the first cycle.
	 */
	final class RecorderAnimationHandler implements Animation.AnimationListener {
		private ImageView m_imageVRecorder;

		public RecorderAnimationHandler(RecorderAnimation owner,
				ImageView imageView) {
			this.m_imageVRecorder = imageView;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			this.m_imageVRecorder.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
			// Later repeats begin at once instead of waiting the 200 ms step again.
			animation.setStartOffset(0L);
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	}
}
