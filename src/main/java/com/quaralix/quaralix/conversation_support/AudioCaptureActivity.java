/*
 * Records the microphone to an MP3 file on external storage and hands its path back to the calling
 * activity. The path is built in the constructor and the recorder is created from it in onCreate,
 * so onCreate must run before any button can act. The toggle button flips the recording flag and
 * starts or stops the recorder, while Save stays disabled until the recorder sends message code 1
 * to the handler. Save returns RESULT_OK with the path under "filename", and Cancel returns
 * RESULT_CANCELED with no data. Every instance writes to the same file name.
 */
package com.quaralix.quaralix.conversation_support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.quaralix.quaralix.R;
import com.uraroji.garage.android.lame.RecMicToMp3;

import java.io.File;

public class AudioCaptureActivity extends ActionBarActivity implements View.OnClickListener {
    private static final String TAG = "AudioCaptureActivity";

    private ImageButton mToggleRecord;
    private Button mSave;
    private Button mCancel;
    private RecMicToMp3 mRecorder;
    /**
     * True between a start and the matching stop; only the toggle button flips it.
     */
    private boolean mRecording = false;

    /**
     * Absolute path of the output file, always new_audio_.mp3 inside the quaralix folder.
     */
    private String mFileName;

    /**
     * Runs at construction, before onCreate. It creates the quaralix folder on external storage
     * if it is missing, and mkdir creates only that last level.
     */
    public AudioCaptureActivity() {
        // setup filename directory
        File pathSDCard = new File(Environment.getExternalStorageDirectory(), "quaralix");
        if (!pathSDCard.exists()) {
            pathSDCard.mkdir();
        }
        // The path is built from the same external storage root as the folder created just above.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Create an audio file name
        Time time = new Time();
        time.setToNow();
        mFileName += "/quaralix/new_audio_.mp3";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);

        // Setup view
        mToggleRecord = (ImageButton) findViewById(R.id.bnToggleRecord);
        mSave = (Button) findViewById(R.id.bnAudioSave);
        mCancel = (Button) findViewById(R.id.bnAudioCancel);
        mToggleRecord.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // Setup recorder
        mRecorder = new RecMicToMp3(mFileName, 8000);
        // Disabled until the recorder signals through the handler set up next.
        mSave.setEnabled(false);
        setupRecorder();
    }

    private void setupRecorder() {
        // The no-argument Handler binds to the Looper of the thread running onCreate, the main
        // thread, so handleMessage can change the Save button directly.
        mRecorder.setHandle(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only code 1 enables Save; every other code is ignored.
                    case 1:
                        mSave.setEnabled(true);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // start recording
        mRecorder.start();
    }

    private void stopRecording() {
        // stop recording
        mRecorder.stop();
    }

    @Override
    protected void onDestroy() {
        // Cancel, Back or any other way out ends a recording still running.
        stopRecording();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_capture, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnToggleRecord:
                // The flag is flipped before onRecord so it carries the new state: the first tap
                // turns false into true and starts recording.
                mRecording = !mRecording;
                onRecord(mRecording);
                if (mRecording) {
                    mToggleRecord.setImageResource(R.drawable.stop_audio);
                } else {
                    mToggleRecord.setImageResource(R.drawable.record_audio);
                }
                break;
            case R.id.bnAudioSave:
                // A recording still running is stopped first, so the file is complete.
                if (mRecording) {
                    stopRecording();
                }
                // The intent that launched this activity is reused as the result data, with the
                // file path added.
                Intent intent = getIntent();
                intent.putExtra("filename", mFileName);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bnAudioCancel:
                // A cancelled capture returns no file path.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                // nothing
                break;
        }
    }
}
