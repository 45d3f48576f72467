/*
 * Turns a search view into an expanding search bar that shrinks when tapped and grows back when
 * the back view is tapped, reporting state over the app's EventBus. A 150 ms ValueAnimator changes
 * the search view's layout width between two widths measured on the first tap, fading the back
 * view in and the search icon out as it narrows. The open animation shows and focuses the input
 * and raises the keyboard when it ends, while the close animation clears the input and hides it
 * and the keyboard when it starts. SearchShowEvent reports each finished open or close, and
 * SearchEditEvent reports each text change.
 */
package com.calmevel.hyrz.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.SearchEditEvent;
import com.calmevel.hyrz.controller.SearchShowEvent;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.eventbus.EventBus;

public class SearchToolbar extends FrameLayout {
	/**
	 * isSearch turns true only when the open animation ends and false only when the close
	 * animation ends; animating blocks a second animation from starting while one runs.
	 */
	private boolean isSearch = false;
	private boolean animating = false;
	private EditText input;
	/**
	 * Pixel widths of the search view when open (min) and closed (max); both stay zero until the
	 * first tap on the search view.
	 */
	private int minWidth;
	private int maxWidth;
	private View search;
	private View back;
	private View icon;

	private InputMethodManager inputMethodManager;
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.toolbar_search:
					// Measured lazily because the view has no width before layout; the 30 dp gap
					// is also the divisor in the alpha maths, so the back view reaches full
					// opacity exactly at minWidth.
					if (minWidth == 0) {
						minWidth = search.getWidth() - DisplayMetricsTools.dp2px(30.0F);
					}
					if (maxWidth == 0) {
						maxWidth = search.getWidth();
					}
					openSearch();
					break;
				case R.id.toolbar_back:
					closeSearch();
					break;
			}
		}
	};
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Posts the whole current text on every change, including the clearing done by
			// closeSearch.
			EventBus.getDefault().post(new SearchEditEvent(s.toString()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public SearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SearchToolbar(Context context) {
		this(context, null);
	}

	public SearchToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		RelativeLayout vi = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.toolbar_search, null);
		input = (EditText) vi.findViewById(R.id.toolbar_search_input);
		search = vi.findViewById(R.id.toolbar_search);
		search.setOnClickListener(onClickListener);
		back = vi.findViewById(R.id.toolbar_back);
		back.setOnClickListener(onClickListener);
		icon = vi.findViewById(R.id.toolbar_search_icon);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		addView(vi);
		input.addTextChangedListener(watcher);

	}

	public boolean inSearch() {
		return isSearch;
	}

	/**
	 * Does nothing if the bar is already open or an animation is running.
	 */
	public void openSearch() {
		if (isSearch) {

		} else if (animating) {

		} else {
			ValueAnimator valueAnimator = ValueAnimator.ofInt(maxWidth, minWidth);
			valueAnimator.setDuration(150);
			valueAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					animating = false;
					isSearch = true;
					input.setVisibility(View.VISIBLE);
					input.requestFocus();
					// Runs after the input is visible and focused, so the keyboard comes up for
					// it.
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					EventBus.getDefault().post(new SearchShowEvent(true));
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int width = ((Integer) animation.getAnimatedValue()).intValue();
					ViewGroup.LayoutParams params = search.getLayoutParams();
					params.width = width;
					search.setLayoutParams(params);
					// With maxWidth 300 px and 30 dp equal to 90 px, minWidth is 210; at width
					// 255, p is 45 and alpha is 0.5, so back and icon are both half visible.
					float p = maxWidth - params.width;
					float alpha = p / DisplayMetricsTools.dp2px(30.0F);
					back.setAlpha(alpha);
					icon.setAlpha(1 - alpha);
				}
			});
			valueAnimator.start();
		}
	}

	public void closeSearch() {
		if (isSearch) {
			if (animating) {

			} else {
				// Clearing first posts a SearchEditEvent with an empty string, before the bar
				// starts to widen.
				input.setText("");
				ValueAnimator valueAnimator = ValueAnimator.ofInt(minWidth, maxWidth);
				valueAnimator.setDuration(150);
				valueAnimator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						animating = true;
						// Input and keyboard go away at the start, so neither shows while the bar
						// widens.
						input.setVisibility(View.GONE);
						inputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
						isSearch = false;
						EventBus.getDefault().post(new SearchShowEvent(false));
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int width = ((Integer) animation.getAnimatedValue()).intValue();
						ViewGroup.LayoutParams params = search.getLayoutParams();
						params.width = width;
						search.setLayoutParams(params);
						float p = maxWidth - params.width;
						float alpha = p / DisplayMetricsTools.dp2px(30.0F);
						back.setAlpha(alpha);
						icon.setAlpha(1 - alpha);
					}
				});
				valueAnimator.start();
			}
		}
	}
}
