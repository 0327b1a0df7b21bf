package com.zoho.livechat.android.country;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

/**
 * Records a voice message from the microphone into a file, while its recording view shows.
 */
public class VoiceRecorder {

    private final View recordingView;

    private final MediaRecorder recorder = new MediaRecorder();

    private VoiceRecorder(View recordingView) {
        this.recordingView = recordingView;
    }

    /**
     * A recorder for the activity's chat screen, showing in its recording view.
     */
    public static VoiceRecorder create(View recordingView, Activity activity) {
        return new VoiceRecorder(recordingView);
    }

    public void setOutputPath(String path) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
    }

    public void prepare() {
        try {
            recorder.prepare();
        } catch (IOException e) {
            ChatUtils.logException(e);
        }
    }

    public void setActive(boolean active) {
        recordingView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    public void start() {
        recorder.start();
    }

    /**
     * Stops recording; a recording too short to hold any sound leaves its file empty.
     */
    public void stop() {
        setActive(false);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            ChatUtils.logException(e);
        }
    }

    public void release() {
        recorder.release();
    }

}
