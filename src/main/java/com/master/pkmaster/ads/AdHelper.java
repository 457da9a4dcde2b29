/*
 * Reads an MP3 file once and records the byte offset and length of every audio frame. Later it
 * copies a chosen run of those frames unchanged into a new file, so a cut needs no decoding.
 * create() does the walk through readFrames, which uses frameLength and streamBits to recognise
 * headers and fixes the sample rate and samples per frame from the first frame. cut() then seeks
 * to the stored offsets. The frame tables are filled only by create(), which therefore always
 * comes first.
 */
package com.master.pkmaster.ads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The mp3 cutter of the local music screen: create() walks the MPEG audio frames of a file
 * (skipping an ID3v2 tag and the Xing/Info/VBRI header frame), and cut() copies a run of whole
 * frames to a new file. A frame index times getSamplesPerFrame() / getSampleRate() is its time
 * in seconds.
 */
public class AdHelper {

    /**
     * Called synchronously from the walk, on the caller's thread, once every 256 frames.
     */
    public interface ProgressListener {
        /**
         * fractionComplete is the part of the file read so far, 0 to 1. Returning false stops
         * reading, keeping the frames found until then.
         */
        boolean onProgress(double fractionComplete);
    }

    /**
     * kbit/s by bitrate index: MPEG-1 layer I, II, III, then MPEG-2/2.5 layer I, then II and III.
     */
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * Hz by version bits (0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1) and sample rate index.
     */
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private File file;
    /**
     * Zero until the first frame is found, then taken from that frame.
     */
    private int sampleRate;
    private int samplesPerFrame;
    /**
     * Number of entries filled in the two frame arrays.
     */
    private int frameCount;
    /**
     * Offsets and lengths of the kept frames, indexed by frame. The arrays double when full, and
     * only the first frameCount entries are meaningful.
     */
    private int[] frameOffsets = new int[1024];
    private int[] frameLengths = new int[1024];

    private AdHelper(File file) {
        this.file = file;
    }

