// Stand-in for the LAME RecMicToMp3 recorder: records the microphone (android.media.AudioRecord,
// mono 16-bit) on a background thread into the given file. There is no MP3 encoder here: the file
// holds the raw PCM samples as read (little-endian). The handler gets what 0 when recording starts,
// 1 once the file is complete, 2 when recording fails.
package com.uraroji.garage.android.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecMicToMp3 {
    private static final String TAG = "RecMicToMp3";

    private final String filePath;
    private final int sampleRate;
    private Handler handler;
    private volatile boolean recording;
    private Thread thread;

    public RecMicToMp3(String filePath, int sampleRate) {
        this.filePath = filePath;
        this.sampleRate = sampleRate;
    }

    public void setHandle(Handler handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        if (recording) {
            return;
        }
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        thread.start();
    }

    // Returns once the recording thread has finished writing the file.
    public synchronized void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record() {
        // Reads of 50 ms, so that stop() is answered soon.
        short[] samples = new short[sampleRate / 20];
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), samples.length * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        byte[] bytes = new byte[samples.length * 2];
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));
            audioRecord.startRecording();
            sendMessage(0);
            long startedAt = System.currentTimeMillis();
            long framesRead = 0;
            // At least one buffer is read, so a stopped recording is never an empty file.
            do {
                int read = audioRecord.read(samples, 0, samples.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read failed: " + read);
                }
                for (int i = 0; i < read; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                framesRead += read;
                // A microphone gives sampleRate frames a second; wait when reads came back sooner.
                long ahead = framesRead * 1000 / sampleRate - (System.currentTimeMillis() - startedAt);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            } while (recording);
            out.close();
            out = null;
            sendMessage(1);
        } catch (IOException | InterruptedException | IllegalStateException e) {
            Log.e(TAG, "Recording failed", e);
            sendMessage(2);
        } finally {
            recording = false;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Closing " + filePath, e);
                }
            }
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }

    private void sendMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
