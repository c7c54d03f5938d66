package app.res;

import com.norderel.imagedownloader.R;

/**
 * Animations of the tick dialog; enter and tick are animation sets.
 */
public final class Animations {
    public static final int enter = R.anim.dialog_enter;
    public static final int exit = R.anim.dialog_exit;
    public static final int tick = R.anim.dialog_tick;
}
