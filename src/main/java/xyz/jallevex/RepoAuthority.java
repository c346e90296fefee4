package xyz.jallevex;

/** The user's standing in a Nostr repository, as Pi's requests are judged by it. */
final class RepoAuthority {
    private RepoAuthority() {}

    /**
     * OWNED: the user's key maintains the repository, so merges, pushes and closes may run.
     * FOREIGN: someone else's repository; only pull requests, comments, labels and issues.
     */
    enum Status { OWNED, FOREIGN }

    /**
     * The tier of the repository at {@code nostr://<npub>/<identifier>} for the signed-in
     * {@code userNpub} ("" or null when there is no identity): OWNED when the address names the
     * user's key, else FOREIGN. Null (unknown, so every action fails closed) without a nostr address.
     */
    static Status of(String nostrUrl, String userNpub) {
        if (nostrUrl == null || !nostrUrl.startsWith("nostr://")) return null;
        String owner = nostrUrl.substring("nostr://".length()).split("/", 2)[0];
        return userNpub != null && !userNpub.isEmpty() && owner.equals(userNpub) ? Status.OWNED : Status.FOREIGN;
    }
}
