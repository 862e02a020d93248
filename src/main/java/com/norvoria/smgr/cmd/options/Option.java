/*
 * Holds one KEY=VALUE service option and turns option text into objects. Option.of splits at the
 * first '=' and hands parenthesised LOGON and START values to their subclasses. Every other key
 * becomes a plain Option. The key and value fields are package-visible so that subclasses and
 * ServiceOptions can read and set them directly.
 */
package com.norvoria.smgr.cmd.options;

import java.util.Map;
import java.util.Objects;

/**
 * Basic option, for startup.
 * 
 * It can be any of them plus the basic VAR=VALUE type of option.
 */
public class Option implements Map.Entry<String,String> {
    String key;
    String value;

    Option() {

    }

    public Option(String key) {
        this.key = key;
    }

    public Option(String key, String value) {
        Objects.requireNonNull(key);
        this.key = key;
        this.value = value;
    }

    public boolean isStartOption(){
        return key!=null && key.startsWith(StartOption.PREFIX);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String setValue(String value) {
        String old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }

    /**
     * Example: "LOGON=(u,p,d)" gives a LogonOption built from "u,p,d", "START1=(prog,x)" gives a
     * StartOption, and "PATH=/bin" gives key "PATH" with value "/bin", untrimmed. Text with no '='
     * throws IllegalArgumentException.
     */
    public static Option of(String value){
        int delim = value.indexOf('=');
        if(delim==-1){
            throw new IllegalArgumentException(String.format("Unable to parse option '%s', wrong format.", value));
        }
        String key = value.substring(0,delim).trim();
        int begin = value.indexOf('(', delim+1);
        int end = value.lastIndexOf(')');
        if(begin != -1 && end != -1) {
            String val = value.substring(begin + 1, end);
            if(key.equals(LogonOption.PREFIX)){
                return new LogonOption(val);
            } else if(key.startsWith(StartOption.PREFIX)){
                return new StartOption(key, val);
            }
        }

        // This line is also reached when parentheses are present but the key is neither LOGON nor
        // START, so "X=(a)" keeps "(a)" as its value.
        return new Option(key, value.substring(delim+1));
    }
}
