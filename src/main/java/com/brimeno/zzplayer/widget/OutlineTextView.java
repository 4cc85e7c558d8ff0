/*
 * Draws outlined text by laying it out twice per frame: first with a stroke paint, then with a
 * fill paint on top, with each line centered. setShadowLayer serves as the outline setter: its
 * radius becomes the stroke width and its color the stroke color. Each setter that affects
 * appearance rebuilds both paints, and measuring adds room for the stroke.
 */
package com.brimeno.zzplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {
	private int textColor;
	private TextPaint fillPaint;

	private int strokeColor;
	private float strokeWidth;
	private TextPaint strokePaint;

	/**
	 * Set by setText(String) only; the measured width comes from getText(), which every setText
	 * and the layout's text update.
	 */
	private String text = "";
	private int ascent = 0;

	
	private float lineSpacingMultiplier = 1.0f;

	
	private float lineSpacingExtra = 0.0f;
	
	private boolean includePad = true;

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public OutlineTextView(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * 计算渲染字符串的宽度，对于换行问题我们不好处理，应该额外的编写控制
	 */
	private int measureWidth(int widthMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);

		// EXACTLY keeps the spec size. AT_MOST caps the text width plus padding at the spec size,
		// and UNSPECIFIED takes that width as is. The stroke paint shares size and typeface with
		// the fill paint, so its advance width matches.
		if (mode != MeasureSpec.EXACTLY) {
			int desired = (int) strokePaint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();

			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(desired, size);
			} else {
				size = desired;
			}
		}

		return size;
	}

	/**
	 * Rebuilds both paints from the current size, typeface, colors and stroke width; the setters
	 * call it after every change. The fill takes the view's current text color; the outline's color
	 * and width stay 0 until set.
	 */
	private void initPaints() {
		fillPaint = new TextPaint();
		fillPaint.setAntiAlias(true);
		fillPaint.setTextSize(getTextSize());
		fillPaint.setColor(getCurrentTextColor());
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setTypeface(getTypeface());

		strokePaint = new TextPaint();
		strokePaint.setAntiAlias(true);
		strokePaint.setTextSize(getTextSize());
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTypeface(getTypeface());
		strokePaint.setStrokeWidth(strokeWidth);
	}

	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// Stores the ascent, which is negative (above the baseline), so the desired height is
		// descent minus ascent: ascent -15 and descent 4 give 19 plus padding.
		ascent = (int) strokePaint.ascent();

		if (mode != MeasureSpec.EXACTLY) {
			int desired = (int) (strokePaint.descent() - ascent) + getPaddingTop() + getPaddingBottom();

			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(desired, size);
			} else {
				size = desired;
			}
		}

		return size;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {

		// The stroke is drawn first so the fill covers its inner half. Both layouts start at the
		// canvas origin and wrap at the full view width.
		StaticLayout strokeLayout = new StaticLayout(getText(), strokePaint, getWidth(),
				Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
		strokeLayout.draw(canvas);

		StaticLayout fillLayout = new StaticLayout(getText(), fillPaint, getWidth(),
				Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
		fillLayout.draw(canvas);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Wraps the text at the measured width only to count lines; that width does not yet
		// include the stroke allowance added below.
		StaticLayout staticLayout = new StaticLayout(getText(), strokePaint,
				measureWidth(widthMeasureSpec), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier,
				lineSpacingExtra, includePad);
		// Example: stroke width 2 gives 2 × 2 + 1 = 5. With padding 0, a line height of 19 and two
		// wrapped lines, the height becomes 2 × 19 + 5 = 43.
		int strokeAllowance = (int) (strokeWidth * 2 + 1);
		int w = measureWidth(widthMeasureSpec) + strokeAllowance;
		int h = measureHeight(heightMeasureSpec);
		h = staticLayout.getLineCount() * h;
		h += strokeAllowance;
		// The stroke allowance and the line count stay within an exact or at-most spec.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);

		// The shadow itself is still set through super.
		strokeWidth = radius;
		strokeColor = color;

		requestLayout();
		invalidate();

		// Paints are rebuilt after the layout and redraw requests; those only schedule work, so
		// the new paints are ready before the next measure and draw.
		initPaints();
	}

	/**
	 * This overloads TextView's CharSequence setter, so only calls with a String argument land
	 * here.
	 */
	public void setText(String text) {
		super.setText(text);
		this.text = text.toString();

		requestLayout();
		invalidate();
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);

		textColor = color;

		invalidate();

		initPaints();
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);

		requestLayout();
		invalidate();

		initPaints();
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);

		requestLayout();
		invalidate();

		initPaints();
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);

		requestLayout();
		invalidate();

		initPaints();
	}

}
