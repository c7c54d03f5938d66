package app.loader;

/**
 * Adds no methods; BaseTask.InterstitialKind is its abstract base class.
 */
public interface InterstitialTask extends Task {
    // Marker interface for interstitial tasks
}
