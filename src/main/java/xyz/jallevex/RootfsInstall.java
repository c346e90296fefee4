package xyz.jallevex;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

/**
 * The installed Linux rootfs on the host: where it lives, how a runtime archive (a gzip'd tar of
 * rootfs-relative entries) is checked and unpacked, and how a new one replaces the old. The
 * marker {@code .rootfs-<sha256>} in filesDir names the archive the current rootfs came from.
 */
final class RootfsInstall {
    private static final String MARKER_PREFIX = ".rootfs-";
    /** Most links followed while resolving one link target; more is treated as a loop. */
    private static final int MAX_HOPS = 40;

    private RootfsInstall() {
    }

    static File rootfs(File filesDir) {
        return new File(filesDir, "rootfs");
    }

    /** The runtime replaced by the last upgrade, kept until a healthy start commits the new one. */
    static File previous(File filesDir) {
        return new File(filesDir, "rootfs.previous");
    }

    /** Where an archive is unpacked before it is swapped in; never a live rootfs. */
    static File staging(File filesDir) {
        return new File(filesDir, "rootfs.staging");
    }

    /** True when the rootfs exists and its marker names this archive hash. */
    static boolean isInstalled(File filesDir, String hash) {
        return rootfs(filesDir).isDirectory() && new File(filesDir, MARKER_PREFIX + hash).isFile();
    }

    /**
     * Reads every entry and refuses the archive when one would leave the target: an absolute or
     * {@code ..} path, a path through a link, a link whose target resolves outside the rootfs
     * (absolute targets included, since the host would follow them off the rootfs), or a device
     * or fifo. Returns the total size of the regular files.
     */
    static long validate(InputStream tarGz) throws IOException {
        Map<String, String> links = new HashMap<>();
        List<String> paths = new ArrayList<>();
        long total = 0;
        try (InputStream in = tarGz; TarArchiveInputStream tar = open(in)) {
            TarArchiveEntry e;
            while ((e = tar.getNextEntry()) != null) {
                String path = normalize(e.getName());
                if (path.isEmpty()) continue;
                if (e.isCharacterDevice() || e.isBlockDevice() || e.isFIFO()) {
                    throw refused(e.getName(), "is a device or fifo");
                }
                paths.add(path);
                if (e.isSymbolicLink()) {
                    links.put(path, e.getLinkName());
                } else if (e.isLink()) {
                    paths.add(normalize(e.getLinkName()));
                } else if (!e.isDirectory()) {
                    total += Math.max(0, e.getSize());
                }
            }
        }
        // Checked once the whole archive is known, so the entry order cannot hide a link.
        for (String path : paths) throughLink(path, links);
        for (Map.Entry<String, String> link : links.entrySet()) {
            resolveInside(link.getKey(), link.getValue(), links);
        }
        return total;
    }

