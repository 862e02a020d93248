/*
 * Plain holder for one service's settings, filled by ServiceData.fromBytes and read back by its
 * toBytes. The password passes through Securable.safeCopy with the 32-byte width of its wire slot
 * on both set and get, and the options are flattened to text by getAdditionalInfoAsString for
 * serialization.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.options.ServiceOptions;

import java.util.Objects;

public class ServiceDataBean {
	private ServiceName name;
	private String commandLine;
	private String startupDirectory;
	private boolean startup;
	/**
	 * ServiceData writes this as a short, so larger values are cut to 16 bits on the wire.
	 */
	private int startupWait;
	private String iniFile;
	private String user;
	private byte[] password;
	private String domain;

	/**
	 * Additional options, flattened by getAdditionalInfoAsString; null means none and yields an
	 * empty string.
	 */
	private ServiceOptions options;

	public ServiceName getName() {
		return name;
	}

	public void setName(ServiceName name) {
		this.name = name;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public String getIniFile() {
		return iniFile;
	}

	public void setIniFile(String iniFile) {
		this.iniFile = iniFile;
	}

	public void setCommandLine(String command) {
		this.commandLine = command;
	}

	public String getStartupDirectory() {
		return startupDirectory;
	}

	public void setStartupDirectory(String startupDirectory) {
		this.startupDirectory = startupDirectory;
	}

	public boolean isStartup() {
		return startup;
	}

	public void setStartup(boolean startup) {
		this.startup = startup;
	}

	public int getStartupWait() {
		return startupWait;
	}

	public void setStartupWait(int waitTime) {
		this.startupWait = waitTime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public byte[] getUserPassword() {
		return Securable.safeCopy(password, 32);
	}

	public void setUserPassword(byte[] password) {
		this.password = Securable.safeCopy(password, 32);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public ServiceOptions getOptions() {
		return options;
	}

	public String getAdditionalInfoAsString() {
		StringBuilder sb = new StringBuilder();
		// Each key and each value is followed by one NUL, so options {a=1} give a, NUL, 1, NUL:
		// four characters; with no options the result is empty.
		final String TERM = Character.toString('\0');
		if (options != null) {
			options.values().forEach(o -> sb.append(o.getKey()).append(TERM).append(o.getValue()).append(TERM));
		}
		return sb.toString();
	}

	public void setAdditionalOptions(ServiceOptions options) {
		this.options = options;
	}

	@Override
	public String toString() {
		return getName() + " " + commandLine;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServiceDataBean) {
			ServiceDataBean o = (ServiceDataBean) obj;
			// password is compared by content through deepEquals, since arrays otherwise compare
			// by identity.
			return (Objects.equals(commandLine, o.commandLine) && Objects.equals(domain, o.domain)
					&& Objects.equals(options, o.options) && Objects.equals(iniFile, o.iniFile) && Objects.equals(name, o.name)
					&& Objects.deepEquals(password, o.password) && Objects.equals(startupDirectory, o.startupDirectory)
					&& Objects.equals(user, o.user) && startup == o.startup && startupWait == o.startupWait);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only name, commandLine and user, all compared in equals, so equal beans hash
		// alike.
		return Objects.hash(name, commandLine, user);
	}
}
