/*
 * Keeps a local mail cache in step with each account's IMAP mailbox, and sends outgoing mail
 * through SMTP, Microsoft Graph or the Gmail API. Each mailbox action opens a store through
 * openImap, turns the cached folder label into a server folder with folderPath, finds the message
 * by its cached uid, and closes the folder and store in finally blocks. Sending first writes an
 * Outbox row, then delivers; on success that row is swapped for a local Sent row, and on failure
 * it keeps a redacted error that retryOutbox can resend. The account objects passed in are shared
 * state: refreshOAuth writes renewed tokens into them and into the vault.
 */
package ai.dorrivo.justworkemail;

import android.util.Base64;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges IMAP, SMTP and the provider send APIs with the {@link MailDatabase} cache on top of
 * JavaMail. Every IMAP connection is opened and closed within a single call. Send failures are
 * reported with a redacted message.
 */
public final class MailService {
  /** Largest message whose body is extracted during sync. Anything bigger is cached by metadata
   * and can be loaded whole, on demand, by {@link #loadFullBody}. */
  private static final int MAX_BODY = 1_500_000;

  /** How many of the newest messages one sync pulls from each folder. */
  private static final int FETCH_LIMIT = 40;

  /** The most the send paths accept for all attachments of one message together. */
  static final long MAX_ATTACHMENTS_BYTES = 25L * 1024 * 1024;

  /**
   * The cache: rows are upserted, read, moved and deleted here. The vault supplies the passwords
   * used for redaction and the OAuth client ids, and stores refreshed tokens.
   */
  private final MailDatabase database;
  private final CredentialVault vault;
  /**
   * May be null (the two-argument constructor passes null), in which case note records nothing.
   */
  private final ErrorLog errorLog;

  public MailService(MailDatabase database, CredentialVault vault) {
    this(database, vault, null);
  }

  public MailService(MailDatabase database, CredentialVault vault, ErrorLog errorLog) {
    this.database = database;
    this.vault = vault;
    this.errorLog = errorLog;
  }

  /**
   * Pulls the newest messages of INBOX, Sent and Junk into the cache. Only INBOX messages that
   * were not cached before are returned as new. A failure in Sent or Junk is logged and does not
   * fail the sync.
   */
  public List<MailDatabase.Row> sync(CredentialVault.Saved account) throws Exception {
    // Only the INBOX pull reports new rows; the Sent and Junk pulls pass tell=false and their
    // results are dropped.
    List<MailDatabase.Row> fresh = new ArrayList<>();
    Store store = openImap(account);
    try {
      fresh.addAll(pullFolder(store, account, "INBOX", "INBOX", true));
      // Accounts whose provider is google are keyed as "gmail" for the folder choosers, and any
      // other account by its preset id; moveToJunk and folderPath use the same rule.
      String provider =
          "google".equals(account.preset.provider) ? "gmail" : account.preset.id;
      // One folder listing serves both choosers. If listing fails, listNames gives an empty list,
      // and an empty choice below skips that folder.
      List<String> names = listNames(store);
      String sent = SentFolders.choose(provider, names);
      if (!sent.isEmpty()) {
        try {
          pullFolder(store, account, sent, "Sent", false);
        } catch (Exception error) {
          note(account, "Sent", error);
        }
      }
      String junk = JunkFolders.choose(provider, names);
      if (!junk.isEmpty()) {
        try {
          pullFolder(store, account, junk, "Junk", false);
        } catch (Exception error) {
          note(account, "Junk", error);
        }
      }
    } finally {
      // Runs even when the INBOX pull throws. That error reaches the caller, while Sent and Junk
      // errors only go to note.
      store.close();
    }
    return fresh;
  }

  /** Pushes a flag change for one message out to the mailbox on which it lives. */
  public void setFlag(CredentialVault.Saved account, MailDatabase.Row row, boolean on)
      throws Exception {
    Store store = openImap(account);
    try {
      // For Sent or Junk rows, folderPath lists the server folders again. It throws if the account
      // has no such folder.
      IMAPFolder folder = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      folder.open(Folder.READ_WRITE);
      try {
        // Null when the folder holds no message with the cached uid.
        Message message = folder.getMessageByUID(row.uid);
        if (message == null) throw new IllegalArgumentException("That message is no longer on the server");
        message.setFlag(Flags.Flag.FLAGGED, on);
      } finally {
        // No expunge on close. The flag change was already stored on the server by setFlag.
        folder.close(false);
      }
    } finally {
      store.close();
    }
  }

  /** Marks a received message read, in a session of its own. */
  public void markSeen(CredentialVault.Saved account, MailDatabase.Row row) throws Exception {
    Store store = openImap(account);
    try {
      IMAPFolder folder = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      folder.open(Folder.READ_WRITE);
      try {
        Message message = folder.getMessageByUID(row.uid);
        // Unlike setFlag, a message that is gone is skipped silently, so marking read does not
        // fail for it.
        if (message != null) message.setFlag(Flags.Flag.SEEN, true);
      } finally {
        folder.close(false);
      }
    } finally {
      store.close();
    }
  }

