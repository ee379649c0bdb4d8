package ai.dorrivo.justworkemail;

import java.util.List;

public final class SentFolders {
    private SentFolders() {}

    public static String choose(String provider, List<String> folders) {
        if (folders == null || folders.isEmpty()) return "";
        boolean gmail = "gmail".equals(provider);
        String[] candidates = gmail
                ? new String[]{"[Gmail]/Sent Mail", "[Google Mail]/Sent Mail", "Sent"}
                : new String[]{"Sent Items", "Sent", "Sent Messages", "INBOX.Sent", "Sent Mail"};
        // Candidate order sets priority, not the server's folder order: "[Gmail]/Sent Mail" wins
        // over "Sent" when both exist. Matching is exact and case-sensitive.
        for (String candidate : candidates) {
            for (String folder : folders) {
                if (candidate.equals(folder)) return candidate;
            }
        }
        return "";
    }
}
