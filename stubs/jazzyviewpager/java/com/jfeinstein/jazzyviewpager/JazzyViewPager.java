// Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager): a ViewPager that keeps each page's
// object by position and turns pages like a tablet (a rotation about the vertical axis) when the
// Tablet effect is set.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet
    }

    private final HashMap<Integer, Object> objects = new HashMap<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        if (effect == TransitionEffect.Tablet) {
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // position: 0 the shown page, -1 / 1 one page to the left / right.
                    float offset = Math.max(-1f, Math.min(1f, position));
                    page.setPivotX(offset < 0 ? page.getWidth() : 0);
                    page.setPivotY(page.getHeight() * 0.5f);
                    page.setRotationY(30f * offset);
                }
            });
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public View findViewFromObject(int position) {
        Object object = objects.get(position);
        if (object == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getAdapter().isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }
}
