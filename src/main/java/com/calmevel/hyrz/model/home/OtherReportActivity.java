/*
 * Lets the user file a free-text report against a topic or a reply, identified by the launching
 * intent's "intent_report_type" and "intent_report_id" extras. A TextWatcher keeps isReady in step
 * with whether the text box holds any text. The toolbar's commit item sends the report only when
 * isReady is true; otherwise it shows the input_null toast. reports builds and sends the request,
 * shows a success or error toast and closes the activity.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.ReportsRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.utils.ReportS;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

public class OtherReportActivity extends BaseActivity{
    private EditText publish_report;
    private boolean isReady;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_report);
        // A type of 1 means a topic. Any other value, including the -1 default when the extra is
        // missing, is reported as a reply by reports.
        final int type = getIntent().getIntExtra("intent_report_type",-1);
        final String id = getIntent().getStringExtra("intent_report_id");
        publish_report = (EditText) findViewById(R.id.publish_report);
        publish_report.addTextChangedListener(watcher);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.other);
        setMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isReady){
                    // The reason sent is the one ReportS returns for the R.string.other text. The
                    // typed text goes separately as text_reason.
                    reports(type,id, ReportS.getReportByName(getString(R.string.other)));
                }else{
                    ToastUtil.show(R.string.input_null);
                }
                return true;
            }
        });
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Recomputed after every edit: typing one character makes it true, and deleting back
            // to empty makes it false. Text made only of spaces still counts as input.
            isReady = s.length()>0;
        }
    };


    private void reports(int type, String id, String reason) {
        ReportsRequest request = new ReportsRequest();
        if (type == 1){
            request.addParams("reportable_type", "Topic");
        }else{
            request.addParams("reportable_type", "Reply");
        }
        request.addParams("reportable_id", id);
        request.addParams("reason", reason);
        request.addParams("text_reason", publish_report.getText().toString());
        // The task id includes the reported id, so each reported item gets its own task id.
        new RequestLogic.Builder()
                .setTaskId("reports"+id)
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0){
                            ToastUtil.show(R.string.repost_success);
                        }else{
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        // The activity closes after any response, success or error, leaving only
                        // the toast for the user.
                        finish();
                    }
                }).build()
                .execute();
    }
}
