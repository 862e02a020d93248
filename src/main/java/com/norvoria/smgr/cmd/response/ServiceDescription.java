/*
 * Holds one service-list entry: name, title, status, process ID, start and local times, kernel and
 * user times, a record count, flags and optional start commands. toBytes writes the fixed fields
 * after the command header, then putStartCommands adds a displacement header, padding and the
 * commands; fromBytes reads the same layout and follows the header's distance to the command
 * block. The formatted getters turn stored times into display text and return an empty string when
 * there is nothing to show.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service description command contains a list of available services on the service manager. The description structure
 * <code>ServiceDescription</code> describes the characteristics and properties of a single service.
 */
public class ServiceDescription extends Command {
	/**
	 * Bit masks for flags; isShutDownSupported tests FLAG_SHUTDOWN.
	 */
	static final int FLAG_INIFILE = 0x8000;
	static final int FLAG_SHUTDOWN = 0x4000;

	public enum Status {
		RUNNING((byte) 'R'),
		STOPPED((byte) 'S');

		private final byte value;

		Status(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

		@Override
		public String toString() {
			if (value == 'R') {
				return "running";
			}
			return "stopped";
		}

		/**
		 * Accepts either case and throws for any other character, naming it in hex, so 'x' gives
		 * 0x78.
		 */
		public static Status valueOf(char value) {
			if (value == 'R' || value == 'r') {
				return RUNNING;
			}
			else if (value == 'S' || value == 's') {
				return STOPPED;
			}
			throw new IllegalArgumentException(String.format("Unknown status for value 0x%02x", (int) value));
		}
	}

	/**
	 * Fixed size reported by getSize before the start-command bytes are added.
	 */
	public static final int BYTES = 208;

	private ServiceName name;
	private String title;
	private Status status = Status.STOPPED;
	private int processID;
	private LocalDateTime startTime;
	private LocalDateTime localTime;
	private long kernelTime;
	private long userTime;
	private int numberOfRecords;
	private short flags;

	private List<String> startCommands;

	public ServiceDescription() {
		super(CommandSet.ServiceList);
	}

	/**
	 * Each command counts its length plus one for the zero byte that ends it, so ["ab","c"] gives
	 * 3 + 2 = 5; null or empty gives 0.
	 */
	private static int getListSize(List<String> list) {
		if (list == null || list.isEmpty()) {
			return 0;
		}
		AtomicInteger len = new AtomicInteger();
		list.forEach(cmd -> len.set(len.get() + cmd.length() + 1));
		return len.get();
	}

	@Override
	public int getSize() {
		int ret = BYTES;
		if (startCommands != null && !startCommands.isEmpty()) {
			ret += getListSize(startCommands);
		}
		return ret;
	}

	void putStartCommands(ByteBuffer data, int offset) {
		if (startCommands != null && !startCommands.isEmpty()) {
			final short len = (short) getListSize(startCommands);
			// Distance from the message start to the first command: the header's relative position
			// plus 4 for the header and 12 for the padding skipped next.
			DisplacementHeader header = new DisplacementHeader((short) ((12 + offset) + 4), len);
			header.toBytes(data);
			// Padding is skipped, not zeroed, so it holds whatever the buffer already had.
			data.position(data.position() + 12);

			for (String s : startCommands) {
				putString(data, s);
			}
		}
		else {
			// offset and length empty
			data.put(new byte[16]);
		}
	}

	@Override
	public void toBytes(ByteBuffer data) {
		// Start of this message, so the relative offset handed to putStartCommands counts the
		// command header too.
		int offset = data.position();
		super.toBytes(data);
		putString(data, name == null ? null : name.toString(), 65);
		putString(data, title, 65);
		data.put(status.getValue());
		data.put((byte) 0); // reserved1
		data.putInt(processID);
		putLocalDateTime(data, startTime);
		putLocalDateTime(data, localTime);
		data.putLong(kernelTime);
		data.putLong(userTime);
		// Written as 16 bits, so counts survive the round trip only within -32768 to 32767.
		data.putShort((short) numberOfRecords);
		data.putShort(flags);
		putStartCommands(data, data.position() - offset);
	}

	@Override
	public void fromBytes(ByteBuffer in) {
		// The message start is taken as four bytes before the entry position, clamped at zero;
		// command distances are added to it.
		int offset = Integer.max(0, in.position() - 4);
		name = new ServiceName(getString(in, 65));
		title = getString(in, 65).trim();

		try {
			status = Status.valueOf((char) in.get());
		}
		catch (IllegalArgumentException e) {
			// unknown status keeps the previous value
		}
		in.get(); // reserved1
		processID = in.getInt();
		startTime = getLocalDateTime(in);
		localTime = getLocalDateTime(in);
		kernelTime = in.getLong();
		userTime = in.getLong();
		numberOfRecords = in.getShort();
		flags = in.getShort();

		// Without four bytes left for a displacement header, parsing stops and startCommands keeps
		// its previous value.
		if (in.remaining() < 4) {
			return;
		}
		DisplacementHeader dist = new DisplacementHeader();
		dist.fromBytes(in);
		// The block is read only when length and distance are positive and it ends within the
		// buffer limit.
		if (dist.length > 0 && dist.distance > 0 && offset + dist.distance <= in.limit() - dist.length) {
			in.position(offset + dist.distance);
			byte[] data = new byte[dist.length];
			in.get(data);
			startCommands = new ArrayList<>();
			int p = 0;
			// Each zero byte closes one ISO-8859-1 command; bytes after the last zero are dropped,
			// so a, 0, b, c, 0 yields ["a","bc"].
			for (int i = 0; i < dist.length; i++) {
				if (data[i] == 0) {
					startCommands.add(new String(data, p, i - p, StandardCharsets.ISO_8859_1));
					p = i + 1;
				}
			}
		}
		else {
			// No valid block: skip the 12 padding bytes, but never past the limit.
			in.position(in.position() + Integer.min(in.remaining(), 12));
		}
	}

