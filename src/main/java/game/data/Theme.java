package game.data;

/**
 * A lobby colour theme a player can pick: its name (its colour is in FightMenu.themeColors).
 */
public class Theme {
    public final String name;

    public Theme(String name) {
        this.name = name;
    }
}
