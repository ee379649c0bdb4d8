package ai.dorrivo.justworkemail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Address and host rules shared by discovery, the vault and the plugin. */
public final class Providers {
    private Providers() {}

    /** One '@', a local part without whitespace or <>(),;:" and a domain with a dot. */
    private static final String ADDRESS = "[^\\s@<>(),;:\"]+@[^\\s@<>(),;:\"]+\\.[^\\s@<>(),;:\"]+";

    /** Trimmed and lower case, or "" when it is not an address. */
    public static String normalizeEmail(String address) {
        String email = address == null ? "" : address.trim().toLowerCase(Locale.US);
        return email.matches(ADDRESS) ? email : "";
    }

    /** The lower-case domain after the last '@', or "" when there is none. */
    public static String domainOf(String address) {
        if (address == null) return "";
        int at = address.lastIndexOf('@');
        return at < 0 ? "" : address.substring(at + 1).trim().toLowerCase(Locale.US);
    }

    /** The id of the built-in preset whose address this is, else "" (never null). */
    public static String builtinId(String address) {
        String email = normalizeEmail(address);
        if (email.isEmpty()) return "";
        for (AccountPreset preset : AccountPreset.ALL) {
            if (email.equals(preset.address)) return preset.id;
        }
        return "";
    }

    /** "a" plus the first 12 hex digits of the address's SHA-256: the same id for the same address. */
    public static String addedId(String address) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizeEmail(address).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("a");
            for (int i = 0; i < 6; i++) id.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            return id.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** A bare host name: no imap(s):// scheme, path or trailing dot, in lower case. */
    public static String normalizeImapHost(String host) {
        String h = host == null ? "" : host.trim().toLowerCase(Locale.US);
        if (h.startsWith("imaps://")) h = h.substring("imaps://".length());
        else if (h.startsWith("imap://")) h = h.substring("imap://".length());
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }
}
