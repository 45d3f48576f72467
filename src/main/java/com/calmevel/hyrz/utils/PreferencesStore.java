/*
 * Keeps the signed-in session and a few settings in the app's default SharedPreferences through
 * one lazily created instance. Objects are stored as JSON strings and cached in fields, and the
 * getters fill those fields from storage on first read. Saving or clearing the session also drives
 * the shared WebSocketClient and posts a SessionEvent on EventBus, so listeners see login, profile
 * and logout changes. Scalar settings go straight to preferences without caching.
 */
package com.calmevel.hyrz.utils;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.model.my.SessionEvent;
import com.calmevel.hyrz.network.im.WebSocketClient;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.network.response.model.Token;
import com.calmevel.hyrz.utils.eventbus.EventBus;

public class PreferencesStore {

    private static PreferencesStore mInstance = null;
    private final SharedPreferences mSharedPreferences;

    /**
     * In-memory copies of the stored JSON. The save methods and clearSession write them, and the
     * getters load them from storage when they are null.
     */
    private SessionResponse user;
    private Token token;
    private UserRolesResponse roles;
    private STSResponse stsResponse;

    private final static String USER = "user";
    private final static String USER_TOKEN = "user_token";
    private final static String USER_PERMISSIONS = "user_permissions";
    private static final String IS_DISTURB = "is_disturb";
    private static final String MY_APP_URL = "my_app_url";
    private static final String KEYBOARD_HEIGHT = "keyboard_height";
    private static final String BOARD_SIZE = "board_size";
    private final static String STS_RESPONSE = "sts_response";


    private Typeface typefaceBold;
    private Typeface typeface;
    public final static boolean FONT = false;

    /**
     * The first call builds the instance, which reads MainApplication's context, so the
     * application must exist before any caller asks for it.
     */
    public final static PreferencesStore getInstance() {
        if (mInstance == null) {
            synchronized (PreferencesStore.class) {
                if (mInstance == null) {
                    mInstance = new PreferencesStore();
                }
            }
        }
        return mInstance;
    }

    private PreferencesStore() {
        this.mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(MainApplication.getApp()
                        .getApplicationContext());
    }

    /**
     * 保存用户相关信息
     */
    public boolean saveSession(SessionResponse user) {
        // The fields are set before the commit, so they hold the new session even when the write
        // fails and the method returns false.
        this.user = user;
        this.token = user.access_token;
        SharedPreferences.Editor editor = mSharedPreferences.edit();//保存用户信息
        editor.putString(USER, KoalaGson.toJson(this.user));
        editor.putString(USER_TOKEN, KoalaGson.toJson(this.token));
        // commit writes synchronously and returns success. The socket connects and the event is
        // posted only when the write succeeded.
        boolean result = editor.commit();
        if (result) {
            WebSocketClient.getInstance().connect();
            EventBus.getDefault().post(new SessionEvent());
        }
        return result;
    }

    /**
     * Replaces only the user profile and keeps the stored token. It posts the event but leaves the
     * socket connection unchanged.
     */
    public boolean saveUserInfo(SessionResponse user) {
        this.user = user;
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putString(USER, KoalaGson.toJson(this.user));
        boolean result = editor.commit();
        if (result) {
            EventBus.getDefault().post(new SessionEvent());
        }
        return result;
    }

    public Token getSession() {
        // With nothing stored this returns null without caching it, so each later call reads
        // preferences again until a session is saved.
        if (token == null) {
            String ss = mSharedPreferences.getString(USER_TOKEN, "");
            if (StringUtils.isEmpty(ss)) {
                return null;
            } else {
                token = KoalaGson.fromJson(Token.class, ss);
            }
        }
        return token;
    }

    public SessionResponse getUserInfo() {
        if (user == null) {
            String ss = mSharedPreferences.getString(USER, "");
            // An empty store yields a fresh SessionResponse, which is cached. TopicDatabase relies
            // on this and checks the id for emptiness rather than the user for null.
            if (StringUtils.isEmpty(ss)) {
                user = new SessionResponse();
            } else {
                user = KoalaGson.fromJson(SessionResponse.class, ss);
            }
        }
        return user;
    }

    /**
     * Clears every cached field and the session, role, disturb, STS and app-URL keys. Keyboard
     * height and board size survive logout. apply writes in the background, and the socket
     * disconnect and the event follow straight away.
     */
    public void clearSession() {
        user = null;
        token = null;
        roles = null;
        stsResponse = null;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(USER);
        editor.remove(USER_TOKEN);
        editor.remove(USER_PERMISSIONS);
        editor.remove(IS_DISTURB);
        editor.remove(STS_RESPONSE);
        editor.remove(MY_APP_URL);
        editor.apply();
        WebSocketClient.getInstance().disconnect();
        EventBus.getDefault().post(new SessionEvent());
    }
    /**
     * 保存用户相关信息完毕
     */


    public boolean saveUserRoles(UserRolesResponse roles) {
        this.roles = roles;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_PERMISSIONS, KoalaGson.toJson(this.roles));
        return editor.commit();
    }

    public UserRolesResponse getUserRoles() {
        if (roles == null) {
            String ss = mSharedPreferences.getString(USER_PERMISSIONS, "");
            // Follows the getUserInfo pattern: nothing stored gives an empty, cached
            // UserRolesResponse.
            if (StringUtils.isEmpty(ss)) {
                roles = new UserRolesResponse();
            } else {
                roles = KoalaGson.fromJson(UserRolesResponse.class, ss);
            }
        }
        return roles;
    }

    public boolean saveIsDisturb(boolean isDisturb){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(IS_DISTURB,isDisturb);
        return editor.commit();
    }

    public boolean getIsDisturb(){
        // Defaults to false when never saved or after clearSession removed the key.
        return mSharedPreferences.getBoolean(IS_DISTURB,false);
    }

    public boolean saveMyAppUrl(String myAppUrl){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MY_APP_URL,myAppUrl);
        return editor.commit();
    }

    public String getMyAppUrl(){
        // Returns null when no URL was saved.
        return mSharedPreferences.getString(MY_APP_URL,null);
    }

    /**
     * 保存键盘高度
     */
    public boolean saveKeyboardHeight(int height){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEYBOARD_HEIGHT,height);
        return editor.commit();
    }

    public int getKeyboardHeight(){
        // Returns -1 until a height has been saved, which callers can treat as unknown.
        return mSharedPreferences.getInt(KEYBOARD_HEIGHT,-1);
    }

    public boolean saveBoardSize(int size){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(BOARD_SIZE,size);
        return editor.commit();
    }

    public int getBoardSize(){
        // Returns 0 until a size has been saved.
        return mSharedPreferences.getInt(BOARD_SIZE,0);
    }

    public boolean saveSTSResponse(STSResponse stsResponse){
        this.stsResponse = stsResponse;
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putString(STS_RESPONSE,KoalaGson.toJson(this.stsResponse));
        return editor.commit();
    }

    public STSResponse getSTSResponse(){
        if (this.stsResponse == null){
            String ss = mSharedPreferences.getString(STS_RESPONSE,"");
            if (StringUtils.isEmpty(ss)){
                // Absence leaves the field null, so the stored value is looked up again on the
                // next call.
                this.stsResponse = null;
            }else {
                this.stsResponse = KoalaGson.fromJson(STSResponse.class,ss);
            }
        }
        return stsResponse;
    }

    /**
     * Passing a null family with a style picks the platform default typeface in bold or normal,
     * which drops any custom typeface the view had.
     */
    public void setTrueType(TextView textView, boolean isBold) {
        if (isBold) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }
}
