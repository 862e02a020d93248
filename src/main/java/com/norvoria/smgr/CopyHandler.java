/*
 * Copies a service in two round trips: the first request duplicates the service named by --from,
 * and handleResponse then renames that duplicate to the --to name with a second call.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.DuplicateService;
import com.norvoria.smgr.cmd.request.RenameService;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class CopyHandler extends AbstractCommandHandler {

    /**
     * Written by toRequest and read by handleResponse, which therefore depends on toRequest
     * running first.
     */
    private String to;

    public CopyHandler() {
        super("COPY", "Copy service",
                Option.builder().longOpt("from").hasArg().desc("Name of the service").argName("OLD").required().build(),
                Option.builder().longOpt("to").hasArg().desc("New name of the service").argName("NEW").required()
                        .build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        String from = cmd.getOptionValue("from");
        to = cmd.getOptionValue("to");

        System.out.println("Copy '" + from + "' -> '" + to + "'");

        return new DuplicateService(new ServiceName(from));
    }

    @Override
    public void handleResponse(RequestCommand request, ResponseCommand response) throws IOException {
        // The duplicate's name is the response's string form; an error response to the rename
        // makes call throw IOException, so the success line is skipped.
        String name = response.toString();
        call(new RenameService(new ServiceName(name), to));

        System.out.println("Service '" + to + "' created.");
    }
}
