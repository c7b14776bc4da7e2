/*
 * Connects React Native JavaScript to two recording helpers: SKRecorder records, plays and uploads
 * an audio file, while SpeechManager captures speech, reports recognized text and volume, and
 * plays and uploads its own audio. The constructor obtains both helpers once and attaches their
 * listeners; the @ReactMethod calls after that only drive the helpers. Every result reaches
 * JavaScript as a named device event whose map holds the string fields errorCode, msg and name,
 * where name carries a time, level, text or URL depending on the event. Recording needs permission
 * to write external storage and a mounted card; otherwise it does nothing or shows a toast.
 */
package recordmodule;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zm.soundrecordlibrary.SKRecorder;
import com.zm.soundrecordlibrary.SpeechManager;
import com.zm.soundrecordlibrary.bean.UploadResultListener;

import java.util.Locale;

public class RecordModule extends ReactContextBaseJavaModule implements MediaRecorder.OnInfoListener {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Shared recorder from SKRecorder.getInstance; every recording and playback method below acts
     * on this one object.
     */
    private SKRecorder skRecorder;
    /**
     * context and rContext hold the same ReactApplicationContext; context serves toasts,
     * permission checks and helper setup, and rContext serves event emission.
     */
    Context context;
    ReactContext rContext;

    /**
     * Recording folder under external storage, assigned by initList.
     */
    private String path = "";

    private SpeechManager speechManager;

    public RecordModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        rContext = reactContext;


        //初始化录音器的实例
        skRecorder = SKRecorder.getInstance(context);
        skRecorder.setSoundRecordDbCycle(100);
        skRecorder.setSoundRecordCycle(100);
        skRecorder.setPlaySoundCycle(100);
        // Playback progress: state 2 is reported as audioPlayStopNotification with the final time,
        // and any other state as playedTimeNotification.
        skRecorder.setPlaySoundListener(new SKRecorder.PlaySoundListener() {
            @Override
            public void playSoundTime(int state, int time) {
                if (state == 2) {
                    WritableMap params = Arguments.createMap();
                    params.putString("errorCode", "0");
                    params.putString("msg", "成功");
                    // Divides by 1000 and keeps two decimals, e.g. 1234 becomes "1.23".
                    params.putString("name", String.format(Locale.US, "%.2f", (double) time / 1000));

                    emitNoticeWithParas("audioPlayStopNotification", params);
                } else {
                    Log.i("=======", state + "RecordModule: " + time);
                    WritableMap params = Arguments.createMap();
                    params.putString("errorCode", "0");
                    params.putString("msg", "成功");
                    // Same seconds formatting as the stop event; Locale.US keeps a dot as the
                    // decimal separator whatever the device locale is.
                    params.putString("name", String.format(Locale.US, "%.2f", (double) time / 1000));

                    emitNoticeWithParas("playedTimeNotification", params);
                }
            }
        });

