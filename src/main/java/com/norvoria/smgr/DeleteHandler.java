/*
 * Deletes a service, then polls the service list until the name disappears, failing with
 * IOException if it is still listed when the polls run out.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.DeleteService;
import com.norvoria.smgr.cmd.response.ServiceDescription;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class DeleteHandler extends AbstractCommandHandler {

    public DeleteHandler() {
        super("DELETE", "Delete service definition", Option.builder().longOpt("service").hasArg()
                .desc("Name of the service").argName("NAME").required().build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        String name = cmd.getOptionValue("service");

        System.out.println("Service '" + name + "' will be deleted ... ");

        return new DeleteService(new ServiceName(name));
    }

    @Override
    public void handleResponse(RequestCommand req, ResponseCommand response) throws IOException {

        ServiceName name = ((DeleteService) req).getName();

        // The poll count is twice the whole seconds of TIMEOUT, with a 500 ms pause after each
        // poll, so the default 8000 ms gives 16 polls over about 8 seconds; below 1000 ms the
        // count is 0 and the loop never runs.
        int timeout = TIMEOUT / 1000 * 2;
        ServiceDescription sd = null;
        while (timeout != 0) {
            // Each pass fetches a fresh list through call, so server errors surface here as
            // IOException; a null result is taken to mean the service is gone.
            sd = list().find(name);
            if (sd == null) {
                System.out.println("Service '" + name + "' deleted.");
                return;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Nothing to do
            }
            --timeout;
        }

        throw new IOException("Operation did not completed in time.");
    }
}
