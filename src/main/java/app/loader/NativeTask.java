package app.loader;

/**
 * Adds no methods; BaseTask.NativeKind is its abstract base class.
 */
public interface NativeTask extends Task {
    // Marker interface for native ad tasks
}
