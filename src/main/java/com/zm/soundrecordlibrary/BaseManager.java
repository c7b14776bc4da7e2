/*
 * Uploads a recorded audio file to one fixed server on a background thread. It reports the outcome
 * through an UploadResultListener, always on the main thread. Subclasses hook their setup into
 * init.
 */
package com.zm.soundrecordlibrary;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zm.soundrecordlibrary.bean.UploadResultListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import Consts.Constants;

/**
 * 录音和语音识别的公共部分：上传音频文件
 */
public class BaseManager {

    /**
     * Empty here. SpeechManager overrides it and calls it from its constructor.
     */
    protected void init() {
    }

    /**
     * POSTs the file to Constants.UPLOAD_URL off the main thread; the listener gets, on the main
     * thread, 0 and the URL the server answers, or the HTTP status (-1 when the file or the server
     * can't be reached) and null.
     */
    public void upload(final String path, final UploadResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The code stays -1 when opening the file, the connection or the request throws
                // before a status has been read.
                int code = -1;
                String url = null;
                try (InputStream in = new FileInputStream(path)) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Constants.UPLOAD_URL).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        // Copies the file in 8 KB chunks. read returns -1 at end of file, which
                        // ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    code = connection.getResponseCode();
                    // Any 2xx status counts as success and becomes 0. Other statuses reach the
                    // listener unchanged, so 404 is reported as 404 with a null url.
                    if (code / 100 == 2) {
                        code = 0;
                        // Only the first line of the response body is taken as the file's URL.
                        url = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("BaseManager", "upload: 上传失败 " + path, e);
                }
                final int resultCode = code;
                final String resultUrl = url;
                // Posting to the main looper lets listeners touch the UI or the React bridge
                // without switching threads themselves.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.uploadResult(resultCode, resultUrl);
                    }
                });
            }
        }).start();
    }
}
