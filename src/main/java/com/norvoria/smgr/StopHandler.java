/*
 * Stops a service and waits until it reports STOPPED, using CANCEL mode with --kill and CLOSE
 * otherwise. toRequest picks the mode and builds the request; handleResponse polls the service
 * list every 500 ms.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.StopService;
import com.norvoria.smgr.cmd.response.ServiceDescription;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class StopHandler extends AbstractCommandHandler {

    public StopHandler() {
        super("STOP",
                "Stop service",
                Option.builder("s")
                        .longOpt("service").hasArg()
                        .desc("Name of the service")
                        .argName("NAME").required()
                        .build(),
                Option.builder("k")
                        .longOpt("kill")
                        .desc("Whether the service habe to be stopped abnormally")
                        .build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        final String name = cmd.getOptionValue("service");
        // --kill takes no value; its presence alone selects CANCEL.
        IService.StopMode mode = (cmd.hasOption("kill")) ? IService.StopMode.CANCEL
                : IService.StopMode.CLOSE;

         System.out.println("Service '" + name + "' will be stopped in mode: '"+mode.name()+"' ...");

         return new StopService(new ServiceName(name), mode);
    }


    @Override
    public void handleResponse(RequestCommand req, ResponseCommand response)
            throws IOException {

        // The name comes from the request built in toRequest, so this handler keeps no state
        // between the two calls.
        ServiceName name = ((StopService) req).getName();
        // Uses the full timeout, because the request time is not subtracted here. For example,
        // TIMEOUT 10000 gives 20 polls of 500 ms. If the service never reaches STOPPED, the method
        // fails as START and DELETE do.
        int timeout = TIMEOUT/1000*2;
        ServiceDescription sd = null;
        for(;timeout != 0; timeout--) {
            // Each pass looks the service up in a new list() result. A missing service ends the
            // wait at once with an error rather than counting as stopped.
            sd = list().find( name);
            if( sd == null) throw new IOException("Service '"+name+"' was not found.");

            if( sd != null && sd.getStatus() == ServiceDescription.Status.STOPPED) {
                System.out.println("Service '"+name+"' ended.");
                return;
            }
            try {
                // An interrupt only cuts one sleep short; that pass still counts against the poll
                // budget.
                Thread.sleep(500l);
            } catch (InterruptedException ignored) {
            }
        }
        throw new IOException("Operation did not completed in time.");
     }

}
