/*
 * Picks the junk or spam folder from a server's folder list. It returns the first name in a
 * provider-specific preference order that appears in the list with an exact, case-sensitive match,
 * or an empty string when nothing matches or the list is null or empty.
 */
package ai.dorrivo.justworkemail;

import java.util.List;

public final class JunkFolders {
    private JunkFolders() {}

    public static String choose(String provider, List<String> folders) {
        if (folders == null || folders.isEmpty()) return "";
        boolean gmail = "gmail".equals(provider);
        String[] candidates = gmail
                ? new String[]{"[Gmail]/Spam", "Spam", "Junk"}
                : new String[]{"Junk Email", "Junk", "Spam", "INBOX.Junk", "INBOX.Spam", "Deleted Junk"};
        for (String candidate : candidates) {
            for (String folder : folders) {
                if (candidate.equals(folder)) return candidate;
            }
        }
        return "";
    }
}
