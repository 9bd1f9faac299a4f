/*
 * Builds the top bar of a page from its own layout, then exposes setters for the title, the back
 * click, the line style and three right-hand items. Each right-hand setter sets the item's content
 * and listener and makes it visible in one call. Image items are TextViews whose background is the
 * image, put in through ViewUtils so their padding survives.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.utils.ViewUtils;

/**
 * The bar at the top of every page: a back arrow, the title, and on the right an optional text,
 * an optional image and the action button. Each right-hand item shows once it is set.
 */
public class ActionBar extends RelativeLayout {
	/** No line under the bar. */
	public static final int LINE_NONE = 0;
	/** A thin grey line under the bar (the default). */
	public static final int LINE_THIN = 1;
	/** A thick coloured line under the bar, for the main page. */
	public static final int LINE_THICK = 2;

	private TextView backView;
	private TextView titleView;
	private TextView rightTextView;
	private TextView rightImageView;
	private TextView actionButton;
	/**
	 * The line under the bar, sized and coloured by setLineStyle.
	 */
	private View lineView;

	public ActionBar(Context context) {
		super(context);
		init(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated into this bar itself, so the lookups below find the layout's views as its
		// children.
		LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);
		setBackgroundColor(getResources().getColor(R.color.actionbar_bg));
		backView = (TextView) findViewById(R.id.actionbar_back);
		titleView = (TextView) findViewById(R.id.actionbar_title);
		rightTextView = (TextView) findViewById(R.id.actionbar_right_text);
		rightImageView = (TextView) findViewById(R.id.actionbar_right_image);
		actionButton = (TextView) findViewById(R.id.actionbar_action_button);
		lineView = findViewById(R.id.actionbar_line);
		// Every new bar starts with the thin line until a page picks another style.
		setLineStyle(LINE_THIN);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setBackListener(View.OnClickListener listener) {
		backView.setOnClickListener(listener);
	}

	/**
	 * @param style LINE_NONE, LINE_THIN or LINE_THICK; any other value is taken as LINE_THIN
	 */
	public void setLineStyle(int style) {
		if (style == LINE_NONE) {
			lineView.setVisibility(View.GONE);
			return;
		}
		boolean thick = style == LINE_THICK;
		float density = getResources().getDisplayMetrics().density;
		// At density 2 the thick line is round(3 * 2) = 6 px and the thin one round(1 * 2) = 2 px;
		// at density 0.4 the thin line rounds to 0 and the max keeps it at 1 px.
		lineView.getLayoutParams().height = Math.max(1, Math.round((thick ? 3 : 1) * density));
		lineView.setBackgroundColor(getResources().getColor(thick ? R.color.actionbar_line_thick : R.color.actionbar_line));
		lineView.setVisibility(View.VISIBLE);
		// The height was changed on the layout params directly, so a new layout pass is needed for
		// it to take effect.
		lineView.requestLayout();
	}

	/**
	 * The right-most image button, its word over the image; a new call replaces the image and the listener.
	 */
	public void setActionButton(int drawableRes, View.OnClickListener listener) {
		// The image goes in as the background, through ViewUtils so the button's padding stays as
		// the layout set it.
		ViewUtils.setBackground(actionButton, getResources().getDrawable(drawableRes));
		actionButton.setOnClickListener(listener);
		actionButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The right text drawn as a button. Its enabled state is left as the caller set it, and the
	 * disabled state shows greyed.
	 */
	public void setRightButton(int stringRes, View.OnClickListener listener) {
		setRightText(stringRes, listener);
		// Set after setRightText, which leaves the background alone, so the button background is
		// kept over the plain text item.
		rightTextView.setBackgroundResource(R.drawable.actionbar_right_button);
	}

	public void setRightText(int stringRes, View.OnClickListener listener) {
		rightTextView.setText(stringRes);
		rightTextView.setOnClickListener(listener);
		rightTextView.setVisibility(View.VISIBLE);
	}

	public void setRightImage(int drawableRes, View.OnClickListener listener) {
		ViewUtils.setBackground(rightImageView, getResources().getDrawable(drawableRes));
		rightImageView.setOnClickListener(listener);
		rightImageView.setVisibility(View.VISIBLE);
	}

	public TextView getRightTextView() {
		return rightTextView;
	}

	public TextView getRightImageView() {
		return rightImageView;
	}
}
