package com.peltalio.laguremixdancel;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.peltalio.laguremixdancel.soundfile.SoundFile;

import java.nio.ShortBuffer;

/**
 * Class implementing audio playback using the AudioTrack class.
 */
class PcmPlayer {
    private AudioTrack track;
    private short[] buffer;
    private ShortBuffer samples;
    private int framePosition;
    private int sampleRate;
    private int channels;
    private int totalFrames;
    private PlaybackListener listener;
    private Thread playThread;
    private volatile boolean running;

    public interface PlaybackListener {
        public void onFinished();
    }

    /**
     * Creates a player for the given PCM samples.
     *
     * @param samples
     *            The raw PCM samples as 16-bit integers
     * @param sampleRate
     *            The sample rate in Hz
     */
    public PcmPlayer(ShortBuffer samples, int sampleRate, int channels,
                     int totalFrames) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.totalFrames = totalFrames;
        framePosition = 0;

        int minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
                this.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Set a buffer of size minBufferSize but make it big enough for one
        // second of audio
        int buffersize = minBufferSize;

        if (buffersize < this.channels * this.sampleRate * 2) {
            buffersize = this.channels * this.sampleRate * 2;
        }

        this.buffer = new short[buffersize / 2];

        track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate,
                this.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                buffer.length * 2, AudioTrack.MODE_STREAM);

        track.setNotificationMarkerPosition(totalFrames - 1);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                stop();
                if (PcmPlayer.this.listener != null){
                    PcmPlayer.this.listener.onFinished();
                }
            }
            @Override
            public void onPeriodicNotification(AudioTrack track) {}
        });

        playThread = null; // not currently playing
        running = true;
        listener = null;
    }

    /**
     * Creates a player for the samples of the given SoundFile.
     *
     * @param soundFile
     *            The soundFile from which the samples are read.
     */
    public PcmPlayer(SoundFile soundFile) {
        this(soundFile.getSamples(), soundFile.getSampleRate(), soundFile
                .getChannels(), soundFile.getNumFrames());
    }

    /**
     * Sets the listener that is notified when playback reaches the end.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the AudioTrack is currently playing.
     *
     * @return boolean
     */

    public boolean isPlaying() {
        return this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
        return this.track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    /**
     * Starts playback from the current position, feeding the samples to the
     * track on a background thread.
     */
    public void play() {
        if (isPaused()) {
            // the feeding thread, blocked writing to the paused track, goes on
            track.play();
        } else if (!isPlaying()) {
            running = true;
            track.flush();
            track.play();

            playThread = new Thread() {
                public void run() {
                    int startOffset = framePosition * channels;
                    samples.position(startOffset);
                    while ((samples.position() < totalFrames * channels)
                            && running) {
                        int remaining = totalFrames * channels - samples.position();
                        if (remaining >= buffer.length) {
                            samples.get(buffer);
                        } else {
                            for (int i = remaining; i < buffer.length; i++) {
                                buffer[i] = 0;
                            }
                            samples.get(buffer, 0, remaining);
                        }
                        track.write(buffer, 0, buffer.length);
                    }
                }
            };
            playThread.start();
        }
    }

    /**
     * Pauses the track if it is playing.
     */
    public void pause() {
        if (isPlaying()) {
            track.pause();
        }
    }

    /**
     * Stops playback, waits for the feeding thread to end and flushes the track.
     */
    public void stop() {
        if (isPlaying() || isPaused()) {
            running = false;
            track.pause();
            track.stop();
            if (playThread != null) {
                try {
                    playThread.join();
                } catch (InterruptedException e) {
                }
                playThread = null;
            }
            track.flush();
        }
    }

    /**
     * Stops playback and releases the AudioTrack.
     */
    public void release() {
        stop();
        track.release();
    }


    public void seekTo(int msec) {
        boolean needsRestart = isPlaying();

        stop();

        framePosition = (int) (msec * (sampleRate / 1000.0));
        if (framePosition > totalFrames) {
            framePosition = totalFrames;
        }
        track.setNotificationMarkerPosition(totalFrames - 1 - framePosition);
        if (needsRestart) {
            play();
        }
    }

    // Get the playback position in milliseconds
    public int getPosition() {
        return (int) ((framePosition + track.getPlaybackHeadPosition()) * (1000.0 / sampleRate));
    }
}
