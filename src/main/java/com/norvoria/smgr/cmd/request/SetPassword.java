/*
 * Builds and reads the request that changes the server manager password. It carries the current
 * password, the new one, and an ASCII '1' or '0' saying whether protection is set, each in a fixed
 * field.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.Securable;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Command for changing and locking down password for server manager.
 */
public class SetPassword extends RequestCommand {

    /**
     * Current password.
     */
    byte[] szPassword;

    /**
     * New password.
     */
    byte[] szNewPassw;

    /**
     * '1' = encrypted password in data, not encrypted otherwise.
     */
    boolean cNewEncrypted;

    public SetPassword() {
        super(CommandSet.SetPassword);
    }

    private static final int PADDING = 6;
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // 17 + 17 + 1 + 15 + 6 gives 56 bytes after the header. toBytes covers the last 21 bytes,
        // 15 reserved plus 6 padding, in one skipBytes call.
        return super.getSize() + 17 + 17 + 1 + 15 + PADDING;
    }

    public byte[] getPassword() {
        return Securable.safeCopy(szPassword, 17);
    }

    public void setPassword(byte[] password) {
        this.szPassword = Securable.safeCopy(password, 17);
    }

    public byte[] getNewPassw() {
        return Securable.safeCopy(szNewPassw, 17);
    }

    public void setNewPassw(byte[] newPassw) {
        this.szNewPassw = Securable.safeCopy(newPassw, 17);
    }

    public boolean isProtectionSet() {
        return cNewEncrypted;
    }

    public void setProtection(boolean encrypt) {
        this.cNewEncrypted = encrypt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Securable.encodePassword(this.szPassword, 17, out);
        Securable.encodePassword(this.szNewPassw, 17, out);
        // The flag is the character '1' or '0', not the byte values 1 and 0 that GetServiceData
        // uses.
        out.put(this.isProtectionSet() ? (byte)'1' : (byte)'0');
        skipBytes(out,21);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromBytes(ByteBuffer data) {
        this.szPassword = Securable.decodePassword(data, 17);
        this.szNewPassw = Securable.decodePassword(data, 17);
        // Any byte other than '1', including the value 1, reads as false. After that the 15
        // reserved bytes are skipped, and the 6 padding bytes stay unread.
        this.cNewEncrypted = data.get() == (byte)'1';
        data.position(data.position() + 15);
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
        if(o instanceof SetPassword && super.equals(o)){
            SetPassword s = (SetPassword)o;
            // Both passwords are compared by content, together with the flag.
            return Objects.deepEquals(this.szNewPassw, s.szNewPassw) && Objects.deepEquals(this.szPassword, s.szPassword)
                    && this.cNewEncrypted == s.cNewEncrypted;
        } else {
            return super.equals(o);
        }
    }
}
