/*
 * An EditText whose context-only constructor applies blue text, a background in the bg colour and
 * a large text size; the constructors taking attributes leave styling to the layout.
 */
package com.calmevel.hyrz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

public class VideoEditText extends EditText {
	public VideoEditText(Context context) {
		super(context);
		int color = context.getResources().getColor(R.color.blue);
		setTextColor(color);
		setBackgroundResource(R.color.bg);
		// getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it from being
		// scaled twice.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getApp().getResources().getDimension(R.dimen.text_size_large));
	}

	public VideoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
