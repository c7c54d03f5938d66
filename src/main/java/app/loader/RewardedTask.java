package app.loader;

/**
 * Adds no methods; BaseTask.TaskKindM is its abstract base class.
 */
public interface TaskTypeM extends Task {
    // Marker interface for M-type tasks
}
