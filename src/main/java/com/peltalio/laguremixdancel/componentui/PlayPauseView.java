/*
 * Round play/pause toggle that paints a filled circle in its current color and draws a
 * PlayPauseDrawable on top, clipped to an oval on Lollipop and later. play() and pause() set the
 * playing flag and hand it to the drawable. They then run a 200 ms color animation together with
 * the drawable's own animator, and isPlaying reports the flag. Color changes go through
 * COLOR_PROPERTY so ObjectAnimator can reach the private color accessors.
 */
package com.peltalio.laguremixdancel.componentui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.peltalio.laguremixdancel.R;

public class PlayPauseView extends FrameLayout {
	/**
	 * Property wrapper that lets ObjectAnimator read and write the private color field; each write
	 * goes through setColor, which invalidates the view so onDraw repaints.
	 */
	private static final Property<PlayPauseView, Integer> COLOR_PROPERTY = new Property(Integer.class, "color") {
		@Override
		public Object get(Object object) {
			return this.readColor((PlayPauseView) object);
		}

		@Override
		public void set(Object object, Object value) {
			this.writeColor((PlayPauseView) object, (Integer) value);
		}

		public Integer readColor(PlayPauseView play) {
			return play.getColor();
		}

		public void writeColor(PlayPauseView play, Integer value) {
			play.setColor(value);
		}
	};
	private final PlayPauseDrawable drawable;
	private final Paint paint = new Paint();
	private int width;
    private int height;
	private AnimatorSet animatorSet;
	private boolean playing;
	private final int pauseColor;
	private final int playColor;
	public boolean showCircle = true;
    private int color;

	public PlayPauseView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // FrameLayout skips onDraw by default; this turns drawing on so the circle and drawable
        // are painted.
        setWillNotDraw(false);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        color = typedValue.data;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
        drawable = new PlayPauseDrawable(context);
        // Registering this view as the callback, together with verifyDrawable, lets the drawable's
        // invalidations redraw this view.
        drawable.setCallback(this);

        // Both target colors are the theme accent resolved above, which is also the starting
        // color.
        pauseColor = typedValue.data;
        playColor = typedValue.data;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayPause);
        // showCircle stays true unless the PlayPause_showCircle attribute overrides it.
        showCircle = typedArray.getBoolean(R.styleable.PlayPause_showCircle, showCircle);
        typedArray.recycle();


	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    @Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

		// The drawable fills the whole view, and the cached size feeds the circle math in onDraw.
		drawable.setBounds(0, 0, w, h);
		width = w;
		height = h;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
	}

	private void setColor(int color) {
		this.color = color;
		invalidate();
	}

	private int getColor() {
		return color;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(color);
		// The radius is half the shorter side and the circle is centered; for example, a 120x80
		// view gets a circle of radius 40 at (60, 40).
		float r = Math.min(this.width, this.height) / 2f;
		if(showCircle) canvas.drawCircle(this.width / 2f, this.height / 2f, r, paint);

		drawable.draw(canvas);
	}

	public boolean isPlaying() {
		return playing;
	}

	public void showPlaying() { play(); }

	public void showPaused() { pause(); }

	public void play() {

		// Cancelling the running set first keeps an earlier color or morph animation from
		// competing with the new one.
		if (animatorSet != null) {
			animatorSet.cancel();
		}
		animatorSet = new AnimatorSet();

		ObjectAnimator colorAnim = ObjectAnimator.ofInt(this, COLOR_PROPERTY, playColor);
		playing = true;
		colorAnim.setEvaluator(new ArgbEvaluator());

		// The drawable gets the new state before its animator is created.
		drawable.setPlaying(playing);
		Animator morphAnim = drawable.createAnimator();

		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.setDuration(200);
		animatorSet.playTogether(colorAnim, morphAnim);
		animatorSet.start();

	}

	public void pause() {
		if (animatorSet != null) {
			animatorSet.cancel();
		}
		animatorSet = new AnimatorSet();

		ObjectAnimator colorAnim = ObjectAnimator.ofInt(this, COLOR_PROPERTY, pauseColor);
		playing = false;
		colorAnim.setEvaluator(new ArgbEvaluator());

		drawable.setPlaying(playing);
		Animator morphAnim = drawable.createAnimator();

		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.setDuration(200);
		animatorSet.playTogether(colorAnim, morphAnim);
		animatorSet.start();
	}
}
