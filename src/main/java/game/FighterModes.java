package game;

/**
 * The fighter mode a script command picks by a letter: a digit selects the fighter's power mode.
 */
class FighterModes {
    static void apply(GameUnit fighter, char mode) {
        if (mode >= '0' && mode <= '9') {
            fighter.powerMode = mode - '0';
        }
    }
}
