/*
 * Keeps a local, encrypted copy of a teacher's file tree and syncs it with the school website's
 * REST endpoints through one process-wide instance. Unlocking derives a key from an offline
 * passphrase and opens a FileStore under the app's files directory: open() does this after an
 * online bootstrap, and unlock() does it offline. After that, every read and edit passes through
 * active(), which checks the store, the auth flag, the screen state and the lease. Local changes
 * become node updates plus queued operations in store.state, and sync() replays them in order
 * before pulling server changes by cursor. Every public method is synchronized on the instance.
 * Editor sessions end in finishEdit, which either commits the edited bytes or keeps them for draft
 * recovery.
 */
package za.co.cyririx.submissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A singleton that holds the single unlocked account, if any. The other methods read and change
 * store, boot, nonce, status and the online flag while holding the instance lock.
 */
public final class SchoolFiles {
    /**
     * The base URL for both cookie lookups and REST calls. request() adds
     * "/wp-json/<namespace>/<path>" to it, so cookies are always read and written under this exact
     * origin.
     */
    public static final String SITE = System.getProperty("submissions.site", "https://school.example");

    /**
     * Marks an HTTP status of 400 or more as distinct from a lost connection. request() rethrows
     * it unchanged, while other IOExceptions are rewrapped as an offline error. sync() reads code
     * 401 or 403 to block the account until the next online sign-in.
     */
    static final class ServerError extends IOException {
        final int code;

        ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Captures the store's scope, directory and a copy of its key when the session starts.
     * finishEdit can then reopen the right account store even if lock() has since closed or
     * replaced the current one. The work file path matches what editFile() builds for the same id.
     */
    static final class EditSession {
        final String id, scope;
        final File directory, file;
        final byte[] key;
        /**
         * Makes finishEdit take effect once per session; later calls return false at once.
         */
        boolean finished;

        EditSession(String id, FileStore store) {
            this.id = id;
            scope = store.scope;
            directory = store.dir;
            key = store.key.clone();
            file = new File(new File(store.dir, "edits"), id + ".work");
        }
    }

    /**
     * Created lazily by get(); it lives for the whole process.
     */
    private static SchoolFiles instance;
    final Context context;
    /**
     * Holds the device id, the per-identity salts, scopes and failure counters, the wrapped
     * personal key and the sign-in setting. Data for one identity sits under keys suffixed with
     * that identity's hash.
     */
    final SharedPreferences prefs;

    /**
     * Null whenever the app is locked; methods that go through active() fail while it is null.
     */
    FileStore store;
    /**
     * The last bootstrap response. Its "actor" object and "teachers" array drive every ownership
     * and write check.
     */
    JSONObject boot;
    /**
     * nonce is added to every request body and reset to empty by lock(). status is the message
     * that view() reports.
     */
    String nonce = "", status = "Sign in to your school account";
    /**
     * request() sets online after each call: true on a parsed response, false on a connectivity
     * error. While paused is true, sync() returns without doing anything.
     */
    boolean online, paused;
    volatile boolean screenUnlocked;
    /**
     * Server clock minus device clock in milliseconds, measured at bootstrap. For example, if the
     * server reports 1,000,500 when the device reads 1,000,000, the offset is 500 and time()
     * returns device time plus 500.
     */
    long offset;

    private SchoolFiles(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("submissions", Context.MODE_PRIVATE);
        // The device id is made once per install from two UUIDs joined together, and saved
        // asynchronously with apply(). It is sent as deviceId on every request.
        if (!prefs.contains("device"))
            prefs.edit().putString("device", UUID.randomUUID().toString() + UUID.randomUUID()).apply();
    }

    /**
     * Stores the application context rather than the caller's context, so the singleton does not
     * keep an Activity alive.
     */
    public static synchronized SchoolFiles get(Context context) {
        if (instance == null) instance = new SchoolFiles(context.getApplicationContext());
        return instance;
    }

    /**
     * Builds a JSON object from alternating key and value arguments. For example, obj("a", 1, "b",
     * 2) gives {"a":1,"b":2}. An odd count overruns the array, and a key that is not a String
     * fails the cast.
     */
    static JSONObject obj(Object... values) throws Exception {
        JSONObject object = new JSONObject();
        for (int k = 0; k < values.length; k += 2) object.put((String) values[k], values[k + 1]);
        return object;
    }

