package xyz.jallevex;

/** User-initiated catalogue refresh outcome; never retains endpoints or upstream bodies. */
final class ModelRefreshResult {
    final boolean success;
    final int modelCount;
    final String message;

    private ModelRefreshResult(boolean success, int modelCount, String message) {
        this.success = success;
        this.modelCount = modelCount;
        this.message = message;
    }

    /** Summarizes the provider and model refresh response codes and the model count. */
    static ModelRefreshResult fromResponses(int providersCode, int modelsCode, int modelCount) {
        // Checks run in stage order, so the first failing stage is reported: (200, 503, 0) gives
        // "Model refresh returned HTTP 503."
        if (providersCode != 200) return failure("Provider refresh returned HTTP " + providersCode + ".");
        if (modelsCode != 200) return failure("Model refresh returned HTTP " + modelsCode + ".");
        if (modelCount <= 0) return failure("No models were returned.");
        return new ModelRefreshResult(true, modelCount, modelCount + " models available");
    }

    static ModelRefreshResult failure(String message) {
        // Failures always report a model count of 0.
        return new ModelRefreshResult(false, 0, message);
    }
}
