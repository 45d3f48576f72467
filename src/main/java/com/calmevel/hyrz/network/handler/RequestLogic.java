/*
 * Packages a request and its listener so the blocking call runs as a LogicTask on ExecuteHelper's
 * logic executor. Builder collects task id, request and listener; build copies the id into the
 * request's tag, which RequestHandler uses as its log prefix, so setRequest must be called before
 * build. The listener's onResponseResult is called from inside the task.
 */
package com.calmevel.hyrz.network.handler;

import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.koalahttp.LogicTask;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.response.BaseResponse;

public class RequestLogic {
    private String id;
    private BaseRequest request;
    private KoalaTaskListener listener;

    private RequestLogic(Builder builder) {
        this.id = builder.id;
        this.request = builder.request;
        this.listener = builder.listener;
    }

    public void execute() {
        LogicTask logicTask = new LogicTask(id) {
            @Override
            protected void execute() {
                // The listener is passed even when null; the handler then returns null and no
                // callback runs.
                BaseResponse object = RequestHandler.generalRequestSync(RequestLogic.this.listener, RequestLogic.this.request);
                if (RequestLogic.this.listener != null) {
                    RequestLogic.this.listener.onResponseResult(object);
                }
            }
        };
        ExecuteHelper.getLogicHelper().execute(logicTask);
    }

    public static class Builder {
        private String id;
        private BaseRequest request;
        private KoalaTaskListener listener;

        public Builder() {

        }

        public Builder setTaskId(String i) {
            this.id = i;
            return this;
        }

        public Builder setRequest(BaseRequest r) {
            this.request = r;
            return this;
        }

        public <T> Builder setListener(KoalaTaskListener<T> l) {
            this.listener = l;
            return this;
        }

        public RequestLogic build() {
            // A null request here throws NullPointerException; a missing id leaves the tag null.
            this.request.tag = this.id;
            return new RequestLogic(this);
        }
    }
}
