/*
 * Keeps a local SQLite cache of mail rows plus a per-account sync state table, and every public
 * method is synchronized on the helper. Writers fill rows in stages. upsert stores a fetched
 * header or full message and merges it with any cached copy, so a header-only fetch keeps an
 * earlier body and attachment list. setBody later fills a body in place, and setFlags,
 * setSendError and move change single fields. list and get turn cursor rows into Row objects
 * through read, each with its own column order.
 */
package ai.dorrivo.justworkemail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class MailDatabase extends SQLiteOpenHelper {
    private static final String NAME = "jwe.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so a new
     * column needs a step there and a place in the onCreate statement.
     */
    private static final int VERSION = 7;

    public MailDatabase(Context c) {
        super(c, NAME, null, VERSION);
    }

    // messages caches mail per account, folder and IMAP uid; account_state keeps the last sync time and error per account.
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY,accountId TEXT NOT NULL,folder TEXT NOT NULL,uid INTEGER NOT NULL,subject TEXT,sender TEXT,recipient TEXT,cc TEXT,date TEXT,snippet TEXT,body TEXT,flags TEXT,messageId TEXT,sendError TEXT,html TEXT,bodyFull INTEGER,attachments TEXT,attachmentsOut TEXT,bcc TEXT,UNIQUE(accountId, folder, uid))");
        db.execSQL("CREATE TABLE account_state (id TEXT PRIMARY KEY,last_sync_at TEXT,last_error TEXT)");
    }

    /**
     * The checks are separate ifs, not else-ifs, so an old database runs every later step in
     * order; for example a version 4 database gets attachmentsOut, cc and bcc. Fresh installs skip
     * this because onCreate already has all columns.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN messageId TEXT");
            db.execSQL("ALTER TABLE messages ADD COLUMN sendError TEXT");
        }
        if (oldV < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN html TEXT");
            db.execSQL("ALTER TABLE messages ADD COLUMN bodyFull INTEGER");
        }
        if (oldV < 4) {
            db.execSQL("ALTER TABLE messages ADD COLUMN attachments TEXT");
        }
        if (oldV < 5) {
            db.execSQL("ALTER TABLE messages ADD COLUMN attachmentsOut TEXT");
        }
        if (oldV < 6) {
            db.execSQL("ALTER TABLE messages ADD COLUMN cc TEXT");
        }
        if (oldV < 7) {
            db.execSQL("ALTER TABLE messages ADD COLUMN bcc TEXT");
        }
    }

    /**
     * Writes one message row, replacing any row with the same id or the same account, folder and
     * uid. Because the replace rewrites every column, fields the incoming row lacks are first
     * taken from the cached copy read with get.
     */
    public synchronized void upsert(Row row) {
        // A newly fetched header row must not overwrite a locally complete cached message with
        // an empty body/attachment manifest. A full fetch/open is allowed to replace the manifest.
        boolean rowHasAttachmentManifest = row.attachments != null && !row.attachments.isEmpty() && !"[]".equals(row.attachments);
        // The lookup is skipped only when the row already has both a full body and a non-empty
        // manifest, since then nothing needs keeping.
        if ((!row.bodyFull || !rowHasAttachmentManifest)) {
            Row old = get(row.id);
            if (old != null) {
                // Row starts with bodyFull true, so a row counts as header-only only when its
                // bodyFull was set to false.
                if (!row.bodyFull && old.bodyFull) {
                    // Keep the cached full body when the new row only carries headers.
                    row.body = old.body;
                    row.html = old.html;
                    row.snippet = old.snippet;
                    row.bodyFull = true;
                }
                boolean oldHasAttachmentManifest = old.attachments != null && !"[]".equals(old.attachments) && !old.attachments.isEmpty();
                if (!rowHasAttachmentManifest && oldHasAttachmentManifest) {
                    row.attachments = old.attachments;
                }
            }
        }
        // Stored manifests are never null or empty; the column holds at least the text [].
        if (row.attachments == null || row.attachments.isEmpty()) {
            row.attachments = "[]";
        }
        ContentValues v = new ContentValues();
        v.put("id", row.id);
        v.put("accountId", row.accountId);
        v.put("folder", row.folder);
        v.put("uid", row.uid);
        v.put("subject", row.subject);
        v.put("sender", row.from);
        v.put("recipient", row.to);
        v.put("cc", row.cc == null ? "" : row.cc);
        v.put("bcc", row.bcc == null ? "" : row.bcc);
        v.put("date", row.date);
        v.put("snippet", row.snippet);
        v.put("body", row.body);
        v.put("html", row.html);
        v.put("bodyFull", row.bodyFull ? 1 : 0);
        v.put("attachments", row.attachments);
        v.put("attachmentsOut", row.attachmentsOut == null || row.attachmentsOut.isEmpty() ? "[]" : row.attachmentsOut);
        v.put("flags", row.flags);
        v.put("messageId", row.messageId);
        v.put("sendError", row.sendError);
        // A real Sent row (small uid) replaces local Sent rows with uid above 1e12 that have the same subject and recipient.
        if ("Sent".equals(row.folder) && row.uid > 0 && row.uid < 1000000000000L) {
            // The cleanup runs before the insert, and a null subject or recipient is compared as
            // empty text.
            getWritableDatabase().delete("messages",
                "accountId = ? AND folder = 'Sent' AND uid > 1000000000000 AND subject = ? AND recipient = ?",
                new String[]{row.accountId, row.subject == null ? "" : row.subject, row.to == null ? "" : row.to});
        }
        // CONFLICT_REPLACE deletes a clashing row before inserting, which is how a refetch of the
        // same id or uid overwrites the old one.
        getWritableDatabase().insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks the row fully fetched and stores its body, turning null text into empty text. The
     * attachments column changes only for a non-empty manifest other than [], so an empty argument
     * keeps the cached list. An unknown id updates nothing.
     */
    public synchronized void setBody(String id, String body, String html, String snippet, String attachments) {
        ContentValues v = new ContentValues();
        v.put("body", body == null ? "" : body);
        v.put("html", html == null ? "" : html);
        v.put("snippet", snippet == null ? "" : snippet);
        v.put("bodyFull", 1);
        if (attachments != null && !attachments.isEmpty() && !"[]".equals(attachments)) {
            v.put("attachments", attachments);
        }
        getWritableDatabase().update("messages", v, "id = ?", new String[]{id});
    }

    /**
     * Falls back to [] when the row is missing or the column is NULL or empty.
     */
    public synchronized String outboxAttachments(String id) {
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT attachmentsOut FROM messages WHERE id = ?", new String[]{id});
        try {
            if (!c.moveToFirst() || c.isNull(0)) return "[]";
            String json = c.getString(0);
            return json == null || json.isEmpty() ? "[]" : json;
        } finally {
            c.close();
        }
    }

    public synchronized void setFlags(String id, String flags) {
        ContentValues v = new ContentValues();
        // Null or empty flags are stored as [], the same list flagsJson(false) produces.
        v.put("flags", flags == null || flags.isEmpty() ? "[]" : flags);
        getWritableDatabase().update("messages", v, "id = ?", new String[]{id});
    }

    public synchronized void setSendError(String id, String sendError) {
        ContentValues v = new ContentValues();
        // Null clears the error to empty text, matching what read yields for a NULL column.
        v.put("sendError", sendError == null ? "" : sendError);
        getWritableDatabase().update("messages", v, "id = ?", new String[]{id});
    }

    public synchronized boolean contains(String id) {
        // A null or empty id never matches, so no query runs.
        if (id == null || id.isEmpty()) {
            return false;
        }
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM messages WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    // accountId null/empty -> all accounts.
    public synchronized List<Row> listInbox(String accountId, String q) {
        return list("INBOX", accountId, q);
    }

    /**
     * Lists one folder's rows without bodies. Any folder other than Sent or Outbox is queried as
     * INBOX. A null or empty account id becomes the sentinel "all", which drops the account
     * filter, and an empty pattern from MailText.likePattern drops the text filter. Undated rows
     * sort last and the rest by date text descending, which orders same-format ISO-8601 strings
     * newest first.
     */
    public synchronized List<Row> list(String folder, String accountId, String q) {
        String like = MailText.likePattern(q);
        String account = accountId == null || accountId.isEmpty() ? "all" : accountId;
        String listed = "Sent".equals(folder) || "Outbox".equals(folder) ? folder : "INBOX";
        // The selected columns must stay in the order read expects when its body argument is
        // false.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, accountId, folder, uid, subject, sender, recipient, date, snippet, flags, messageId, sendError, attachments, cc FROM messages WHERE folder = ? AND (? = 'all' OR accountId = ?) AND (? = '' OR subject LIKE ? ESCAPE '\\' OR sender LIKE ? ESCAPE '\\' OR snippet LIKE ? ESCAPE '\\') ORDER BY CASE WHEN date IS NULL OR date = '' THEN 1 ELSE 0 END, date DESC", new String[]{listed, account, account, like, like, like, like});
        try {
            List<Row> out = new ArrayList<>();
            while (c.moveToNext()) {
                out.add(read(c, false));
            }
            return out;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the full row, including body, html and bcc, or null when no row has the id; upsert
     * relies on that null to skip merging.
     */
    public synchronized Row get(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id, accountId, folder, uid, subject, sender, recipient, date, snippet, flags, body, messageId, sendError, html, bodyFull, attachments, cc, bcc FROM messages WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? read(c, true) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void move(String id, String folder, long uid) {
        Row r = get(id);
        // A missing id leaves the table unchanged.
        if (r == null) return;
        // The id is rebuilt from the given uid, e.g. "acc1:INBOX:42" moved to Trash as uid 7
        // becomes "acc1:Trash:7". Like upsert, this UPDATE replaces a row it collides with.
        getWritableDatabase().execSQL("UPDATE OR REPLACE messages SET folder = ?, uid = ?, id = ? WHERE id = ?", new Object[]{folder, uid, r.accountId + ":" + folder + ":" + uid, id});
    }

    public synchronized void delete(String id) {
        getWritableDatabase().delete("messages", "id = ?", new String[]{id});
    }

    /**
     * Only message rows are removed; the account's account_state row stays.
     */
    public synchronized void deleteAccountMessages(String accountId) {
        getWritableDatabase().delete("messages", "accountId = ?", new String[]{accountId});
    }

    public synchronized int countForAccount(String accountId) {
        if (accountId == null || accountId.isEmpty()) return 0;
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE accountId = ?", new String[]{accountId});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the whole account_state row, so both values are written together. A null error
     * clears the old one, and keeping an earlier time means passing it back, as lastSync can
     * supply.
     */
    public synchronized void setSync(String id, String at, String error) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("last_sync_at", at);
        v.put("last_error", error);
        getWritableDatabase().insertWithOnConflict("account_state", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized String lastSync(String id) {
        return state(id, "last_sync_at");
    }

    public synchronized String lastError(String id) {
        return state(id, "last_error");
    }

    /**
     * The column name is joined into the SQL text and only comes from lastSync or lastError. Null
     * is returned both for a missing row and for a NULL value.
     */
    private String state(String id, String col) {
        Cursor c = getReadableDatabase().rawQuery("SELECT " + col + " FROM account_state WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? (c.isNull(0) ? null : c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * body picks the projection layout: true for get()'s 18 columns, false for list()'s 14. The
     * indices after flags differ between them.
     */
    private static Row read(Cursor c, boolean body) {
        Row r = new Row();
        r.id = c.getString(0);
        r.accountId = c.getString(1);
        r.folder = c.getString(2);
        r.uid = c.getLong(3);
        r.subject = text(c, 4);
        r.from = text(c, 5);
        r.to = text(c, 6);
        r.date = text(c, 7);
        r.snippet = text(c, 8);
        r.flags = text(c, 9);
        if (body) {
            r.body = text(c, 10);
            r.messageId = text(c, 11);
            r.sendError = text(c, 12);
            r.html = text(c, 13);
            // Only a stored 1 counts as full; NULL, which rows created before the column existed
            // hold, reads as false.
            r.bodyFull = !c.isNull(14) && c.getInt(14) == 1;
            r.attachments = attachmentsOr(c, 15);
            r.cc = text(c, 16);
            r.bcc = text(c, 17);
        } else {
            // Rows read here keep Row's defaults for body, html, bcc and bodyFull, so a listed row
            // reports bodyFull true even when only headers are cached.
            r.messageId = text(c, 10);
            r.sendError = text(c, 11);
            r.attachments = attachmentsOr(c, 12);
            r.cc = text(c, 13);
        }
        return r;
    }

    /**
     * SQL NULL becomes empty text, so fields read through here are never null.
     */
    private static String text(Cursor c, int i) {
        return c.isNull(i) ? "" : c.getString(i);
    }

    // Falls back to "[]" when the column is missing from the projection, null or empty.
    private static String attachmentsOr(Cursor c, int i) {
        if (i >= c.getColumnCount() || c.isNull(i)) return "[]";
        String s = c.getString(i);
        return s == null || s.isEmpty() ? "[]" : s;
    }

    public static String flagsJson(boolean seen) {
        return flagsJson(seen, false);
    }

    /**
     * Builds the IMAP flag list as JSON text: seen and flagged give an array with \Seen then
     * \Flagged, and neither gives [].
     */
    public static String flagsJson(boolean seen, boolean flagged) {
        JSONArray a = new JSONArray();
        if (seen) {
            a.put("\\Seen");
        }
        if (flagged) {
            a.put("\\Flagged");
        }
        return a.toString();
    }

    /**
     * Mutable record shared by the database, sync and notice code. Every text field except id,
     * accountId and folder starts non-null, the JSON list fields start as [], and bodyFull starts
     * true.
     */
    public static final class Row {
        public String id, accountId, folder, subject = "", from = "", to = "", date = "", snippet = "", body = "", html = "", attachments = "[]", attachmentsOut = "[]", flags = "[]", messageId = "", sendError = "";
        public String cc = "", bcc = "";
        public long uid;
        public boolean bodyFull = true;
    }
}
