/*
 * Builds and reads the request that renames a service. The inherited name selects the service,
 * newName holds the name it gets, and a 17-byte password follows. The layout matches MoveService
 * field for field.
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
 * Rename service command.
 * Keeps old name for the match plus new name for renaming.
 */
public class RenameService extends ServiceCommand implements Securable {

    private String newName;
    private byte[] password;

    public RenameService(){
        super(CommandSet.RenameEntry);
    }
    public RenameService(ServiceName oldName, String newName){
        super(CommandSet.RenameEntry, oldName);
        // Going through setNewName applies the 64 limit to names given here too.
        setNewName(newName);
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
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
        // 65 + 1 + 65 + 5 + 17 + 3 gives 156 bytes after the header, where the 5 is the zero byte
        // plus the zero int.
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
        // Reading begins at the name field rather than the header and leaves the 3 padding bytes
        // unread. Unlike MoveService, an empty new name stays an empty string.
        this.setName(Command.getString(data, 65));
        data.get();
        this.newName = Command.getString(data, 65);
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
        if(o instanceof RenameService && super.equals(o)){
            RenameService s = (RenameService)o;
            // Both the new name and the password bytes must match. hashCode uses only inherited
            // fields, so it stays consistent with this test.
            return Objects.equals(this.newName, s.newName) && Objects.deepEquals(password, s.password);
        } else {
            return false;
        }
    }
}
