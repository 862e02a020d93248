/*
 * Response that holds ServiceDescription records for the ServiceList command, written back to back
 * by toBytes and read back by fromBytes. getSize sums the record sizes so a caller can size the
 * buffer before toBytes. The other members iterate, search, count and change the one backing list.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Response holding service descriptions. On the wire the records follow one another, each
 * starting with its own command header; an empty list is that header alone.
 */
public class ServiceDescriptionList extends ResponseCommand implements Iterable<ServiceDescription> {

    private List<ServiceDescription> list = new ArrayList<>();

    public ServiceDescriptionList() {
        super(CommandSet.ServiceList);
    }

    @Override
    public void toBytes(ByteBuffer data) {
        // Only an empty list writes the base header; otherwise the first record's own bytes open
        // the output.
        if (list.isEmpty()) {
            super.toBytes(data);
        }
        for (ServiceDescription sd : list) {
            sd.toBytes(data);
        }
    }

    @Override
    public int getSize() {
        if (list == null || list.isEmpty()) {
            // An empty or null list reports the fixed size 224 instead of a sum of records.
            return 224;
        }
        AtomicInteger len = new AtomicInteger();
        // Adds each record's getSize, so records of 300 and 260 bytes give 560.
        list.stream().forEach(def -> len.set(len.get() + def.getSize()));
        return len.get();
    }

    @Override
    public void fromBytes(ByteBuffer in) {
        // The first record is read from the current position without a header read here; each
        // further record is read only after a header with the ServiceList code.
        while (in.remaining() > 0) {
            ServiceDescription p = new ServiceDescription();
            p.fromBytes(in);
            list.add(p);
            // With 4 bytes or fewer left no header is read, so such trailing bytes stay unread.
            if (in.remaining() <= 4) {
                break;
            }
            Command.CommandHeader header = new Command.CommandHeader();
            header.fromBytes(in);

            // Any other command code ends the list, and the header it came in has already been
            // taken from the buffer.
            if (header.getCommand() != CommandSet.ServiceList.getValue()) {
                break;
            }
        }
    }

    public void addService(ServiceDescription service) {
        list.add(service);
    }

    @Override
    public String toString() {
        return list.toString();
    }

    @Override
    public Iterator<ServiceDescription> iterator() {
        // The null check returns an empty iterator if the list is ever null.
        return list != null ? list.iterator() : Collections.emptyIterator();
    }

    public int size() {
        return list.size();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServiceDescriptionList && Objects.equals(list, ((ServiceDescriptionList) obj).list);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void clear() {
        list.clear();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public ServiceDescription find(ServiceName name) {
        // Returns the first record whose name equals the given one, or null when none does.
        return stream().filter(sd -> sd.getName().equals(name)).findFirst().orElse(null);
    }

    public Stream<ServiceDescription> stream() {
        return list.stream();
    }
}
