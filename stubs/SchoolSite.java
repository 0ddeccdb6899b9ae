/*
 * Stand-in for the school website and its sign-in portal, for runs and tests on this machine; it
 * is not the real site. Plain Java, state in memory: `java stubs/SchoolSite.java PORT` (0 = any
 * free port) listens on 127.0.0.1 and prints "listening PORT". It serves only what SchoolFiles
 * calls: POST /login?user=NAME&role=teacher|management sets a session cookie (the portal pages are
 * not rebuilt), /wp-json/mz-mobile/v1/bind-primary and /wp-json/manzo-submissions/v1/{bootstrap,
 * discover, manifest, changes, metadata, upload-begin, upload-chunk, upload-finish, content,
 * history}. Errors answer {"message": ...} with their status.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class SchoolSite {
    static final int PAGE = 100, CHUNK = 256 << 10;
    static final Map<String, Map<String, Object>> sessions = new HashMap<>();
    static final Map<String, Integer> users = new LinkedHashMap<>();
    static final List<Map<String, Object>> nodes = new ArrayList<>();
    static final Map<String, List<Map<String, Object>>> versions = new HashMap<>();
    static final Map<String, Map<String, Object>> uploads = new HashMap<>();
    static final Map<String, Long> changed = new HashMap<>();
    static final Map<Object, Boolean> discovered = new HashMap<>();
    static long cursor = 0, nextVersion = 0;

    static class Failure extends Exception {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SchoolSite::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    @SuppressWarnings("unchecked")
    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        Object reply;
        try {
            Map<String, Object> body = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                body.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Only the query string and a body starting with "{" become parameters; a form-encoded
            // body is ignored here, whereas WordPress REST routes also read form-encoded bodies as
            // parameters.
            if (text.startsWith("{")) body.putAll((Map<String, Object>) new Json(text).value());
            reply = route(exchange, exchange.getRequestURI().getPath(), body);
        } catch (Failure failure) {
            code = failure.code;
            // Errors carry only "message" with the HTTP status; WordPress REST errors also carry a
            // "code" string and a "data" object holding the status.
            reply = Map.of("message", failure.getMessage());
        } catch (Exception error) {
            code = 400;
            reply = Map.of("message", String.valueOf(error.getMessage()));
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static Object route(HttpExchange exchange, String path, Map<String, Object> body) throws Exception {
        if (path.equals("/login")) {
            String user = text(body, "user");
            if (user.isEmpty()) throw new Failure(400, "Enter a user name");
            users.putIfAbsent(user, users.size() + 1);
            String token = UUID.randomUUID().toString();
            sessions.put(token, new HashMap<>(Map.of("id", users.get(user), "role", text(body, "role").equals("management") ? "management" : "teacher", "nonce", "")));
            exchange.getResponseHeaders().add("Set-Cookie", "mz_session=" + token + "; Path=/; HttpOnly");
            return Map.of("user", user);
        }
        Map<String, Object> session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) for (String cookie : cookies.split(";\\s*"))
            if (cookie.startsWith("mz_session=")) session = sessions.get(cookie.substring(11));
        if (session == null) throw new Failure(401, "Sign in to the school website first.");
        if (path.equals("/wp-json/mz-mobile/v1/bind-primary")) {
            session.put("device", text(body, "device_id"));
            return Map.of();
        }
        int actor = (Integer) session.get("id");
        List<Object> teachers = new ArrayList<>();
        if (session.get("role").equals("management")) teachers.addAll(users.values());
        else teachers.add(actor);
        if (path.equals("/wp-json/manzo-submissions/v1/bootstrap")) {
            session.put("nonce", UUID.randomUUID().toString());
            List<Object> list = new ArrayList<>();
            for (Object id : teachers) list.add(Map.of("id", id));
            return Map.of("nonce", session.get("nonce"), "serverTime", System.currentTimeMillis(), "scope", "school-" + actor,
                    "cursor", cursor, "actor", Map.of("id", actor, "role", session.get("role")), "teachers", list, "maxBytes", 100 << 20);
        }
        if (!session.get("nonce").equals(text(body, "nonce"))) throw new Failure(403, "Your school session expired. Sign in again.");
        String action = path.substring(path.lastIndexOf('/') + 1);
        switch (action) {
            case "discover": {
                long teacher = number(body, "teacherId");
                if (!teachers.contains((int) teacher)) throw new Failure(403, "This teacher folder is private.");
                if (discovered.put(teacher, true) == null) {
                    String top = folder(null, "", "Teacher " + teacher, "teacher", teacher).get("id").toString();
                    String year = folder(null, top, "2026", "year", teacher).get("id").toString();
                    folder(null, year, "Working Files", "working", teacher);
                    folder(null, top, "Archive", "archive", teacher);
                }
                return Map.of();
            }
            case "manifest": {
                long teacher = number(body, "teacherId");
                String after = text(body, "after");
                List<Object> page = new ArrayList<>();
                boolean started = after.isEmpty();
                String next = "";
                for (Map<String, Object> node : nodes) {
                    if (((Number) node.get("teacherId")).longValue() != teacher || !teachers.contains((int) teacher)) continue;
                    if (!started) { started = node.get("id").equals(after); continue; }
                    if (page.size() == PAGE) { next = ((Map<?, ?>) page.get(PAGE - 1)).get("id").toString(); break; }
                    page.add(node);
                }
                return Map.of("nodes", page, "next", next);
            }
            case "changes": {
                long from = number(body, "cursor"), last = from;
                TreeMap<Long, Map<String, Object>> sorted = new TreeMap<>();
                for (Map<String, Object> node : nodes)
                    if (changed.get(node.get("id")) > from && teachers.contains(((Number) node.get("teacherId")).intValue()))
                        sorted.put(changed.get(node.get("id")), node);
                List<Object> page = new ArrayList<>();
                for (Map.Entry<Long, Map<String, Object>> entry : sorted.entrySet()) {
                    if (page.size() == PAGE) break;
                    page.add(entry.getValue());
                    last = entry.getKey();
                }
                return Map.of("nodes", page, "cursor", page.size() < sorted.size() ? last : Math.max(from, cursor), "hasMore", page.size() < sorted.size());
            }
            case "metadata": {
                String op = text(body, "op");
                Map<String, Object> node = op.equals("mkdir") ? find(text(body, "parentId")) : find(text(body, "id"));
                if (((Number) node.get("teacherId")).intValue() != actor) throw new Failure(409, "Other teachers’ files are read-only.");
                if (op.equals("mkdir")) {
                    Map<String, Object> existing = lookup(text(body, "id"));
                    node = existing != null ? existing : folder(text(body, "id"), node.get("id").toString(), text(body, "name"), "", ((Number) node.get("teacherId")).longValue());
                } else if (op.equals("rename")) node.put("name", text(body, "name"));
                else if (op.equals("move")) node.put("parentId", find(text(body, "parentId")).get("id"));
                else if (op.equals("trash") || op.equals("restore")) node.put("trashed", op.equals("trash"));
                else throw new Failure(400, "Unknown file operation");
                return Map.of("node", touch(node));
            }
            case "upload-begin": {
                Map<String, Object> parent = find(text(body, "parentId"));
                if (((Number) parent.get("teacherId")).intValue() != actor) throw new Failure(409, "Other teachers’ files are read-only.");
                if (number(body, "size") > 100 << 20) throw new Failure(413, "File exceeds the school limit.");
                for (Map.Entry<String, Map<String, Object>> upload : uploads.entrySet())
                    if (upload.getValue().get("operationId").equals(body.get("operationId")))
                        return Map.of("uploadId", upload.getKey(), "received", received(upload.getValue()));
                String id = UUID.randomUUID().toString();
                body.put("chunks", new TreeMap<Long, byte[]>());
                body.put("teacherId", parent.get("teacherId"));
                uploads.put(id, body);
                return Map.of("uploadId", id, "received", received(body));
            }
            case "upload-chunk": {
                chunks(upload(body)).put(number(body, "index"), Base64.getDecoder().decode(text(body, "data")));
                return Map.of();
            }
            case "upload-finish": {
                Map<String, Object> upload = upload(body);
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] chunk : chunks(upload).values()) joined.write(chunk);
                byte[] data = joined.toByteArray();
                if (data.length != number(upload, "size") || !hash(data).equals(upload.get("sha256")))
                    throw new Failure(422, "The uploaded file failed its integrity check.");
                uploads.remove(text(body, "uploadId"));
                Map<String, Object> node = lookup(text(upload, "id"));
                if (node == null) {
                    node = folder(text(upload, "id"), text(upload, "parentId"), text(upload, "name"), "", ((Number) upload.get("teacherId")).longValue());
                    node.put("kind", "file");
                }
                Map<String, Object> version = new LinkedHashMap<>(Map.of("versionId", ++nextVersion, "size", data.length, "sha256", hash(data),
                        "modified", upload.getOrDefault("editedAt", System.currentTimeMillis())));
                versions.computeIfAbsent(node.get("id").toString(), key -> new ArrayList<>()).add(0, version);
                version.put("data", data);
                node.put("name", text(upload, "name"));
                node.put("versionId", nextVersion);
                node.put("sha256", version.get("sha256"));
                node.put("size", data.length);
                node.put("trashed", false);
                return Map.of("node", touch(node));
            }
            case "content": {
                Map<String, Object> version = null;
                for (Map<String, Object> candidate : history(body))
                    if (number(body, "versionId") == 0 || number(candidate, "versionId") == number(body, "versionId")) { version = candidate; break; }
                if (version == null) throw new Failure(404, "This file version does not exist.");
                byte[] data = (byte[]) version.get("data");
                int offset = (int) number(body, "offset"), end = Math.min(data.length, offset + CHUNK);
                return Map.of("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, end)),
                        "next", end < data.length ? end : -1, "size", data.length, "sha256", version.get("sha256"));
            }
            case "history": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> version : history(body)) {
                    Map<String, Object> copy = new LinkedHashMap<>(version);
                    copy.remove("data");
                    list.add(copy);
                }
                return Map.of("versions", list);
            }
            default:
                throw new Failure(404, "No route was found matching the URL.");
        }
    }

    static List<Map<String, Object>> history(Map<String, Object> body) throws Exception {
        Map<String, Object> node = find(text(body, "id"));
        if (!node.get("kind").equals("file")) throw new Failure(400, "Folders have no versions.");
        return versions.getOrDefault(node.get("id").toString(), List.of());
    }

    static Map<String, Object> folder(String id, String parentId, String name, String systemKind, long teacher) {
        Map<String, Object> node = new LinkedHashMap<>(Map.of("id", id != null ? id : "srv_" + UUID.randomUUID().toString().replace("-", ""),
                "parentId", parentId, "name", name, "kind", "folder", "teacherId", teacher, "year", 2026,
                "systemKind", systemKind, "trashed", false, "revision", 0));
        nodes.add(node);
        return touch(node);
    }

    static Map<String, Object> touch(Map<String, Object> node) {
        node.put("revision", number(node, "revision") + 1);
        node.put("modified", System.currentTimeMillis());
        changed.put(node.get("id").toString(), ++cursor);
        return node;
    }

    static Map<String, Object> lookup(String id) {
        for (Map<String, Object> node : nodes) if (node.get("id").equals(id)) return node;
        return null;
    }

    static Map<String, Object> find(String id) throws Failure {
        Map<String, Object> node = lookup(id);
        if (node == null) throw new Failure(404, "File not found on the school website.");
        return node;
    }

    static Map<String, Object> upload(Map<String, Object> body) throws Failure {
        Map<String, Object> upload = uploads.get(text(body, "uploadId"));
        if (upload == null) throw new Failure(404, "Upload not found; start it again.");
        return upload;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<Long, byte[]> chunks(Map<String, Object> upload) { return (TreeMap<Long, byte[]>) upload.get("chunks"); }

    static Map<String, Object> received(Map<String, Object> upload) {
        Map<String, Object> indices = new LinkedHashMap<>();
        for (Long index : chunks(upload).keySet()) indices.put(String.valueOf(index), true);
        return indices;
    }

    static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : value instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : value.toString();
    }

    static long number(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof Number n ? n.longValue() : text(body, key).isEmpty() ? 0 : Long.parseLong(text(body, key));
    }

    static String hash(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", value));
        return out.toString();
    }

    /** The little JSON this site needs: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        final String text;
        int at;
        Json(String text) { this.text = text; }

        Object value() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            char first = text.charAt(at);
            if (first == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++;
                    object.put(key, value());
                    if (skip() == ',') at++;
                }
                at++;
                return object;
            }
            if (first == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    array.add(value());
                    if (skip() == ',') at++;
                }
                at++;
                return array;
            }
            if (first == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char c = text.charAt(at);
                    if (c == '\\') {
                        c = text.charAt(++at);
                        if (c == 'u') { c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16); at += 4; }
                        else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                    out.append(c);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof Map<?, ?> map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) parts.add(write(entry.getKey().toString()) + ":" + write(entry.getValue()));
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object item : list) parts.add(write(item));
                return "[" + String.join(",", parts) + "]";
            }
            if (value instanceof String string) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : string.toCharArray())
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return out.append('"').toString();
            }
            return value.toString();
        }
    }
}
