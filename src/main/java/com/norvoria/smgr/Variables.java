/*
 * Holds named string values, keyed case-sensitively by exact name. The public constructor seeds
 * OWN with the absolute path of the working directory. resolve looks up '*NAME' references by
 * their upper-cased name, and toString writes every entry except OWN as 'VAR key;value' lines.
 */
package com.norvoria.smgr;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Variables {

    private static final char VAR_CATCHER = '*';
    private static final String OWN_FOLDER = "OWN";

    public static boolean isVariable(String value) {
        return value != null && !value.isEmpty() &&
                value.charAt(0) == VAR_CATCHER;
    }

    /**
     * Backed by an immutable empty map, so put on it throws UnsupportedOperationException.
     */
    public static final Variables EMPTY = new Variables(Collections.emptyMap());

    final Map<String, String> set;

    public Variables() {
        set = new HashMap<String, String>();
        set.put(OWN_FOLDER, new File(".").getAbsolutePath());
    }

    Variables(Map<String, String> vars) {
        set = vars;
    }

    public String resolve(String variable, String dftValue) {
        if( isVariable(variable)) {
            // '*home' and '*HOME' both look up key HOME, so entries stored under lower-case keys
            // are never found here. A missing key, or an argument without the leading '*', yields
            // dftValue.
            String value  = set.get(variable.substring(1).toUpperCase());
            return (value != null) ? value : dftValue;
        }
        return dftValue;
    }

    public String get(String key) {
        return set.get(key);
    }

    public String put(String key, String value) {
        return set.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        Set<Map.Entry<String,String>> s = set.entrySet();
        for(Map.Entry<String,String> e : s) {
            if( OWN_FOLDER.equals(e.getKey())) continue;
            out.append("VAR ").
                    append(e.getKey()).
                    append(';').
                    append(e.getValue()).
                    append(System.lineSeparator());
        }
        return out.toString();
    }

    public int size() {
        return set.size();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(set);
    }

    @Override
    public boolean equals(Object obj) {
        if( obj instanceof Variables ) {
            Variables vars = (Variables) obj;
            // Two instances built from null maps are equal; a null map never equals a non-null
            // one.
            if( vars.set == null || set == null ) {
                return vars.set == null && set == null;
            }
            // Equal sizes, plus each key of this map giving an equal value in the other, mean both
            // hold the same entries, OWN included.
            if( vars.set.size() != set.size()) {
                return false;
            }
            Iterator<Map.Entry<String,String>> iter = set.entrySet().iterator();
            while( iter.hasNext()) {
                Map.Entry<String,String> e = iter.next();
                String value1 = vars.get(e.getKey());
                String value2 = e.getValue();
                if( ! Objects.equals(value1,value2)) {
                    return false;
                }
            }
            return true;
        }
        // For any other type this is an identity check, so it returns false.
        return super.equals(obj);
    }
}
