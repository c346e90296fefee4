package xyz.jallevex;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The Blossom servers an upload may go to: defaults plus parsing and normalizing user-entered lists.
final class BlossomServers {
    private BlossomServers() {}

    static final List<String> DEFAULTS = Collections.unmodifiableList(Arrays.asList(
        "https://blossom.ditto.pub",
        "https://cdn.hzrd149.com",
        "https://nostr.download"));

    static List<String> defaults() {
        List<String> out = new ArrayList<>();
        // A default that fails normalization is dropped instead of yielding an empty entry.
        for (String s : DEFAULTS) { String n = normalize(s); if (!n.isEmpty()) out.add(n); }
        return out;
    }

    // Split a user-entered list on commas or any whitespace, so no separator can fuse two servers.
    static List<String> parse(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // Leading separators yield an empty first part, which the isEmpty check drops. Entries are
        // not normalized here.
        for (String part : text.split("[,\\s]+")) {
            String t = part.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * join and parse round-trip as long as no entry contains a comma or whitespace.
     */
    static String join(List<String> servers) {
        StringBuilder sb = new StringBuilder();
        for (String s : servers) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    // A server is named by origin. A scheme-less entry gets https; anything without a host is
    // rejected as an empty string.
    static String normalize(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return "";
        if (!s.contains("://")) s = "https://" + s;
        // A trailing slash names the same server.
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        try {
            // URL rejects unknown schemes with MalformedURLException, so those become "" too.
            String host = new URL(s).getHost();
            if (host == null || host.isEmpty()) return "";
        } catch (MalformedURLException e) {
            return "";
        }
        return s;
    }
}
