/*
 * Draws a single line of text on a plain View, sized to fit the view. Text, gravity, colour and
 * starting size come from XML attributes; gravity sets the paint's alignment, and onDraw picks the
 * matching x. Whenever the size or text changes, the paint size is replaced with what
 * Utils.getBiggestFontSizeToFillTheView returns for MAX_FONT_SIZE and 90% of the view's width and
 * height.
 */
package com.alrilio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;

public class TextSizeSelfAdaptTextView extends View {

	private static final int GRAVITY_LEFT = 0;
	private static final int GRAVITY_CENTER = 1;
	private static final int GRAVITY_RIGHT = 2;

	protected static final float MAX_FONT_SIZE = 40f;
	/**
	 * Fraction of the view's width and height given to the fit; a 200 by 50 view passes 180 by 45.
	 */
	protected static final float TEXT_WIDTH_RATIO = 0.9f;
	protected static final float TEXT_HEIGHT_RATIO = 0.9f;

	protected int gravity;
	protected String text;
	protected int textColor;
	protected float textSize;

	protected int width;
	protected int height;

	/**
	 * Holds colour, alignment and the fitted size; onDraw reads only this paint, not the textColor
	 * and textSize fields.
	 */
	protected Paint textPaint = new Paint();

	public TextSizeSelfAdaptTextView(Context context) {
		this(context, null);
	}

	public TextSizeSelfAdaptTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextSizeSelfAdaptTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		textPaint.setAntiAlias(true);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextSizeSelfAdaptTextView);
		text = array.getString(R.styleable.TextSizeSelfAdaptTextView_text);
		// Values other than the three GRAVITY_ constants leave the paint's default alignment and
		// the centre x in onDraw.
		gravity = array.getInt(R.styleable.TextSizeSelfAdaptTextView_gravity, GRAVITY_LEFT);
		array.recycle();

		// The colour defaults to black and the size to 15. This size is later replaced in the paint
		// by the fitted size.
		array = context.obtainStyledAttributes(attrs, R.styleable.TextAppearance);
		if (array != null) {
			textColor = array.getColor(R.styleable.TextAppearance_textColor, Color.BLACK);
			textSize = array.getDimension(R.styleable.TextAppearance_textSize, 15f);
		}
		array.recycle();

		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);

		switch (gravity) {
		case GRAVITY_LEFT:
			textPaint.setTextAlign(Paint.Align.LEFT);
			break;
		case GRAVITY_CENTER:
			textPaint.setTextAlign(Paint.Align.CENTER);
			break;
		case GRAVITY_RIGHT:
			textPaint.setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}

	public int getGravity() {
		return gravity;
	}

	public String getText() {
		return text;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (TextUtils.isEmpty(text))
			return;

		// The advance width of one wide glyph stands in for the font height.
		float fontHeight = textPaint.measureText("我");

		// width is an int, so the centre truncates: a width of 101 gives 50.
		float x = width / 2;
		switch (gravity) {
		case GRAVITY_LEFT:
			x = 0;
			break;
		case GRAVITY_CENTER:
			x = width / 2;
			break;
		case GRAVITY_RIGHT:
			x = width;
			break;
		}
		// Centres the glyph box vertically: height 40 and fontHeight 20 give a baseline of 30,
		// drawn 4 pixels higher at 26.
		float y = fontHeight / 2 + height / 2;

		canvas.drawText(text, x, y - 4, textPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;

		// Uses the text field, so text set before the first layout, when width and height were
		// still 0, is refitted here.
		float fontSize = Utils.getBiggestFontSizeToFillTheView(MAX_FONT_SIZE, text, (int) (width * TEXT_WIDTH_RATIO), (int) (height * TEXT_HEIGHT_RATIO));
		textPaint.setTextSize(fontSize);
	}

	/**
	 * The paint alignment follows the new gravity, and a redraw is requested.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
		textPaint.setTextAlign(gravity == GRAVITY_CENTER ? Paint.Align.CENTER : gravity == GRAVITY_RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
		invalidate();
	}

	public void setText(int resId) {
		setText(getResources().getString(resId));
	}

	public void setText(String text) {

		this.text = text;

		float fontSize = Utils.getBiggestFontSizeToFillTheView(MAX_FONT_SIZE, text, (int) (width * TEXT_WIDTH_RATIO), (int) (height * TEXT_HEIGHT_RATIO));
		textPaint.setTextSize(fontSize);

		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
		invalidate();
	}

	/**
	 * Only the field changes; the paint keeps the fitted size.
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
}