    public synchronized JSONObject request(String namespace, String path, JSONObject body,
                                    String method) throws Exception {
        // The body is rebuilt from its text, so adding deviceId and nonce never changes the
        // caller's object.
        body = new JSONObject(body.toString()).put("deviceId", prefs.getString("device", ""))
                .put("nonce", nonce);
        String urlText = SITE + "/wp-json/" + namespace + "/" + path;
        // For GET, each body field is sent as a URL-encoded query parameter using its optString
        // form, and no request body is written.
        if (method.equals("GET")) {
            ArrayList<String> pairs = new ArrayList<>();
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext();) {
                String key = keys.next();
                pairs.add(URLEncoder.encode(key, "UTF-8") + "=" +
                        URLEncoder.encode(body.optString(key), "UTF-8"));
            }
            urlText += "?" + String.join("&", pairs);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        // Redirects are not followed. A 3xx status counts as below 400, so its body is read
        // through getInputStream and must parse as JSON.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-MZ-School-App", "1");
        connection.setRequestProperty("Content-Type", "application/json");
        // Uses the WebView cookie jar, so a session made by signing in on the website also
        // authorizes these calls.
        String cookies = CookieManager.getInstance().getCookie(SITE);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        try {
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request, including any POST body written above, and blocks until a status
            // arrives.
            int code = connection.getResponseCode();
            // Set-Cookie headers are copied back before the body is read, so error responses can
            // still refresh the session. The entry with a null key is the HTTP status line, which
            // is skipped.
            for (var field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null && field.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String cookie : field.getValue())
                        CookieManager.getInstance().setCookie(SITE, cookie);
            }
            try (InputStream stream = code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream()) {
                if (stream == null) throw new IOException("School server is unavailable");
                JSONObject json = new JSONObject(
                        new String(FileStore.readFully(stream, 1 << 20), StandardCharsets.UTF_8));
                // A 404 from the submissions namespace gets a fixed message telling the user to
                // update the server plugin. Any other error status uses the server's "message"
                // field, or a generic text when that field is missing.
                if (code >= 400)
                    throw new ServerError(code,
                            code == 404 && namespace.equals("manzo-submissions/v1")
                            ? "Update the MySchool plugin on the school website to connect Manzo Submissions."
                            : json.optString("message", "School server could not save the file"));
                online = true;
                return json;
            }
        } catch (ServerError error) {
            throw error;
        } catch (IOException error) {
            online = false;
            // Any transport failure marks the app offline and is shown with the offline message.
            // The original exception is kept as the cause.
            throw new IOException("Offline — changes are saved on this device", error);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject api(String path, JSONObject body, String method) throws Exception {
        return request("manzo-submissions/v1", path, body, method);
    }

    /**
     * Refreshes the nonce that later requests carry and recomputes the clock offset from
     * serverTime. The response includes scope, cursor, teachers and actor, which open() and sync()
     * use.
     */
    JSONObject bootstrap() throws Exception {
        JSONObject data = api("bootstrap", new JSONObject(), "POST");
        nonce = data.getString("nonce");
        offset = data.getLong("serverTime") - System.currentTimeMillis();
        return data;
    }

    /**
     * Binds this device id to the signed-in web session for the given role, then bootstraps and
     * returns the result. The caller passes that result to open().
     */
    public synchronized JSONObject bind(String role) throws Exception {
        request("mz-mobile/v1", "bind-primary", obj( "role", role,
                "edition", "personal", "device_id", prefs.getString("device", "")), "POST");
        return bootstrap();
    }

    /**
     * Returns a 32-byte random key wrapped by a non-exportable AES-GCM key in the Android
     * keystore. The wrapped form is kept in prefs as base64 of IV followed by ciphertext and tag.
     * The first call creates the key and saves it, and later calls unwrap the saved copy.
     */
    byte[] personalKey() throws Exception {
        KeyStore androidKeys = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        androidKeys.load(null);
        if (!androidKeys.containsAlias("ManzoSubmissionsPersonal")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("ManzoSubmissionsPersonal",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        SecretKey wrapper = (SecretKey) androidKeys.getKey("ManzoSubmissionsPersonal", null);
        String encoded = prefs.getString("key", "");
        if (encoded.isEmpty()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the keystore provider generates a fresh 12-byte GCM IV. It is
            // read back with getIV() below.
            cipher.init(Cipher.ENCRYPT_MODE, wrapper);
            byte[] encrypted = cipher.doFinal(key);
            // Stored as the 12-byte IV followed by the wrapped key.
            byte[] stored = new byte[12 + encrypted.length];
            System.arraycopy(cipher.getIV(), 0, stored, 0, 12);
            System.arraycopy(encrypted, 0, stored, 12, encrypted.length);
            prefs.edit().putString("key", Base64.encodeToString(stored, Base64.NO_WRAP))
                    .commit();
            return key;
        }
        // Base64.DEFAULT decoding accepts the NO_WRAP text written above.
        byte[] stored = Base64.decode(encoded, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the 128-bit tag length that matches the default used when wrapping. If the stored
        // bytes have been altered, doFinal throws instead of returning a key.
        cipher.init(Cipher.DECRYPT_MODE, wrapper,
                new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
        return cipher.doFinal(Arrays.copyOfRange(stored, 12, stored.length));
    }

    public synchronized void open(JSONObject bootstrap, String identity, String pin) throws Exception {
        String retainedNonce = nonce;
        // lock() closes any open store and clears the nonce that bind() just got from bootstrap.
        // The nonce is saved first and put back so the calls below stay authorized.
        lock();
        nonce = retainedNonce;
        String scope = bootstrap.getString("scope");
        // The label is trimmed and lower-cased with the root locale, so " Alice " and "alice" open
        // the same account directory.
        identity = identity.trim().toLowerCase(java.util.Locale.ROOT);
        if (identity.isEmpty() || pin.length() < 12) throw new Exception(
                "Choose your account label and an offline passphrase of at least 12 characters.");
        String hash = Crypto.hash(identity.getBytes(StandardCharsets.UTF_8));
        String salt = prefs.getString("salt-" + hash, "");
        // The salt is made once per identity and committed synchronously before the key is
        // derived. unlock() can then derive the same key later.
        if (salt.isEmpty()) {
            salt = UUID.randomUUID().toString();
            prefs.edit().putString("salt-" + hash, salt).commit();
        }
        byte[] key = Crypto.derive(pin, salt);
        File directory = new File(context.getFilesDir(), "accounts/" + hash);
        try {
            // Any failure while opening the store is reported as a wrong passphrase, and the files
            // on disk are left as they are.
            store = new FileStore(directory, key, scope);
        } catch (Exception error) {
            throw new Exception("The offline passphrase is incorrect. Your files are preserved.");
        }
        boot = bootstrap;
        screenUnlocked = true;
        // These state fields let unlock() work offline later: the actor snapshot, a cleared auth
        // block, a seven-day lease and the clock offset.
        store.state.put("actor", bootstrap).put("authBlocked", false).put("lease", lease())
                .put("offset", offset);
        store.save();
        // unlock() needs the scope saved here. Without it, offline unlocking for this identity
        // always fails.
        prefs.edit().putString("scope-" + hash, scope).putString("lastScope", "").commit();
        if (remember()) enroll();
        // The cursor is read from the bootstrap before the manifests are pulled and saved only
        // after pruning. The next sync() then asks for changes from that point on.
        long cursor = bootstrap.getLong("cursor");
        for (int index = 0; index < bootstrap.getJSONArray("teachers").length(); index++) {
            JSONObject teacher = bootstrap.getJSONArray("teachers").getJSONObject(index);
            api("discover", obj("teacherId", teacher.getInt("id")), "POST");
            String after = "";
            // Pages through one teacher's manifest. optString gives an empty string when "next" is
            // missing, which ends the loop.
            do {
                JSONObject manifest = api("manifest", obj("teacherId",
                        teacher.getInt("id"), "after", after), "GET");
                JSONArray nodes = manifest.getJSONArray("nodes");
                for (int item = 0; item < nodes.length(); item++) putNode(nodes.getJSONObject(item));
                after = manifest.optString("next");
            } while (!after.isEmpty());
        }
        // Drops cached nodes for teachers who are no longer in this bootstrap's teacher list.
        prune();
        store.state.put("cursor", cursor);
        store.save();
        recoverCompletedEdits();
        online = true;
        status = "Up to date";
    }

    /**
     * Offline unlock. It needs an earlier online open() for this identity, plus an unexpired lease
     * and no auth block stored in the account state.
     */
    public synchronized void unlock(String identity, String pin) throws Exception {
        String hash = Crypto.hash(identity.trim().toLowerCase(java.util.Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8));
        // A wait time is set after repeated failures and is compared with the device clock.
        if (prefs.getLong("wait-" + hash, 0) > System.currentTimeMillis())
            throw new Exception("Wait 60 seconds before trying again.");
        FileStore unlocked = null;
        try {
            String scope = prefs.getString("scope-" + hash, "");
            // An identity that was never opened online has no saved scope. Throwing here counts as
            // a failed attempt like a wrong passphrase.
            if (scope.isEmpty()) throw new Exception();
            byte[] key = Crypto.derive(pin, prefs.getString("salt-" + hash, ""));
            unlocked = new FileStore(new File(context.getFilesDir(), "accounts/" + hash), key, scope);
            // A store that opened correctly is still refused if the server blocked it or the
            // seven-day lease has passed. This path still counts toward the failure limit.
            if (unlocked.state.optBoolean("authBlocked") || unlocked.state.optLong("lease")
                    < System.currentTimeMillis()) {
                unlocked.close();
                throw new Exception("Online sign-in is required to renew offline access.");
            }
            // The old store is locked before the new one is installed. This clears boot and nonce,
            // so the nonce stays empty until the next bootstrap.
            lock();
            store = unlocked;
            screenUnlocked = true;
            boot = store.state.getJSONObject("actor");
            offset = store.state.optLong("offset");
            status = "Offline — changes are saved on this device";
            prefs.edit().remove("fail-" + hash).apply();
            recoverCompletedEdits();
        } catch (Exception error) {
            // After five failures the counter resets and further attempts wait 60 seconds.
            int failures = prefs.getInt("fail-" + hash, 0) + 1;
            prefs.edit().putInt("fail-" + hash, failures < 5 ? failures : 0)
                    .putLong("wait-" + hash, failures >= 5
                            ? System.currentTimeMillis() + 60000 : 0).apply();
            // Only messages starting with "Online" pass through. Every other cause shows the same
            // generic text, so a wrong label cannot be told apart from a wrong passphrase.
            throw new Exception(error.getMessage() != null && error.getMessage().startsWith("Online")
                    ? error.getMessage() : "Account label or offline passphrase is incorrect.");
        }
    }


    /**
     * Closes and forgets the open store, the bootstrap and the nonce. status and online are left
     * unchanged.
     */
    public synchronized void lock() {
        screenUnlocked = false;
        if (store != null) store.close();
        store = null;
        boot = null;
        nonce = "";
    }

    /**
     * The checks run in a fixed order, so the first failing condition decides the message. The
     * lease is compared with the device clock, not the server-adjusted time().
     */
    void active() throws Exception {
        if (store == null) throw new Exception("Unlock your teacher files first.");
        if (store.state.optBoolean("authBlocked"))
            throw new Exception("Sign in online to refresh this device’s school access.");
        if (!screenUnlocked) throw new Exception("Unlock this device first.");
        if (store.state.optLong("lease") < System.currentTimeMillis())
            throw new Exception("Sign in online to renew offline access.");
    }

    public synchronized JSONArray nodes() throws Exception {
        active();
        // Returns the array held in store.state, not a copy, so changes made by a caller go
        // straight into the state that the next save() writes.
        return store.state.getJSONArray("nodes");
    }

    /**
     * Finds a node by a linear id search and accepts it only if its teacherId is among the
     * bootstrap's teachers. An unknown id throws FileNotFoundException, and a foreign teacher's
     * node throws SecurityException.
     */
    public synchronized JSONObject node(String id) throws Exception {
        active();
        JSONArray list = nodes();
        for (int index = 0; index < list.length(); index++) {
            if (!id.equals(list.getJSONObject(index).getString("id"))) continue;
            JSONObject node = list.getJSONObject(index);
            boolean owned = false;
            JSONArray teachers = boot.getJSONArray("teachers");
            for (int teacher = 0; teacher < teachers.length(); teacher++)
                if (teachers.getJSONObject(teacher).getInt("id") == node.getInt("teacherId"))
                    owned = true;
            if (!owned) throw new SecurityException("This teacher folder is private.");
            return node;
        }
        throw new FileNotFoundException("File not available on this device");
    }

    /**
     * Replaces the node with the same id, or appends it if none exists. It does not save; callers
     * call store.save() themselves.
     */
    void putNode(JSONObject node) throws Exception {
        JSONArray list = store.state.getJSONArray("nodes");
        for (int index = 0; index < list.length(); index++) {
            if (node.getString("id").equals(list.getJSONObject(index).getString("id"))) {
                list.put(index, node);
                return;
            }
        }
        list.put(node);
    }

    /**
     * Keeps only nodes whose teacherId is in boot's teacher list. It goes through nodes(), so the
     * account must pass active().
     */
    void prune() throws Exception {
        Set<Integer> teachers = new HashSet<>();
        JSONArray boundary = boot.getJSONArray("teachers");
        for (int index = 0; index < boundary.length(); index++)
            teachers.add(boundary.getJSONObject(index).getInt("id"));
        JSONArray input = nodes(), retained = new JSONArray();
        for (int index = 0; index < input.length(); index++)
            if (teachers.contains(input.getJSONObject(index).getInt("teacherId")))
                retained.put(input.getJSONObject(index));
        store.state.put("nodes", retained);
    }

    /**
     * Rejects empty names, control characters, reserved path characters, names over 200 UTF-8
     * bytes, trailing dots or spaces, and reserved device names. For example, "con.txt" is
     * rejected but "console.txt" passes, because the pattern needs "." or the end right after the
     * reserved word.
     */
    static String validName(String name) throws Exception {
        boolean unsafe = false;
        for (char character : name.toCharArray())
            if (character < 32 || "<>:\"/|?*".indexOf(character) >= 0 || character == '\\')
                unsafe = true;
        if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 200 || unsafe ||
                name.endsWith(".") || name.endsWith(" ") || name.matches(
                "(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:[.].*)?$"))
            throw new Exception("Choose a safe file name.");
        return name;
    }

    /**
     * Requires the actor to own the node and not be an admin. It then walks up the parent chain
     * through node(), failing on a repeated id, a trashed ancestor or an archive. A missing parent
     * ends the walk with FileNotFoundException.
     */
    void writable(JSONObject node, boolean includeTarget) throws Exception {
        if (boot.getJSONObject("actor").optInt("id") != node.getInt("teacherId") ||
                boot.getJSONObject("actor").optString("role").equals("admin"))
            throw new Exception("Other teachers’ files are read-only.");
        Set<String> seen = new HashSet<>();
        for (JSONObject cursor = node; cursor != null; ) {
            if (!seen.add(cursor.getString("id"))) throw new Exception("Folder cycle");
            if (cursor.optBoolean("trashed") || cursor.optString("systemKind").equals("archive"))
                throw new Exception("Restore deleted items before editing. Archives are read-only.");
            String parent = cursor.optString("parentId");
            cursor = parent.isEmpty() ? null : node(parent);
        }
        // With includeTarget set to false, the node itself must also not be a system-managed
        // folder. Callers pass true when the node is only a parent or destination.
        if (!includeTarget && !node.optString("systemKind").isEmpty())
            throw new Exception("This folder is managed by the school.");
    }

    /**
     * Current time in server terms, used for editedAt and closedAt stamps.
     */
    long time() { return System.currentTimeMillis() + offset; }

    /**
     * Keeps any existing operationId, which is how replayed edits stay idempotent. It saves at
     * once, so the queued operation survives a crash.
     */
    void enqueue(JSONObject operation) throws Exception {
        if (!operation.has("operationId"))
            operation.put("operationId", UUID.randomUUID().toString());
        store.state.getJSONArray("queue").put(operation);
        store.save();
    }

    /**
     * Applies mkdir, rename, move, trash or restore locally, queues the matching operation, and
     * returns the updated node. restore skips writable(), because writable() rejects trashed items
     * and a restore would otherwise never pass.
     */
    public synchronized JSONObject metadata(String op, String id, JSONObject input) throws Exception {
        JSONObject current = node(id);
        if (current.getInt("teacherId") != boot.getJSONObject("actor").getInt("id"))
            throw new Exception("Other teachers’ files are read-only.");
        // For mkdir, the target is the parent folder, so includeTarget is true and system folders
        // can still receive new subfolders.
        if (!op.equals("restore")) writable(current, op.equals("mkdir"));
        JSONObject operation = obj("op", op, "id", id, "editedAt", time());
        // A deep copy, so the list entry changes only when putNode runs after the operation is
        // queued.
        JSONObject changed = new JSONObject(current.toString());
        if (op.equals("mkdir")) {
            String name = validName(input.getString("name"));
            String child = "mds_" + UUID.randomUUID().toString().replace("-", "");
            operation.put("id", child).put("parentId", id).put("name", name);
            // For mkdir, the returned node is the new child, and the parent is left unchanged.
            changed = obj("id", child, "parentId", id, "name", name,
                    "kind", "folder", "teacherId", current.getInt("teacherId"), "year",
                    current.optInt("year"), "trashed", false);
        } else if (op.equals("rename")) {
            String name = validName(input.getString("name"));
            operation.put("name", name);
            changed.put("name", name);
        } else if (op.equals("move")) {
            // The destination must be a writable folder owned by the same teacher. The upward walk
            // from it fails if the moved item is one of its ancestors, which blocks moving a
            // folder into its own subtree.
            JSONObject target = node(input.getString("parentId"));
            writable(target, true);
            if (!target.getString("kind").equals("folder") || target.getInt("teacherId")
                    != current.getInt("teacherId"))
                throw new Exception("Move inside the same teacher folder.");
            for (JSONObject cursor = target; cursor != null; ) {
                if (cursor.getString("id").equals(id))
                    throw new Exception("A folder cannot move into itself.");
                String parent = cursor.optString("parentId");
                cursor = parent.isEmpty() ? null : node(parent);
            }
            operation.put("parentId", target.getString("id"));
            changed.put("parentId", target.getString("id"));
        } else if (op.equals("trash")) changed.put("trashed", true);
        else if (op.equals("restore")) changed.put("trashed", false);
        else throw new Exception("Unknown file operation");
        // The operation is queued and saved before the node changes, so a crash in between leaves
        // a queued change that sync() can still send.
        enqueue(operation);
        putNode(changed);
        store.save();
        notifyFiles();
        return changed;
    }

    /**
     * Creates a file node locally only, with size 0 and no queued operation.
     */
    public synchronized JSONObject createEmpty(String parentId, String name) throws Exception {
        JSONObject parent = node(parentId);
        writable(parent, true);
        // Files may only go into ordinary folders, not the teacher, year or archive system
        // folders.
        if (!parent.getString("kind").equals("folder") ||
                Arrays.asList("teacher", "year", "archive").contains(parent.optString("systemKind")))
            throw new Exception("Choose Working Files or Submissions.");
        JSONObject node = obj("id", "mds_" + UUID.randomUUID().toString().replace("-", ""),
                "parentId", parentId, "name", validName(name), "kind", "file",
                "teacherId", parent.getInt("teacherId"), "year", parent.optInt("year"), "size", 0,
                "trashed", false);
        putNode(node);
        store.save();
        return node;
    }

    public synchronized String saveFile(String parentId, String name, byte[] bytes, String targetId)
            throws Exception {
        return stageFile(parentId, name, bytes, targetId, null);
    }

    /**
     * Validates the write and then records two things: a content snapshot for upload, and an
     * updated node with a local file_ copy. With editSession set, its operationId and editedAt are
     * reused so a repeated commit does no extra work.
     */
    synchronized String stageFile(String parentId, String name, byte[] bytes, String targetId,
                                  JSONObject editSession) throws Exception {
        JSONObject parent = node(parentId);
        writable(parent, true);
        if (!parent.getString("kind").equals("folder") ||
                Arrays.asList("teacher", "year", "archive").contains(parent.optString("systemKind")))
            throw new Exception("Choose Working Files or Submissions.");
        validName(name);
        // Size must be from 1 byte up to the bootstrap's maxBytes. When maxBytes is missing the
        // limit is 100 << 20, which is 104,857,600 bytes.
        if (bytes.length < 1 || bytes.length > boot.optLong("maxBytes", 100 << 20))
            throw new Exception("File is empty or exceeds the school limit.");
        JSONObject target = targetId.isEmpty() ? null : node(targetId);
        // With no explicit target, a non-trashed sibling file with the same name ignoring case is
        // overwritten. Saving "Notes.txt" next to "notes.txt" replaces that file rather than
        // adding a second one; a folder of that name is never a target.
        if (target == null) {
            JSONArray nodes = nodes();
            for (int index = 0; index < nodes.length(); index++) {
                JSONObject candidate = nodes.getJSONObject(index);
                if (candidate.optString("parentId").equals(parentId) &&
                        candidate.optString("name").equalsIgnoreCase(name) &&
                        candidate.optString("kind").equals("file") &&
                        !candidate.optBoolean("trashed")) {
                    target = candidate;
                    break;
                }
            }
        }
        String id = target == null
                ? "mds_" + UUID.randomUUID().toString().replace("-", "") : target.getString("id");
        // An existing target must itself be editable and not a system-managed node.
        if (target != null) writable(target, false);
        String hash = Crypto.hash(bytes);
        String operationId = editSession == null ? UUID.randomUUID().toString()
                : editSession.getString("operationId");
        // A replayed operation must carry the same content as the one already queued.
        JSONArray queue = store.state.getJSONArray("queue");
        // A queued operation with the same operationId and the same hash returns its node id
        // without doing anything more. A different hash is refused, so one edit cannot be staged
        // with two contents.
        for (int index = 0; index < queue.length(); index++) {
            JSONObject pending = queue.getJSONObject(index);
            if (pending.optString("operationId").equals(operationId)) {
                if (!hash.equals(pending.optString("sha256")))
                    throw new Exception("A recovery operation contains different content.");
                return pending.getString("id");
            }
        }
        // The snapshot name comes from the operationId, so each queued upload keeps its own bytes
        // even if file_<id> is overwritten by a later save.
        String snapshot = "snapshot_" + Crypto.hash(operationId.getBytes(StandardCharsets.UTF_8))
                .substring(0, 40);
        store.put(snapshot, bytes);
        long editedAt = editSession == null ? time() : editSession.getLong("editedAt");
        JSONObject operation = obj("op", "content", "id", id, "parentId", parentId,
                "name", name, "size", bytes.length, "sha256", hash, "snapshot", snapshot,
                "operationId", operationId, "editedAt", editedAt);
        enqueue(operation);
        if (target == null) target = obj("id", id, "parentId", parentId, "name", name,
                "kind", "file", "teacherId", parent.getInt("teacherId"), "year", parent.optInt("year"));
        // target may be the live list entry returned by node(), so these changes apply in place.
        // putNode then writes the same object back.
        target.put("sha256", hash).put("size", bytes.length).put("trashed", false);
        putNode(target);
        store.put("file_" + id, bytes);
        store.save();
        notifyFiles();
        return id;
    }

    /**
     * Returns file bytes. versionId 0 means the current version and is served locally when
     * possible; any other versionId is always downloaded.
     */
    public synchronized byte[] content(String id, int versionId) throws Exception {
        JSONObject node = node(id);
        if (versionId == 0) {
            JSONArray queue = store.state.getJSONArray("queue");
            // Searches newest first, so the latest unsent save of this file wins over older queued
            // ones.
            for (int index = queue.length() - 1; index >= 0; index--) {
                JSONObject operation = queue.getJSONObject(index);
                if (operation.optString("id").equals(id) &&
                        operation.optString("op").equals("content"))
                    return store.get(operation.getString("snapshot"));
            }
            // The file_ copy is used only if the hash cached for this id matches the node's
            // current sha256, which means the copy is not stale.
            if (store.state.optJSONObject("cache") != null && node.optString("sha256")
                    .equals(store.state.getJSONObject("cache").optString(id)) &&
                    store.object("file_" + id).exists()) return store.get("file_" + id);
        }
        // online reflects the last request's outcome, so downloads are not attempted after a
        // failed call until a request succeeds again.
        if (!online)
            throw new IOException("This file version is not available offline. Connect once to download it.");
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        int next = 0;
        JSONObject response;
        // Downloads in pages: each reply carries base64 data and the next offset, and a negative
        // next ends the loop.
        while (true) {
            response = api("content", obj("id", id,
                    "versionId", versionId, "offset", next), "GET");
            merged.write(Base64.decode(response.getString("data"), Base64.DEFAULT));
            next = response.getInt("next");
            if (next < 0) break;
        }
        byte[] bytes = merged.toByteArray();
        // The combined bytes are checked against the size and hash in the final page's reply.
        if (bytes.length != response.getInt("size") || !Crypto.hash(bytes)
                .equals(response.getString("sha256")))
            throw new IOException("Downloaded file failed its integrity check");
        // Only the current version is cached, together with its hash, so the local check above can
        // serve it next time.
        if (versionId == 0) {
            store.put("file_" + id, bytes);
            JSONObject cache = store.state.optJSONObject("cache");
            if (cache == null) cache = new JSONObject();
            cache.put(id, response.getString("sha256"));
            store.state.put("cache", cache);
            store.save();
        }
        return bytes;
    }

    // Replaces locally created nodes with a matching server node of the same name and kind,
    // and repoints queued operations and children to it.
    void adoptAliases() throws Exception {
        // An alias is the local node of a queued content or mkdir operation that has no revision
        // or versionId, meaning the server has not confirmed it. A canonical node is a different,
        // confirmed, non-trashed node with the same parent, the same name ignoring case and the
        // same kind.
        JSONArray queue = store.state.getJSONArray("queue");
        JSONArray nodes = nodes();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject operation = queue.getJSONObject(index);
            if (!Arrays.asList("content", "mkdir").contains(operation.optString("op"))) continue;
            JSONObject alias = null;
            for (int item = 0; item < nodes.length(); item++)
                if (nodes.getJSONObject(item).optString("id").equals(operation.optString("id")))
                    alias = nodes.getJSONObject(item);
            if (alias == null || alias.optLong("revision") > 0 || alias.optLong("versionId") > 0)
                continue;
            JSONObject canonical = null;
            for (int item = 0; item < nodes.length(); item++) {
                JSONObject candidate = nodes.getJSONObject(item);
                if (!candidate.optString("id").equals(alias.optString("id")) &&
                        candidate.optString("parentId").equals(operation.optString("parentId")) &&
                        candidate.optString("name").equalsIgnoreCase(operation.optString("name")) &&
                        candidate.optString("kind").equals(alias.optString("kind")) &&
                        !candidate.optBoolean("trashed") && (candidate.optLong("revision") > 0 ||
                        candidate.optLong("versionId") > 0)) {
                    canonical = candidate;
                    break;
                }
            }
            if (canonical == null) continue;
            String from = alias.getString("id"), to = canonical.getString("id");
            JSONArray newQueue = new JSONArray();
            for (int item = 0; item < queue.length(); item++) {
                JSONObject change = queue.getJSONObject(item);
                boolean changed = false;
                if (change.optString("id").equals(from)) {
                    // The alias's own mkdir is dropped, because the folder already exists on the
                    // server under the canonical id.
                    if (change.optString("op").equals("mkdir")) continue;
                    change.put("id", to);
                    changed = true;
                }
                if (change.optString("parentId").equals(from)) {
                    change.put("parentId", to);
                    changed = true;
                }
                // Rewritten operations get a fresh operationId and lose any error, so the server
                // treats them as new requests.
                if (changed) change.put("operationId", UUID.randomUUID().toString()).remove("error");
                newQueue.put(change);
            }
            JSONArray newNodes = new JSONArray();
            for (int item = 0; item < nodes.length(); item++) {
                JSONObject node = nodes.getJSONObject(item);
                if (node.optString("id").equals(from)) continue;
                if (node.optString("parentId").equals(from)) node.put("parentId", to);
                newNodes.put(node);
            }
            queue = newQueue;
            nodes = newNodes;
            store.state.put("queue", queue).put("nodes", nodes);
            store.save();
            // The queue and node arrays were replaced, so the scan starts again from the first
            // entry. Each adoption removes one alias node, so the restarts eventually stop.
            index = -1;
        }
    }

    /**
     * Runs in this order: bootstrap, scope check, lease refresh, prune, alias adoption, upload of
     * the queue in order, then paged download of server changes. It does nothing while locked or
     * paused.
     */
    public synchronized void sync() throws Exception {
        if (store == null || paused) return;
        active();
        try {
            JSONObject bootstrap = bootstrap();
            // A different scope means the web session now belongs to another account. The
            // resulting 403 is handled below by blocking and locking this store.
            if (!bootstrap.getString("scope").equals(store.scope))
                throw new ServerError(403, "Account changed. Unlock its own protected files.");
            boot = bootstrap;
            screenUnlocked = true;
            if (remember() && !store.state.has("resume")) enroll();
            // Each successful sync extends the offline lease by seven days from now.
            store.state.put("actor", bootstrap).put("lease", lease());
            prune();
            store.save();
            adoptAliases();
            JSONArray queue = store.state.getJSONArray("queue");
            // The index moves forward only on failure; on success the entry is removed, and the
            // next one takes its place.
            for (int index = 0; index < queue.length(); ) {
                JSONObject operation = queue.getJSONObject(index);
                try {
                    JSONObject result;
                    if (operation.getString("op").equals("content")) {
                        byte[] payload = store.get(operation.getString("snapshot"));
                        // The upload-begin body is the queued operation minus its local-only
                        // fields: snapshot, op and error.
                        JSONObject begin = new JSONObject(operation.toString());
                        begin.remove("snapshot");
                        begin.remove("op");
                        begin.remove("error");
                        JSONObject upload = api("upload-begin", begin, "POST");
                        Object received = upload.opt("received");
                        // Chunks the server reports as already received are skipped.
                        for (int part = 0; part * (256 << 10) < payload.length; part++) {
                            if (!((received instanceof JSONObject object && object.has(String.valueOf(part))) ||
                                    (received instanceof JSONArray values && part < values.length() && !values.isNull(part))))
                                api("upload-chunk", obj("uploadId", upload.getString("uploadId"),
                                        "index", part, "data", Base64.encodeToString(Arrays.copyOfRange(payload,
                                        part * (256 << 10), Math.min(payload.length,
                                        (part + 1) * (256 << 10))), Base64.NO_WRAP)), "POST");
                        }
                        result = api("upload-finish", obj("uploadId", upload.getString("uploadId")), "POST");
                    } else {
                        JSONObject body = new JSONObject(operation.toString());
                        body.remove("error");
                        result = api("metadata", body, "POST");
                    }
                    if (result.has("node")) putNode(result.getJSONObject("node"));
                    // The operation is removed and saved before its snapshot is handled, so a
                    // crash from here on does not upload it again.
                    queue.remove(index);
                    store.save();
                    if (operation.has("snapshot")) {
                        // If the server's stored hash matches, the snapshot becomes the cached
                        // file_ copy. The snapshot file is deleted either way.
                        if (result.has("node") && operation.optString("sha256").equals(
                                result.getJSONObject("node").optString("sha256"))) {
                            byte[] value = store.get(operation.getString("snapshot"));
                            store.put("file_" + operation.getString("id"), value);
                            JSONObject cache = store.state.optJSONObject("cache");
                            if (cache == null) cache = new JSONObject();
                            cache.put(operation.getString("id"), operation.getString("sha256"));
                            store.state.put("cache", cache);
                            store.save();
                        }
                        store.object(operation.getString("snapshot")).delete();
                    }
                } catch (Exception error) {
                    // Errors are kept per operationId in queueErrors, and view() shows them for
                    // operations still in the queue.
                    JSONObject errors = store.state.optJSONObject("queueErrors");
                    if (errors == null) errors = new JSONObject();
                    errors.put(operation.getString("operationId"), error.getMessage());
                    store.state.put("queueErrors", errors);
                    operation.remove("error");
                    store.save();
                    // Auth failures (401 or 403) and lost connections end the whole sync, leaving
                    // the rest of the queue for later. Any other failure, such as a rejected
                    // operation, is recorded and skipped.
                    if (error instanceof ServerError server && (server.code == 401 || server.code == 403)
                            || error instanceof IOException && !(error instanceof ServerError)) throw error;
                    index++;
                }
            }
            // Pulls changes page by page from the saved cursor and saves after each page, so an
            // interrupted pull resumes where it stopped.
            while (true) {
                JSONObject changes = api("changes", obj("cursor", store.state.optLong("cursor")), "GET");
                JSONArray nodes = changes.getJSONArray("nodes");
                for (int index = 0; index < nodes.length(); index++) putNode(nodes.getJSONObject(index));
                store.state.put("cursor", changes.getLong("cursor"));
                boolean more = changes.getBoolean("hasMore");
                store.save();
                if (!more) break;
            }
            online = true;
            status = "Up to date";
            notifyFiles();
        } catch (ServerError error) {
            status = error.getMessage();
            // On 401 or 403, the flag is saved before locking. active() and unlock() then refuse
            // the store until open() clears the flag after an online sign-in.
            if (error.code == 401 || error.code == 403) {
                if (store != null) {
                    store.state.put("authBlocked", true);
                    store.save();
                }
                lock();
            }
            throw error;
        } catch (Exception error) {
            status = error.getMessage();
            throw error;
        }
    }

    /**
     * Builds the state shown to the UI. An expired lease locks the store first. While locked, the
     * actor, nodes, errors, pending ids and recovery count are left empty or zero.
     */
    public synchronized JSONObject view() throws Exception {
        if (store != null && store.state.optLong("lease") < System.currentTimeMillis()) {
            lock();
            status = "Sign in online to renew offline access";
        }
        boolean sessionLocked = store == null || !screenUnlocked
                || store.state.optBoolean("authBlocked");
        // Errors are listed only for operations still in the queue, named by their "name" field or
        // "File change" when there is none.
        JSONArray errors = new JSONArray();
        if (!sessionLocked) {
            JSONArray queue = store.state.getJSONArray("queue");
            for (int index = 0; index < queue.length(); index++)
                if (store.state.optJSONObject("queueErrors") != null &&
                        store.state.getJSONObject("queueErrors").has(
                        queue.getJSONObject(index).getString("operationId")))
                    errors.put(obj("name", queue.getJSONObject(index).optString("name", "File change"),
                            "error", store.state.getJSONObject("queueErrors")
                            .getString(queue.getJSONObject(index).getString("operationId"))));
        }
        JSONArray pendingIds = new JSONArray();
        if (!sessionLocked) {
            JSONArray queue = store.state.getJSONArray("queue");
            for (int index = 0; index < queue.length(); index++)
                pendingIds.put(queue.getJSONObject(index).optString("id"));
        }
        return obj("pendingIds", pendingIds,
                "settings", obj("securityMode", prefs.getString("securityMode", "remember")),
                "canContinue", false, "recoveryCount", sessionLocked ? 0 : editRecoveries().length(),
                "mobile", true, "community", true, "locked", sessionLocked, "online", online,
                "paused", paused, "status", status, "actor",
                sessionLocked ? JSONObject.NULL : boot.getJSONObject("actor"),
                "nodes", sessionLocked ? new JSONArray() : nodes(), "pending",
                sessionLocked ? 0 : store.state.getJSONArray("queue").length(), "errors", errors);
    }

    public synchronized boolean available() { return false; }

    synchronized EditSession beginEdit(String id, boolean truncate) throws Exception {
        throw new SecurityException("Shared devices use the protected file browser.");
    }

    /**
     * Returns true only when the edit was committed into the unlocked store during this call. In
     * every other case the edit record is kept or discarded and the method returns false.
     */
    synchronized boolean finishEdit(EditSession session, IOException saveFailure) throws Exception {
        if (session.finished) return false;
        session.finished = true;
        FileStore target = null;
        boolean temporary = false;
        try {
            // If the app is locked or unlocked to another account, the session's own store is
            // opened temporarily with its saved key and closed in finally.
            if (store == null || !store.scope.equals(session.scope)) {
                target = new FileStore(session.directory, session.key.clone(), session.scope);
                temporary = true;
            } else target = store;
            JSONObject edits = target.state.optJSONObject("edits");
            if (edits == null || !edits.has(session.id)) return false;
            JSONObject edit = edits.getJSONObject(session.id);
            // closed is true only when the editor confirmed its save. commitEdit and
            // recoverCompletedEdits act only on closed edits.
            edit.put("closed", saveFailure == null).put("closedAt", time());
            if (saveFailure != null)
                edit.put("error", "The editing app closed before confirming its save.");
            if (session.file.exists()) {
                byte[] docBytes = Files.readAllBytes(session.file.toPath());
                edit.put("sha256", Crypto.hash(docBytes)).put("size", docBytes.length);
                // If the save was confirmed and the content is unchanged from when editing began,
                // the record and the work file are dropped.
                if (saveFailure == null && edit.getString("sha256").equals(edit.getString("initialHash"))) {
                    edits.remove(session.id);
                    target.save();
                    session.file.delete();
                    return false;
                }
            }
            target.save();
            // Commits only into the current unlocked store and only after a confirmed save.
            // Otherwise the record stays for recoverCompletedEdits or draft recovery.
            if (temporary || !screenUnlocked || saveFailure != null) return false;
            commitEdit(session.id);
            return true;
        } finally {
            if (temporary && target != null) target.close();
            // The session's key copy is overwritten with zeros, so a finished session cannot be
            // used to reopen the store.
            Arrays.fill(session.key, (byte) 0);
        }
    }

    File editFile(String id) throws Exception {
        // Only 32 lowercase hex characters are accepted, which keeps the id from leaving the edits
        // directory.
        if (!id.matches("[a-f0-9]{32}")) throw new SecurityException("Invalid recovery reference");
        return new File(new File(store.dir, "edits"), id + ".work");
    }

    /**
     * Stages a closed edit's work file as a content operation with operationId "edit_" + id, so
     * repeating the commit does nothing new. If the file's hash no longer matches the one recorded
     * at close, the edit is reopened with an error instead.
     */
    synchronized void commitEdit(String id) throws Exception {
        active();
        JSONObject edits = store.state.optJSONObject("edits");
        if (edits == null || !edits.has(id)) return;
        JSONObject session = edits.getJSONObject(id);
        if (!session.optBoolean("closed")) return;
        File source = editFile(id);
        if (!source.exists()) return;
        byte[] data = Files.readAllBytes(source.toPath());
        if (!Crypto.hash(data).equals(session.optString("sha256"))) {
            session.put("closed", false).put("error",
                    "A later edit was found. Recover it as a draft.");
            store.save();
            return;
        }
        // An empty work file is left in place; stageFile would reject zero bytes anyway.
        if (data.length == 0) return;
        stageFile(session.getString("parentId"), session.getString("name"), data,
                session.getString("nodeId"), obj("operationId", "edit_" + id, "editedAt",
                session.getLong("closedAt")));
        edits.remove(id);
        store.save();
        source.delete();
    }

    synchronized void recoverCompletedEdits() throws Exception {
        if (store == null || !screenUnlocked) return;
        JSONObject edits = store.state.optJSONObject("edits");
        if (edits == null) return;
        ArrayList<String> identifiers = new ArrayList<>();
        // The keys are copied first, because commitEdit removes entries from edits while this loop
        // runs.
        for (java.util.Iterator<String> keys = edits.keys(); keys.hasNext();) identifiers.add(keys.next());
        for (String identifier : identifiers) {
            if (edits.optJSONObject(identifier) != null && edits.getJSONObject(identifier)
                    .optBoolean("closed")) try {
                commitEdit(identifier);
            } catch (Exception saveError) {
                edits.getJSONObject(identifier).put("error",
                        "This edit is safely retained. Recover it as a draft.");
                store.save();
            }
        }
    }

    /**
     * Lists edit records that are not yet recovered, whose node is still visible to this actor,
     * and whose work file exists and is non-empty.
     */
    synchronized JSONArray editRecoveries() throws Exception {
        JSONArray result = new JSONArray();
        if (store == null || !screenUnlocked) return result;
        JSONObject edits = store.state.optJSONObject("edits");
        if (edits == null) return result;
        for (java.util.Iterator<String> keys = edits.keys(); keys.hasNext();) {
            String identifier = keys.next();
            JSONObject session = edits.getJSONObject(identifier);
            if (session.optBoolean("recovered")) continue;
            try {
                node(session.getString("nodeId"));
            } catch (Exception removed) {
                continue;
            }
            File source = editFile(identifier);
            if (source.exists() && source.length() > 0)
                result.put(obj("id", identifier, "name", session.getString("name"),
                        "reason", session.optString("error",
                        "The editing app stopped before confirming its save. Close that editor, then recover a draft."),
                        "createdAt", session.optLong("createdAt")));
        }
        return result;
    }

    /**
     * Copies a retained edit into the actor's Working Files folder as a new file and marks the
     * record as recovered. The record and its work file are kept.
     */
    synchronized String recoverEdit(String id) throws Exception {
        active();
        JSONObject edits = store.state.optJSONObject("edits");
        if (edits == null || !edits.has(id)) throw new Exception("Recovery draft not found");
        JSONObject session = edits.getJSONObject(id);
        node(session.getString("nodeId"));
        JSONArray nodes = nodes();
        JSONObject destination = null;
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject candidate = nodes.getJSONObject(index);
            if (candidate.optString("systemKind").equals("working") &&
                    candidate.getInt("teacherId") == boot.getJSONObject("actor").getInt("id")) {
                destination = candidate;
                break;
            }
        }
        if (destination == null) throw new Exception("Connect once to load your Working Files folder.");
        byte[] data = Files.readAllBytes(editFile(id).toPath());
        String originalName = session.getString("name"), name = originalName, extension = "";
        int dot = originalName.lastIndexOf('.');
        if (dot >= 0) {
            extension = originalName.substring(dot);
            name = originalName.substring(0, dot);
        }
        if (name.length() > 90) name = name.substring(0, 90);
        // The base name is cut to 90 characters, and the first six characters of the id are added
        // before the extension. For example, "Essay.docx" with id "3fa9c1…" becomes "Recovered
        // Essay 3fa9c1.docx".
        String recoveredName = "Recovered " + name + " " + id.substring(0, 6) + extension;
        // Passing the earlier recoveredId as the target, together with the fixed operationId
        // "recovery_" + id, makes a second recovery reuse the same node.
        String recoveredNode = stageFile(destination.getString("id"), recoveredName, data,
                session.optString("recoveredId", ""), obj("operationId",
                "recovery_" + id, "editedAt", session.optLong("createdAt", time())));
        session.put("recovered", true).put("recoveredId", recoveredNode);
        store.save();
        return recoveredNode;
    }

    /**
     * 604,800,000 ms equals seven days.
     */
    long lease() { return System.currentTimeMillis() + 604800000L; }

    /**
     * Gets a device token from the server and saves it with the actor's role under "resume".
     * Cookies are then flushed so the web session survives a restart.
     */
    synchronized void enroll() throws Exception {
        if (!remember() || store == null) return;
        JSONObject account = request("mz-mobile/v1", "device-enroll",
                obj("device_id", prefs.getString("device", "")), "POST");
        store.state.put("resume", obj("token", account.getString("token"),
                "role", boot.getJSONObject("actor").optString("role", "teacher")));
        store.save();
        CookieManager.getInstance().flush();
    }

    boolean remember() { return false; }

    /**
     * Accepts only "remember", "device" or "always", and saves synchronously. view() reports the
     * saved value.
     */
    synchronized void setSettings(JSONObject value) throws Exception {
        active();
        String mode = value.optString("securityMode", "remember");
        if (!Arrays.asList("remember", "device", "always").contains(mode))
            throw new Exception("Unknown sign-in option");
        prefs.edit().putString("securityMode", mode).commit();
    }

    /**
     * Notifies observers of the document provider's roots URI for the "<package>.documents"
     * authority, so file pickers reload after local changes.
     */
    void notifyFiles() {
        context.getContentResolver().notifyChange(
                android.provider.DocumentsContract.buildRootsUri(
                        context.getPackageName() + ".documents"), null);
    }


}
