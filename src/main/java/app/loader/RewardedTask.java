package app.loader;

/**
 * Adds no methods; BaseTask.RewardedKind is its abstract base class.
 */
public interface RewardedTask extends Task {
    // Marker interface for rewarded tasks
}
