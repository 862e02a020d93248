/*
 * A single service entry parsed from a ';'-separated string: name, command, then an optional start
 * path, logon and options. Getters for command, start path, user name and options pass values
 * through a shared VariableSubstitutor with the entry's variables. The raw fields keep the text
 * that equals and getDefinitionString use. The password is held as bytes and cloned on the way in
 * and out. Run-time methods such as start, stop and isActive do nothing or return fixed values.
 */
package com.norvoria.smgr.definition;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.IServiceList;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.VariableSubstitutor;
import com.norvoria.smgr.cmd.options.LogonOption;
import com.norvoria.smgr.cmd.options.Option;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.util.Maxim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringTokenizer;

public class ServiceDefinition extends BaseService implements IService {

    /**
     * One substitutor, using SERVICE_PATTERN, is shared by all instances.
     */
    protected static final VariableSubstitutor SUBSTITUTOR = new VariableSubstitutor(VariableSubstitutor.SERVICE_PATTERN);
    public static final String OPTION_START1 = "START1";
    public static final String OPTION_START2 = "START2";
    public static final String OPTION_CONSOLE = "CONSOLE";
    public static final String OPTION_WIN_TITLE = "WINTITLE";
    public static final String OPTION_WORKGROUP = "WORKGROUP";

    protected String command;
    protected String startPath;
    protected String userName;
    protected String userDomain;
    protected byte[] userPassword;

    public ServiceDefinition(ServiceDefinition definition) {
        super(definition);
        this.command = definition.command;
        this.startPath = definition.startPath;
        this.userName = definition.userName;
        this.userDomain = definition.userDomain;
        // The password array is cloned, while options and variables are shared through the base
        // copy constructor.
        this.userPassword = definition.userPassword != null ? definition.userPassword.clone() : null;
    }

    public ServiceDefinition(String definition) {
        Objects.requireNonNull(definition);
        StringTokenizer st = new StringTokenizer(definition, ";");
        // StringTokenizer skips empty tokens, so "svc;;" counts as one token and is rejected.
        if (st.countTokens() < 2) {
            throw new IllegalArgumentException(String.format("Invalid entry definition '%s'.", definition));
        }
        String tmp;
        int counter = 0;
        final int NAME = 0;
        final int EXE = 1;
        while (st.hasMoreTokens()) {
            tmp = st.nextToken().trim();
            // Token 0 is the name and token 1 the command. Later tokens with '=' are options, and
            // those without are the start path.
            switch (counter) {
                case NAME:
                    // read the name
                    setName(new ServiceName(tmp.trim()));
                    break;
                case EXE:
                    // read the command
                    setCommand(tmp);
                    break;
                default:
                    if (tmp.indexOf('=') != -1) {
                        if (options == null) {
                            options = new ServiceOptions();
                        }
                        Option o1 = Option.of(tmp);
                        // A logon option is split into domain, user and password and is not kept
                        // in options. The cast relies on Option.of returning a LogonOption for
                        // this key.
                        if (o1.getKey().equals(LogonOption.PREFIX)) {
                            LogonOption logon = (LogonOption) o1;
                            setUserDomain(logon.getDomain());
                            setUserName(logon.getUser());
                            // The password from Maxim.deMaxim is stored as ISO-8859-1 bytes.
                            setUserPassword(Maxim.deMaxim(logon.getPassword()).getBytes(StandardCharsets.ISO_8859_1));
                        } else {
                            options.put(o1);
                        }
                    } else {
                        // A later token without '=' replaces an earlier start path.
                        setStartPath(tmp);
                    }
                    break;
            }
            counter++;
        }
    }

    @Override
    public String getCommand() {
        // Substitution runs on every call, and the field keeps the raw command.
        return SUBSTITUTOR.replace(command, variables);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String getStartPath() {
        return SUBSTITUTOR.replace(startPath, variables);
    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }

    @Override
    public String getUserName() {
        return SUBSTITUTOR.replace(userName, variables);
    }

    @Override
    public ServiceOptions getOptions() {
        ServiceOptions newOptions = new ServiceOptions(options);
        // Every option value in the returned copy is passed through the substitutor.
        newOptions.values().forEach(o -> o.setValue(SUBSTITUTOR.replace(o.getValue(), variables)));
        return newOptions;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getUserDomain() {
        // Unlike the user name, the domain is returned without substitution.
        return userDomain;
    }

    public void setUserDomain(String domain) {
        this.userDomain = domain;
    }

    @Override
    public byte[] getUserPassword() {
        // A clone is returned, so callers cannot change the stored bytes.
        return userPassword != null ? userPassword.clone() : null;
    }

    public void setUserPassword(byte[] userPassword) {
        this.userPassword = userPassword != null ? userPassword.clone() : null;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ServiceDefinition) {
            ServiceDefinition def = (ServiceDefinition) obj;
            // Null options on either side make entries unequal. After that, options, name,
            // autostart, delay, the raw command, start path, user name and password bytes are
            // compared, but the domain is not.
            if (def.options == null || options == null) {
                return false;
            }

            if (!def.options.equals(options)) {
                return false;
            }

            return def.name.equals(name)
                    && def.autostart == autostart
                    && def.autostartDelay == autostartDelay
                    && ServiceName.stringCompare(def.command, command)
                    && ServiceName.stringCompare(def.startPath, startPath)
                    && ServiceName.stringCompare(def.userName, userName)
                    && Arrays.equals(def.userPassword, userPassword);
        }
        return super.equals(obj);
    }

    @Override
    public ServiceDefinition duplicate() {
        ServiceDefinition def = new ServiceDefinition(this);
        def.setVariables(variables);
        // The copy keeps the phrase and is named "Copy of <name>".
        def.setName(new ServiceName(getName().getPhrase(), "Copy of " + getName().getName()));
        return def;
    }

    @Override
    public void start(String args) throws IOException {
        // not needed
    }

    @Override
    public boolean isActive() {
        // A plain definition always reports itself inactive, with no start time, title or members.
        return false;
    }

    @Override
    public LocalDateTime getStarted() {
        return null;
    }

    @Override
    public void stop(IService.StopMode mode) throws IOException {
        // not needed
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public IServiceList getServices() {
        return null;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public int getExitCode() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
        // not needed
    }

    @Override
    public String getDefinitionString() {
        // Builds name;command, then start path, logon and options only when present, all from raw
        // fields. A null command gives an empty command part.
        StringBuilder value = new StringBuilder(name.toString());

        value.append(';').append(Objects.toString(command, ""));
        if (startPath != null && !startPath.isEmpty()) {
            value.append(';').append(startPath);
        }

        if (userName != null && !userName.isEmpty()) {
            // The written logon carries only user and domain.
            LogonOption logon = new LogonOption();
            logon.setUser(userName);
            logon.setDomain(userDomain);
            value.append(';').append(logon.toString());
        }
        if (options != null && !options.isEmpty()) {
            value.append(';').append(options.toString());
        }
        return value.toString();
    }
}
