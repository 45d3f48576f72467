/*
 * Formats text for display: relative and absolute times, abbreviated counts, HTML escaping and
 * link insertion for web views, and Spannable text with colored, clickable URLs and @-mentions.
 * Mentions travel in the form @[id:name]. AtFormat builds that form, atSpan links it in HTML, and
 * AtParse reduces it to @name before textFormat and getRepliesText attach spans. The three shared
 * patterns are compiled once and reused by every call.
 */
package com.calmevel.hyrz.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.views.MyTextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static Pattern URL_PATTERN = Pattern.compile("[(http(s)?):\\/\\/(www\\.)?a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
    /**
     * The stored mention form: @[, a 32-character id, a colon, a name of letters, digits,
     * underscores, hyphens or CJK characters, then ].
     */
    private static Pattern AT_PATTERN = Pattern.compile("@\\[[A-za-z0-9]{32}:[A-Za-z0-9_\\-\\u4e00-\\u9fa5]+\\]");
    /**
     * The display form left by AtParse: @ followed by word, hyphen or CJK characters.
     */
    private static Pattern AT_NAME = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");

    public static boolean isEmpty(String src) {
        return TextUtils.isEmpty(src);
    }

    /**
     * Measures the age of comp against a, or against the current time when a is null, in whole
     * seconds; both are epoch milliseconds. Two days or more gives the month/day of comp, one day
     * or more gives 昨天, and anything shorter gives hours, then minutes, then seconds. A gap of
     * zero, or a comp in the future, gives 刚刚. For example, a gap of 5400 seconds gives 1时 and a
     * gap of 90 gives 1分.
     */
    public static String compTime(Date a, long comp) {
        long anchor = 0;
        if (a == null) {
            anchor = System.currentTimeMillis();
        } else {
            anchor = a.getTime();
        }

        long diff = (anchor - comp) / 1000;
        String s;
        if (diff >= 172800) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(comp);
            s = String.valueOf((calendar.get(Calendar.MONTH) + 1)) + "/" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        } else if (diff >= 86400) {
            s = "昨天";
        } else {
            int t = (int) (diff / 3600);
            if (t > 0) {
                s = t + "时";
            } else {
                t = (int) (diff / 60);
                if (t > 0) {
                    s = t + "分";
                } else if (diff > 0) {
                    s = diff + "秒";
                } else {
                    s = "刚刚";
                }
            }
        }
        return s;
    }

    /**
     * 读取assets的内容
     */
    public static String getFromAssets(Context context, String fileName) {
        // Lines are joined without separators and any read error is swallowed. The result is then
        // whatever was read before the failure, or the empty string.
        String result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(
                    context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                result += line;
            bufReader.close();
            inputReader.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Counts up to 999 are shown as they are, and 1000 to 9999 as whole thousands rounded down, so
     * 1500 gives 1k+. Anything above 9999 caps at 9k+.
     */
    public static String collapseNum(int num) {
        String result = "";
        if (num > 999) {
            if (num > 9999) {
                result = "9k+";
            } else {
                result = (num / 1000) + "k+";
            }
        } else {
            result = String.valueOf(num);
        }
        return result;
    }

    /**
     * Linear scan with equals that stops at the first match.
     */
    public static boolean inStringArray(List<String> list, String element) {
        boolean result = false;
        for (String e : list) {
            if (e.equals(element)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @description 获取关键字搜索
     */
    public static SpannableString getSearchText(Context context, String text, String search_text) {
        // Removes the <em> tags placed around search_text, then colors every literal occurrence.
        // Pattern.quote keeps regex characters in search_text from being treated as pattern
        // syntax.
        int resColor = context.getResources().getColor(R.color.focus);
        Pattern SEARCH_PATTERN = Pattern.compile(Pattern.quote(search_text));
        String str = text.replace("<em>" + search_text + "</em>", search_text);
        SpannableString spannable = new SpannableString(str);
        Matcher tag = SEARCH_PATTERN.matcher(spannable);
        while (tag.find()) {
            String tagMatch = tag.group();
            int start = tag.start();
            spannable.setSpan(new ForegroundColorSpan(resColor), start, start + tagMatch.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Escapes the four HTML special characters first and only then turns newlines into <br>, so
     * the inserted tags are not escaped themselves.
     */
    public static String escapeHtmlString(String src) {
        StringBuilder result = new StringBuilder();
        for (char c : src.toCharArray()) {
            switch (c) {
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString().replaceAll("\n", "<br>");
    }

    /**
     * * 回复回帖
     */
    public static MyTextView getRepliesText(String name, String content, MyTextView tv) {
        // Sets a bold black name followed by the content from textFormat, with
        // MyLinkMovementMethod's instance installed as the touch listener.
        tv.setOnTouchListener(MyLinkMovementMethod.getInstance());
        Resources res = MainApplication.getApp().getResources();
        SpannableString spannableName = new SpannableString(name);
        SpannableString spannableContent = textFormat(content);
        spannableName.setSpan(new ForegroundColorSpan(res.getColor(R.color.black)),
                0, spannableName.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableName.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableName.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(spannableName);
        tv.append(spannableContent);
        return tv;
    }

    /**
     * 复制
     */
    public static void copy(String content, Context context) {
        // Trims surrounding whitespace before placing the text on the clipboard.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }

    /**
     * Escapes the whole text, then swaps each escaped URL for an anchor. A URL met again is
     * skipped because replace already replaced all its occurrences.
     */
    public static String strToLink(String str) {
        // Matching runs on the raw text while replacement runs on the escaped copy, so each URL is
        // escaped the same way before it is searched for. For example, a URL containing & is found
        // as &amp;.
        Matcher matcher = URL_PATTERN.matcher(str);
        String escapeHtmlString = escapeHtmlString(str);
        List<String> urls = new ArrayList<>();
        while (matcher.find()) {
            String urlString = matcher.group();
            if (urls.contains(urlString)) {
                continue;
            }
            String schemeUrl;
            if (!urlString.matches("^(http|https|ftp|ftps)://.*")) {
                schemeUrl = "http://" + urlString;
            } else {
                schemeUrl = urlString;
            }
            String aHtml = "<a href=\"" + schemeUrl + "\">" + urlString + "</a>";
            String escapeHtmlUrl = escapeHtmlString(urlString);
            escapeHtmlString = escapeHtmlString.replace(escapeHtmlUrl, aHtml);
            urls.add(urlString);
        }
        return escapeHtmlString;
    }

    /**
     * Adds a clickImg() onClick handler to every <img tag in the HTML.
     */
    public static String imgAndClick(String body) {
        String tag = "<img";
        return body.replace(tag, "<img onClick=\"clickImg()\"");
    }

    public static String atSpan(String str) {
        Matcher at = AT_PATTERN.matcher(str);
        List<String> ats = new ArrayList<>();
        while (at.find()) {
            String atStr = at.group();
            // A mention met again is skipped, since replace already linked all its occurrences.
            if (ats.contains(atStr)) {
                continue;
            }
            ats.add(atStr);
            String aHtml = "<a href=\"" + "http://" + atStr + "\">" + atStr + "</a>";
            str = str.replace(atStr, aHtml);
        }
        return str;
    }

    /**
     * 链接解析
     */
    public static SpannableString textFormat(String str) {
        if (str.contains("@")) {
            str = AtParse(str);
        }
        SpannableString spannable = new SpannableString(str);
        Matcher url_matcher = URL_PATTERN.matcher(spannable);
        Matcher at = AT_NAME.matcher(spannable);
        while (url_matcher.find()) {
            String url = url_matcher.group();
            String clickUrl = url;
            if (!url.matches("^(http|https|ftp|ftps)://.*")) {
                clickUrl = "http://" + url;
            }
            int start = url_matcher.start();
            spannable.setSpan(new MyURLSpan(clickUrl), start, start + url.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        while (at.find()) {
            String atUserName = at.group();
            int start = at.start();
            spannable.setSpan(new MyAtSpan(atUserName), start, start + atUserName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static String AtParse(String str) {
        String content = str;
        Matcher at = AT_PATTERN.matcher(str);
        while (at.find()) {
            String atStr = at.group();
            String atFormat = atStr.substring(atStr.indexOf(":") + 1, atStr.length() - 1);
            content = content.replace(atStr, "@" + atFormat);
        }
        return content;
    }

    /**
     * The leading space separates the mention from the text before it. With a 32-character id, the
     * result matches AT_PATTERN.
     */
    public static String AtFormat(String name, String userId) {
        return " @[" + userId + ":" + name + "]" ;
    }

    /**
     * Treats ms as seconds since the epoch and multiplies it by 1000 before formatting in the
     * device's time zone.
     */
    public static String bannedTime(Long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(ms*1000));
    }

    /**
     * Unlike bannedTime, ms is already in milliseconds; the month and day are shown without the
     * year.
     */
    public static String sendTime(Long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
        return format.format(new Date(ms));
    }

    /**
     * matches requires the whole string to be a URL, not just to contain one.
     */
    public static boolean checkUrl(String url){
        Matcher url_matcher = URL_PATTERN.matcher(url);
        return url_matcher.matches();
    }

    public static boolean isExpired(String expiredTime) {
        boolean expired = false;
        // The trailing Z marks UTC, so the timestamp is parsed in UTC, whatever the device's zone.
        // Unparseable input counts as not expired.
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date expiredDate = null;
        try {
            expiredDate = sdf.parse(expiredTime);
            Calendar expiredCalendar = Calendar.getInstance();
            expiredCalendar.setTime(expiredDate);
            Calendar nowCalendar = Calendar.getInstance();
            // after is strict, so an expiry time equal to now does not yet count as expired.
            expired = nowCalendar.after(expiredCalendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expired;
    }

    /**
     * Colors a URL span a fixed blue and opens it in WebViewActivity, with the app name as the
     * toolbar title.
     */
    private static class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setClass(MainApplication.getApp(), WebViewActivity.class);
            intent.putExtra("intent_toolbar_titile", MainApplication.getApp().getString(R.string.app_name));
            intent.putExtra("intent_web_url", mUrl);
            // The activity is started from the application context rather than from an Activity,
            // and Android requires NEW_TASK for that.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getApp().startActivity(intent);
        }
    }

    /**
     * Mention span drawn without an underline. mName includes the leading @.
     */
    private static class MyAtSpan extends ClickableSpan {
        private String mName;

        MyAtSpan(String name) {
            mName = name;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Needs at least two characters after the @. The @ is dropped before the name is
            // passed to the profile screen.
            if (mName.length() > 2) {
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), MyProfileActivity.class);
                intent.putExtra("intent_userName", mName.substring(1));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);
            }
        }
    }
}
