package app.loader;

public abstract class BaseTask implements Task {
    public boolean immediate = false;
    public long timestamp = 0L;
    public float priority = 0.0f;

    @Override
    public boolean isValid() {
        // Valid for one hour (3600000 ms) after timestamp; with timestamp left at 0 a task is
        // already expired.
        return System.currentTimeMillis() - timestamp < 3600000L;
    }

    @Override
    public float getPriority() {
        return priority;
    }

    @Override
    public void destroy() {
    }

    @Override
    public final boolean isImmediate() {
        return immediate;
    }

    /**
     * Leaves getView abstract; onResume and onPause do nothing by default.
     */
    public static abstract class TaskKindJ extends BaseTask implements ViewTask {
        public TaskKindJ() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }
    }

    public static abstract class TaskKindK extends BaseTask implements TaskTypeK {
    }

    public static abstract class TaskKindL extends BaseTask implements TaskTypeL {
    }

    public static abstract class TaskKindM extends BaseTask implements TaskTypeM {
    }
}
