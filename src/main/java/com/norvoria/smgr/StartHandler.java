/*
 * Starts a service and waits until it reports RUNNING. toRequest builds the start request and
 * records the time. handleResponse spends what is left of TIMEOUT polling the service list every
 * 500 ms.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.StartService;
import com.norvoria.smgr.cmd.response.ServiceDescription;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class StartHandler extends AbstractCommandHandler {

    /**
     * Set in toRequest so handleResponse can subtract the time already spent.
     */
    long startTime = 0l;

	public StartHandler() {
		super("START", "Start service", Option.builder("s").longOpt("service").hasArg().desc("Name of the service")
				.argName("NAME").required().build(), Option.builder("o").longOpt("option").hasArg()
						.desc("Name of the start option").argName("OPTON").build());
	}

	@Override
	RequestCommand toRequest(CommandLine cmd) {
		final String name = cmd.getOptionValue("service");
		final String option = cmd.getOptionValue("option");

		if (option != null) {
			System.out.println("Service '" + name + "' will be started with option '" + option + "' ...");
		} else {
			System.out.println("Service '" + name + "' will be started ... ");
		}

		StartService start = new StartService(new ServiceName(name));
		// An empty --option value is treated as no option.
		if (option != null && !option.isEmpty()) start.setStartOption(option);
		startTime = System.currentTimeMillis();
		return start;
	}

	@Override
	public void handleResponse(RequestCommand req, ResponseCommand response)
			throws IOException {

		ServiceName name = ((StartService) req).getName();

		// Whole seconds left, times two polls of 500 ms. With TIMEOUT 10000 and 2500 ms spent,
		// (10000-2500)/1000*2 = 14 polls. Less than 1000 ms left gives 0, so the loop is skipped
		// and the timeout error follows.
		int timeout = (TIMEOUT - (int) (System.currentTimeMillis() - startTime))/1000*2;
		ServiceDescription sd = null;
		for (; timeout > 0; timeout--) {
			sd = list().find(name);
			if (sd == null)
				throw new IOException("Service '" + name + "' was not found.");

			if (sd != null && sd.getStatus() == ServiceDescription.Status.RUNNING) {
				System.out.println("Service '" + name + "' started.");
				return;
			}
			try {
				Thread.sleep(500l);
			} catch (InterruptedException ignored) {
			}
		}
		throw new IOException("Operation did not completed in time.");
	}
}
