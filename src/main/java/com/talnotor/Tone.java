/*
 * Synthesises one of two tones into a cached WAV file and loops it through one shared static
 * MediaPlayer. wav renders pattern 0 as an eight-note phrase and any other value as a two-note
 * chime. play stops any current sound, builds or reuses the file, then starts looping it; stop
 * releases the shared player.
 */
package com.talnotor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Tone {
    static MediaPlayer mp;
    static File wav(Context c, int p) {
        File f = new File(c.getCacheDir(), "ls_tone" + p + "_v1.wav");
        // A file is reused only above 1000 bytes, so an empty or truncated one is rebuilt.
        if (f.exists() && f.length() > 1000) return f;
        double[] notes, durations, starts; double duration;
        if (p == 0) {
            notes = new double[]{659.25, 783.99, 880.0, 783.99, 659.25, 523.25, 587.33, 659.25};
            // Notes start 0.42 s apart and each rings 0.95 s, overlapping the next one; the eighth
            // starts at 2.94 s and lasts 1.30 s, ending inside the 4.7 s buffer.
            starts = new double[8]; durations = new double[8]; for (int i = 0; i < 8; i++) { starts[i] = i * 0.42; durations[i] = i == 7 ? 1.30 : 0.95; } duration = 4.7;
        } else {
            notes = new double[]{523.25, 783.99}; starts = new double[]{0.0, 0.55}; durations = new double[]{1.60, 1.90}; duration = 4.0;
        }
        // At 22050 Hz, pattern 0 gives 103635 samples and the chime gives 88200.
        int rate = 22050, count = (int)(duration * rate); double[] s = new double[count];
        for (int n = 0; n < notes.length; n++) {
            int st = (int)(starts[n] * rate), len = (int)(durations[n] * rate);
            for (int i = 0; i < len && st + i < count; i++) {
                // The envelope ramps up linearly over 12 ms, then decays at a rate of 4.8 divided
                // by the note's duration, so longer notes fade more slowly.
                double t = i / (double)rate, env = Math.min(1, t / 0.012) * Math.exp(-3.0 * t / durations[n] * 1.6);
                double ph = 2 * Math.PI * notes[n] * t;
                // Overlapping notes are summed, so values can exceed 1 until they are normalised
                // below.
                s[st + i] += env * (Math.sin(ph) + Math.sin(2 * ph) * 0.28 + Math.sin(3 * ph) * 0.09);
            }
        }
        // A near-silent buffer keeps peak at 1, which avoids a division by zero.
        double peak = 0; for (double v : s) peak = Math.max(peak, Math.abs(v)); if (peak < 0.000001) peak = 1;
        // DataOutputStream writes big-endian, so each value is byte-reversed for the little-endian
        // WAV header. Output is 16-bit mono PCM, with byte rate rate*2 and block align 2. Samples
        // are scaled to 0.55 of full scale after peak normalisation. The stream is closed before a
        // failed write's file is deleted.
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) { int data = count * 2; o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + data)); o.writeBytes("WAVEfmt "); o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short)1)); o.writeShort(Short.reverseBytes((short)1)); o.writeInt(Integer.reverseBytes(rate)); o.writeInt(Integer.reverseBytes(rate * 2)); o.writeShort(Short.reverseBytes((short)2)); o.writeShort(Short.reverseBytes((short)16)); o.writeBytes("data"); o.writeInt(Integer.reverseBytes(data)); for (double v : s) o.writeShort(Short.reverseBytes((short)(v / peak * 0.55 * 32767))); }
        catch (Exception e) { f.delete(); }
        return f;
    }
    /**
     * Any failure returns false and leaves mp null, because stop has already cleared it.
     */
    static boolean play(Context c, int p) { try { stop(); File f = wav(c, p); if (!f.exists()) return false; MediaPlayer m = new MediaPlayer(); m.setAudioAttributes(new AudioAttributes.Builder().setUsage(p == 0 ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); m.setDataSource(f.getAbsolutePath()); m.setLooping(true); m.prepare(); m.start(); mp = m; return true; } catch (Exception e) { return false; } }
    /**
     * mp is cleared even when stop or release throws.
     */
    static void stop() { try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignored) {} mp = null; }
}
