/*
 * Records mono 16-bit PCM at 8000 Hz from an AudioRecord into a WAV file. The constructor
 * truncates the file and reserves a zeroed 44-byte header. start begins capture, and a writer
 * thread appends each buffer it reads. stop ends that loop, joins the thread, releases the
 * recorder, then writes the header sizes taken from the file length. start must come before stop,
 * and each instance records once, because stop releases the recorder and closes the file.
 */
package polis.app.callrecorder.pro.service;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records with AudioRecord into a WAV file: 16-bit mono PCM, written on a background thread. The
 * header's sizes are set on stop.
 */
public class CallAudioRecorder {
    private static final int SAMPLE_RATE = 8000;
    private static final int HEADER_SIZE = 44;

    private final AudioRecord recorder;
    private final RandomAccessFile file;
    private final byte[] buffer;
    private Thread writer;
    /**
     * volatile so that the writer thread sees the false set by stop and leaves its loop.
     */
    private volatile boolean recording;
    private IOException writeError;

    public CallAudioRecorder(String outputPath, String recordingExtension, int audioSource) throws IOException {
        // The buffer is at least 1600 bytes, which is a tenth of a second at 8000 samples a second
        // and 2 bytes a sample.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2 * SAMPLE_RATE / 10);
        buffer = new byte[bufferSize];
        recorder = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        file = new RandomAccessFile(outputPath, "rw");
        file.setLength(0);
        // Room for the header, written on stop once the sizes are known.
        file.write(new byte[HEADER_SIZE]);
    }


    public void start() {
        recorder.startRecording();
        recording = true;
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (recording) {
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read > 0)
                            file.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    writeError = e;
                }
            }
        });
        writer.start();
    }


    public void stop() throws IOException, InterruptedException {
        recording = false;
        // Joining before the recorder is stopped ensures that no read or write is still running
        // when the recorder is released or the header is rewritten.
        writer.join();
        recorder.stop();
        recorder.release();
        if (writeError != null)
            throw writeError;
        // Example: a file of 16044 bytes gives dataSize 16000, one second of audio, and a RIFF
        // size of 16036.
        int dataSize = (int) file.length() - HEADER_SIZE;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // After fmt come: chunk size 16, PCM format 1, one channel, the sample rate, a byte rate
        // of twice the rate, block align 2 and 16 bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        file.seek(0);
        file.write(header.array());
        file.close();
    }
}
