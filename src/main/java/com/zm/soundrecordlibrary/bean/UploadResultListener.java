/*
 * Callback type for BaseManager.upload. It is always called on the main thread.
 */
package com.zm.soundrecordlibrary.bean;

/**
 * 上传结果：code 为 0 时 url 是服务器上的地址，否则 url 为 null
 */
public interface UploadResultListener {
    void uploadResult(int code, String url);
}
