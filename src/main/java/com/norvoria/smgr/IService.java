package com.norvoria.smgr;

import com.norvoria.smgr.cmd.options.Option;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.response.ServiceDataBean;
import com.norvoria.smgr.cmd.response.ServiceDescription;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

/**
 * This interface describes generic communication with certain service.
 * 
 * This interface can be implemented also by group object directly.
 */

public interface IService {

    /** Type of stop-requests which will be handled by the {@link #stop(StopMode)} method. */
    public enum StopMode {
        /** Close request. */
        CLOSE((byte) 'C'),

        /** Shutdown request. */
        SHUTDOWN((byte) 'S'),

        /** Cancel request. */
        CANCEL((byte) 'A'),

        /** Restart request. */
        RESTART((byte) 'R');

        /**
         * A single ASCII byte that stands for this mode in the communication.
         */
        final private byte value;

        private StopMode(byte b) {
            this.value = b;
        }

        /**
         * Gets the character value which represents the stop command in the
         * communication.
         */
        public byte getValue() {
            return value;
        }

        /**
         * Return the {@link StopMode} corresponding to the value. The valid
         * values are listed above.
         */
        public static StopMode valueOf(byte value) {
            // Inverse of getValue. Only the four upper-case letters are accepted; anything else
            // throws IllegalArgumentException.
            switch (value) {
                case (byte) 'A':
                    return CANCEL;
                case (byte) 'C':
                    return CLOSE;
                case (byte) 'R':
                    return RESTART;
                case (byte) 'S':
                    return SHUTDOWN;
            }

            // A byte is formatted as unsigned hex, so (byte) -1 shows FF. Values below 0x10 are
            // padded with a space.
            throw new IllegalArgumentException(String.format("Invalid value 0x%2X for operation.", value));
        }
    }

    /** Starts the service by all required processing steps . */
    public void start(String arguments) throws IOException;

    /** Starts the service by all required processing steps . */
    public default void start() throws IOException {
        // Passes null as the argument string, so implementations of start(String) must accept
        // null.
        start(null);
    }

    /** Returns true if this service is active otherwise false. */
    public boolean isActive();

    /** Returns the process ID of the service; the default implementation returns 0. */
    public default int getProcessId() {
        return 0;
    }

    /**
     * If the service was activated this method returns the date and time when
     * the service was started.
     */
    public LocalDateTime getStarted();

    /** Stops the service. */
    public void stop(StopMode mode) throws IOException;

    /**
     * Creates and fills the service description object.
     */
    public default ServiceDescription toServiceDescription() {

        ServiceDescription sd = new ServiceDescription();
        sd.setName(getName());
        sd.setTitle(getTitle());

        // Process ID and start time are filled only for active services; stopped services keep the
        // ServiceDescription defaults.
        if (isActive()) {
            sd.setStatus(ServiceDescription.Status.RUNNING);
            sd.setProcessID(getProcessId());
            sd.setStartTime(getStarted());
        }
        else {
            sd.setStatus(ServiceDescription.Status.STOPPED);
        }

        ServiceOptions o = getOptions();
        if (o != null) {
            // Only the option keys are listed as start commands, in the order of values(); option
            // values are not included.
            sd.setStartCommands(o.values().stream().map(e -> e.getKey()).collect(Collectors.toList()));
        }

        return sd;
    }

    /**
     * Fill the details of service , which represent the static informations of
     * this service, into a new object.
     */
    public default ServiceDataBean toServiceDataBean() {
        // Copies static configuration only. Title, password and runtime state such as activity,
        // process ID and start time are not set here.
        ServiceDataBean data = new ServiceDataBean();
        data.setName(getName());
        data.setStartup(isAutostart());
        data.setStartupWait(getAutostartDelay());
        data.setAdditionalOptions(getOptions());
        data.setCommandLine(getCommand());
        data.setUser(getUserName());
        data.setDomain(getUserDomain());
        data.setStartupDirectory(getStartPath());

        return data;
    }

    /**
     * Returns the domain of the service user.
     */
    public abstract String getUserDomain();

    /**
     * Loads the service details and configuration into runtime object.
     * 
     * @param sd
     *            The service details.
     **/
    public abstract void setData(ServiceDataBean sd);

    /** Gets the service title. */
    public String getTitle();

    /** Sets the title of the service. */
    public void setTitle(String title);

    /** Gets the current service name. */
    public ServiceName getName();

    /** Sets the current service name. */
    public void setName(ServiceName name);

    /** Gets the directory where the service runs. */
    public default String getStartPath() {
        // Null means no start path is defined.
        return null;
    }

    /** Gets the command used for service start. */
    public default String getCommand() {
        // Null means no command is defined.
        return null;
    }

    /**
     * If the service is a group service this method returns a service group
     * object.
     **/
    public abstract IServiceList getServices();

    /** If true the service is a group. */
    public abstract boolean isGroup();

    /**
     * Returns the wait time used between startup and execution start. To know
     * which services has the auto-start function use the {@link #isAutostart()}
     * method.
     */
    public abstract int getAutostartDelay();

    /**
     * Returns the auto-start state. If the service is configured to start
     * automatically this method returns true otherwise false.
     */
    public abstract boolean isAutostart();

    /** Returns the result of an completed service. */
    public abstract int getExitCode();

    /** Gets the name of a user which launched the service. */
    public abstract String getUserName();

    /** Gets the user's password. */
    public abstract byte[] getUserPassword();

    /**
     * Returns the supplemental service options, may be null.
     */
    public abstract ServiceOptions getOptions();

    /**
     * Creates a copy of the object.
     */
    public abstract Object duplicate();

    /**
     * Sets the start environment variables.
     */
    public abstract void setVariables(Variables defVars);

    /** Gets the service definition string, used mainly for debug. */
    public String getDefinitionString();
}
