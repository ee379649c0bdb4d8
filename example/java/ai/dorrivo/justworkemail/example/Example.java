package ai.dorrivo.justworkemail.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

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
 * {"host":"grant","what":"notifications"|"installs"}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Example {
    static final String[] EVENTS = {"syncStatus", "messagesChanged", "newMail", "attachmentProgress", "updateProgress"};

    @Test
    public void run() throws Exception {
        WebPage page = WebPage.open().printTo(line -> System.out.println(line));
        for (String event : EVENTS) page.listen(event);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("call")) page.call(step.getString("call"), step.optJSONObject("options"));
            else host(page, step);
        }
        page.idle(300);
    }

    static void host(WebPage page, JSONObject step) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (step.getString("host")) {
            case "background": page.controller.pause().stop(); break;
            case "foreground": page.controller.restart().resume(); break;
            case "wait": page.idle(step.optLong("ms", 1000)); break;
            case "mailbox": Services.mailbox(step.getString("address"), step.getString("password")); break;
            case "deliver":
                Services.deliver(Services.message(Files.readAllBytes(Paths.get(step.getString("file"))), step.getString("to")));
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
