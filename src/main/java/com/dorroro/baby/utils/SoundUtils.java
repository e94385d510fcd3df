/*
 * Singleton that owns one MediaPlayer for playback and one MediaRecorder that records the
 * microphone as AMR-NB into the path from AudioFileFunc. playSound releases any earlier player and
 * builds a new one, so only one sound plays at a time. startRecord and stopRecord bracket a
 * recording, and isRecord blocks a second start. While a recording runs, getAmplitude and
 * getAmplitudeEMA read the recorder's peak level. The completion listener is attached only when a
 * player is created, so setCompleteListener takes effect from the next playSound.
 */
package com.dorroro.baby.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundUtils {

    private MediaPlayer mMediaPlayer;
    private MediaRecorder mMediaRecorder;
    private MediaPlayer.OnCompletionListener completeListener;
    /**
     * Running smoothed level, kept between calls so that each getAmplitudeEMA reading blends with
     * the earlier ones.
     */
    private double mEMA = 0.0;
    /**
     * Weight given to the newest sample; the old average keeps 0.4.
     */
    private static final double EMA_FILTER = 0.6;
    private static SoundUtils soundUtils;
    /**
     * True from a successful startRecord until stopRecord.
     */
    private boolean isRecord = false;
    private List<String> soundPaths = new ArrayList<>();

    public interface callback {
        void setCompleteListener(MediaPlayer.OnCompletionListener completeListener);
    }


    private SoundUtils() {
        initMediaplayer();

    }

    public static SoundUtils getInstance() {
        if(soundUtils == null){
            soundUtils = new SoundUtils();
        }
        return soundUtils;
    }

    private void initMediaplayer() {
        // stopPlay releases and nulls any existing player, so the null check below always builds a
        // new MediaPlayer, which then gets the current completion listener.
        stopPlay();
        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(completeListener);
    }

    public double getAmplitude() {
        // getMaxAmplitude reports the peak since its previous call, scaled by 2700.0 (a peak of
        // 5400 gives 2.0). With no recorder the result is 0.
        if (mMediaRecorder != null)
            return (mMediaRecorder.getMaxAmplitude()) / 2700.0;
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // With a previous value of 1.0 and a new reading of 2.0: 0.6*2.0 + 0.4*1.0 = 1.6.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    public void playSound(String soundPath) {
        initMediaplayer();
        try {
            mMediaPlayer.setDataSource(soundPath);
            // prepare is synchronous and blocks the calling thread until the source is ready. An
            // IOException from a bad path is printed, and nothing plays.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopPlay() {
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // 1000 success, 1001 no sdcard, 1002 already recording, 1003 no permission, 1004 other failure
    public int startRecord() {
        Log.v("Baby", "startRecord ");
        // 判断是否有外部存储设备sdcard
        if (AudioFileFunc.isSdcardExist()) {
            if (isRecord) {
                return 1002;
            } else {
                // The old recording file is removed before each new attempt.
                AudioFileFunc.deleteSoundFile();
                try {
                    if (mMediaRecorder == null) {
                        createMediaRecord();
                    } else {
                        // 上次准备或停止失败留下的录音机不能再用，换一个新的
                        mMediaRecorder.release();
                        createMediaRecord();
                    }
                    // prepare must come after the source, format, encoder and output file are set
                    // in createMediaRecord.
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    isRecord = true;
                    return 1000;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Only an IOException with this message maps to 1003. Other IOExceptions and
                    // any IllegalStateException fall through to 1004.
                    if (ex.getMessage().contains("Recording permission has been disabled for current app")) {
                        return 1003;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return 1001;
        }
        return 1004;

    }

    public void stopRecord() {
        if (mMediaRecorder != null) {
            Log.v("Baby", "stopRecord");
            // Cleared before stop, so if stop throws, a later startRecord is still allowed and
            // releases the leftover recorder.
            isRecord = false;
            try {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }


        }

    }

    public long getRecordFileSize() {
        // Size of the AMR file that the last recording wrote.
        return AudioFileFunc.getFileSize(AudioFileFunc.getUploadAMRFilePath());
    }

    /**
     * MediaRecorder needs this setter order: source, then output format, then encoder, then output
     * file.
     */
    private void createMediaRecord() {
        // 创建MediaRecorder对象
        mMediaRecorder = new MediaRecorder();
        // 设置录音的声音来源
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置录制的声音输出格式，这里是amr格式
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // 设置声音编码格式
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 指定录制音频输出文件 参数
        File file = new File(AudioFileFunc.getUploadAMRFilePath());
        // Any stale file at the output path is removed before the recorder is pointed at it.
        if (file.exists()) {
            file.delete();
        }
        mMediaRecorder.setOutputFile(AudioFileFunc.getUploadAMRFilePath());

    }

    public void setCompleteListener(MediaPlayer.OnCompletionListener completeListener) {
        // Only stored here; initMediaplayer attaches it to the next player that playSound creates.
        this.completeListener = completeListener;
    }

}
