/*
 * Merges the DNS servers reported for each network into one ordered list without duplicates and
 * renders it as resolver config lines. select skips null lists, null entries and blank strings,
 * trims each entry and keeps first-seen order. render emits a comment line instead when the list
 * is empty.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class GuestDns {
    static final String NONE = "# No DNS servers reported by any Android network.\n";

    private GuestDns() {}

    static List<String> select(List<List<String>> perNetworkDns) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (perNetworkDns != null) {
            for (List<String> dns : perNetworkDns) {
                if (dns == null) continue;
                for (String s : dns) {
                    if (s == null) continue;
                    s = s.trim();
                    if (!s.isEmpty()) unique.add(s);
                }
            }
        }
        return new ArrayList<>(unique);
    }

    static String render(List<String> servers) {
        if (servers == null || servers.isEmpty()) return NONE;
        StringBuilder b = new StringBuilder();
        for (String s : servers) b.append("nameserver ").append(s).append('\n');
        return b.toString();
    }
}
