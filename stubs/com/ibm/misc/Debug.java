/*
 * Stand-in for the platform's debug switch, the one outside class the validator names. It only
 * tells whether tracing is on for an option; the callers print their trace themselves.
 */
package com.ibm.misc;

public class Debug {

    /**
     * Returns an instance when java.security.debug names the option or "all" (comma or space
     * separated), and null otherwise.
     */
    public static Debug getInstance(String option) {
        String value = System.getProperty("java.security.debug");
        if (value != null) {
            for (String name : value.split("[,\\s]+")) {
                if (name.equalsIgnoreCase(option) || name.equalsIgnoreCase("all")) {
                    return new Debug();
                }
            }
        }
        return null;
    }
}
