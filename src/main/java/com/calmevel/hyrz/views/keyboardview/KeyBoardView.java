/*
 * Builds the action panel: the names in KeyBoardAction.actionMap are split into pages of at most
 * eight, each page becomes a four-column GridView with an ActionGvAdapter, and the pages are shown
 * in the given ViewPager through ActionKeyBoardPageAdapter. initAction derives a square cell size
 * from the screen width and sizes the pager to one grid. The instance registers itself as item
 * click listener of every grid it creates.
 */
package com.calmevel.hyrz.views.keyboardview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

import java.util.ArrayList;
import java.util.List;

public class KeyBoardView implements AdapterView.OnItemClickListener {

    private ActionKeyBoardPageAdapter pageAdapter;
    private Context context;
    private ViewPager vp_action;
    private EditText editText;

    public KeyBoardView(Context context, ViewPager vp_action, EditText editText) {
        this.context = context;
        this.vp_action = vp_action;
        this.editText = editText;
    }

    /**
     * 初始化功能按钮
     */
    public void initAction() {

        // 获取屏幕宽度
        int gvWidth = DisplayMetricsTools.getWidthPixels();
        // Grid边距大小
        int padding = DisplayMetricsTools.dp2px(8);
        // Grid的水平间距
        int horizontalSpacing = 0;
        // Grid列数
        int numColumns = 4;
        // Five paddings are subtracted: the two outer edges plus the three gaps between four
        // columns, which createActionGridView also sets to padding; with a 1080 px screen and 24
        // px padding, itemWidth = (1080 - 120) / 4 = 240 and gvHeight = 240 * 2 + 72 = 552.
        int itemWidth = (gvWidth - ((padding + horizontalSpacing) * (numColumns + 1))) / numColumns;
        // 计算Grid的高度（两行）
        int gvHeight = itemWidth * 2 + padding * 3;

        List<GridView> gvs = new ArrayList<>();
        List<String> actionNames = new ArrayList<>();
        // 遍历所有功能名称，每8个生成一个Grid

        for (String actionName : KeyBoardAction.actionMap.keySet()) {
            actionNames.add(actionName);
            // Eight cells fill the four columns by two rows that gvHeight leaves room for; a full
            // chunk becomes a page and a new list is started so later pages do not share it.
            if (actionNames.size() == 8) {
                GridView gv = createActionGridView(actionNames, gvWidth, padding, itemWidth, gvHeight);
                gvs.add(gv);
                // 重置
                actionNames = new ArrayList<>();
            }

        }

        // 剩余不足8个的也生成一个Grid
        if (actionNames.size() > 0) {
            GridView gv = createActionGridView(actionNames, gvWidth, padding, itemWidth, gvHeight);
            gvs.add(gv);
        }

        // 将多个GridView添加显示到ViewPager中
        pageAdapter = new ActionKeyBoardPageAdapter(gvs);
        vp_action.setAdapter(pageAdapter);
        // 设置ViewPager的宽高
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gvWidth, gvHeight);
        // The pager gets the same width and height as each grid, so a page shows exactly one whole
        // grid.
        vp_action.setLayoutParams(params);

    }

    /**
     * 创建显示功能按钮的GridView
     */
    private GridView createActionGridView(List<String> actionNames, int gvWidth, int padding, int itemWidth,
                                          int gvHeight) {
        // 创建GridView
        GridView gv = new GridView(context);
        gv.setBackgroundResource(R.color.bg);
        gv.setSelector(R.color.transparent);
        // 设置4列
        gv.setNumColumns(4);

        // 设置GridView的边距和间距
        gv.setPadding(padding, padding, padding, padding);
        gv.setHorizontalSpacing(padding);
        gv.setVerticalSpacing(padding);

        // 设置GridView的宽高
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(gvWidth, gvHeight);
        gv.setLayoutParams(params);

        ActionGvAdapter adapter = new ActionGvAdapter(context, actionNames, itemWidth);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        return gv;
    }

    /**
     * 功能按钮GridView的点击处理
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter itemAdapter = parent.getAdapter();
        if (itemAdapter instanceof ActionGvAdapter) {
            ActionGvAdapter adapter = (ActionGvAdapter) itemAdapter;
        }

    }

}
