package e8;

/** The static facts about the app, the OS and the device that a crash session is opened with. */
public abstract class c0_2 {
}
