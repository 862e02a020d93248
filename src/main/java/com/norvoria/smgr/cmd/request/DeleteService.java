/*
 * Builds and reads the request that deletes a service by name, with a 17-byte password field in
 * its body.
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
 * Delete a service command.
 */
public class DeleteService extends ServiceCommand implements Securable {

    private byte[] password;

    public DeleteService(){
        super(CommandSet.DeleteEntry);
    }

    public DeleteService(ServiceName name){
        super(CommandSet.DeleteEntry, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPassword() {
        return Securable.safeCopy(password, 17);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword(byte[] password) {
        this.password = Securable.safeCopy(password, 17);
    }


    private static final int PADDING = 5;
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // The body after the header holds a 65-byte name, two zero bytes, a 17-byte password and 5
        // padding bytes, 89 in all, in the order toBytes writes them.
        return super.getSize() + 65 + 2 + 17 + PADDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        out.put((byte)0);

        out.put((byte)0);
        Securable.encodePassword(password,17, out);

        skipBytes(out, PADDING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromBytes(ByteBuffer data) {
        // Reading starts at the name field, so the buffer must already be past the header. The
        // trailing padding is not consumed.
        setName(Command.getString(data,65));
        data.get();

        data.get();
        password = Securable.decodePassword(data, 17);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only inherited fields are hashed. equals adds the password test on top, so commands that
        // are equal still share a hash.
        return super.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeleteService && super.equals(o)
                && Objects.deepEquals(((DeleteService)o).password, this.password);
    }
}
