/*
 * Builds and reads the request for one service's data. It carries the service name, a flag saying
 * whether the password is encrypted, and a 17-byte password.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.ServiceCommand;

import java.nio.ByteBuffer;

/**
 * Get data for a service.
 */
public class GetServiceData extends ServiceCommand implements Securable {

    private boolean passwordEncrypted;
    private byte[] password;

    public GetServiceData(){
        super(CommandSet.GetServiceData);
    }

    public GetServiceData(String name){
        super(CommandSet.GetServiceData, name);
    }

    public GetServiceData(ServiceName name){
        super(CommandSet.GetServiceData, name);
    }

    public boolean isPasswordEncrypted() {
        return passwordEncrypted;
    }

    public void setPasswordEncrypted(boolean passwordEncrypted) {
        this.passwordEncrypted = passwordEncrypted;
    }


    private static final int PADDING = 5;
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // 65 + 1 + 4 + 17 + 5 gives 92 bytes after the header.
        return super.getSize() +
                65 +
                4 + 1 + //boolean byte followed by 4 skipped bytes
                17 + PADDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        out.put(passwordEncrypted ? (byte)1 : (byte)0);
        // Moves past 4 bytes without writing them, so they keep whatever the buffer already holds
        // there.
        out.position(out.position()+4);
        Securable.encodePassword(password, 17, out);
        skipBytes(out, PADDING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromBytes(ByteBuffer data) {
        setName(Command.getString(data, 65));
        // A body that ends after the name leaves the flag and password as they were. Otherwise the
        // flag is true only for the byte value 1, so a 2 reads as false.
        if(data.hasRemaining()){
            passwordEncrypted = data.get()==1;
            data.position(data.position()+4);
            password = Securable.decodePassword(data, 17);
        }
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
        // Compares the inherited fields and the flag but not the password, so two requests that
        // differ only in password are equal.
        return o instanceof GetServiceData && super.equals(o) && ((GetServiceData)o).passwordEncrypted==this.passwordEncrypted;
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
        Command.checkMaxLength(password, 17);
        this.password = Securable.safeCopy(password, 17);
    }

}
