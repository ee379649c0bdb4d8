/*
 * Fills JavaMail session Properties for either password or XOAUTH2 sign-in, and reads error text
 * to classify and explain sign-in failures. apply and applyOAuth write the same per-protocol keys
 * with opposite values, so whichever runs last on a Properties object decides which mechanisms are
 * allowed. mechanismRejected checks a whole exception cause chain, and isAuthFailure checks a
 * single message. explain uses isAuthFailure to turn an auth-looking message into a user-facing
 * sentence with a hint chosen from the provider name or the address domain.
 */
package ai.dorrivo.justworkemail;

import java.util.Locale;
import java.util.Properties;

public final class MailAuth {
    static final String XOAUTH2 = "XOAUTH2";
    static final String PASSWORD_MECHANISMS = "LOGIN PLAIN";
    static final String OFFICE365_SMTP = "LOGIN";
    // Mechanism name used to force the IMAP LOGIN exchange.
    static final String FORCE_IMAP_LOGIN = "IMAPLOGIN";

    /**
     * Each entry becomes a key root such as mail.imaps., so every setting in apply and applyOAuth
     * is written once for each of these four protocols.
     */
    private static final String[] PROTOCOLS = {"imap", "imaps", "smtp", "smtps"};

    private MailAuth() {}

    /** Password login: LOGIN/PLAIN only, optionally forcing the IMAP LOGIN exchange. */
    public static void apply(Properties props, boolean forceImapLogin) {
        for (String protocol : PROTOCOLS) {
            String key = "mail." + protocol + ".";
            props.put(key + "sasl.enable", "false");
            props.put(key + "sasl.mechanisms", PASSWORD_MECHANISMS);
            // Only the two IMAP variants get the forced mechanism. With forceImapLogin true,
            // mail.imap.auth.mechanisms becomes IMAPLOGIN while mail.smtp.auth.mechanisms stays
            // LOGIN PLAIN.
            props.put(key + "auth.mechanisms", protocol.startsWith("imap") && forceImapLogin ? FORCE_IMAP_LOGIN : PASSWORD_MECHANISMS);
            props.put(key + "auth.login.disable", "false");
            props.put(key + "auth.plain.disable", "false");
            props.put(key + "auth.ntlm.disable", "true");
            props.put(key + "auth.xoauth2.disable", "true");
            props.put(key + "auth.digest-md5.disable", "true");
            props.put(key + "auth.gssapi.disable", "true");
        }
        // Keep protocol and auth debug output off.
        props.put("mail.debug", "false");
        props.put("mail.debug.auth", "false");
    }

    /** SASL XOAUTH2 only. */
    public static void applyOAuth(Properties props) {
        for (String protocol : PROTOCOLS) {
            String key = "mail." + protocol + ".";
            // sasl.mechanisms is not written here, so a value put into the same Properties by an
            // earlier apply call remains.
            props.put(key + "sasl.enable", "false");
            props.put(key + "auth.mechanisms", XOAUTH2);
            props.put(key + "auth.xoauth2.disable", "false");
            props.put(key + "auth.login.disable", "true");
            props.put(key + "auth.plain.disable", "true");
            props.put(key + "auth.ntlm.disable", "true");
            props.put(key + "auth.digest-md5.disable", "true");
            props.put(key + "auth.gssapi.disable", "true");
        }
        props.put("mail.debug", "false");
        props.put("mail.debug.auth", "false");
    }

    /**
     * The host is trimmed and lower-cased before matching, so surrounding spaces and capitals do
     * not matter. The dot in the suffix test means a host that ends with the same letters without
     * a dot boundary does not match. Null returns false.
     */
    public static boolean office365(String host) {
        if (host == null) return false;
        String value = host.trim().toLowerCase(Locale.US);
        return value.equals("office365.com") || value.endsWith(".office365.com");
    }

    /**
     * A username is used only if it contains @ after trimming. A bare name without @ falls back to
     * the trimmed address, and a null address gives an empty string.
     */
    public static String mailboxUser(String username, String address) {
        if (username != null) {
            String trimmed = username.trim();
            if (trimmed.contains("@")) return trimmed;
        }
        return address == null ? "" : address.trim();
    }

    /**
     * Because it searches the joined messages of the whole cause chain, a rejection reported only
     * by a nested cause still counts. The text must contain not supported together with either
     * authenticate or mechanism, case-insensitively.
     */
    public static boolean mechanismRejected(Throwable t) {
        String text = messages(t).toLowerCase(Locale.US);
        return text.contains("not supported") && (text.contains("authenticate") || text.contains("mechanism"));
    }

    /**
     * Null is treated as empty and returns false. Every test is a lower-case substring match, so
     * 535 matches wherever those digits appear in the text.
     */
    public static boolean isAuthFailure(String text) {
        String value = text == null ? "" : text.toLowerCase(Locale.US);
        return value.contains("authenticate") || value.contains("authentication")
                || value.contains("invalid credentials") || value.contains("username and password")
                || value.contains("application-specific password") || value.contains("login failed")
                || value.contains("no login methods") || value.contains("basic auth")
                || value.contains("535");
    }

    /**
     * The SMTP-disabled message is checked first and returned unchanged. Its word Authenticated
     * contains authenticate, so without this early return isAuthFailure would classify it as a
     * sign-in failure and add a hint.
     */
    public static String explain(String provider, String address, String message) {
        String detail = message == null ? "" : message.trim();
        if (detail.contains("Authenticated SMTP is turned off")) return detail;
        // Errors that do not look like auth failures pass through as they are; a null or blank
        // message becomes Request failed.
        if (!isAuthFailure(detail)) return detail.isEmpty() ? "Request failed" : detail;
        String who = address == null || address.isEmpty() ? "This mailbox" : address;
        // Example: a null address with message 535 denied gives This mailbox could not sign in.
        // Open Accounts and sign in once for this mailbox. (535 denied)
        return who + " could not sign in. " + hint(provider, address) + (detail.isEmpty() ? "" : " (" + detail + ")");
    }

    /**
     * Groups are tried in a fixed order, and within each group the provider name is tested before
     * the address domain; the first group that matches wins, and the last line is the fallback.
     * Lower-casing here uses the default locale rather than Locale.US.
     */
    private static String hint(String provider, String address) {
        String who = address == null ? "" : address.toLowerCase();
        if ("gmail".equals(provider) || "google".equals(provider)
                || who.endsWith("@gmail.com") || who.endsWith("@googlemail.com")) {
            return "Open Accounts and choose Sign in with Google.";
        }
        if ("dorrivo".equals(provider) || "microsoft".equals(provider)
                || who.endsWith("@company.example") || who.endsWith("@outlook.com")
                || who.endsWith("@hotmail.com") || who.endsWith("@live.com")) {
            return "Open Accounts and choose Sign in with Microsoft.";
        }
        if ("tpg".equals(provider) || who.endsWith("@tpg.com.au")) {
            return "Save the TPG mailbox password in Accounts. If webmail works and JW Email does not, generate an app-specific password in The Messaging Company webmail (Settings, Accounts, App-Specific Passwords) and paste that. The username is the full address.";
        }
        return "Open Accounts and sign in once for this mailbox.";
    }

    /**
     * Follows getCause until it returns null, appending each non-null message followed by a space.
     * A null throwable gives an empty string.
     */
    private static String messages(Throwable t) {
        StringBuilder out = new StringBuilder();
        Throwable current = t;
        while (current != null) {
            if (current.getMessage() != null) out.append(current.getMessage()).append(' ');
            current = current.getCause();
        }
        return out.toString();
    }
}
