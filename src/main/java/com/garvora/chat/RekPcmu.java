/*
 * Converts 16-bit linear PCM to and from G.711 μ-law at one byte per sample, and measures a
 * block's RMS level; encode and decode just loop the per-sample converters over the first count
 * entries.
 */
package com.garvora.chat;

/**
 * G.711 μ-law: кодирование и декодирование отсчётов без внешних библиотек.
 */
final class RekPcmu {
    static final String NAME = "pcmu";
    static final int SAMPLE_RATE = 8000;
    // 20 мс на кадр.
    static final int FRAME_SAMPLES = SAMPLE_RATE * 20 / 1000;

    private static final int CLIP = 32635;
    private static final int BIAS = 0x84;

    private RekPcmu() {}

    static byte[] encode(short[] pcm, int count) {
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) out[i] = linearToULaw(pcm[i]);
        return out;
    }

    static short[] decode(byte[] data, int offset, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) out[i] = uLawToLinear(data[offset + i]);
        return out;
    }

    /** Среднеквадратичная амплитуда 0..1. */
    static double level(short[] pcm, int count) {
        // An empty block reports silence instead of dividing by zero.
        if (count == 0) return 0;
        double sum = 0;
        for (int i = 0; i < count; i++) {
            double s = pcm[i] / 32768.0;
            sum += s * s;
        }
        return Math.sqrt(sum / count);
    }

    /**
     * Worked example: 1000 plus BIAS is 1132, whose top set bit 0x400 gives exponent 3 and
     * mantissa (1132 >> 6) & 0x0f = 1, so the result is ~0x31 = 0xCE.
     */
    static byte linearToULaw(short sample) {
        int s = sample;
        int sign = 0;
        if (s < 0) {
            s = -s;
            sign = 0x80;
        }
        if (s > CLIP) s = CLIP;
        s += BIAS;

        int exponent = 7;
        int mask = 0x4000;
        while (exponent > 0 && (s & mask) == 0) {
            exponent--;
            mask >>= 1;
        }
        int mantissa = (s >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short uLawToLinear(byte value) {
        int u = ~value & 0xff;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        // Decoding 0xCE gives exponent 3 and mantissa 1: ((1 << 3) + 132) << 3 = 1120, minus BIAS
        // = 988, close to the encoded 1000.
        int sample = ((mantissa << 3) + BIAS) << exponent;
        sample -= BIAS;
        return (short) (sign != 0 ? -sample : sample);
    }
}