    /**
     * Unpacks into target (created; it should not exist), keeping links and permission bits (the
     * owner can always read and write, and enter directories). Paths get the same checks as in
     * validate, as far as the entries seen so far allow. fraction gets 0..1 of totalBytes.
     */
    static void extract(InputStream tarGz, File target, long totalBytes, DoubleConsumer fraction)
            throws IOException {
        Path root = target.toPath();
        Files.createDirectories(root);
        Map<String, String> links = new HashMap<>();
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int shown = -1;
        try (InputStream in = tarGz; TarArchiveInputStream tar = open(in)) {
            TarArchiveEntry e;
            while ((e = tar.getNextEntry()) != null) {
                String path = normalize(e.getName());
                if (path.isEmpty()) continue;
                throughLink(path, links);
                Path out = root.resolve(path);
                Files.createDirectories(out.getParent());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    Files.setPosixFilePermissions(out, perms(e.getMode() | 0700));
                } else if (e.isSymbolicLink()) {
                    resolveInside(path, e.getLinkName(), links);
                    links.put(path, e.getLinkName());
                    Files.createSymbolicLink(out, Paths.get(e.getLinkName()));
                } else if (e.isLink()) {
                    String from = normalize(e.getLinkName());
                    throughLink(from, links);
                    Files.createLink(out, root.resolve(from));
                } else if (e.isCharacterDevice() || e.isBlockDevice() || e.isFIFO()) {
                    throw refused(e.getName(), "is a device or fifo");
                } else {
                    // Never written through a link an earlier entry of the same name left behind.
                    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        int n;
                        while ((n = tar.read(buf)) > 0) {
                            os.write(buf, 0, n);
                            done += n;
                            int pct = totalBytes > 0 ? (int) (done * 100 / totalBytes) : 0;
                            if (pct != shown && fraction != null) {
                                shown = pct;
                                fraction.accept(Math.min(1.0, pct / 100.0));
                            }
                        }
                    }
                    Files.setPosixFilePermissions(out, perms(e.getMode() | 0600));
                }
            }
        }
    }

    /**
     * Swaps staging in as the rootfs and records hash as its marker. The replaced rootfs becomes
     * previous, unless previous already holds one: then the replaced rootfs never had a healthy
     * start and is deleted instead. Markers go first, so a crash midway means a fresh install.
     */
    static void activate(File filesDir, File staging, String hash) throws IOException {
        File current = rootfs(filesDir);
        File prev = previous(filesDir);
        File[] markers = filesDir.listFiles((dir, name) -> name.startsWith(MARKER_PREFIX));
        if (markers == null) throw new IOException("Could not list the runtime markers");
        for (File m : markers) {
            if (!m.delete()) throw new IOException("Could not remove runtime marker " + m.getName());
        }
        if (current.exists()) {
            boolean moved = prev.exists() ? deleteRecursively(current) : current.renameTo(prev);
            if (!moved) throw new IOException("Could not move the old runtime aside");
        }
        if (!staging.renameTo(current)) throw new IOException("Could not activate the new runtime");
        if (!new File(filesDir, MARKER_PREFIX + hash).createNewFile()) {
            throw new IOException("Could not write the runtime marker");
        }
    }

    /**
     * Deletes a file or tree without following links: a link is removed, never its target.
     * Returns true when nothing is left (an absent path included).
     */
    static boolean deleteRecursively(File file) {
        Path p = file.toPath();
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return true;
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            // A read-only directory cannot lose its children; the delete below would then fail.
            file.setWritable(true, true);
            file.setExecutable(true, true);
            File[] children = file.listFiles();
            if (children == null) return false;
            boolean ok = true;
            for (File child : children) ok &= deleteRecursively(child);
            if (!ok) return false;
        }
        try {
            Files.delete(p);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static TarArchiveInputStream open(InputStream tarGz) throws IOException {
        return new TarArchiveInputStream(
                new GzipCompressorInputStream(new BufferedInputStream(tarGz, 64 * 1024)));
    }

    /**
     * The entry's rootfs-relative path without "./", "." or empty segments; "" for the root.
     * Absolute paths and ".." segments are refused.
     */
    private static String normalize(String name) throws IOException {
        if (name.startsWith("/")) throw refused(name, "is absolute");
        StringBuilder b = new StringBuilder();
        for (String seg : name.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) throw refused(name, "climbs out with ..");
            if (b.length() > 0) b.append('/');
            b.append(seg);
        }
        return b.toString();
    }

    /** Refuses a path whose parent directories include one of the links. */
    private static void throughLink(String path, Map<String, String> links) throws IOException {
        int slash = -1;
        while ((slash = path.indexOf('/', slash + 1)) >= 0) {
            if (links.containsKey(path.substring(0, slash))) throw refused(path, "goes through a link");
        }
    }

    /**
     * Follows a link's target from the link's directory, through the archive's other links, and
     * refuses it when it would climb above the rootfs. Dangling targets are fine.
     */
    private static void resolveInside(String linkPath, String target, Map<String, String> links)
            throws IOException {
        if (target.isEmpty() || target.startsWith("/")) {
            throw refused(linkPath, "links outside the runtime (" + target + ")");
        }
        Deque<String> dir = new ArrayDeque<>(Arrays.asList(linkPath.split("/")));
        dir.removeLast();
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(target.split("/")));
        int hops = 0;
        while (!todo.isEmpty()) {
            String seg = todo.removeFirst();
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                if (dir.isEmpty()) throw refused(linkPath, "links outside the runtime (" + target + ")");
                dir.removeLast();
                continue;
            }
            dir.addLast(seg);
            String next = links.get(String.join("/", dir));
            if (next == null) continue;
            if (++hops > MAX_HOPS) throw refused(linkPath, "is a link loop");
            if (next.isEmpty() || next.startsWith("/")) {
                throw refused(linkPath, "links outside the runtime (" + next + ")");
            }
            dir.removeLast();
            List<String> segs = Arrays.asList(next.split("/"));
            for (int i = segs.size() - 1; i >= 0; i--) todo.addFirst(segs.get(i));
        }
    }

    private static IOException refused(String name, String why) {
        return new IOException("Runtime archive refused: entry " + name + " " + why);
    }

    private static Set<PosixFilePermission> perms(int mode) {
        Set<PosixFilePermission> s = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((mode & (0400 >> i)) != 0) s.add(all[i]);
        }
        return s;
    }
}
