/*
 * Compiles the pattern on every call and uses find(), so a match may start anywhere in data; the
 * pattern must have at least one group.
 */
package com.raltero.vinedownload.UT;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Pulls a part out of a text
public class RegexExtractor {

    // Group 1 of the pattern's first match in data, or "" when it does not match
    public String extractGroup(String data, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(data);
        return matcher.find() ? matcher.group(1) : "";
    }
}
