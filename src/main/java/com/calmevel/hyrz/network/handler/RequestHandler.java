/*
 * Runs one request synchronously and turns each handled outcome into an instance of the listener's
 * response type, so callers test respCode rather than catch exceptions. The listener only supplies
 * that class; the request goes through KoalaHttpLoader, the body is read once and logged under the
 * request tag, then parsed with KoalaGson. Failure paths build a blank instance by reflection and
 * fill respCode and respError. A null listener returns null without sending anything.
 */
package com.calmevel.hyrz.network.handler;

import com.calmevel.hyrz.controller.LogoutEvent;
import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.koalahttp.KoalaHttpLoader;
import com.calmevel.hyrz.network.koalahttp.KoalaHttpStatus;
import com.calmevel.hyrz.network.koalahttp.KoalaHttpUtils;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.response.BaseResponse;
import com.calmevel.hyrz.network.response.model.Token;
import com.calmevel.hyrz.utils.Logger;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class RequestHandler {

    @SuppressWarnings("unchecked")
    public static <T extends BaseResponse> T generalRequestSync(KoalaTaskListener<T> listener, BaseRequest baseRequest) {
        T t = null;
        if (listener != null) {
            // A listener with no resolvable generic type throws here, before any request is sent.
            Class<T> tClass = KoalaHttpUtils.parserClass(listener);
            if (tClass == null) {
                IllegalArgumentException exception = new IllegalArgumentException("KoalaTaskListener need return generic parameter, set it pls!");
                exception.printStackTrace();
                throw exception;
            }

            try {
                Logger.d(baseRequest.tag + " ---> Request --->", KoalaGson.toJson(baseRequest));
                // Blocks the calling thread; an IOException here or while reading the body goes to
                // the NETWORK_ERROR branch.
                Response response = KoalaHttpLoader.getInstance().syncTask(baseRequest);
                if (response != null) {
                    // The body can be consumed only once, so it is kept as a string before
                    // closing; status and headers are read afterwards from the same Response.
                    String responseString = response.body().string();
                    response.close();
                    Logger.d(baseRequest.tag + " ---> Response --->", responseString);
                    //成功返回200， 204
                    if (response.isSuccessful()) {
                        // isSuccessful accepts any 2xx; an empty body, as with 204, still reports
                        // OK with a blank T, and unlike the parsed path no headers are copied.
                        if (StringUtils.isEmpty(responseString)) {
                            try {
                                // Needs an accessible no-argument constructor on T; if it fails,
                                // the method returns null instead of a response.
                                t = tClass.newInstance();
                            } catch (Exception e) {
                                return null;
                            }
                            t.baseRequest = baseRequest;
                            t.respCode = NetworkConstants.OK;
                        } else {
                            t = KoalaGson.fromJson(tClass, responseString);
                            // A null parse result after a 2xx reply is reported as PARSER_ERROR.
                            if (t != null) {
                                t.baseRequest = baseRequest;
                                t.respCode = NetworkConstants.OK;
                                t.headers = response.headers();
                            } else {
                                try {
                                    t = tClass.newInstance();
                                } catch (Exception e) {
                                    return null;
                                }
                                t.baseRequest = baseRequest;
                                t.respCode = NetworkConstants.PARSER_ERROR;
                                t.respError = new Error("PARSER_ERROR");
                            }
                        }
                    } else {
                        try {
                            t = tClass.newInstance();
                        } catch (Exception e) {
                            return null;
                        }
                        t.baseRequest = baseRequest;
                        // Non-2xx replies keep the raw HTTP status, e.g. 404, which cannot clash
                        // with the negative local codes.
                        t.respCode = response.code();
                        t.respError = new Error();
                        // Logout is broadcast only while a session token is stored, so a request
                        // made without a session does not post LogoutEvent.
                        if (t.respCode == KoalaHttpStatus.USER_LOGOUT) {
                            Token token = PreferencesStore.getInstance().getSession();
                            if (token != null) {
                                EventBus.getDefault().post(new LogoutEvent());
                            }
                        }
                        // Weibo replies are matched by exact URL and read as a flat error_code
                        // field; a non-JSON body keeps the empty Error.
                        if (baseRequest.url.equals("https://api.weibo.com/2/users/show.json")) {//微博API的错误处理
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                t.respError = new Error(jsonObject.optString("error_code"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other servers nest the error under an error key: if that key is
                            // absent respError ends up null, and if nothing parses the code
                            // becomes NO_RESPONSE while respCode keeps the HTTP status.
                            Error error = KoalaGson.fromJson(Error.class, responseString);
                            if (error != null) {
                                t.respError = error.error;
                            } else {
                                t.respError.code = "NO_RESPONSE";
                            }
                        }

                    }
                } else {
                    try {
                        t = tClass.newInstance();
                    } catch (Exception e) {
                        return null;
                    }
                    t.baseRequest = baseRequest;
                    t.respCode = NetworkConstants.NO_RESPONSE;
                    t.respError = new Error("NO_RESPONSE");
                }
            } catch (IOException e) {
                try {
                    t = tClass.newInstance();
                } catch (Exception ne) {
                    return null;
                }
                t.baseRequest = baseRequest;
                t.respCode = NetworkConstants.NETWORK_ERROR;
                t.respError = new Error("NETWORK_ERROR");
            }
        }

        return t;
    }
}
