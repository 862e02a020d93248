package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;

/**
 * Ask for the server info, currently only fill in for a message header.
 */
public class GetServerInfo extends RequestCommand {
    /**
     * Only the message header is sent; this command adds no body fields.
     */
    public GetServerInfo() {
        super(CommandSet.GetServerInfo);
    }
}
