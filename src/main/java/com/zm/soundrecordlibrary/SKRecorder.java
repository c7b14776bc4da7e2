/*
 * Records microphone audio as AAC ADTS segments, one per start-to-pause run, and joins them with
 * mp4parser into one file for playback or as the final recording. A single shared instance keeps
 * the state: curState, the segment list mList, the live file name fileName, one MediaRecorder and
 * one MediaPlayer. A Handler drives three repeating ticks: recorded time, which stops recording at
 * the limit; played time; and microphone level in dB. Each tick reports through the listener
 * interfaces. Typical order: startRecording, then any pauseRecord and startRecording pairs, then
 * play or stopRecord; deleteRecording resets everything.
 */
package com.zm.soundrecordlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * 录音的管理类
 */

public class SKRecorder extends BaseManager implements MediaRecorder.OnInfoListener {

    private static final String TAG = "SoundRecordManager";

    //录音结束标识
    private static final int SOUND_RECORD_COMPLETE = 3;
    //录音暂停标识
    private static final int SOUND_RECORD_PAUSE = 2;
    //录音标识
    private static final int SOUND_RECORD = 1;

    //播放标识
    private static final int SOUND_PLAY = 4;
    //播放暂停标识
    private static final int SOUND_PLAY_PAUSE = 5;
    //播放结束标识
    private static final int SOUND_PLAY_COMPLETE = 6;

    //表示录音时间
    private static final int RECORDER_TIME_TYPE = 1;
    //表示播放时间
    private static final int PLAY_TIME_TYPE = 2;

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static SKRecorder instance;

    //上下文
    private Context mContext;

    //文件名
    private String fileName = null;

    //文件保存路径
    private String soundSavePath = "";

    /**
     * At most one player and one recorder exist at a time; each is released and nulled before
     * being replaced.
     */
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    //识别暂停还是停止
    private boolean isPause = false;
    //录结束后的音频list
    private ArrayList<String> mList = new ArrayList<>();

