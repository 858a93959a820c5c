package app.extend.game;

/**
 * The player's state object for the tool HUD. ScriptPlayer restarts the countdown after time-up
 * only while an instance is set; nothing in the built code sets one.
 */
public class PlayerState {

    public static PlayerState instance;
}
