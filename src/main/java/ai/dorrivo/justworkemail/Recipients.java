package ai.dorrivo.justworkemail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a comma or semicolon separated recipient field. An entry is a bare address or
 * "Name <address>", the shape a cached sender has, so a reply can go straight to it.
 */
public final class Recipients {
    private Recipients() {}

    private static final Pattern NAMED = Pattern.compile("[^<>]*<([^<>]*)>");

    /** The entries that are not addresses, in field order. */
    public static List<String> invalid(String field) {
        return pick(field, false);
    }

    /** The entries that are addresses, in field order. */
    public static List<String> valid(String field) {
        return pick(field, true);
    }

    private static List<String> pick(String field, boolean wanted) {
        List<String> out = new ArrayList<>();
        if (field == null) return out;
        for (String part : field.split("[,;]")) {
            String entry = part.trim();
            if (entry.isEmpty()) continue;
            if (isAddress(entry) == wanted) out.add(entry);
        }
        return out;
    }

    private static boolean isAddress(String entry) {
        Matcher named = NAMED.matcher(entry);
        String address = named.matches() ? named.group(1) : entry;
        return !Providers.normalizeEmail(address).isEmpty();
    }
}
