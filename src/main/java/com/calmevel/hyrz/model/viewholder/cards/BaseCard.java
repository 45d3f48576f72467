/*
 * Common base for list item data: each subclass keeps its payload in a public field, sets type to
 * one of these constants in its constructor, and may change the divider height and color.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

public abstract class BaseCard {
    public static final int TYPE_FOOTER = -1;//列表底部
    public static final int VIEW_TYPE_TOPIC = 1;//列表
    public static final int VIEW_TYPE_NORMAL_TITLE = 2;//普通标题
    public static final int VIEW_TYPE_BOARD = 3;//板块
    public static final int VIEW_TYPE_GALLERY = 4;//轮播
    public static final int VIEW_TYPE_SPECIAL_TOPIC = 5;//推荐话题
    public static final int VIEW_TYPE_SEARCH_USER = 6;//搜索列表用户item
    public static final int VIEW_TYPE_PRIVATE_LETTER_RECEIVER = 7;//私信 对方头像
    public static final int VIEW_TYPE_PRIVATE_LETTER_MY = 8;//私信 我自己的头像
    public static final int VIEW_TYPE_DETAIL_HEADER = 50;//详情页 帖子头部
    public static final int VIEW_TYPE_DETAIL_FOOTER = 51;//详情页 帖子底部
    public static final int VIEW_TYPE_DETAIL_REPLIES = 52;//详情页 回复列表
    public static final int VIEW_TYPE_MY_PROFILE_HEAD = 30;//个人中心首页的头部
    public static final int VIEW_TYPE_MY_PROFILE_REPLY = 31;//个人中心 回复列表
    public static final int VIEW_TYPE_INVITATION = 80;//邀请记录
    public static final int VIEW_TYPE_WEBVIEW = 70;//显示内容
    public static final int VIEW_TYPE_SLIDER = 100;


    /**
     * Stays 0, which matches no constant here, until a subclass constructor sets it.
     */
    public int type;
    //这两个属性是为了增加item之间的分隔线
    public int dividerHeight=0;//高度
    /**
     * Read from app resources as each card is built, so MainApplication.getApp() must already be
     * set before any card is created.
     */
    public int dividerColor= MainApplication.getApp().getResources().getColor(R.color.light);//颜色

}
