package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;

/** Defines a class which executes the given command and returns a result. */
public interface IServiceCommander {

    /** Executes the command and processes the given data.. */
    public ResponseCommand processCommand(RequestCommand cmd);

}
