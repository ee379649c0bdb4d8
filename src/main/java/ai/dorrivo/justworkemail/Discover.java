/*
 * Turns a typed email address into mail server settings, trying fixed knowledge before the
 * network. discover normalizes the address and returns fixed OAuth settings for a short list of
 * Google and Microsoft domains. If a TextFetch is given, it then tries three autoconfig URLs in
 * order and a DNS-over-HTTPS MX query, and finally one hardcoded domain before throwing MISS.
 * Every network body passes through safeGet, so a failed fetch or an oversized reply reads as
 * empty text and falls through to the next source.
 */
package ai.dorrivo.justworkemail;

import java.util.Locale;

/**
 * JW Email mail-settings discovery. Known Google and Microsoft domains are signed in with OAuth;
 * other domains are looked up through Thunderbird autoconfig over HTTPS, then through MX records
 * (DNS over HTTPS), with a fixed entry for tpg.com.au as the last resort.
 */
public final class Discover {

    /**
     * Thrown as the IllegalArgumentException message when every source, including the hardcoded
     * domain, yields nothing.
     */
    public static final String MISS =
            "JW Email could not find mail settings for this address. Check the address and try again.";

    /**
     * Pluggable GET returning the body text; discover uses httpGet, and safeGet turns any
     * exception or null from an implementation into an empty string.
     */
    public interface TextFetch { String get(String url) throws Exception; }

    /** A headless discovery result. */
    public static final class Found {
        public final String address;
        /**
         * Only the three listed values are ever produced by this class; label and hint below
         * branch on the first two.
         */
        public final String provider;     // "google" | "microsoft" | "imap"
        public final String mode;         // "oauth" | "password"
        public final String host;
        public final int port;
        public final String smtpHost;
        public final int smtpPort;
        public final boolean smtpSecure;
        /**
         * Derived, not passed in: "Gmail", "Microsoft", or the address's domain for plain IMAP
         * accounts.
         */
        public final String label;
        public final String hint;

        /**
         * Package-private, so every Found comes from discover, oauthForDomain, fromAutoconfig or
         * fromMx; label and hint are computed here from the other arguments.
         */
        Found(String address, String provider, String mode,
              String host, int port, String smtpHost, int smtpPort, boolean smtpSecure) {
            this.address = address;
            this.provider = provider;
            this.mode = mode;
            this.host = host;
            this.port = port;
            this.smtpHost = smtpHost;
            this.smtpPort = smtpPort;
            this.smtpSecure = smtpSecure;
            this.label = "google".equals(provider) ? "Gmail"
                    : "microsoft".equals(provider) ? "Microsoft"
                    : Providers.domainOf(address);
            this.hint = hintFor(provider, host, smtpHost);
        }
    }

    /**
     * Picks sign-in guidance: fixed text for the two OAuth providers, otherwise password text,
     * with a longer app-specific-password note when either host belongs to one known messaging
     * host family.
     */
    private static String hintFor(String provider, String host, String smtpHost) {
        if ("google".equals(provider)) {
            return "Sign in with Google. This stays inside JW Email.";
        }
        if ("microsoft".equals(provider)) {
            return "Sign in with Microsoft. Send uses Microsoft Graph when the mailbox allows it.";
        }
        // Joins both hosts with nulls as empty so a match on either the IMAP or SMTP host triggers
        // the special hint; e.g. host null and smtpHost "smtp.themessagingco.com.au" still
        // matches.
        String blob = ((host == null) ? "" : host) + " " + ((smtpHost == null) ? "" : smtpHost);
        if (blob.contains("themessagingco.com.au")) {
            return "Sign in with the mailbox password. If webmail works and JW Email does not,"
                    + " use an app-specific password from The Messaging Company (Settings, Accounts, App-Specific Passwords).";
        }
        return "Sign in with the mailbox password. Use an app-specific password if the provider asks for one.";
    }

    private Discover() { }

    /** Real entry: known providers first, then autoconfig and MX over HTTPS, then hardcoded TPG. */
    public static Found discover(String emailInput) throws Exception {
        // Production path uses the built-in HTTPS fetcher; tests can call the overload below with
        // their own TextFetch or null.
        return discover(emailInput, Discover::httpGet);
    }

