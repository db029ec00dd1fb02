/*
 * Parses the outer SEQUENCE header, reads the two INTEGERs r and s in turn, and writes each
 * right-aligned into its 32-byte half of a 64-byte array.
 */
package com.garvora.chat;

import java.math.BigInteger;

// JCA отдаёт ECDSA в DER (SEQUENCE { INTEGER r, INTEGER s }); здесь подпись
// переводится в r||s фиксированной ширины: r и s по 32 байта, прижатые к
// правому краю нулями.
final class RekSignature {
    private static final int HALF = 32;

    private RekSignature() {}

    static byte[] toP1363(byte[] der) {
        if (der == null || der.length < 8 || (der[0] & 0xff) != 0x30) {
            throw new IllegalArgumentException("подпись не DER");
        }
        int position = 2;
        int length = der[1] & 0xff;
        // A length byte above 0x80 is long form: 0x81 0x46 means one following octet and length
        // 70, and the content starts at 3.
        if (length > 0x80) {
            int octets = length - 0x80;
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | (der[position++] & 0xff);
            }
        }
        // The declared length must reach exactly to the end of the input.
        if (position + length != der.length) {
            throw new IllegalArgumentException("длина DER не сходится");
        }
        BigInteger r = readInteger(der, position);
        // s starts right after r's tag byte, length byte and content.
        int after = position + 2 + (der[position + 1] & 0xff);
        BigInteger s = readInteger(der, after);

        byte[] raw = new byte[HALF * 2];
        writeFixed(r, raw, 0);
        writeFixed(s, raw, HALF);
        return raw;
    }

    private static BigInteger readInteger(byte[] der, int position) {
        if ((der[position] & 0xff) != 0x02) {
            throw new IllegalArgumentException("в подписи ожидался INTEGER");
        }
        int lengthValue = der[position + 1] & 0xff;
        byte[] bytes = new byte[lengthValue];
        System.arraycopy(der, position + 2, bytes, 0, lengthValue);
        // The content is read as two's complement, so a leading 0x00 keeps r or s positive.
        return new BigInteger(bytes);
    }

    private static void writeFixed(BigInteger value, byte[] raw, int offset) {
        byte[] bytes = value.toByteArray();
        int source = 0;
        // Ведущий ноль - лишь знак положительности, его отбрасываем.
        while (bytes.length - source > HALF && bytes[source] == 0) source++;
        int length = bytes.length - source;
        if (length > HALF) throw new IllegalArgumentException("часть подписи длиннее тридцати двух байтов");
        System.arraycopy(bytes, source, raw, offset + (HALF - length), length);
    }
}
