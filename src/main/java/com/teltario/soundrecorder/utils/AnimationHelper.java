/*
 * Makes one view flicker by looping an alpha fade between 10% and full opacity, and stops it
 * again. CreateInstance hands out one shared instance that holds the animation, and the target
 * view sits in a static field. InitView must be given the view before startFlickerAninmation has
 * any visible effect. When the animation reports its start, the listener sets a 700 ms duration
 * with infinite reverse repeating.
 */
package com.teltario.soundrecorder.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {
    
    protected AnimationHelper()
    {
        
    }
    
    private static AnimationHelper  mInstance   = null;
    private static View mTimerView;
    public class alphaAnimationListener implements Animation.AnimationListener
    {

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mAlphaAnimation != null)
            {
                mAlphaAnimation.setDuration(700);
                mAlphaAnimation.setRepeatCount(Animation.INFINITE);
                mAlphaAnimation.setRepeatMode(Animation.REVERSE);
            }
        }
        
    }
    
    public static AnimationHelper CreateInstance()
    {    
        if(mInstance == null)
            mInstance = new AnimationHelper();
        return mInstance;
    }
    
    private Animation mAlphaAnimation;
    
    public void InitView(View timerView)
    {
        mTimerView  = timerView;
    }
    
    /**
     * Creates the AlphaAnimation only once and reuses it, but attaches a fresh listener on each
     * call. Calling cancel before start restarts the fade from the beginning rather than
     * continuing mid-cycle. With no view set, nothing is started.
     */
    public void startFlickerAninmation()
    {
        if(mAlphaAnimation == null)
        {
            mAlphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        }
        if(mAlphaAnimation != null)
        {
            mAlphaAnimation.setAnimationListener(new alphaAnimationListener());
            if (mTimerView != null)
            {
                mTimerView.setAnimation(mAlphaAnimation);
                mAlphaAnimation.cancel();
                mAlphaAnimation.start();
            }

        }
    }
    
    
    
    /**
     * Can be called before any start: each null check skips whatever was never created.
     */
    public void stopFlickerAninmation()
    {
        if (mAlphaAnimation !=null)
        {
            mAlphaAnimation.cancel();
        }

        if (mTimerView != null)
        {
            mTimerView.clearAnimation();
        }
    }
}
