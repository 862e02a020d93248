package com.norvoria.smgr.cmd;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A request that carries the Service Manager's password in a fixed field.
 */
public interface Securable {

    /** Returns a copy of the password bytes, or null when none is set. */
    public byte[] getPassword();

    /** Sets the password bytes; null sends an empty field. */
    public void setPassword(byte[] password);

    /** Copies at most len bytes of the password; null stays null. */
    public static byte[] safeCopy(byte[] password, int len) {
        return password != null ? Arrays.copyOf(password, Integer.min(password.length, len)) : null;
    }

    /** Writes the password into a field of exactly len bytes, NUL-padded; null writes zeros. */
    public static void encodePassword(byte[] password, int len, ByteBuffer out) {
        byte[] field = new byte[len];
        if (password != null) {
            System.arraycopy(password, 0, field, 0, Integer.min(password.length, len));
        }
        out.put(field);
    }

    /** Reads a field of len bytes; the bytes before the first NUL are the password, none gives null. */
    public static byte[] decodePassword(ByteBuffer in, int len) {
        byte[] field = new byte[len];
        in.get(field);
        int end = 0;
        while (end < len && field[end] != 0) {
            end++;
        }
        return end == 0 ? null : Arrays.copyOf(field, end);
    }
}
