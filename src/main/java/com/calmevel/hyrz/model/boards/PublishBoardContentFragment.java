/*
 * Drives a topic editor made of a title field above a vertical list of body blocks: text fields,
 * images and video-link fields. The list can be loaded from an edit intent or a saved draft, or
 * start as one empty field. Blocks keep their order in the container and are also chained to their
 * neighbours through prev/next view tags, which each insert, backspace merge and load updates
 * together. currentView follows the focused text field and is where images, videos and chosen
 * mentions go. Typing "@" opens a chooser whose result comes back as an event and is remembered in
 * userMap. The host reads results through getTitle, getContent, getImages and saveDraftContent,
 * and hears readiness through events the shared text watcher posts.
 */
package com.calmevel.hyrz.model.boards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.model.home.AtChooseActivity;
import com.calmevel.hyrz.model.home.AtChooseEvent;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.persistence.TopicDraft;
import com.calmevel.hyrz.persistence.TopicDraftContent;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.VideoEditText;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class PublishBoardContentFragment extends BaseFragment {

    private InputMethodManager imm;
    private EditText title;
    /**
     * Holds the body blocks in display order; getContent, getImages and saveDraftContent walk its
     * children in this order.
     */
    private LinearLayout contentContainer;
    /**
     * The body field that last gained focus or was last created; images, videos and chosen
     * mentions are placed relative to it.
     */
    private View currentView;
    /**
     * Shared by the title and every body field, so an edit anywhere re-runs both the "@" check and
     * the title-length readiness check.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires when the changed text ends in "@" and the title is not focused, so an "@" at
            // the end of the title itself opens nothing. Tag 2 is echoed back in the AtChooseEvent
            // and checked by the subscription.
            if (s.toString().endsWith("@") && !title.hasFocus()) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AtChooseActivity.class);
                intent.putExtra("intent_at_tag", 2);
                getContext().startActivity(intent);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whichever field changed, readiness depends only on the title's trimmed length: 4 to
            // 50 posts true, anything else posts false. For example "abc" (length 3) posts false,
            // and 51 characters also turns the title the focus colour and shows the limit toast.
            title.setTextColor(getResources().getColor(R.color.black));
            int len = title.getText().toString().trim().length();
            if (len >= 4) {
                if (len > 50) {
                    title.setTextColor(getResources().getColor(R.color.focus));
                    ToastUtil.show(R.string.input_text_limit);
                    EventBus.getDefault().post(new PublishBoardEvent(false));
                } else {
                    EventBus.getDefault().post(new PublishBoardEvent(true));
                }
            } else {
                EventBus.getDefault().post(new PublishBoardEvent(false));
            }
        }
    };
    /**
     * Attached only to body fields made by addEditText; it moves currentView to the field gaining
     * focus, and losing focus leaves currentView unchanged.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                currentView = v;
            }
        }
    };
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Runs before the system handles the key, since the listener returns false, so the
            // text seen here still holds the character about to be deleted.
            if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                String content = ((EditText) v).getText().toString();
                int at = content.lastIndexOf("@");
                int space = content.lastIndexOf(" ");
                // When the field being edited ends with a space right after an "@name" and the
                // cursor is at its end, the name up to that space is removed; the following
                // default delete then takes the space, so a mention is erased in one keystroke.
                if(space == content.length()-1 && content.length()>0 && at!=-1
                        && ((EditText) v).getSelectionStart() == content.length()){
                    // A mention is "@" followed by CJK ideographs, word characters or hyphens,
                    // e.g. "@amy-1"; only text matching this whole pattern is removed.
                    Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                    Matcher matcher = AT_PATTERN.matcher(content.substring(at, space));
                    if(matcher.matches()){
                        ((EditText) v).getText().delete(at, space);
                    }
                }else{
                    ((EditText) v).getText().delete(content.length(), content.length());
                }

                if (v instanceof EditText) {
                    // Length 1 here means the only field is about to become empty after the
                    // default delete, so its placeholder hint is restored; otherwise the hint is
                    // cleared.
                    if (contentContainer.getChildCount() == 1
                            && contentContainer.getChildAt(0) instanceof EditText
                            && ((EditText) v).getText().toString().length() == 1) {
                        ((EditText) v).setHint(R.string.hint_publish_topic_desc);
                    } else {
                        ((EditText) v).setHint("");
                    }
                    // Backspace at the very start of a field merges it with the block above. An
                    // image or video block above is removed and the chain is relinked past it,
                    // while a text field above absorbs this field's text.
                    if (((EditText) v).getSelectionStart() == 0) {
                        View prev = (View) v.getTag(R.id.icc_tag_view_prev);
                        if (prev != null) {
                            if (prev instanceof ImageView) {
                                View pprev = (View) prev.getTag(R.id.icc_tag_view_prev);
                                if (pprev != null) {
                                    pprev.setTag(R.id.icc_tag_view_next, v);
                                }
                                // pprev is null when the removed block was first, which leaves
                                // this field at the head of the chain.
                                v.setTag(R.id.icc_tag_view_prev, pprev);
                                contentContainer.removeView(prev);
                            } else if(prev instanceof VideoEditText){
                                View pprev = (View) prev.getTag(R.id.icc_tag_view_prev);
                                if (pprev != null) {
                                    pprev.setTag(R.id.icc_tag_view_next, v);
                                }
                                v.setTag(R.id.icc_tag_view_prev, pprev);
                                contentContainer.removeView(prev);
                            } else if (prev instanceof EditText) {
                                // Example: prev holds "abc" and this field holds "de". prev
                                // becomes "abcde", this field is removed and the cursor lands at
                                // 3, the join point.
                                View next = (View) v.getTag(R.id.icc_tag_view_next);
                                int len = ((EditText) prev).getText().length();
                                ((EditText) prev).getText().append(((EditText) v).getText());
                                if (next != null) {
                                    next.setTag(R.id.icc_tag_view_prev, prev);
                                }
                                prev.setTag(R.id.icc_tag_view_next, next);
                                contentContainer.removeView(v);
                                // etContent must not keep pointing at a removed view, because the
                                // root click focuses it.
                                if (etContent == v) {
                                    etContent = (EditText) prev;
                                }
                                prev.setFocusable(true);
                                prev.requestFocus();
                                ((EditText) prev).setSelection(len);
                            }
                        }
                    }
                }
            }
            // Returning false lets the system still perform the normal deletion after the steps
            // above.
            return false;
        }
    };
    private TopicDraft oldDraft;
    private TopicDetailResponse detailResponse;
    /**
     * The most recently created body field, moved to the surviving field on a merge; tapping the
     * root area focuses it.
     */
    private EditText etContent;
    /**
     * Mention names picked in the chooser, keyed by user id; getContent reads it to build mention
     * markup.
     */
    private Map<String, String> userMap;
    /**
     * Bound to the main looper so addImage can decode its bitmap on the calling thread and still
     * change views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            if (event.tag == 2) {
                // The map from id to username is used by getContent to turn "@username" text into
                // mention markup. The name goes to the field the "@" was typed in.
                userMap.put(event.user.id, event.user.username);
                ((EditText) currentView).append(event.user.username + " ");
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_board_publish, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Tapping outside any block gives focus and a forced soft keyboard to etContent.
        root.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etContent.requestFocus();
                imm.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
            }
        });
        userMap = new HashMap<>();
        oldDraft = (TopicDraft) getActivity().getIntent().getSerializableExtra
                ("intent_draft");
        detailResponse = (TopicDetailResponse) getActivity().getIntent().getSerializableExtra
                ("intent_topic_edit");
        contentContainer = ((LinearLayout) root.findViewById(R.id.fragment_board_publish_rv));
        SimpleDraweeView avatar = ((SimpleDraweeView) root.findViewById(R.id
                .fragment_board_publish_avatar));
        MyTextView author = ((MyTextView) root.findViewById(R.id
                .fragment_board_publish_author));
        title = ((EditText) root.findViewById(R.id
                .fragment_board_publish_title));
        title.addTextChangedListener(watcher);

        SessionResponse sessionResponse = PreferencesStore.getInstance().getUserInfo();
        // Without a logged-in user id the activity is finished, though the views below are still
        // built.
        if(StringUtils.isEmpty(sessionResponse.id)){
            getActivity().finish();
        }else{
            avatar.setImageURI(sessionResponse.avatar.url);
            author.setText(sessionResponse.username);
        }
        // An edit of an existing topic wins over a draft when both extras are present; with
        // neither, a single empty field is created at index 0.
        if (detailResponse != null) {
            // Setting the title runs the watcher, so a readiness event for the loaded title is
            // posted right away.
            title.setText(detailResponse.title);
            initEditTopic(detailResponse);
        } else if (oldDraft != null) {
            title.setText(oldDraft.title);
            initDraft(oldDraft);
        } else {
            addEditText(0, null);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so chooser results are handled only while
        // the views exist.
        EventBus.getDefault().register(atChooseEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(atChooseEventSubscription);
    }

    public String getTitle() {
        // Returned untrimmed; only the readiness check trims.
        return title.getText().toString();
    }

    /**
     * Turns the blocks into HTML in container order: video fields become iframes, text fields
     * paragraphs and images figures. stsResponse is used only to turn local image paths into
     * upload URLs.
     */
    public String getContent(STSResponse stsResponse) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View v = contentContainer.getChildAt(i);
            // Video fields always get a fixed 600 by 450 iframe, whatever their size on screen.
            if(v instanceof VideoEditText){
                result.append("<iframe src=\"");
                String url = ((VideoEditText)v).getText().toString();
                result.append(escapeHtml(url));
                result.append("\"");
                result.append(" width=");
                result.append("\"");
                result.append(600);
                result.append("\"");
                result.append(" height=");
                result.append("\"");
                result.append(450);
                result.append("\">");
                result.append("</iframe>");
                result.append("\n");
            }else if (v instanceof EditText) {
                String str = ((EditText) v).getText().toString();
                result.append("<p>");
                // strToLink escapes the text itself
                str = StringUtils.strToLink(str);
                result.append(str);
                result.append("</p>");
                result.append("\n");
            } else if (v instanceof ImageView) {
                result.append("<figure>");
                result.append("<img src=\"");
                String tagPath = (String) v.getTag(R.id.icc_tag_image_path);
                // Paths already starting with "http" are reused as they are; any other path is
                // local and is replaced by the URL buildUploadImageUrl makes from it.
                if (tagPath.startsWith("http")) {
                    result.append(escapeHtml(tagPath));
                } else {
                    result.append(escapeHtml(SDCardUtil.buildUploadImageUrl(stsResponse, (String) v.getTag(R.id.icc_tag_image_path))));
                }
                result.append("\"");
                result.append(" width=");
                result.append("\"");
                // Width and height are the view's current laid-out pixel size, which is 0 until
                // layout has run.
                result.append(v.getWidth());
                result.append("\"");
                result.append(" height=");
                result.append("\"");
                result.append(v.getHeight());
                result.append("\">");
                result.append("</figure>");
                result.append("\n");
            }
        }
        String content = result.toString();
        // Mentions are replaced after escaping, so AtFormat's markup goes in as built. Each
        // occurrence of "@name" anywhere in the HTML is replaced, e.g. "@amy" with the markup
        // AtFormat builds from "amy" and id 7.
        for(String id : userMap.keySet()){
            String userName = userMap.get(id);
            String atFormat = StringUtils.AtFormat(userName, id);
            content = content.replace("@" + userName, atFormat);
        }
        return StringUtils.atSpan(content);
    }

    /**
     * Escapes the five HTML special characters for use in text and in quoted attributes, and null
     * gives "". Example: a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lists only image paths not starting with "http", in display order, which are the same paths
     * getContent converts with buildUploadImageUrl.
     */
    public List<String> getImages() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View v = contentContainer.getChildAt(i);
            if (v instanceof ImageView) {
                String path = (String) v.getTag(R.id.icc_tag_image_path);
                if (!path.startsWith("http")) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first image block's path prefixed with "image:", or null when the body has no
     * image; video blocks are not considered.
     */
    public String findFirstAttachment() {
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View v = contentContainer.getChildAt(i);
            if (v instanceof ImageView) {
                return "image:" + v.getTag(R.id.icc_tag_image_path);
            }
        }
        return null;
    }

    public void addImage(final String path) {
        // The bitmap is decoded on the calling thread with the arguments 800 and 800, and a null
        // result adds nothing.
        final Bitmap bitmap = ImageUtil.loadBitmap(path, 800, 800);
        if (bitmap != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int po = 0;
                    // po ends as the index of currentView; if currentView is not in the container,
                    // po stays 0.
                    for (int i = 0; i < contentContainer.getChildCount(); i++) {
                        if (contentContainer.getChildAt(i) == currentView) {
                            po = i;
                        }
                    }
                    // A lone empty field is replaced rather than kept: the container is cleared
                    // and po becomes -1, so the image goes to index 0 and a fresh field to index
                    // 1. The removed field is still currentView, so the EditText check below
                    // passes.
                    if (contentContainer.getChildCount() == 1
                            && contentContainer.getChildAt(0) instanceof EditText
                            && ((EditText) contentContainer.getChildAt
                            (0)).getText().length() == 0) {
                        contentContainer.removeAllViews();
                        po = -1;
                    }
                    if (currentView instanceof EditText) {
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Links the image after the block at po; skipped when the container was
                        // just cleared.
                        if (contentContainer.getChildCount() > 0) {
                            imageView.setTag(R.id.icc_tag_view_prev, contentContainer
                                    .getChildAt(po));
                            contentContainer.getChildAt(po)
                                    .setTag(R.id.icc_tag_view_next, imageView);
                        }
                        imageView.setImageBitmap(bitmap);
                        // Width is the screen width minus both horizontal margins, and height
                        // keeps the bitmap's ratio. With w 1000 and an 800x400 bitmap, aspect is 2
                        // and h is 500.
                        int w = DisplayMetricsTools.getWidthPixels() -
                                DisplayMetricsTools.getDimen(R.dimen.horizontal_margin) * 2;
                        float aspect = ((float) bitmap.getWidth()) / bitmap.getHeight();
                        int h = (int) (w / aspect);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
                        imageView.setTag(R.id.icc_tag_image_path, path);
                        contentContainer.addView(imageView, po + 1, lp);
                        // Splits the focused field at the cursor. At the end, an empty field
                        // follows the image; otherwise the text after the cursor moves below it,
                        // so "hello world" with the cursor at 5 leaves "hello" above and " world"
                        // in the new field.
                        int position = ((EditText) currentView).getSelectionStart();
                        if (position == ((EditText) currentView).getText().length()) {
                            addEditText(po + 2, null);
                        } else {
                            String t1 = ((EditText) currentView).getText().toString().substring
                                    (0, position);
                            String t2 = ((EditText) currentView).getText().toString().substring
                                    (position);
                            ((EditText) currentView).setText(t1);
                            addEditText(po + 2, t2);
                        }
                    }
                }
            });
        }

    }

    /**
     * Same placement rules as addImage, but applied at once on the calling thread, inserting a
     * video field that holds the URL as its text.
     */
    public void addVideoEditText(String videoUrl){
        int po = 0;
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            if (contentContainer.getChildAt(i) == currentView) {
                po = i;
            }
        }
        if (contentContainer.getChildCount() == 1
                && contentContainer.getChildAt(0) instanceof EditText
                && ((EditText) contentContainer.getChildAt
                (0)).getText().length() == 0) {
            contentContainer.removeAllViews();
            po = -1;
        }
        if (currentView instanceof EditText) {
            VideoEditText videoEditText = new VideoEditText(getActivity());
            if (contentContainer.getChildCount() > 0) {
                videoEditText.setTag(R.id.icc_tag_view_prev, contentContainer
                        .getChildAt(po));
                contentContainer.getChildAt(po)
                        .setTag(R.id.icc_tag_view_next, videoEditText);
            }
            // Uses margin_left rather than the image margin. The stored height assumes 16:9 while
            // the laid-out height wraps content: w 1080 gives 1080 / 1.777… = 607.5, stored as
            // 607.
            int w = DisplayMetricsTools.getWidthPixels() -
                    DisplayMetricsTools.getDimen(R.dimen.margin_left) * 2;
            double aspect = 16/9.d;
            int h = (int) (w / aspect);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoEditText.setTag(R.id.icc_tag_video_path, videoUrl);
            videoEditText.setTag(R.id.icc_tag_video_width, w);
            videoEditText.setTag(R.id.icc_tag_video_height, h);
            videoEditText.setText(videoUrl);
            contentContainer.addView(videoEditText, po + 1, lp);
            int position = ((EditText) currentView).getSelectionStart();

            if (position == ((EditText) currentView).getText().length()) {
                addEditText(po + 2, null);
            } else {
                String t1 = ((EditText) currentView).getText().toString().substring
                        (0, position);
                String t2 = ((EditText) currentView).getText().toString().substring
                        (position);
                ((EditText) currentView).setText(t1);
                addEditText(po + 2, t2);
            }
        }
    }

    /**
     * Creates a body field at index. It becomes etContent and currentView and takes focus, so it
     * receives mentions until another field is focused.
     */
    private void addEditText(final int index, String src) {
        EditText editText = new EditText(getActivity());
        editText.setGravity(Gravity.TOP);
        etContent = editText;
        int position = 0;
        // A null or empty src leaves the field blank with the cursor at 0; otherwise the cursor
        // goes to the end of src.
        if (!StringUtils.isEmpty(src)) {
            editText.setText(src);
            position = src.length();
        }
        // The first field in an empty container gets the placeholder hint and no predecessor. Any
        // other index must be from 1 to the child count, since the block at index - 1 becomes its
        // predecessor.
        if (contentContainer.getChildCount() == 0) {
            editText.setHint(R.string.hint_publish_topic_desc);
            editText.setTag(R.id.icc_tag_view_prev, null);
        } else {
            editText.setTag(R.id.icc_tag_view_prev, contentContainer
                    .getChildAt(index - 1));
            contentContainer.getChildAt(index - 1)
                    .setTag(R.id.icc_tag_view_next, editText);
            // A field inserted above other blocks is linked to the block that now follows it.
            View next = contentContainer.getChildAt(index);
            if (next != null) {
                editText.setTag(R.id.icc_tag_view_next, next);
                next.setTag(R.id.icc_tag_view_prev, editText);
            }
        }
        editText.setBackgroundResource(R.color.bg);
        editText.setTextColor(getResources().getColor(R.color.semi_black));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getApp().getResources().getDimension(R.dimen.text_size_large));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentContainer.addView(editText, index, lp);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.setSelection(position);
        editText.setFocusable(true);
        editText.requestFocus();
        // The watcher and key listener are attached after setText, so loading src neither runs the
        // "@" check nor posts a readiness event.
        editText.addTextChangedListener(watcher);
        editText.setOnKeyListener(keyListener);
        currentView = editText;
    }

    /**
     * Records the title and, in order, text fields as "text" with their content and images as
     * "img" with their path and current width/height ratio; initDraft rebuilds the body from this
     * list.
     */
    public TopicDraft saveDraftContent() {
        TopicDraft draft = new TopicDraft();
        draft.title = title.getText().toString();
        List<TopicDraftContent> contentList = new ArrayList<>();
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View v = contentContainer.getChildAt(i);
            if (v instanceof EditText) {
                TopicDraftContent content = new TopicDraftContent();
                content.type = "text";
                content.content = ((EditText) v).getText().toString();
                contentList.add(content);
            } else if (v instanceof ImageView) {
                TopicDraftContent content = new TopicDraftContent();
                content.type = "img";
                content.content = (String) v.getTag(R.id.icc_tag_image_path);
                content.aspect = ((float) v.getWidth()) / v.getHeight();
                contentList.add(content);
            }
        }
        draft.contents = contentList;
        return draft;
    }

    private void initDraft(TopicDraft draft) {
        List<TopicDraftContent> contents = draft.contents;
        // Each entry adds exactly one child, so i equals the child count and addEditText appends.
        // Any entry whose type is not "text" is treated as an image.
        for (int i = 0; i < contents.size(); i++) {
            TopicDraftContent content = contents.get(i);
            if (content.type.equals("text")) {
                addEditText(i, content.content);
            } else {
                SimpleDraweeView imageView = new SimpleDraweeView(getContext());
                imageView.setTag(R.id.icc_tag_image_path, content.content);
                imageView.setTag(R.id.icc_tag_view_prev, contentContainer
                        .getChildAt(contentContainer.getChildCount() - 1));
                // getChildAt returns null on an empty container, so the first block gets no
                // predecessor to link.
                if(contentContainer.getChildAt(contentContainer.getChildCount() - 1)!=null) {
                    contentContainer.getChildAt(contentContainer.getChildCount() - 1)
                            .setTag(R.id.icc_tag_view_next, imageView);
                }
                int w = DisplayMetricsTools.getWidthPixels() -
                        DisplayMetricsTools.getDimen(R.dimen.horizontal_margin) * 2;
                // Height comes from the saved ratio: w 1000 and aspect 1.25 give h 800.
                int h = (int) (w / content.aspect);
                // The prefix is for display only and rewrites the draft entry itself, while the
                // path tag set above keeps the raw path that getImages and getContent expect.
                if (!content.content.startsWith("http")) {
                    content.content = "file://" + content.content;
                }
                imageView.setImageURI(content.content);
                LinearLayout.LayoutParams lp = (new LinearLayout.LayoutParams(w, h));
                contentContainer.addView(imageView, lp);
            }
        }
    }

    /**
     * Parses the topic HTML. Each <p> becomes a text field with nested markup flattened to text,
     * each <img> becomes an image sized from its width/height attributes and each <iframe> a video
     * field with its src. "<br>" (also written "<br/>") is turned into newline first so line breaks
     * survive inside the fields.
     */
    private void initEditTopic(final TopicDetailResponse response) {
        String bodyStr = response.body.replaceAll("<br\\s*/?>", "\n");
        Document doc = Jsoup.parseBodyFragment(bodyStr);
        Element body = doc.body();
        // getAllElements lists the body and every nested element depth first, so blocks are found
        // in document order even inside other tags. paragraphIndex counts each block added, which
        // keeps it equal to the child count so text fields append.
        Elements allElements = body.getAllElements();
        int paragraphIndex = 0;
        for (int i = 0; i < allElements.size(); i++) {
            Element element = allElements.get(i);
            if (element.tagName().equals("p")) {
                String tmp = "";
                // Text nodes keep their whole text, including newlines from converted line breaks.
                // A nested element adds its text() value, which jsoup normalises, so a newline
                // inside a <b> becomes a space.
                for(Node node : element.childNodes()){
                    if(node instanceof Element){
                        Element childElement = (Element) node;
                        tmp+=childElement.text();
                    }else if (node instanceof TextNode) {
                        TextNode textNode = (TextNode) node;
                        tmp+=textNode.getWholeText();
                    }
                }
                addEditText(paragraphIndex, tmp);
                paragraphIndex++;
            } else if (element.tagName().equals("img")) {
                String path = element.attr("src");
                // Each img must carry integer width and height attributes, as getContent writes
                // them, or parseInt throws. With 600 by 450 and w 1000, aspect is 1.333 and h is
                // 750.
                int width = Integer.parseInt(element.attr("width"));
                int height = Integer.parseInt(element.attr("height"));
                SimpleDraweeView imageView = new SimpleDraweeView(getContext());
                imageView.setImageURI(path);
                imageView.setTag(R.id.icc_tag_image_path, path);
                imageView.setTag(R.id.icc_tag_view_prev, contentContainer
                        .getChildAt(contentContainer.getChildCount() - 1));
                if(contentContainer.getChildAt(contentContainer.getChildCount() - 1)!=null) {
                    contentContainer.getChildAt(contentContainer.getChildCount() - 1)
                            .setTag(R.id.icc_tag_view_next, imageView);
                }
                int w = DisplayMetricsTools.getWidthPixels() -
                        DisplayMetricsTools.getDimen(R.dimen.horizontal_margin) * 2;
                float aspect = ((float) width) / height;
                int h = (int) (w / aspect);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
                contentContainer.addView(imageView, lp);
                paragraphIndex++;
            } else if (element.tagName().equals("iframe")) {
                VideoEditText videoEditText = new VideoEditText(getActivity());
                videoEditText.setTag(R.id.icc_tag_view_prev, contentContainer
                        .getChildAt(contentContainer.getChildCount() - 1));
                if(contentContainer.getChildAt(contentContainer.getChildCount() - 1)!=null) {
                    contentContainer.getChildAt(contentContainer.getChildCount() - 1)
                            .setTag(R.id.icc_tag_view_next, videoEditText);
                }
                // Like addVideoEditText this uses margin_left and wrap-content height, and only
                // the src is kept.
                int w = DisplayMetricsTools.getWidthPixels() -
                        DisplayMetricsTools.getDimen(R.dimen.margin_left) * 2;
                videoEditText.setText(element.attr("src"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentContainer.addView(videoEditText, lp);
                paragraphIndex++;
            }
        }
        // A trailing image or video gets an empty field after it, so there is always somewhere to
        // type.
        if(contentContainer.getChildAt(contentContainer.getChildCount()-1) instanceof SimpleDraweeView
                || contentContainer.getChildAt(contentContainer.getChildCount()-1) instanceof VideoEditText){
            addEditText(contentContainer.getChildCount(), null);
        }
    }
}
