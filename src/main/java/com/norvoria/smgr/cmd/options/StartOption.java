/*
 * Parses and prints the START<index>=(program,arguments) option. The program is kept in key, the
 * arguments in value, and the number after START in index.
 */
package com.norvoria.smgr.cmd.options;

import java.util.Objects;

/**
 * START<index> option class.
 * In the service manager configuration it looks like START<index>=(progname,args).
 */
public class StartOption extends Option {
    int index;

    public static final String PREFIX = "START";

    public StartOption(final String key, final String value) {
        super();
        this.index = 0;
        Objects.requireNonNull(key);
        if(!key.startsWith(PREFIX)){
            throw new IllegalArgumentException("Invalid option, option must start with 'START' and index value.");
        }

        // Example: key "START2" with value "prog,-a" gives key "prog", value "-a" and index 2.
        // Without a comma, key and value stay null. A key of just "START" makes parseInt throw
        // NumberFormatException.
        int i = value.indexOf(',');
        if(i!=-1){
            this.key = value.substring(0, i);
            this.value = value.substring(i+1);
        }
        this.index = Integer.parseInt(key.substring(PREFIX.length()));
    }

    @Override
    public String toString() {
        //START<index>=(name, arguments)
        return PREFIX + index + "=(" + key + "," + value + ")";
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        if(index < 1){
            throw new IllegalArgumentException("Invalid value "+ index);
        }
        this.index = index;
    }
}
