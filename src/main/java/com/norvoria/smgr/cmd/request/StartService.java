/*
 * Builds and parses the request to start a named service, carrying a password, login data, a
 * computer name and an optional start option. The fixed body is the name, password, login and
 * computer fields, 65 + 17 + 65 + 65 = 212 bytes. A 56-byte block of a 33-byte option field and 23
 * padding bytes follows only when the start option is not empty. getSize, toBytes and fromBytes
 * use the same rule.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.ServiceCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

public class StartService extends ServiceCommand implements Securable {

    private byte[] password;
    private String loginData;
    private String computer;
    private String startOption;

    public StartService() {
        super(CommandSet.StartService);
    }

    public StartService(ServiceName name) {
        super(CommandSet.StartService, name);
    }

    public StartService(ServiceName name, boolean password) {
        this(name);
    }

    @Override
    public byte[] getPassword() {
        return Securable.safeCopy(password, 17);
    }
    @Override
    public void setPassword(byte[] password) {
        // Input longer than 17 bytes is rejected before the copy is made.
        Command.checkMaxLength(password, 17);
        this.password = Securable.safeCopy(password, 17);
    }

    public String getLoginData() {
        return loginData;
    }

    public void setLoginData(String login) {
        // Login data and the computer name are capped at 64 characters, each for a 65-byte field.
        Command.checkMaxLength(login, 64);
        this.loginData = login;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        Command.checkMaxLength(computer, 64);
        this.computer = computer;
    }

    public String getStartOption() {
        return startOption;
    }

    public void setStartOption(String startOption) {
        Command.checkMaxLength(startOption, 32);
        this.startOption = startOption;
    }

    @Override
    public int getSize() {
        int len = super.getSize()
                + 65
                + 17
                + 65
                + 65;
        // A null or empty option adds nothing, so with a name only the body is 212 bytes and with
        // an option it is 268.
        if (startOption != null && !startOption.isEmpty()) {
            len += 33 + 23;
        }
        return len;
    }

    private static final int PADDING  = 6;

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        // If no password was set, the field written here is whatever Securable.encodePassword
        // writes for null.
        Securable.encodePassword(password, 17, out);
        Command.putString(out, loginData, 65);
        Command.putString(out, computer, 65);
        if (startOption != null && !startOption.isEmpty()) {
            putString(out, startOption, 33);
            skipBytes(out, 23);
        }
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        setName(Command.getString(data, 65));
        password = Securable.decodePassword(data, 17);
        loginData = Command.getString(data, 65);
        computer = Command.getString(data, 65);
        // The option block is read whenever any bytes remain, not only when a full 56 bytes are
        // there.
        if (data.hasRemaining()) {
            startOption = Command.getString(data, 33);
            // The trailing padding skip is clamped to the limit, so a body cut short after the
            // option field still parses.
            data.position(data.position() + Integer.min(23, data.limit() - data.position()));
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
       if (!(o instanceof StartService && super.equals(o))) {
           return super.equals(o);
       }
       StartService s = (StartService) o;

       return Objects.equals(computer, s.computer)
               && Objects.equals(loginData, s.loginData)
               && Objects.deepEquals(password, s.password)
               && Objects.equals(startOption, s.startOption)
               ;
    }
}
