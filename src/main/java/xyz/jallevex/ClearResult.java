package xyz.jallevex;

/** What a clear did: entries removed and entries that could not be removed. */
final class ClearResult {
    final int removed;
    final int failed;

    ClearResult(int removed, int failed) {
        this.removed = removed;
        this.failed = failed;
    }
}
