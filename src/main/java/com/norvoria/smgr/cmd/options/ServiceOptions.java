/*
 * Keeps a service's options keyed by option key, in insertion order, and converts them to and from
 * two text forms. One form is a delimiter-separated list of KEY=VALUE items parsed through
 * Option.of. The other is a byte block of NUL-separated keys and values that alternate. toString
 * joins the stored options with ';' in map order, and equals and hashCode both work on that joined
 * text.
 */
package com.norvoria.smgr.cmd.options;

import com.norvoria.smgr.ServiceName;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * It is a registry of options collected or supplied for a service.
 */
public class ServiceOptions {
    private Map<String,Option> values;

    public ServiceOptions() {
        this.values = new LinkedHashMap<>();
    }

    /**
     * The copy shares the Option objects with its source, so a value changed through put(key,
     * value) on one registry is seen by the other.
     */
    public ServiceOptions(ServiceOptions copy){
        this.values = copy == null ? new LinkedHashMap<>() : new LinkedHashMap<>(copy.values);
    }

    /**
     * A missing key with a non-null default returns a new Option that is not stored; a missing key
     * with a null default returns null.
     */
    public Option getOrDefault(String key, String value){
        Option o = values.get(key);
        return o == null && value != null ? new Option(key, value) : o;
    }

    public Option get(String key) {
        return getOrDefault(key, null);
    }

    public Option remove(String key){
        return values.remove(key);
    }

    /**
     * An existing entry keeps its object, its subclass and its position, and only its value
     * changes. A new key is added at the end as a plain Option.
     */
    public void put(String key, String value){
        Objects.requireNonNull(key);
        if(values==null){
            values = new HashMap<>();
        }
        Option tmp = values.get(key);
        if(tmp != null){
            tmp.setValue(value);
        } else {
            values.put(key, new Option(key,value));
        }
    }

    public void put(Option option){
        Objects.requireNonNull(option);
        if(values==null){
            values = new HashMap<>();
        }
        // Stores under option.key and replaces any entry with that key. For a StartOption that key
        // is the program name, so START1=(prog,x) is stored under "prog".
        values.put(option.key, option);
    }

    @Override
    public String toString() {
        if(values == null){
            return "";
        }

        return values.values().stream().map(o->o.toString()).collect(Collectors.joining(";"));
    }

    /**
     * Convert string to options.
     */
    public static ServiceOptions of(String value, char delimiter){
        // StringTokenizer drops empty items, so "A=1;;B=2" with ';' yields two options. Each
        // remaining item must contain '=' or Option.of throws.
        StringTokenizer st = new StringTokenizer(value, Character.toString(delimiter));
        ServiceOptions options = new ServiceOptions();
        while(st.hasMoreElements()){
            String o = (String) st.nextElement();
            options.put(Option.of(o));
        }

        return options;
    }

    public Collection<Option> values(){
        return values != null ? values.values() : Collections.emptyList();
    }

    /**
     * Returns true if there are no options defined.
     */
    public boolean isEmpty() {
        return values==null || values.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof ServiceOptions)){
            return super.equals(obj);
        }

        ServiceOptions o = (ServiceOptions)obj;
        if(o.isEmpty() && this.isEmpty()){
            return true;
        }

        if(o.values.size() != this.values.size()){
            return false;
        }

        return ServiceName.stringCompare(o.toString(), this.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the text that equals compares.
        return ServiceName.stringHash(toString());
    }

    /**
     * Convert bytes to service options.
     */
    public static ServiceOptions of(byte[] content){
        Objects.requireNonNull(content);

        // ISO-8859-1 maps each byte to one char, so a 0 byte becomes the NUL delimiter. Tokens
        // then alternate key and value, and a trailing key with no value is dropped. Empty fields
        // are not returned as tokens, so the pairing relies on every key and value being
        // non-empty.
        final String value = new String(content, StandardCharsets.ISO_8859_1);
        StringTokenizer st = new StringTokenizer(value, Character.toString((char)0));
        Option o1 = null;
        ServiceOptions options = new ServiceOptions();
        while(st.hasMoreElements()){
            if(o1 == null){
                o1 = new Option(st.nextToken());
            } else {
                o1.setValue(st.nextToken());
                options.put(o1);
                o1 = null;
            }
        }
        return options;
    }

    public int size() {
        return values.size();
    }
}
