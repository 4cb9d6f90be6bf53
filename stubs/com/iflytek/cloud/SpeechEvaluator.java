// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): SpeechEvaluator, the cloud speech
// evaluation (ISE) client. There is no evaluation service here, so it scores nothing: it records
// from the microphone (AudioRecord, 16 kHz mono; under Robolectric the shadow is the device),
// reports the volume (0-30), ends the take on stopEvaluating() or on the vad_bos / vad_eos /
// speech_timeout limits (ms), writes the take to ise_audio_path (WAV when audio_format is "wav",
// raw 16-bit PCM otherwise) and then reports through onError that nothing was heard, or that no
// service could score the take. Callbacks run on the main thread; cancel() drops them.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {

    private static final int SAMPLE_RATE = 16000;
    /** Volume level (0-30) from which a chunk counts as speech. */
    private static final int SPEECH_LEVEL = 5;
    private static final int ERROR_NO_SPEECH = 1;
    private static final int ERROR_NO_SERVICE = 2;
    private static final int ERROR_RECORDER = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private Take take;

    /**
     * The InitListener is never called in this stub, unlike the SDK, which reports the engine's
     * init result code to it.
     */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /** The text is what the service would score the take against; the stand-in cannot use it. */
    public int startEvaluating(String text, String extraParams, EvaluatorListener listener) {
        // extraParams is ignored here and the return is always 0, even when the recorder cannot
        // start; that failure reaches the listener later through onError, unlike the SDK, whose
        // return value carries an error code.
        cancel();
        take = new Take(listener, new HashMap<>(params));
        take.start();
        return 0;
    }

    public void stopEvaluating() {
        if (take != null) take.stopped = true;
    }

    public void cancel() {
        if (take != null) {
            take.cancelled = true;
            take.stopped = true;
            take = null;
        }
    }

    public boolean isEvaluating() {
        return take != null && take.isAlive();
    }

    public void destroy() {
        cancel();
    }

    private class Take extends Thread {
        private final EvaluatorListener listener;
        private final Map<String, String> params;
        volatile boolean stopped;
        volatile boolean cancelled;

        Take(EvaluatorListener listener, Map<String, String> params) {
            super("SpeechEvaluator");
            this.listener = listener;
            this.params = params;
        }

        private int param(String key, int def) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (Exception e) {
                return def;
            }
        }

        @Override
        public void run() {
            int vadBos = param("vad_bos", 5000), vadEos = param("vad_eos", 1800), limit = param("speech_timeout", -1);
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLE_RATE / 5));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                deliverError(ERROR_RECORDER, "录音机无法启动 (the recorder could not start)");
                return;
            }
            recorder.startRecording();
            post(new Runnable() {
                public void run() {
                    listener.onBeginOfSpeech();
                }
            });
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            short[] chunk = new short[SAMPLE_RATE / 10];
            long heardMs = 0, quietMs = 0;
            boolean speech = false;
            while (!stopped) {
                int n = recorder.read(chunk, 0, chunk.length);
                if (n <= 0) break;
                final byte[] data = new byte[n * 2];
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    data[2 * i] = (byte) chunk[i];
                    data[2 * i + 1] = (byte) (chunk[i] >> 8);
                    sum += (double) chunk[i] * chunk[i];
                }
                pcm.write(data, 0, data.length);
                final int level = volumeLevel(Math.sqrt(sum / n));
                post(new Runnable() {
                    public void run() {
                        listener.onVolumeChanged(level, data);
                    }
                });
                long ms = n * 1000L / SAMPLE_RATE;
                heardMs += ms;
                if (level >= SPEECH_LEVEL) {
                    speech = true;
                    quietMs = 0;
                } else {
                    quietMs += ms;
                }
                if ((!speech && vadBos > 0 && heardMs >= vadBos) || (speech && vadEos > 0 && quietMs >= vadEos)
                        || (limit > 0 && heardMs >= limit)) {
                    break;
                }
            }
            recorder.stop();
            recorder.release();
            if (cancelled) return;
            String path = params.get("ise_audio_path");
            if (path != null) {
                writeTake(new File(path), pcm.toByteArray(), "wav".equals(params.get("audio_format")));
            }
            post(new Runnable() {
                public void run() {
                    listener.onEndOfSpeech();
                }
            });
            if (speech) {
                deliverError(ERROR_NO_SERVICE, "没有语音评测服务 (no speech evaluation service)");
            } else {
                deliverError(ERROR_NO_SPEECH, "没有检测到声音 (no speech heard)");
            }
        }

        private void deliverError(int code, String description) {
            final SpeechError error = new SpeechError(code, description);
            post(new Runnable() {
                public void run() {
                    listener.onError(error);
                }
            });
        }

        private void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (!cancelled) callback.run();
                }
            });
        }
    }

    /** Maps an RMS amplitude onto 0-30: silence is 0, 40 dB is 5, 90 dB (full scale) is 30. */
    private static int volumeLevel(double rms) {
        if (rms < 1) return 0;
        int level = (int) ((20 * Math.log10(rms) - 30) / 2);
        return Math.max(0, Math.min(30, level));
    }

    private static void writeTake(File file, byte[] pcm, boolean wav) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (wav) {
                out.write(wavHeader(pcm.length));
            }
            out.write(pcm);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] wavHeader(int dataLength) {
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataLength);
        putText(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16));            // PCM, mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);          // bytes per second
        putInt(h, 32, 2 | (16 << 16));           // block align 2, 16 bits per sample
        putText(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) b[at + i] = (byte) text.charAt(i);
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
    }
}
