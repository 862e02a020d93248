package com.norvoria.smgr.cmd.options;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Logon option class, handles the LOGON=(user,password,domain) option.
 */
public class LogonOption extends Option {
    public static final String PREFIX = "LOGON";

    String user;
    String domain;
    String password;

    public LogonOption() {
        super(PREFIX);
    }

    public LogonOption(String value) {
        this();
        Objects.requireNonNull(value);
        this.value = value;
        // Example: " admin , pw ,DOM" gives user "admin", password "pw" and domain "DOM".
        // String.split drops trailing empty parts, so "u,," yields only a user.
        String[] args = value.split(",");
        if (args != null && args.length != 0) {
            user = args[0];
            if(user != null){
                user = user.trim();
            }

            if (args.length > 1) {
                password = args[1];
                if(password != null){
                    password = password.trim();
                }
            }

            if (args.length > 2) {
                domain = args[2];
                if(domain != null) {
                    domain = domain.trim();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Null or empty parts are left out, but an empty password keeps its place when a domain
        // follows, as the parts are read by position. So user "u" and domain "d" with no password
        // print as LOGON=(u,,d).
        StringJoiner j = new StringJoiner(",", "LOGON=(", ")");
        if (user != null && !user.isEmpty()) {
            j.add(user);
        }
        if (password != null && !password.isEmpty()) {
            j.add(password);
        } else if (domain != null && !domain.isEmpty()) {
            j.add("");
        }
        if (domain != null && !domain.isEmpty()) {
            j.add(domain);
        }
        return j.toString();
    }

    /**
     * The getters return "" instead of null for parts never set.
     */
    public String getUser() {
        return Objects.toString(user, "");
    }

    public String getDomain() {
        return Objects.toString(domain, "");
    }

    public String getPassword() {
        return Objects.toString(password, "");
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
