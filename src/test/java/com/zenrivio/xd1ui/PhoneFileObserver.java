package com.zenrivio.xd1ui;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's FileObserver (set for every test in robolectric.properties): Robolectric's shadow
 * opens an inotify instance for each observer and never closes it, so the observers that the app
 * leaves behind pile up in the test JVM until the host's limit (128) is reached, and then no new
 * folder is watched. A phone's observers share one instance and go with the app's process; here
 * they are closed when the Phone quits. Java's folder watch, under the shadow, reports a file
 * moved within a folder as deleted and created; a phone's inotify reports it as moved from and
 * moved to, and the observer here does so too (the file that went keeps its inode under its new
 * name). A phone's process watches a path once, and its newest observer of that path takes the
 * path's events (the older ones get none), all on one thread; here too, though each observer has
 * its own watch and thread.
 */
@Implements(FileObserver.class)
public class PhoneFileObserver extends ShadowFileObserver {

    private static final List<PhoneFileObserver> OPEN = new ArrayList<PhoneFileObserver>();
    /** The observer that takes each watched folder's events: the last one started on it. */
    private static final Map<String, PhoneFileObserver> NEWEST = new HashMap<String, PhoneFileObserver>();

    public PhoneFileObserver() {
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    /** Starts the shadow's watch, which hands its events to the app's observer through Moves. */
    @Implementation
    @Override
    protected synchronized void startWatching() throws IOException {
        Object real = ReflectionHelpers.getField(this, "realFileObserver");
        Map<String, ?> dirs = ReflectionHelpers.getField(this, "watchedDirectories");
        if (!(real instanceof Moves) && dirs.size() == 1) {
            ReflectionHelpers.setField(ShadowFileObserver.class, this, "realFileObserver",
                    new Moves(this, (FileObserver) real, new File(dirs.keySet().iterator().next())));
        }
        boolean idle = ReflectionHelpers.getField(this, "watcherRunnable") == null;
        super.startWatching();
        if (idle && ReflectionHelpers.getField(this, "watcherRunnable") != null) {
            synchronized (NEWEST) {
                for (String dir : dirs.keySet()) {
                    NEWEST.put(dir, this);
                }
            }
        }
    }

    /**
     * One folder's events as a phone reports them: a delete whose inode stays in the folder under
     * another name is a move from, and that name's create the move to.
     */
    private static final class Moves extends FileObserver {
        private final PhoneFileObserver owner;
        private final FileObserver real;
        private final File dir;
        private final Map<String, Object> inodes = new HashMap<String, Object>();
        private String movedTo;

        Moves(PhoneFileObserver owner, FileObserver real, File dir) {
            super(dir.getPath(), 0);
            this.owner = owner;
            this.real = real;
            this.dir = dir;
            String[] names = dir.list();
            for (String name : names == null ? new String[0] : names) {
                inodes.put(name, inode(name));
            }
        }

        @Override
        public void onEvent(int event, String name) {
            synchronized (NEWEST) {
                if (NEWEST.get(dir.getPath()) != owner) {
                    return;
                }
            }
            synchronized (Moves.class) {
                deliver(event, name);
            }
        }

        private void deliver(int event, String name) {
            Object gone = inodes.get(name);
            String[] names = dir.list();
            for (String other : event == DELETE && gone != null && names != null ? names : new String[0]) {
                if (gone.equals(inode(other))) {
                    movedTo = other;
                    event = MOVED_FROM;
                }
            }
            if (event == CREATE && name.equals(movedTo)) {
                movedTo = null;
                event = MOVED_TO;
            }
            inodes.put(name, inode(name));
            real.onEvent(event, name);
        }

        private Object inode(String name) {
            try {
                return Files.readAttributes(new File(dir, name).toPath(), BasicFileAttributes.class).fileKey();
            } catch (IOException gone) {
                return null;
            }
        }
    }

    /** Stops every observer made so far and closes its inotify instance, as the process ends. */
    static void closeAll() {
        synchronized (OPEN) {
            for (PhoneFileObserver observer : OPEN) {
                observer.stopWatching();
                try {
                    ((WatchService) ReflectionHelpers.getField(observer, "watchService")).close();
                } catch (IOException ignored) {
                    // already gone
                }
            }
            OPEN.clear();
        }
        synchronized (NEWEST) {
            NEWEST.clear();
        }
    }
}