	public ServiceName getName() {
		return name;
	}

	public void setName(ServiceName name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = new ServiceName(name);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Titles up to 64 characters, written into a 65-byte slot.
		Command.checkMaxLength(title, 64);
		this.title = title;
	}

	public Status getStatus() {
		return status;
	}

	public int getProcessID() {
		return processID;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public LocalDateTime getLocalTime() {
		return localTime;
	}

	/**
	 * Start time as zero-padded year-month-day hour:minute, or empty when unset.
	 */
	public String getStartTimeFormatted() {
		return startTime != null
				? String.format("%04d-%02d-%02d %02d:%02d", startTime.getYear(), startTime.getMonthValue(),
						startTime.getDayOfMonth(), startTime.getHour(), startTime.getMinute())
				: "";
	}

	/**
	 * Only a running service with both times set gets a run time; any other case returns empty.
	 */
	public String getRunTimeFormatted() {
		if (status == Status.RUNNING && startTime != null && localTime != null) {
			LocalDateTime tempDateTime = LocalDateTime.from(startTime);

			// Each unit is counted and then added back, so the next unit counts only the
			// remainder. The days shown are all whole days since the start, those in the years and
			// months counted first included. For example, 1 day 3 h 5 min gives "1/03:05".
			long years = tempDateTime.until(localTime, ChronoUnit.YEARS);
			tempDateTime = tempDateTime.plusYears(years);

			long months = tempDateTime.until(localTime, ChronoUnit.MONTHS);
			tempDateTime = tempDateTime.plusMonths(months);

			long days = tempDateTime.until(localTime, ChronoUnit.DAYS);
			tempDateTime = tempDateTime.plusDays(days);

			long hours = tempDateTime.until(localTime, ChronoUnit.HOURS);
			tempDateTime = tempDateTime.plusHours(hours);

			long minutes = tempDateTime.until(localTime, ChronoUnit.MINUTES);

			return String.format("%d/%02d:%02d", startTime.until(tempDateTime, ChronoUnit.DAYS), hours, minutes);
		}
		return "";
	}

	public String getKernelTimeFormatted() {
		if (kernelTime != 0) {
			// Divides by 100000, then the last two digits become the fraction and the rest
			// seconds: 36612300000 gives 366123, so fraction 23 and 3661 seconds, shown as
			// "0/01:01:01.23". Zero gives empty text.
			long t1 = kernelTime / 1000;
			t1 = t1 / 100;
			int millis = (int) (t1 % 100);
			t1 = t1 / 100;
			int second = (int) (t1 % 60);
			t1 = t1 / 60;
			int minute = (int) (t1 % 60);
			t1 = t1 / 60;
			int hour = (int) (t1 % 24);
			int day = (int) (t1 / 24);
			return String.format("%d/%02d:%02d:%02d.%02d", day, hour, minute, second, millis);
		}
		return "";
	}

	public long getKernelTime() {
		return kernelTime;
	}

	public long getUserTime() {
		return userTime;
	}

	public String getUserTimeFormatted() {
		if (userTime != 0) {
			// Same arithmetic as getKernelTimeFormatted, applied to userTime.
			long t1 = userTime / 1000;
			t1 = t1 / 100;
			int millis = (int) (t1 % 100);
			t1 = t1 / 100;
			int second = (int) (t1 % 60);
			t1 = t1 / 60;
			int minute = (int) (t1 % 60);
			t1 = t1 / 60;
			int hour = (int) (t1 % 24);
			int day = (int) (t1 / 24);
			return String.format("%d/%02d:%02d:%02d.%02d", day, hour, minute, second, millis);
		}
		return "";
	}

	public List<String> getStartCommands() {
		return startCommands;
	}

	public void setStartCommands(List<String> cmds) {
		this.startCommands = cmds;
	}

	public String toString() {
		// Fails with a NullPointerException when no name is set.
		return name.toString();
	}

	public int getReportRecords() {
		return numberOfRecords;
	}

	public boolean isShutDownSupported() {
		return ((flags & FLAG_SHUTDOWN) != 0);
	}

	void setReportRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public short getFlags() {
		return flags;
	}

	public void setStatus(Status status) {
		// Status starts as STOPPED and rejects null, so toBytes always has a byte to write.
		Objects.requireNonNull(status);
		this.status = status;
	}

	public void setProcessID(int processID) {
		this.processID = processID;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServiceDescription) {
			ServiceDescription o = (ServiceDescription) obj;
			// Start times match to the second. Two missing start times match; one missing does not.
			boolean sameStartTime = startTime != null && o.startTime != null
					? startTime.truncatedTo(ChronoUnit.SECONDS).isEqual(o.startTime.truncatedTo(ChronoUnit.SECONDS))
					: startTime == o.startTime;
			return (Objects.equals(title, o.title) && Objects.equals(localTime, o.localTime) && sameStartTime
					&& Objects.equals(name, o.name) && Objects.equals(startCommands, o.startCommands)
					&& flags == o.flags && kernelTime == o.kernelTime && numberOfRecords == o.numberOfRecords
					&& processID == o.processID && status == o.status && userTime == o.userTime);
		}
		// Anything else falls back to Command's equality.
		return super.equals(obj);
	}
}
