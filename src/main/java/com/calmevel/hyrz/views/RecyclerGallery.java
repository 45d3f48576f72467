package com.calmevel.hyrz.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.network.response.BannerResponse;
import com.calmevel.hyrz.network.response.model.Banner;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerGallery extends FrameLayout {
	private ViewPager viewPager;
	private List<View> views;
	private BannerResponse response;
	private boolean cycle;

	private Context ctx;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Advances one page every 3000 ms on the main thread and re-posts itself only while cycle is
	 * true, so pause() stops the chain.
	 */
	private Runnable cycleRunnable = new Runnable() {
		@Override
		public void run() {
			if (cycle) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				handler.postDelayed(cycleRunnable, 3000);
			}
		}
	};
	private OnRvItemClickListener onRvItemClickListener;

	public RecyclerGallery(Context context) {
		this(context , null);
	}

	public RecyclerGallery(Context context, AttributeSet attrs) {
		this(context, attrs ,0);
	}

	public RecyclerGallery(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		ctx = context;
		View vi = LayoutInflater.from(context).inflate(R.layout.recycler_gallery, null);
		views = new ArrayList<View>();

		viewPager = (ViewPager) vi.findViewById(R.id.recycler_gallery_view_pager);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pause();
					break;
				case MotionEvent.ACTION_UP:
					resume();
					break;
				}
				// Returning false leaves the event to the pager so swiping and clicks still work;
				// touch only pauses auto-advance until the finger lifts.
				return false;
			}
		});
		addView(vi);
	}

	public void setListener(OnRvItemClickListener l) {
		onRvItemClickListener = l;
	}

	/**
	 * A null response, or one with no banners, hides the whole gallery.
	 */
	public void setData(BannerResponse resp) {
		response = resp;
		clear();
	}

	private void build() {
		views.clear();
		if (null != response) {
			// The pager holds the shown page and one on each side, each needing a view of its own,
			// so one or two banners are repeated until there are at least three.
			List<Banner> banners = new ArrayList<Banner>(response.banners);
			while (!banners.isEmpty() && banners.size() < 3) {
				banners.addAll(response.banners);
			}
			for (Banner banner : banners) {
				SimpleDraweeView aSDV = new SimpleDraweeView(ctx);
				aSDV.setScaleType(ImageView.ScaleType.CENTER_CROP);

				aSDV.setTag(R.id.icc_rv_click, banner);
				GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(200).setPlaceholderImage(R.color.bg)
						.setFailureImage(R.color.bg);
				GenericDraweeHierarchy hierarchy = builder.build();
				aSDV.setHierarchy(hierarchy);
				aSDV.setImageURI(banner.image.url);
				aSDV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != onRvItemClickListener) {
							Banner banner = (Banner) v.getTag(R.id.icc_rv_click);
							onRvItemClickListener.onGalleryClick(banner);
						}
					}
				});
				views.add(aSDV);
			}
		}
		if (views.size() > 0) {
			RecyclerAdapter adapter = new RecyclerAdapter(views);
			viewPager.setAdapter(adapter);
			// Starting at 100 leaves room to swipe backwards from the first page; page 100 shows
			// banner 100 % size, so with 3 banners it opens on index 1, not 0.
			viewPager.setCurrentItem(100);

			resume();
			setVisibility(VISIBLE);
		} else {
			pause();
			setVisibility(GONE);
		}
	}

	/**
	 * Removing pending callbacks before clearing the flag keeps one chain at most; resume()
	 * without pause() would post a second chain.
	 */
	private void pause() {
		handler.removeCallbacks(cycleRunnable);
		cycle = false;
	}

	private void resume() {
		cycle = true;
		handler.postDelayed(cycleRunnable, 3000);
	}

	public void clear() {
		pause();
		build();
	}

	/**
	 * Auto-advance stops while the gallery is out of its window, so a closed screen is not kept
	 * alive by it, and goes on when the gallery is back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!cycle && views.size() > 0) {
			resume();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		pause();
	}

	class RecyclerAdapter extends PagerAdapter {
		public List<View> views;

		public RecyclerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// The count is effectively unbounded so the pager can scroll forever; instantiateItem
			// maps each position back onto views by modulo.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			if (views.size() > 0) {
				try {
					// destroyItem leaves a page's view in the pager, so a view asked for again at a
					// later position still has a parent; addView then throws, the exception is
					// swallowed, and the pager lays the view out at its new position.
					collection.addView(views.get(position % views.size()), 0);
				} catch (Exception e) {
				}
				return views.get(position % views.size());
			} else
				return null;
		}
	}
}
