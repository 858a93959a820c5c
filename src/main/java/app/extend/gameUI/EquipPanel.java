/*
 * Runs a singleton screen where the player equips or unequips the item at the head of the puzzle
 * item list. Each frame, update reads one key. The menu key either submits the pending scene
 * puzzle's tool answer or opens an equip/unequip choice, and the other keys page between screens
 * or move the list cursor. The choice and message dialogs report back through onValue, onComplete
 * and invoke, which null the dialog references so paintPanels stops drawing them. State is shared
 * through PuzzleScreen's static fields and slotList.selected, which paintContent reads to draw the
 * equipped icon.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import game.basic.puzzle.PuzzleScreen;
import game.basic.puzzle.PuzzleText;
import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import app.extend.game.GuardActor2;
import module.ekernel.animation.Animation;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.Listener;

public class EquipPanel extends Screen implements Callback, Listener {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EquipPanel instance;

    TextDialog messagePopup;
    SelectionMenu choiceDialog;
    private String[] choiceLabels;
    PuzzleScreen slotList;

    /**
     * equipFlag is only ever cleared in this class (on unequip), and the slot arrays are filled by
     * the static block at the end.
     */
    public static boolean equipFlag;
    public static int defaultSlotValue;
    public static int[] slotLimits;
    public static int[] slotValues;
    public static int[] slotColors;

    public EquipPanel() {
        // onValue treats button 0 as equip and any other index as unequip, so this order must
        // match that check.
        this.choiceLabels = new String[]{"装备", "卸下"};

        // Instance fields are still null here, so the shared PuzzleScreen is always fetched.
        if (slotList == null) {
            this.slotList = PuzzleScreen.getInstance();
        }

    }

    public static EquipPanel getInstance() {
        if (instance == null) {
            instance = new EquipPanel();
        }

        return instance;
    }

    /**
     * The popup is shown with this object as its callback, and invoke clears the reference once
     * the popup is dismissed.
     */
    private void showMessage(String text) {
        messagePopup = TextDialog.getInstance(this);
        messagePopup.openWithAnimation(0, 0, text, 20);
    }

    public void showUnusable() {
        messagePopup = TextDialog.getInstance(this);
        messagePopup.openWithAnimation(0, 0, "无法使用", 20);
    }

    /**
     * True only when the head visible count is 3, 8, 9, 10 or 12; for example 8 gives true and 5
     * gives false. visibleCounts must be non-null, which update checks before calling.
     */
    public boolean canEquip() {

        if (PuzzleScreen.visibleCounts[0] != 3 && PuzzleScreen.visibleCounts[0] != 12 && PuzzleScreen.visibleCounts[0] != 8 && PuzzleScreen.visibleCounts[0] != 9 && PuzzleScreen.visibleCounts[0] != 10) {
            return false;
        } else {
            return true;
        }
    }

    public void update() {
        GameFlow.refreshInput();
        if (GameFlow.isMenuKey()) {
            // A puzzle that is not yet done takes priority, so the menu key checks the tool answer
            // and no equip dialog opens.
            if (CampusScene.getInstance().puzzleController != null && !CampusScene.getInstance().puzzleController.sceneDone) {
                CampusScene.getInstance().puzzleController.checkToolAnswer();

            } else if (PuzzleScreen.visibleCounts != null && canEquip()) {
                // Equipping is only offered in outdoor, hall or room scenes; elsewhere a message
                // is shown.
                if (CampusScene.getInstance().isOutdoorScene() || CampusScene.getInstance().isHallScene() || CampusScene.getInstance().isRoomScene()) {
                    choiceDialog = SelectionMenu.getInstance(this);
                    choiceDialog.open("是否装备", choiceLabels);
                } else {
                    showMessage("当前不能装备");
                }

            } else {
                showMessage("不可装备");
            }

            // Input is cleared after handling so the same key press is not processed again next
            // frame.
            GameFlow.clearKeyInput();
        } else if (MainMenu.active && GameFlow.isActionPressed()) {
            // While the main menu is active, the action key starts the campus scene.
            CampusScene.getInstance().onStart();
            GameFlow.clearKeyInput();
        } else {
            // The key is read before clearing. Codes 1 and 2 step through screens within 0 to
            // screenCount - 1, and codes 4 and 8 move the cursor with wraparound.
            int key = GameFlow.getKeyCode();
            GameFlow.clearKeyInput();
            switch (key) {
                case 1:
                    if (MainMenu.active && Screen.currentIndex > 0) {
                        Screen.currentIndex--;
                        switchScreen(Screen.screens[Screen.currentIndex]);
                    }
                    break;
                case 2:
                    if (MainMenu.active && Screen.currentIndex < Screen.screenCount - 1) {
                        ++Screen.currentIndex;
                        switchScreen(Screen.screens[Screen.currentIndex]);
                    }
                    break;
                case 4:
                    if (slotList.itemCount > 0) {
                        // Pre-decrement with wraparound: with cursor 0 and 5 items, the cursor
                        // goes to -1 and then wraps to 4.
                        PuzzleScreen.cursorIndex = --PuzzleScreen.cursorIndex < 0 ? slotList.itemCount - 1 : PuzzleScreen.cursorIndex;
                        if (PuzzleScreen.cursorIndex < 0) {
                            PuzzleScreen.cursorIndex = 0;
                        }

                        // The hint is refreshed so it follows the new cursor position.
                        slotList.updateHint();
                    }
                    break;
                case 8:
                    if (slotList.itemCount > 0) {
                        // Pre-increment with wraparound: with cursor 4 and 5 items, the cursor
                        // goes to 5 and then wraps to 0.
                        PuzzleScreen.cursorIndex = ++PuzzleScreen.cursorIndex >= slotList.itemCount ? 0 : PuzzleScreen.cursorIndex;
                        slotList.updateHint();
                    }
            }
        }

    }

    @Override
    public void paint(Graphics g) {
        this.paintContent(g);
        this.paintPanels(g);
    }

    public void enter() {
        // Entering the screen resets the list's phase to 0.
        slotList.phase = 0;
    }

    public void paintFrame(Graphics g, int x, int y) {
        // Draws eight sprite regions around (x, y), each offset by the width or height of other
        // regions, so the frame scales with the sprite sheet.
        GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(40) + GameScreen.cursorSprite.getRegionWidth(69) - 1, y + GameScreen.cursorSprite.getRegionHeight(68) + 1, 50, 0);
        GameScreen.cursorSprite.draw(g, x, y + 1, 68, 0);
        GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(50), y + GameScreen.cursorSprite.getRegionHeight(68) + 5, 69, 0);
        GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(50), y + GameScreen.cursorSprite.getRegionHeight(68) + 1, -2147483598, 0);
        GameScreen.cursorSprite.draw(g, x, y - 10, 40, 0);
        GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(40) * 2 + GameScreen.cursorSprite.getRegionWidth(69) - 5, y + 1, 68, 0);
        GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(40) - 1, y - 9, 69, 0);
        GameScreen.cursorSprite.draw(g, x + 35, y - 10, -2147483608, 0);
    }

    public void paintContent(Graphics g) {
        // Draws in this order: the framed area, two separator lines, a blinking element, the
        // label, the equipped-item frame and its contents, then the slot frames.
        drawFrameWithRows(g, 50, 100, GameScreen.cursorSprite.getRegionWidth(42), 110, 41);
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.drawLine(56, 65, 264, 65);
        g.drawLine(56, 67, 264, 67);
        this.drawBlink(g, 145, 85, 210);
        g.setClip(0, 0, 320, 240);
        PuzzleText.drawShadowed(g, "当前已装备", 66, 40, 43551, 16773120, 20);
        this.paintFrame(g, 180, 40);
        // selected == -1 means nothing is equipped. Otherwise the icon frame is selected - 1, so a
        // selected value of 3 draws frame 2.
        if (PuzzleScreen.visibleCounts != null && slotList.selected != -1) {
            GameScreen.itemSpriteB.draw(g, 183, 33, slotList.selected - 1, 0);
        } else {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString("空", 191, 38, 20);
        }

        this.paintSlots(g);
    }

    public void paintSlots(Graphics g) {
        int frameX = 61;
        int frameY = 120;
        int col = 0;
        // only the first row gets a frame
        for (int row = 0; row < 3 && col < 6; ++row) {
            if (row == 0) {
                this.paintFrame(g, frameX, frameY);
            }
        }
    }

    public void paintPanels(Graphics g) {
        // Drawing order puts the list at the bottom, then the message popup, then the choice
        // dialog on top.
        slotList.paint(g);

        if (messagePopup != null) {
            messagePopup.render(g);
        }

        if (choiceDialog != null) {
            choiceDialog.drawByState(g);
        }

    }

    public void invoke() {
        messagePopup = null;
        // Dismissing a message while a scene puzzle is still pending counts as a failed answer.
        if (CampusScene.getInstance().puzzleController != null && !CampusScene.getInstance().puzzleController.sceneDone) {
            CampusScene.getInstance().puzzleController.failAnswer();

        }
    }

    public void onValue(int buttonIndex) {
        choiceDialog = null;
        if (buttonIndex == 0) {
            // Equipping stores the head visible count as the selected item, which paintContent
            // then draws.
            slotList.selected = PuzzleScreen.visibleCounts[0];
            // The mirror of the unequip branch below: the HUD battery shows and drains (nothing
            // else sets these).
            CampusScene.getInstance().batteryActive = CampusScene.getInstance().batteryVisible = true;
        } else {
            // Unequipping item 8 in the outdoor scene resets the hovered actor's script and
            // animation and ends sneaking. The cast requires that actor to be a GuardActor2,
            // otherwise it throws ClassCastException.
            if (PuzzleScreen.getInstance().selected == 8 && CampusScene.getInstance().isOutdoorScene()) {
                GuardActor2 guard = (GuardActor2) CampusScene.getInstance().getHoverActor();
                guard.scriptStep = 0;
                guard.setup(0, Animation.getAnimation(0));
                GuardActor2.setSneaking(false);
            }
            equipFlag = false;
            CampusScene.getInstance().batteryActive = CampusScene.getInstance().batteryVisible = false;
            // -1 marks the slot as empty for paintContent.
            slotList.selected = -1;
        }
    }

    @Override
    public void onComplete() {
        // Closing the dialog without a choice only drops the reference and leaves the equipped
        // item unchanged.
        choiceDialog = null;
    }

    static {
        // All fifteen slot limits start at defaultSlotValue (24), and all fifteen colours share
        // one value.
        defaultSlotValue = 24;
        slotLimits = new int[]{defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue, defaultSlotValue};
        slotValues = new int[]{0, 0, 0, 60, 0, 0, 0, 0, 24, 24, 15, 0, 39, 0, 0};
        slotColors = new int[]{6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493};
    }
}
