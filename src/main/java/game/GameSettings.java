package game;

/**
 * Debug switches and the checks and log lines they enable.
 */
public class GameSettings {
    public static boolean debug = false;
    public static boolean debugInput = false;
    public static boolean debugActors = false;

    /** Actors currently taken from the pool; deactivateActor counts down. */
    public static int activeActorCount;

    /** Reports a broken expectation; the caller goes on either way. */
    public static void checkCondition(boolean condition, String message) {
        if (!condition) {
            log("check failed: " + message);
        }
    }

    public static void trackActivation() {
        // The count changes even with debugActors off; only the log line depends on the switch.
        ++activeActorCount;
        if (debugActors) {
            log(" ++ _active_actors_count " + activeActorCount);
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
