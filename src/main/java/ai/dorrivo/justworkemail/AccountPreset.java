package ai.dorrivo.justworkemail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * IMAP/SMTP server presets for quick account setup.
 *
 * username defaults to the email address.
 */
public final class AccountPreset {

  public final String id;
  public final String address;
  public final String host;
  public final int port;
  public final String smtpHost;
  public final int smtpPort;
  /** IMAP/SMTP login username — defaults to the email address. */
  public final String username;
  /** Inferred as "microsoft" | "google" | "imap" unless given explicitly. */
  public final String provider;
  public final String label;

  private AccountPreset(String id, String address,
                        String host, int port, String smtpHost, int smtpPort) {
    // Empty provider and label make both inferred from the id, so "tpg" gets provider "imap".
    this(id, address, host, port, smtpHost, smtpPort, "", "");
  }

  private AccountPreset(String id, String address,
                        String host, int port, String smtpHost, int smtpPort,
                        String provider, String label) {
    this.id = id;
    this.address = address;
    this.host = host;
    this.port = port;
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    // The login username always equals the address; no constructor or factory takes a separate
    // username.
    this.username = address;
    this.provider = (provider != null && !provider.isEmpty()) ? provider : inferProvider(id);
    this.label = (label != null && !label.isEmpty()) ? label : inferLabel(id, address);
  }

  public static AccountPreset added(String id, String address, String provider, String label,
                                    String host, int port, String smtpHost, int smtpPort) {
    return new AccountPreset(id, address, host, port, smtpHost, smtpPort, provider, label);
  }

  private static String inferProvider(String id) {
    if ("gmail".equals(id)) return "google";
    if ("dorrivo".equals(id)) return "microsoft";
    return "imap";
  }

  /** Falls back to the domain part of the address when the id is not a built-in one. */
  private static String inferLabel(String id, String address) {
    if ("gmail".equals(id)) return "Gmail";
    if ("dorrivo".equals(id)) return "work.example";
    if ("tpg".equals(id)) return "TPG";
    int at = address == null ? -1 : address.lastIndexOf('@');
    if (at >= 0) return address.substring(at + 1);
    return address;
  }

  public static final List<AccountPreset> ALL = Collections.unmodifiableList(Arrays.asList(
    new AccountPreset(
      "dorrivo",
      "alex@work.example",
      "outlook.office365.com", 993,
      "smtp.office365.com", 587
    ),
    new AccountPreset(
      "gmail",
      "sample.user@gmail.com",
      "imap.gmail.com", 993,
      "smtp.gmail.com", 587
    ),
    new AccountPreset(
      "tpg",
      "sample.user@tpg.com.au",
      "imap.themessagingco.com.au", 993,
      "smtp.themessagingco.com.au", 465
    )
  ));

  public static AccountPreset byId(String id) {
    // An unknown or null id finds no match and returns null. Ids in ALL are unique, so the first
    // match is the only one.
    for (AccountPreset p : ALL) if (p.id.equals(id)) return p;
    return null;
  }

  /**
   * Looks up a built-in preset for an email address, or
   * {@code null} when no preset applies.
   */
  public static AccountPreset byAddress(String email) {
    String id = Providers.builtinId(email);
    // An empty id means no built-in preset applies. A null id would throw here.
    if (id.isEmpty()) return null;
    return byId(id);
  }
}
