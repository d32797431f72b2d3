/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: Base58 with
 * Bitcoin's alphabet, as Solana writes addresses and signatures.
 */
package com.solana.mobilewalletadapter.common.util;

import java.math.BigInteger;

public final class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {}

    public static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (BigInteger value = new BigInteger(1, bytes); value.signum() > 0; value = value.divide(BASE)) {
            out.append(ALPHABET.charAt(value.mod(BASE).intValue()));
        }
        // Each leading zero byte is written as a leading '1'.
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
        return out.reverse().toString();
    }

    public static byte[] decode(String text) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') zeros++;
        for (int i = 0; i < text.length(); i++) {
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0) throw new IllegalArgumentException("Not a Base58 character: " + text.charAt(i));
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] magnitude = value.signum() == 0 ? new byte[0] : value.toByteArray();
        // toByteArray may add a sign byte, which is not part of the value.
        int skip = magnitude.length > 0 && magnitude[0] == 0 ? 1 : 0;
        byte[] out = new byte[zeros + magnitude.length - skip];
        System.arraycopy(magnitude, skip, out, zeros, magnitude.length - skip);
        return out;
    }
}
