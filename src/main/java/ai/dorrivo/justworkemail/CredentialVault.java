/*
 * Keeps mail credentials and server overrides as JSON strings in encrypted shared preferences,
 * with one entry per account id. The same store also holds an index of user-added mailbox ids, the
 * OAuth client ids and one pending OAuth sign-in. The constructor opens the store, copies legacy
 * credentials onto canonical keys, then removes every key that usedKey rejects. Reads turn stored
 * text into Saved objects, through read and applySecret for presets or readAdded for added
 * mailboxes; write serializes a whole Saved back. all() lists an added mailbox only when its id is
 * in the index and its entry still parses.
 */
package ai.dorrivo.justworkemail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CredentialVault {
    /**
     * A mutable snapshot of one account: its preset plus the stored overrides and secrets. An
     * empty string or 0 means no override, and the getters below then fall back to the preset.
     */
    public static final class Saved {
        public final AccountPreset preset;
        public String password = "";
        public String host = "";
        public int port = 0;
        public String smtpHost = "";
        public int smtpPort = 0;
        public boolean smtpSecure = false;
        public String username = "";
        public String authMethod = "";
        public String accessToken = "";
        public String refreshToken = "";
        public long expiresAt = 0L;
        Saved(AccountPreset p) { preset = p; }
        /**
         * Counts as OAuth only with a refresh token, so an "oauth" entry holding just an access
         * token is not configured unless it also has a password.
         */
        public boolean oauth() { return "oauth".equals(authMethod) && refreshToken != null && !refreshToken.isEmpty(); }
        public boolean configured() { return oauth() || (password != null && !password.isEmpty()); }
        /**
         * Only non-empty, non-zero overrides that differ from the preset count, and names compare
         * case-insensitively. For example, port 993 with preset port 993 is not an edit, but 995
         * is; a username equal to the preset's address is not an edit either.
         */
        public boolean edited() {
            if (preset == null) return false;
            if (host != null && !host.isEmpty() && !host.equalsIgnoreCase(preset.host)) return true;
            if (port > 0 && port != preset.port) return true;
            if (username != null && !username.isEmpty() && !username.equalsIgnoreCase(preset.username)
                && !username.equalsIgnoreCase(preset.address)) return true;
            if (smtpHost != null && !smtpHost.isEmpty() && !smtpHost.equalsIgnoreCase(preset.smtpHost)) return true;
            return smtpPort > 0 && smtpPort != preset.smtpPort;
        }
        public String imapHost() {
            // A stored host wins only if MailText.isHost accepts it; for preset id "tpg", a stored
            // "imap.tpg.com.au" is replaced by the preset's own host.
            String h = MailText.isHost(host) ? host : preset.host;
            if ("tpg".equals(preset.id) && "imap.tpg.com.au".equalsIgnoreCase(h)) h = preset.host;
            return h;
        }
        public int imapPort() { return port > 0 ? port : preset.port; }
        public String smtpServer() { return MailText.isHost(smtpHost) ? smtpHost : preset.smtpHost; }
        public int smtpServerPort() { return smtpPort > 0 ? smtpPort : preset.smtpPort; }
        /**
         * Derived by MailAuth from the stored username and the preset address.
         */
        public String user() { return MailAuth.mailboxUser(username, preset.address); }
    }

    /**
     * Keys that are not account ids: a JSON array of added mailbox ids, and one JSON object for
     * the pending sign-in.
     */
    private static final String ADDED_INDEX = "accounts.added";
    private static final String OAUTH_PENDING = "oauth.pending";

    private final SharedPreferences p;

    /**
     * Throws if the master key or the store cannot be created. Migration runs before pruning so
     * that legacy values are already copied onto canonical keys when dropUnusedKeys removes the
     * keys usedKey rejects.
     */
    public CredentialVault(Context ctx) throws Exception {
        MasterKey key = new MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        p = EncryptedSharedPreferences.create(ctx, "jwe_secrets", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        migrateLegacyPasswordKeys();
        dropUnusedKeys();
    }

    /**
     * Keeps a preset as soon as any sign of use exists. For example, (false, false, 0, "", "")
     * gives false, while a message count of 3 or a non-empty last error gives true.
     */
    public static boolean keepPreset(boolean configured, boolean edited, int messageCount, String lastSync, String lastError) {
        if (configured || edited) return true;
        if (messageCount > 0) return true;
        if (lastSync != null && !lastSync.isEmpty()) return true;
        return lastError != null && !lastError.isEmpty();
    }

    /**
     * Any non-empty text that does not start with "{" counts as a plain password. JSON counts only
     * with a password alias or a refresh token, so {"host":"x"} gives false.
     */
    static boolean rawHasCredential(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String v = raw.trim();
        if (!v.startsWith("{")) return true;       // legacy plain password string
        try {
            JSONObject o = new JSONObject(v);
            if (!firstPassword(o).isEmpty()) return true;
            return !o.optString("refreshToken", "").isEmpty();
        } catch (Exception e) {
            return true;                           // brace-leading non-json: keep, never silently drop
        }
    }

    static String firstPassword(JSONObject o) {
        if (o == null) return "";
        // Aliases are tried in this order and the first non-empty one wins, so "password" beats
        // "smtpPassword" when both are set.
        for (String k : new String[]{
            "password", "pass", "imapPassword", "smtpPassword",
            "secret", "appPassword", "mailboxPassword"
        }) {
            String v = o.optString(k, "");
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    // Copies a legacy-path credential onto its canonical id. Never deletes anything, so an account
    // stays recoverable even if its new form is wrong; and re-running over already-migrated state is
    // a no-op, so a half-finished run cannot corrupt it.
    private void migrateLegacyPasswordKeys() {
        try {
            // The editor is created lazily so that a commit happens only when something was
            // copied.
            SharedPreferences.Editor e = null;
            for (AccountPreset a : AccountPreset.ALL) {
                // A canonical entry that already holds a credential is never overwritten by a
                // legacy one.
                if (rawHasCredential(p.getString(a.id, ""))) continue;
                // The first of these legacy keys that holds a credential wins; break stops the
                // search.
                for (String legacy : new String[]{
                    "password." + a.id, a.id + ".password", "pass." + a.id, "passwords." + a.id
                }) {
                    String v = p.getString(legacy, "");
                    if (!rawHasCredential(v)) continue;
                    if (e == null) e = p.edit();
                    e.putString(a.id, canonicalSecret(v));
                    break;
                }
            }
            // Legacy single blob keyed by account id: passwords = {"id":"secret", ...}
            String blob = p.getString("passwords", "");
            if (blob != null && blob.trim().startsWith("{")) try {
                JSONObject root = new JSONObject(blob);
                for (AccountPreset a : AccountPreset.ALL) {
                    // Nothing is committed yet, so this check sees the state from before the loop
                    // above. For an id filled from a legacy key that also appears in the blob, the
                    // blob's value is put last.
                    if (rawHasCredential(p.getString(a.id, ""))) continue;
                    if (!root.has(a.id)) continue;
                    Object value = root.get(a.id);
                    String raw = String.valueOf(value);
                    // String.valueOf turns a JSON null into "null", so such members are skipped
                    // like empty ones.
                    if (raw == null || raw.isEmpty() || "null".equals(raw)) continue;
                    if (e == null) e = p.edit();
                    // A nested object is stored as its JSON text; any other value is wrapped by
                    // canonicalSecret.
                    if (value instanceof JSONObject) e.putString(a.id, value.toString());
                    else e.putString(a.id, canonicalSecret(raw));
                }
            } catch (Exception unreadable) {
                // A blob that is not JSON copies nothing, and the copies above still commit.
            }
            // commit writes synchronously, so the copies are stored before dropUnusedKeys reads
            // getAll().
            if (e != null) e.commit();
        } catch (Exception ignored) {         // best-effort; never block startup
        }
    }

    /**
     * Text starting with "{" is returned trimmed and unchanged. Other text is wrapped untrimmed,
     * so "abc" becomes {"password":"abc","authMethod":"password"}.
     */
    private static String canonicalSecret(String v) throws Exception {
        String t = v == null ? "" : v.trim();
        if (t.startsWith("{")) return t;
        JSONObject o = new JSONObject();
        o.put("password", v);
        o.put("authMethod", "password");
        return o.toString();
    }

    // Keys this build still reads or writes. Everything else in the store is dead.
    static boolean usedKey(String key) {
        if (key == null) return false;
        if (key.equals(ADDED_INDEX) || key.equals(OAUTH_PENDING)) return true;
        if ("client.google".equals(key) || "client.microsoft".equals(key)) return true;
        if (AccountPreset.byId(key) != null) return true;
        // matches needs the whole key to fit: "a" plus exactly 12 lowercase hex digits, 13
        // characters in all, the same length addedIds checks.
        return key.matches("a[0-9a-f]{12}");      // Providers.addedId
    }

    // Nothing here is reachable for sign-in any more, so remove it rather than carry it forward.
    private void dropUnusedKeys() {
        try {
            SharedPreferences.Editor e = null;
            // Every key is checked, and all removals go into one editor that is committed once.
            for (String key : p.getAll().keySet()) {
                if (usedKey(key)) continue;
                if (e == null) e = p.edit();
                e.remove(key);
            }
            if (e != null) e.commit();
        } catch (Exception ignored) {
            // best-effort; an inaccessible prefs store must not block startup
        }
    }

    // True only for a mailbox the user added or configured themselves. Built-in presets the user
    // never filled in are dormant entries.
    public static boolean isUserAccount(Saved a) {
        if (a == null) return false;
        // A preset id that is not a built-in marks a user-added mailbox, which counts even without
        // a credential.
        if (AccountPreset.byId(a.preset.id) == null) return true;   // user-added mailbox
        return a.configured();
    }

    public List<Saved> all() {
        List<Saved> list = new ArrayList<>();
        // Built-in presets come first in AccountPreset.ALL order, then added mailboxes in index
        // order.
        for (AccountPreset a : AccountPreset.ALL) list.add(read(a));
        for (String id : addedIds()) {
            if (AccountPreset.byId(id) != null) continue; // never duplicate a preset
            Saved added = readAdded(id);
            // An indexed id whose entry is missing or unreadable is left out silently.
            if (added != null) list.add(added);
        }
        return list;
    }

    public Saved find(String id) {
        if (id == null || id.isEmpty()) return null;
        AccountPreset preset = AccountPreset.byId(id);
        // Ids that are not built-in presets are looked up as added mailboxes, which gives null if
        // no entry exists.
        return preset == null ? readAdded(id) : read(preset);
    }

    public Saved read(AccountPreset a) {
        Saved s = new Saved(a);
        // Without any stored value, applySecret leaves the Saved at its defaults, so the account
        // reads as unconfigured.
        String d = p.getString(a.id, "");
        if (d == null || d.isEmpty()) {
            // No canonical slot: fall back to a legacy slot holding a *real* credential, so a value
            // left in an old format never shows up as a signed-in account.
            d = legacyRaw(a.id);
        }
        applySecret(s, d);
        return s;
    }

    private String legacyRaw(String id) {
        // The same four legacy key patterns the migration copies from, tried in the same order.
        for (String legacy : new String[]{ "password." + id, id + ".password", "pass." + id, "passwords." + id }) {
            String v = p.getString(legacy, "");
            if (rawHasCredential(v)) return v;
        }
        return "";
    }

    static void applySecret(Saved s, String d) {
        if (s == null || d == null || d.isEmpty()) return;
        String value = d.trim();
        // The untrimmed original string becomes the password, keeping any surrounding spaces.
        if (!value.startsWith("{")) {          // legacy plain password string
            s.password = d;
            s.authMethod = "password";
            return;
        }
        try {                                  // JSON; `password` may be absent (OAuth-only)
            JSONObject o = new JSONObject(value);
            s.password = firstPassword(o);
            s.host = o.optString("host", "");
            s.port = o.optInt("port", 0);
            s.smtpHost = o.optString("smtpHost", "");
            s.smtpPort = o.optInt("smtpPort", 0);
            s.smtpSecure = o.optBoolean("smtpSecure", false);
            s.username = o.optString("username", "");
            s.authMethod = o.optString("authMethod", "");
            s.accessToken = o.optString("accessToken", "");
            s.refreshToken = o.optString("refreshToken", "");
            s.expiresAt = o.optLong("expiresAt", 0L);
            // An entry with a password but no authMethod is a password sign-in.
            if ((s.authMethod == null || s.authMethod.isEmpty()) && s.password != null && !s.password.isEmpty())
                s.authMethod = "password";
            // Entries that name the method "xoauth2" are read as "oauth".
            if ("xoauth2".equals(s.authMethod)) s.authMethod = "oauth";
        } catch (Exception e) {
            // Text that starts with "{" but does not parse is kept as a password, so "{abc" reads
            // as password "{abc".
            s.password = d;
            s.authMethod = "password";
        }
    }

    /**
     * Returns "" when no id is stored for the provider; the value is trimmed on read as well as on
     * write.
     */
    public String clientId(String provider) {
        String v = p.getString("client." + provider, "");
        return v == null ? "" : v.trim();
    }

    public void setClientId(String provider, String value) {
        // Only "google" and "microsoft" are accepted, and each value must pass its OAuthClient
        // check before it is stored trimmed.
        if (!"google".equals(provider) && !"microsoft".equals(provider)) {
            throw new IllegalArgumentException("Unknown provider");
        }
        if ("microsoft".equals(provider) && !OAuthClient.validGuid(value)) {
            throw new IllegalArgumentException(
                "Microsoft sign-in uses the Entra application ID. A name cannot be used.");
        }
        if ("google".equals(provider) && !OAuthClient.validGoogleClientId(value)) {
            throw new IllegalArgumentException(
                "Paste the Google client ID. It ends in .apps.googleusercontent.com. Do not paste a client secret.");
        }
        p.edit().putString("client." + provider, value.trim()).apply();
    }

    /**
     * Needs an existing account and a refresh token. It starts from find(id), so host and port
     * overrides survive. Clearing the password leaves oauth() alone to decide whether the account
     * is configured.
     */
    public void saveOAuth(String id, String access, String refresh, long expiresAt) throws Exception {
        Saved a = find(id);
        if (a == null) throw new IllegalArgumentException("Unknown account");
        if (refresh == null || refresh.isEmpty()) {
            throw new IllegalStateException("Sign-in did not return a refresh token. Try again and accept the mail permission.");
        }
        a.authMethod = "oauth";
        a.password = "";
        a.accessToken = access == null ? "" : access;
        a.refreshToken = refresh;
        a.expiresAt = expiresAt;
        write(a);
    }

    public Saved addMailbox(String provider, String address, String host, String port, String smtpHost, String smtpPort,
                            boolean smtpSecure, String password) throws Exception {
        // An address that is empty after normalization is rejected before the provider is checked.
        String email = Providers.normalizeEmail(address);
        if (email.isEmpty()) throw new IllegalArgumentException("Enter the email address.");
        boolean google = "google".equals(provider), microsoft = "microsoft".equals(provider), imap = "imap".equals(provider);
        if (!google && !microsoft && !imap) throw new IllegalArgumentException("Choose Gmail, Microsoft, or IMAP.");
        AccountPreset built = AccountPreset.byAddress(email);
        // An address owned by a built-in preset never creates an added mailbox. Only IMAP presets
        // take the password here, replacing any OAuth tokens; the preset is then read back.
        if (built != null) {
            Saved builtIn = read(built);
            if ("imap".equals(built.provider) && password != null && !password.isEmpty()) {
                builtIn.password = password; builtIn.authMethod = "password";
                builtIn.accessToken = ""; builtIn.refreshToken = ""; builtIn.expiresAt = 0L;
                write(builtIn);
            }
            return read(built);
        }
        // The id comes from the normalized address, so adding the same address again reaches the
        // same entry.
        String id = Providers.addedId(email);
        Saved existing = readAdded(id);
        if (existing != null && !imap) return existing; // re-select OAuth account without clearing grant

        String presetHost, presetSmtp, user = email;
        int presetPort, presetSmtpPort;
        boolean secure = false;
        if (google) {
            presetHost = "imap.gmail.com"; presetPort = 993; presetSmtp = "smtp.gmail.com"; presetSmtpPort = 587;
        } else if (microsoft) {
            presetHost = "outlook.office365.com"; presetPort = 993; presetSmtp = "smtp.office365.com"; presetSmtpPort = 587;
        } else {
            String domain = Providers.domainOf(email);
            boolean tpg = "tpg.com.au".equals(domain);
            presetHost = Providers.normalizeImapHost(host);
            // For a "tpg.com.au" address, missing or invalid hosts fall back to fixed hosts.
            if (!MailText.isHost(presetHost) && tpg) presetHost = "imap.themessagingco.com.au";
            presetSmtp = smtpHost == null ? "" : smtpHost.trim();
            if (!MailText.isHost(presetSmtp) && tpg) presetSmtp = "smtp.themessagingco.com.au";
            if (!MailText.isHost(presetHost) || !MailText.isHost(presetSmtp))
                throw new IllegalArgumentException("Enter the IMAP and SMTP hosts for this mailbox.");
            // Invalid or blank ports default to 993 for IMAP and 465 for SMTP.
            presetPort = MailText.isPort(port) ? Integer.parseInt(port) : 993;
            presetSmtpPort = MailText.isPort(smtpPort) ? Integer.parseInt(smtpPort) : 465;
            // SMTP port 465 forces a secure connection. For example, "587" with smtpSecure false
            // stays insecure, but a blank port becomes 465 and so secure.
            secure = smtpSecure || presetSmtpPort == 465;
            // A password may be left out only when the existing entry already holds one.
            if ((password == null || password.isEmpty()) && (existing == null || existing.password == null || existing.password.isEmpty()))
                throw new IllegalArgumentException("Enter the mailbox password once.");
        }
        // The limit counts index entries, so updating an existing mailbox is never blocked by it.
        if (existing == null && addedIds().size() >= 12)
            throw new IllegalArgumentException("JW Email already has 12 added mailboxes.");
        AccountPreset a = AccountPreset.added(id, email, provider, "", presetHost, presetPort, presetSmtp, presetSmtpPort);
        Saved s = new Saved(a);
        // A new IMAP password replaces all stored secrets; otherwise the existing secrets and
        // tokens are carried over.
        if (imap && password != null && !password.isEmpty()) {
            s.password = password; s.authMethod = "password";
        } else if (existing != null) {
            s.password = existing.password; s.authMethod = existing.authMethod;
            s.accessToken = existing.accessToken; s.refreshToken = existing.refreshToken; s.expiresAt = existing.expiresAt;
        }
        // The username is set to the address. Host overrides stay empty, so the effective servers
        // come from the preset built above.
        s.smtpSecure = secure; s.username = user;
        // The index is committed before the entry is written, and the result is read back through
        // find.
        rememberAdded(id);
        write(s);
        return find(id);
    }

    private Saved readAdded(String id) {
        // Gives null when the entry is missing, is not JSON or has no usable address.
        String d = p.getString(id, "");
        if (d == null || d.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(d);
            String email = Providers.normalizeEmail(o.optString("address", ""));
            if (email.isEmpty()) return null;
            String provider = o.optString("provider", "imap");
            // The preset* fields written by write come first, with the plain override fields and
            // then fixed defaults as fallbacks.
            String host = Providers.normalizeImapHost(o.optString("presetHost", ""));
            if (!MailText.isHost(host)) host = Providers.normalizeImapHost(o.optString("host", ""));
            // For example, with no presetPort but "port": 995 stored, the preset port becomes 995;
            // with neither, it becomes 993.
            int port = o.optInt("presetPort", o.optInt("port", 993));
            String smtp = o.optString("presetSmtpHost", "");
            if (!MailText.isHost(smtp)) smtp = o.optString("smtpHost", "");
            int smtpPort = o.optInt("presetSmtpPort", o.optInt("smtpPort", 465));
            Saved s = new Saved(AccountPreset.added(id, email, provider, o.optString("label", ""),
                host, port, smtp, smtpPort));
            s.password = firstPassword(o);
            // When smtpSecure was never stored, it defaults to true only for SMTP port 465.
            s.smtpSecure = o.optBoolean("smtpSecure", smtpPort == 465);
            s.username = o.optString("username", "");
            s.authMethod = o.optString("authMethod", "");
            s.accessToken = o.optString("accessToken", "");
            s.refreshToken = o.optString("refreshToken", "");
            s.expiresAt = o.optLong("expiresAt", 0L);
            if (s.authMethod.isEmpty() && s.password != null && !s.password.isEmpty()) s.authMethod = "password";
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> addedIds() {
        List<String> ids = new ArrayList<>();
        String raw = p.getString(ADDED_INDEX, "");
        // A missing index, or one that does not parse, gives an empty list.
        if (raw == null || raw.isEmpty()) return ids;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                String id = a.optString(i, "");
                // Only the prefix "a" and a length of 13 are checked here, not the hex digits.
                if (id.startsWith("a") && id.length() == 13) ids.add(id);
            }
        } catch (Exception ignore) {}
        return ids;
    }

    private void rememberAdded(String id) throws Exception {
        List<String> ids = addedIds();
        // An id already in the index is not added a second time.
        if (ids.contains(id)) return;
        JSONArray a = new JSONArray();
        for (String v : ids) a.put(v);
        a.put(id);
        // A synchronous write, so the index names this account before the call returns.
        p.edit().putString(ADDED_INDEX, a.toString()).commit();
    }

    public boolean remove(String id) {
        AccountPreset built = AccountPreset.byId(id);
        // A built-in preset is only cleared and stays listed, which is why false is returned.
        if (built != null) { clear(id); return false; }
        List<String> ids = addedIds();
        // The index update and the removal of the entry go into one synchronous commit.
        if (ids.remove(id)) {
            JSONArray a = new JSONArray();
            for (String v : ids) a.put(v);
            p.edit().putString(ADDED_INDEX, a.toString()).remove(id).commit();
        } else {
            // An id missing from the index still has any entry under it removed, and true is still
            // returned.
            p.edit().remove(id).commit();
        }
        return true;
    }

    public void clear(String id) {
        Saved s = find(id);
        // An id with no readable account just has its key removed.
        if (s == null) { p.edit().remove(id).apply(); return; }
        // Only secrets and the auth method are reset; host, port and username overrides stay in
        // place.
        s.password = "";
        s.accessToken = "";
        s.refreshToken = "";
        s.expiresAt = 0L;
        s.authMethod = "";
        try { write(s); }
        catch (Exception ignored) { p.edit().remove(id).apply(); }
    }

    // ---- One pending OAuth sign-in, tagged with the account it was requested for ----

    public void savePendingOAuth(String accountId, String clientId, String verifier, String state) throws Exception {
        // There is one slot, so each call replaces any earlier pending sign-in. Null arguments are
        // stored as "".
        JSONObject o = new JSONObject();
        o.put("accountId", accountId == null ? "" : accountId);
        o.put("clientId", clientId == null ? "" : clientId);
        o.put("verifier", verifier == null ? "" : verifier);
        o.put("state", state == null ? "" : state);
        p.edit().putString(OAUTH_PENDING, o.toString()).commit();
    }

    /**
     * Gives null when nothing is pending or the stored text does not parse.
     */
    public JSONObject pendingOAuth() {
        String raw = p.getString(OAUTH_PENDING, "");
        if (raw == null || raw.isEmpty()) return null;
        try { return new JSONObject(raw); }
        catch (Exception bad) { return null; }
    }

    public void clearPendingOAuth() { p.edit().remove(OAUTH_PENDING).commit(); }

    // A username without "@" is stored as empty, like an invalid host or port.
    public void update(String id, String password, boolean clear, String host, String port, String smtpHost,
                       String smtpPort, boolean smtpSecure, String username) throws Exception {
        // Only built-in presets can be updated here; ids of added mailboxes throw.
        AccountPreset a = AccountPreset.byId(id);
        if (a == null) throw new IllegalArgumentException("Unknown account");
        if (clear) {
            clear(id);
            return;
        }
        Saved s = read(a);
        // A new password replaces any OAuth tokens and switches the account to password sign-in.
        if (password != null && !password.isEmpty()) {
            s.password = password;
            s.authMethod = "password";
            s.accessToken = "";
            s.refreshToken = "";
            s.expiresAt = 0L;
        }
        // For an account with no credential and no new password, nothing is saved and the server
        // fields are ignored.
        if (!s.configured() && (password == null || password.isEmpty())) return;
        s.host = MailText.isHost(host) ? host : "";
        // Invalid ports become 0, so the getters fall back to the preset; for example, "abc"
        // leaves imapPort() returning the preset port.
        s.port = MailText.isPort(port) ? Integer.parseInt(port) : 0;
        s.smtpHost = MailText.isHost(smtpHost) ? smtpHost : "";
        s.smtpPort = MailText.isPort(smtpPort) ? Integer.parseInt(smtpPort) : 0;
        s.smtpSecure = smtpSecure;
        s.username = username != null && username.contains("@") ? username.trim() : "";
        write(s);
    }

    /**
     * Collects every non-empty password, access token and refresh token across all() in list
     * order, keeping duplicates.
     */
    public List<String> passwords() {
        List<String> v = new ArrayList<>();
        for (Saved a : all()) {
            if (a.password != null && !a.password.isEmpty()) v.add(a.password);
            if (a.accessToken != null && !a.accessToken.isEmpty()) v.add(a.accessToken);
            if (a.refreshToken != null && !a.refreshToken.isEmpty()) v.add(a.refreshToken);
        }
        return v;
    }

    private void write(Saved s) throws Exception {
        JSONObject o = new JSONObject();
        // The preset fields are written too, so that readAdded can rebuild an added mailbox's
        // preset from its entry alone.
        o.put("address", s.preset.address);
        o.put("provider", s.preset.provider);
        o.put("label", s.preset.label);
        o.put("presetHost", s.preset.host);
        o.put("presetPort", s.preset.port);
        o.put("presetSmtpHost", s.preset.smtpHost);
        o.put("presetSmtpPort", s.preset.smtpPort);
        o.put("password", s.password == null ? "" : s.password);
        o.put("host", s.host);
        o.put("port", s.port);
        o.put("smtpHost", s.smtpHost);
        o.put("smtpPort", s.smtpPort);
        o.put("smtpSecure", s.smtpSecure);
        o.put("username", s.username);
        o.put("authMethod", s.authMethod == null ? "" : s.authMethod);
        o.put("accessToken", s.accessToken == null ? "" : s.accessToken);
        o.put("refreshToken", s.refreshToken == null ? "" : s.refreshToken);
        o.put("expiresAt", s.expiresAt);
        // apply updates memory at once and writes to disk in the background, unlike the commits
        // used elsewhere in this class.
        p.edit().putString(s.preset.id, o.toString()).apply();
    }
}
