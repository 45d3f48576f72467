/*
 * Builds a settings screen as a RecyclerView list of rows and spacer strips, and sends row taps to
 * account binding, about, cache clearing and logout. MyAdapter.build fills one list of MyBaseItem
 * entries in display order. getItemViewType reads each entry's type, onCreateViewHolder creates a
 * row or a plain spacer view, and onBindViewHolder fills it and stores the entry as the view's
 * tag. One shared click listener reads that tag back and chooses an action by comparing the row
 * title with string resources. Binding state and the do-not-disturb flag come from
 * PreferencesStore, and logout clears the session there once the server replies.
 */
package com.calmevel.hyrz.model.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.UserExitRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_setting);

        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow only finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter fills its rows in its constructor, and the shown code calls build() nowhere
        // else, so the rows reflect the session state at the moment the screen opens.
        MyAdapter adapter = new MyAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.setting_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Asks for confirmation first. Only the positive button sends the logout request; the negative
     * button's empty handler just lets the dialog dismiss.
     */
    private void userExit() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.exit)
                .setMessage(String.format(getString(R.string.exit_ask), getString(R.string.app_name)))
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserExitRequest request = new UserExitRequest();
                        new RequestLogic.Builder()
                                .setTaskId("user_exit")
                                .setRequest(request)
                                .setListener(new KoalaTaskListener<GeneralResponse>() {
                                    @Override
                                    protected void onResponse(GeneralResponse result) {
                                        // Runs only after the server answers. The local session is
                                        // cleared before HomeActivity is launched, then this
                                        // screen finishes so it is not left behind on the back
                                        // stack.
                                        PreferencesStore.getInstance().clearSession();
                                        Intent intent = new Intent();
                                        intent.setClass(SettingActivity.this, HomeActivity.class);
                                        // Replaces the HomeActivity below, so only one is left on the back stack.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        SettingActivity.this.startActivity(intent);
                                        SettingActivity.this.finish();
                                    }
                                })
                                .build()
                                .execute();
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Deletes a file or a directory tree on background threads, while the success toast is shown
     * at once, before any deletion runs. Each recursive call starts its own thread, so a folder
     * holding three images spawns three more threads, one per child.
     */
    private void deleteFile(final File file) {
        ToastUtil.show(R.string.clean_success);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        File files[] = file.listFiles();
                        // A directory that is empty, or whose listing returns null, is deleted
                        // directly; otherwise each child is passed back into deleteFile.
                        if (files == null || files.length == 0) {
                            file.delete();
                        } else {
                            for (File f : files) {
                                deleteFile(f);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds spacer and row entries in display order; adapter positions index straight into
         * this list.
         */
        private List<MyBaseItem> list;

        MyAdapter() {
            list = new ArrayList<>();
            build();
        }

        /**
         * Clears and refills the list; the phone, WeChat and Weibo group appears only when a
         * session exists. Logged out this gives 9 entries: a 10.0F spacer, then four
         * spacer-and-row pairs for disturb, about, clean cache and exit. Logged in gives 14, with
         * two 25.0F spacers back to back after the account group.
         */
        public void build() {
            list.clear();
            list.add(new MySlider(DisplayMetricsTools.dp2px(10.0F)));
            if (PreferencesStore.getInstance().getSession() != null) {
                list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));

                list.add(new MyItem(R.mipmap.ic_phone, getString(R.string.phone)));
                list.add(new MyItem(R.mipmap.ic_wechat, getString(R.string.wechat)));
                list.add(new MyItem(R.mipmap.ic_weibo, getString(R.string.weibo)));

                list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));
            }
            list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));
            list.add(new MyItem(R.mipmap.ic_not_disturb, getString(R.string.disturb)));

            list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));
            list.add(new MyItem(R.mipmap.ic_info, getString(R.string.about)));

            list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));
            list.add(new MyItem(R.mipmap.ic_info, getString(R.string.clean_cache)));

            list.add(new MySlider(DisplayMetricsTools.dp2px(25.0F)));
            list.add(new MyItem(R.mipmap.ic_info, getString(R.string.exit)));
        }

        /**
         * One listener instance is shared by every holder. It finds the entry through the tag set
         * in onBindViewHolder and picks the action by title text, so row titles must stay
         * distinct.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBaseItem item = (MyBaseItem) v.getTag();
                // Spacer strips carry a MySlider tag and have no action.
                if (!(item instanceof MyItem)) return;

                // The three account rows open UnBindActivity with the title and the isBind value
                // computed during binding. The do-not-disturb row matches no branch here because
                // its switch has its own listener.
                if (!((MyItem) item).title.equals(getString(R.string.phone)) && !((MyItem) item).title.equals(getString(R.string.weibo)) && !((MyItem) item).title.equals(getString(R.string.wechat))) {
                    if (((MyItem) item).title.equals(getString(R.string.about))) {
                        Intent intent = new Intent();
                        intent.setClass(SettingActivity.this, AboutOurActivity.class);
                        startActivity(intent);
                    } else if (((MyItem) item).title.equals(getString(R.string.exit))) {
                        userExit();
                    } else if (((MyItem) item).title.equals(getString(R.string.clean_cache))) {
                        deleteFile(SDCardUtil.getUploadTopicImageCache());
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this, UnBindActivity.class);
                    intent.putExtra("intent_unbind_type", ((MyItem) item).title);
                    intent.putExtra("intent_isBind", ((MyItem) item).isBind);
                    startActivity(intent);
                }
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // 1: setting row, 2: spacer
            switch (viewType) {
                case MyBaseItem.TYPE_ITEM:
                    // The row is inflated against parent for layout params but not attached, since
                    // RecyclerView adds it itself.
                    holder = new MyItemViewHolder(LayoutInflater.from(SettingActivity.this).inflate(R.layout.my_item, parent, false));
                    break;
                case MyBaseItem.TYPE_SLIDER:
                    // Spacers are bare Views made with the application context; their height and
                    // colour are set in onBindViewHolder.
                    holder = new MySliderViewHolder(new View(MainApplication.getApp()));
                    break;
                default:
                    break;
            }
            // Any other view type leaves holder null, so the listener is attached only when a
            // holder was built.
            if (holder != null)
                holder.itemView.setOnClickListener(onClickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof MyItemViewHolder) {
                // Every row hides its icon, so the icon resources given to MyItem are never
                // displayed.
                final MyItem item = (MyItem) list.get(position);
                ((MyItemViewHolder) holder).title.setText(item.title);
                ((MyItemViewHolder) holder).icon.setVisibility(View.GONE);

                if (item.title.equals(getString(R.string.disturb))) {
                    ((MyItemViewHolder) holder).iv_enter.setVisibility(View.GONE);
                    ((MyItemViewHolder) holder).sw.setVisibility(View.VISIBLE);

                    // setChecked below is called in code, and saving sits in a click listener
                    // rather than a checked-change listener, so restoring the stored flag neither
                    // saves it again nor shows a toast.
                    boolean flag = PreferencesStore.getInstance().getIsDisturb();

                    ((MyItemViewHolder) holder).sw.setChecked(flag);

                    ((MyItemViewHolder) holder).sw.setOnClickListener(new View.OnClickListener() {
                        // By the time the click listener runs, the switch has already toggled, so
                        // isChecked reports the new state, and that state is saved.
                        @Override
                        public void onClick(View v) {
                            if (((MyItemViewHolder) holder).sw.isChecked()) {
                                PreferencesStore.getInstance().saveIsDisturb(true);
                                ToastUtil.show(R.string.disturb_true);
                            } else {
                                PreferencesStore.getInstance().saveIsDisturb(false);
                                ToastUtil.show(R.string.disturb_flase);
                            }
                        }
                    });
                } else if (item.title.equals(getString(R.string.exit))) {
                    ((MyItemViewHolder) holder).iv_enter.setVisibility(View.GONE);
                    ((MyItemViewHolder) holder).title.setTextColor(getResources().getColor(R.color.focus));
                } else if (item.title.equals(getString(R.string.clean_cache))) {
                    ((MyItemViewHolder) holder).iv_enter.setVisibility(View.GONE);
                }

                // Rows with a non-empty tag show a bound or unbound status in place of the arrow.
                // isBind is written here, so the click listener later passes the state that was
                // last shown.
                if (StringUtils.isEmpty(item.tag)) {
                    ((MyItemViewHolder) holder).status.setVisibility(View.GONE);
                } else {
                    ((MyItemViewHolder) holder).status.setVisibility(View.VISIBLE);
                    ((MyItemViewHolder) holder).iv_enter.setVisibility(View.GONE);
                    if (support(item.tag)) {
                        item.isBind = true;
                        ((MyItemViewHolder) holder).status.setText(getString(R.string.bind));
                        ((MyItemViewHolder) holder).status.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        item.isBind = false;
                        ((MyItemViewHolder) holder).status.setText(getString(R.string.unbind));
                        ((MyItemViewHolder) holder).status.setTextColor(getResources().getColor(R.color.focus));
                    }
                }
            } else if (holder instanceof MySliderViewHolder) {
                // The height comes from the entry, for example the dp2px result of 25.0F, and the
                // width fills the parent.
                MySlider item = (MySlider) list.get(position);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        item.height);

                holder.itemView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
                holder.itemView.setLayoutParams(lp);
            }
            // Every holder, row or spacer, gets its entry as its tag, and the shared click
            // listener reads it from there.
            holder.itemView.setTag(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The entry's own type field sets the view type, so every entry must carry 1 or 2 for
            // onCreateViewHolder to build a holder.
            return list.get(position).type;
        }

        /**
         * Scans login_methods in the stored user info in order. It returns true on the first exact
         * string match, and false when the list is empty or nothing matches.
         */
        private boolean support(String tag) {
            SessionResponse sessionResponse = PreferencesStore.getInstance().getUserInfo();
            for (int i = 0; i < sessionResponse.login_methods.size(); i++) {
                if (sessionResponse.login_methods.get(i).equals(tag)) {
                    return true;
                }
            }
            return false;
        }
    }
}
