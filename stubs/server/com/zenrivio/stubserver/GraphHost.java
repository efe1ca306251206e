package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Facebook's Graph API v2.2 (graph.facebook.com) as far as the app reads it: /me,
 * /me/albums, an album's /photos (with since), /photos?ids= (the first page of each album's photos
 * by album id) and /me/videos/uploaded, paged by limit and an after cursor with paging.next. The
 * account is the cloud folder ({@link CloudFolder}): each subfolder is an album of the images
 * under it, and every video in the folder is an uploaded video. Photos and videos are served from
 * this host too, full size under /media/ and as previews under /thumbs/. Any access token is
 * taken (sign-in is the SDK's stand-in, or the web page's redirect); the user id is the setting
 * xd1.facebook.userid, the name the folder's.
 */
final class GraphHost implements HttpHandler {

    static final String HOST = "graph.facebook.com";

    private static final String BASE = "https://" + HOST;
    private static final String VERSION = "/v2.2";
    private static final String MEDIA = "/media/";
    private static final String THUMBS = "/thumbs/";
    private static final int THUMBNAIL_BOX = 320;
    private static final int DEFAULT_LIMIT = 25;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException | RuntimeException e) {
            CloudFolder.reply(exchange, 500, error(e.toString(), "GraphMethodException", 1));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = CloudFolder.query(exchange.getRequestURI());
        File root = CloudFolder.root();
        if (path.startsWith(MEDIA) || path.startsWith(THUMBS)) {
            String id = path.substring(path.indexOf('/', 1) + 1).split("[/.]")[0];
            File file = root == null ? null : CloudFolder.file(root, id);
            if (file == null || !file.isFile()) {
                CloudFolder.reply(exchange, 404, null, null);
            } else if (path.startsWith(MEDIA)) {
                CloudFolder.replyFile(exchange, file);
            } else {
                byte[] thumbnail = CloudFolder.thumbnail(file, THUMBNAIL_BOX);
                CloudFolder.reply(exchange, thumbnail == null ? 404 : 200, "image/jpeg", thumbnail);
            }
            return;
        }
        String token = query.get("access_token");
        if (token == null || token.isEmpty()) {
            CloudFolder.reply(exchange, 400, error("An active access token must be used to query information"
                    + " about the current user.", "OAuthException", 2500));
            return;
        }
        if (root == null || !path.startsWith(VERSION + "/")) {
            CloudFolder.reply(exchange, 400, error("Unsupported get request.", "GraphMethodException", 100));
            return;
        }
        String node = path.substring(VERSION.length());
        JSONObject reply = null;
        if (node.equals("/me")) {
            reply = new JSONObject().put("id", userId()).put("name", root.getName())
                    .put("email", root.getName() + "@facebook.example");
        } else if (node.equals("/me/albums")) {
            List<JSONObject> albums = new ArrayList<JSONObject>();
            for (File folder : CloudFolder.walk(root)) {
                if (folder.isDirectory() && folder.getParentFile().equals(root)) {
                    albums.add(album(root, folder));
                }
            }
            reply = page(node, query, albums);
        } else if (node.equals("/me/videos/uploaded")) {
            List<JSONObject> videos = new ArrayList<JSONObject>();
            for (File file : CloudFolder.walk(root)) {
                if (file.isFile() && CloudFolder.isVideo(file)) {
                    videos.add(video(root, file));
                }
            }
            reply = page(node, query, videos);
        } else if (node.equals("/photos") && query.containsKey("ids")) {
            reply = new JSONObject();
            for (String id : query.get("ids").split(",")) {
                JSONObject photos = photos(root, id, query);
                if (photos == null) {
                    reply = null;
                    break;
                }
                reply.put(id, photos);
            }
        } else if (node.endsWith("/photos")) {
            reply = photos(root, node.substring(1, node.length() - "/photos".length()), query);
        }
        if (reply == null) {
            CloudFolder.reply(exchange, 400, error("Unsupported get request.", "GraphMethodException", 100));
        } else {
            CloudFolder.reply(exchange, 200, reply.toString());
        }
    }

    /** A page of an album's photos, or null when albumId names no album. */
    private JSONObject photos(File root, String albumId, Map<String, String> query) throws JSONException {
        File folder = CloudFolder.file(root, albumId);
        if (folder == null || !folder.isDirectory() || !folder.getParentFile().equals(root)) {
            return null;
        }
        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) * 1000 : 0;
        List<JSONObject> photos = new ArrayList<JSONObject>();
        for (File file : images(folder)) {
            if (file.lastModified() / 1000 * 1000 >= since) {
                photos.add(photo(root, file));
            }
        }
        return page("/" + albumId + "/photos", query, photos);
    }

    private JSONObject album(File root, File folder) throws JSONException {
        List<File> images = images(folder);
        JSONObject album = new JSONObject().put("id", CloudFolder.id(root, folder)).put("from", from(root))
                .put("name", folder.getName()).put("link", "https://www.facebook.com/album.php?fbid="
                        + CloudFolder.id(root, folder))
                .put("count", images.size()).put("type", "normal").put("privacy", "everyone")
                .put("can_upload", false).put("created_time", date(folder.lastModified()))
                .put("updated_time", date(folder.lastModified()));
        if (!images.isEmpty()) {
            album.put("cover_photo", CloudFolder.id(root, images.get(0)));
        }
        return album;
    }

    private JSONObject photo(File root, File file) throws JSONException {
        String id = CloudFolder.id(root, file);
        String thumb = BASE + THUMBS + id + ".jpg";
        JSONArray images = new JSONArray();
        int[] size = CloudFolder.size(file);
        int width = size == null ? 0 : size[0];
        int height = size == null ? 0 : size[1];
        images.put(new JSONObject().put("width", width).put("height", height).put("source", media(id, file)));
        double scale = Math.min(1.0, Math.min((double) THUMBNAIL_BOX / Math.max(1, width),
                (double) THUMBNAIL_BOX / Math.max(1, height)));
        images.put(new JSONObject().put("width", Math.max(1, (int) Math.round(width * scale)))
                .put("height", Math.max(1, (int) Math.round(height * scale))).put("source", thumb));
        return new JSONObject().put("id", id).put("from", from(root)).put("picture", thumb)
                .put("source", media(id, file)).put("width", width).put("height", height).put("images", images)
                .put("link", "https://www.facebook.com/photo.php?fbid=" + id)
                .put("created_time", date(file.lastModified())).put("updated_time", date(file.lastModified()));
    }

    private JSONObject video(File root, File file) throws JSONException {
        String id = CloudFolder.id(root, file);
        return new JSONObject().put("id", id).put("from", from(root)).put("picture", BASE + THUMBS + id + ".jpg")
                .put("source", media(id, file)).put("created_time", date(file.lastModified()))
                .put("updated_time", date(file.lastModified()));
    }

    /**
     * One page of items from the after cursor on, limit long, with paging.next when more follow;
     * next repeats the query with the next cursor.
     */
    private static JSONObject page(String node, Map<String, String> query, List<JSONObject> items)
            throws JSONException {
        int from = query.containsKey("after") ? Integer.parseInt(new String(Base64.getUrlDecoder()
                .decode(query.get("after")), StandardCharsets.UTF_8)) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DEFAULT_LIMIT;
        int to = Math.min(items.size(), from + limit);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(items.get(i));
        }
        JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", cursor(from))
                .put("after", cursor(to)));
        if (to < items.size()) {
            StringBuilder next = new StringBuilder(BASE + VERSION + node + "?");
            for (Map.Entry<String, String> param : query.entrySet()) {
                if (!param.getKey().equals("after") && !param.getKey().equals("ids")) {
                    next.append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
                }
            }
            paging.put("next", next.append("after=").append(cursor(to)).toString());
        }
        return new JSONObject().put("data", data).put("paging", paging);
    }

    private static List<File> images(File folder) {
        List<File> images = new ArrayList<File>();
        for (File file : CloudFolder.walk(folder)) {
            if (file.isFile() && CloudFolder.isImage(file)) {
                images.add(file);
            }
        }
        return images;
    }

    /** The full-size URL; it ends in the file's name, as a CDN's does, with other signs made _. */
    private static String media(String id, File file) {
        return BASE + MEDIA + id + "/" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static JSONObject from(File root) throws JSONException {
        return new JSONObject().put("id", userId()).put("name", root.getName());
    }

    private static String userId() {
        return System.getProperty("xd1.facebook.userid", "1");
    }

    private static String cursor(int position) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(position)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String error(String message, String type, int code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)
                    .put("code", code)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Graph's time format, in UTC. */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
