/*
 * Base for pooled tasks. It stores the immediacy, creation timestamp and priority that
 * TaskScheduler reads. The nested kinds pair it with each task interface, and BannerKind adds
 * empty resume and pause hooks.
 */
package app.loader;

import android.text.format.DateUtils;

public abstract class BaseTask implements Task {
    public boolean immediate = false;
    public long timestamp = 0L;
    public float priority = 0.0f;

    @Override
    public boolean isValid() {
        // A task is valid for under an hour after timestamp. Set 30 minutes ago, 1,800,000 <
        // 3,600,000 ms passes; the default 0 fails.
        return System.currentTimeMillis() - timestamp < DateUtils.HOUR_IN_MILLIS;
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

    public static abstract class BannerKind extends BaseTask implements ViewTask {
        public BannerKind() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }
    }

    public static abstract class InterstitialKind extends BaseTask implements InterstitialTask {
    }

    public static abstract class NativeKind extends BaseTask implements NativeTask {
    }

    public static abstract class RewardedKind extends BaseTask implements RewardedTask {
    }
}