  /**
   * Files one message from its cached folder into the account's Junk folder, found by listing the
   * account's folders, and refiles the cached row under Junk with the uid Junk gave it.
   */
  public void moveToJunk(CredentialVault.Saved account, MailDatabase.Row row) throws Exception {
    String provider =
        "google".equals(account.preset.provider) ? "gmail" : account.preset.id;
    Store store = openImap(account);
    // Starts as the old uid, so the row keeps it whenever Junk's new uid cannot be learned.
    long junkUid = row.uid;
    try {
      String junk = JunkFolders.choose(provider, listNames(store));
      if (junk.isEmpty()) {
        // Fallback names when no Junk folder is found. resolveDest creates a missing "Junk"
        // folder, but it throws for a missing "[Gmail]/Spam" because that name starts with
        // "[Gmail]".
        junk = "google".equals(account.preset.provider) ? "[Gmail]/Spam" : "Junk";
      }
      IMAPFolder source = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      source.open(Folder.READ_WRITE);
      try {
        Message message = source.getMessageByUID(row.uid);
        if (message == null) {
          throw new IllegalArgumentException("That message is no longer on the server");
        }
        Folder destination = resolveDest(store, junk);
        // A server without UIDPLUS does not tell the new uid, and the row keeps the old one.
        AppendUID[] copied = ((IMAPStore) store).hasCapability("UIDPLUS")
            ? source.copyUIDMessages(new Message[] {message}, destination) : null;
        // Without UIDPLUS, copied is null and a plain copy is made. With UIDPLUS, copied[0] may
        // still be null, and then the old uid stays.
        if (copied == null) source.copyMessages(new Message[] {message}, destination);
        else if (copied[0] != null) junkUid = copied[0].uid;
        // The original is flagged deleted, and close(true) below expunges it, which completes the
        // move.
        message.setFlag(Flags.Flag.DELETED, true);
      } finally {
        source.close(true);
      }
    } finally {
      store.close();
    }
    // Reached only after the server move and store close succeed. If any step throws, the cached
    // row stays in its old folder.
    database.move(row.id, "Junk", junkUid);
  }

  /**
   * The server folder for a cached folder label. Sent and Junk are looked up on the account, and
   * an account without such a folder is refused; everything else is INBOX.
   */
  private String folderPath(Store store, CredentialVault.Saved account, String folder)
      throws Exception {
    String provider =
        "google".equals(account.preset.provider) ? "gmail" : account.preset.id;
    // Only the labels Sent and Junk are looked up. Every other label, Archive and Outbox included,
    // maps to INBOX.
    if ("Sent".equals(folder)) {
      String sent = SentFolders.choose(provider, listNames(store));
      if (sent.isEmpty()) throw new IllegalArgumentException("The Sent folder is not on this mailbox");
      return sent;
    }
    if ("Junk".equals(folder)) {
      String junk = JunkFolders.choose(provider, listNames(store));
      if (junk.isEmpty()) throw new IllegalArgumentException("The Junk folder is not on this mailbox");
      return junk;
    }
    return "INBOX";
  }

  /**
   * Caches the newest window of one folder. When {@code tell} is set, the rows that were not
   * cached before are returned.
   */
  private List<MailDatabase.Row> pullFolder(
      Store store, CredentialVault.Saved account, String path, String label, boolean tell)
      throws Exception {
    List<MailDatabase.Row> fresh = new ArrayList<>();
    IMAPFolder folder = (IMAPFolder) store.getFolder(path);
    // A folder that does not exist gives an empty result without being opened.
    if (!folder.exists()) return fresh;
    folder.open(Folder.READ_ONLY);
    try {
      int total = folder.getMessageCount();
      if (total <= 0) return fresh;
      // Message numbers are 1-based. With total 100, start is 61 and messages 61 to 100 (40 of
      // them) are fetched. With total 25, start is 1 and all 25 are fetched.
      int start = Math.max(1, total - (FETCH_LIMIT - 1));
      Message[] messages = folder.getMessages(start, total);
      // Envelope, flags, uid and content info are prefetched in one batch, so the header reads in
      // toRow do not need one server request per item. Body extraction still reads from the
      // server.
      FetchProfile profile = new FetchProfile();
      profile.add(FetchProfile.Item.ENVELOPE);
      profile.add(FetchProfile.Item.FLAGS);
      profile.add(UIDFolder.FetchProfileItem.UID);
      profile.add(FetchProfile.Item.CONTENT_INFO);
      folder.fetch(messages, profile);
      for (Message message : messages) {
        MailDatabase.Row row = toRow(account.preset.id, folder, message, label);
        // Checked before the upsert, because afterwards the id would always be present. Since the
        // id is account, folder and uid, a message is "new" only the first time that uid is cached
        // in that folder.
        boolean known = database.contains(row.id);
        database.upsert(row);
        if (tell && !known) fresh.add(row);
      }
    } finally {
      folder.close(false);
    }
    return fresh;
  }

  /** Lists a store's folder full names. A failure here yields an empty list instead of failing
   * the caller. */
  private static List<String> listNames(Store store) {
    List<String> names = new ArrayList<>();
    try {
      // The "*" pattern lists folders at every depth below the root. Full names are kept so the
      // choosers can match hierarchical names.
      Folder[] folders = store.getDefaultFolder().list("*");
      if (folders != null) for (Folder f : folders) names.add(f.getFullName());
    } catch (Exception ignored) {
      /* empty is answered plainly by each chooser */
    }
    return names;
  }

  /**
   * Sends with no attachments, cc or bcc.
   */
  public MailText.Draft sendNew(
      CredentialVault.Saved account, String to, String subject, String text) throws Exception {
    return sendNew(account, to, subject, text, null);
  }

  /** Sends a message and files a copy in Sent so it appears locally at once. */
  public MailText.Draft sendNew(
      CredentialVault.Saved account,
      String to,
      String subject,
      String text,
      List<OutAttachment> attachments)
      throws Exception {
    // Sends with no cc or bcc.
    return sendNew(account, to, null, null, subject, text, attachments);
  }

  public MailText.Draft sendNew(
      CredentialVault.Saved account,
      String to,
      String cc,
      String bcc,
      String subject,
      String text,
      List<OutAttachment> attachments)
      throws Exception {
    // Checked before the draft is queued, so an account without credentials leaves no Outbox row.
    if (!account.configured()) throw new IllegalArgumentException("That account has no credentials");
    // Recipients and subject are trimmed, the body is kept as typed, and null becomes empty.
    // Recipient and subject are validated later, in deliver, after queuing. So an empty "to" still
    // creates an Outbox row, which then carries the "Add a recipient address" error.
    MailText.Draft draft =
        new MailText.Draft(account.preset.address, to == null ? "" : to.trim(),
            subject == null ? "" : subject.trim(), text == null ? "" : text);
    draft.cc = cc == null ? "" : cc.trim();
    draft.bcc = bcc == null ? "" : bcc.trim();
    sendQueued(account, draft, attachments, null);
    return draft;
  }

