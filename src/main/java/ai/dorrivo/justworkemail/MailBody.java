/*
 * Walks a JavaMail part tree for two uses: extracting a message's readable body and listing its
 * downloadable attachments. extract runs a recursive walk that gathers HTML and plain text
 * separately and keeps one alternative of each kind per multipart/alternative. The walk also turns
 * Content-ID images into base64 data URIs within per-image and per-message byte budgets, and the
 * cid: links in the HTML are then rewritten to those URIs. If no plain text is found, it is
 * derived from the final HTML. attachments and attachmentPart both rebuild the same leaf list with
 * collect, so an Attachment index selects the same part in attachmentPart as long as the part
 * structure is unchanged.
 */
package ai.dorrivo.justworkemail;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;

/** MIME text/html extraction. */
final class MailBody {
    /**
     * Captures the id after cid: up to a quote, whitespace, closing parenthesis or >, so it
     * matches both attribute values and url(cid:...) forms.
     */
    private static final Pattern CID = Pattern.compile("(?i)cid:([^\"'\\s)>]+)");

    private final StringBuilder text = new StringBuilder();
    private final StringBuilder html = new StringBuilder();
    /**
     * Maps the normalized Content-ID (lower case, no angle brackets) to its data URI. The same map
     * object is passed to every child body created for alternatives.
     */
    private final Map<String, String> images;
    /**
     * A one-element array, so every child body created for an alternative adds to one running
     * total of inlined image bytes for the message.
     */
    private final int[] imageBytes;

    private MailBody(Map<String, String> images, int[] imageBytes) {
        this.images = images;
        this.imageBytes = imageBytes;
    }

    /** Real attachments in part-tree order, excluding inline cid images. */
    static List<Attachment> attachments(Part root) throws Exception {
        List<Part> leaves = new ArrayList<>();
        collect(root, leaves);
        List<Attachment> out = new ArrayList<>();
        for (int i = 0; i < leaves.size(); i++) {
            Part part = leaves.get(i);
            String name = safeName(part);
            String type = baseType(part);
            long size = part.getSize() > 0 ? part.getSize() : 0L;
            out.add(new Attachment(i, name.isEmpty() ? "attachment-" + (i + 1) : name, type, size));
        }
        return out;
    }

    /**
     * Reruns collect so the index has the same meaning as in attachments. An out-of-range index
     * returns null instead of throwing.
     */
    static Part attachmentPart(Part root, int index) throws Exception {
        List<Part> leaves = new ArrayList<>();
        collect(root, leaves);
        return index >= 0 && index < leaves.size() ? leaves.get(index) : null;
    }

