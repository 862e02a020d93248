/*
 * Builds the request for the service list. It uses CommandSet.GetProcessList and may append a
 * password after the header.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.Securable;

import java.nio.ByteBuffer;

/**
 * Command that asks for the service list.
 */
public class GetServiceList extends RequestCommand implements  Securable {

    private final boolean usePassword;
    private byte[] password;

    public GetServiceList(){
        super(CommandSet.GetProcessList);
        this.usePassword = false;
    }

    public GetServiceList(boolean usePassword) {
        super(CommandSet.GetProcessList);
        this.usePassword = usePassword;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // Adds 17 only when the password flag was chosen at construction, which is the only case
        // in which toBytes writes the stored array.
        return super.getSize() + (usePassword ? 17 : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer data) {
        super.toBytes(data);
        if(usePassword) {
            // The stored array is written as is, so its length must be 17 to match getSize.
            // setPassword must run first, because put(null) throws NullPointerException.
            data.put(password);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword(byte[] password) {
        Command.checkMaxLength(password,17);
        this.password = Securable.safeCopy(password, 17);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPassword() {
        // Returns the stored array itself, so changes made by the caller alter what toBytes
        // writes.
        return password;
    }
}
