/*
 * One account's encrypted store under its own directory: the JSON state (nodes, queue and the
 * fields SchoolFiles keeps) in the file "state", and named objects in files of those names. Every
 * file is AES-GCM with a fresh 12-byte IV written before the ciphertext, so a wrong key fails to
 * open the state.
 */
package za.co.cyririx.submissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileStore {
    final File dir;
    final byte[] key;
    final String scope;
    JSONObject state;

    /**
     * Opens the saved state, or starts one with empty "nodes" and "queue" when there is none. A
     * wrong key or altered bytes make the constructor throw.
     */
    FileStore(File dir, byte[] key, String scope) throws Exception {
        this.dir = dir;
        this.key = key;
        this.scope = scope;
        File saved = object("state");
        state = saved.exists() ? new JSONObject(new String(get("state"), StandardCharsets.UTF_8))
                : new JSONObject().put("nodes", new JSONArray()).put("queue", new JSONArray());
    }

    void save() throws Exception {
        put("state", state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Overwrites the key with zeros; the store cannot read or write after this.
     */
    void close() {
        Arrays.fill(key, (byte) 0);
    }

    File object(String name) {
        return new File(dir, name);
    }

    /**
     * Writes to a temporary file first and renames it over the old one, so a crash never leaves
     * half an object.
     */
    void put(String name, byte[] value) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value);
        byte[] stored = Arrays.copyOf(iv, 12 + encrypted.length);
        System.arraycopy(encrypted, 0, stored, 12, encrypted.length);
        dir.mkdirs();
        File temporary = object(name + ".tmp");
        Files.write(temporary.toPath(), stored);
        Files.move(temporary.toPath(), object(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    byte[] get(String name) throws Exception {
        byte[] stored = Files.readAllBytes(object(name).toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
        return cipher.doFinal(stored, 12, stored.length - 12);
    }

    static byte[] readFully(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
            if (out.size() > limit) throw new IOException("School server reply is too large");
        }
        return out.toByteArray();
    }
}
