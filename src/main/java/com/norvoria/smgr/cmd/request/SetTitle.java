/*
 * Asks for the caption of the service process with a given id to be changed. The body is a 4-byte
 * process id, a 65-byte title field and 7 padding bytes, 76 bytes in all, matching what getSize
 * adds to the superclass size.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Sets the service caption for service process given as parameter.
 */
public class SetTitle extends RequestCommand {

    private int processId;
    private String title;

    public SetTitle() {
        super(CommandSet.SetTitle);
    }

    /**
     * This constructor stores the title without the 64-character check done in setNewName.
     */
    public SetTitle(int processId, String title) {
        super(CommandSet.SetTitle);
        this.processId = processId;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setNewName(String title) {
        // Longer titles are rejected here, before the field is set.
        Command.checkMaxLength(title, 64);
        this.title = title;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 + 65 + 7;
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        out.putInt(processId);
        Command.putString(out, title, 65);
        // The 7 padding bytes are skipped by moving the position, so whatever the buffer already
        // holds there stays as it is.
        out.position(out.position() + 7);
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        // Reading starts at the process id, so the buffer must already be past the superclass
        // header.
        processId = data.getInt();
        title = Command.getString(data, 65);
        data.position(data.position() + 7);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SetTitle && super.equals(o))) {
            return false;
        }
        SetTitle t = (SetTitle) o;
        return t.processId == processId &&
                Objects.equals(t.title, title);
    }
}
