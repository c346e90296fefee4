package xyz.jallevex;

/**
 * Interprets a mint quote-status response for the payment modal. Only a {@code finalized}
 * state without an error detail counts as received; {@code failed} or a finalized state with
 * an error detail is a failure, and everything else is still waiting.
 */
final class MintQuoteResult {

    enum State { WAITING, RECEIVED, FAILED }

    private MintQuoteResult() { }

    static State from(int code, String state, String detail) {
        // A non-200 status is reported as still waiting, never as failed.
        if (code != 200) return State.WAITING;
        if ("failed".equals(state)) return State.FAILED;
        if ("finalized".equals(state)) {
            // A null or empty detail counts as no error.
            boolean hasError = detail != null && !detail.isEmpty();
            return hasError ? State.FAILED : State.RECEIVED;
        }
        return State.WAITING;
    }
}
