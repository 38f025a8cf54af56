/*
 * Builds the transport stream extractor for received Wi-Fi Display media and supplies a reader for
 * its LPCM audio stream. extractor wraps Media3's TsExtractor with a payload factory that swaps in
 * custom readers. It also wraps the output so that video tracks log their first samples, audio
 * tracks can get a negotiated format, and the first non-empty audio sample triggers a callback.
 * The reader collects each PES payload behind a four-byte header, byte-swaps the samples and emits
 * one keyframe per packet. packetStarted resets its fields, and consume then packetFinished read
 * them, in that order.
 */
package com.zalnevia.protocolreceiverdemo;

import android.util.Log;
import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.AacUtil;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.util.Collections;

final class WfdPcmReader implements ElementaryStreamReader {
    private final byte[] header = new byte[4];
    /**
     * Reused across packets and only ever grown, so its length can exceed the current size.
     */
    private byte[] samples = new byte[0];
    private TrackOutput track;
    /**
     * Expected sample bytes for the current packet, taken from the header; received counts how
     * many of them have been copied.
     */
    private int size;
    private int received;
    private int headerBytes;
    private boolean invalid;
    /**
     * Timestamp of the current packet. It is cleared after emitting, so each packet is written at
     * most once.
     */
    private long pts = C.TIME_UNSET;

    static Extractor extractor(
            String selectedAudio,
            Runnable firstAudioSample,
            WfdRtpInput input) {
        DefaultTsPayloadReaderFactory standard = new DefaultTsPayloadReaderFactory();
        TsPayloadReader.Factory factory = new TsPayloadReader.Factory() {
            @Override
            public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
                return standard.createInitialPayloadReaders();
            }

            @Override
            public TsPayloadReader createPayloadReader(
                    int streamType,
                    TsPayloadReader.EsInfo esInfo) {
                // H.264 is read with access unit detection only when the input does not use AVC
                // delimiters; otherwise the standard reader handles it.
                if (streamType == TsExtractor.TS_STREAM_TYPE_H264 && !input.usesAvcDelimiters()) {
                    return new DefaultTsPayloadReaderFactory(
                            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                            .createPayloadReader(streamType, esInfo);
                }
                // 0x83: LPCM audio stream
                if (streamType == 131) return new PesReader(new WfdPcmReader());
                return standard.createPayloadReader(streamType, esInfo);
            }
        };
        // Single PMT mode and an adjuster created with 0 make the output timestamps start at zero.
        TsExtractor extractor = new TsExtractor(
                TsExtractor.MODE_SINGLE_PMT,
                new TimestampAdjuster(0),
                factory);
        // The wrapper only intercepts init to replace the output; every other extractor call
        // passes through unchanged.
        return new ForwardingExtractor(extractor) {
            @Override
            public void init(ExtractorOutput output) {
                super.init(new ForwardingExtractorOutput(output) {
                    @Override
                    public TrackOutput track(int id, int type) {
                        TrackOutput delegate = super.track(id, type);
                        if (type == C.TRACK_TYPE_VIDEO) {
                            return new ForwardingTrackOutput(delegate) {
                                boolean sawSample;
                                boolean sawKey;

                                @Override
                                public void sampleMetadata(
                                        long timeUs,
                                        int flags,
                                        int size,
                                        int offset,
                                        CryptoData cryptoData) {
                                    super.sampleMetadata(timeUs, flags, size, offset, cryptoData);
                                    boolean key = (flags & C.BUFFER_FLAG_KEY_FRAME) != 0;
                                    // Logs at most two samples: the first one, and the first
                                    // keyframe if the first sample was not a keyframe. Example:
                                    // frames non-key, non-key, key log the first and third; a
                                    // keyframe first logs only that one.
                                    if (sawSample && (!key || sawKey)) return;
                                    Log.i("ProtocolDemo",
                                            "MIRACAST_VIDEO_SAMPLE pts_us=" + timeUs
                                                    + " key=" + key
                                                    + " bytes=" + size);
                                    sawSample = true;
                                    sawKey |= key;
                                }
                            };
                        }
                        // Tracks that are neither video nor audio pass through unwrapped.
                        if (type != C.TRACK_TYPE_AUDIO) return delegate;
                        // A negotiated format, if any, is set on the track as soon as the track is
                        // created.
                        Format format = negotiatedFormat(selectedAudio, id);
                        if (format != null) delegate.format(format);
                        return new ForwardingTrackOutput(delegate) {
                            boolean received;

                            @Override
                            public void sampleMetadata(
                                    long timeUs,
                                    int flags,
                                    int size,
                                    int offset,
                                    CryptoData cryptoData) {
                                super.sampleMetadata(timeUs, flags, size, offset, cryptoData);
                                // Empty samples are ignored, so the callback fires once, on the
                                // first audio sample that has bytes.
                                if (!received && size > 0) {
                                    received = true;
                                    firstAudioSample.run();
                                }
                            }
                        };
                    }
                });
            }
        };
    }