        Log.i("jfdklajfk=======", "RecordModule: " + context.toString());
        speechManager = SpeechManager.getInstance(context);
        speechManager.setSpeechListener(new SpeechManager.SpeechListener() {
            @Override
            public void onVolumeChanged(double volume) {
                Log.i("VolumeVolumeVolume===", "onVolumeChanged: " + volume);
                WritableMap params = Arguments.createMap();
                params.putString("errorCode", "0");
                params.putString("msg", "成功");
                // Volume is rounded to two decimals, e.g. 3.456 becomes "3.46".
                params.putString("name", String.format(Locale.US, "%.2f", volume));
                emitNoticeWithParas("uploadTranslatedVolumeNotification", params);
            }

            @Override
            public void speechContent(String content, String allContent, boolean isFinish) {
                Log.i("speechContent===", "content: " + content + "allContent: " + allContent);
                WritableMap params = Arguments.createMap();
                params.putString("errorCode", "0");
                params.putString("msg", "成功");
                // Only content is sent; allContent is just logged and isFinish is not forwarded.
                params.putString("name", content);
                emitNoticeWithParas("uploadTranslatedTextNotification", params);
            }
        });
        // Runs last, after both helpers are set up; it only computes path and warns when storage
        // is not mounted.
        initList();
    }

    private void emitNoticeWithParas(String noticeName, WritableMap params) {
        Log.i("发送通知===", "noticeName: " + noticeName + "  allContent: " + params.toString());
        // JavaScript receives params under noticeName; each caller builds a fresh map for every
        // event.
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(noticeName, params);
    }

    private void initList() {
        path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Anhry/Record";
        // When external storage is not mounted, the user sees a long toast; path has already been
        // assigned by then.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context,
                    "SD卡状态异常，无法获取录音列表！",
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    public String getName() {
        return "RecordModule";
    }

    private void _startRecord() {
        // Checks only WRITE_EXTERNAL_STORAGE; without it the method returns silently, with no
        // event and no permission request.
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            //是否有sd卡  sd卡能否写
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // A granted permission is not enough: if the card is not mounted, a toast is shown
                // and recording is skipped.
                Toast.makeText(context, "SD卡状态异常，请检查后重试！", Toast.LENGTH_LONG).show();
                return;
            }
            // Each call passes a new anonymous listener, so startRecord and resumeRecord both
            // attach fresh time and level callbacks.
            skRecorder.startRecording(new SKRecorder.SoundRecordListener() {
                @Override
                public void soundRecordTime(int state, int time) {
                    WritableMap params = Arguments.createMap();
                    params.putString("errorCode", "0");
                    params.putString("msg", "成功");
                    params.putString("name", String.format(Locale.US, "%.2f", (double) time / 1000));
                    Log.d("XXXXXXX", state + "startRecord: " + time);

                    emitNoticeWithParas("recordTimeNotification", params);
                }

                @Override
                public void soundRecordDB(double currentMeter) {
                    /**
                     * 录音振幅UI
                     */
                    WritableMap params = Arguments.createMap();
                    params.putString("errorCode", "0");
                    params.putString("msg", "成功");
                    // The level is divided by 100 before formatting, e.g. 4567.0 becomes "45.67".
                    params.putString("name", String.format(Locale.US, "%.2f", currentMeter / 100));

                    emitNoticeWithParas("recordRateNotification", params);
                }
            });
        }

    }

    @ReactMethod
    public void startRecord()//开始录音
    {
        _startRecord();
    }

    @ReactMethod
    public void pauseRecord()//暂停录音
    {
        skRecorder.pauseRecord();
        Log.i("pauseRecord", "pauseRecord: ");
    }

    @ReactMethod
    public void resumeRecord()//继续录音
    {
        if (skRecorder != null) {
            // Resuming goes through _startRecord, so it repeats the permission and storage checks
            // and calls startRecording again.
            _startRecord();
        }
    }

    @ReactMethod
    public void stopRecord()//结束录音
    {
        if (skRecorder != null) {
            skRecorder.stopRecord();
        }
    }

    @ReactMethod
    public void deleteRecord()//删除录音
    {
        if (skRecorder != null) {
            skRecorder.deleteRecording();
        }
    }

    @ReactMethod
    public void playAudio()//播放录音
    {
        if (skRecorder != null) {
            skRecorder.play();
        }
    }

    @ReactMethod
    public void pauseAudio()//暂停播放录音
    {
        if (skRecorder != null) {
            skRecorder.pausePlaying();
        }
    }

    @ReactMethod
    public void resumePlayAudio()//继续播放录音
    {
        if (skRecorder != null) {

            skRecorder.continuePlaying();
        }
    }

    @ReactMethod
    public void stopPlayAudio()//停止播放录音
    {
        if (skRecorder != null) {

            skRecorder.stopPlaying();
        }
    }

    @ReactMethod
    public void stopPlayAudioFly()
    {
        if (skRecorder != null) {

            // Stops through skRecorder, as stopPlayAudio does.
            skRecorder.stopPlaying();
        }
    }

    @ReactMethod
    public void playAudioFly() {
        if (speechManager != null) {
            // Plays the speech audio held by speechManager rather than the SKRecorder file.
            speechManager.play();
        }

    }

    @ReactMethod
    public void uploadRecord() {
        // Uploads the file named by getRecordFileName; UploadListener reports the result as
        // uploadAudioFinishNotification.
        skRecorder.upload(skRecorder.getRecordFileName(), new UploadListener());
    }

    @ReactMethod
    public void uploadFlyRecord() {
        // Uploads the audio at getAsr_audio_path; errorCode carries the returned code as text
        // while msg is always 成功, so success has to be read from errorCode.
        speechManager.upload(speechManager.getAsr_audio_path(), new UploadResultListener() {
            @Override
            public void uploadResult(int code, String url) {
                WritableMap params = Arguments.createMap();
                params.putString("errorCode", "" + code);
                params.putString("msg", "成功");
                // A null url becomes the text "null" through concatenation.
                params.putString("name", "" + url);

                emitNoticeWithParas("uploadFlyAudioFinishNotification", params);
            }
        });
    }

    @ReactMethod
    public void transRecordStart() {
        if (speechManager != null) {
            // Starts recognition; its text and volume arrive through the listener set in the
            // constructor.
            speechManager.startSpeech();
        }
    }

    @ReactMethod
    public void transRecordEnd() {
        if (speechManager != null) {
            speechManager.stopSpeech();
        }

    }

    //释放录音资源
    @ReactMethod
    public void releaseSource()
    {
        if (skRecorder != null) {
            // Frees the recorder's resources; speechManager is not released here.
            skRecorder.release();
        }
    }

    /**
     * Maps upload results the same way as uploadFlyRecord, but under
     * uploadAudioFinishNotification.
     */
    class UploadListener implements UploadResultListener {

        @Override
        public void uploadResult(int code, String url) {
            WritableMap params = Arguments.createMap();
            params.putString("errorCode", "" + code);
            params.putString("msg", "成功");
            params.putString("name", "" + url);

            emitNoticeWithParas("uploadAudioFinishNotification", params);
        }
    }

    /**
     * Recorder callbacks that send the same events as the inline listener in _startRecord, except
     * that the level is sent unscaled, e.g. 45.5 goes out as "45.5".
     */
    class RecordListener implements SKRecorder.SoundRecordListener {

        @Override
        public void soundRecordTime(int state, int time) {
            /**
             * 录音时间UI
             */
            Log.i("RecordModule ====", state + "soundRecordTime: " + time);
            WritableMap params = Arguments.createMap();
            params.putString("errorCode", "0");
            params.putString("msg", "成功");
            params.putString("name", String.format(Locale.US, "%.2f", (double) time / 1000));

            emitNoticeWithParas("recordTimeNotification", params);

        }

        @Override
        public void soundRecordDB(double currentMeter) {
            /**
             * 录音振幅UI
             */


            Log.i("RecordModule ====22", "soundRecordTime: " + currentMeter);
            WritableMap params = Arguments.createMap();
            params.putString("errorCode", "0");
            params.putString("msg", "成功");
            params.putString("name", "" + currentMeter);

            emitNoticeWithParas("recordRateNotification", params);
        }
    }

    /**
     * Required by MediaRecorder.OnInfoListener; the empty body ignores every info event.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

    }
}
