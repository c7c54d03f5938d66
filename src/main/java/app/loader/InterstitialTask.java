package app.loader;

/**
 * Adds no methods; BaseTask.TaskKindK is its abstract base class.
 */
public interface TaskTypeK extends Task {
    // Marker interface for K-type tasks
}
