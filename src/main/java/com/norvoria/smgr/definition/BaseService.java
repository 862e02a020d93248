/*
 * Shared state for service entries: name, autostart flag and delay, options and variables.
 * Subclasses supply duplicate and the run-time behaviour. The copy constructor, setters and
 * setData fill this state from another entry, single values or a ServiceDataBean. equals compares
 * it only against ServiceDefinition objects.
 */
package com.norvoria.smgr.definition;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.Variables;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.response.ServiceDataBean;

import java.util.Objects;

public abstract class BaseService implements IService {

    protected int autostartDelay;
    protected boolean autostart;
    protected ServiceName name;
    protected ServiceOptions options = new ServiceOptions();
    protected Variables variables;

    protected BaseService() {
        // Variables start as Variables.EMPTY, so the field is set even before setVariables is
        // called.
        this.variables = Variables.EMPTY;
    }
    
    protected BaseService(BaseService copy) {
        Objects.requireNonNull(copy);
        this.autostartDelay = copy.autostartDelay;
        this.autostart = copy.autostart;
        // The copy gets its own ServiceName, but options and variables are the same objects as in
        // the source, so a change to either object shows in both entries.
        this.name = copy.name != null ? new ServiceName(copy.name) : null;
        this.options = copy.options;
        this.variables = copy.variables;
    }

    @Override
    public ServiceName getName() {
        return name;
    }

    @Override
    public void setName(ServiceName name) {
        // A null name is rejected here, though setData can still assign one from the bean.
        Objects.requireNonNull(name);
        this.name = name;
    }

    @Override
    public int getAutostartDelay() {
        return autostartDelay;
    }

    public void setAutostartDelay(int autostartDelay) {
        this.autostartDelay = autostartDelay;
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    @Override
    public ServiceOptions getOptions() {
        return options;
    }
    
    public void setOptions(ServiceOptions options) {
        this.options = options;
    }

    @Override
    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    @Override
    public abstract BaseService duplicate();

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Name, autostart and delay are compared only when the other object is a
        // ServiceDefinition, and null options on either side make them unequal. Any other object
        // falls back to Object identity.
        if (obj instanceof ServiceDefinition) {
            BaseService def = (BaseService) obj;
            if (def.options == null || options == null) {
                return false;
            }

            return def.name.equals(name)
                    && def.autostart == autostart
                    && def.autostartDelay == autostartDelay;
        }
        return super.equals(obj);
    }

    @Override
    public void setData(ServiceDataBean data) {
        Objects.requireNonNull(data);
        name = data.getName();
        autostart = data.isStartup();
        autostartDelay = data.getStartupWait();
        // Name, autostart and delay are always overwritten, but options keep their current value
        // when the bean carries none.
        if (data.getOptions() != null) {
            options = data.getOptions();
        }
    }

    @Override
    public boolean isAutostart() {
        return this.autostart;
    }

    @Override
    public String toString() {
        return getName().toString();
    }
}
