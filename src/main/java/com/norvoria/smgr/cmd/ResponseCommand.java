package com.norvoria.smgr.cmd;

/**
 * A message the Service Manager answers a request with.
 */
public abstract class ResponseCommand extends Command {

    protected ResponseCommand(CommandSet command) {
        super(command);
    }
}
