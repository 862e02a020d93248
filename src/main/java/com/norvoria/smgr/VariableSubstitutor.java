package com.norvoria.smgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Substitutor ${NAME} or *VARIABLE
 */
public class VariableSubstitutor {

    /**
     * Lazy match, so "${A}${B}" yields two names, "A" and "B".
     */
    public static final  String DEPLOY_PATTERN    = "\\$\\{(.+?)\\}";
    /**
     * A '*' followed by an upper-case letter and at least one more of A-Z, 0-9 or '_'. For
     * example, "*OWN" gives "OWN", but "*A" does not match.
     */
    public static final  String SERVICE_PATTERN   = "\\*([A-Z]([A-Z0-9_]+))";
    final Pattern  pattern;

    public VariableSubstitutor(String variablePattern) {
        pattern = Pattern.compile(variablePattern);
    }

    public String getVariablePattern() {
        return pattern.pattern();
    }

    /**
     * Substitute variables of form ${name} or *VAR from variables list.
     * @param in Input string to parse for variables
     * @param variables Variables map to search for substitutions.
     * @return Input string with variables substituted.
     */
    public String replace(String in, Variables variables) {
        if( in == null || variables == null) return in;
        Matcher matcher = pattern.matcher(in);
        StringBuffer sb  = new StringBuffer();
        boolean replaced = false;
        while(matcher.find()) {
            String key = matcher.group(1);
            String value = variables.get(key);
            if( value != null) {
                // Windows paths are turned into '/' form, and the value is quoted, so a '$' in it
                // stays as written.
                value = value.replace('\\', '/');
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                replaced = true;
            }
        }
        // The result is scanned again until nothing more is replaced, so values may contain
        // variables. A value that refers back to itself must not occur. Unknown names stay as
        // written.
        if(replaced) {
            matcher.appendTail(sb);
            return replace(sb.toString(), variables);
        }
        return in;
    }

}