    private static Format negotiatedFormat(String selected, int id) {
        if (selected == null) return null;
        // Expects exactly three whitespace-separated tokens, with the second equal to 00000001;
        // the third is not checked. Example: "AAC 00000001 00" gives AAC-LC at 48 kHz stereo,
        // while "LPCM 00000001 00" or a two-token string returns null.
        String[] value = selected.trim().split("\\s+");
        if (value.length != 3 || !value[1].equals("00000001")) return null;
        Format.Builder builder = new Format.Builder()
                .setId(id)
                .setSampleRate(48_000)
                .setChannelCount(2);
        // The initialization data is an AAC-LC audio specific config built for 48 kHz and two
        // channels, matching the builder's rate and channel count.
        if (value[0].equalsIgnoreCase("AAC")) {
            return builder
                    .setSampleMimeType(MimeTypes.AUDIO_AAC)
                    .setCodecs("mp4a.40.2")
                    .setInitializationData(Collections.singletonList(
                            AacUtil.buildAacLcAudioSpecificConfig(48_000, 2)))
                    .build();
        }
        if (value[0].equalsIgnoreCase("AC3")) {
            return builder.setSampleMimeType(MimeTypes.AUDIO_AC3).build();
        }
        return null;
    }

    @Override
    public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator ids) {
        // An id must be generated before getTrackId and getFormatId are read.
        ids.generateNewId();
        track = output.track(ids.getTrackId(), C.TRACK_TYPE_AUDIO);
        // Media3 raw 16-bit PCM is little-endian, which is why packetFinished swaps the byte
        // order.
        track.format(new Format.Builder()
                .setId(ids.getFormatId())
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setSampleRate(48_000)
                .setChannelCount(2)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .build());
    }

    @Override
    public void seek() {
        // Seeking drops any partial packet and its timestamp.
        packetStarted(C.TIME_UNSET, 0);
    }

    @Override
    public void packetStarted(long timeUs, int flags) {
        size = 0;
        received = 0;
        headerBytes = 0;
        invalid = false;
        pts = timeUs;
    }

    @Override
    public void consume(ParsableByteArray data) {
        // The header can arrive split across several consume calls, so bytes are gathered until
        // all four are present.
        if (headerBytes < header.length) {
            int count = Math.min(data.bytesLeft(), header.length - headerBytes);
            data.readBytes(header, headerBytes, count);
            headerBytes += count;
            if (headerBytes < header.length) return;
            int frames = header[1] & 0xFF;
            // Each frame counted in the header adds 320 bytes. Example: header[1] = 6 gives a size
            // of 1920.
            size = frames * 320;
            // A wrong first or fourth byte, or zero frames, marks the packet invalid, and its
            // whole payload is then skipped.
            invalid = (header[0] & 0xFF) != 0xA0
                    || (header[3] & 0xFF) != 0x11 || size == 0;
            if (!invalid && samples.length < size) samples = new byte[size];
        }
        if (!invalid) {
            // Copies at most the remaining expected bytes. Example: with size 1280 and 1000
            // already received, 280 bytes are taken and skipBytes drops the rest of the chunk.
            int count = Math.min(size - received, data.bytesLeft());
            data.readBytes(samples, received, count);
            received += count;
        }
        // Skipping whatever is left discards surplus bytes and invalid payloads.
        data.skipBytes(data.bytesLeft());
    }

    @Override
    public void packetFinished(boolean isEndOfInput) {
        // Only a valid, fully received packet with a known timestamp is emitted.
        if (invalid || size == 0 || received != size || pts == C.TIME_UNSET) return;
        // Big-endian PCM to little-endian
        for (int i = 0; i < size; i += 2) {
            // Example: bytes 0x12 0x34 become 0x34 0x12. size is always even, because it is a
            // multiple of 320.
            byte b = samples[i];
            samples[i] = samples[i + 1];
            samples[i + 1] = b;
        }
        track.sampleData(new ParsableByteArray(samples, size), size);
        // Each packet becomes one keyframe sample covering exactly the size bytes just written.
        track.sampleMetadata(pts, C.BUFFER_FLAG_KEY_FRAME, size, 0, null);
        pts = C.TIME_UNSET;
    }
}
