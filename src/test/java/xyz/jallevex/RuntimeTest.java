/*
 * Runs the app's real bootstrap through AppTestBase: ensure installs the rootfs, writes the wallet
 * config under the routstr home and leaves a healthy daemon. The wallet's receive endpoint credits
 * a minted token once and rejects the same token a second time.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** The runtime brought up by the app's own bootstrap, and the stand-in wallet's ledger. */
public class RuntimeTest extends AppTestBase {

    @Test public void ensureInstallsOnboardsAndStartsTheDaemon() throws Exception {
        // Output lines are discarded; the test checks only the resulting files and the daemon's
        // health.
        DaemonManager.ensure(app, line -> { }, line -> { }, BootstrapProgress.NONE);
        assertTrue(RootfsInstall.rootfs(app.getFilesDir()).isDirectory());
        assertTrue(new File(ProotBootstrap.routstrHome(app), "wallet/config.json").isFile());
        assertTrue(DaemonManager.isHealthy());
    }

    @Test public void aTokenRaisesTheBalanceOnce() throws Exception {
        ensureDaemon();
        String token = mintTool("mint-token.js", "120");
        String body = new JSONObject().put("token", token).toString();
        HttpProbe.Result first = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/receive/cashu", body, 5000, 30_000);
        assertEquals(first.body, 200, first.code);
        assertEquals(120, ResetFunds.walletSats());
        // Posting the same token again gets 400 and the balance stays at 120, so a spent token is
        // not credited twice.
        HttpProbe.Result again = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/receive/cashu", body, 5000, 30_000);
        assertEquals(400, again.code);
        assertEquals(120, ResetFunds.walletSats());
    }
}
