package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Google Drive v2 (www.googleapis.com, which the Google client library calls) and
 * Google's OAuth token endpoint (accounts.google.com): a small Drive whose files are those of the
 * cloud folder ({@link CloudFolder}), with about, files.list, files.get, files.delete and
 * changes.list paged by maxResults (100 unless given) and pageToken, downloads (a file's
 * downloadUrl, with ?alt=media) and thumbnails of images and videos (thumbnailLink, no token
 * needed). The change log notes each file added, changed or removed, found by looking at the
 * folder on each request. Nothing is trashed and everything is the user's own, so files.list's q
 * selects every file. Sign-in is a plain stand-in: the token endpoint exchanges any code for an
 * access token (valid for an hour) and a refresh token, and refreshes tokens it issued; the API
 * answers 401 to other or expired access tokens.
 */
final class DriveHost implements HttpHandler, Serializable {

    static final String API_HOST = "www.googleapis.com";
    static final String ACCOUNTS_HOST = "accounts.google.com";

    private static final String BASE = "https://" + API_HOST;
    private static final String FILES = "/drive/v2/files";
    private static final String CHANGES = "/drive/v2/changes";
    private static final String ABOUT = "/drive/v2/about";
    private static final String THUMBNAILS = "/drive/v2/thumbnails/";
    private static final String TOKEN = "/o/oauth2/token";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final int PAGE_SIZE = 100;
    private static final int THUMBNAIL_BOX = 220;
    private static final long TOKEN_SECONDS = 3600;

    /** Access tokens issued, with when each expires (ms). */
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Set<String> refreshTokens = new HashSet<String>();
    /** The change log: by file id, the latest change to it. */
    private final Map<String, Change> changes = new LinkedHashMap<String, Change>();
    private long largestChangeId;

