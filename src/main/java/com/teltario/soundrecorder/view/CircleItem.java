/*
 * Holds one ripple ring for the meter: each CalcRadius call lowers its scale by the step, caps it
 * at maxAngle, and sets the radius to half the bitmap width × 1.252 × scale.
 */
package com.teltario.soundrecorder.view;

public class CircleItem {
    public int alpha;
    public float radius; // Radius of item
    public float angle;
    public float DROPOFF_STEP = 0.03f;
    public float maxAngle = 0;
    public int mOutWidth = 0;

    public CircleItem(int alpha, float angle, float step, float aMax, int OutWidth) {
        super();
        this.alpha = alpha;
        this.angle = angle;
        DROPOFF_STEP = step;
        maxAngle = aMax;
        mOutWidth = OutWidth;
    }

    public void CalcRadius() {
        angle -= DROPOFF_STEP;
        angle = Math.min(maxAngle, angle);
        radius = (mOutWidth / 2.0f) * 1.252f * angle;
    }
}
