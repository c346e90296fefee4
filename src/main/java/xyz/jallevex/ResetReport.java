/*
 * Builds the plain-text warning shown before a reset: consequences always lists what gets deleted,
 * and blockers adds the refusal reasons from a ResetReadiness result when the reset is not
 * allowed.
 */
package xyz.jallevex;

/** Pure copy for the destructive-reset decision and before-you-wipe confirmation. */
final class ResetReport {

    private ResetReport() {}

    static String blockers(ResetReadiness.Result result) {
        // A null result counts as refused, not allowed, so a missing evaluation still blocks.
        if (result == null) return "Reset blocked. Fund sources could not be checked.";
        // An allowed result yields an empty string, which full uses to leave out the blocker
        // section.
        if (result.allowed()) return "";
        StringBuilder out = new StringBuilder("Reset blocked. Clear these first:\n");
        for (String blocker : result.blockers) out.append("- ").append(blocker).append('\n');
        return out.toString().trim();
    }

    /** The irreversible part. */
    static String consequences() {
        return "This permanently deletes data on this device:\n"
                + "- Wallet and funds: NOT recoverable here. Restoring from the recovery phrase is not supported yet.\n"
                + "- NPC Lightning address: stop sharing it and wait for incoming payments to settle. A payment arriving after the last check could be lost when this wallet is deleted.\n"
                + "- Local-only workspace projects (never pushed): NOT recoverable.\n"
                + "- Published repositories: recoverable only while you still hold the signer that published them.\n"
                + "- ngit identity and credentials: sign in again with Amber/NIP-46.\n"
                + "- App signing key: recoverable only from your exported backup; without it, future updates cannot be signed.\n"
                + "- Chats, Pi sessions, logs, attestation records, the build toolchain, databases and settings.";
    }

    static String full(ResetReadiness.Result result) {
        String blockers = blockers(result);
        // Consequences come first, and blockers, when present, follow after a blank line.
        return blockers.isEmpty() ? consequences() : consequences() + "\n\n" + blockers;
    }
}
