/*
 * Updates one service's settings by read-modify-write. toRequest keeps the parsed command line and
 * asks for the service's current data. handleResponse then overlays only the options the user gave
 * onto that data and sends it back in a set request. handleResponse reads the cmd field, so
 * toRequest must have run first on the same instance.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.request.GetServiceData;
import com.norvoria.smgr.cmd.request.SetServiceData;
import com.norvoria.smgr.cmd.response.ServiceData;
import com.norvoria.smgr.cmd.response.ServiceDataBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class SetHandler extends AbstractCommandHandler {

	/**
	 * Set by toRequest and read by handleResponse; null until toRequest runs.
	 */
	CommandLine cmd;

	public SetHandler() {
		super("SET", "Sets the properties of a service", Option.builder("s").longOpt("service").hasArg()
				.desc("Name of the service which have to be updated").argName("name").required().build(),
				Option.builder().longOpt("commandLine").hasArg()
						.desc("Command used to start thr service").build(),
				Option.builder().longOpt("startupDirectory").hasArg()
						.desc("Intial directory used for the new wprocess when the service starts").build(),
				Option.builder().longOpt("startup").hasArg()
						.desc("Whether the service have to start when the Service Manager is started").build(),
				Option.builder().longOpt("startupWait").hasArg()
						.desc("Delay in seconds which is to be used before this service is started").build(),
				Option.builder().longOpt("user").hasArg().desc("User name used for start of this service").build(),
				Option.builder().longOpt("userPassword").hasArg().desc("User password").build(),
				Option.builder().longOpt("domain").hasArg().desc("Domain name for the user").build(),
				Option.builder().longOpt("O").hasArgs().valueSeparator('=')
						.desc("Additional options, eg. '-Ostartup=True'").build());
	}

	@Override
	RequestCommand toRequest(CommandLine cmd) {
		this.cmd = cmd;
		return new GetServiceData(cmd.getOptionValue("service"));
	}

	@Override
	public void handleResponse(RequestCommand req, ResponseCommand response)
			throws IOException {
		// The cast assumes the get request answers with ServiceData; every field not overridden
		// below keeps the value the service already has.
		ServiceDataBean data = ((ServiceData) response).getData();

		if( cmd.hasOption("commandLine")) data.setCommandLine(cmd.getOptionValue("commandLine"));
		if( cmd.hasOption("startupDirectory")) data.setStartupDirectory(cmd.getOptionValue("startupDirectory"));
		if( cmd.hasOption("startup")) {
			String v = cmd.getOptionValue("startup");
			// Only 1, Y, YES or TRUE (case ignored for the words) enable startup; any other value,
			// such as 0, On or an empty string, disables it.
			if( "1".equals(v) || "Y".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v) || "TRUE".equalsIgnoreCase(v)) {
				data.setStartup(true);
			}
			else data.setStartup(false);
		}
		if( cmd.hasOption("startupWait")) {
			String v = cmd.getOptionValue("startupWait");
			try {
				data.setStartupWait(Integer.parseInt(v));
			} catch (NumberFormatException e) {
				// A value that is not an integer, such as 5s, aborts the update before any set
				// request is sent.
				throw new IOException("Invalid startupWait value '"+v+"' provided.");
			}
		}
		if( cmd.hasOption("user")) data.setUser(cmd.getOptionValue("user"));
		if( cmd.hasOption("userPassword")) {
			String p = cmd.getOptionValue("userPassword");
			// Characters outside Latin-1 cannot be encoded in this charset and become '?' bytes.
			data.setUserPassword(p.getBytes(StandardCharsets.ISO_8859_1));
		}
		if( cmd.hasOption("domain")) data.setDomain(cmd.getOptionValue("domain"));

		// Each -O key=value pair, e.g. -Ostartup=True, becomes the entry startup mapped to True in
		// the service's option map, overwriting an existing key; a map is created first if the
		// service has none.
		Properties p = cmd.getOptionProperties("O");
		if (data.getOptions() == null) data.setAdditionalOptions(new ServiceOptions());
		p.forEach((k,value)-> data.getOptions().put(k.toString(), value.toString()));

		SetServiceData set = new SetServiceData(data);
		call(set);
		System.out.println(set.getData().getName()+" updated.");
	}
}
