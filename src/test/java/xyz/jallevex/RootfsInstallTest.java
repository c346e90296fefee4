/*
 * Checks RootfsInstall's archive handling on gzipped tars built in memory with commons-compress.
 * validate and extract both refuse entries whose path or link target leads outside the target
 * directory, extract keeps symlinks and exec bits, and deleteRecursively removes links without
 * touching what they point to. The file, link and tar helpers at the bottom build each archive,
 * and each file entry carries the same five bytes.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootfsInstallTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void entriesThatWouldLeaveTheTargetAreRefused() throws Exception {
        // Each archive leaves the target a different way: a parent path, an absolute path, a link
        // upward or to an absolute path, a chain of links, and a file written beneath a link.
        byte[][] bad = {
                tar(file("../evil", 0644)),
                tar(file("/etc/evil", 0644)),
                tar(link("up", "../..")),
                tar(link("abs", "/etc")),
                // "d" reaches the root, so "x" climbs one above it: only following links sees it.
                tar(link("a/d", ".."), link("x", "a/d/..")),
                // A file written through a link would land wherever the link points.
                tar(link("lib", "usr/lib"), file("lib/f", 0644)),
        };
        for (byte[] archive : bad) {
            try {
                // validate must throw an IOException whose message contains refused; extract then
                // gets a fresh target each time, so one case's leftovers cannot affect the next.
                RootfsInstall.validate(new ByteArrayInputStream(archive));
                fail("accepted a bad archive");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("refused"));
            }
            File target = new File(tmp.getRoot(), "t" + System.nanoTime());
            try {
                RootfsInstall.extract(new ByteArrayInputStream(archive), target, 1, null);
                fail("extracted a bad archive");
            } catch (IOException expected) {
                // refused by the same checks
            }
        }
        // The ../evil entry would land in tmp's root, one level above each target directory, so it
        // must not exist there.
        assertFalse(new File(tmp.getRoot(), "evil").exists());
    }

    @Test public void extractKeepsLinksAndExecBits() throws Exception {
        byte[] archive = tar(file("bin/busybox", 0755), link("bin/sh", "busybox"),
                file("etc/passwd", 0644));
        // validate returns the total file size: two five-byte files, while the symlink carries no
        // data.
        assertEquals(2 * 5, RootfsInstall.validate(new ByteArrayInputStream(archive)));
        File target = new File(tmp.getRoot(), "rootfs");
        RootfsInstall.extract(new ByteArrayInputStream(archive), target, 10, null);
        Path sh = target.toPath().resolve("bin/sh");
        // The link is kept as a symlink whose relative target text is unchanged, not copied as a
        // file.
        assertTrue(Files.isSymbolicLink(sh));
        assertEquals("busybox", Files.readSymbolicLink(sh).toString());
        // Mode 0755 must come out executable and 0644 must not.
        assertTrue(new File(target, "bin/busybox").canExecute());
        assertFalse(new File(target, "etc/passwd").canExecute());
    }

    @Test public void deleteRecursivelyRemovesLinksNotTheirTargets() throws Exception {
        File outside = tmp.newFolder("outside");
        File kept = new File(outside, "kept");
        Files.write(kept.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File tree = tmp.newFolder("tree");
        // One link points to a directory outside the tree and one to a file there;
        // deleteRecursively must unlink them rather than descend into the linked directory.
        Files.createSymbolicLink(new File(tree, "dirlink").toPath(), outside.toPath());
        Files.createSymbolicLink(new File(tree, "filelink").toPath(), kept.toPath());
        assertTrue(new File(tree, "sub").mkdir());
        assertTrue(RootfsInstall.deleteRecursively(tree));
        assertFalse(tree.exists());
        // The outside file survives, so neither link was followed.
        assertTrue(kept.isFile());
    }

    private static TarArchiveEntry file(String name, int mode) {
        TarArchiveEntry e = new TarArchiveEntry(name, true); // keeps a leading /
        // ORs the regular-file type bits into the permission bits, since a tar mode field carries
        // both.
        e.setMode(0100000 | mode);
        // Every file entry declares 5 bytes, matching what tar() writes for entries with a size.
        e.setSize(5);
        return e;
    }

    private static TarArchiveEntry link(String name, String target) {
        // A symlink entry has size 0, so tar() writes no data for it.
        TarArchiveEntry e = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK);
        e.setLinkName(target);
        return e;
    }

    private static byte[] tar(TarArchiveEntry... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so the bytes are complete before
        // toByteArray.
        try (TarArchiveOutputStream out =
                     new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (TarArchiveEntry e : entries) {
                out.putArchiveEntry(e);
                // The byte count matches the declared size, which the tar stream checks when the
                // entry is closed.
                if (e.getSize() > 0) out.write("hello".getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }
}
