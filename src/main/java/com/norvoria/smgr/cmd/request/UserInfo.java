/*
 * Builds and parses a request carrying a user name and a computer name. toBytes writes two 33-byte
 * fields and then skips 134 bytes, which equals the 64 + 70 that getSize adds, for a 200-byte
 * body. fromBytes reads the two fields back and then skips 64 bytes.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ServiceCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

public class UserInfo extends ServiceCommand {
    private String szUserName;
    private String szComputerName;

    public UserInfo() {
        super(CommandSet.UserInfo);
    }

    public String getUserName() {
        return szUserName;
    }

    public void setUserName(String name) {
        this.szUserName = name;
    }

    public String getComputerName() {
        return szComputerName;
    }

    public void setComputerName(String name) {
        this.szComputerName = name;
    }

    @Override
    public int getSize() {
        // 33 + 33 + 64 + 70 gives a 200-byte body over the superclass size.
        return super.getSize() + 33 + 33 + 64 + PADDING;
    }

    private static final int PADDING = 70;

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getUserName(), 33);
        Command.putString(out, getComputerName(), 33);
        // The 134 bytes skipped here make up the 64 + 70 counted by getSize.
        skipBytes(out, 134);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfo)) {
            return super.equals(o);
        }
        UserInfo m = (UserInfo) o;
         // Only the two names are compared; the superclass fields are not.
         return Objects.equals(m.szComputerName, szComputerName)
                 && Objects.equals(m.szUserName, szUserName);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        setUserName(Command.getString(data, 33));
        setComputerName(Command.getString(data, 33));
        // Only 64 of the 134 bytes written after the names are skipped here.
        skipBytes(data, 64);
    }
}
