/*
 * Converts the audio of a media file into AAC-LC audio in an MPEG-4 file by decoding it to PCM
 * with one MediaCodec and re-encoding it with a second. It uses the first track whose MIME type
 * starts with audio/. Data flows extractor → decoder → encoder → muxer, all driven on the calling
 * thread with 10 ms (10000 µs) timeouts. One BufferInfo is shared by both codecs' output dequeues.
 * The muxer gets its track and is started only when the encoder announces its output format, and
 * everything opened is stopped and released at the end or on failure.
 */
package com.brinetia;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

public final class AudioM4aConverter {
    /**
     * Single shared instance; each conversion keeps all its state in locals, so calls on it share
     * nothing.
     */
    public static final AudioM4aConverter instance = new AudioM4aConverter();

    private AudioM4aConverter() {
    }

    /**
     * Blocks the calling thread until the encoder reports end of stream; every exception is logged
     * here and never reaches the caller, and what was opened is released. Samples after
     * maxDurationUs are left out.
     */
    public final void transcodeToM4a(String inFile, String outFileM4a, long maxDurationUs) {
        // Declared outside the try so the catch block can release whichever objects were created
        // before a failure; null means not yet created.
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {

            extractor = new MediaExtractor();
            extractor.setDataSource(inFile);
            MediaFormat format = null;
            String trackMime = null;
            int trackCount = extractor.getTrackCount();
            // Stops at the first track whose MIME type begins with audio/, leaving format and
            // trackMime holding that track's values for the codec setup below.
            for (int i = 0; i < trackCount; i++) {
                format = extractor.getTrackFormat(i);
                trackMime = format.getString(MediaFormat.KEY_MIME);
                Log.i("createVideo", "search mime " + trackMime);
                if (trackMime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            Log.i("createVideo", "select mime " + trackMime);
            // The decoder is configured from the track's format exactly as the extractor reports
            // it.
            decoder =
            MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaFormat outputFormat = new MediaFormat();
            outputFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            outputFormat.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            );
            // Sample rate and channel count are copied from the source so decoded PCM can go to
            // the encoder unchanged, with no resampling or channel mixing between them.
            outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            // Keeps the source bit rate when the track reports one, otherwise falls back to
            // 2048000 bits per second.
            if(format.containsKey(MediaFormat.KEY_BIT_RATE)){
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
            }else{
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2048000);
            }
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            // Lets each encoder input buffer take up to 1 MiB (1048576 bytes) of decoded PCM,
            // which the single put() below copies in one go.
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);

            encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            muxer = new MediaMuxer(outFileM4a, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The stages end in order: the extractor runs out or passes maxDurationUs, then
                // the decoder emits its end-of-stream buffer, then the encoder; only the encoder's
                // flag ends the outer loop.
                boolean isExtractorEOS = false;
                boolean isEncoderEOS = false;
                boolean isDecoderEOS = false;
                int muxerTrackIndex = -1;
                while (!isEncoderEOS) {
                    // 解码
                    if (!isExtractorEOS) {
                        // Each outer pass offers at most one compressed sample to the decoder; if
                        // no input buffer frees up within 10 ms, the sample is tried again on the
                        // next pass.
                        int inputBufferId = decoder.dequeueInputBuffer(10000L);
                        if (inputBufferId >= 0) {
                            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferId);
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);
                            // A negative size means no samples remain. A sample is kept when its
                            // time is at most maxDurationUs: with 5000000, a sample at exactly 5 s
                            // is queued and the first later one ends the input instead.
                            if (sampleSize >= 0 && extractor.getSampleTime() <= maxDurationUs) {
                                decoder.queueInputBuffer(
                                    inputBufferId,
                                    0,
                                    sampleSize,
                                    extractor.getSampleTime(),
                                    extractor.getSampleFlags()
                                );
                                // Moves on only after the current sample is queued; the end branch
                                // never advances.
                                extractor.advance();
                            } else {
                                // An empty buffer flagged end of stream tells the decoder no input
                                // follows; any sample just read into this buffer is dropped.
                                decoder.queueInputBuffer(
                                    inputBufferId,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                );
                                isExtractorEOS = true;
                            }

                        }
                    }

                    // 编码
                    boolean encoderInputAvailable = !isDecoderEOS;
                    boolean encoderOutputAvailable = true;
                    // Runs until the encoder signals end of stream, or until both flags are false.
                    // encoderOutputAvailable stays false once the encoder first returns try-again,
                    // so while the decoder is still producing, the loop ends at the decoder's next
                    // try-again.
                    while (encoderInputAvailable || encoderOutputAvailable) {

                        // 获取编码器输出
                        int encoderOutputId = encoder.dequeueOutputBuffer(bufferInfo, 10000L);

                        if (encoderOutputId >= 0) {
                            ByteBuffer outputBuffer = encoder.getOutputBuffer(encoderOutputId);
                            // The muxer must already be started with a track added, so
                            // INFO_OUTPUT_FORMAT_CHANGED has to come before the first encoded
                            // buffer. Codec config data is in that format already, not a sample.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                muxer.writeSampleData(muxerTrackIndex, outputBuffer, bufferInfo);
                            }
                            // Returned after writing so the encoder can reuse the buffer; the
                            // flags checked next come from bufferInfo, not from the buffer.
                            encoder.releaseOutputBuffer(encoderOutputId, false);
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                isEncoderEOS = true;
                                break;
                            }
                        } else if (encoderOutputId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encoderOutputAvailable = false;
                        } else if (encoderOutputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Adds the single audio track using the encoder's actual output format
                            // and starts the muxer, so later samples can be written to
                            // muxerTrackIndex.
                            muxerTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                            muxer.start();
                        }

