package app.loader;

/**
 * Adds no methods; BaseTask.TaskKindL is its abstract base class.
 */
public interface TaskTypeL extends Task {
    // Marker interface for L-type tasks
}
