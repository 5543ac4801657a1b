package it.norsatix.mobile.baron.classes;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, when laid out, shrinks its text size until the text fits its bounds, and
 * tells its listener the old and new size (in pixels).
 */
public class AutoResizeTextView extends TextView {

	public interface OnTextResizeListener {
		void onTextResize(TextView textView, float oldSize, float newSize);
	}

	// Smallest text size, in pixels
	private static final float MIN_TEXT_SIZE = 8;

	private OnTextResizeListener mTextResizeListener;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		mTextResizeListener = listener;
	}

	/**
	 * A size change here asks for a new layout, whose pass finds that the text fits.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resizeText();
	}

	private void resizeText() {
		// Compound padding includes the space taken by compound drawables, so only the area left
		// for text counts.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// Before the first layout the size is zero, and empty text has nothing to fit.
		if (width <= 0 || height <= 0 || text.length() == 0) return;

		float oldSize = getTextSize();
		float newSize = oldSize;
		// A copy, so measuring at trial sizes never changes the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		// Steps down 1 px per try and stops at MIN_TEXT_SIZE even if the text still overflows;
		// e.g. 20 px text that fits at 14 px takes 6 layouts. The size only ever shrinks, so
		// shorter text later keeps the smaller size.
		while (newSize > MIN_TEXT_SIZE && textHeight(text, paint, newSize, width) > height) {
			newSize = Math.max(newSize - 1, MIN_TEXT_SIZE);
		}
		// Only a real change is applied and reported, which also ends the relayout cycle.
		if (newSize != oldSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			if (mTextResizeListener != null) mTextResizeListener.onTextResize(this, oldSize, newSize);
		}
	}

	// Height of the text laid out in that width (a word wider than it wraps, so it counts too)
	@SuppressWarnings("deprecation")
	private int textHeight(CharSequence text, TextPaint paint, float size, int width) {
		paint.setTextSize(size);
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
	}
}
