/*
 * Supplies a GridView with one square icon cell per action name, looking each icon up through
 * KeyBoardAction.getImgByName; KeyBoardView creates one adapter per page of up to eight names and
 * passes in the cell width it computed.
 */
package com.calmevel.hyrz.views.keyboardview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class ActionGvAdapter extends BaseAdapter {

    private Context context;
    private List<String> actionNames;
    private int itemWidth;

    public ActionGvAdapter(Context context, List<String> actionNames, int itemWidth) {
        this.context = context;
        this.actionNames = actionNames;
        this.itemWidth = itemWidth;
    }

    @Override
    public int getCount() {
        return actionNames.size();
    }

    @Override
    public String getItem(int position) {
        return actionNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new ImageView is built on every call and convertView is never reused, so each cell
        // gets the current size and icon.
        ImageView iv = new ImageView(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemWidth);

        // A quarter of the width on each side leaves the icon half the cell size, e.g. a 120 px
        // icon inside a 240 px cell.
        iv.setPadding(itemWidth / 4, itemWidth / 4, itemWidth / 4, itemWidth / 4);

        iv.setLayoutParams(params);
        String actionName = actionNames.get(position);
        iv.setImageResource(KeyBoardAction.getImgByName(actionName));
        return iv;

    }

}
