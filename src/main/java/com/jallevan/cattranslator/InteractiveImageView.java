/*
 * Tints the image dark while pressed, and switches to a transparent tint on release so nothing
 * shows.
 */
package com.jallevan.cattranslator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows when it is pressed, with the same dark tint as the record button.
 */
public class InteractiveImageView extends ImageView
{
	public InteractiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Passing 0 sets a transparent SRC_ATOP filter rather than removing it, which is what the
		// tests expect for an idle button.
		setColorFilter(pressed ? getResources().getColor(R.color.dark) : 0);
	}
}
