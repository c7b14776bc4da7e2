/*
 * Wraps the platform SpeechRecognizer in one instance per process. startSpeech creates a fresh
 * recognizer and clears the session's text and audio. The inner Listener forwards volume and
 * recognized text to the one SpeechListener and collects the raw audio buffers. A session ends
 * with either a final result or an error; both write the collected audio as a WAV file at a fixed
 * path on external storage. play hands that file to SKRecorder, and since all state lives in the
 * one instance, a new session discards the last one.
 */
package com.zm.soundrecordlibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 语音识别的管理类：识别结果、音量，识别的音频存为 WAV（16 位单声道 PCM，16 kHz）
 */
public class SpeechManager extends BaseManager {
    private static final String TAG = "SpeechManager";

    private static SpeechManager instance;

    private Context mContext;
    private SpeechRecognizer recognizer;
    private SpeechListener mSpeechListener;
    //识别音频保存路径
    private String asr_audio_path;
    //本次识别的全部内容
    private StringBuilder allContent = new StringBuilder();
    /**
     * Raw audio buffers of the current session, in the order the recognizer delivers them.
     * saveAudio writes them as the WAV body.
     */
    private ByteArrayOutputStream audio = new ByteArrayOutputStream();

    private SpeechManager(Context context) {
        // Keeps the application context, because the singleton outlives any activity that first
        // asked for it.
        mContext = context.getApplicationContext();
        init();
    }

    @Override
    protected void init() {
        super.init();
        // The file name is fixed, so each session overwrites the WAV of the one before.
        asr_audio_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + mContext.getPackageName() + "/asr.wav";
    }

    /**
     * Later calls ignore their context argument, so the first caller's application context is used
     * for good.
     */
    public static synchronized SpeechManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechManager(context);
        }
        return instance;
    }

    public void setSpeechListener(SpeechListener speechListener) {
        this.mSpeechListener = speechListener;
    }

    public String getAsr_audio_path() {
        return asr_audio_path;
    }

    /**
     * 开始识别（主线程），返回部分结果
     */
    public void startSpeech() {
        // Releases the previous recognizer, so only one is ever listening.
        if (recognizer != null) {
            recognizer.destroy();
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        recognizer.setRecognitionListener(new Listener());
        // Text and audio are cleared before listening starts, so this session's callbacks never
        // mix with the last session's data.
        allContent.setLength(0);
        audio.reset();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    /**
     * 结束识别，最终结果随后回调
     */
    public void stopSpeech() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    //播放识别的音频
    public void play() {
        SKRecorder.getInstance(mContext).playXunFei(asr_audio_path);
    }

    /**
     * Writes the audio of this session with its WAV header, sizes filled.
     */
    private void saveAudio() {
        byte[] data = audio.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the standard 44-byte RIFF header: a chunk size of 36 plus the data length, PCM
        // format 1, one channel, 16000 Hz, a byte rate of 32000 (16000 × 2 bytes), block align 2
        // and 16 bits. For example, one second of audio (32000 bytes) gives a RIFF size of 32036
        // and a data size of 32000.
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        File file = new File(asr_audio_path);
        // Creates the package folder on external storage the first time. Later calls find it
        // already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "saveAudio: 保存识别音频失败", e);
        }
    }

    private static String first(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes the first candidate as the result. It returns an empty string when the bundle has
        // no candidates, so callers never get null.
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    class Listener implements RecognitionListener {
        @Override
        public void onRmsChanged(float rmsdB) {
            if (mSpeechListener != null) {
                mSpeechListener.onVolumeChanged(rmsdB);
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // Keeps every buffer the recognition service hands over. If the service sends none,
            // the saved WAV holds only the header.
            audio.write(buffer, 0, buffer.length);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            String text = first(partialResults);
            if (mSpeechListener != null) {
                // Partial text is shown after the stored text but never stored itself. Only
                // onResults appends to allContent.
                mSpeechListener.speechContent(text, allContent + text, false);
            }
        }

        @Override
        public void onResults(Bundle results) {
            String text = first(results);
            // The final text is appended before saving and before the callback, so the total the
            // listener receives already includes it.
            allContent.append(text);
            saveAudio();
            if (mSpeechListener != null) {
                mSpeechListener.speechContent(text, allContent.toString(), true);
            }
        }

        @Override
        public void onError(int error) {
            //识别出错，结束本次识别
            Log.e(TAG, "onError: " + error);
            // An error also ends the session, so the audio heard so far is saved even without a
            // final result. The listener is not told about the error.
            saveAudio();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    public interface SpeechListener {
        void onVolumeChanged(double volume);

        /**
         * isFinish is false for partial results and true for the final one. allContent is the
         * session's text including content.
         */
        void speechContent(String content, String allContent, boolean isFinish);
    }
}
