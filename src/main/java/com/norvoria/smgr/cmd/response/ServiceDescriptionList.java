package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Response holding service descriptions. On the wire the records follow one another, and each
 * record after the first is preceded by a command header.
 */
public class ServiceDescriptionList extends ResponseCommand implements Iterable<ServiceDescription> {

    private List<ServiceDescription> list = new ArrayList<>();

    public ServiceDescriptionList() {
        super(CommandSet.ServiceList);
    }

    @Override
    public void toBytes(ByteBuffer data) {
        for (ServiceDescription sd : list) {
            sd.toBytes(data);
        }
    }

    @Override
    public int getSize() {
        // An empty or missing list still reports the fixed size 224, not zero.
        if (list == null || list.isEmpty()) {
            return 224;
        }
        AtomicInteger len = new AtomicInteger();
        list.stream().forEach(def -> len.set(len.get() + def.getSize()));
        return len.get();
    }

    @Override
    public void fromBytes(ByteBuffer in) {
        while (in.remaining() > 0) {
            // The displacement distance is counted from four bytes before this record's start.
            final int offset = in.position() - 4;
            ServiceDescription p = new ServiceDescription();
            p.fromBytes(in);
            if (in.hasRemaining() && getCommand() == CommandSet.ServiceList) {
                Command.DisplacementHeader dist = new Command.DisplacementHeader();
                dist.fromBytes(in);
                if (dist.length > 0) {
                    long start = (long) offset + dist.distance;
                    // This check runs in long, so offset plus distance cannot overflow an int. The
                    // whole block must fit before the limit. For example, with limit 100 and
                    // length 20, a start of 85 throws.
                    if (start < 0 || start > (long) in.limit() - dist.length) {
                        throw new BufferUnderflowException();
                    }
                    byte[] data = new byte[dist.length];
                    // After the block is read, decoding resumes at the end of the block, not at
                    // the end of the record.
                    in.position((int) start);
                    in.get(data);
                    List<String> cmds = new ArrayList<>();
                    int j = 0;
                    // The block is split at zero bytes. "A\0B\0" gives [A, B]. Adjacent zeros give
                    // empty strings, and bytes after the last zero are dropped.
                    for (int i = 0; i < dist.length; i++) {
                        if (data[i] == 0) {
                            cmds.add(new String(data, j, i - j, StandardCharsets.ISO_8859_1));
                            j = i + 1;
                        }
                    }
                    p.setStartCommands(cmds);
                } else {
                    in.position(in.position() + 12);
                }
            }
            list.add(p);
            // Four or fewer remaining bytes are never read as a header.
            if (in.remaining() <= 4) {
                continue;
            }
            Command.CommandHeader header = new Command.CommandHeader();
            header.fromBytes(in);

            // A header for another command ends the list. Its bytes have already been consumed.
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
        // Returns the first description with an equal name, or null if none matches. Every
        // description must have a non-null name.
        return stream().filter(sd -> sd.getName().equals(name)).findFirst().orElse(null);
    }

    public Stream<ServiceDescription> stream() {
        return list.stream();
    }
}
