/*
 * Builds and reads the request that moves a service one place up or down; the command code chosen
 * at construction sets the direction. Besides the service name it carries an optional new name and
 * a 17-byte password. These sit in fixed fields that toBytes writes and fromBytes reads in the
 * same order.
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
 * Moves service from position, either up or down.
 */
public class MoveService extends ServiceCommand implements Securable {

    private String newName;
    private byte[] password;

    /**
     * Use up or down versions instead.
     */
    public MoveService(boolean moveUp){
        super(moveUp ? CommandSet.MoveEntryUp : CommandSet.MoveEntryDown);
    }

    public MoveService(ServiceName name, boolean moveUp){
        super(moveUp ? CommandSet.MoveEntryUp : CommandSet.MoveEntryDown, name);
    }

    /**
     * MoveServiceUp and MoveServiceDown give constructors without arguments that fix the
     * direction.
     */
    public static class MoveServiceUp extends MoveService {
        public MoveServiceUp(){
            super(true);
        }
    }

    public static class MoveServiceDown extends MoveService {
        public MoveServiceDown(){
            super(false);
        }
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        // 64 is one less than the 65-byte field that toBytes writes the new name into.
        Command.checkMaxLength(newName, 64);
        this.newName = newName;
    }

    public byte[] getPassword() {
        return Securable.safeCopy(password, 17);
    }

    public void setPassword(byte[] password) {
        this.password = Securable.safeCopy(password, 17);
    }


    static final int PADDING = 3;
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // 65 + 1 + 65 + 5 + 17 + 3 gives 156 bytes after the header. The 5 covers the zero byte
        // and the zero int that follow the new name.
        return super.getSize() + 65 + 1 + 65 + 5 + 17 + PADDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        out.put((byte)0);
        Command.putString(out, this.newName, 65);
        out.put((byte)0);
        out.putInt(0);
        Securable.encodePassword(password, 17, out);
        skipBytes(out, PADDING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromBytes(ByteBuffer data) {
        this.setName(Command.getString(data, 65));
        data.get();
        this.newName = Command.getString(data, 65);
        // An empty new-name field becomes null, the same value a command has when setNewName was
        // never called.
        if(this.newName!=null && this.newName.isEmpty()){
            this.newName = null;
        }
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
        if(o instanceof MoveService && super.equals(o)){
            MoveService s = (MoveService)o;
            // New names are compared with null allowed, and passwords are compared by content.
            return Objects.equals(this.newName, s.newName) && Objects.deepEquals(password, s.password);
        } else {
            return false;
        }
    }
}