                        // 编码器暂无输出时才向其送入解码数据
                        if (encoderOutputId != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Any result other than try-again, such as a sample or a format
                            // change, goes straight back to draining, so the encoder is emptied
                            // before it is fed.
                            continue;
                        }

                        if (!isDecoderEOS) {
                            // bufferInfo is shared with the encoder drain, so the decoder's
                            // size, time and flags must be read before the next encoder
                            // dequeue overwrites them.
                            int decoderOutputId = decoder.dequeueOutputBuffer(bufferInfo, 10000L);
                            if(decoderOutputId >= 0){
                                ByteBuffer outputBuffer = decoder.getOutputBuffer(decoderOutputId);

                                int encoderInputId = encoder.dequeueInputBuffer(10000L);
                                // The decoded data waits, unreleased, until the encoder has an
                                // input buffer free.
                                while (encoderInputId < 0) {
                                    encoderInputId = encoder.dequeueInputBuffer(10000L);
                                }
                                ByteBuffer inputBuffer = encoder.getInputBuffer(encoderInputId);

                                // put() copies the decoded bytes to the start of the input buffer,
                                // so they are queued from offset 0.
                                inputBuffer.put(outputBuffer);
                                // Passes the decoder's size, time and flags on unchanged, so the
                                // decoder's end-of-stream flag becomes the encoder's end of input.
                                encoder.queueInputBuffer(encoderInputId, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                                // Released only after the copy, because outputBuffer belongs to
                                // the decoder until then.
                                decoder.releaseOutputBuffer(decoderOutputId, false);

                                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                                    isDecoderEOS = true;
                                }

                            }else if(decoderOutputId == MediaCodec.INFO_TRY_AGAIN_LATER){
                                // The decoder has nothing ready; with the encoder also idle this
                                // ends the inner loop, so the outer loop can feed the decoder
                                // another sample.
                                encoderInputAvailable = false;
                            }

                    }

                }
            }

            // Codecs are stopped before release, and muxer.stop() completes the MPEG-4 file before
            // the muxer is released.
            extractor.release();
            decoder.stop();
            decoder.release();
            encoder.stop();
            encoder.release();
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null, so the log call still gets a
            // string.
            e.printStackTrace();
            Log.i("VVVB", String.valueOf(e.getMessage()));
            // A second release() of what the normal path already released does nothing.
            if (extractor != null) extractor.release();
            // Codecs are released without stop(), which release() permits from any state.
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException stopFailed) {
                    // release() first stops a started muxer, which fails when no sample was
                    // written; the muxer counts as stopped then, so a second release() frees it.
                    muxer.release();
                }
            }
        }
    }
}
