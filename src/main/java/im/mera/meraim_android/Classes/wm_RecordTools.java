package im.mera.meraim_android.Classes;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * The one voice recorder and player of the app: records voice messages from the microphone as
 * AMR files (MediaRecorder), plays them (MediaPlayer) and measures their length. A recording
 * lasts at most MAX_SECONDS; during the last COUNTDOWN_SECONDS its owner is told the seconds left,
 * and at the end it is told to finish. Only one recording and one playback run at a time, and
 * nothing plays while recording.
 */
public class wm_RecordTools {

    public static final int MAX_SECONDS = 60;
    public static final int COUNTDOWN_SECONDS = 10;
    private static final long TICK_MS = 200;

    private static wm_RecordTools __shared_recorder;

    private MediaRecorder m_recorder;
    private File m_record_file;
    private long m_record_start;
    private wm_RecordTools_Delegate m_delegate;

    private MediaPlayer m_player;
    private wm_Play_CompleteBlock m_play_block;

    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public static synchronized wm_RecordTools shared_recorder() {
        if (__shared_recorder == null) {
            __shared_recorder = new wm_RecordTools();
        }
        return __shared_recorder;
    }

    public boolean is_recording() {
        return m_recorder != null;
    }

    public boolean is_playing() {
        return m_player != null;
    }

    /**
     * Starts recording into a new temporary file; false when the microphone could not be opened.
     * The delegate hears the elapsed time and volume until the recording stops.
     */
    public boolean start_record(wm_RecordTools_Delegate _delegate) {
        if (is_recording()) {
            cancel_record();
        }
        stop_play();

        File file = wm_FileStore.shared_store().create_temp_file("voice_", ".amr");
        if (file == null) {
            return false;
        }

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            file.delete();
            return false;
        }

        m_recorder = recorder;
        m_record_file = file;
        m_record_start = SystemClock.uptimeMillis();
        m_delegate = _delegate;
        m_handler.postDelayed(m_tick, TICK_MS);
        return true;
    }

    /**
     * Ends the recording and hands over its bytes and length in whole seconds (rounded); the
     * bytes are null when nothing was recorded. The file is removed afterwards.
     */
    public void stop_record(wm_Record_CompleteBlock _block) {
        if (!is_recording()) {
            if (_block != null) {
                _block.Record_CompleteBlock(null, 0);
            }
            return;
        }

        int seconds = (int) ((SystemClock.uptimeMillis() - m_record_start + 500) / 1000);
        File file = m_record_file;
        boolean stopped = end_recorder();

        byte[] data = null;
        if (stopped && file.exists() && file.length() > 0) {
            data = wm_FileStore.shared_store().get_file_data(file);
        }
        file.delete();

        if (_block != null) {
            _block.Record_CompleteBlock(data, seconds);
        }
    }

    public void cancel_record() {
        if (!is_recording()) {
            return;
        }
        File file = m_record_file;
        end_recorder();
        file.delete();
    }

    /**
     * Stops the microphone and the ticks; false when the recorder had nothing valid to save (a
     * stop right after the start).
     */
    private boolean end_recorder() {
        m_handler.removeCallbacks(m_tick);
        boolean ok = true;
        try {
            m_recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        m_recorder.release();
        m_recorder = null;
        m_record_file = null;
        m_delegate = null;
        return ok;
    }

    private final Runnable m_tick = new Runnable() {
        @Override
        public void run() {
            if (!is_recording()) {
                return;
            }

            long elapsed_ms = SystemClock.uptimeMillis() - m_record_start;
            int seconds = (int) (elapsed_ms / 1000);
            double volume = 0;
            try {
                volume = m_recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                // no level from this microphone: shown as silence
                volume = 0;
            }

            wm_RecordTools_Delegate delegate = m_delegate;
            if (seconds >= MAX_SECONDS) {
                if (delegate != null) {
                    delegate.record_time_out();
                }
                return;
            }

            if (delegate != null) {
                if (seconds >= MAX_SECONDS - COUNTDOWN_SECONDS) {
                    delegate.record_time_update(MAX_SECONDS - seconds, volume, 2);
                } else {
                    delegate.record_time_update(seconds, volume, 0);
                }
            }
            m_handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Plays a voice file from the start, stopping any other playback first (its block is told).
     * Refused (false) while recording or when the file cannot be played; the block runs when the
     * playback ends or is stopped.
     */
    public boolean play_voice(File _file, wm_Play_CompleteBlock _block) {
        if (is_recording() || _file == null) {
            return false;
        }
        stop_play();

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(_file.getAbsolutePath());
            player.prepare();
        } catch (Exception e) {
            player.release();
            return false;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == m_player) {
                    stop_play();
                }
            }
        });
        m_player = player;
        m_play_block = _block;
        player.start();
        return true;
    }

    public void stop_play() {
        if (m_player == null) {
            return;
        }
        MediaPlayer player = m_player;
        wm_Play_CompleteBlock block = m_play_block;
        m_player = null;
        m_play_block = null;

        try {
            player.stop();
        } catch (RuntimeException e) {
            // a player that never got going has nothing to stop; it is released all the same
        }
        player.release();

        if (block != null) {
            block.Play_CompleteBlock();
        }
    }

    /**
     * The length of a voice file in whole seconds, rounded; 0 when it cannot be read.
     */
    public int calculate_player_time(File _file) {
        if (_file == null || !_file.exists()) {
            return 0;
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(_file.getAbsolutePath());
            player.prepare();
            int ms = player.getDuration();
            return (ms > 0) ? (ms + 500) / 1000 : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    /**
     * The recording's owner: elapsed seconds (or, at critical level 2, the seconds left) with the
     * current volume, and the end of the allowed time.
     */
    public interface wm_RecordTools_Delegate {
        void record_time_update(int _time, double _volume, int _critical_level);
        void record_time_out();
    }

    public interface wm_Record_CompleteBlock {
        void Record_CompleteBlock(byte[] _data, int _seconds);
    }

    public interface wm_Play_CompleteBlock {
        void Play_CompleteBlock();
    }
}
