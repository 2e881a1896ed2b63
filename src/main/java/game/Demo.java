package game;

/**
 * The demonstration of a trial: its input script, when the trial has one, and whether it is
 * being played.
 */
class Demo {
    static String replay;
    static boolean playing;
}
