/*
 * Bottom tab bar with four image buttons (home, boards, notify, my) and a notification badge
 * layout. Construction inflates the tabbar layout into this view, tints home black as the selected
 * tab and posts a TabBarEvent naming HomeFragment. A tap on a different tab moves the black tint
 * from the old button to the new one and posts a TabBarEvent carrying that tab's fragment class
 * name; the notify tab also posts NotiComeEvent(true). The fields current and currentId together
 * track the selected tab and must change in step.
 */
package com.calmevel.hyrz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.NotiComeEvent;
import com.calmevel.hyrz.controller.TabBarEvent;
import com.calmevel.hyrz.model.boards.BoardFragment;
import com.calmevel.hyrz.model.home.HomeFragment;
import com.calmevel.hyrz.model.message.NotificationFragment;
import com.calmevel.hyrz.model.my.MyFragment;
import com.calmevel.hyrz.utils.eventbus.EventBus;

/**
 * 主页底部工具条
 */

public class MainTabBar extends LinearLayout {

    /**
     * The button now tinted black; its tint is cleared before another tab takes over.
     */
    private ImageView current;
    /**
     * View id of the selected tab, compared with the tapped view's id so that a tap on the already
     * selected tab posts nothing.
     */
    private int currentId;

    public ImageButton home;
    private ImageButton board;
    public ImageButton notify;
    public ImageView noti_tag;
    public RelativeLayout noti_layout;
    private ImageButton me;


    public MainTabBar(Context context) {
        this(context, null);
    }

    public MainTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs after the field initializers, so onClickListener and notifyShow already hold
        // their values when it wires the buttons.
        init(context);
    }


    /**
     * 初期化
     *
     * @param context
     */
    private void init(Context context) {


        // Passing this as root attaches the inflated layout directly to this LinearLayout, so the
        // returned view is the bar itself and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.tabbar, this);
        noti_layout = (RelativeLayout) view.findViewById(R.id.noti_layout);
        noti_tag = (ImageView) view.findViewById(R.id.iv_noti_tag);
        home = (ImageButton) view.findViewById(R.id.home);
        home.setImageResource(R.mipmap.home);
        home.setOnClickListener(onClickListener);
        board = (ImageButton) view.findViewById(R.id.boards);
        board.setImageResource(R.mipmap.boards);
        board.setOnClickListener(onClickListener);
        notify = (ImageButton) view.findViewById(R.id.notify);
        notify.setImageResource(R.mipmap.notify);
        notify.setOnClickListener(onClickListener);
        me = (ImageButton) view.findViewById(R.id.my);
        me.setImageResource(R.mipmap.me);
        // During construction notifyShow is still false, so the badge layout starts hidden until
        // setNotifyVisible(true) is called.
        if(notifyShow){
            noti_layout.setVisibility(View.VISIBLE);
        }else{
            noti_layout.setVisibility(View.GONE);
        }
        me.setOnClickListener(onClickListener);

        home.setColorFilter(getResources().getColor(R.color.black));
        current = home;
        currentId = R.id.home;

        // Announces home as the initial tab with the same event a home tap would post, sent from
        // inside the constructor before the bar is attached to any window.
        EventBus.getDefault().post(new TabBarEvent(HomeFragment.class.getName(), false));
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps on the selected tab, so no duplicate TabBarEvent is posted and the tint
            // stays.
            if (v.getId() == currentId) return;
            switch (v.getId()) {
                case R.id.home:
                    currentId = v.getId();
                    current.clearColorFilter();
                    current = home;
                    EventBus.getDefault().post(new TabBarEvent(HomeFragment.class.getName(), false));
                    break;
                case R.id.boards:
                    currentId = v.getId();
                    current.clearColorFilter();
                    current = board;
                    EventBus.getDefault().post(new TabBarEvent(BoardFragment.class.getName(), false));
                    break;
                case R.id.notify:
                    currentId = v.getId();
                    current.clearColorFilter();
                    current = notify;
                    EventBus.getDefault().post(new TabBarEvent(NotificationFragment.class.getName(), false));
                    EventBus.getDefault().post(new NotiComeEvent(true));
                    break;
                case R.id.my:
                    currentId = v.getId();
                    current.clearColorFilter();
                    current = me;
                    EventBus.getDefault().post(new TabBarEvent(MyFragment.class.getName(), false));
                    break;
            }
            // Runs after every case; for an id that matches no case, current is unchanged and is
            // simply tinted again.
            current.setColorFilter(getResources().getColor(R.color.black));
        }
    };
    private boolean notifyShow = false;
    public void setNotifyVisible(boolean v) {
        notifyShow = v;
        // noti_layout is assigned in init; when it is null only the flag is stored.
        if (noti_layout != null) {
            if (notifyShow) {
                noti_layout.setVisibility(View.VISIBLE);
            } else {
                noti_layout.setVisibility(View.GONE);
            }
        }

    }
}
