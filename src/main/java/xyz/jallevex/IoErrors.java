/*
 * Builds a one-line description of an exception and its cause chain, showing each link as its
 * class name plus its trimmed message, joined with " <- ". An identity set stops the walk when a
 * cause repeats, so a cyclic chain still ends.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class IoErrors {
    private IoErrors() {}

    static String describe(Throwable error) {
        if (error == null) return "unknown error";
        List<String> parts = new ArrayList<>(4);
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        while (current != null && seen.add(current)) {
            String message = current.getMessage();
            parts.add(message == null || message.trim().isEmpty()
                    ? current.getClass().getName()
                    : current.getClass().getName() + ": " + message.trim());
            current = current.getCause();
        }
        return String.join(" <- ", parts);
    }
}