  /**
   * Replies to or forwards a cached message from the account that received it, to the given
   * recipients with the given subject (or "Re: "/"Fwd: " and the original's); the typed text is
   * followed by the quoted or forwarded original. A draft whose sender is not that account is
   * refused.
   */
  public MailText.Draft sendReply(
      CredentialVault.Saved purported,
      String rowId,
      String to,
      String subject,
      String text, boolean forward)
      throws Exception {
    // Reply or forward with no cc, bcc or attachments.
    return sendReply(purported, rowId, to, null, null, subject, text, forward, null);
  }

  public MailText.Draft sendReply(
      CredentialVault.Saved purported,
      String rowId,
      String to,
      String subject,
      String text, boolean forward,
      List<OutAttachment> attachments)
      throws Exception {
    // Reply or forward with attachments but no cc or bcc.
    return sendReply(
        purported, rowId, to, null, null, subject, text, forward, attachments);
  }

  public MailText.Draft sendReply(
      CredentialVault.Saved purported,
      String rowId,
      String to,
      String cc,
      String bcc,
      String subject,
      String text, boolean forward,
      List<OutAttachment> attachments)
      throws Exception {
    // The original is found only in the cache, by row id. Nothing is fetched from the server.
    MailDatabase.Row original = database.get(rowId);
    if (original == null) throw new IllegalArgumentException("That message is not in the cache");
    // The sending account must be the one the original was cached under.
    if (!purported.preset.id.equals(original.accountId)) {
      throw new IllegalArgumentException("Reply is sent from the account that received the message");
    }
    if (!purported.configured()) throw new IllegalArgumentException("That account has no credentials");
    // A message whose body was not extracted (over MAX_BODY, or one that failed to decode) is
    // quoted from its snippet instead.
    MailText.Draft draft =
        MailText.reply(purported.preset.id, purported.preset.address, original.accountId, original.from,
            original.subject,
            original.body != null && !original.body.isEmpty() ? original.body : original.snippet,
            original.date, to, subject, text, forward);
    draft.cc = cc == null ? "" : cc.trim();
    draft.bcc = bcc == null ? "" : bcc.trim();
    // A second guard after MailText.reply chooses the sender. If that sender is not exactly this
    // account's address, the reply is refused before anything is queued.
    if (draft.from == null || !draft.from.equals(purported.preset.address)) {
      throw new IllegalStateException("Reply left the receiving account");
    }
    sendQueued(purported, draft, attachments, null);
    return draft;
  }

  /** Retries an already queued message after a failed send. */
  public MailText.Draft retryOutbox(CredentialVault.Saved account, String id) throws Exception {
    // Only a row still in the Outbox folder can be retried. A delivered message has already been
    // deleted from it.
    MailDatabase.Row row = database.get(id);
    if (row == null || !"Outbox".equals(row.folder)) {
      throw new IllegalArgumentException("That message is not in the Outbox");
    }
    if (!account.preset.id.equals(row.accountId)) {
      throw new IllegalArgumentException("That outbox message belongs to another mailbox");
    }
    // The draft is rebuilt from the stored row. Its sender is the account's current address, and
    // its recipients and subject are used without trimming.
    MailText.Draft draft =
        new MailText.Draft(account.preset.address, row.to, row.subject, row.body);
    draft.cc = row.cc == null ? "" : row.cc;
    draft.bcc = row.bcc == null ? "" : row.bcc;
    // Passing the row id makes sendQueued reuse this row instead of queuing a second one. The
    // attachment bytes come from the JSON saved at queue time.
    sendQueued(account, draft, decodeStoredAttachments(database.outboxAttachments(id)), row.id);
    return draft;
  }

