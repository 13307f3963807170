/*
 * Captures playback audio through a MediaProjection, encodes it to AAC at 48 kHz stereo and muxes
 * it into an MPEG-4 file. start builds the AudioRecord, the encoder and the muxer, then launches a
 * worker thread. The worker reads PCM into encoder input buffers and drains encoded output into
 * the muxer. When stop clears running, the worker queues end-of-stream, drains the rest and
 * releases everything itself. stop returns whether any sample passed a small amplitude threshold,
 * and hasTrack tells whether encoded audio reached the file.
 */
package com.teltalin.templewalk.webview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PlaybackAudioRecording {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    /**
     * Two channels of 16-bit PCM make 4 bytes per frame.
     */
    private static final int FRAME_BYTES = CHANNELS * 2;

    private final Context context;
    private final MediaProjection projection;
    private final File output;
    /**
     * Volatile because stop writes it on the caller's thread while the worker thread reads it.
     */
    private volatile boolean running;
    private Thread thread;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private AudioRecord record;
    private int track = -1;
    private boolean audible, trackWritten;

    PlaybackAudioRecording(Context context, MediaProjection projection, File output) {
        this.context = context;
        this.projection = projection;
        this.output = output;
    }

    void start() throws IOException {
        // Playback capture needs the RECORD_AUDIO permission, so start fails early without it.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("Microphone permission is not granted");
        }
        try {
            var config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
            int channelMask = CHANNELS == 2
                ? AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT
                : AudioFormat.CHANNEL_IN_MONO;
            int minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
            );
            record = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(channelMask)
                    .build())
                .setBufferSizeInBytes(Math.max(16 * 1024, minBufferSize * 2))
                .build();

            MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                SAMPLE_RATE,
                CHANNELS
            );
            format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            );
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            // Matches the 4096-byte cap that writeAudio applies to each read.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(
                output.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            );
            // Recording begins only after the encoder and the muxer exist.
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("Audio capture failed");
            }
            running = true;
            thread = new Thread(this::writeAudio, "TemplePlaybackAudio");
            thread.start();
        } catch (IOException | RuntimeException e) {
            // Frees whatever was created before the failure, then rethrows it to the caller.
            release();
            throw e;
        }
    }

    private void writeAudio() {
        var info = new MediaCodec.BufferInfo();
        long totalFrames = 0;
        boolean endInput = false;
        try {
            while (true) {
                // After end-of-stream is queued, no more input is taken, and the loop only drains
                // output.
                int input = endInput ? -1 : encoder.dequeueInputBuffer(10_000);
                if (input >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(input);
                    if (buffer == null) throw new IOException("Missing audio input buffer");
                    buffer.clear();
                    // The timestamp comes from frames read so far, not from wall time. For
                    // example, 48000 frames gives 1,000,000 µs, and a full 4096-byte read adds
                    // 1024 frames, about 21333 µs.
                    long time = totalFrames * 1_000_000L / SAMPLE_RATE;
                    if (running) {
                        int read = record.read(
                            buffer,
                            Math.min(buffer.capacity(), 4096),
                            AudioRecord.READ_BLOCKING
                        );
                        // A negative read after stop has begun counts as zero bytes instead of an
                        // error.
                        if (read < 0 && running) {
                            throw new IOException("AudioRecord read failed: " + read);
                        }
                        int bytes = Math.max(0, read);
                        // Scans 16-bit little-endian samples until one has an absolute value above
                        // 24, and skips the scan after that. Absolute getShort leaves the buffer
                        // position untouched.
                        if (!audible) {
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            for (int i = 0; i + 1 < bytes; i += 2) {
                                if (Math.abs(buffer.getShort(i)) > 24) {
                                    audible = true;
                                    break;
                                }
                            }
                        }
                        // Bytes are converted to frames at 4 bytes each.
                        totalFrames += bytes / FRAME_BYTES;
                        encoder.queueInputBuffer(input, 0, bytes, time, 0);
                    } else {
                        // Once running is false, an empty buffer carries the end-of-stream flag.
                        encoder.queueInputBuffer(
                            input,
                            0,
                            0,
                            time,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        );
                        endInput = true;
                    }
                }
                for (;;) {
                    // Does not wait while capturing so input keeps flowing, and waits up to 10 ms
                    // per call once draining.
                    int output = encoder.dequeueOutputBuffer(
                        info,
                        endInput ? 10_000 : 0
                    );
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can start only after the encoder reports its output format,
                        // and the returned track index is needed for every write.
                        track = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        continue;
                    }
                    if (output == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                    // Other negative status codes are skipped and the loop polls again.
                    if (output < 0) continue;
                    ByteBuffer buffer = encoder.getOutputBuffer(output);
                    // Empty buffers and codec-config buffers are not written as samples.
                    if (buffer != null && info.size > 0
                            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, buffer, info);
                        trackWritten = true;
                    }
                    boolean complete = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(output, false);
                    // After the end-of-stream buffer, the worker returns and the finally block
                    // releases everything.
                    if (complete) return;
                }
                // stop interrupts the worker after 3 s, and this check exits the drain loop at
                // that point.
                if (endInput && Thread.currentThread().isInterrupted()) return;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("TempleScreenRecording", "Could not capture playback audio", e);
            // A failure marks the output as having no usable track.
            trackWritten = false;
        } finally {
            release();
        }
    }

    /**
     * Returns false if the worker was never started or is still running after 3 s, and otherwise
     * whether audible samples were seen.
     */
    boolean stop() throws InterruptedException {
        running = false;
        if (thread == null) return false;
        thread.join(3000);
        if (thread.isAlive()) {
            thread.interrupt();
            return false;
        }
        return audible;
    }

    boolean hasTrack() {
        // True only after the worker has exited and at least one encoded sample was written.
        return thread != null && !thread.isAlive() && trackWritten;
    }

    private void release() {
        if (record != null) {
            record.release();
            record = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                // The muxer is stopped only if it was started, which is when a track was added,
                // and a failing stop marks the track unusable.
                if (track >= 0) muxer.stop();
            } catch (RuntimeException ignored) {
                trackWritten = false;
            } finally {
                muxer.release();
                muxer = null;
            }
        }
    }
}
