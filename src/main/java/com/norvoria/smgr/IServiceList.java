package com.norvoria.smgr;

import java.util.stream.Stream;

/**
 * This interface describes some basic functionality which will be implemented
 * by group service.
 */
public interface IServiceList extends Iterable<IService> {
    /**
     * Adds a new service definition to the group.
     */
    public void addDefinition(IService s);

    /**
     * Removes a service definition using service name.
     */
    public void removeDefinition(ServiceName sn);

    /** Returns a stream of this list. */
    public Stream<IService> stream();

    /** Finds service by the name. */
    public IService getByName(ServiceName name);
}