    /**
     * Sources are tried strictly in order and the first non-null Found wins, so a known OAuth
     * domain never touches the network and autoconfig beats MX.
     */
    public static Found discover(String emailInput, TextFetch fetch) throws Exception {
        String email = Providers.normalizeEmail(emailInput);
        // An input that normalizes to empty is rejected before any lookup, with a message distinct
        // from MISS.
        if (email.isEmpty()) throw new IllegalArgumentException("Enter an email address.");
        Found known = oauthForDomain(email);
        if (known != null) return known;

        String domain = Providers.domainOf(email);
        // A null fetcher skips both network steps entirely, leaving only the OAuth list and the
        // hardcoded domain.
        if (fetch != null) {
            for (String url : autoconfigUrls(domain)) {
                Found found = fromAutoconfig(safeGet(fetch, url), email);
                if (found != null) return found;
            }
            // Asks the public Google DNS JSON endpoint for MX records; the domain is appended to
            // the query unescaped.
            Found found = fromMx(mxHosts(safeGet(fetch, "https://dns.google/resolve?name="
                    + domain + "&type=MX")), email);
            if (found != null) return found;
        }
        // Last resort, reached when fetch is null or neither autoconfig nor MX produced settings
        // for this one domain.
        if ("tpg.com.au".equals(domain)) {
            return new Found(email, "imap", "password",
                    "imap.themessagingco.com.au", 993, "smtp.themessagingco.com.au", 465, true);
        }
        throw new IllegalArgumentException(MISS);
    }

    /** Domains we sign in to ourselves (Google or Microsoft OAuth). */
    static Found oauthForDomain(String email) {
        // Exact, case-sensitive domain comparison, so subdomains or other spellings fall through
        // to null.
        String d = Providers.domainOf(email);
        if ("gmail.com".equals(d) || "googlemail.com".equals(d)) {
            return new Found(email, "google", "oauth", "imap.gmail.com", 993, "smtp.gmail.com", 587, false);
        }
        if ("outlook.com".equals(d) || "hotmail.com".equals(d) || "live.com".equals(d)
                || "msn.com".equals(d) || "office365.com".equals(d) || "company.example".equals(d)) {
            return new Found(email, "microsoft", "oauth", "outlook.office365.com", 993,
                    "smtp.office365.com", 587, false);
        }
        return null;
    }

    // ── Thunderbird autoconfig ───────────────────────────────────────────────

    private static final java.util.regex.Pattern SERVER = java.util.regex.Pattern.compile(
            "<(incoming|outgoing)Server\\b([^>]*)>([\\s\\S]*?)</\\1Server>",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Pulls each "data" string value from the DNS JSON reply; mxHosts then reads the host from its
     * last word.
     */
    private static final java.util.regex.Pattern MX_DATA =
            java.util.regex.Pattern.compile("\"data\"\\s*:\\s*\"([^\"]+)\"");

    /** Parse a Thunderbird config-v1.1.xml: the IMAP incoming and SMTP outgoing server. */
    static Found fromAutoconfig(String xml, String email) {
        // Cheap substring check so replies with neither section, including the "" from safeGet,
        // skip the regex.
        if (xml == null || !xml.contains("incomingServer") || !xml.contains("outgoingServer")) return null;
        String incoming = null, outgoing = null;
        // Each match is one server block; a later IMAP or SMTP block overwrites an earlier one, so
        // the last of each kind wins, and blocks of other types such as POP3 are ignored.
        java.util.regex.Matcher m = SERVER.matcher(xml);
        while (m.find()) {
            String kind = m.group(1);
            String attrs = m.group(2) == null ? "" : m.group(2);
            String body = m.group(3);
            if ("incoming".equalsIgnoreCase(kind) && attrs.toLowerCase(Locale.US).contains("type=\"imap\"")) {
                incoming = body;
            }
            if ("outgoing".equalsIgnoreCase(kind) && attrs.toLowerCase(Locale.US).contains("type=\"smtp\"")) {
                outgoing = body;
            }
        }
        // Both an IMAP incoming and an SMTP outgoing server are required; one alone yields no
        // result.
        if (incoming == null || outgoing == null) return null;

        String host = Providers.normalizeImapHost(tag(incoming, "hostname"));
        String smtpHost = tag(outgoing, "hostname");
        int port = portOf(tag(incoming, "port"));
        int smtpPort = portOf(tag(outgoing, "port"));
        // A zero port from portOf means missing, non-numeric or out of range, so any bad value
        // rejects the whole config.
        if (!MailText.isHost(host) || !MailText.isHost(smtpHost) || port <= 0 || smtpPort <= 0) return null;

        // Port 465 forces implicit TLS even over a STARTTLS socketType: STARTTLS on 587 gives
        // false, STARTTLS on 465 gives true.
        boolean smtpSecure = socketSecure(tag(outgoing, "socketType"), smtpPort) || smtpPort == 465;
        return new Found(email, "imap", "password", host, port, smtpHost, smtpPort, smtpSecure);
    }

    /**
     * Keeps answer order and duplicates; e.g. data "10 mx1.example.net." gives "mx1.example.net"
     * (last space-separated word, trailing dot removed).
     */
    static java.util.List<String> mxHosts(String response) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (response == null) return out;
        java.util.regex.Matcher m = MX_DATA.matcher(response);
        while (m.find()) {
            String data = m.group(1).trim();
            int space = data.lastIndexOf(' ');
            String host = space >= 0 ? data.substring(space + 1) : data;
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (!host.isEmpty()) out.add(host);
        }
        return out;
    }

