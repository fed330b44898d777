/*
 * Records a short microphone clip into a cache file, lets the user play it back, and sends its
 * path to the service as an audio-message driver action. onCreate builds and prepares the
 * MediaRecorder, and onViewCreated starts recording at once. A Timer counts down a 10-second
 * progress bar on the UI thread and stops recording when it runs out. Playback and recording share
 * mProgressView and mProgressTimer, so each new phase cancels the previous timer before starting
 * its own. onDestroy cancels the timer and releases the recorder and player.
 */
package eu.ralvara.app.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioDialogFragment extends DialogFragment {

    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    /**
     * Output file named from the current time in milliseconds with a .3gp suffix in the external
     * cache dir; it is the recorder's target, the player's source and the path that gets sent.
     */
    private File mFile;
    public ProgressBar mProgressView;
    public View mFinishedView;
    private Timer mProgressTimer;
    private long mRecordStartTimestamp;

    public RecordAudioDialogFragment() {
    }

    public static RecordAudioDialogFragment newInstance() {
        return new RecordAudioDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMediaRecorder = new MediaRecorder();
        // getActivity() is dereferenced directly, so this requires the fragment to be attached
        // when onCreate runs.
        mFile = new File(getActivity().getExternalCacheDir(), System.currentTimeMillis() + ".3gp");
        setStyle(STYLE_NO_TITLE, 0);

        initMediaRecorder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_record_audio, container, false);
        mProgressView = view.findViewById(R.id.progress);
        mFinishedView = view.findViewById(R.id.finished);

        return view;
    }

    /**
     * On a prepare failure the player is released and set to null, which startPlayback checks to
     * abort.
     */
    private void initMediaPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mFile.getAbsolutePath());
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("Idem App", "Error initializing media player", e);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroyView();

        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressView.setProgress(mProgressView.getMax());
        mProgressView.setMax(10_000);

        view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        // Recording starts as soon as the view exists; the recorder was already prepared in
        // onCreate.
        startRecording();
    }

    /**
     * If the recorder was nulled by a failed prepare, nothing starts: no timer, no recording.
     */
    private void startRecording() {
        if (mMediaRecorder != null) {
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
            }
            mProgressTimer = new Timer("record-audio-progress");
            mRecordStartTimestamp = System.currentTimeMillis();
            // Ticks every 100 ms from time 0 on a background thread, and UI changes are posted to
            // the view. Progress is 10000 minus the elapsed time, so after 2500 ms the bar shows
            // 7500. Once more than 10000 ms have passed, recording is stopped.
            mProgressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final long currentDiff = System.currentTimeMillis() - mRecordStartTimestamp;
                    final View view = getView();
                    // getView() is null after the view is destroyed, so late ticks are dropped
                    // instead of touching views.
                    if (view != null) {
                        view.post(() -> {
                            mProgressView.setProgress((int) (mProgressView.getMax() - currentDiff));
                            if (currentDiff > 10_000) {
                                stopRecording();
                            }
                        });
                    }
                }
            }, 0, 100);

            mMediaRecorder.start();
        }

    }

    private void stopRecording() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
            }
            // Refills the bar and reveals the finished controls once recording has ended.
            mProgressView.setProgress(mProgressView.getMax());
            mFinishedView.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayback() {
        initMediaPlayer();
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.start();
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
        }
        mProgressTimer = new Timer("playback-audio-timer");
        // The bar's max becomes the clip duration in milliseconds, so getCurrentPosition maps
        // directly onto progress.
        mProgressView.setMax(mMediaPlayer.getDuration());

        mProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mProgressView.post(() -> {
                    mProgressView.setProgress(mMediaPlayer.getCurrentPosition());
                    // When playback ends, the bar is filled and the timer stopped.
                    if (!mMediaPlayer.isPlaying()) {
                        mProgressView.setProgress(mProgressView.getMax());
                        mProgressTimer.cancel();
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Any previous player is stopped and released first, so each tap replays the clip from the
     * start with a fresh player.
     */
    public void onPlayClick() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        startPlayback();
    }

    public void onCancelClick() {
        dismiss();
    }

    /**
     * Sends the logged-in driver id, also passed as the action's value, together with the file
     * path. Any exception is logged and the dialog stays open, because dismiss is skipped.
     */
    public void onSaveClick() {
        try {
            String driverId = Common.getLoggedInDriverId(getActivity());
            final ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            activity.sendMessage(MessageHelper.createMessage(new DriverAction(driverId,
                    DriverAction.Type.AUDIO_MESSAGE, driverId, mFile.getAbsolutePath(), null)));
            dismiss();
        } catch (Exception e) {
            Log.e("Idem App", "Error sending audio file", e);
        }
    }

    /**
     * MediaRecorder setters must run in this order: source, then output format, then encoder and
     * its settings, then output file, then prepare. The 11000 ms max duration is just past the
     * 10000 ms cutoff in startRecording, so the UI timer normally stops recording first.
     */
    private void initMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncodingBitRate(128 * 1024);
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
            mMediaRecorder.setMaxDuration(11_000);
            try {
                mMediaRecorder.prepare();
            } catch (IOException e) {
                Log.e("Idem App", "Error preparing media recorder", e);
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
    }
}
