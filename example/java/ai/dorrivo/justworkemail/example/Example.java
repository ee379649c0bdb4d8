package ai.dorrivo.justworkemail.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: boots the app and plays its web page from a file of JSON lines (-Dcalls=FILE),
 * printing one JSON line for every reply, event, started activity and notification.
 * A line is a call, {"call":"getAccounts","options":{}}, or a host action:
 * {"host":"background"}, {"host":"foreground"}, {"host":"wait","ms":N},
 * {"host":"mailbox","address":A,"password":P}, {"host":"deliver","to":A,"file":EML},
 * {"host":"serve","path":"host/path","text":T} (or "base64", or neither to remove),
 * {"host":"grant","what":"notifications"|"installs"},
 * {"host":"file","address":A,"password":P,"folder":F,"file":EML} (into a folder, as another client would).
 * A deliver or file EML may be gzipped (.gz). An option value "$reply.a.0.b" is taken from the
 * previous call's reply data (for ids the app makes up, such as an Outbox row's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Example {
    static final String[] EVENTS = {"syncStatus", "messagesChanged", "newMail", "attachmentProgress", "updateProgress"};

    @Test
    public void run() throws Exception {
        WebPage page = WebPage.open().printTo(line -> System.out.println(line));
        for (String event : EVENTS) page.listen(event);
        JSONObject reply = new JSONObject();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                reply = page.call(step.getString("call"), new JSONObject(fill(step.optJSONObject("options"), reply)));
            } else host(page, step);
        }
        page.idle(300);
    }

    /** The options' text with each "$reply.path" string replaced by that value of the reply's data. */
    static String fill(JSONObject options, JSONObject reply) {
        Matcher ref = Pattern.compile("\"\\$reply\\.([^\"]*)\"").matcher(options == null ? "{}" : options.toString());
        StringBuffer out = new StringBuffer();
        while (ref.find()) {
            Object value = reply.opt("data");
            for (String key : ref.group(1).split("\\.")) {
                value = value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(key))
                    : value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            ref.appendReplacement(out, Matcher.quoteReplacement(JSONObject.quote(String.valueOf(value))));
        }
        return ref.appendTail(out).toString();
    }

    /** A file's bytes, unzipped when its name ends in .gz. */
    static byte[] read(String file) throws Exception {
        byte[] raw = Files.readAllBytes(Paths.get(file));
        return file.endsWith(".gz") ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw;
    }

    static void host(WebPage page, JSONObject step) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (step.getString("host")) {
            case "background": page.controller.pause().stop(); break;
            case "foreground": page.controller.restart().resume(); break;
            case "wait": page.idle(step.optLong("ms", 1000)); break;
            case "mailbox": Services.mailbox(step.getString("address"), step.getString("password")); break;
            case "deliver":
                Services.deliver(Services.message(read(step.getString("file")), step.getString("to")));
                break;
            case "file":
                Services.file(step.getString("address"), step.getString("password"), step.getString("folder"), read(step.getString("file")));
                break;
            case "serve":
                byte[] content = step.has("text") ? step.getString("text").getBytes(StandardCharsets.UTF_8)
                    : step.has("base64") ? Base64.getDecoder().decode(step.getString("base64")) : null;
                Services.serve(step.getString("path"), content);
                break;
            case "grant":
                if ("installs".equals(step.optString("what"))) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                else shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                break;
            default: throw new IllegalArgumentException("Unknown host action: " + step);
        }
    }
}