    // ── Mail settings ────────────────────────────────────────────────────────

    /** A provider family from MX hosts alone: Google, then Microsoft, then The Messaging Company. */
    static Found fromMx(java.util.List<String> mx, String email) {
        if (mx == null) return null;
        for (String h : mx) {
            String host = (h == null) ? "" : h.toLowerCase(Locale.US);
            if (host.endsWith("google.com") || host.endsWith("googlemail.com")) {
                return new Found(email, "google", "oauth", "imap.gmail.com", 993, "smtp.gmail.com", 587, false);
            }
        }
        for (String h : mx) {
            String host = (h == null) ? "" : h.toLowerCase(Locale.US);
            if (host.contains("outlook.com") || host.contains("office365.com")) {
                return new Found(email, "microsoft", "oauth", "outlook.office365.com", 993,
                        "smtp.office365.com", 587, false);
            }
        }
        for (String h : mx) {
            String host = (h == null) ? "" : h.toLowerCase(Locale.US);
            if (host.contains("themessagingco.com.au")) {
                return new Found(email, "imap", "password", "imap.themessagingco.com.au", 993,
                        "smtp.themessagingco.com.au", 465, true);
            }
        }
        return null;
    }

    /**
     * Order matters because discover stops at the first usable one: the central Thunderbird
     * database, then the domain's autoconfig subdomain, then its well-known path.
     */
    private static java.util.List<String> autoconfigUrls(String domain) {
        java.util.List<String> urls = new java.util.ArrayList<>();
        urls.add("https://autoconfig.thunderbird.net/v1.1/" + domain);
        urls.add("https://autoconfig." + domain + "/mail/config-v1.1.xml");
        urls.add("https://" + domain + "/.well-known/autoconfig/mail/config-v1.1.xml");
        return urls;
    }

    /**
     * Collapses every failure (exception, null, body over 65536 chars) to "", which each parser
     * treats as no data.
     */
    private static String safeGet(TextFetch fetch, String url) {
        try {
            String body = fetch.get(url);
            if (body != null && body.length() <= 65536) return body; // XML cap
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Returns the trimmed text of the first matching element, case-insensitive; an element with
     * nested tags or no match gives "".
     */
    private static String tag(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "<" + name + ">([^<]*)</" + name + ">",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * Accepts 1 to 65535; "993" gives 993, while "0", "70000", "" or null give 0, which callers
     * read as invalid.
     */
    private static int portOf(String s) {
        try {
            int port = Integer.parseInt(s);
            return (port > 0 && port <= 65535) ? port : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** socketType is authoritative; absence defaults by port (993/465 implicit TLS). */
    private static boolean socketSecure(String socketType, int port) {
        String ty = (socketType == null) ? "" : socketType.toUpperCase(Locale.US);
        if ("SSL".equals(ty)) return true;
        if ("STARTTLS".equals(ty)) return false;
        return port == 993 || port == 465;
    }

    /**
     * Refuses anything but https URLs, waits at most six seconds each to connect and read, and
     * returns "" for non-2xx status.
     */
    private static String httpGet(String url) throws Exception {
        if (url == null || !url.startsWith("https://")) return ""; // absolute HTTPS only
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept", "application/xml, application/json, text/xml, */*");
        try {
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return "";
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            int total = 0;
            while ((n = in.read(buffer)) >= 0) {
                total += n;
                // Over 64 KiB the whole reply is dropped rather than cut short, so a truncated XML
                // or JSON body is never parsed.
                if (total > 65536) return "";
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on every exit, including the early returns for bad status or size.
            conn.disconnect();
        }
    }
}
