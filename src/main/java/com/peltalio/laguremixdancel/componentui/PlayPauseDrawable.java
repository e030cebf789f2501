/*
 * Draws an icon that morphs between a play triangle and two pause bars. draw interpolates each of
 * the eight corner points between the PLAY and PAUSE tables by progress. createAnimator moves
 * progress toward the target set by setPlaying and redraws on every frame, so setPlaying must come
 * first because the target is read when the animator is built.
 */
package com.peltalio.laguremixdancel.componentui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Icon of PlayPauseView: a play triangle that morphs into two pause bars (progress 0 = play,
 * 1 = pause).
 */
public class PlayPauseDrawable extends Drawable {

    // Corners (x, y in 0..1) of the two halves: the triangle's left and right halves, then the bars.
    private static final float[][] PLAY = {{0, 0, .5f, .25f, .5f, .75f, 0, 1}, {.5f, .25f, 1, .5f, 1, .5f, .5f, .75f}};
    /**
     * Each half is four x, y pairs; PLAY and PAUSE must keep the same corner order so that each
     * corner slides to its partner.
     */
    private static final float[][] PAUSE = {{0, 0, .35f, 0, .35f, 1, 0, 1}, {.65f, 0, 1, 0, 1, 1, .65f, 1}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress = 0;
    private boolean playing = false;

    public PlayPauseDrawable(Context context) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public Animator createAnimator() {
        // Starts from the current progress, so a toggle in the middle of an animation continues
        // from where the icon is instead of jumping.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, playing ? 1f : 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        return animator;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The icon takes the middle 40% of the bounds.
        float size = Math.min(bounds.width(), bounds.height()) * 0.4f;
        // With bounds of 100 by 200, size is 40 and the icon's top-left corner sits at (30, 80).
        float left = bounds.exactCenterX() - size / 2, top = bounds.exactCenterY() - size / 2;
        path.reset();
        for (int half = 0; half < 2; half++) {
            for (int i = 0; i < 8; i += 2) {
                // Linear interpolation: at progress 0.5 the left half's second corner has x
                // halfway from .5 to .35, which is .425.
                float x = left + size * (PLAY[half][i] + (PAUSE[half][i] - PLAY[half][i]) * progress);
                float y = top + size * (PLAY[half][i + 1] + (PAUSE[half][i + 1] - PLAY[half][i + 1]) * progress);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            // Each half is closed on its own, giving two separate shapes in one path.
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
