package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the proot command that runs a program in the rootfs: the app's native library
 * libproot.so, fake root (-0), the user-data dirs bound in, and a clean environment.
 */
final class ProotSandbox {
    private ProotSandbox() {
    }

    /**
     * binds are "host:guest" (may be null); one for a guest path that a standard bind also uses
     * replaces it. Nested binds stay visible: proot uses the deepest one for each path.
     */
    static ProcessBuilder build(Context ctx, String cwd, List<String> binds, List<String> argv) {
        Map<String, String> byGuest = new LinkedHashMap<>(); // guest -> host
        for (String sys : new String[] {"/dev", "/proc", "/sys"}) byGuest.put(sys, sys);
        byGuest.put("/root/.routstrd", ProotBootstrap.routstrHome(ctx).getAbsolutePath());
        byGuest.put("/home/pi", ProotBootstrap.piHome(ctx).getAbsolutePath());
        byGuest.put("/workspace", ProotBootstrap.workspaceDir(ctx).getAbsolutePath());
        byGuest.put("/root/.ngit", ProotBootstrap.ngitHome(ctx).getAbsolutePath());
        byGuest.put("/opt/toolchain", ToolchainManager.dir(ctx).getAbsolutePath());
        byGuest.put("/root/.signing", SigningManager.dir(ctx).getAbsolutePath());
        if (binds != null) {
            for (String bind : binds) {
                int colon = bind.lastIndexOf(':');
                if (colon < 0) byGuest.put(bind, bind);
                else byGuest.put(bind.substring(colon + 1), bind.substring(0, colon));
            }
        }

        String libDir = ctx.getApplicationInfo().nativeLibraryDir;
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(libDir, "libproot.so").getAbsolutePath());
        cmd.add("-r");
        cmd.add(RootfsInstall.rootfs(ctx.getFilesDir()).getAbsolutePath());
        cmd.add("-0");
        cmd.add("-w");
        cmd.add(cwd);
        for (Map.Entry<String, String> b : byGuest.entrySet()) {
            cmd.add("-b");
            cmd.add(b.getValue() + ":" + b.getKey());
        }
        cmd.addAll(argv);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        Map<String, String> env = pb.environment();
        env.clear();
        env.put("HOME", "/root");
        env.put("PATH", "/opt/bun/bin:/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
        env.put("BUN_INSTALL", "/opt/bun");
        env.put("TMPDIR", "/tmp");
        env.put("LANG", "C.UTF-8");
        // Kept in bound dirs, so they survive upgrades and a caller's own /root.
        env.put("GIT_CONFIG_GLOBAL", "/home/pi/.gitconfig");
        env.put("PI_CODING_AGENT_DIR", "/home/pi/agent");
        // No start-up calls from Pi to pi.dev (version check, catalogue refresh).
        env.put("PI_OFFLINE", "1");
        // For proot itself.
        env.put("PROOT_TMP_DIR", ctx.getCacheDir().getAbsolutePath());
        // A device build ships proot's loader as a native library (app data is not executable).
        File loader = new File(libDir, "libproot-loader.so");
        if (loader.isFile()) env.put("PROOT_LOADER", loader.getAbsolutePath());
        return pb;
    }
}
