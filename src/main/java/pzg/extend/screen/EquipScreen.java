/*
 * Drives an equipment screen. update reads the pending platform input. In mode A or E it checks
 * the item in the shared MenuScreen2 data and then either shows a MessageBox or opens a MenuPanel
 * that asks for confirmation. Otherwise it moves between BaseScreen screens or cycles
 * MenuScreen2.offset. The panel reports back through onResult, which sets or clears selectedIndex
 * on the shared list, and isAtRestFrame drops the message box. paint draws the framed panel, the
 * equipped icon, three slot frames and the list, then any open dialog or menu on top.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

import detective.engine.Action;
import detective.engine.IntListener;
import lib.gfx.anim.AnimationData;
import app.resource.MenuScreen2;
import app.resource.TextUtil;
import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.extend.game.Hider;
import pzg.extend.text.MenuPanel;
import pzg.extend.text.MessageBox;

public final class EquipScreen extends BaseScreen implements Action, IntListener {
    private static EquipScreen instance;
    private MenuScreen2 slots;
    private MessageBox dialog;
    private MenuPanel menu;
    private String[] menuItems = {"\u88c5\u5907", "\u5378\u4e0b"};
    public static int slotCount = 24;
    /**
     * All 15 entries start equal to slotCount, which is 24.
     */
    public static int[] slotIds = {EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount, EquipScreen.slotCount};
    public static int[] slotColors = {6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493, 6288493};

    static {
        int[] offsets = {0, 0, 0, 60, 0, 0, 0, 0, 24, 24, 15, 0, 39, 0, 0};
    }

    public EquipScreen() {
        if (this.slots == null) {
            // Keeps the MenuScreen2 instance that update, paint, enter and onResult act on.
            this.slots = MenuScreen2.getInstance();
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static EquipScreen getInstance() {
        if (instance == null) {
            instance = new EquipScreen();
        }
        return instance;
    }

    /**
     * Stores a MessageBox obtained with this screen as argument, so paint keeps drawing it until
     * isAtRestFrame clears the field.
     */
    private void showMessage(String message) {
        this.dialog = MessageBox.getInstance(this);
        this.dialog.showAnimated(0, 0, message, 20);
    }

    public final void showUnusable() {
        this.dialog = MessageBox.getInstance(this);
        this.dialog.showAnimated(0, 0, "无法使用", 20);
    }

    @Override
    public final void update() {
        MenuScreen2 inventory;
        // In mode A or E the input is handled as an equip request, and the platform input is reset
        // before returning in every branch.
        if (GameStateManager.isModeAOrE()) {
            // The equip check runs only when there is no map view or its flags is set; otherwise
            // the map view is disposed instead.
            if (CampusScene.getInstance().mapView == null || CampusScene.getInstance().mapView.flags) {
                if (MenuScreen2.itemValues != null) {
                    boolean equippable;
                    // Only items whose first value is 3, 8, 9, 10 or 12 can be equipped; for
                    // example 8 passes, while 4 gets the refusal message.
                    if (MenuScreen2.itemValues[0] == 3 || MenuScreen2.itemValues[0] == 12 || MenuScreen2.itemValues[0] == 8 || MenuScreen2.itemValues[0] == 9 || MenuScreen2.itemValues[0] == 10) {
                        equippable = true;
                    } else {
                        equippable = false;
                    }
                    if (!equippable) {
                        showMessage("不可装备");
                    } else if (CampusScene.getInstance().isFightMap() || CampusScene.getInstance().isBasementMap() || CampusScene.getInstance().isSpecialMap()) {
                        this.menu = MenuPanel.getInstance(this);
                        this.menu.init("是否装备", this.menuItems);
                    } else {
                        showMessage("当前不能装备");
                    }
                } else {
                    showMessage("不可装备");
                }
            } else {
                CampusScene.getInstance().mapView.dispose();
            }
            GameStateManager.resetPlatform();
            return;
        }
        // With the toolbar active in mode C, the scene's command is cleared and nothing else is
        // done.
        if (ToolbarScreen.active && GameStateManager.isModeC()) {
            CampusScene.getInstance().clearCommand();
            GameStateManager.resetPlatform();
            return;
        }
        // The mode is read before the reset so the switch still sees it after the platform state
        // is cleared.
        int platformMode = GameStateManager.getPlatformMode();
        GameStateManager.resetPlatform();
        switch (platformMode) {
            case 1:
                // Mode 1 steps back through BaseScreen.screens while the toolbar is active,
                // stopping at index 0.
                if (ToolbarScreen.active && BaseScreen.currentIndex > 0) {
                    BaseScreen.currentIndex--;
                    switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
                    return;
                }
                return;
            case 2:
                // Mode 2 steps forward, stopping at the last index, screenCount - 1.
                if (ToolbarScreen.active && BaseScreen.currentIndex < BaseScreen.screenCount - 1) {
                    BaseScreen.currentIndex++;
                    switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
                    return;
                }
                return;
            case 4:
                inventory = this.slots;
                if (inventory.count > 0) {
                    MenuScreen2.offset--;
                    // Moving up wraps to the last row: with count 5, offset 0 becomes -1 and then
                    // 4; the next clamp keeps the offset from going below 0.
                    MenuScreen2.offset = MenuScreen2.offset < 0 ? inventory.count - 1 : MenuScreen2.offset;
                    MenuScreen2.offset = MenuScreen2.offset < 0 ? 0 : MenuScreen2.offset;
                    // The rows are reloaded after each offset change so the list matches the new
                    // offset.
                    inventory.loadLines();
                    return;
                }
                return;
            case 8:
                inventory = this.slots;
                if (inventory.count > 0) {
                    MenuScreen2.offset++;
                    // Moving down wraps to the first row: with count 5, offset 4 becomes 5 and
                    // then 0.
                    MenuScreen2.offset = MenuScreen2.offset >= inventory.count ? 0 : MenuScreen2.offset;
                    inventory.loadLines();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void paint(Graphics g) {
        EquipScreen selectPanel;
        int i;
        selectPanel = this;
        // cornerWidth places the right-hand corner sprites at 203 - cornerWidth + 1, so they line
        // up with the right border at x 203.
        int cornerWidth = GameScreen.sprite.centeredX(42);
        // Before each block of direct drawing the clip is reset to the full 240 by 320 area.
        g.setClip(0, 0, 240, 320);
        g.setColor(15461355);
        g.fillRect(37, 106, 166, GameScreen.sprite.centeredY(67) * 110 / GameScreen.sprite.centeredY(67));
        g.setClip(0, 0, 240, 320);
        g.setColor(9279895);
        // Borders are two pixels thick: top at y 107-108, bottom at 217-218, left at x 37-38 and
        // right at 202-203; the horizontal lines start past the corner sprite.
        g.drawLine(37 + GameScreen.sprite.centeredX(41), 107, 195, 107);
        g.drawLine(37 + GameScreen.sprite.centeredX(41), 108, 195, 108);
        g.drawLine(37 + GameScreen.sprite.centeredX(41), 217, 195, 217);
        g.drawLine(37 + GameScreen.sprite.centeredX(41), 218, 195, 218);
        g.setColor(9279895);
        g.drawLine(37, 111, 37, 216);
        g.drawLine(38, 111, 38, 216);
        g.drawLine(203, 111, 203, 216);
        g.drawLine(202, 111, 202, 216);
        GameScreen.sprite.render(g, 37, 106, 41, 0);
        GameScreen.sprite.render(g, 37, 220, 41 | 1073741824, 0);
        GameScreen.sprite.render(g, 203 - cornerWidth + 1, 115, 1073741873, 0);
        GameScreen.sprite.render(g, 203 - cornerWidth + 1, 211, 49, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.drawLine(40, 85, 200, 85);
        g.drawLine(40, 87, 200, 87);
        selectPanel.drawBlink(g, 109, 105, 290);
        TextUtil.drawOutlinedFont(g, "当前已装备", 50, 55, 43551, 16773120, 20);
        selectPanel.drawFrame(g, 150, 60);
        // With no item data, or with selectedIndex at -1, a text placeholder is drawn; otherwise
        // frame selectedIndex of animation 72 is painted as the equipped icon.
        if (MenuScreen2.itemValues == null || selectPanel.slots.selectedIndex == -1) {
            g.setColor(0);
            g.drawString("空", 150 + 8, 58, 20);
        } else {
            AnimationData.get(72).paintFrame(g, 150 + 12, 60 + 10, selectPanel.slots.selectedIndex, 0, 0);
        }
        int row = 0;
        // Draws three slot frames: the first at y 125, then row 1 at 158 + 40*2 = 238 and row 2 at
        // 158 + 40*3 = 278.
        for (i = 0; i < 3; i++) {
            if (i == 0) {
                selectPanel.drawFrame(g, 50, 125);
            } else {
                row++;
                selectPanel.drawFrame(g, 50, 158 + (40 * (row + 1)));
            }
        }
        selectPanel.slots.render(g);
        // Dialog and menu are painted last so they appear above the list.
        if (selectPanel.dialog != null) {
            selectPanel.dialog.paint(g);
        }
        if (selectPanel.menu != null) {
            selectPanel.menu.paint(g);
        }
    }

    @Override
    public final void enter() {
        // Entering the screen resets the shared list's state to 0.
        this.slots.state = 0;
    }

    /**
     * Builds one slot frame from eight sprite pieces placed around (x, y), using centeredX and
     * centeredY of sprite frames 40, 50, 68 and 69 as offsets.
     */
    private void drawFrame(Graphics g, int x, int y) {
        GameScreen.sprite.render(g, (x + GameScreen.sprite.centeredX(40)) + GameScreen.sprite.centeredX(69) + (-1), (y + GameScreen.sprite.centeredY(68)) + 1, 50, 0);
        GameScreen.sprite.render(g, x, y + 1, 68, 0);
        GameScreen.sprite.render(g, x + GameScreen.sprite.centeredX(50), (y + GameScreen.sprite.centeredY(68)) + 5, 69, 0);
        GameScreen.sprite.render(g, x + GameScreen.sprite.centeredX(50), (y + GameScreen.sprite.centeredY(68)) + 1, -2147483598, 0);
        GameScreen.sprite.render(g, x, y + (-10), 40, 0);
        GameScreen.sprite.render(g, x + 2 * GameScreen.sprite.centeredX(40) + GameScreen.sprite.centeredX(69) - 5, y + 1, 68, 0);
        GameScreen.sprite.render(g, (x + GameScreen.sprite.centeredX(40)) + (-1), y + (-9), 69, 0);
        GameScreen.sprite.render(g, x + 35, y + (-10), -2147483608, 0);
    }

    /**
     * Drops the message box so paint stops drawing it, and asks the map view for its background
     * when a map view exists and its flags is unset.
     */
    public final void isAtRestFrame() {
        this.dialog = null;
        if (CampusScene.getInstance().mapView != null && !CampusScene.getInstance().mapView.flags) {
            CampusScene.getInstance().mapView.getBackground();
        }
    }

    @Override
    public final void onResult(int result) {
        // The menu is cleared first so it stops painting whichever option was chosen.
        this.menu = null;
        // Result 0 equips: the item's first value becomes selectedIndex, which paint then uses as
        // the icon frame.
        if (result == 0) {
            this.slots.selectedIndex = MenuScreen2.itemValues[0];
            return;
        }
        // Any other result unequips. If selectedIndex was 8 on a fight map, the player's step,
        // animation and inversion are reset first.
        if (MenuScreen2.getInstance().selectedIndex == 8 && CampusScene.getInstance().isFightMap()) {
            Hider player = (Hider) CampusScene.getInstance().getPlayer();
            player.step = 0;
            player.reset(0, AnimationData.get(0));
            Hider.setInverted(false);
        }
        // Unequipping also unpauses the scene and sets selectedIndex to -1, so paint shows the
        // placeholder.
        CampusScene.getInstance().isPaused = false;
        this.slots.selectedIndex = -1;
    }
}
