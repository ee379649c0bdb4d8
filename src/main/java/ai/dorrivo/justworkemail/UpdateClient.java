package ai.dorrivo.justworkemail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Self-update: reads the latest release from the maker's feed and downloads its APK.
 *
 * The network goes through Http, so the rules here can be exercised against stubbed responses;
 * HTTP is the HttpURLConnection-backed transport.
 */
public final class UpdateClient {
    private UpdateClient() {}

    static final String FEED_URL = "https://mailmaker.example/justworkemail/latest.json";

    /** Why an update step failed. kind tells the app how to recover: offline, server, feed or
     *  download (and, from the plugin, permission, install or error). */
    public static final class Failure extends Exception {
        public final String kind;
        Failure(String message, String kind) {
            super(message); this.kind = kind;
        }
    }

    /** One HTTP answer: the status, the announced length (-1 when unknown) and the body stream,
     *  which the reader closes. A bad status is an answer, not an exception. */
    public static final class Response {
        final int status;
        final long length;
        final InputStream body;
        public Response(int status, long length, InputStream body) {
            this.status = status; this.length = length; this.body = body;
        }
    }

    /** The transport: a GET in, one Response out. */
    public interface Http {
        Response get(String url) throws Exception;
    }

    static final Http HTTP = url -> {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        int status = conn.getResponseCode();
        // A status of 400 or above is read from the error stream, which can be null.
        InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new Response(status, conn.getContentLengthLong(), body);
    };

    /** The latest release as the feed names it. */
    static final class Release {
        final String version;
        final int code;
        final Android android;
        Release(String version, int code, Android android) {
            this.version = version; this.code = code; this.android = android;
        }

        static final class Android {
            final String url;     // "" when the feed has no Android build
            Android(String url) { this.url = url; }
        }
    }

    interface Progress {
        void update(String phase, long done, long total);
    }

    /** Reads {"version":"0.5.15","code":32,"android":{"url":"https://..."}} from the feed. */
    static Release fetchLatest(Http http) throws Failure {
        Response reply = get(http, FEED_URL);
        String text;
        try (InputStream in = reply.body) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            text = buf.toString("UTF-8");
        } catch (Exception e) {
            throw new Failure("Could not reach the update server. Check the connection and try again.", "offline");
        }
        try {
            JSONObject json = new JSONObject(text);
            String version = json.optString("version", "").trim();
            int code = json.optInt("code", 0);
            JSONObject android = json.optJSONObject("android");
            return new Release(version, code, new Release.Android(android == null ? "" : android.optString("url", "").trim()));
        } catch (Exception e) {
            throw new Failure("The update feed could not be read.", "feed");
        }
    }

    static boolean isNewer(Release latest, int versionCode) {
        return latest != null && latest.code > versionCode;
    }

    /**
     * Streams the APK to dir/justworkemail-VERSION.apk, reporting progress at most every 64 KiB
     * and once at the end. A file whose download fails is deleted.
     */
    static File download(Http http, Release latest, File dir, Progress progress) throws Failure {
        dir.mkdirs();
        File apk = new File(dir, "justworkemail-" + latest.version + ".apk");
        Response reply = get(http, latest.android.url);
        long total = reply.length, done = 0, reported = 0;
        try (InputStream in = reply.body; OutputStream out = new FileOutputStream(apk)) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
                done += n;
                if (done - reported >= 64 * 1024) {
                    reported = done;
                    progress.update("download", done, total);
                }
            }
        } catch (Exception e) {
            apk.delete();
            throw new Failure("The download did not finish. Try again.", "download");
        }
        progress.update("done", done, done);
        return apk;
    }

    /** One GET whose status must be 2xx; the body of a refusal is closed unread. */
    private static Response get(Http http, String url) throws Failure {
        Response reply;
        try {
            reply = http.get(url);
        } catch (Exception e) {
            throw new Failure("Could not reach the update server. Check the connection and try again.", "offline");
        }
        if (reply.status >= 200 && reply.status < 300) return reply;
        try {
            if (reply.body != null) reply.body.close();
        } catch (Exception ignored) {}
        throw new Failure("The update server answered " + reply.status + ".", "server");
    }
}