    //播放名字
    private String playFileName = null;
    //记录开始录音时间
    private long limitTime = 0;
    //单次录音最大时间
    private int recordMaxTime = 5*60*1000;
    //是否在录音中
    private boolean isRecorder = false;
    private boolean playPause = false;
    //当前状态
    private int curState;
    private Timer timer;
    /**
     * Handler message codes; STOP_RECORD is matched in handleMessage but triggers no work.
     */
    private static final int HANDLER_STOP_RECORD_WHAT = 1;
    private static final int HANDLER_SOUND_RECORD_TIME_WHAT = 2;
    private static final int HANDLER_PLAY_SOUND_TIME_WHAT = 3;
    private static final int HANDLER_SOUND_RECORD_DB_WHAT = 4;
    /**
     * Tick periods in milliseconds: level sampling every 100 ms, time reports every 1000 ms unless
     * changed by the setters.
     */
    private int dbCycleTime = 100;
    private int soundRecordCycleTime = 1000;
    private int playSoundCycleTime = 1000;
    /**
     * Kept across pauses and reset only by stopRecord and deleteRecording. startRecording
     * subtracts it from the limit, so resumed runs share one total budget.
     */
    private int soundRecordTime;// 录音时长
    private int playSoundTime;// 播放时长
    private SoundRecordListener mSoundRecordListener;
    private PlaySoundListener mPlaySoundListener;
    //讯飞播放
    private boolean isXunFeiPlay = false;
    /**
     * Bound to the looper of the thread that creates the singleton; every tick, listener call and
     * stopRecord from the time limit runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_STOP_RECORD_WHAT) {
                // 录音结束
            }else if(msg.what == HANDLER_SOUND_RECORD_TIME_WHAT){
                // Time grows by one period per tick, not by wall clock. With a 1000 ms period and
                // 300000 ms limit, the 300th tick reaches 300000: it reports state 2, schedules no
                // further tick and stops the recording.
                soundRecordTime = soundRecordTime + soundRecordCycleTime;
                int state;
                if (soundRecordTime >= recordMaxTime){
                    state = 2;
                }else {
                    state = 1;
                    handler.sendEmptyMessageDelayed(HANDLER_SOUND_RECORD_TIME_WHAT,soundRecordCycleTime);
                }
                if (mSoundRecordListener != null){
                    mSoundRecordListener.soundRecordTime(state,soundRecordTime);
                    Log.e(TAG, "handleMessage: HANDLER_SOUND_RECORD_TIME_WHAT state="+state+" time="+soundRecordTime );
                }
                if (state == 2){
                    handler.removeMessages(HANDLER_SOUND_RECORD_TIME_WHAT);
                    stopRecord();
                }
            }else if(msg.what == HANDLER_PLAY_SOUND_TIME_WHAT){
                // Every message adds one period, the final one included. A 2.5 s clip ticks at
                // 1000 and 2000 ms, then the completion message adds another 1000 and reports 3000
                // with state 2.
                playSoundTime = playSoundTime + playSoundCycleTime;
                // arg1 1 means still playing and schedules the next tick; arg1 2 comes from
                // completion or a failed start and ends the ticks.
                if (msg.arg1 != 2){
                    Message message = handler.obtainMessage();
                    message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
                    message.arg1 = 1;
                    handler.sendMessageDelayed(message, playSoundCycleTime);
                }else {
                    handler.removeMessages(HANDLER_PLAY_SOUND_TIME_WHAT);
                }
                if (mPlaySoundListener != null){
                    mPlaySoundListener.playSoundTime(msg.arg1,playSoundTime);
                    Log.e(TAG, "handleMessage: HANDLER_PLAY_SOUND_TIME_WHAT state="+msg.arg1+" time="+playSoundTime );
                }
            }else if (msg.what == HANDLER_SOUND_RECORD_DB_WHAT) {
                if (msg.obj != null){
                    double db = (double) msg.obj;
                    // Locale.US keeps the decimal point a dot so Double.valueOf can parse the text
                    // back; 37.456 becomes 37.46.
                    DecimalFormat twoDecimals = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                    db = Double.valueOf(twoDecimals.format(db));
                    if (mSoundRecordListener != null){
                        mSoundRecordListener.soundRecordDB(db);
                        Log.e(TAG, "handleMessage: HANDLER_SOUND_RECORD_DB_WHAT db ="+db);
                    }
                }
                // Sampling again here keeps the level loop going for as long as a recorder exists.
                updateMicStatus();
            }
        }
    };


    private SKRecorder(Context context) {
        // Only the application context is stored, so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Segments live under external storage in a folder named after the package.
        soundSavePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/"+mContext.getPackageName()+"/Record";
        // The folder is wiped once, when the singleton is built, so files from earlier runs of the
        // process are removed.
        deleteFile(new File(soundSavePath));
    }

    /**
     * Synchronized lazy creation; the context is used only on the first call.
     */
    public static synchronized SKRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new SKRecorder(context);
        }
        return instance;
    }

    public void setPlaySoundListener(PlaySoundListener playSoundListener){
        this.mPlaySoundListener = playSoundListener;
    }

    public void setSoundRecordCycle(int cycleTime){// 单位 ms
        this.soundRecordCycleTime = cycleTime;
    }

    public void setSoundRecordDbCycle(int cycleTime){// 单位 ms
        this.dbCycleTime = cycleTime;
    }

    public void setPlaySoundCycle(int cycleTime){// 单位 ms
        this.playSoundCycleTime = cycleTime;
    }

    public void initWithDuration(int recordMaxTime){// 录音时长  单位 s
        // Seconds become milliseconds, for example 60 gives 60000; the limit applies from the next
        // startRecording.
        this.recordMaxTime = recordMaxTime * 1000;
    }

    public String getRecordFileName(){
        return fileName;
    }

    /**
     * Removes the segment files and the merged file, clears the list and counters, and sets
     * curState to 0. It does not stop a recorder or player.
     */
    public void deleteRecording(){
        deleteTempRecording();
        mList.clear();
        if (!TextUtils.isEmpty(fileName)){
            File file = new File(fileName);
            if (file != null && file.exists())
                file.delete();
        }
        playFileName = null;
        fileName = null;
        playSoundTime = 0;
        soundRecordTime = 0;
        curState = 0;
    }

    private void deleteTempRecording(){
        for (String s : mList) {
            if (!TextUtils.isEmpty(s)){
                File file = new File(s);
                if (file != null && file.exists())
                    file.delete();
            }
        }
    }

    /**
     *  录音暂停后的继续播放
     */
    public void continuePlaying(){
        // Playback resumes where it paused and the time count goes on from its current value.
        if (mPlayer != null){
            mPlayer.start();
        }
        Message message = handler.obtainMessage();
        message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
        message.arg1 = 1;
        handler.sendMessageDelayed(message, playSoundCycleTime);
        curState = SOUND_PLAY;
    }
    /**
     *  录音暂停后的播放暂停
     */
    public void pausePlaying(){
        if (mPlayer != null){
            mPlayer.pause();
        }
        // Cancelling the pending tick freezes the reported play time until continuePlaying.
        handler.removeMessages(HANDLER_PLAY_SOUND_TIME_WHAT);
        curState = SOUND_PLAY_PAUSE;
    }
    /**
     *  停止播放
     */
    public void stopPlaying(){
        // curState is left as it was.
        if (mPlayer != null){
            mPlayer.release();
            mPlayer = null;
        }
        handler.removeMessages(HANDLER_PLAY_SOUND_TIME_WHAT);
    }

    /**
     *  播放音频
     */
    public void play() {
        // Clearing the flag lets the next completion set SOUND_PLAY_COMPLETE again after a XunFei
        // playback.
        if (isXunFeiPlay){
            playSoundTime = 0;
            isXunFeiPlay = false;
        }
        // Pausing first adds the live segment to `mList`. All segments are then merged into a new
        // file, which is played. A copy is merged, so `mList` keeps them for a resume or stop.
        if (curState == SOUND_RECORD){
            pauseRecord();
            // Pause refused (under 1100 ms): recording goes on and nothing is played.
            if (curState == SOUND_RECORD) return;
            // A new merged file is written on each play, named by the current second.
            fileName = soundSavePath + "/" + getTime() + ".aac";
            appendAacList(new ArrayList<>(mList),fileName);
            play(fileName);
            curState = SOUND_PLAY;

            Message message = handler.obtainMessage();
            message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
            message.arg1 = 1;
            handler.sendMessageDelayed(message, playSoundCycleTime);
        }else if (curState == SOUND_RECORD_PAUSE){
            fileName = soundSavePath + "/" + getTime() + ".aac";
            appendAacList(new ArrayList<>(mList),fileName);
            play(fileName);
            curState = SOUND_PLAY;
            Message message = handler.obtainMessage();
            message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
            message.arg1 = 1;
            handler.sendMessageDelayed(message, playSoundCycleTime);
        }else {
            // Replays the last merged file. If fileName is null or unreadable, the failure path
            // ends the ticks.
            play(fileName);
            curState = SOUND_PLAY;
            Message message = handler.obtainMessage();
            message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
            message.arg1 = 1;
            handler.sendMessageDelayed(message, playSoundCycleTime);
        }
    }
    //播放讯飞音频
    public void playXunFei(String url) {
        // Plays an external path or URL without touching curState; the flag keeps completion from
        // changing it.
        playSoundTime = 0;
        isXunFeiPlay = true;
        play(url);
        Message message = handler.obtainMessage();
        message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
        message.arg1 = 1;
        handler.sendMessageDelayed(message, playSoundCycleTime);
    }

    /**
     *  播放音频
     */
    private void play(String fileName){
        // Only one player exists at a time; the previous one is freed. Each play counts from zero.
        playSoundTime = 0;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = new MediaPlayer();
        // On completion the player is freed and a final tick with arg1 2 reports the total time.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.release();
                mPlayer = null;
                Message message = handler.obtainMessage();
                message.what = HANDLER_PLAY_SOUND_TIME_WHAT;
                message.arg1 = 2;
                handler.sendMessage(message);
                if (!isXunFeiPlay){
                    curState = SOUND_PLAY_COMPLETE;
                }
            }
        });
        try {
            //设置要播放的文件
            mPlayer.setDataSource(fileName);
            // prepare is synchronous, so a remote URL is loaded on the calling thread before
            // start.
            mPlayer.prepare();
            //播放
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            if(mPlayer != null){
                mPlayer.release();
                mPlayer = null;
            }
            Log.e(TAG, "play: 播放失败,可返回重试！" );
            // Ends the play ticks as a completion does.
            handler.obtainMessage(HANDLER_PLAY_SOUND_TIME_WHAT, 2, 0).sendToTarget();
        }
    }

    /**
     *  录音结束
     */
    public void stopRecord(){
        // The live segment, if any, is added before merging. After a pause `fileName` is null, and
        // after a play or stop it names the merged file.
        if (curState == SOUND_RECORD && !TextUtils.isEmpty(fileName))
            mList.add(fileName);
        // stop is called only on a recorder that is running.
        if (isRecorder) {
            if (mRecorder != null)
                mRecorder.stop();
            isRecorder = false;
        }
        if (mRecorder != null)
            mRecorder.release();
        mRecorder = null;
        isPause= false;
        soundRecordTime = 0;
        // Clears every pending tick, including playback time and level sampling.
        handler.removeCallbacksAndMessages(null);// 移除所有消息
        // Nothing recorded since the last merge: that file stays the recording.
        if (mList.isEmpty()) return;
        fileName = soundSavePath + "/" + getTime() + ".aac";
        // appendAacList empties mList, so the segments go into this file and the list starts empty
        // for the next recording.
        appendAacList(mList,fileName);
        curState = SOUND_RECORD_COMPLETE;
    }

    /**
     *  录音暂停
     */
    public void pauseRecord(){
        // Only a running recording is paused: a second pause, or one after the time limit
        // stopped it, changes nothing.
        if (curState != SOUND_RECORD) return;
        //每次暂停录制的时间
        if ((System.currentTimeMillis() - limitTime) < 1100){
            Log.e(TAG, "pauseRecord: 录音时间长度不得低于1秒钟！" );
            return;
        }
        // Stop or release errors are only logged; the segment is still added to mList.
        try {
            if (isRecorder) {
                mRecorder.stop();
                isRecorder = false;
            }
            if (mRecorder != null)
                mRecorder.release();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

        // The recorded time is kept, so a later startRecording continues the count.
        handler.removeMessages(HANDLER_SOUND_RECORD_TIME_WHAT);
        //标记暂停标记
        isPause = true;
        mList.add(fileName);
        Log.e(TAG, "pauseRecord: fileName"+fileName+ " mList.size="+mList.size());
        fileName = null;
        // Stops level sampling while no recorder is running.
        handler.removeMessages(HANDLER_SOUND_RECORD_DB_WHAT);
        curState = SOUND_RECORD_PAUSE;
    }

    /**
     *  开始录音
     */
    public void startRecording(SoundRecordListener soundRecordListener) {
        mSoundRecordListener = soundRecordListener;
        //当暂停后需要继续录音，不能清空list
        if (!isPause) {
            mList.clear();
        }
        File dir = new File(soundSavePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Each start writes a new segment file, named by the current second.
        fileName = soundSavePath + "/" + getTime() + ".aac";

        isPause = false;
        mRecorder = new MediaRecorder();
        //初始化音源
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //输出文件的格式：AAC ADTS
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        //输出文件的路径
        mRecorder.setOutputFile(fileName);

        //音频编码：AAC
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        //设置最大录制时间
        mRecorder.setMaxDuration(recordMaxTime - soundRecordTime);
        //设置录音时间到达时回调函数
        mRecorder.setOnInfoListener(this);
        try {
            //准备
            mRecorder.prepare();
        } catch (Exception e) {
            // On failure nothing is recorded: no segment, no timers, the state stays.
            Log.e(TAG, "startRecording: 录音器启动失败，请返回重试！" );
            mRecorder.release();
            mRecorder = null;
            fileName = null;
            return;
        }
        if (mRecorder != null) {
            //开始录制
            mRecorder.start();
            isRecorder = true;
            //记录开始录制的时间
            limitTime = System.currentTimeMillis();
        }

        // Starts the time tick and the level loop; the first level sample is taken right after
        // start.
        handler.sendEmptyMessageDelayed(HANDLER_SOUND_RECORD_TIME_WHAT, soundRecordCycleTime);
        updateMicStatus();
        curState = SOUND_RECORD;
    }

    /**
     *  合并list音频
     */
    public static void appendAacList(List<String> aacPathList, String outPutPath) {
        try {
            //收集音频的轨道
            List<Track> audioTracks = new LinkedList<Track>();
            //将每段音频的所有轨道加入统一的list<track>
            for (int i = 0; i < aacPathList.size(); i++) {
                audioTracks.add(new AACTrackImpl(new FileDataSourceImpl(aacPathList.get(i))));
            }
            //创建一个对象，它持有所有输出音轨时间表以及音频轨道。
            Movie resultMovie = new Movie();
            //附加每个音轨
            if (!audioTracks.isEmpty()) {
                // 添加到输出movie对象
                resultMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            //初始化容器
            Container outContainer = new DefaultMp4Builder().build(resultMovie);
            //输出文件
            FileChannel fileChannel = new RandomAccessFile(outPutPath, "rw").getChannel();
            outContainer.writeContainer(fileChannel);
            //采用通道关闭
            fileChannel.close();
            for (Track track : audioTracks) track.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The input list is cleared even when merging failed; the segment files themselves stay on
        // disk.
        aacPathList.clear();
    }

    /**
     *  获取当前系统时间
     */
    private String getTime(){
        //当前系统时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH：mm：ss");
        // Second resolution with full-width colons; two calls in the same second give the same
        // name and so the same file.
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
    }

    /**
     * Stops and frees the recorder and player and clears all pending ticks; the instance and its
     * state remain.
     */
    public void release(){
        if (mRecorder != null) {
            if (isRecorder) {
                mRecorder.stop();
                isRecorder = false;
            }
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (timer != null){
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 更新话筒状态
     */
    private void updateMicStatus() {
        // getMaxAmplitude gives the peak since its last call; 20·log10 of it is the level, so 1000
        // gives 60 dB. A peak of 0 or 1 reports 0.
        if (mRecorder != null){
            double ratio = mRecorder.getMaxAmplitude();
            double db = 0;//分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            Log.d(TAG,"分贝值："+db);
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_SOUND_RECORD_DB_WHAT;
            // The value is delivered one period later, so each report is the sample from the
            // previous cycle.
            msg.obj = db;
            handler.sendMessageDelayed(msg,dbCycleTime);
        }
    }

    /**
     * Deletes depth first, so a folder is emptied before it is deleted.
     */
    private void deleteFile(File file){
        if (file != null){
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null){
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
                file.delete();//如要保留文件夹，只删除文件，请注释这行
            } else if (file.exists()) {
                file.delete();
            }
        }
    }

    public interface PlaySoundListener{
        /**
         * state 1 while playing, 2 when playback has ended; time is in milliseconds.
         */
        void playSoundTime(int state,int time);
    }

    public interface SoundRecordListener{
        /**
         * state 1 while recording, 2 when the time limit is reached; time is the total in
         * milliseconds across all segments.
         */
        void soundRecordTime(int state,int time);
        void soundRecordDB(double db);
    }

    public interface UploadResultListener{
        void uploadResult(UploadResultListener successModel);
    }
}
