/*
 * Shows a board's topics as two swipeable tabs, with an underline slider that follows the swipe,
 * plus a floating post button. The pager's scroll callback moves the slider half a screen width
 * per page. Selecting a page recolours the tab labels and calls checkTop on that tab's fragment.
 * FabShowEvent messages, received only between onStart and onStop, slide the button out or back
 * in, while isShow and animating keep one animation at a time. Tapping the button asks for login
 * when there is no session; otherwise it checks the stored create_topic permission before opening
 * the publish screen.
 */
package com.calmevel.hyrz.model.boards;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.controller.FabShowEvent;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;

/**
 * 板块详情fragment
 */
public class BoardContentFragment extends BaseFragment {

    /**
     * Static, so it is computed once when the class loads: half the screen width, one slot per
     * tab. On a 1080-pixel screen it is 540.
     */
    private static final int sliderW = DisplayMetricsTools.getWidthPixels() / 2;
    private MyTextView history, reply;
    /**
     * Left offset of the slider under the first tab. It stays 0, so the slider starts at the left
     * edge.
     */
    private int margin = 0;
    private ViewPager viewPager;
    private View slider;
    private HomePageAdapter adapter;
    /**
     * animating is true while a button animation runs, and isShow records whether the button sits
     * at its resting place. Both are reset in onCreateView because a new view starts with the
     * button shown.
     */
    private boolean animating;
    private boolean isShow;

    private FloatingActionButton mFab;

    /**
     * Tapping a tab label jumps the pager to that page, which in turn fires onPageSelected for the
     * colours.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tab_slider_new:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tab_slider_reply:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    /**
     * true shows the button and false hides it. A request is dropped while an animation runs or
     * when the button is already in that state.
     */
    private Subscription<FabShowEvent> subscription = new Subscription<FabShowEvent>() {

        @Override
        public void handleMessage(FabShowEvent event) {
            if (event.isShow) {
                showFab();

            } else {
                dismissFab();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_board_detail, container, false);
        animating = false;
        isShow = true;

        mFab = (FloatingActionButton) root.findViewById(R.id.fragment_post_board_fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored session, the user is sent to login instead of the publish
                // screen.
                if (PreferencesStore.getInstance().getSession() == null) {
                    ToastUtil.show(R.string.no_login);
                    LoginUtils.LoginActivity();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PublishBoardContentActivity.class);
                    // The board id and title are forwarded from this activity's own intent to the
                    // publish screen.
                    intent.putExtra("intent_board_id", getActivity().getIntent().getStringExtra("intent_board_id"));
                    intent.putExtra("intent_toolbar_titile", getActivity().getIntent().getStringExtra("intent_toolbar_titile"));
                    // These roles are the copy that BoardFragment saves to PreferencesStore after
                    // loading boards.
                    UserRolesResponse lastResponse = PreferencesStore.getInstance().getUserRoles();
                    boolean hasPermission= PermissionUtils.checkPermission(getActivity().getIntent().getStringExtra("intent_board_id"),lastResponse.create_topic);
                    if (hasPermission) {
                        startActivity(intent);
                    } else {
                        ToastUtil.show(R.string.no_premission_to_post);
                    }
                }
            }
        });

        slider = root.findViewById(R.id.tab_slider_view);

        viewPager = (ViewPager) root.findViewById(R.id.tab_slider_view_page);
        adapter = new HomePageAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The slider's left edge tracks the swipe at (position + offset) × sliderW. With
                // sliderW 540, position 0 at offset 0.5 gives 270, and position 1 at offset 0
                // gives 540.
                int sliderShift = (int) (sliderW * positionOffset);
                int shiftNum = sliderShift + sliderW * (position);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
                lp.leftMargin = margin + shiftNum;
                slider.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // adapter.instantiateItem returns the tab fragment the pager shows (after a
                // recreation the restored one, not getItem's new one), so the casts below match
                // case 0 and case 1.
                switch (position) {
                    case 0:
                        history.setTextColor(getResources().getColor(R.color.focus));
                        reply.setTextColor(getResources().getColor(R.color.gray));
                        ((BoardNewFragment) adapter.instantiateItem(viewPager, position)).checkTop();
                        break;
                    case 1:
                        history.setTextColor(getResources().getColor(R.color.gray));
                        reply.setTextColor(getResources().getColor(R.color.focus));
                        ((BoardReplyFragment) adapter.instantiateItem(viewPager, position)).checkTop();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        history = (MyTextView) root.findViewById(R.id.tab_slider_new);
        history.setOnClickListener(onClickListener);

        reply = (MyTextView) root.findViewById(R.id.tab_slider_reply);
        reply.setOnClickListener(onClickListener);

        // Page 0 is shown first, so its label starts in the focus colour.
        history.setTextColor(getResources().getColor(R.color.focus));
        reply.setTextColor(getResources().getColor(R.color.gray));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sizes the slider to one tab slot and places it under the first tab before any scroll
        // callback moves it.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        lp.width = sliderW;
        lp.leftMargin = margin;
        slider.setLayoutParams(lp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(subscription);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(subscription);
    }

    private void showFab() {
        if (!isShow && !animating) {
            animating = true;
            // Slides the button up from 220 dp below its resting place to 0 over 150 ms. isShow
            // flips only when the animation ends, so a hide request during the slide is dropped.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mFab, View.TRANSLATION_Y, DisplayMetricsTools.dp2px(220), 0);
            animator.setDuration(150);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                    isShow = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    private void dismissFab() {
        if (isShow && !animating) {
            animating = true;
            // The reverse of showFab: moves the button 220 dp down and marks it hidden only when
            // the animation ends.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mFab, View.TRANSLATION_Y, 0, DisplayMetricsTools.dp2px(220));
            animator.setDuration(150);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                    isShow = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    /**
     * Serves two tab fragments that are created once with the adapter. getItem hands back those
     * same instances rather than new ones; after a recreation the pager shows the restored ones
     * instead.
     */
    class HomePageAdapter extends FragmentStatePagerAdapter {
        /**
         * instantiate resolves to Fragment.instantiate through the enclosing fragment, using that
         * fragment's context.
         */
        BoardNewFragment newFragment = (BoardNewFragment) instantiate(getContext(), BoardNewFragment.class.getName());
        BoardReplyFragment replyFragment = (BoardReplyFragment) instantiate(getContext(), BoardReplyFragment.class.getName());

        public HomePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two tabs; getItem returns null for any other position.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = newFragment;
                    break;
                case 1:
                    fragment = replyFragment;
                    break;
            }
            return fragment;
        }
    }
}
