/*
 * Drives a resend countdown on a text view. Each tick makes the view unclickable and shows the
 * remaining whole seconds with the first two characters in red. Finishing restores a clickable
 * resend label in the focus colour. Callers construct it with the total time and the interval,
 * then call CountDownTimer's start().
 */
package com.calmevel.hyrz.utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class CountDownTimerUtils extends CountDownTimer {
    private MyTextView mTextView;

    /**
     * @param textView          The TextView
     * @param millisInFuture    总的时间
     * @param countDownInterval 间隔时间
     */
    public CountDownTimerUtils(MyTextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        // Integer division floors the value, so 59,999 ms shows "59秒".
        mTextView.setText(millisUntilFinished / 1000 + "秒");
        mTextView.setTextColor(Color.parseColor("#87868F"));
        // 前两个字符标红
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        // Characters 0 and 1 are coloured. With "45秒" that is both digits; with "9秒" it is the
        // digit and 秒; with "120秒" it is only "12".
        spannableString.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);
        mTextView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.focus));
    }
}
