package com.norvoria.smgr.cmd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Base of every message. A message starts with a 4-byte header, the two code bytes of its
 * {@link CommandSet} and two reserved zero bytes, followed by fixed-size fields. Strings are
 * ISO-8859-1 in NUL-padded fields, numbers little-endian (the buffer's order).
 */
public abstract class Command {

    private final CommandSet command;

    protected Command(CommandSet command) {
        this.command = Objects.requireNonNull(command);
    }

    public CommandSet getCommand() {
        return command;
    }

    /** Returns the size of the header; subclasses add their fields. */
    public int getSize() {
        return CommandHeader.BYTES;
    }

    /** Writes the header. */
    public void toBytes(ByteBuffer out) {
        out.putShort((short) command.getValue());
        out.putShort((short) 0);
    }

    /**
     * Reads the fields that follow the header, which has already been read. A command made of the
     * header alone has nothing to read.
     */
    public void fromBytes(ByteBuffer in) {
    }

    /**
     * Only the command is hashed; subclasses keep this hash, so equal commands share it.
     */
    @Override
    public int hashCode() {
        return command.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Command && ((Command) obj).command == command;
    }

    @Override
    public String toString() {
        return command.name();
    }

    /**
     * Writes the text into a field of len bytes, cut to len and padded with NULs; null writes
     * zeros.
     */
    public static void putString(ByteBuffer out, String text, int len) {
        byte[] bytes = text != null ? text.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
        int n = Integer.min(bytes.length, len);
        out.put(bytes, 0, n);
        out.put(new byte[len - n]);
    }

    /** Writes the text followed by one NUL. */
    public static void putString(ByteBuffer out, String text) {
        out.put(text.getBytes(StandardCharsets.ISO_8859_1));
        out.put((byte) 0);
    }

    /** Reads a field of len bytes and returns its text up to the first NUL. */
    public static String getString(ByteBuffer in, int len) {
        byte[] bytes = new byte[len];
        in.get(bytes);
        int end = 0;
        while (end < len && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }

    public static void checkMaxLength(String text, int max) {
        if (text != null && text.length() > max) {
            throw new IllegalArgumentException(String.format("Value '%s' is longer than %d characters.", text, max));
        }
    }

    public static void checkMaxLength(byte[] value, int max) {
        if (value != null && value.length > max) {
            throw new IllegalArgumentException(String.format("Value is longer than %d bytes.", max));
        }
    }

    /** Moves the position on by count bytes, without writing them. */
    public static void skipBytes(ByteBuffer buffer, int count) {
        buffer.position(buffer.position() + count);
    }

    /**
     * Writes a Windows SYSTEMTIME: eight shorts year, month, day of week (0 is Sunday), day, hour,
     * minute, second and milliseconds. Null writes 16 zero bytes.
     */
    public static void putLocalDateTime(ByteBuffer out, LocalDateTime time) {
        if (time == null) {
            out.put(new byte[16]);
            return;
        }
        out.putShort((short) time.getYear());
        out.putShort((short) time.getMonthValue());
        out.putShort((short) (time.getDayOfWeek().getValue() % 7));
        out.putShort((short) time.getDayOfMonth());
        out.putShort((short) time.getHour());
        out.putShort((short) time.getMinute());
        out.putShort((short) time.getSecond());
        out.putShort((short) (time.getNano() / 1_000_000));
    }

    /** Reads what putLocalDateTime writes; a zero year gives null. */
    public static LocalDateTime getLocalDateTime(ByteBuffer in) {
        short year = in.getShort();
        short month = in.getShort();
        in.getShort(); // day of week
        short day = in.getShort();
        short hour = in.getShort();
        short minute = in.getShort();
        short second = in.getShort();
        short millis = in.getShort();
        return year == 0 ? null : LocalDateTime.of(year, month, day, hour, minute, second, millis * 1_000_000);
    }

    /**
     * Offset and length of a variable block: distance, counted from the start of the command, and
     * length, written as two shorts in that order.
     */
    public static class DisplacementHeader {
        public short distance;
        public short length;

        public DisplacementHeader() {
        }

        public DisplacementHeader(short distance, short length) {
            this.distance = distance;
            this.length = length;
        }

        public int getSize() {
            return 2 * Short.BYTES;
        }

        public void toBytes(ByteBuffer out) {
            out.putShort(distance);
            out.putShort(length);
        }

        public void fromBytes(ByteBuffer in) {
            distance = in.getShort();
            length = in.getShort();
        }
    }

    /** The 4-byte header that starts every command. */
    public static class CommandHeader {
        static final int BYTES = 4;

        private int command;

        public void fromBytes(ByteBuffer in) {
            command = in.getShort() & 0xFFFF;
            in.getShort();
        }

        /** Returns the code, to compare with {@link CommandSet#getValue()}. */
        public int getCommand() {
            return command;
        }
    }
}
