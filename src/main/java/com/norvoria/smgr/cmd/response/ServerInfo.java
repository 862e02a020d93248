/*
 * Server description reply: a name of at most 16 characters, a version byte, password and SSL
 * flags, and a port, written after the response header as a 17-byte name slot, three single bytes
 * and a 2-byte port. Setters reject negative versions and ports; fromBytes assigns fields directly
 * and keeps whatever the wire holds.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ServerInfo extends ResponseCommand {
	private String name;
	private byte version;
	private boolean password;
	private boolean useSSL;
	private short port;

	public ServerInfo() {
		super(CommandSet.ServerInfo);
	}

	public ServerInfo(String name) {
		this();
		setName(name);
	}

	@Override
	public int getSize() {
		// 17 for the name slot, 3 for the version and the two flag bytes, 2 for the port.
		return super.getSize() + 17 + 3 + 2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		Command.checkMaxLength(name, 16);
		this.name = name;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		// Negative bytes are refused, so versions set here stay within 0 to 127.
		if (version < 0) {
			throw new IllegalArgumentException("Invalid version set.");
		}
		this.version = version;
	}

	public boolean isPasswordProtected() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	@Override
	public void fromBytes(ByteBuffer in) {
		name = Command.getString(in, 17).trim();
		version = in.get();
		// Flags travel as ASCII '1' or '0'; any byte other than '1' reads as false.
		password = in.get() == '1';
		useSSL = in.get() == '1';
		port = in.getShort();
	}

	@Override
	public void toBytes(ByteBuffer data) {
		super.toBytes(data);
		putString(data, name, 17);
		data.put(version);
		data.put((byte) (password ? '1' : '0'));
		data.put((byte) (useSSL ? '1' : '0'));
		data.putShort(port);
	}

	public String toString() {
		return super.toString() + " " + name;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServerInfo && super.equals(obj)) {
			ServerInfo info = (ServerInfo) obj;
			return (Objects.equals(name, info.name) && password == info.password && useSSL == info.useSSL
					&& version == info.version && port == info.port);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public short getPort() {
		return port;
	}

	public void setPort(short port) {
		// Negative shorts are refused, so ports set here stay within 0 to 32767.
		if (port < 0) {
			throw new IllegalArgumentException(String.format("Invalid port '%d' value set.", port));
		}
		this.port = port;
	}
}
