/*
 * Draws a circle filled with a colour given as a hex string, always with a grey ring, inside the
 * view's padding. setColor parses the text, keeps whether it worked and redraws; onDraw skips the
 * fill when parsing failed and draws nothing when the view is too small for a ring.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import map.android.baidu.carwash.log.Logger;

/**
 * A round swatch of a car colour, with a thin grey ring so that white still shows.
 */
public class ColorView extends View {
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * False when no colour was given or it could not be parsed; onDraw then draws the ring alone.
	 */
	private boolean hasColor;

	public ColorView(Context context) {
		super(context);
		init();
	}

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		fillPaint.setStyle(Paint.Style.FILL);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.LTGRAY);
		// One density-independent pixel, but never thinner than 1 px on low-density screens.
		ringPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	/**
	 * @param color a colour as "#rrggbb" (the leading '#' may be left out); one that cannot be read
	 *              leaves only the empty ring
	 */
	public void setColor(String color) {
		// Cleared first, so a bad or null colour does not leave the previous item's fill in a
		// reused row.
		hasColor = false;
		if (color != null) {
			String c = color.trim();
			try {
				// "ff0000" gets its '#' added and parses as red; text that is not a colour throws
				// IllegalArgumentException, which is caught below.
				fillPaint.setColor(Color.parseColor(c.startsWith("#") ? c : "#" + c));
				hasColor = true;
			} catch (IllegalArgumentException e) {
				Logger.warn("ColorView", "not a colour: " + color);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The stroke is centred on the path, so half its width is taken off; a 40 by 40 px area
		// with a 2 px ring gives r = 20 - 1 = 19 and the ring stays inside the bounds.
		float r = Math.min(w, h) / 2f - ringPaint.getStrokeWidth() / 2f;
		// A view too small to hold the ring draws nothing.
		if (r <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		if (hasColor) {
			// The fill is drawn before the ring so the ring lies on top of the fill's edge.
			canvas.drawCircle(cx, cy, r, fillPaint);
		}
		canvas.drawCircle(cx, cy, r, ringPaint);
	}
}