    /** Lists only leaves that are genuine attachments; empty-name text/*
     *  and cid-referenced images stay inline. */
    private static void collect(Part part, List<Part> out) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) collect(multipart.getBodyPart(i), out);
            return;
        }
        boolean disposedAttachment = "attachment".equalsIgnoreCase(disposition(part));
        String name = safeName(part);
        boolean inlineImage = part.isMimeType("image/*") && !contentId(part).isEmpty() && !disposedAttachment;
        if ((part.isMimeType("text/plain") || part.isMimeType("text/html"))
                && !disposedAttachment && name.isEmpty()) return;
        if (inlineImage) return;
        if (disposedAttachment || !name.isEmpty()) out.add(part);
    }

    /**
     * Any exception while reading the file name becomes an empty name, which callers treat as
     * unnamed.
     */
    private static String safeName(Part part) {
        try {
            String value = part.getFileName();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Drops parameters such as charset. A missing or unparsable Content-Type falls back to
     * application/octet-stream.
     */
    private static String baseType(Part part) {
        try {
            return new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return "application/octet-stream";
        }
    }

    /**
     * Describes one listed attachment; index is the value to pass back to attachmentPart to fetch
     * the part.
     */
    public static final class Attachment {
        public final int index;
        public final String filename;
        public final String mimeType;
        public final long size;

        Attachment(int index, String filename, String mimeType, long size) {
            this.index = index;
            this.filename = filename;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /** Walk the part tree, preferring HTML within multipart/alternative. */
    static Result extract(Part part) throws Exception {
        // Each call gets a fresh image map and a byte counter starting at zero, so the budgets
        // reset for every message extracted.
        MailBody body = new MailBody(new HashMap<String, String>(), new int[]{0});
        body.walk(part);
        String htmlBody = body.html.toString();
        // Rewriting is skipped when there is no HTML or no image was collected.
        if (!htmlBody.isEmpty() && !body.images.isEmpty()) htmlBody = inlineImages(htmlBody, body.images);
        String plain = body.text.toString();
        // Whitespace-only text counts as missing and is replaced by text derived from the final
        // HTML, after images were inlined.
        if (plain.trim().isEmpty()) plain = MailText.htmlToText(htmlBody);
        return new Result(plain, htmlBody);
    }

    private void walk(Part part) throws Exception {
        if (part.isMimeType("multipart/alternative")) {
            Multipart multipart = (Multipart) part.getContent();
            String bestHtml = "";
            String bestText = "";
            // Only the last HTML and last plain alternative are kept; each
            // alternative is walked in its own body sharing the image budget.
            for (int i = 0; i < multipart.getCount(); i++) {
                MailBody child = new MailBody(images, imageBytes);
                child.walk(multipart.getBodyPart(i));
                // Example: a text/plain alternative followed by a text/html one fills bestText
                // from the first and bestHtml from the second.
                if (child.html.length() > 0) bestHtml = child.html.toString();
                if (child.text.length() > 0) bestText = child.text.toString();
            }
            // The kept alternatives are appended to this body's builders. An alternative block
            // nested in a mixed message thus joins the other body parts, separated by a blank
            // line.
            append(html, bestHtml);
            append(text, bestText);
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) walk(multipart.getBodyPart(i));
        } else if (part.isMimeType("image/*")) {
            String cid = contentId(part);
            // Only the first image seen for a given Content-ID is converted. Images without a
            // Content-ID are not inlined, and no image adds anything to the body text.
            if (!cid.isEmpty() && !images.containsKey(cid)) {
                String dataUri = dataUri(part);
                if (!dataUri.isEmpty()) images.put(cid, dataUri);
            }
        } else if (!"attachment".equalsIgnoreCase(disposition(part))) {
            if (part.isMimeType("text/html")) append(html, readText(part));
            else if (part.isMimeType("text/plain")) append(text, readText(part));
        }
    }

    /**
     * Null or empty values add nothing, and a blank line is placed only between non-empty pieces.
     */
    private static void append(StringBuilder builder, String value) {
        if (value == null || value.isEmpty()) return;
        if (builder.length() > 0) builder.append("\n\n");
        builder.append(value);
    }

    private static String disposition(Part part) {
        try {
            String value = part.getDisposition();
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Produces the normalized key used both for the images map and by collect; for example
     * <Img01.PNG> becomes img01.png. Parts that are not MimeParts, and lookup failures, give an
     * empty id.
     */
    private static String contentId(Part part) {
        if (!(part instanceof MimePart)) return "";
        try {
            String value = ((MimePart) part).getContentID();
            if (value == null) return "";
            value = value.trim();
            if (value.startsWith("<") && value.endsWith(">")) value = value.substring(1, value.length() - 1);
            return value.toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Part content as a String; falls back to raw UTF-8 bytes when the
     *  encoding is unsupported. */
    static String readText(Part part) throws Exception {
        // When decoding fails with UnsupportedEncodingException, the raw stream is read again and
        // decoded as UTF-8. Content that is neither a String nor a stream, such as a nested
        // message object, yields an empty string.
        try {
            Object content = part.getContent();
            if (content instanceof String) return (String) content;
            if (content instanceof InputStream) return decode(readAll((InputStream) content, Integer.MAX_VALUE), part);
            return "";
        } catch (UnsupportedEncodingException ignored) {
            return new String(readAll(part.getInputStream(), Integer.MAX_VALUE), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uses the charset parameter of the Content-Type when present. A missing, empty or unknown
     * charset, or an unparsable header, falls back to UTF-8.
     */
    private static String decode(byte[] bytes, Part part) {
        try {
            String charset = new ContentType(part.getContentType()).getParameter("charset");
            if (charset != null && !charset.isEmpty()) return new String(bytes, charset);
        } catch (Exception ignored) {
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String dataUri(Part part) {
        try {
            // Asking for one byte past the per-image limit is enough to detect an oversized image
            // without reading all of it.
            byte[] bytes = readAll(part.getInputStream(), MAX_INLINE_IMAGE + 1);
            if (bytes.length == 0 || bytes.length > MAX_INLINE_IMAGE) return "";
            // Example: with 7 MB already inlined, a 1.5 MB image is refused (8.5 MB is over 8 MB),
            // but a later 1 MB image still fits, because the counter grows only when an image is
            // accepted.
            if (imageBytes[0] + bytes.length > MAX_INLINE_TOTAL) return "";
            imageBytes[0] += bytes.length;
            String type = new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.US);
            if (!type.startsWith("image/")) return "";
            return "data:" + type + ";base64,"
                    + new String(BASE64EncoderStream.encode(bytes), StandardCharsets.US_ASCII);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Rewrite cid: references with inlined data URIs; unknown ids are left intact. */
    static String inlineImages(String html, Map<String, String> images) {
        Matcher matcher = CID.matcher(html);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String id = matcher.group(1);
            // Keys were lower-cased in contentId, so the lookup lower-cases too. The second
            // attempt URL-decodes the id, so cid:a%40b finds the key a@b.
            String key = id.toLowerCase(Locale.US);
            String replacement = images.get(key);
            if (replacement == null) {
                try {
                    replacement = images.get(URLDecoder.decode(id, "UTF-8").toLowerCase(Locale.US));
                } catch (Exception ignored) {
                }
            }
            // Unmatched references are written back verbatim. quoteReplacement stops $ and
            // backslash in the replacement from being treated as group references.
            if (replacement == null) replacement = matcher.group(0);
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Reads until end of stream or just past maximum bytes, then closes the stream. */
    private static byte[] readAll(InputStream input, int maximum) throws Exception {
        // try-with-resources closes the stream even when the size limit ends the loop early.
        try (InputStream stream = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The limit is checked after each write, so the result can exceed maximum by up to
                // one 16 KB buffer, and callers compare the length themselves. With
                // Integer.MAX_VALUE the check cannot trigger, because a byte count never exceeds
                // it.
                if (out.size() > maximum) break;
            }
            return out.toByteArray();
        }
    }

    /** Budgets for inlined images: total per message and per image. */
    static final int MAX_INLINE_TOTAL = 8 * 1024 * 1024;
    /**
     * At 2 MB per image, exactly four maximum-size images fit within the 8 MB total.
     */
    static final int MAX_INLINE_IMAGE = 2 * 1024 * 1024;

    /**
     * Null is stored as empty, so callers can use both fields without null checks.
     */
    static final class Result {
        final String text;
        final String html;

        Result(String text, String html) {
            this.text = text == null ? "" : text;
            this.html = html == null ? "" : html;
        }
    }
}
