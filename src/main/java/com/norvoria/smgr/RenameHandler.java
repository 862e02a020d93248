/*
 * Renames a service with a single request built from --from and --to, then prints the response and
 * a completion line.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.RenameService;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

class RenameHandler extends AbstractCommandHandler {

    public RenameHandler() {
        super("RENAME", "Rename service",
                Option.builder().longOpt("from").hasArg().desc("Name of the service").argName("OLD").required().build(),
                Option.builder().longOpt("to").hasArg().desc("New name of the service").argName("NEW").required()
                        .build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        String from = cmd.getOptionValue("from");
        String to = cmd.getOptionValue("to");

        System.out.println("Renaming '" + from + "' -> '" + to + "'");

        return new RenameService(new ServiceName(from), to);
    }

    @Override
    public void handleResponse(RequestCommand request, ResponseCommand response) throws IOException, ParseException {
        // The inherited handler prints the response's string form, or nothing when it is null; an
        // error response already made call throw IOException, so reaching 'Completed' means no
        // error came back.
        super.handleResponse(request, response);
        System.out.println("Completed");
    }
}
