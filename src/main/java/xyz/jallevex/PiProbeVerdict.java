/*
 * Correlates replies to two fixed probes, id "1" with get_state and id "2" with
 * get_available_models, and ignores any other id/command pair. `ready` needs both replies seen,
 * both successful and at least one model. `summary` reports the first failing check in that order.
 */
package xyz.jallevex;

/**
 * Correlates the two structured Pi RPC probe replies.
 */
final class PiProbeVerdict {
    private boolean stateSeen;
    private boolean stateOk;
    private boolean modelsSeen;
    private boolean modelsOk;
    private int routstrModels;

    void observe(String id, String command, boolean success, int modelCount) {
        if ("1".equals(id) && "get_state".equals(command)) {
            stateSeen = true;
            stateOk = success;
        } else if ("2".equals(id) && "get_available_models".equals(command)) {
            modelsSeen = true;
            modelsOk = success;
            // A negative count clamps to 0 and a failed listing counts as 0, so `ready` stays
            // false.
            routstrModels = success ? Math.max(0, modelCount) : 0;
        }
    }

    boolean complete() {
        return stateSeen && modelsSeen;
    }

    boolean ready() {
        return complete() && stateOk && modelsOk && routstrModels > 0;
    }

    int modelCount() {
        return routstrModels;
    }

    String summary() {
        if (!stateSeen || !stateOk) return "Pi did not confirm its startup state.";
        if (!modelsSeen || !modelsOk) return "Pi could not list its configured models.";
        if (routstrModels == 0) return "Pi starts, but no routstr models are configured.";
        return "Pi started and listed " + routstrModels + " routstr models.";
    }
}
