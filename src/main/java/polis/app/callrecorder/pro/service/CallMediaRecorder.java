/*
 * Wraps a platform MediaRecorder that records one call into one file. The constructor configures
 * and prepares it, start begins capture, and stop ends it and releases it, so each instance serves
 * a single recording.
 */
package polis.app.callrecorder.pro.service;

import android.media.MediaRecorder;

import java.io.IOException;

public class CallMediaRecorder {
    private MediaRecorder recorder;
    private String outputPath;

    public CallMediaRecorder(String outputPath, String recordingExtension, int audioSource) {
        this.outputPath = outputPath;

        recorder = new MediaRecorder();

        recorder.setAudioSource(audioSource);

        // Only "3gp" and "mp4" select an output format. The audio source is set before the format
        // and the encoder after it, as MediaRecorder requires.
        switch (recordingExtension) {
            case "3gp":
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                break;
            case "mp4":
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                break;
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(outputPath);

        try {
            // A failed prepare is only logged, and the constructor still returns normally.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void start() {
        recorder.start();
    }

    public void stop() {
        // stops the recording; stop throws when no audio was captured, and the recorder is
        // released either way
        try {
            recorder.stop();
        } finally {
            recorder.reset();
            recorder.release();
        }
    }
}
