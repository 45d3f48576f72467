/*
 * Base of the reply types here: it holds the status code, headers, originating request and error
 * beside the payload fields that subclasses add. Because the first three are transient, Java
 * serialization of a response keeps only its payload.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.request.BaseRequest;

import java.io.Serializable;

import okhttp3.Headers;

/**
 * The error class is named in full because java.lang.Error is imported implicitly and would
 * otherwise win.
 */
public class BaseResponse implements Serializable{
    transient public int respCode;
    transient public Headers headers;
    transient public BaseRequest baseRequest;
    /**
     * 响应错误数据
     */
    transient public com.calmevel.hyrz.network.handler.Error respError=new com.calmevel.hyrz.network.handler.Error();
}
