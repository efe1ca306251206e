package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The cloud account that the Drive and Graph stand-ins serve: the local folder named by the system
 * property xd1.cloud.dir, the Dropbox stand-in's folder too. A file's id is its path under the
 * folder, base64url-coded, so ids stay the same across runs. Also the HTTP helpers those hosts share.
 */
final class CloudFolder {

    static final String DIR_PROPERTY = "xd1.cloud.dir";

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "bmp", "image/bmp", "mp4", "video/mp4", "3gp", "video/3gpp", "mov", "video/quicktime",
            "avi", "video/x-msvideo", "mkv", "video/x-matroska", "pdf", "application/pdf", "txt", "text/plain",
            "doc", "application/msword",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls", "application/vnd.ms-excel",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private CloudFolder() {
    }

    /** The folder, or null when the setting names none. */
    static File root() {
        String dir = System.getProperty(DIR_PROPERTY);
        return (dir == null || !new File(dir).isDirectory()) ? null : new File(dir).getAbsoluteFile();
    }

    /** Every file and folder under folder, depth first, each folder before its contents, by name. */
    static List<File> walk(File folder) {
        List<File> all = new ArrayList<File>();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                all.add(child);
                if (child.isDirectory()) {
                    all.addAll(walk(child));
                }
            }
        }
        return all;
    }

    static String id(File root, File file) {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The file or folder an id names, or null when there is none under root. */
    static File file(File root, String id) {
        String path;
        try {
            path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Path resolved = root.toPath().resolve(path).normalize();
        return (path.isEmpty() || !resolved.startsWith(root.toPath()) || !resolved.toFile().exists())
                ? null : resolved.toFile();
    }

    /** The media type by the name's extension; application/octet-stream for others. */
    static String type(File file) {
        String name = file.getName();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }

    static boolean isImage(File file) {
        return type(file).startsWith("image/");
    }

    static boolean isVideo(File file) {
        return type(file).startsWith("video/");
    }

    /** Width and height of an image file, from its header; null when it is none. */
    static int[] size(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A JPEG preview that fits box x box: the image scaled down; for a video, which no decoder here
     * can open, a plain grey 4:3 frame. Null for other files and unreadable images.
     */
    static byte[] thumbnail(File file, int box) throws IOException {
        BufferedImage thumb;
        if (isVideo(file)) {
            thumb = new BufferedImage(box, box * 3 / 4, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
            g.dispose();
        } else {
            BufferedImage image = isImage(file) ? ImageIO.read(file) : null;
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, Math.min((double) box / image.getWidth(), (double) box / image.getHeight()));
            thumb = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                    Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    /** The query's parameters, decoded; the last of a repeated name wins. */
    static Map<String, String> query(URI uri) {
        return form(uri.getRawQuery());
    }

    /** Parameters of a query string or form body, decoded. */
    static Map<String, String> form(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a file's bytes with its type and length; only the headers for HEAD. */
    static void replyFile(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type(file));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = exchange.getResponseBody();
            in.transferTo(out);
        }
    }
}
