package xyz.jallevex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Feed the rootfs resolver from the DNS servers Android reports for its
 * networks, active network first. The guest cannot use Android's resolver
 * directly, so we read the servers and write them into the rootfs
 * resolv.conf. Best-effort throughout; the server addresses are never logged.
 */
final class DeviceDns {
    private DeviceDns() {
    }

    /**
     * The device's DNS servers grouped per network, active network first,
     * reduced by {@link GuestDns#select}.
     */
    @SuppressWarnings("deprecation") // getAllNetworks
    static List<String> discover(Context ctx) {
        // Each inner list is one network's servers. Tier order, active network first, is what
        // GuestDns.select receives.
        List<List<String>> tiers = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return GuestDns.select(tiers);
            Network active = cm.getActiveNetwork();
            // A null active network still adds an empty tier.
            tiers.add(serversOf(cm, active));
            // The other registered networks follow the active one.
            for (Network net : cm.getAllNetworks()) {
                if (net != null && !net.equals(active)) {
                    tiers.add(serversOf(cm, net));
                }
            }
        } catch (Throwable ignore) {
            // A bad read must not abort bootstrap over a DNS preference.
        }
        return GuestDns.select(tiers);
    }

    /** One network's LinkProperties DNS servers, any-local addresses excluded. */
    private static List<String> serversOf(ConnectivityManager cm, Network net) {
        List<String> out = new ArrayList<>();
        if (net != null) {
            try {
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp != null) {
                    for (InetAddress a : lp.getDnsServers()) {
                        if (a == null) continue;
                        String host = a.getHostAddress();
                        if (host == null || host.isEmpty() || a.isAnyLocalAddress()) continue;
                        out.add(host);
                    }
                }
            } catch (Throwable ignore) {
                // A bad read must not abort bootstrap over a DNS preference.
            }
        }
        return out;
    }

    /** Host-side rendering — discovered servers in, rendered file out. */
    static String resolvConf(Context ctx) {
        return GuestDns.render(discover(ctx));
    }

    /**
     * Write {@code <rootfsDir>/etc/resolv.conf} from the discovered
     * servers, plus a diagnostics line with counts only. Never throws.
     */
    static void write(Context ctx, File rootfsDir, DiagnosticLogger setupLog) {
        List<String> servers = discover(ctx);
        String content = GuestDns.render(servers);
        File resolv = new File(new File(rootfsDir, "etc"), "resolv.conf");
        try {
            resolv.getParentFile().mkdirs();
            // Skip the rewrite when the content is unchanged.
            if (!content.equals(read(resolv))) {
                try (FileOutputStream fos = new FileOutputStream(resolv)) {
                    fos.write(content.getBytes("UTF-8"));
                }
            }
        } catch (Throwable ignore) {
            // preference, never a gate: bootstrap continues either way
        }
        if (setupLog != null) {
            // Only counts are logged, never the addresses.
            if (servers.isEmpty()) {
                setupLog.log("No DNS resolver found on any Android network; the"
                        + " guest has none until one appears (a VPN that does not"
                        + " advertise DNS is the usual cause). Guest name lookups"
                        + " will fail until then.");
            } else {
                setupLog.log("Rootfs DNS configured (" + servers.size()
                        + " server(s) from the device's networks; addresses not logged)");
            }
        }
    }

    private static String read(File resolv) {
        try (FileInputStream in = new FileInputStream(resolv)) {
            // Reads at most 8192 bytes in one call. A longer file, or a short read, compares
            // unequal and gets rewritten.
            byte[] buf = new byte[(int) Math.min(resolv.length(), 8192)];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
        } catch (Exception ignore) {
            return "";
        }
    }
}
