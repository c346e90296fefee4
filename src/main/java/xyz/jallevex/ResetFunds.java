/*
 * Reads every balance and pending item that must be zero before a destructive reset from HTTP
 * endpoints under DaemonManager.BASE_URL, and turns each into a ResetReadiness source. On a
 * non-200 code, a missing field or any thrown error, each probe returns -1, or false for
 * readiness. fromSats turns -1 into an unreadable source, so a failed read blocks the reset
 * instead of passing as zero.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live-source adapter for the destructive-reset fund gate. */
final class ResetFunds {

    static final String WALLET = "Wallet balance";
    static final String ESCROW = "Provider API-key escrow";
    static final String STATUS = "Wallet recovery / readiness";
    static final String PENDING = "Pending mint, send and melt operations";
    static final String NPC = "Unclaimed NPC payments";

    private ResetFunds() {}

    static List<ResetReadiness.Source> query() {
        List<ResetReadiness.Source> sources = new ArrayList<>();
        sources.add(ResetReadiness.fromSats(WALLET, walletSats()));
        sources.add(ResetReadiness.fromSats(ESCROW, escrowSats()));
        // Readiness is not a balance: a ready wallet maps to 0, which adds no blocker, and
        // anything else maps to -1, which gives an unreadable STATUS source.
        sources.add(ResetReadiness.fromSats(STATUS, walletReady() ? 0 : -1));
        sources.add(ResetReadiness.fromSats(PENDING, pendingOperations()));
        sources.add(ResetReadiness.fromSats(NPC, npcPending()));
        return sources;
    }

    /** Number of unclaimed NPC payments, or -1 when it can't be read. */
    static long npcPending() {
        try {
            HttpProbe.Result r = HttpProbe.get(
                    DaemonManager.BASE_URL + "/wallet/npc/pending", 5000, 60000);
            if (r.code != 200) return -1;
            JSONObject out = new JSONObject(r.body).getJSONObject("output");
            // npcCount throws when pending exceeds checked, and that exception lands in the catch
            // below, so the result is -1.
            return ResetPending.npcCount(out.get("pending"), out.get("checked"));
        } catch (Throwable e) {
            return -1;
        }
    }

    static boolean walletReady() {
        try {
            HttpProbe.Result r = HttpProbe.get(
                    DaemonManager.BASE_URL + "/wallet/status", 5000, 30000);
            if (r.code != 200) return false;
            JSONObject out = new JSONObject(r.body).getJSONObject("output");
            // Readiness needs ready true and both the wallet and recovery states exactly UNLOCKED;
            // a missing field throws and yields false.
            return ResetPending.ready(out.getBoolean("ready"),
                    out.getString("state"),
                    out.getJSONObject("recovery").getString("state"));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Number of pending mint, send and melt operations from a dry-run cleanup
     * preview, or -1 when the preview can't be read or isn't clean.
     */
    static long pendingOperations() {
        try {
            HttpProbe.Result r = HttpProbe.postJson(
                    DaemonManager.BASE_URL + "/wallet/cleanup",
                    "{\"dryRun\":true,\"minAgeMs\":0}", 5000, 60000);
            if (r.code != 200) return -1;
            JSONObject out = new JSONObject(r.body).getJSONObject("output");
            return ResetPending.count(out.getBoolean("dryRun"),
                    out.get("failedMintQuotes"),
                    out.get("reclaimedSends"),
                    out.get("cancelledMelts"),
                    out.get("skipped"),
                    out.getJSONArray("errors").length());
        } catch (Throwable e) {
            return -1;
        }
    }

    static long walletSats() {
        try {
            HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
            if (r.code != 200) return -1;
            JSONObject bal = new JSONObject(r.body).getJSONObject("output").getJSONObject("balances");
            // Sums every entry of the balances object whatever its key. One non-numeric, negative
            // or fractional value, or an overflowing total, throws and yields -1. Example: {a:10,
            // b:5} gives 15.
            long total = 0;
            Iterator<String> keys = bal.keys();
            while (keys.hasNext()) {
                total = ResetFundAmounts.add(total, bal.get(keys.next()));
            }
            return total;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Sum escrow, separately requiring the primary wallet entry. Duplicate wallet
     * entries or malformed balances make the preview unavailable rather than
     * trusting an ambiguous shape.
     */
    static long escrowSats() {
        try {
            HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/keys/balance", 5000, 30000);
            if (r.code != 200) return -1;
            JSONArray keys = new JSONObject(r.body).getJSONObject("output").getJSONArray("keys");
            long extra = 0;
            boolean wallet = false;
            // Exactly one entry with id wallet must appear. Its balance is validated but not
            // added, and every other non-empty id adds to the escrow total. Example: wallet 100,
            // k1 20, k2 5 gives 25; a second wallet entry or an empty id gives -1.
            for (int i = 0; i < keys.length(); i++) {
                JSONObject k = keys.getJSONObject(i);
                String id = k.getString("id");
                k.getString("name"); // required field; its value is unused
                long sats = ResetFundAmounts.sats(k.get("balance"));
                if ("wallet".equals(id)) {
                    if (wallet) return -1;
                    wallet = true;
                } else if (id.isEmpty()) {
                    return -1;
                } else {
                    extra = Math.addExact(extra, sats);
                }
            }
            // Without a wallet entry this falls through to -1, even when other keys were summed.
            if (wallet) return extra;
        } catch (Throwable ignored) {
        }
        return -1;
    }
}
