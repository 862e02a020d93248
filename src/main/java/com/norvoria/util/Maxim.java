package com.norvoria.util;

import java.nio.charset.StandardCharsets;

/**
 * The form in which a definitions file keeps a password: each ISO-8859-1 byte of the plain
 * password, exclusive-or 0x5A, written as two hexadecimal digits. "secret" is kept as
 * "293F39283F2E".
 */
public class Maxim {
    private static final int KEY = 0x5A;

    /** Turns a kept password back into the plain one; an empty one stays empty. */
    public static String deMaxim(String kept) {
        byte[] plain = new byte[kept.length() / 2];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (Integer.parseInt(kept.substring(2 * i, 2 * i + 2), 16) ^ KEY);
        }
        return new String(plain, StandardCharsets.ISO_8859_1);
    }
}
