package xyz.jallevex;

/** The user's standing in a Nostr repository, as Pi's requests are judged by it. */
final class RepoAuthority {
    private RepoAuthority() {}

    /**
     * OWNED: the user's key maintains the repository, so merges, pushes and closes may run.
     * FOREIGN: someone else's repository; only pull requests, comments, labels and issues.
     */
    enum Status { OWNED, FOREIGN }
}
