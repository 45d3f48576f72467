/*
 * Shared constants: intent extra keys passed between screens, two int codes, notification type
 * names, broadcast keys, reaction names and a font folder name. Every value is a fixed literal. A
 * key only works when the writer and the reader use the same constant.
 */
package com.calmevel.hyrz.utils;

/**
 * 公共静态变量类
 *
 */

public class Constants {
    /**
     * The values are plain strings compared by content. Renaming a constant is harmless, but
     * editing its text changes what every writer and reader sees at once.
     */
    public final static String ACTION_PICK_PHOTO = "action_pick_photo";
    public final static String ACTION_TAKE_PHOTO = "action_take_photo";
    public final static String ACTION_PHOTO_PATH = "action_photo_path";

    /**
     * The adjacent int codes 4115 and 4116 must stay distinct from each other and from any other
     * code checked alongside them.
     */
    public final static int PHOTO_CUT_DATA = 4115;

    public final static int TAKE_VIDEO_WITH_DATA = 4116;

    public final static String INTENT_AT_TAG = "intent_at_tag";//@名字
    public final static String INTENT_AT_LIST = "intent_at_list";//@列表

    /**
     * TopicDraft implements Serializable, which lets a whole draft be put in an intent extra under
     * a key such as INTENT_DRAFT.
     */
    public final static String INTENT_DRAFT_STATUS = "intent_draft_status";//是否上次保存过
    public final static String INTENT_DRAFT = "intent_draft";

    public final static String INTENT_TOPIC_ID = "intent_topic_id";
    public final static String INTENT_TOPIC_NAME = "intent_topic_name";

    public final static String INTENT_BOARD_ID = "intent_board_id";
    public final static String INTENT_NOTIFICATION_ID = "intent_notification_id";
    /**
     * Several key texts differ from their constant names. For example, INTENT_REPLY_ID is
     * "intent_replie_id", INTENT_REPLIES is "intent_replies_id" and INTENT_TOOLBAR_TITLE is
     * "intent_toolbar_titile". Always go through the constant, because a key retyped from the name
     * would find no extra.
     */
    public final static String INTENT_REPLY_ID = "intent_replie_id";
    public final static String INTENT_REPORT_TYPE = "intent_report_type";
    public final static String INTENT_REPORT_ID = "intent_report_id";
    /**
     * AvatarClickUtils.clickToMyProfile puts the target user id under this key.
     */
    public final static String INTENT_USER_ID = "intent_user_id";

    public final static String INTENT_TOOLBAR_TITLE = "intent_toolbar_titile";
    public static final String INTENT_WEB_URL = "intent_web_url";
    public static final String INTENT_MY_TYPE = "intent_my_type";
    public static final String INTENT_REPLIES = "intent_replies_id";
    public static final String INTENT_INVITATION = "intent_invitation";
    public static final String INTENT_FROM_NOTI  = "intent_from_noti";
    public static final String INTENT_NOTI_REASON = "intent_noti_reason";
    public static final String INTENT_TOPIC_EDIT = "intent_topic_edit";

    public static final String INTENT_IMG_PATH = "intent_img_path";//点击图片路径
    public static final String INTENT_IMG_CLICK = "intent_img_click";//点击图片视图路径
    public static final String INTENT_IMG_WIDTH = "intent_img_width";//点击图片宽
    public static final String INTENT_IMG_HEIGHT = "intent_img_height";//点击图片高

    public static final String TAKE_VIDEO_IMAGE = "take_video_image";//大图
    public final static String TAKE_VIDEO_KEY = "take_video_key";//大图key
    public static final String TAKE_VIDEO_PATH = "take_video_path";//拍摄视频路径
    public static final String INTENT_VIDEO_ATTACHMENT = "intent_video_attachment";//点击
    public static final String INTENT_VIDEO_PATH = "intent_video_path";

    public static final String INTENT_KEY_FRAGMENT_NAME = "intent_key_fragment_name";

    public static final String INTENT_PL_USERNAME = "intent_pl_username";
    public static final String INTENT_PL_POSITION = "intent_pl_position";
    public static final String INTENT_PL_CHANNEL = "intent_pl_channel";
    public static final String INTENT_PL_READ_TS = "intent_pl_read_ts";

    public static final String INTENT_IS_DISTURB = "intent_is_disturb";

    public final static String INTENT_SHOW_IME = "intent_show_ime";
    public static final String INTENT_ISBIND = "intent_isBind";
    public static final String INTENT_BIND_WEIBO = "intent_bind_weibo";
    public static final String INTENT_PHONE_NUM = "intent_phone_num";
    public static final String INTENT_IS_HIDE_REGISTER = "intent_is_hide_register";
    public static final String INTENT_REGISTER_TYPE = "intent_register_type";

    /**
     * The key texts here also differ from the names: INTENT_WECHAT_ACTION is "intent_wechat_login"
     * and INTENT_HEADER_URL is "intent_wx_header_url". Search by those texts when tracing a value
     * through logs or intents.
     */
    public final static String INTENT_WECHAT_ACTION = "intent_wechat_login";
    public final static String INTENT_HEADER_URL = "intent_wx_header_url";
    public final static String INTENT_UNBIND_TYPE = "intent_unbind_type";
    public final static String INTENT_USERNAME = "intent_userName";

    /**
     * Notification type names in lowercase snake case. Java string equality is exact and case
     * sensitive, so any comparison against these needs the text exactly as written.
     */
    public final static String NOTIFICATION_REPLY_DELETE = "reply_deleted";
    public final static String NOTIFICATION_REPLY_REPLY = "reply_replied";
    public final static String NOTIFICATION_REPLY_MENTION = "mentioned_in_reply";
    public final static String NOTIFICATION_TOPIC_DELETED = "topic_deleted";
    public final static String NOTIFICATION_TOPIC_REPLY = "topic_replied";
    public final static String NOTIFICATION_TOPIC_REACTION = "topic_reacted";
    public final static String NOTIFICATION_TOPIC_MOVED = "topic_moved";
    public final static String NOTIFICATION_TOPIC_MENTION = "mentioned_in_topic";
    public final static String NOTIFICATION_TOPIC_FAVORITED = "topic_favorited";
    public final static String NOTIFICATION_USER_BANNED = "user_banned";
    public final static String NOTIFICATION_WEBMASTER = "webmaster";

    //回复成功广播key
    public final static String REPLY_TOPIC_SUCCESS = "reply_topic_success";//回复帖子成功
    public final static String REPLY_REPLY_SUCCESS = "reply_reply_success";//回复评论成功

    /**
     * Five reaction names held as short lowercase words. A new reaction needs its own constant
     * here.
     */
    public final static String EM_JOY = "joy";
    public final static String EM_SCREAM = "scream";
    public final static String EM_THUMBSDOWN = "thumbsdown";
    public final static String EM_THUMBSUP = "thumbsup";
    public final static String EM_THINKING_FACE = "thinking_face";

    /**
     * A folder name given by the extension text "ttf".
     */
    public final static String FOLDER_TRUE_TYPE_FONTS = "ttf";
}
