package com.norvoria.smgr;

import java.util.Objects;

/**
 * Defines the service name which consists of an symbolic name which identifies
 * the service. The symbolic name has the option to bond an group name which
 * could be omitted.
 */
public class ServiceName implements Comparable<ServiceName> {

    /** Maximum length of the service name string. */
    static final int     MAX_NAME_LENGTH  = 64;
    public static final String    NAME_DELIMITER   = "\\S+";

    private String phrase;
    private final String name;

    public ServiceName(String name) {
        this(name, true);
    }

    /**
     * Initialize service name structure based on the given string. The name can
     * be parsed using resolve property.
     */
    public ServiceName(String name, boolean resolve) {
        Objects.requireNonNull(name);

        // Without resolving, the whole string, spaces included, becomes the name and the phrase
        // stays null.
        if (!resolve) {
            this.name = name;

            return;
        }

        // Splits at the first space. "GRP  svc" gives phrase "GRP" and name "svc", because leading
        // spaces of the name are removed. A string starting with a space gives an empty phrase.
        int idx = name.indexOf(' ');

        if (idx != -1) {
            phrase = name.substring(0, idx);
            this.name = name.substring(idx+1).replaceAll("^ +", "");
        }
        else
            this.name = name;
    }

    /**
     * Constructs a Service name object from the parts of service name.
     *
     * @param phrase
     *            The grouping phrase.
     * @param name
     *            The service symbolic name.
     */
    public ServiceName(String phrase, String name) {
        Objects.requireNonNull(name);

        this.phrase = phrase;
        this.name = name;
    }

    /**
     * Copy constructor to create a copy of a service name object.
     *
     * @param copy
     *            Service name which to be copied.
     * */
    public ServiceName(ServiceName copy) {
        Objects.requireNonNull(copy);

        this.phrase = copy.phrase;
        this.name = copy.name;
    }

    /** Returns the symbolic name without the grouping name. */
    public String getName() {
        return name;
    }

    /** Returns the grouping name. */
    public String getPhrase() {
        return phrase;
    }

    /** Performs a case-insensitive compare of the two strings. */
    public static boolean stringCompare(String str1, String str2) {
        // Null and empty count as equal, so a missing phrase matches an empty one.
        if ((str1 == null || str1.isEmpty()) && (str2 == null || str2.isEmpty()))
            return true;
        return str1 != null && str2 != null && str1.compareToIgnoreCase(str2) == 0;
    }

    /** Hashes the string as stringCompare compares it: case folded, and null like empty. */
    public static int stringHash(String str) {
        return str == null ? 0 : str.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
                .reduce(0, (h, c) -> 31 * h + c);
    }

    /**
     * Returns the service name as string including the phrase.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(MAX_NAME_LENGTH);

        if (phrase != null)
            sb.append(phrase).append(' ');

        sb.append(name);

        // Names are cut to 64 characters, so two long names can print the same. Parsing toString()
        // output may not reproduce the original object.
        if (sb.length() > MAX_NAME_LENGTH)
            return sb.substring(0, MAX_NAME_LENGTH);

        return sb.toString();
    }

    /** Performs a case-insensitive comparison of the service name object. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServiceName) {
            ServiceName other = (ServiceName) obj;

            return stringCompare(this.phrase, other.phrase) && stringCompare(this.name, other.name);
        }

        // Any other type, including null, compares unequal.
        return super.equals(obj);
    }

    /** Returns true if this instance belongs to no service. */
    public boolean isEmpty() {
        return name == null || name.isEmpty();
    }

    @Override
    public int hashCode() {
        return 31 * stringHash(phrase) + stringHash(name);
    }

    @Override
    public int compareTo(ServiceName other) {
        // Orders by phrase, a missing one first, then by name, both ignoring case. Returns 0
        // exactly when equals would return true.
        int order = String.CASE_INSENSITIVE_ORDER.compare(Objects.toString(phrase, ""), Objects.toString(other.phrase, ""));
        return order != 0 ? order : name.compareToIgnoreCase(other.name);
    }
}
