/*
 * Decodes the first audio track of a file into 16-bit PCM held in memory, and writes frame ranges
 * of it back out as WAV files. create feeds compressed samples from a MediaExtractor into a
 * MediaCodec decoder and gathers every decoded byte. It then wraps those bytes as interleaved
 * little-endian shorts and sets the rate, channel count and frame count. writeWav reads those same
 * fields and samples, so it works on instances that create returned.
 */
package com.peltalio.laguremixdancel.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A sound file decoded to 16-bit PCM with the platform's MediaExtractor and MediaCodec.
 */
public class SoundFile {
    private int sampleRate;
    private int channels;
    private int numFrames;
    /**
     * Interleaved by channel: the sample for frame f and channel c sits at index f * channels + c.
     */
    private ShortBuffer samples;

    /**
     * Instances come only from create, which sets every field.
     */
    private SoundFile() {
    }

    /**
     * Decodes the first audio track of the file; throws IOException when the file can't be decoded.
     */
    public static SoundFile create(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // Takes the first track whose MIME type starts with "audio/" and selects only that
            // one, so readSampleData returns its samples alone.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + path);
            }
            SoundFile sound = new SoundFile();
            sound.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            sound.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Each pass offers at most one input buffer and takes at most one output buffer, and
            // each dequeue waits up to 10 ms, so neither side blocks the other. A negative index
            // means nothing was ready, and the loop simply tries again.
            while (!outputDone) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the track is exhausted. An empty buffer flagged
                        // END_OF_STREAM tells the decoder to flush, and no more input is sent.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample's presentation time goes with it, then the extractor
                            // moves on to the next sample.
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    // Copies exactly info.size bytes starting at info.offset, then hands the
                    // buffer back so the codec can reuse it.
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    // Decoding ends only when an output buffer carries the END_OF_STREAM flag,
                    // which follows the input's end marker.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // The gathered bytes are read as little-endian shorts, the same order writeWav writes.
            ByteBuffer bytes = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            sound.samples = bytes.asShortBuffer();
            // Frames are shorts per channel: 16000 stereo shorts give 8000 frames.
            sound.numFrames = sound.samples.capacity() / sound.channels;
            return sound;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Can't decode " + path, e);
        } finally {
            // Runs on every exit, including the no-audio-track throw, so the codec (if one was
            // made) and the extractor are always released.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    public ShortBuffer getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /**
     * Writes the frames from startFrame (inclusive) to endFrame (exclusive) as a 16-bit PCM WAV file.
     */
    public void writeWav(File file, int startFrame, int endFrame) throws IOException {
        // Two bytes per sample: frames 0 to 8000 in stereo give 32000 data bytes and a 32044-byte
        // file.
        int dataSize = (endFrame - startFrame) * channels * 2;
        ByteBuffer out = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own eight bytes, that is 36 header bytes plus
        // the data.
        out.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: 16 bytes long, format 1 (uncompressed PCM), channel count, sample rate, byte
        // rate of rate times channels times 2, block size of channels times 2, and 16 bits per
        // sample.
        out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        out.put("data".getBytes()).putInt(dataSize);
        // Copies the range's interleaved shorts with absolute reads, so the buffer's position
        // stays where it was.
        for (int i = startFrame * channels; i < endFrame * channels; i++) {
            out.putShort(samples.get(i));
        }
        FileOutputStream stream = new FileOutputStream(file);
        try {
            // The buffer was allocated at the exact file size, so its whole backing array is the
            // file.
            stream.write(out.array());
        } finally {
            stream.close();
        }
    }
}
