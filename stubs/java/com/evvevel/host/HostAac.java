package com.evvevel.host;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's AAC encoder and decoder, which Robolectric lacks: found by type and by name and listed in
 * the codec list. The decoder decodes each access unit to 16-bit PCM in native order with JAAD's decoder (bundled in
 * jcodec); the encoder streams the 16-bit PCM it is given through Debian's ffmpeg and hands back one access unit per
 * output buffer, with the AudioSpecificConfig of its format as csd-0 in its output format. A shadow of MediaCodec,
 * because Robolectric's codec behind a name is one object for all codecs of it, and these keep state per codec.
 */
@Implements(value = MediaCodec.class, isInAndroidSdk = false)
public class HostAac extends ShadowMediaCodec {
    private static final String ENCODER = "host.aac.encoder";
    private static final String DECODER = "host.aac.decoder";
    /** The sampling frequencies of an AudioSpecificConfig, by index. */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Registers and lists the AAC encoder and decoder: their buffer sizes here, their work per codec below. */
    public static void codecs() {
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        for (boolean encoder : new boolean[] {true, false}) {
            String name = encoder ? ENCODER : DECODER;
            // Encoder input: 1024 mono samples, one access unit's worth.
            ShadowMediaCodec.CodecConfig sizes = new ShadowMediaCodec.CodecConfig(encoder ? 2048 : 8192, 16384, null);
            for (String key : new String[] {name, MediaFormat.MIMETYPE_AUDIO_AAC}) {
                if (encoder) ShadowMediaCodec.addEncoder(key, sizes); else ShadowMediaCodec.addDecoder(key, sizes);
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2))
                            .setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {lc}).build()).build());
        }
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        // By name, encoder is false even for the encoder.
        if (name.equals(ENCODER) || encoder && name.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            ReflectionHelpers.setField(this, "fakeCodec", new Encoder());
        } else if (name.equals(DECODER) || name.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            ReflectionHelpers.setField(this, "fakeCodec", new AacDecoder());
        }
    }

    @Implementation
    protected void native_release() {
        if (ReflectionHelpers.getField(this, "fakeCodec") instanceof Encoder encoder && encoder.ffmpeg != null) {
            encoder.ffmpeg.destroy();
        }
    }

    /** One ffmpeg per encoder: the PCM goes to its input, and the ADTS it writes is parsed into access units. */
    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final BlockingQueue<byte[]> units = new LinkedBlockingQueue<>();
        private Process ffmpeg;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int index = 0;
            while (index < RATES.length - 1 && RATES[index] != rate) index++;
            // AAC-LC (object type 2), the rate's index and the channel configuration.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)}));
            try {
                ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-probesize", "32", "-analyzeduration", "0", "-fflags", "nobuffer",
                        "-f", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "s16le" : "s16be", "-ar", "" + rate, "-ac", "" + channels,
                        "-i", "pipe:0", "-c:a", "aac", "-b:a", "" + format.getInteger(MediaFormat.KEY_BIT_RATE, 96_000),
                        // without noise substitution, which JAAD's decoder (the other devices') leaves silent
                        "-aac_pns", "0",
                        "-f", "adts", "-flush_packets", "1", "pipe:1").redirectError(Redirect.INHERIT).start();
            } catch (IOException e) {
                throw new IllegalStateException("ffmpeg", e);
            }
            Thread reader = new Thread(this::read, "host-aac-encoder");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try (DataInputStream adts = new DataInputStream(ffmpeg.getInputStream())) {
                byte[] header = new byte[7];
                while (true) {
                    adts.readFully(header);
                    int length = (header[3] & 3) << 11 | (header[4] & 0xff) << 3 | (header[5] & 0xff) >> 5;
                    // Without protection_absent a CRC follows the header.
                    int headerLength = (header[1] & 1) == 1 ? 7 : 9;
                    adts.skipNBytes(headerLength - 7);
                    byte[] unit = new byte[length - headerLength];
                    adts.readFully(unit);
                    units.add(unit);
                }
            } catch (IOException ended) {
                // ffmpeg ended with its input
            }
        }

        /** Empty when ffmpeg has not yet finished a unit; ffmpeg keeps a few units back, as a device's encoder does. */
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            try {
                byte[] pcm = new byte[in.remaining()];
                in.get(pcm);
                OutputStream input = ffmpeg.getOutputStream();
                input.write(pcm);
                input.flush();
            } catch (IOException e) {
                throw new IllegalStateException("ffmpeg", e);
            }
            byte[] unit = units.poll();
            if (unit != null) out.put(unit);
        }
    }

    /** JAAD's decoder for the csd-0 of the format it is configured with. */
    private static final class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final SampleBuffer samples = new SampleBuffer();
        private Decoder decoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            ByteBuffer csd = format.getByteBuffer("csd-0");
            byte[] config = new byte[csd.remaining()];
            csd.duplicate().get(config);
            try {
                decoder = new Decoder(config);
            } catch (AACException e) {
                throw new IllegalArgumentException(e);
            }
            samples.setBigEndian(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            try {
                decoder.decodeFrame(unit, samples);
                out.put(samples.getData());
            } catch (AACException broken) {
                // a unit that doesn't decode gives no samples
            }
        }
    }
}
