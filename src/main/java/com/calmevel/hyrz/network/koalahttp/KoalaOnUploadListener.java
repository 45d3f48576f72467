/*
 * Upload callbacks: progress by index, success with a URL, or failure with a code and message.
 */
package com.calmevel.hyrz.network.koalahttp;

public interface KoalaOnUploadListener {
    void onUploadCompletion(String signatureUrl);

    void onUploadError(String errorCode, String errorMessage);

    void onProgress(int index, int progress);
}
