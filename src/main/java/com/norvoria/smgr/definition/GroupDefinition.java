/*
 * A service group read from a "name;options" string, whose MIN and MAX options bound how many
 * members start and how many exist. setServiceDefinition must run before members can be made,
 * because addNewServices applies the stored constructor function to the stored member definition.
 * Each member takes the group's name plus a running number. start raises the active count to min,
 * while stop and isActive pass through to members. setData reloads the bounds and calls
 * refreshList, which trims inactive members or adds new ones up to max.
 */
package com.norvoria.smgr.definition;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.response.ServiceDataBean;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupDefinition extends BaseService implements IService {

    /**
     * Phrase that changeName gives to every member name.
     */
    public static final String GROUP_PHRASE = "\t";
    public static final String OPTION_MIN = "MIN";
    public static final String OPTION_MAX = "MAX";
    private int min = 0;
    private int max = 0;
    protected String definition;
    protected String title;
    protected ServiceDefinitionList services = new ServiceDefinitionList();
    /**
     * Builds one member from the definition string. It stays null until setServiceDefinition runs
     * or a group is copied.
     */
    protected Function<String, IService> constructor;
    
    /**
     * A group's copy takes its bounds and member definition, and gets as many new members as the
     * group has.
     */
    public GroupDefinition(BaseService copy) {
        super(copy);
        if (copy instanceof GroupDefinition) {
            GroupDefinition group = (GroupDefinition) copy;
            min = group.min;
            max = group.max;
            definition = group.definition;
            constructor = group.constructor;
            // Members are built anew from the definition and numbered 1 to the source's member
            // count, not copied from the source.
            addNewServices(1, group.services.size());
        }
    }

    public GroupDefinition(String definition) {
        Objects.requireNonNull(definition);
        // Text before the first ';' is the name, and the rest is parsed as ';'-separated options;
        // a string with no ';' is rejected.
        int idx = definition.indexOf(';');
        if (idx == -1) {
            throw new IllegalArgumentException(String.format("Missing definition name '%s'.", definition));
        }
        setName(new ServiceName(definition.substring(0, idx).trim()));
        options = ServiceOptions.of(definition.substring(idx + 1), ';');
        // A non-numeric MIN or MAX throws NumberFormatException.
        min = Integer.parseInt(options.getOrDefault(OPTION_MIN, "0").getValue());
        max = Integer.parseInt(options.getOrDefault(OPTION_MAX, "0").getValue());
        // Keeps max at least min, so MIN 2 with MAX 1 gives max 2.
        max = Integer.max(min, max);
    }

    public void setServiceDefinition(Function<String, IService> constructor, String definition) {
        this.definition = definition;
        this.constructor = constructor;
        // Creates members 1 through max at once.
        addNewServices(1, max);
    }

    void addNewServices(int lastId, int max) {
        // A max below 1 adds nothing. The bound is inclusive, so addNewServices(3, 5) makes
        // members 3, 4 and 5.
        if (max < 1) {
            return;
        }
        for (int i = lastId; i < max + 1; i++) {
            IService service = constructor.apply(definition);
            // The member's name from its definition gets the id appended, and its phrase is
            // replaced by GROUP_PHRASE.
            service.setName(changeName(service.getName(), i));
            service.setVariables(variables);
            services.add(service);
        }
    }

    protected int getServiceId(int idx) {
        // Captures the last run of digits in the member's name: "web12" gives 12, and a name
        // without digits gives 0.
        Pattern lastNumPattern = Pattern.compile("(\\d+)(?!.*\\d)");
        IService last = services.values().get(idx);
        Matcher m = lastNumPattern.matcher(last.getName().getName());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    void refreshList() {
        int lastId = 0;
        if (services.size() < max) {
            // With max 4 and members web1 and web2, lastId is 2 and web3 and web4 are added.
            lastId = services.isEmpty() ? 0 : getServiceId(services.size() - 1);
            addNewServices(lastId + 1, max);
        } else if (!services.isEmpty()) {
            // At or above max, only the active members are kept.
            ArrayList<IService> remaining = new ArrayList<>(services.size());
            for (IService s : services) {
                if (s.isActive()) {
                    remaining.add(s);
                }
            }
            services.clear();
            services.addAll(remaining);

            // The active members are kept, all of them when more are active than max allows.
            // Otherwise new members, numbered after the last active one, fill the list up to max.
            if (remaining.size() > max) {
                return;
            }
            lastId = services.isEmpty() ? 0 : getServiceId(services.size() - 1);
            // With max 3 and only web2 still active, lastId is 2 and the call adds ids 3 to
            // 2+3-1=4, which makes three members. If none are active, members 1 to max are made.
            addNewServices(lastId + 1, lastId + max - services.size());
        }
    }

    @Override
    public BaseService duplicate() {
        // The copy is renamed "Copy of <name>", as a single service's copy is.
        GroupDefinition group = new GroupDefinition(this);
        group.setName(new ServiceName(getName().getPhrase(), "Copy of " + getName().getName()));
        return group;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void start(String args) throws IOException {
        int current = (int) services.stream().filter(IService::isActive).count();
        if (current >= min) {
            return;
        }
        // Here current is below min, so i starts at current. With min 3 and one member active, the
        // first two inactive members in list order are started.
        int i = Integer.min(min, current);
        for (IService service : services) {
            if (i < min && !service.isActive()) {
                service.start(args);
                try {
                    // Each start is followed by a wait of that member's autostart delay before the
                    // next one.
                    Thread.sleep(service.getAutostartDelay());
                } catch (InterruptedException ignored) {
                }
                i++;
            }
        }
    }
    
    @Override
    public boolean isActive() {
        return services.stream().anyMatch(IService::isActive);
    }

    @Override
    public void stop(IService.StopMode mode) throws IOException {
        for (IService svc : services) {
            svc.stop(mode);
        }
    }

    @Override
    public ServiceDefinitionList getServices() {
        return services;
    }

    public String getServiceDefinition() {
        return definition;
    }

    @Override
    public LocalDateTime getStarted() {
        // Start time of the first active member in list order, or null when none is active.
        IService service = services.stream().filter(IService::isActive).findFirst().orElse(null);
        return service != null ? service.getStarted() : null;
    }

    @Override
    public String getTitle() {
        if (title != null) {
            return title;
        }
        // Without an explicit title, the name is followed by a count such as " (2/4) active".
        int active = (int) services.stream().filter(IService::isActive).count();
        StringBuilder sb = new StringBuilder(getName().toString());
        return sb.append(" (").append(active).append('/').append(max).append(") active").toString();
    }

    static ServiceName changeName(ServiceName in, int id) {
        String name = in.getName();
        // Keeps the input's name text but drops its phrase.
        return new ServiceName(GROUP_PHRASE, name + Integer.toString(id));
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public int getExitCode() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public byte[] getUserPassword() {
        return null;
    }

    @Override
    public String getUserDomain() {
        return null;
    }

    @Override
    public String getDefinitionString() {
        // Writes the name, then ';' and the options, so a group without options ends in ';'. This
        // is the form the String constructor parses.
        StringBuilder value = new StringBuilder(name.toString());

        value.append(';');
        if (options != null && !options.isEmpty()) {
            value.append(options.toString());
        }

        return value.toString();
    }

    @Override
    public void setData(ServiceDataBean data) {
        super.setData(data);
        // The bounds are recomputed from the options super.setData just loaded, and refreshList
        // then fits the members to the new max.
        min = Integer.parseInt(options.getOrDefault(OPTION_MIN, "0").getValue());
        max = Integer.parseInt(options.getOrDefault(OPTION_MAX, "0").getValue());
        max = Integer.max(min, max);
        refreshList();
    }

    void addService(IService service) {
        // Adds the member as given, without renaming it or setting variables.
        services.add(service);
    }
}
