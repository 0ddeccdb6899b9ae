package za.co.cyririx.submissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Meets the 12-character minimum for an offline passphrase that the sign-in test checks; it is
     * 21 characters long.
     */
    static final String PASSPHRASE = "correct horse battery";
    /**
     * Static so the count carries over between tests, since JUnit makes a new instance for each
     * test; open() raises it, giving teacher1, teacher2 and so on, and one test builds a
     * management label from its current value.
     */
    static int users;
    Start host;
    String alias;
    /**
     * Each instance starts at zero; Start.send picks the reply whose id matches, so ids only need
     * to be distinct within one test.
     */
    int id;

    @Before public void open() throws Exception {
        host = new Start();
        // Clears the private static SchoolFiles field named instance before the host opens, so
        // nothing a previous test stored there carries over into this one.
        java.lang.reflect.Field instance = SchoolFiles.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first null is the receiver, which a static field ignores.
        instance.set(null, null);
        host.open();
        // Pre-increment, so the first test in the process signs in as teacher1.
        alias = "teacher" + ++users;
    }

    /**
     * Args are given as alternating names and values. The request also carries host.file, because
     * Start.send resets its file from the request's "file" field; leaving it out would set the
     * picker file to "" and cancel any picker.
     */
    JSONObject send(String action, Object... args) throws Exception {
        return host.send(new JSONObject().put("id", ++id).put("action", action).put("args", SchoolFiles.obj(args)).put("file", host.file).toString());
    }

    /**
     * A reply with "error" fails the test with that text as the message. Otherwise the reply's
     * "result" is returned, and JSONObject.get throws if it is missing.
     */
    Object result(String action, Object... args) throws Exception {
        JSONObject reply = send(action, args);
        assertFalse(reply.optString("error"), reply.has("error"));
        return reply.get("result");
    }

    JSONObject state() throws Exception { return (JSONObject) result("state"); }

    /**
     * Linear search through the nodes of a fresh state in their listed order; when two nodes share
     * a name the first one wins, and when none matches, the error lists every node.
     */
    JSONObject named(String name) throws Exception {
        JSONArray nodes = state().getJSONArray("nodes");
        for (int index = 0; index < nodes.length(); index++)
            if (nodes.getJSONObject(index).getString("name").equals(name)) return nodes.getJSONObject(index);
        throw new AssertionError(name + " not in " + nodes);
    }

    String signIn(String role) throws Exception {
        result("signin", "alias", alias, "password", PASSPHRASE, "role", role);
        return named("Working Files").getString("id");
    }

    @Test public void openServesThePageBindsThePortSchedulesTheJobAndAnswersConfirmAndBack() throws Exception {
        // The ui page is served from the app's own asset host and names the manzo-bind channel
        // that Start.open binds to.
        WebResourceResponse page = host.app.ui.getWebViewClient().shouldInterceptRequest(host.app.ui, request("https://submissions.local/ui/index.html"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("manzo-bind"));
        assertEquals(404, host.app.ui.getWebViewClient().shouldInterceptRequest(host.app.ui, request("https://submissions.local/ui/none.js")).getStatusCode());
        // A foreign host still gets a response object, but one with an empty body rather than
        // null.
        assertEquals(0, host.app.ui.getWebViewClient().shouldInterceptRequest(host.app.ui, request("https://elsewhere.example/x")).getData().available());
        JobInfo job = shadowOf((JobScheduler) host.app.getSystemService("jobscheduler")).getPendingJob(41);
        // 900000 ms is 15 minutes, the shortest period JobScheduler allows for a periodic job.
        assertEquals(900000, job.getIntervalMillis());
        JSONObject view = state();
        assertTrue(view.getBoolean("locked"));
        assertEquals("Sign in to your school account", view.getString("status"));
        // answer[0] records that the callback ran and answer[1] the value it was given, so a
        // confirm that never completes cannot pass as false.
        boolean[] answer = new boolean[2];
        JsResult confirm = new JsResult(new JsResult.ResultReceiver() { public void onJsResultComplete(JsResult r) { answer[0] = true; answer[1] = r.getResult(); } });
        assertTrue(host.app.ui.getWebChromeClient().onJsConfirm(host.app.ui, "", "Move to the trash?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click callback only reaches the JsResult once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0] && answer[1]);
        // The receiver does nothing; only the shadow's cancelled flag is checked below.
        JsResult closed = new JsResult(r -> { });
        assertTrue(host.app.ui.getWebChromeClient().onJsConfirm(host.app.ui, "", "Move to the trash?", closed));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Back closes the confirm as a cancel", shadowOf(closed).wasCancelled());
        host.app.onBackPressed();
        // Back is turned into a click on the page's up control rather than closing the activity.
        assertEquals("document.getElementById('up').click()", shadowOf(host.app.ui).getLastEvaluatedJavascript());
        assertEquals("Unknown file action", send("format").getString("error"));
    }

    @Test public void signInRetriesBindingThenLockAndOfflineUnlockReopenTheStore() throws Exception {
        // "short" has 5 characters, under the 12 the message asks for, so the reply comes back but
        // a dialog explains the refusal.
        result("signin", "alias", alias, "password", "short", "role", "teacher");
        assertEquals("Choose an account label and an offline passphrase of at least 12 characters.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        JSONObject args = SchoolFiles.obj("alias", alias, "password", PASSPHRASE, "role", "teacher");
        // Posted straight to the port and only pumped, so Start.send's portal sign-in never runs
        // and the sign-in dialog is left waiting for a session.
        host.page.postMessage(new android.webkit.WebMessage(new JSONObject().put("id", ++id).put("action", "signin").put("args", args).toString()));
        host.pump(10000);
        assertTrue("the dialog waits for a session", host.app.login.isShowing());
        // The role chosen in the request appears as the portal query, here portal=teacher.
        assertEquals("https://school-portal.example/login/?portal=teacher", shadowOf(host.app.school).getLastLoadedUrl());
        // Back while the sign-in dialog is open dismisses it; the dialog field is then null.
        host.app.onBackPressed();
        host.pump(100);
        assertNull(host.app.login);
        String working = signIn("teacher");
        // Pausing keeps the next mkdir in the queue, which is why one change is still pending
        // after unlocking.
        result("pause");
        result("mkdir", "id", working, "name", "Term 1");
        result("lock");
        assertTrue(state().getBoolean("locked"));
        assertEquals("Account label or offline passphrase is incorrect.", send("unlock", "alias", alias, "password", "wrong horse battery").getString("error"));
        // A label with surrounding spaces and in upper case still opens the same account.
        result("unlock", "alias", " " + alias.toUpperCase() + " ", "password", PASSPHRASE);
        assertEquals(1, state().getInt("pending"));
        assertEquals(working, named("Term 1").getString("parentId"));
        host.controller.pause();
        // Moves the recorded stop time one minute back, and the looper then advances 61 seconds,
        // so the app sees more than a minute away.
        host.app.stopTime -= 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.pump(500);
        assertTrue("locked after a minute away", state().getBoolean("locked"));
        // After five wrong passphrases even the right one is refused with a wait message instead
        // of being checked.
        for (int attempt = 0; attempt < 5; attempt++) send("unlock", "alias", alias, "password", "wrong horse battery");
        assertEquals("Wait 60 seconds before trying again.", send("unlock", "alias", alias, "password", PASSPHRASE).getString("error"));
    }

    @Test public void importSyncHistoryExportAndCopyKeepTheBytes() throws Exception {
        String working = signIn("teacher");
        String folder = ((JSONObject) result("mkdir", "id", working, "name", "Reports")).getString("id");
        File in = File.createTempFile("report", ".txt"), out = File.createTempFile("export", ".txt");
        Files.write(in.toPath(), "first draft".getBytes(StandardCharsets.UTF_8));
        host.file = in.getPath();
        // Importing the same picker file twice gives one file node with two versions.
        result("import", "id", folder);
        Files.write(in.toPath(), "second draft, longer".getBytes(StandardCharsets.UTF_8));
        result("import", "id", folder);
        File other = File.createTempFile("marks", ".csv");
        Files.write(other.toPath(), "name,mark".getBytes(StandardCharsets.UTF_8));
        // A folder already named like the next file to import, in the same parent; the import must
        // leave it a folder, with no sha256.
        String namesake = ((JSONObject) result("mkdir", "id", folder, "name", other.getName())).getString("id");
        host.file = other.getPath();
        result("import", "id", folder);
        assertFalse("a folder of the same name stays a folder", SchoolFiles.get(host.app).node(namesake).has("sha256"));
        // Renaming the folder leaves other.getName() naming only the imported file, so named()
        // finds it below.
        result("rename", "id", namesake, "name", "Old marks");
        result("sync");
        JSONObject file = named(in.getName());
        assertEquals(folder, named(other.getName()).getString("parentId"));
        assertEquals(0, state().getInt("pending"));
        JSONArray versions = ((JSONObject) result("history", "id", file.getString("id"))).getJSONArray("versions");
        assertEquals(2, versions.length());
        host.file = out.getPath();
        result("export", "id", file.getString("id"), "versionId", versions.getJSONObject(1).getInt("versionId"));
        assertEquals("first draft", Files.readString(out.toPath()));
        result("copy", "id", file.getString("id"), "parentId", working);
        result("sync");
        // Deletes the local encrypted object of the file; the export below must still give the
        // newest bytes, "second draft, longer".
        SchoolFiles.get(host.app).store.object("file_" + file.getString("id")).delete();
        result("export", "id", file.getString("id"));
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
        result("export", "id", named(other.getName()).getString("id"));
        assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(out.toPath()));
        // One export-notice for each of the three exports above.
        assertEquals(3, host.messages.stream().filter(m -> m.contains("The exported file will be outside")).count());
        // Counts the quoted name in the nodes' JSON: splitting "a X b X c" on X gives three
        // pieces, so two occurrences, the file and its copy.
        assertEquals(2, state().getJSONArray("nodes").toString().split("\"" + in.getName() + "\"").length - 1);
        RandomAccessFile large = new RandomAccessFile(in, "rw");
        large.setLength((100 << 20) + 1);
        large.close();
        host.file = in.getPath();
        // The reply carries no error; the refusal appears only as a notice among the messages.
        result("import", "id", folder);
        assertTrue(host.messages.stream().anyMatch(m -> m.contains("File exceeds school upload limit")));
    }

    @Test public void folderWorkQueuesChangesAndSyncPullsAndBlocks() throws Exception {
        String working = signIn("teacher");
        result("pause");
        assertTrue(state().getBoolean("paused"));
        String folder = ((JSONObject) result("mkdir", "id", working, "name", "Term 1")).getString("id");
        String inner = ((JSONObject) result("mkdir", "id", folder, "name", "Week 1")).getString("id");
        // Moving a folder into its own child is refused before anything is queued.
        assertEquals("A folder cannot move into itself.", send("move", "id", folder, "parentId", inner).getString("error"));
        assertEquals("Choose a safe file name.", send("rename", "id", folder, "name", "con.txt").getString("error"));
        assertEquals("This folder is managed by the school.", send("rename", "id", working, "name", "Mine").getString("error"));
        result("rename", "id", inner, "name", "Week 2");
        result("move", "id", inner, "parentId", working);
        result("trash", "id", folder);
        assertEquals("Restore deleted items before editing. Archives are read-only.", send("mkdir", "id", folder, "name", "New").getString("error"));
        result("restore", "id", folder);
        // The six queued changes are the two mkdirs, rename, move, trash and restore; the three
        // refused requests add nothing.
        assertEquals(6, state().getInt("pending"));
        result("pause");
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        // True means the job carries on in the background, so the loop below polls until the
        // shadow reports it finished.
        assertTrue(job.onStartJob(null));
        while (!shadowOf(job).getIsJobFinished()) Thread.sleep(50);
        assertEquals(0, state().getInt("pending"));
        // Another device renames the folder on the school site; the next sync pulls it.
        String session = CookieManager.getInstance().getCookie(SchoolFiles.SITE);
        JSONObject boot = post(session, "bootstrap", new JSONObject());
        post(session, "metadata", SchoolFiles.obj("op", "rename", "id", inner, "name", "Week 3", "nonce", boot.getString("nonce")));
        result("sync");
        // Week 2 was moved under Working Files earlier, so the renamed node is found there.
        assertEquals(working, named("Week 3").getString("parentId"));
        assertFalse(named("Term 1").getBoolean("trashed"));
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("Sign in to the school website first.", send("sync").getString("error"));
        assertTrue(state().getBoolean("locked"));
        assertEquals("Online sign-in is required to renew offline access.", send("unlock", "alias", alias, "password", PASSPHRASE).getString("error"));
        // Reuses the current count without raising it, giving a management label different from
        // this test's teacher label.
        alias = "head" + users;
        signIn("management");
        assertEquals("Other teachers’ files are read-only.", send("rename", "id", folder, "name", "Taken").getString("error"));
    }

    @Test public void settingsRecoveriesAndTheDocumentsProviderFollowTheFlavor() throws Exception {
        // Changing settings needs unlocked files, so this is tried before signing in.
        assertEquals("Unlock your teacher files first.", send("settings", "securityMode", "always").getString("error"));
        String working = signIn("teacher");
        assertEquals("Unknown sign-in option", send("settings", "securityMode", "never").getString("error"));
        result("settings", "securityMode", "always");
        assertEquals("always", state().getJSONObject("settings").getString("securityMode"));
        // A fresh account has no recovery drafts, so any well-formed id is reported missing.
        assertEquals(0, ((JSONObject) result("recoveries")).getJSONArray("items").length());
        assertEquals("Recovery draft not found", send("recover", "id", "0123456789abcdef0123456789abcdef").getString("error"));
        SchoolDocumentsProvider provider = Robolectric.buildContentProvider(SchoolDocumentsProvider.class).create().get();
        // The provider lists no roots and refuses queryDocument with a FileNotFoundException, yet
        // still renames a folder below.
        assertEquals(0, provider.queryRoots(null).getCount());
        assertFalse(provider.isChildDocument(working, working));
        try {
            provider.queryDocument(working, null);
            throw new AssertionError("the provider must stay closed");
        } catch (FileNotFoundException expected) {
            assertEquals("Unlock Manzo Submissions first", expected.getMessage());
        }
        String folder = ((JSONObject) result("mkdir", "id", working, "name", "Term 1")).getString("id");
        assertEquals(folder, provider.renameDocument(folder, "Term 2"));
        assertEquals(folder, named("Term 2").getString("id"));
        try {
            provider.renameDocument(working, "Mine");
            throw new AssertionError("system folders keep their names");
        } catch (FileNotFoundException expected) {
            assertEquals("This folder is managed by the school.", expected.getMessage());
        }
    }

    @Test public void loginNavigationAllowsOnlyThePortalsSignInPage() {
        LoginNavigation gate = new LoginNavigation("https://school-portal.example/login/?portal=teacher");
        assertTrue(gate.allowInitial("https://school-portal.example/login/?portal=teacher"));
        // The query is never compared, so another query on the same sign-in path is allowed.
        assertTrue(gate.allowInitial("https://school-portal.example/login/?action=submit"));
        // Each is refused for one reason: scheme http, path /dashboard/, another host, and a
        // string with spaces, which new URI cannot parse.
        for (String url : new String[]{"http://school-portal.example/login/", "https://school-portal.example/dashboard/", "https://evil.example/login/", "not a url"})
            assertFalse(url, gate.allowInitial(url));
    }

    /**
     * A main-frame GET with no headers; only the URL changes between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static JSONObject post(String cookie, String path, JSONObject body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(SchoolFiles.SITE + "/wp-json/manzo-submissions/v1/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
