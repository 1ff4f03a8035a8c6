/*
 * Extends i only to filter touch input: each constructor passes its arguments straight to the
 * superclass, and onTouchEvent hands events with two or more pointers to the superclass while
 * reporting single-pointer events as unconsumed.
 */
package com.ixnolio.simplestgallery.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.b.a.a.i;

public class ZoomPhotoView extends i {

    public ZoomPhotoView(Context context) {
        super(context);
    }

    public ZoomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomPhotoView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomPhotoView(Context context, AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        try {//Only multi-touch gestures are handled here; single touches are not consumed
            if (event.getPointerCount() > 1)
                return super.onTouchEvent(event);
            return false;
        }
        catch (Exception e){
            return super.onTouchEvent(event);
        }
    }
}
