package com.norvoria.smgr.cmd;

/**
 * A message sent from a client to the Service Manager.
 */
public abstract class RequestCommand extends Command {

    protected RequestCommand(CommandSet command) {
        super(command);
    }
}
