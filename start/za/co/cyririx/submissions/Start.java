/*
 * The start: runs the real MainActivity under Robolectric, the Android host on these machines,
 * against the school-site stand-in in stubs/. It does only the host's part: it finishes loading
 * the page and takes the page's end of the "manzo-bind" channel, passes one JSON request a line
 * from standard input to it and prints every reply and notice, signs in at the stand-in when the
 * sign-in dialog opens the portal, answers the pickers (a request line's "file" names the file to
 * import, with its name and length as a picker gives them, or export to), presses Export in the
 * confirm dialog and prints error dialogs.
 */
package za.co.cyririx.submissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Started once a process, before SchoolFiles reads SITE. */
    static final String SITE = site();
    ActivityController<MainActivity> controller;
    MainActivity app;
    WebMessagePort page;
    final List<String> messages = new ArrayList<>();
    AlertDialog seen;
    String file = "";

    static String site() {
        try {
            Process site = new ProcessBuilder("java", "stubs/SchoolSite.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
            String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
            System.setProperty("submissions.site", "http://127.0.0.1:" + line.split(" ")[1]);
            return System.getProperty("submissions.site");
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens the app as a user does and plays the browser: the page finishes loading and binds. */
    Start open() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        app = controller.get();
        shadowOf(app.ui).getWebViewClient().onPageFinished(app.ui, "https://submissions.local/ui/index.html");
        page = shadowOf(app.ui).getCreatedPorts().get(0)[1];
        page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) { messages.add(message.getData()); }
        });
        return this;
    }

    /** Sends one request line and plays the host until its reply is in and the app is idle again. */
    JSONObject send(String line) throws Exception {
        JSONObject request = new JSONObject(line);
        file = request.optString("file");
        int from = messages.size();
        page.postMessage(new WebMessage(line));
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            pump(100);
            for (String message : messages.subList(from, messages.size())) {
                JSONObject reply = new JSONObject(message);
                if (reply.optInt("id", -1) == request.getInt("id") && app.login == null && !app.binding && !app.loading) {
                    for (int round = 0; round < 3; round++) pump(100);
                    app.worker.submit(() -> { }).get();
                    pump(100);
                    return reply;
                }
            }
            if (app.school != null && portal(shadowOf(app.school).getLastLoadedUrl())) signIn(request.getJSONObject("args"));
        }
        throw new IllegalStateException("No reply to " + line);
    }

    /** Runs the main looper for a while, as a device would, and answers what the app shows. */
    void pump(long millis) throws Exception {
        Thread.sleep(millis / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != seen && dialog.isShowing()) {
            seen = dialog;
            CharSequence title = shadowOf(dialog).getTitle();
            messages.add(new JSONObject().put("dialog", shadowOf(dialog).getMessage()).toString());
            if (title != null && title.toString().equals("Export a copy")) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        if (started != null) {
            Uri uri = Uri.fromFile(new File(file));
            if (started.requestCode == 100) {
                RoboCursor row = new RoboCursor();
                row.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
                row.setResults(new Object[][]{{new File(file).getName(), new File(file).length()}});
                shadowOf(app.getContentResolver()).setCursor(uri, row);
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try { return new FileInputStream(file); } catch (java.io.IOException e) { throw new UncheckedIOException(e); } });
            } else shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(file); } catch (java.io.IOException e) { throw new UncheckedIOException(e); } });
            shadowOf(app).receiveResult(started.intent, file.isEmpty() ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, new Intent().setData(uri));
        }
    }

    static boolean portal(String url) { return url != null && url.startsWith("https://school-portal.example/login/"); }

    /** The portal's part: signs in at the stand-in and leaves its session cookie for SITE. */
    void signIn(JSONObject args) throws Exception {
        if (CookieManager.getInstance().getCookie(SITE) != null) return;
        HttpURLConnection login = (HttpURLConnection) new URL(SITE + "/login?user=" + URLEncoder.encode(args.optString("alias").trim(), "UTF-8")
                + "&role=" + URLEncoder.encode(args.optString("role", "teacher"), "UTF-8")).openConnection();
        login.setRequestMethod("POST");
        if (login.getResponseCode() == 200) CookieManager.getInstance().setCookie(SITE, login.getHeaderField("Set-Cookie"));
        login.disconnect();
    }

    @Test public void run() throws Exception {
        open();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { send(line); } catch (Exception e) { messages.add(new JSONObject().put("host", String.valueOf(e.getMessage())).toString()); }
            for (; printed < messages.size(); printed++) System.out.println(messages.get(printed));
        }
        controller.pause().stop().destroy();
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
