package app.extend.game;

/**
 * The player's state object for the tool HUD. ScriptPlayer restarts the countdown after time-up
 * only while an instance is set: a story under way. GameScreen.enterTip sets it, which a new story
 * and a load both pass through.
 */
public class PlayerState {

    public static PlayerState instance;
}
