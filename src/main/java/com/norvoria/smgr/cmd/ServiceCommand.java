package com.norvoria.smgr.cmd;

import com.norvoria.smgr.ServiceName;

import java.util.Objects;

/**
 * A request about one service, which it names.
 */
public abstract class ServiceCommand extends RequestCommand {

    private ServiceName name;

    protected ServiceCommand(CommandSet command) {
        super(command);
    }

    protected ServiceCommand(CommandSet command, ServiceName name) {
        super(command);
        this.name = name;
    }

    protected ServiceCommand(CommandSet command, String name) {
        this(command, new ServiceName(name));
    }

    public ServiceName getName() {
        return name;
    }

    /**
     * Parses the name as the user's input is parsed, so a name read from the wire equals the one
     * that was sent.
     */
    public void setName(String name) {
        this.name = new ServiceName(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceCommand && super.equals(o) && Objects.equals(name, ((ServiceCommand) o).name);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + name;
    }
}