  /**
   * Reverses storedAttachmentsJson. Null or empty input gives an empty list, and entries that are
   * not JSON objects are skipped.
   */
  static List<OutAttachment> decodeStoredAttachments(String json) {
    List<OutAttachment> out = new ArrayList<>();
    try {
      JSONArray items = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null) continue;
        // A missing key yields "". The OutAttachment constructor turns that into its default
        // filename or type, and an empty content string decodes to zero bytes. DEFAULT decoding
        // also accepts the NO_WRAP text written below.
        byte[] content = Base64.decode(item.optString("contentBase64"), Base64.DEFAULT);
        out.add(
            new OutAttachment(
                item.optString("filename"), item.optString("mimeType"), content));
      }
    } catch (Exception ignored) {
      /* unreadable stored JSON keeps whatever was decoded so far */
    }
    return out;
  }

  /**
   * Stores the full attachment bytes with the Outbox row, so a retry can rebuild the message after
   * the original list is gone.
   */
  private static String storedAttachmentsJson(List<OutAttachment> files) {
    JSONArray items = new JSONArray();
    if (files != null) for (OutAttachment file : files) {
      try {
        JSONObject item = new JSONObject();
        item.put("filename", file.filename);
        item.put("mimeType", file.mimeType);
        item.put(
            "contentBase64", Base64.encodeToString(file.content, Base64.NO_WRAP));
        items.put(item);
      } catch (Exception ignored) {
        /* drop only an entry that cannot be represented as JSON */
      }
    }
    return items.toString();
  }

  /**
   * Metadata only, with no bytes, in the same part/filename/mimeType/size shape that
   * attachmentsJson gives received messages. Here "part" is the list position as a string and size
   * is the raw byte count.
   */
  private static String attachmentMetaJson(List<OutAttachment> files) {
    JSONArray items = new JSONArray();
    if (files != null) for (int i = 0; i < files.size(); i++) {
      OutAttachment file = files.get(i);
      try {
        JSONObject item = new JSONObject();
        item.put("part", String.valueOf(i));
        item.put("filename", file.filename);
        item.put("mimeType", file.mimeType);
        item.put("size", file.content.length);
        items.put(item);
      } catch (Exception ignored) {
        /* drop only an entry that cannot be represented as JSON */
      }
    }
    return items.toString();
  }

  /**
   * Moves a message out of its folder into the provider's Archive and refiles the cached row under
   * Archive. Gmail keeps everything in All Mail, others use a plain "Archive" folder.
   */
  public void archive(CredentialVault.Saved account, MailDatabase.Row row) throws Exception {
    // moveImap is called with expunge off, so any failure reaches the caller and the cached row is
    // not moved. The row keeps its old uid under Archive.
    String destination = "google".equals(account.preset.provider) ? "[Gmail]/All Mail" : "Archive";
    moveImap(account, row, destination, false);
    database.move(row.id, "Archive", row.uid);
  }

  /**
   * Moves a message to Trash and removes it from the local cache. Gmail files deleted mail under
   * "[Gmail]/Trash", others under a plain "Trash" folder. If the move itself fails, falls back to
   * a flag-and-expunge so the message still leaves its folder. Outbox rows are only removed
   * locally.
   */
  public void delete(CredentialVault.Saved account, MailDatabase.Row row) throws Exception {
    // Outbox rows were never on the server, so only the cached row is dropped.
    if ("Outbox".equals(row.folder)) {
      database.delete(row.id);
      return;
    }
    String trash = "google".equals(account.preset.provider) ? "[Gmail]/Trash" : "Trash";
    // The cached row is deleted only if moveImap returns. If both the move and its expunge
    // fallback throw, the row stays.
    moveImap(account, row, trash, true);
    database.delete(row.id);
  }

  private void sendQueued(
      CredentialVault.Saved account,
      MailText.Draft draft,
      List<OutAttachment> attachments,
      String existingId)
      throws Exception {
    // Sizes are added as long. Two 13 MiB files total 27262976 bytes, which is over 26214400, so
    // the send is refused before anything is queued.
    long attachmentBytes = 0L;
    if (attachments != null) for (OutAttachment attachment : attachments) {
      attachmentBytes += attachment.content.length;
    }
    if (attachmentBytes > MAX_ATTACHMENTS_BYTES) {
      throw new IllegalArgumentException(
          "The attachments are over the 25 MB limit. Remove one and try again.");
    }
    // A new send queues a fresh Outbox row, and a retry loads its existing row. Null means that
    // row was removed in the meantime.
    MailDatabase.Row queued =
        existingId == null
            ? queueOutbox(account.preset.id, draft, attachments)
            : database.get(existingId);
    if (queued == null) throw new IllegalArgumentException("That message is not in the Outbox");
    try {
      // Order matters: the Outbox row is deleted and the Sent row written only after delivery
      // succeeds. A failed delivery leaves the Outbox row in place for retryOutbox.
      deliver(account, draft, attachments);
      database.delete(queued.id);
      rememberSent(account.preset.id, draft, attachments);
    } catch (Exception error) {
      // GraphMail.explain's text is used first. When it is empty, safeMessage builds the text with
      // every vault password redacted. A message containing "Authenticated SMTP is turned off" is
      // passed on word for word.
      String safe = GraphMail.explain(account.preset.address, null, error);
      if (safe.isEmpty()) safe = safeMessage(error, account.preset.id, account.user(), vault.passwords());
      if (error.getMessage() != null
          && error.getMessage().contains("Authenticated SMTP is turned off")) {
        safe = error.getMessage();
      }
      database.setSendError(queued.id, safe);
      // The caller gets the same text that was stored on the row. The original exception is not
      // attached as the cause.
      throw new IllegalStateException(safe);
    }
  }

  private MailDatabase.Row queueOutbox(
      String accountId, MailText.Draft draft, List<OutAttachment> attachments) {
    MailDatabase.Row row = new MailDatabase.Row();
    row.accountId = accountId;
    row.folder = "Outbox";
    // Milliseconds times 1000, plus the last three digits of nanoTime. For example, 5000 ms with
    // nanoTime ending in 456 gives uid 5000456, which lowers the chance that two drafts queued in
    // the same millisecond collide.
    row.uid = System.currentTimeMillis() * 1000L + (System.nanoTime() % 1000L);
    // Same account:folder:uid shape as synced rows, so Outbox ids sort and look up like any other.
    row.id = accountId + ":Outbox:" + row.uid;
    row.subject = draft.subject;
    row.from = draft.from;
    row.to = draft.to;
    row.cc = draft.cc == null ? "" : draft.cc;
    row.bcc = draft.bcc == null ? "" : draft.bcc;
    row.date = iso(new Date());
    row.body = draft.text != null ? draft.text : "";
    row.snippet = snippet(row.body, row.subject);
    row.attachments = attachmentMetaJson(attachments);
    // Two copies: attachments holds display metadata, and attachmentsOut holds the bytes used by
    // retryOutbox.
    row.attachmentsOut = storedAttachmentsJson(attachments);
    row.flags = MailDatabase.flagsJson(false);
    database.upsert(row);
    return row;
  }

  private void deliver(
      CredentialVault.Saved account, MailText.Draft draft, List<OutAttachment> attachments)
      throws Exception {
    // The only recipient check is for an "@" somewhere in the field. The list itself is parsed
    // later by InternetAddress.parse when the MIME message is built.
    if (draft.to == null || !draft.to.contains("@")) {
      throw new IllegalArgumentException("Add a recipient address");
    }
    if (draft.subject == null || draft.subject.trim().isEmpty()) {
      throw new IllegalArgumentException("Add a subject");
    }
    // Microsoft OAuth accounts send through Graph first and fall back to SMTP.
    if (account.oauth() && "microsoft".equals(account.preset.provider)) {
      try {
        // A Graph token is fetched on every send. If Graph fails, SMTP is tried. If SMTP fails
        // too, both errors go to GraphMail.explain, and the raw SMTP error is rethrown only when
        // that gives no text.
        GraphMail.send(
            graphAccessToken(account), draft.to, draft.cc, draft.bcc, draft.subject, draft.text, attachments);
        return;
      } catch (Exception graphError) {
        try {
          deliverSmtp(account, draft, attachments);
          return;
        } catch (Exception smtpError) {
          String safe = GraphMail.explain(account.preset.address, graphError, smtpError);
          if (!safe.isEmpty()) throw new IllegalStateException(safe);
          throw smtpError;
        }
      }
    }
    // Google OAuth accounts refresh their token if needed, serialize the whole MIME message and
    // hand the raw bytes to the Gmail API. This path has no SMTP fallback.
    if (account.oauth() && "google".equals(account.preset.provider)) {
      refreshOAuth(account);
      MimeMessage message = buildMime(account, draft, attachments);
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      message.writeTo(raw);
      GmailApi.send(account.accessToken, raw.toByteArray());
      return;
    }
    // Password accounts, and OAuth accounts of any other provider, send over SMTP only.
    try {
      deliverSmtp(account, draft, attachments);
    } catch (Exception smtpError) {
      String safe = GraphMail.explain(account.preset.address, null, smtpError);
      if (!safe.isEmpty()) throw new IllegalStateException(safe);
      throw smtpError;
    }
  }

  private MimeMessage buildMime(
      CredentialVault.Saved account, MailText.Draft draft, List<OutAttachment> attachments)
      throws Exception {
    // The From header is always the account address, whatever draft.from holds.
    return composeMime(account.preset.address, draft.to, draft.cc, draft.bcc, draft.subject, draft.text, attachments);
  }

  static MimeMessage composeMime(
      String from,
      String to,
      String subject,
      String text,
      List<OutAttachment> attachments)
      throws Exception {
    // Builds the message with no cc or bcc.
    return composeMime(from, to, null, null, subject, text, attachments);
  }

  static MimeMessage composeMime(
      String from,
      String to,
      String cc,
      String bcc,
      String subject,
      String text,
      List<OutAttachment> attachments)
      throws Exception {
    // A session with empty properties, used only to build the message. The SMTP path sends it
    // through its own configured session and transport.
    Session session = Session.getInstance(new Properties());
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(from));
    // Non-strict parsing of a comma-separated list, so several recipients in one field each become
    // a TO address.
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
    if (cc != null && !cc.trim().isEmpty()) {
      message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
    }
    if (bcc != null && !bcc.trim().isEmpty()) {
      message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
    }
    // Subject and body are set with UTF-8, so non-ASCII text is encoded rather than lost.
    message.setSubject(subject, "UTF-8");
    message.setSentDate(new Date());
    // With attachments, the message is multipart/mixed with the text as the first part. Without
    // them, it is a single text body.
    if (attachments != null && !attachments.isEmpty()) {
      MimeMultipart body = new MimeMultipart("mixed");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(text == null ? "" : text, "UTF-8");
      body.addBodyPart(textPart);
      for (OutAttachment attachment : attachments) {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(
            new DataHandler(new ByteArrayDataSource(attachment.content, attachment.mimeType)));
        // encodeText encodes non-ASCII filenames so they survive the headers. Plain ASCII names
        // pass through unchanged.
        part.setFileName(MimeUtility.encodeText(attachment.filename, "UTF-8", null));
        part.setDisposition(Part.ATTACHMENT);
        body.addBodyPart(part);
      }
      message.setContent(body);
    } else {
      message.setText(text == null ? "" : text, "UTF-8");
    }
    // Fills in derived headers such as Content-Type and Message-ID. This matters on the Gmail
    // path, where writeTo serializes the message directly.
    message.saveChanges();
    return message;
  }

  /**
   * Does nothing without an error log or account. The message is redacted by safeMessage, and the
   * passwords are passed to the log as well.
   */
  private void note(CredentialVault.Saved account, String folder, Exception error) {
    if (errorLog != null && account != null) {
      String safe = safeMessage(error, account.preset.id, account.user(), vault.passwords());
      errorLog.append("error", safe, "", account.preset.address, folder, vault.passwords());
    }
  }

  /** A Microsoft Graph access token with the Mail.Send scope, fetched with the account's refresh
   * token. */
  private String graphAccessToken(CredentialVault.Saved account) throws Exception {
    // This token is separate from account.accessToken. It is requested for the Graph Mail.Send
    // scope on every call and is never stored.
    String clientId =
        OAuthClient.resolveMicrosoftClientId(vault.clientId("microsoft"), "");
    return OAuthClient.refreshWithScope(
            "microsoft", clientId, account.refreshToken,
            "offline_access https://graph.microsoft.com/Mail.Send")
        .accessToken;
  }

  private void deliverSmtp(
      CredentialVault.Saved account, MailText.Draft draft, List<OutAttachment> attachments)
      throws Exception {
    Properties properties = smtpProperties(account);
    // Implicit TLS is used when the account says so or the port is 465. Otherwise STARTTLS is
    // required, so a server that does not offer it fails instead of sending in plain text.
    boolean ssl = account.smtpSecure || account.smtpServerPort() == 465;
    properties.put("mail.smtp.auth", "true");
    if (ssl) {
      properties.put("mail.smtp.ssl.enable", "true");
      properties.put("mail.smtp.socketFactory.port", String.valueOf(account.smtpServerPort()));
      properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      // With fallback off, a failed TLS socket is not retried as a plain socket.
      properties.put("mail.smtp.socketFactory.fallback", "false");
    } else {
      properties.put("mail.smtp.starttls.enable", "true");
      properties.put("mail.smtp.starttls.required", "true");
    }
    Session session = Session.getInstance(properties);
    // The message is built before connecting, so a bad recipient list fails before any network
    // use.
    MimeMessage message = buildMime(account, draft, attachments);
    SMTPTransport transport =
        new SMTPTransport(
            session, new URLName("smtp", account.smtpServer(), account.smtpServerPort(), null, null, null));
    try {
      // Renews an expiring OAuth token just before sign-in. For password accounts it returns at
      // once. OAuth accounts then sign in with the access token in place of the password.
      refreshOAuth(account);
      transport.connect(
          account.smtpServer(),
          account.smtpServerPort(),
          account.user(),
          account.oauth() ? account.accessToken : account.password);
      transport.sendMessage(message, message.getAllRecipients());
    } finally {
      try {
        // Errors from close are swallowed so they cannot hide the outcome of the send.
        transport.close();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Writes a local Sent row so the message shows at once, without waiting for the next sync of the
   * server's Sent folder.
   */
  private void rememberSent(
      String accountId, MailText.Draft draft, List<OutAttachment> attachments) {
    MailDatabase.Row row = new MailDatabase.Row();
    row.accountId = accountId;
    row.folder = "Sent";
    // Milliseconds times 1000 gives this row a uid in the same range as Outbox uids, built from
    // the current time.
    row.uid = System.currentTimeMillis() * 1000L;
    row.id = accountId + ":Sent:" + row.uid;
    row.subject = draft.subject;
    row.from = draft.from;
    row.to = draft.to;
    row.cc = draft.cc == null ? "" : draft.cc;
    row.date = iso(new Date());
    row.body = draft.text != null ? draft.text : "";
    row.attachments = attachmentMetaJson(attachments);
    row.snippet = snippet(row.body, row.subject);
    row.flags = MailDatabase.flagsJson(true);
    database.upsert(row);
  }

  /** Copies one message from its cached folder into {@code folder} and flags the original
   * deleted. When {@code expunge} is set, any failure falls back to deleting the message from its
   * folder. */
  private void moveImap(CredentialVault.Saved account, MailDatabase.Row row, String folder, boolean expunge)
      throws Exception {
    // openImap sits outside the try, so a connection failure is never handed to the expunge
    // fallback.
    Store store = openImap(account);
    try {
      IMAPFolder source = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      source.open(Folder.READ_WRITE);
      try {
        Message message = source.getMessageByUID(row.uid);
        if (message == null) throw new IllegalArgumentException("That message is no longer on the server");
        Folder destination = resolveDest(store, folder);
        // A plain copy. The caller keeps the row's old uid, because the destination's new uid is
        // not asked for.
        source.copyMessages(new Message[] {message}, destination);
        // Flagged deleted here, then removed from the source by close(true).
        message.setFlag(Flags.Flag.DELETED, true);
      } finally { source.close(true); }
    } catch (Exception error) {
      // Covers failures in folderPath, opening, lookup and copy, including a message that is
      // already gone. In that case expunge finds nothing and returns, so delete still drops the
      // cached row. The fallback opens its own second store while this one is still open.
      if (!expunge) throw error;
      expunge(account, row);
    } finally { store.close(); }
  }

  /** Flags a message \Deleted and expunges it in one folder session (the destructive fallback). */
  private void expunge(CredentialVault.Saved account, MailDatabase.Row row) throws Exception {
    Store store = openImap(account);
    try {
      IMAPFolder source = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      source.open(Folder.READ_WRITE);
      try {
        Message message = source.getMessageByUID(row.uid);
        // A message already gone counts as done. The caller then removes the cached row.
        if (message == null) return;
        message.setFlag(Flags.Flag.DELETED, true);
      } finally { source.close(true); }
    } finally { store.close(); }
  }

  /**
   * "[Gmail]/Trash" is tried, then "[Gmail]/Bin". Any other name is tried as given. If none
   * exists, names starting with "[Gmail]" are refused, and any other folder is created to hold
   * messages: a missing "Archive" is created on first use.
   */
  private static Folder resolveDest(Store store, String folder) throws Exception {
    boolean trash = "[Gmail]/Trash".equals(folder);
    for (String candidate : (trash ? new String[] {"[Gmail]/Trash", "[Gmail]/Bin"} : new String[] {folder})) {
      Folder f = store.getFolder(candidate);
      if (f.exists()) return f;
    }
    if (folder.startsWith("[Gmail]")) {
      throw new IllegalArgumentException("That Gmail folder is not on this mailbox");
    }
    Folder f = store.getFolder(folder);
    f.create(Folder.HOLDS_MESSAGES);
    return f;
  }

  /**
   * OAuth accounts refresh their token if needed and connect once, with no retry.
   */
  private Store openImap(CredentialVault.Saved account) throws Exception {
    if (account.oauth()) {
      refreshOAuth(account);
      return connectOAuthImap(account);
    }
    // Office 365 hosts get the Microsoft settings from the start.
    boolean microsoft = MailAuth.office365(account.imapHost());
    try {
      return connectImap(account, microsoft);
    } catch (Exception answer) {
      // A server that rejected the default mechanism gets one retry with the alternate settings.
      if (microsoft || !MailAuth.mechanismRejected(answer)) throw answer;
      // Only a non-Microsoft host whose error MailAuth reads as a rejected mechanism is retried
      // once, with the Microsoft settings. Any other failure is rethrown.
      return connectImap(account, true);
    }
  }

  private void refreshOAuth(CredentialVault.Saved account) throws Exception {
    // Returns early for password accounts and for tokens that OAuthClient says do not yet need
    // renewing.
    if (!account.oauth() || !OAuthClient.needsRefresh(account.accessToken, account.expiresAt, System.currentTimeMillis())) return;
    // Google and Microsoft accounts use their provider name. Other presets get a provider derived
    // from their preset id.
    String provider = "google".equals(account.preset.provider) || "microsoft".equals(account.preset.provider)
        ? account.preset.provider
        : OAuthClient.providerFor(account.preset.id);
    String client = vault.clientId(provider);
    // Microsoft always resolves a client id. For other providers, a client id that fails
    // validation stops the refresh with a sign-in prompt.
    if ("microsoft".equals(provider)) {
      client = OAuthClient.resolveMicrosoftClientId("", client);
    } else if (!OAuthClient.validClientId(client)) {
      throw new IllegalStateException("Sign in again from Accounts. The provider client ID is missing.");
    }
    OAuthClient.Tokens refreshed = OAuthClient.refresh(provider, client, account.refreshToken);
    // The account is changed in place, so later steps in the same call reuse the new token. Saving
    // to the vault keeps it for later calls.
    account.accessToken = refreshed.accessToken;
    account.refreshToken = refreshed.refreshToken;
    account.expiresAt = refreshed.expiresAt;
    account.authMethod = "oauth";
    vault.saveOAuth(account.preset.id, account.accessToken, account.refreshToken, account.expiresAt);
  }

  /**
   * Same connection as connectImap, but it uses the OAuth properties and the access token as the
   * password.
   */
  private static Store connectOAuthImap(CredentialVault.Saved account) throws Exception {
    Session session = Session.getInstance(imapOAuthProperties());
    String user = account.user();
    IMAPSSLStore store =
        new IMAPSSLStore(
            session,
            new URLName("imaps", account.imapHost(), account.imapPort(), "", user, null));
    store.connect(account.imapHost(), account.imapPort(), user, account.accessToken);
    return store;
  }

  /**
   * Password sign-in over implicit TLS. The microsoft flag picks which MailAuth settings the
   * session gets.
   */
  private static Store connectImap(CredentialVault.Saved account, boolean microsoft) throws Exception {
    Session session = Session.getInstance(imapProperties(microsoft));
    String user = account.user();
    IMAPSSLStore store =
        new IMAPSSLStore(
            session,
            new URLName("imaps", account.imapHost(), account.imapPort(), "", user, null));
    store.connect(account.imapHost(), account.imapPort(), user, account.password);
    return store;
  }

  /**
   * Shared IMAP base settings, plus the password-mechanism settings from MailAuth for the chosen
   * host type.
   */
  static Properties imapProperties(boolean microsoft) {
    Properties properties = imapBase();
    MailAuth.apply(properties, microsoft);
    return properties;
  }

  /** IMAP properties for signing in with an OAuth access token. */
  static Properties imapOAuthProperties() {
    Properties properties = imapBase();
    MailAuth.applyOAuth(properties);
    return properties;
  }

  /**
   * Timeouts are 20 s to connect and 40 s per read. With partialfetch off, bodies are fetched
   * whole rather than in chunks. Only TLS 1.2 and 1.3 are allowed.
   */
  private static Properties imapBase() {
    Properties properties = new Properties();
    properties.put("mail.imaps.ssl.enable", "true");
    properties.put("mail.imaps.connectiontimeout", "20000");
    properties.put("mail.imaps.timeout", "40000");
    properties.put("mail.imaps.partialfetch", "false");
    properties.put("mail.imaps.ssl.protocols", "TLSv1.2 TLSv1.3");
    return properties;
  }

  /**
   * OAuth accounts get the OAuth settings. Password accounts get the default mechanism settings,
   * with the Office 365 override set for both the smtp and smtps prefixes.
   */
  static Properties smtpProperties(CredentialVault.Saved account) {
    Properties properties = new Properties();
    if (account.oauth()) {
      MailAuth.applyOAuth(properties);
    } else {
      MailAuth.apply(properties, false);
      /* Office 365 SMTP with a password is pinned to the LOGIN mechanism. */
      if (MailAuth.office365(account.smtpServer())) {
        properties.put("mail.smtp.auth.mechanisms", MailAuth.OFFICE365_SMTP);
        properties.put("mail.smtps.auth.mechanisms", MailAuth.OFFICE365_SMTP);
      }
    }
    // Host, port and timeouts are set for every account type. The timeouts match the IMAP ones.
    properties.put("mail.smtp.host", account.smtpServer());
    properties.put("mail.smtp.port", String.valueOf(account.smtpServerPort()));
    properties.put("mail.smtp.connectiontimeout", "20000");
    properties.put("mail.smtp.timeout", "40000");
    return properties;
  }

  /**
   * Fetches the full body of one message from its own folder and stores the result, so the
   * reader can open it from the cache next time.
   */
  public MailDatabase.Row loadFullBody(CredentialVault.Saved account, MailDatabase.Row row)
      throws Exception {
    // Only rows from INBOX, Sent or Junk can be fetched. Outbox and Archive rows are refused.
    if (!"INBOX".equals(row.folder) && !"Sent".equals(row.folder) && !"Junk".equals(row.folder)) {
      throw new IllegalArgumentException("That message is not on the server");
    }
    Store store = openImap(account);
    try {
      IMAPFolder folder = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      folder.open(Folder.READ_ONLY);
      try {
        Message message = folder.getMessageByUID(row.uid);
        if (message == null) throw new IllegalArgumentException("That message is no longer on the server");
        // Extracts the body whatever its size, so messages over MAX_BODY can be read whole this
        // way.
        MailBody.Result content = MailBody.extract(message);
        // The snippet and attachment list are rebuilt from the server copy along with the body.
        database.setBody(row.id, content.text, content.html, snippet(content.text, row.subject),
            attachmentsJson(message));
      } finally {
        folder.close(false);
      }
    } finally {
      store.close();
    }
    // Returns the refreshed cached row. If it has vanished meanwhile, the row passed in is
    // returned, without the new body.
    MailDatabase.Row updated = database.get(row.id);
    return updated == null ? row : updated;
  }

  /**
   * Each entry's "part" is MailBody's own attachment index as a string. Any failure gives "[]" for
   * the whole list, not a partial one.
   */
  private static String attachmentsJson(Message message) {
    try {
      JSONArray array = new JSONArray();
      for (MailBody.Attachment attachment : MailBody.attachments(message)) {
        JSONObject object = new JSONObject();
        object.put("part", String.valueOf(attachment.index));
        object.put("filename", attachment.filename);
        object.put("mimeType", attachment.mimeType);
        object.put("size", attachment.size);
        array.put(object);
      }
      return array.toString();
    } catch (Exception ignored) {
      return "[]";
    }
  }

  /**
   * Copies one attachment's bytes straight to an output stream.
   *
   * @return the filename and media type the route should announce
   */
  public String[] streamAttachment(
      CredentialVault.Saved account, MailDatabase.Row row, int index, OutputStream output)
      throws Exception {
    // The same folder restriction as loadFullBody, applied before any connection is opened.
    if (!"INBOX".equals(row.folder) && !"Sent".equals(row.folder) && !"Junk".equals(row.folder)) {
      throw new IllegalArgumentException("That message is not on the server");
    }
    Store store = openImap(account);
    try {
      IMAPFolder folder = (IMAPFolder) store.getFolder(folderPath(store, account, row.folder));
      folder.open(Folder.READ_ONLY);
      try {
        Message message = folder.getMessageByUID(row.uid);
        if (message == null) {
          throw new IllegalArgumentException("That message is no longer on the server");
        }
        // The index goes to MailBody.attachmentPart. Null means the message has no attachment at
        // that index.
        Part part = MailBody.attachmentPart(message, index);
        if (part == null) {
          throw new IllegalArgumentException("That attachment is no longer on the message.");
        }
        // A part without a filename is announced as "attachment".
        String filename = part.getFileName() == null ? "attachment" : part.getFileName();
        String mime = "application/octet-stream";
        try {
          // The base type drops parameters: "text/plain; charset=UTF-8" becomes "text/plain". An
          // unparsable type keeps application/octet-stream.
          mime = new ContentType(part.getContentType()).getBaseType();
        } catch (Exception ignored) {
        }
        // Copied in 64 KiB chunks while the folder and store are still open, so the whole
        // attachment is never held in memory. The output stream is left open for the caller.
        try (InputStream input = part.getInputStream()) {
          byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
          }
        }
        return new String[] {filename, mime};
      } finally {
        folder.close(false);
      }
    } finally {
      store.close();
    }
  }

  private static MailDatabase.Row toRow(
      String accountId, IMAPFolder folder, Message message, String label) throws Exception {
    // The uid comes from the prefetched data and becomes part of the row id.
    long uid = folder.getUID(message);
    int size = message.getSize();
    String content = "";
    String html = "";
    boolean complete = false;
    // Messages over MAX_BODY are cached as headers only. A 2,000,000-byte message gets an empty
    // body and bodyFull false until loadFullBody runs.
    if (size <= MAX_BODY) {
      try {
        MailBody.Result result = MailBody.extract(message);
        content = result.text;
        html = result.html;
        complete = true;
      } catch (Exception ignored) {
        /* a body that will not decode lists as headers only; the row is still useful */
      }
    }
    String subject = subjectOf(message);
    MailDatabase.Row row = new MailDatabase.Row();
    row.accountId = accountId;
    // Any label other than Sent or Junk is filed as INBOX.
    row.folder = "Sent".equals(label) || "Junk".equals(label) ? label : "INBOX";
    row.uid = uid;
    // Because the id includes the folder, the same uid in INBOX and Junk gives two different rows.
    row.id = accountId + ":" + row.folder + ":" + uid;
    row.subject = subject;
    row.from = addresses(message.getFrom());
    row.to = addresses(message.getRecipients(Message.RecipientType.TO));
    row.cc = addresses(message.getRecipients(Message.RecipientType.CC));
    // The received date is preferred and the sent date is the fallback. With neither, iso gives
    // "".
    Date when = message.getReceivedDate();
    row.date = iso(when != null ? when : message.getSentDate());
    row.body = content;
    row.html = html;
    row.bodyFull = complete;
    row.attachments = attachmentsJson(message);
    row.snippet = snippet(content, subject);
    // Stores the SEEN and FLAGGED flags read from the server.
    row.flags = MailDatabase.flagsJson(message.isSet(Flags.Flag.SEEN), message.isSet(Flags.Flag.FLAGGED));
    return row;
  }

  /**
   * A missing or undecodable subject becomes "" instead of failing the row.
   */
  private static String subjectOf(Message message) {
    try {
      String value = message.getSubject();
      return value == null ? "" : value;
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Joins addresses with ", ". An internet address with both a personal name P and an address A
   * prints as "P <A>", otherwise as whichever part is present. Other address types use their
   * toString.
   */
  private static String addresses(Address[] values) {
    if (values == null || values.length == 0) return "";
    StringBuilder out = new StringBuilder();
    for (Address value : values) {
      if (out.length() > 0) out.append(", ");
      if (value instanceof InternetAddress) {
        InternetAddress internet = (InternetAddress) value;
        String person = internet.getPersonal();
        String email = internet.getAddress() == null ? "" : internet.getAddress();
        if (person != null && !person.isEmpty() && !email.isEmpty()) {
          out.append(person).append(" <").append(email).append('>');
        } else {
          out.append(!email.isEmpty() ? email : person);
        }
      } else {
        out.append(value.toString());
      }
    }
    return out.toString();
  }

  /**
   * Falls back to the subject when the body is empty, collapses runs of whitespace to one space
   * and trims. A 200-character result becomes its first 177 characters plus "...", exactly 180.
   */
  static String snippet(String body, String subject) {
    String source = body == null || body.isEmpty() ? subject : body;
    String collapsed = (source == null ? "" : source).replaceAll("\\s+", " ").trim();
    return collapsed.length() <= 180 ? collapsed : collapsed.substring(0, 177) + "...";
  }

  /**
   * A new formatter on every call, because SimpleDateFormat is not thread-safe. Output is UTC with
   * milliseconds. Null gives "".
   */
  private static String iso(Date date) {
    if (date == null) return "";
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /**
   * Converts an exception and its causes into a message safe to show: the given secret values
   * are redacted before the text is explained.
   */
  public static String safeMessage(Exception error, List<String> secrets) {
    // Passes no account id or address to the explanation step.
    return safeMessage(error, null, null, secrets);
  }

  /**
   * Joins the message of the exception and each cause with spaces, redacts the secrets, and then
   * lets MailAuth.explain turn the text into the one shown.
   */
  public static String safeMessage(
      Exception error, String accountId, String address, List<String> secrets) {
    StringBuilder raw = new StringBuilder();
    for (Throwable item = error; item != null; item = item.getCause()) {
      if (item.getMessage() != null) raw.append(item.getMessage()).append(' ');
    }
    return MailAuth.explain(accountId, address, MailText.redact(raw.toString().trim(), secrets));
  }

  /** A file to attach to an outgoing message, already read into memory. A missing filename, type
   * or content gets a default. */
  public static final class OutAttachment {
    public final String filename;
    public final String mimeType;
    public final byte[] content;

    public OutAttachment(String filename, String mimeType, byte[] content) {
      this.filename = filename == null || filename.isEmpty() ? "attachment" : filename;
      this.mimeType = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
      // The array is kept as given, not copied. Its length is what sendQueued counts toward the 25
      // MB limit, and a missing array counts as zero.
      this.content = content == null ? new byte[0] : content;
    }
  }
}
