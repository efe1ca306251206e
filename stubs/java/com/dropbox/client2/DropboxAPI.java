package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2), which no registry serves. The
 * account is the local folder named by the system property xd1.cloud.dir: the Dropbox path
 * "/Photos/a.jpg" is the file Photos/a.jpg in that folder. Calls on a session without an access
 * token throw DropboxUnlinkedException. The single-letter members carry the names the app calls.
 */
public class DropboxAPI<S extends AndroidAuthSession> {

    /** The system property that names the account's folder. */
    public static final String CLOUD_DIR_PROPERTY = "xd1.cloud.dir";

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /** Account info: the folder's name; a folder has no e-mail address. */
    public Account b() throws DropboxException {
        Account account = new Account();
        account.displayName = root().getName();
        account.email = "";
        return account;
    }

    /**
     * Delta: every entry for a null cursor, else the entries added, changed or deleted since the
     * cursor was given out, in one page. The cursor lists each path with its time and size.
     */
    public b b(String cursor) throws DropboxException {
        File root = root();
        Map<String, String> known = new HashMap<String, String>();
        if (cursor != null) {
            for (String line : cursor.split("\n")) {
                int tab = line.lastIndexOf('\t');
                if (tab > 0) {
                    known.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
        }
        List<File> files = new ArrayList<File>();
        walk(root, files);
        b page = new b();
        page.c = new ArrayList<a_2>();
        StringBuilder next = new StringBuilder();
        for (File file : files) {
            String path = pathOf(root, file);
            String lcPath = path.toLowerCase(Locale.US);
            String stamp = file.lastModified() + ":" + file.length();
            next.append(lcPath).append('\t').append(stamp).append('\n');
            if (!stamp.equals(known.remove(lcPath))) {
                page.c.add(deltaEntry(lcPath, entry(file, path)));
            }
        }
        for (String deleted : known.keySet()) {
            page.c.add(deltaEntry(deleted, null));
        }
        page.b = next.toString();
        page.d = false;
        return page;
    }

    /** Metadata of path; with list, a folder's entries too. */
    public e a(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File root = root();
        File file = existing(root, path);
        e entry = entry(file, pathOf(root, file));
        if (list && file.isDirectory()) {
            entry.o = new ArrayList<e>();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                entry.o.add(entry(child, pathOf(root, child)));
            }
        }
        return entry;
    }

    /** The image at path scaled to fit size, in format. */
    public DropboxInputStream a(String path, ThumbSize size, ThumbFormat format)
            throws DropboxException {
        File file = existing(root(), path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / size.width,
                options.outHeight / size.height));
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
        if (image == null) {
            throw new DropboxException("no thumbnail for " + path);
        }
        float scale = Math.min(1f, Math.min((float) size.width / image.getWidth(),
                (float) size.height / image.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(format.compressFormat, 90, out);
        byte[] bytes = out.toByteArray();
        return new DropboxInputStream(new ByteArrayInputStream(bytes), bytes.length);
    }

    /** Deletes the file or folder at path. */
    public void a(String path) throws DropboxException {
        File file = existing(root(), path);
        if (!delete(file)) {
            throw new DropboxException("cannot delete " + path);
        }
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = existing(root(), path);
        try {
            return new DropboxInputStream(new FileInputStream(file), file.length());
        } catch (FileNotFoundException ex) {
            throw new DropboxException(ex.toString());
        }
    }

    /** Writes the file at path to out, telling listener the bytes written after each block. */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
            throws DropboxException {
        DropboxInputStream in = getFileStream(path, rev);
        try {
            long total = in.getFileInfo().getFileSize();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        } catch (IOException ex) {
            throw new DropboxException(ex.toString());
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                // nothing more to read
            }
        }
    }

    private File root() throws DropboxException {
        if (session == null || !session.isLinked()) {
            throw new DropboxUnlinkedException("the session has no access token");
        }
        String dir = System.getProperty(CLOUD_DIR_PROPERTY);
        if (dir == null || !new File(dir).isDirectory()) {
            throw new DropboxException(CLOUD_DIR_PROPERTY + " names no folder");
        }
        return new File(dir);
    }

    private static File existing(File root, String path) throws DropboxException {
        File file = new File(root, path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        return file;
    }

    private static String pathOf(File root, File file) {
        return "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static void walk(File folder, List<File> into) {
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                into.add(child);
                walk(child, into);
            }
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    private static e entry(File file, String path) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        e entry = new e();
        entry.d = file.isDirectory();
        entry.a = entry.d ? 0 : file.length();
        entry.e = format.format(new Date(file.lastModified()));
        entry.f = entry.e;
        entry.g = path;
        entry.m = !entry.d && type != null && type.startsWith("image/");
        return entry;
    }

    private static a_2 deltaEntry(String lcPath, e metadata) {
        a_2 entry = new a_2();
        entry.a = lcPath;
        entry.b = metadata;
        return entry;
    }

    /** Account info. */
    public static class Account {
        public String displayName;
        public String email;
    }

    /** A delta page: b the next cursor, c the entries, d whether more pages follow. */
    public static class b {
        public String b;
        public List<a_2> c;
        public boolean d;
    }

    /** A delta entry: a the lower-case path, b its metadata, null when it was deleted. */
    public static class a_2 {
        public String a;
        public e b;
    }

    /**
     * Metadata: a size in bytes, d folder, e modified, f the file's own time, g path, m thumbnail
     * exists, n deleted, o a folder's entries.
     */
    public static class e {
        public long a;
        public boolean d;
        public String e;
        public String f;
        public String g;
        public boolean m;
        public boolean n;
        public List<e> o;

        /** The file name. */
        public String a() {
            return g.substring(g.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        private final DropboxFileInfo fileInfo;

        DropboxInputStream(InputStream in, long fileSize) {
            super(in);
            fileInfo = new DropboxFileInfo(fileSize);
        }

        public DropboxFileInfo getFileInfo() {
            return fileInfo;
        }
    }

    public static class DropboxFileInfo {
        private final long fileSize;

        DropboxFileInfo(long fileSize) {
            this.fileSize = fileSize;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    public enum ThumbSize {
        BESTFIT_320x240(320, 240);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPEG(Bitmap.CompressFormat.JPEG);

        final Bitmap.CompressFormat compressFormat;

        ThumbFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
        }
    }
}
