/*
 * Turns per-source sat counts into an allow-or-refuse decision, with one readable blocker line per
 * problem. Sources usually come in through fromSats, and evaluate refuses unless every listed
 * source is readable and exactly zero.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Decides whether a reset may proceed, given every fund source. */
final class ResetReadiness {

    enum Decision { ALLOW, REFUSE }

    /** Unknown/malformed input is represented explicitly, not coerced to zero. */
    static final class Source {
        final String name;
        final long sats;
        final boolean readable;

        private Source(String name, long sats, boolean readable) {
            // A null or empty name falls back to a generic label, so blocker messages never start
            // blank.
            this.name = name == null || name.isEmpty() ? "fund source" : name;
            this.sats = sats;
            this.readable = readable;
        }

        static Source known(String name, long sats) {
            return new Source(name, sats, true);
        }

        static Source unreadable(String name) {
            // The 0 carries no meaning here, because evaluate checks readable before it looks at
            // sats.
            return new Source(name, 0, false);
        }
    }

    static final class Result {
        final Decision decision;
        final List<String> blockers;

        private Result(Decision decision, List<String> blockers) {
            this.decision = decision;
            // Wraps the list read-only; evaluate does not touch its list after building the
            // Result.
            this.blockers = Collections.unmodifiableList(blockers);
        }

        boolean allowed() {
            return decision == Decision.ALLOW;
        }
    }

    private ResetReadiness() {}

    static Source fromSats(String name, long sats) {
        // Any negative value, not only -1, becomes unreadable, so evaluate's negative-balance
        // branch is reached only through Source.known.
        return sats < 0 ? Source.unreadable(name) : Source.known(name, sats);
    }

    /** Any missing, unreadable, negative or non-zero source blocks the reset. */
    static Result evaluate(List<Source> sources) {
        List<String> blockers = new ArrayList<>();
        // A null or empty list refuses outright, so a caller that checked nothing cannot get
        // ALLOW.
        if (sources == null || sources.isEmpty()) {
            blockers.add("No fund sources were checked.");
            return new Result(Decision.REFUSE, blockers);
        }
        for (Source source : sources) {
            if (source == null) {
                blockers.add("A fund source could not be checked.");
            } else if (!source.readable) {
                blockers.add(source.name + ": balance could not be read.");
            } else if (source.sats < 0) {
                blockers.add(source.name + ": invalid negative balance (" + source.sats + ").");
            } else if (source.sats > 0) {
                blockers.add(source.name + ": " + source.sats + " sats still present.");
            }
        }
        return new Result(blockers.isEmpty() ? Decision.ALLOW : Decision.REFUSE, blockers);
    }
}