    /**
     * Throws when the file cannot be opened. A file holding no MPEG audio frame gives a cutter
     * whose cut writes an empty file, which the local music screen reports as not supported.
     */
    public static AdHelper create(String path, ProgressListener listener) throws IOException {
        // The walk runs before the object is returned, so a returned cutter always has its frame
        // table.
        AdHelper helper = new AdHelper(new File(path));
        helper.readFrames(listener);
        return helper;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Length in bytes of the frame that the 4 header bytes announce, or 0 if they are no frame
     * header. Free-format and reserved values count as no header.
     */
    private static int frameLength(int b1, int b2, int b3) {
        int version = (b1 >> 3) & 3;
        // b1 is the second header byte: bits 4-3 hold the version, bits 2-1 the layer and bit 0
        // the protection flag. Layer bits 3, 2 and 1 become layers 1, 2 and 3, and 0 becomes the
        // reserved 4.
        int layer = 4 - ((b1 >> 1) & 3);
        // b2 holds the bitrate index in its top four bits, then the sample rate index, then the
        // padding bit.
        int bitrateIndex = (b2 >> 4) & 15;
        int rateIndex = (b2 >> 2) & 3;
        // The three remaining sync bits must be set. Reserved version and layer, bitrate indices 0
        // and 15 and rate index 3 are refused.
        if ((b1 & 0xE0) != 0xE0 || version == 1 || layer == 4 || bitrateIndex == 0
                || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int row = version == 3 ? layer - 1 : Math.min(layer, 2) + 2;
        int bitrate = BITRATES[row][bitrateIndex] * 1000;
        int rate = SAMPLE_RATES[version][rateIndex];
        int padding = (b2 >> 1) & 1;
        if (layer == 1) {
            return (12 * bitrate / rate + padding) * 4;
        }
        // MPEG-1 layer III at 128 kbit/s and 44100 Hz (b1 0xFB, b2 0x90) gives 144 * 128000 /
        // 44100 = 417 bytes by integer division, or 418 with padding. Layer III of MPEG-2 and 2.5
        // uses 72 because its frames hold half as many samples.
        return (layer == 3 && version != 3 ? 72 : 144) * bitrate / rate + padding;
    }

    /**
     * Sync, version and layer bits plus the sample rate index: what stays the same in every
     * frame header of one stream.
     */
    private static int streamBits(int b1, int b2) {
        // The protection bit and the bitrate and padding bits are left out, so VBR bitrates and
        // padding can vary from frame to frame.
        return (b1 & 0xFE) << 8 | (b2 & 0x0C);
    }

    private static int samplesPerFrame(int b1) {
        int layer = 4 - ((b1 >> 1) & 3);
        if (layer == 1) {
            return 384;
        }
        // At 44100 Hz a 1152-sample frame lasts about 26 ms, so 10 s is about 383 frames.
        return layer == 3 && ((b1 >> 3) & 3) != 3 ? 576 : 1152;
    }

    /**
     * The encoder's Xing/Info or VBRI header sits in a frame of silence ahead of the audio; it
     * describes the whole file, so it is not one of the frames a cut copies.
     */
    private static boolean isInfoFrame(byte[] frame, int length) {
        int version = (frame[1] >> 3) & 3;
        boolean mono = ((frame[3] >> 6) & 3) == 3;
        // The Xing/Info tag follows the side information. That is 32 bytes for MPEG-1 stereo, 17
        // for MPEG-1 mono or MPEG-2/2.5 stereo, and 9 for MPEG-2/2.5 mono.
        int sideInfo = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        // A protection bit of 0 means a 2-byte CRC follows the header and pushes the tag 2 bytes
        // later; MPEG-1 stereo without a CRC is checked at offset 36.
        int at = 4 + sideInfo + ((frame[1] & 1) == 0 ? 2 : 0);
        String tag = at + 4 <= length ? new String(frame, at, 4, StandardCharsets.ISO_8859_1) : "";
        // VBRI sits at a fixed offset of 36, whatever the side information.
        String vbri = 40 <= length ? new String(frame, 36, 4, StandardCharsets.ISO_8859_1) : "";
        return tag.equals("Xing") || tag.equals("Info") || vbri.equals("VBRI");
    }

    /**
     * Walks the file once. After a byte that starts no frame the search goes on at the next
     * byte. The first frame fixes the stream's version, layer and sample rate; a header that
     * differs from them is taken for stray bytes.
     */
    private void readFrames(ProgressListener listener) throws IOException {
        long fileLength = file.length();
        // The 64 KB buffer lets mark and reset rewind over a frame and the following header
        // without seeking.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
        try {
            long pos = 0;
            byte[] head = new byte[10];
            // Marked so that a file without a tag is read again from its first byte.
            in.mark(10);
            in.readFully(head);
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                // Syncsafe size: 7 bits a byte; a footer adds another 10 bytes.
                int size = (head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F);
                // Size bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the audio search starts at byte
                // 267, or 277 with a footer; pos must always match the stream position.
                pos = 10 + size + ((head[5] & 0x10) != 0 ? 10 : 0);
                in.skipBytes(size + ((head[5] & 0x10) != 0 ? 10 : 0));
            } else {
                in.reset();
            }
            // Stays -1 until the first frame fixes the stream's header bits.
            int streamBits = -1;
            byte[] frame = new byte[4096];
            // Stops when fewer than four bytes remain for a header.
            while (pos + 4 <= fileLength) {
                // The limit of 4100 covers the header, the look-ahead over a whole frame and the
                // next header; the largest length frameLength can return is 2881 bytes.
                in.mark(4100);
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                int b2 = in.readUnsignedByte();
                int b3 = in.readUnsignedByte();
                // Only a 0xFF first byte can start a header.
                int length = b0 == 0xFF ? frameLength(b1, b2, b3) : 0;
                int bits = streamBits(b1, b2);
                // Later headers must keep the first frame's stream bits, and the frame must end
                // inside the file.
                boolean isFrame = length != 0 && (streamBits == -1 || bits == streamBits) && pos + length <= fileLength;
                // Only the first frame gets the look-ahead; a lone frame too close to the end to
                // have a follower is accepted without it.
                if (isFrame && streamBits == -1 && pos + length + 4 <= fileLength) {
                    // A first header counts only when the next one goes on with the same stream.
                    in.skipBytes(length - 4);
                    int n0 = in.readUnsignedByte();
                    int n1 = in.readUnsignedByte();
                    int n2 = in.readUnsignedByte();
                    int n3 = in.readUnsignedByte();
                    isFrame = n0 == 0xFF && frameLength(n1, n2, n3) != 0 && streamBits(n1, n2) == bits;
                }
                // Returns to the header start, whether the bytes are then read as a frame or
                // stepped over.
                in.reset();
                if (!isFrame) {
                    // A false start moves the search on by one byte only, so a frame that starts
                    // inside the rejected bytes is still found.
                    in.skipBytes(1);
                    pos++;
                    continue;
                }
                // The frame is read whole, header included, so isInfoFrame can inspect it and the
                // walk moves past it.
                in.readFully(frame, 0, length);
                if (streamBits == -1) {
                    streamBits = bits;
                    sampleRate = SAMPLE_RATES[(b1 >> 3) & 3][(b2 >> 2) & 3];
                    samplesPerFrame = samplesPerFrame(b1);
                    // Only the first frame can be the encoder header; when it is skipped, it still
                    // sets the stream bits.
                    if (isInfoFrame(frame, length)) {
                        pos += length;
                        continue;
                    }
                }
                // Doubling keeps appends cheap: 1024, then 2048, 4096 entries and so on.
                if (frameCount == frameOffsets.length) {
                    frameOffsets = Arrays.copyOf(frameOffsets, frameCount * 2);
                    frameLengths = Arrays.copyOf(frameLengths, frameCount * 2);
                }
                frameOffsets[frameCount] = (int) pos;
                frameLengths[frameCount] = length;
                frameCount++;
                pos += length;
                // Reports pos / fileLength as the fraction done.
                if (listener != null && frameCount % 256 == 0 && !listener.onProgress((double) pos / fileLength)) {
                    break;
                }
            }
        } catch (EOFException e) {
            // A file shorter than a tag header or a frame simply ends the walk.
        } finally {
            // Closed on every path, including EOF and other IOExceptions.
            in.close();
        }
    }

    /**
     * Writes frames startFrame .. startFrame + numFrames - 1 (as far as the file has them) to
     * out, replacing it. A range holding no frame leaves out empty.
     */
    public void cut(File out, int startFrame, int numFrames) throws IOException {
        // Clamping keeps requests in range: start 100 and count 50 with 120 frames copies frames
        // 100 to 119, and a negative count gives an end below first, so nothing is copied.
        int first = Math.max(0, startFrame);
        int end = Math.min(frameCount, startFrame + numFrames);
        // Random access lets each stored offset be reached directly.
        RandomAccessFile in = new RandomAccessFile(file, "r");
        // Opening out truncates it, so an existing file is replaced even when no frame is copied.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            byte[] frame = new byte[4096];
            // Frames are copied byte for byte, each with its own header.
            for (int i = first; i < end; i++) {
                in.seek(frameOffsets[i]);
                in.readFully(frame, 0, frameLengths[i]);
                os.write(frame, 0, frameLengths[i]);
            }
        } finally {
            // Both files are closed even when a read fails.
            in.close();
            os.close();
        }
    }
}
