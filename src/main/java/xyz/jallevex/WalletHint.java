package xyz.jallevex;

/** The wallet total behind the send gates and the "No sats yet" top-up hint. */
final class WalletHint {
    private WalletHint() {}

    /** Wallet plus escrow sats; -1 (unknown) when either is unknown or the sum overflows. */
    static long combine(long wallet, long escrow) {
        if (wallet < 0 || escrow < 0) return -1;
        try {
            return Math.addExact(wallet, escrow);
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    /**
     * The hint shows only on an empty transcript with a total known to be zero; an unknown
     * total (-1) never shows it.
     */
    static boolean shouldShow(long walletSats, int transcriptLength) {
        return walletSats == 0 && transcriptLength == 0;
    }
}
