/*
 * Builds and parses the request to stop a named service in a given mode, with an optional
 * password, login and computer name. The body is the 65-byte name, a 1-byte mode value, 15
 * reserved bytes, the 17-byte password, 65-byte login and computer fields and 7 padding bytes: 235
 * bytes, as getSize adds. fromBytes reads the same fields in the same order.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.ServiceCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Stops service (terminates or closes a service).
 */
public class StopService extends ServiceCommand implements Securable {
    /**
     * A command built with the no-argument constructor stops in CLOSE mode unless told otherwise.
     */
    private IService.StopMode stopMode = IService.StopMode.CLOSE;
    private byte[] password;
    private String login;
    private String computer;
    private static final int PADDING = 7;

    public StopService() {
        super(CommandSet.StopService);
    }

    public StopService(ServiceName name, IService.StopMode stopMode) {
        super(CommandSet.StopService, name);
        setStopMode(stopMode);
    }

    public IService.StopMode getStopMode() {
        return stopMode;
    }

    public void setStopMode(IService.StopMode stopMode) {
        // Null is accepted here, but toBytes then throws NullPointerException when it calls
        // getValue.
        this.stopMode = stopMode;
    }

    @Override
    public byte[] getPassword() {
        return Securable.safeCopy(password, 17);
    }

    @Override
    public void setPassword(byte[] password) {
        // Unlike in StartService, no length check is made before the copy.
        this.password = Securable.safeCopy(password, 17);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        // No length check is made here, while toBytes writes the value into a 65-byte field.
        this.login = login;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }

    @Override
    public int getSize() {
        return super.getSize()
                + 65
                + 1
                + 15
                + 17
                + 65
                + 65
                + PADDING;//align
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        Command.putString(out, getName().toString(), 65);
        out.put(stopMode.getValue());
        //skip 15 bytes
        out.position(out.position() + 15);
        Securable.encodePassword(password, 17, out);
        Command.putString(out, login, 65);
        Command.putString(out, computer, 65);
        skipBytes(out, PADDING);
    }

    @Override
    public void fromBytes(ByteBuffer in) {
        setName(Command.getString(in, 65));
        // The mode is taken from a single byte, the one toBytes writes from getValue.
        stopMode = IService.StopMode.valueOf(in.get());
        in.position(in.position() + 15);
        password = Securable.decodePassword(in, 17);
        login = Command.getString(in, 65);
        computer = Command.getString(in, 65);
        // The align bytes that toBytes leaves are skipped, never past the limit.
        in.position(in.position() + Integer.min(PADDING, in.remaining()));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StopService) {
            StopService s = (StopService)o;

            // The superclass fields are compared along with the mode, password, login and computer
            // name.
            return  super.equals(o)
                    && s.stopMode == stopMode
                    && Objects.equals(computer, s.computer)
                    && Objects.equals(login, s.login)
                    && Objects.deepEquals(password, s.password);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