    private static final class Change implements Serializable {
        long id;
        String stamp;
        boolean deleted;
        long time;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                if (host != null && host.toLowerCase(Locale.ROOT).startsWith(ACCOUNTS_HOST)) {
                    token(exchange);
                } else {
                    api(exchange);
                }
            }
        } catch (JSONException | RuntimeException e) {
            CloudFolder.reply(exchange, 500, error(500, "backendError", e.toString()));
        } finally {
            exchange.close();
        }
    }

    // ---- sign-in

    private void token(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = CloudFolder.form(CloudFolder.readBody(exchange));
        String grant = form.get("grant_type");
        if (!"POST".equals(exchange.getRequestMethod()) || !TOKEN.equals(exchange.getRequestURI().getPath())) {
            CloudFolder.reply(exchange, 404, null, null);
            return;
        }
        JSONObject reply = new JSONObject();
        if ("authorization_code".equals(grant) && !form.getOrDefault("code", "").isEmpty()) {
            String refreshToken = UUID.randomUUID().toString().replace("-", "");
            refreshTokens.add(refreshToken);
            reply.put("refresh_token", refreshToken);
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(form.get("refresh_token"))) {
            CloudFolder.reply(exchange, 400, new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        reply.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS);
        CloudFolder.reply(exchange, 200, reply.toString());
    }

    private boolean signedIn(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token != null && token.startsWith("Bearer ")) {
            token = token.substring(7).trim();
        } else {
            token = CloudFolder.query(exchange.getRequestURI()).get("oauth_token");
        }
        Long expires = token == null ? null : accessTokens.get(token);
        return expires != null && expires > System.currentTimeMillis();
    }

    // ---- Drive

    private void api(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = CloudFolder.query(exchange.getRequestURI());
        File root = CloudFolder.root();
        if (path.startsWith(THUMBNAILS)) {
            File file = root == null ? null : CloudFolder.file(root, path.substring(THUMBNAILS.length()));
            byte[] thumbnail = file == null ? null : CloudFolder.thumbnail(file, THUMBNAIL_BOX);
            CloudFolder.reply(exchange, thumbnail == null ? 404 : 200, "image/jpeg", thumbnail);
            return;
        }
        if (!signedIn(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://" + ACCOUNTS_HOST + "/\"");
            CloudFolder.reply(exchange, 401, error(401, "authError", "Invalid Credentials"));
            return;
        }
        if (root == null) {
            CloudFolder.reply(exchange, 500, error(500, "backendError", CloudFolder.DIR_PROPERTY + " names no folder"));
            return;
        }
        scan(root);
        String method = exchange.getRequestMethod();
        if (path.equals(ABOUT)) {
            CloudFolder.reply(exchange, 200, about(root).toString());
        } else if (path.equals(FILES) && method.equals("GET")) {
            CloudFolder.reply(exchange, 200, fileList(root, query).toString());
        } else if (path.equals(CHANGES) && method.equals("GET")) {
            CloudFolder.reply(exchange, 200, changeList(root, query).toString());
        } else if (path.startsWith(FILES + "/")) {
            String id = path.substring(FILES.length() + 1);
            File file = CloudFolder.file(root, id);
            if (file == null) {
                CloudFolder.reply(exchange, 404, error(404, "notFound", "File not found: " + id));
            } else if (method.equals("DELETE")) {
                delete(file);
                scan(root);
                CloudFolder.reply(exchange, 204, null, null);
            } else if ("media".equals(query.get("alt")) && file.isFile()) {
                CloudFolder.replyFile(exchange, file);
            } else {
                CloudFolder.reply(exchange, 200, file(root, file).toString());
            }
        } else {
            CloudFolder.reply(exchange, 404, error(404, "notFound", "Not Found"));
        }
    }

    private JSONObject about(File root) throws JSONException {
        JSONObject user = new JSONObject().put("kind", "drive#user").put("displayName", root.getName())
                .put("emailAddress", root.getName() + "@drive.example").put("isAuthenticatedUser", true);
        return new JSONObject().put("kind", "drive#about").put("name", root.getName()).put("user", user)
                .put("largestChangeId", String.valueOf(largestChangeId)).put("rootFolderId", "root");
    }

    private JSONObject fileList(File root, Map<String, String> query) throws JSONException {
        List<File> all = CloudFolder.walk(root);
        int from = parseInt(query.get("pageToken"), 0);
        int to = Math.min(all.size(), from + parseInt(query.get("maxResults"), PAGE_SIZE));
        JSONArray items = new JSONArray();
        for (int i = from; i < to; i++) {
            items.put(file(root, all.get(i)));
        }
        JSONObject list = new JSONObject().put("kind", "drive#fileList").put("items", items);
        if (to < all.size()) {
            list.put("nextPageToken", String.valueOf(to));
        }
        return list;
    }

    /** The latest change to each file from startChangeId (or pageToken) on, by change id. */
    private JSONObject changeList(File root, Map<String, String> query) throws JSONException {
        long from = parseLong(query.containsKey("pageToken") ? query.get("pageToken") : query.get("startChangeId"), 0);
        int max = parseInt(query.get("maxResults"), PAGE_SIZE);
        List<Map.Entry<String, Change>> due = new ArrayList<Map.Entry<String, Change>>();
        for (Map.Entry<String, Change> entry : changes.entrySet()) {
            if (entry.getValue().id >= from) {
                due.add(entry);
            }
        }
        due.sort((a, b) -> Long.compare(a.getValue().id, b.getValue().id));
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Change> entry : due.subList(0, Math.min(max, due.size()))) {
            Change change = entry.getValue();
            JSONObject item = new JSONObject().put("kind", "drive#change").put("id", String.valueOf(change.id))
                    .put("fileId", entry.getKey()).put("deleted", change.deleted)
                    .put("modificationDate", date(change.time));
            if (!change.deleted) {
                item.put("file", file(root, CloudFolder.file(root, entry.getKey())));
            }
            items.put(item);
        }
        JSONObject list = new JSONObject().put("kind", "drive#changeList").put("items", items)
                .put("largestChangeId", String.valueOf(largestChangeId));
        if (due.size() > max) {
            list.put("nextPageToken", String.valueOf(due.get(max).getValue().id));
        }
        return list;
    }

    private JSONObject file(File root, File file) throws JSONException {
        String id = CloudFolder.id(root, file);
        String modified = date(file.lastModified());
        JSONObject item = new JSONObject().put("kind", "drive#file").put("id", id).put("title", file.getName())
                .put("createdDate", modified).put("modifiedDate", modified)
                .put("labels", new JSONObject().put("starred", false).put("hidden", false).put("trashed", false)
                        .put("restricted", false).put("viewed", true));
        File parent = file.getParentFile();
        item.put("parents", new JSONArray().put(new JSONObject().put("kind", "drive#parentReference")
                .put("id", parent.equals(root) ? "root" : CloudFolder.id(root, parent)).put("isRoot", parent.equals(root))));
        if (file.isDirectory()) {
            return item.put("mimeType", FOLDER_TYPE);
        }
        item.put("mimeType", CloudFolder.type(file)).put("originalFilename", file.getName())
                .put("fileSize", String.valueOf(file.length()))
                .put("downloadUrl", BASE + FILES + "/" + id + "?alt=media");
        if (CloudFolder.isImage(file) || CloudFolder.isVideo(file)) {
            item.put("thumbnailLink", BASE + THUMBNAILS + id);
        }
        return item;
    }

    /** Brings the change log in line with the folder: new or changed files, and removed ones. */
    private void scan(File root) {
        Set<String> present = new HashSet<String>();
        for (File file : CloudFolder.walk(root)) {
            String id = CloudFolder.id(root, file);
            present.add(id);
            String stamp = file.isDirectory() ? "folder" : file.lastModified() + ":" + file.length();
            Change change = changes.get(id);
            if (change == null || change.deleted || !change.stamp.equals(stamp)) {
                change = note(id);
                change.stamp = stamp;
            }
        }
        for (Map.Entry<String, Change> entry : new ArrayList<Map.Entry<String, Change>>(changes.entrySet())) {
            if (!entry.getValue().deleted && !present.contains(entry.getKey())) {
                note(entry.getKey()).deleted = true;
            }
        }
    }

    private Change note(String id) {
        Change change = new Change();
        change.id = ++largestChangeId;
        change.time = System.currentTimeMillis();
        changes.remove(id);
        changes.put(id, change);
        return change;
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        file.delete();
    }

    private static String error(int code, String reason, String message) {
        try {
            JSONObject detail = new JSONObject().put("domain", "global").put("reason", reason).put("message", message);
            return new JSONObject().put("error", new JSONObject().put("errors", new JSONArray().put(detail))
                    .put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3339 in UTC with milliseconds, as Drive writes dates. */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static int parseInt(String value, int otherwise) {
        return (int) parseLong(value, otherwise);
    }

    private static long parseLong(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
