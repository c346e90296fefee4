/*
 * Collects reset step names as removed or failed, in call order, and renders a plain-text summary;
 * the reset is complete only when no step failed.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;

/** Tracks which reset steps deleted their data and which did not. */
final class ResetOutcome {
    private final List<String> removed = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();

    void removed(String name) {
        removed.add(name);
    }

    void failed(String name) {
        failed.add(name);
    }

    boolean complete() {
        return failed.isEmpty();
    }

    /**
     * Deleted items come first, then failures with a warning. With nothing recorded the text is
     * "No data was present.", and the final trim drops the trailing newline.
     */
    String report() {
        StringBuilder out = new StringBuilder();
        if (!removed.isEmpty()) {
            out.append("Deleted:\n");
            for (String item : removed) out.append("- ").append(item).append('\n');
        }
        if (!complete()) {
            out.append("NOT deleted or not verified:\n");
            for (String item : failed) out.append("- ").append(item).append('\n');
            out.append("Reset is incomplete. Do not assume your data was erased.");
        } else if (removed.isEmpty()) {
            out.append("No data was present.");
        }
        return out.toString().trim();
    }
}
