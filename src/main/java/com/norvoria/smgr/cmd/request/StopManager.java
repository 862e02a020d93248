/*
 * Request that tells the service manager to stop itself; it has no body.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;

/**
 * Stops the service manager itself.
 */
public class StopManager extends RequestCommand {

    public StopManager() {
        super(CommandSet.Stop);
    }
}
