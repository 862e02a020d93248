/*
 * Builds and reads the request that creates a new service from the existing service named in the
 * command, with a 17-byte password field.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.ServiceCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Creates new service base on an existing service.
 */
public class DuplicateService extends ServiceCommand implements Securable {

    private byte[] password;

    public DuplicateService(){
        super(CommandSet.DuplicateEntry);
    }

    public DuplicateService(ServiceName name){
        super(CommandSet.DuplicateEntry, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword(byte[] password) {
        this.password = Securable.safeCopy(password, 17);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPassword() {
        return Securable.safeCopy(password, 17);
    }

    private static final int PADDING = 5;
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // The body after the header holds a 65-byte name, one zero byte, a 4-byte zero int, a
        // 17-byte password and 5 padding bytes, 92 in all.
        return super.getSize() + 65 + 1 + 4 + 17 + PADDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        out.put((byte) 0);
        // The byte and the int are always written as zero. fromBytes reads them back and discards
        // them, which keeps the two layouts aligned.
        out.putInt(0);
        Securable.encodePassword(password, 17, out);
        skipBytes(out, PADDING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromBytes(ByteBuffer data) {
        // Reading starts at the name field rather than the header and stops before the 5 padding
        // bytes.
        setName(Command.getString(data, 65));
        data.get();
        data.getInt();
        password = Securable.decodePassword(data, 17);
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
    public boolean equals(Object o) {
        // Passwords are compared by content. hashCode uses only inherited fields, which stays
        // consistent with this stricter test.
        return o instanceof DuplicateService && super.equals(o)
                && Objects.deepEquals(((DuplicateService)o).password, this.password);
    }
}
