package com.norvoria.smgr.cmd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
        // ISO-8859-1 maps each byte to one character and back, so the bytes stay as they were.
        Command.putString(out, password != null ? new String(password, StandardCharsets.ISO_8859_1) : null, len);
    }

    /** Reads a field of len bytes; the bytes before the first NUL are the password, none gives null. */
    public static byte[] decodePassword(ByteBuffer in, int len) {
        // ISO-8859-1 maps each byte to one character and back, so the bytes stay as they were.
        String text = Command.getString(in, len);
        return text.isEmpty() ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
