// Part of the stand-in for the native library "native-lib" (stubs/native/native-lib.c): the C side
// of com.velvalix.frame.diandu.jni.NativeLib hands each call on to these static methods, which decode
// the MP3 with JLayer (javazoom:jlayer). One open stream per NativeLib object.
package nativelib;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Decoder {

    private static final Map<Object, Mp3Decoder> OPEN = Collections.synchronizedMap(new WeakHashMap<Object, Mp3Decoder>());

    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    /** The next frame to decode, or null at the end of the file. */
    private Header header;
    private final int sampleRate;
    private final int channels;
    private final int extMode;
    private final long bitrate;
    private short[] pcm = new short[0];
    private int pcmPos, pcmLength;
    private long samplesOut;

    private Mp3Decoder(String path, long offset) throws IOException, BitstreamException {
        InputStream in = new FileInputStream(path);
        long skipped = 0;
        while (skipped < offset) {
            long n = in.skip(offset - skipped);
            if (n <= 0) break;
            skipped += n;
        }
        bitstream = new Bitstream(new BufferedInputStream(in));
        header = bitstream.readFrame();
        if (header == null) {
            bitstream.close();
            throw new IOException("no MP3 frame in " + path);
        }
        sampleRate = header.frequency();
        channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        extMode = header.mode_extension();
        bitrate = header.bitrate();
    }

    /** Opens the file at a byte offset (the decoder syncs to the next frame): 0, or -1 on failure. */
    public static int init(Object owner, String path, long offset) {
        closeAudioFile(owner);
        try {
            OPEN.put(owner, new Mp3Decoder(path, offset));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The output layout as NativeLib's caller reads it: 0 one channel, 1 two channels. */
    public static int getMode(Object owner) {
        Mp3Decoder d = OPEN.get(owner);
        return d != null && d.channels == 2 ? 1 : 0;
    }

    public static int getExtMode(Object owner) {
        Mp3Decoder d = OPEN.get(owner);
        return d != null ? d.extMode : 0;
    }

    /** Bits per second of the first frame. */
    public static long getAudioBitrate(Object owner) {
        Mp3Decoder d = OPEN.get(owner);
        return d != null ? d.bitrate : 0;
    }

    public static int getAudioSamplerate(Object owner) {
        Mp3Decoder d = OPEN.get(owner);
        return d != null ? d.sampleRate : 0;
    }

    /** Milliseconds of audio handed out since the file was opened. */
    public static int getTime(Object owner) {
        Mp3Decoder d = OPEN.get(owner);
        return d != null ? (int) (d.samplesOut / d.channels * 1000 / d.sampleRate) : 0;
    }

    /**
     * Fills buf with up to size interleaved 16-bit samples and returns how many; 0 at the end of
     * the file. The rest of a partly filled buffer is zeroed.
     */
    public static int getAudioBuf(Object owner, short[] buf, int size) {
        Mp3Decoder d = OPEN.get(owner);
        if (d == null) return 0;
        size = Math.min(size, buf.length);
        int filled = 0;
        while (filled < size) {
            if (d.pcmPos >= d.pcmLength) {
                if (!d.decodeNext()) break;
                continue;
            }
            int n = Math.min(size - filled, d.pcmLength - d.pcmPos);
            System.arraycopy(d.pcm, d.pcmPos, buf, filled, n);
            d.pcmPos += n;
            filled += n;
        }
        Arrays.fill(buf, filled, size, (short) 0);
        d.samplesOut += filled;
        return filled;
    }

    public static void closeAudioFile(Object owner) {
        Mp3Decoder d = OPEN.remove(owner);
        if (d != null) {
            try {
                d.bitstream.close();
            } catch (BitstreamException ignored) {
            }
        }
    }

    /** Decodes the pending frame into pcm; a frame that fails to decode gives no samples. */
    private boolean decodeNext() {
        if (header == null) return false;
        pcmPos = 0;
        pcmLength = 0;
        try {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            pcm = out.getBuffer();
            pcmLength = out.getBufferLength();
        } catch (Exception ignored) {
        }
        bitstream.closeFrame();
        try {
            header = bitstream.readFrame();
        } catch (BitstreamException e) {
            header = null;
        }
        return true;
    }
}
