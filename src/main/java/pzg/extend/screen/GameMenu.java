/*
 * In-game pause menu kept as a singleton. update() turns the frame's input code from
 * GameStateManager into highlight moves or actions. paint() draws a bordered panel that holds
 * either the seven-entry list or the sub-page chosen by selected: volume, help, save slots or
 * records. The fields selected and inSubMenu decide what both methods do, and the records page
 * reads its own navigation inside paint(). Confirmation dialogs answer through onResult and alerts
 * through isAtRestFrame, while record titles and texts live in two static index-aligned Vectors
 * that saveRecords and loadRecords stream in the same order.
 */
package pzg.extend.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.extend.game.SaveData;
import app.resource.TextUtil;
import detective.engine.Action;
import detective.engine.IntListener;
import detective.engine.Screen;
import pzg.extend.text.MenuPanel;
import pzg.extend.text.MessageBox;
import pzg.extend.text.TextOverlay;

public final class GameMenu extends BaseScreen implements Action, IntListener {
    private GameStateManager gameState;
    private static GameMenu instance;
    private static String[] menuItems;
    /**
     * Index into menuItems; while inSubMenu is set it also picks the sub-page that paint and
     * update serve (1 volume, 2 help, 3 save, 4 records).
     */
    private int selected;
    private int menuX;
    private int menuTop;
    private int itemSpacing;
    private boolean inSubMenu;  // true when showing sub-page
    private GameScreen gameView;
    private MenuPanel dialog;
    private MessageBox alert;
    /**
     * Set by the volume and help pages, which makes paint use drawFooter instead of
     * drawMainFooter; only the mode-C close path in update clears it.
     */
    private boolean overlayShown;
    /**
     * Record titles: element i belongs with element i of saveData, so both are appended together
     * and read with the same recordIndex.
     */
    private static Vector saveNames;
    private static Vector saveData;
    /**
     * Text of the selected record as wrapped by TextUtil.wrap; one detail page is visibleRows of
     * these lines.
     */
    private String[] wrappedLines;
    /**
     * Selected record in the title list, and the source of the text shown in the detail view.
     */
    private int recordIndex;
    private int recordScroll;
    private static int visibleRows;
    /**
     * Whether the records page shows one record's text instead of the title list.
     */
    private boolean viewingDetail;
    /**
     * First wrapped line drawn in the detail view; it moves in steps of visibleRows.
     */
    private int detailScroll;
    /**
     * Current detail page, from 0 to pageCount-1, used to place the scrollbar thumb.
     */
    private int detailLine;

    public GameMenu() {
        new Vector(100);
        new Vector(100);
        this.gameState = GameStateManager.getInstance();
        // menuX is the x of the highlight frame, menuTop the y of the first item and itemSpacing
        // the gap between items, so item i sits at y 80 + 30·i.
        this.menuX = 60;
        this.menuTop = 80;
        this.itemSpacing = 30;
    }

    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
        }

        return instance;
    }

    /**
     * Appending to both Vectors in one call keeps each title at the same index as its content.
     */
    public final void addRecord(String name, String content) {
        saveNames.addElement(name);
        saveData.addElement(content);
    }

    /**
     * Writes a short count followed by each string via writeUTF, titles first and contents second;
     * loadRecords reads the same layout back. Each half has its own try, so a failure while
     * writing titles is printed and the contents are still attempted.
     */
    public static void saveRecords(DataOutputStream out) {
        Enumeration elements = saveNames.elements();

        try {
            out.writeShort(saveNames.size());

            while (elements.hasMoreElements()) {
                out.writeUTF((String) elements.nextElement());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        elements = saveData.elements();

        try {
            out.writeShort(saveData.size());

            while (elements.hasMoreElements()) {
                out.writeUTF((String) elements.nextElement());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearRecords() {
        saveNames.removeAllElements();
        saveData.removeAllElements();
    }

    /**
     * Clears both lists first, so a load replaces rather than appends. If a read fails partway,
     * the strings read before the IOException stay in the lists.
     */
    public static void loadRecords(DataInputStream in) {
        saveNames.removeAllElements();
        saveData.removeAllElements();

        try {
            short nameCount = in.readShort();

            for (int i = 0; i < nameCount; ++i) {
                String name = in.readUTF();
                saveNames.addElement(name);
            }

            short recordCount = in.readShort();

            for (int i = 0; i < recordCount; ++i) {
                String content = in.readUTF();
                saveData.addElement(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs each frame. In the main list, a mode-A/E signal acts on the highlighted entry and codes
     * 4 and 8 move the highlight. Inside a sub-page, mode C closes it and the codes drive the
     * volume or the slot choice. resetPlatform is called on every path before returning.
     */
    public final void update() {
        if (!this.inSubMenu) {
            GameMenu me = this;
            if (GameStateManager.isModeC()) {
                CampusScene.getInstance().resetState();
            } else if (GameStateManager.isModeAOrE()) {
                GameMenu self = me;
                switch (me.selected) {
                    case 0:  // 继续游戏
                        CampusScene.getInstance().resetState();
                        break;
                    case 1:  // 声音
                        // Entries 1 to 3 open a sub-page and let gameView prepare it; paint then
                        // draws that page based on selected.
                        self.inSubMenu = true;
                        self.gameView.layoutVolume();
                        break;
                    case 2:  // 帮助
                        self.inSubMenu = true;
                        self.gameView.showHelp();
                        break;
                    case 3:  // 存档
                        self.inSubMenu = true;
                        self.gameView.showSaveSlot();
                        break;
                    case 4:  // 档案记录
                        self.inSubMenu = true;
                        // The records page needs no setup here, because its paint code reads the
                        // saved lists directly.
                        break;
                    case 5:
                        // Opens a two-choice dialog whose answer arrives in onResult, which acts
                        // only on choice 0. This case falls into default and stops there, so it
                        // never reaches case 6.
                        self.dialog = MenuPanel.getInstance(self);
                        self.dialog.init("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", new String[]{"\u662f", "\u5426"});
                    default:
                        break;
                    case 6:
                        Screen.needsRedraw = true;
                        Screen.stop();
                        self.gameState.onKey(13);
                }
            }

            // Code 4 moves the highlight up and code 8 moves it down, with wrapping: up from 0
            // goes to 6, and down from 6 goes to 0.
            switch (GameStateManager.getPlatformMode()) {
                case 4:
                    me.selected--;
                    if (me.selected < 0) {
                        me.selected = GameMenu.menuItems.length - 1;
                    }
                    break;
                case 8:
                    me.selected++;
                    if (me.selected > GameMenu.menuItems.length - 1) {
                        me.selected = 0;
                    }
            }
        } else {
            GameMenu me = this;
            if (GameStateManager.isModeC()) {
                // Closing a sub-page also clears overlayShown, so the main footer comes back.
                me.inSubMenu = false;
                me.overlayShown = false;
                GameStateManager.resetPlatform();
            } else if (GameStateManager.isModeAOrE()) {
                GameStateManager.resetPlatform();
                // On the save page the confirmation is refused with an animated alert unless
                // CampusScene reports an indoor map; the early return skips the slot handling
                // below.
                if (me.selected == 3) {
                    if (!CampusScene.getInstance().isIndoorMap()) {
                        me.alert = MessageBox.getInstance(me);
                        me.alert.showAnimated(0, 0, "\u52a8\u4f5c\u5173\uff0c\u4e0d\u80fd\u5b58\u6863", 0);
                        return;
                    }

                    me.dialog = MenuPanel.getInstance(me);
                    // The prompt text depends on whether the chosen slot already holds a save; in
                    // both cases choice 0 leads to SaveData.save through onResult.
                    if (SaveData.hasSlot(me.gameView.getSlotIndex())) {
                        me.dialog.init("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", new String[]{"\u662f", "\u5426"});
                    } else {
                        me.dialog.init("\u662f\u5426\u5b58\u6863\uff1f", new String[]{"\u662f", "\u5426"});
                    }
                }
            }

            // Codes 1 and 2 go to the volume handler and codes 4 and 8 step the save slot; the
            // other pages ignore these codes here.
            switch (GameStateManager.getPlatformMode()) {
                case 1:
                    if (me.selected == 1) {
                        me.gameView.handleVolumeInput();
                    }
                    break;
                case 2:
                    if (me.selected == 1) {
                        me.gameView.handleVolumeInput();
                    }
                    break;
                case 4:
                    if (me.selected == 3) {
                        me.gameView.previousSlot();
                    }
                    break;
                case 8:
                    if (me.selected == 3) {
                        me.gameView.nextSlot();
                    }
            }
        }

        GameStateManager.resetPlatform();
    }

    public final void paint(Graphics g) {
        // Sets the fade and draws an overlay over the panel; the two rounded rectangles, one pixel
        // apart, form a two-pixel border.
        TextOverlay.setFade(14141108, 80, 1);
        TextOverlay.applyOverlayA(g, 22, 25, 196, 270);
        Graphics overlay = g;
        GameMenu overlayMe = this;
        overlay.setClip(20, 23, 200, 280);
        overlay.setColor(5127214);
        overlay.drawRoundRect(20, 23, 199, 273, 10, 10);
        overlay.drawRoundRect(21, 24, 197, 271, 10, 10);

        if (!overlayMe.inSubMenu) {
            Graphics mainMenu = overlay;
            GameMenu me = overlayMe;
            // Each item is centred at x 120 with anchor 33 (HCENTER|BOTTOM), its bottom at
            // itemY-1. The highlight frame is drawn first at itemY-15, so the text lies over it;
            // for item 2, itemY is 140.
            for (int i = 0; i < menuItems.length; ++i) {
                mainMenu.setClip(0, 0, 240, 320);
                int itemY = me.menuTop + me.itemSpacing * i;
                if (me.selected == i) {
                    GameScreen.sprite.drawFrame(mainMenu, me.menuX, itemY - 15, 66, 0);
                }

                mainMenu.setColor(4072721);
                mainMenu.setClip(0, 0, 240, 320);
                mainMenu.drawString(menuItems[i], 120, itemY - 1, 33);
            }

            // Drawn after the items, so an open dialog covers the list.
            if (me.dialog != null) {
                me.dialog.paint(mainMenu);
            }
        } else {
            switch (selected) {
                case 1:
                    overlayMe.overlayShown = true;
                    Graphics volume = overlay;
                    overlayMe.gameView.drawVolume(volume);
                    break;
                case 2:
                    overlayMe.overlayShown = true;
                    Graphics help = overlay;
                    overlayMe.gameView.drawTextPage(help);
                    break;
                case 3:
                    Graphics saveGraphics = overlay;
                    overlayMe.gameView.drawSaveSlots(saveGraphics);
                    // The alert is drawn before the dialog, so the dialog ends up on top.
                    if (overlayMe.alert != null) {
                        overlayMe.alert.paint(saveGraphics);
                    }

                    if (overlayMe.dialog != null) {
                        overlayMe.dialog.paint(saveGraphics);
                    }
                    break;
                case 4:
                    Graphics records = overlay;
                    GameMenu recordsMe = overlayMe;
                    records.setColor(6906458);
                    // Scrollbar at x 200: a top cap at menuTop+25, a track repeated (320-164)/h77
                    // times, and a bottom cap at y 260.
                    records.drawLine(30, recordsMe.menuTop, 200, recordsMe.menuTop);
                    records.drawLine(30, recordsMe.menuTop + 1, 200, recordsMe.menuTop + 1);
                    GameScreen.sprite.drawFrame(records, 200, recordsMe.menuTop + 25, 76, 0);

                    for (int i = 0; i < (320 - 2 * (recordsMe.menuTop + 2)) / GameScreen.sprite.frameHeight(77); ++i) {
                        GameScreen.sprite.drawFrame(records, 200, recordsMe.menuTop + 30 + GameScreen.sprite.frameHeight(77) * i, 77, 0);
                    }

                    GameScreen.sprite.drawFrame(records, 200, 320 - recordsMe.menuTop + 20, 76, 0);
                    if (!recordsMe.viewingDetail) {
                        if (saveNames.size() > 0) {
                            // The thumb offset is (170 / record count) · recordIndex using integer
                            // division. With 3 records and index 2 that is 56·2 = 112, putting the
                            // frames near y 227.
                            GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 35 + 170 / saveNames.size() * recordsMe.recordIndex, 78, 0);
                            GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 38 + 170 / saveNames.size() * recordsMe.recordIndex, 79, 0);
                            GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 33 + 170 / saveNames.size() * recordsMe.recordIndex, 80, 0);
                        }
                    } else if (recordsMe.wrappedLines != null) {
                        // In the detail view the thumb follows the page instead, using pageCount
                        // of the wrapped lines.
                        GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 35 + 170 / recordsMe.pageCount(recordsMe.wrappedLines) * recordsMe.detailLine, 78, 0);
                        GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 38 + 170 / recordsMe.pageCount(recordsMe.wrappedLines) * recordsMe.detailLine, 79, 0);
                        GameScreen.sprite.drawFrame(records, 201, recordsMe.menuTop + 33 + 170 / recordsMe.pageCount(recordsMe.wrappedLines) * recordsMe.detailLine, 80, 0);
                    }

                    if (!recordsMe.viewingDetail) {
                        records.setColor(0);
                        records.drawString("\u6863\u6848", 35, recordsMe.menuTop - 20, 20);
                        int current = recordsMe.recordIndex;
                        // Up to visibleRows titles are drawn, lineHeight apart from y 106; the
                        // selected one is black and the rest are dimmed.
                        int rows = visibleRows;
                        Vector names = saveNames;
                        int dimColor = 8553090;
                        if (names.size() > 0) {
                            if (names.size() <= rows) {
                                for (int i = 0; i < names.size(); ++i) {
                                    if (i == current) {
                                        records.setColor(0);
                                    } else {
                                        records.setColor(dimColor);
                                    }

                                    records.drawString((String) names.elementAt(i), 70, 106 + Screen.lineHeight * i, 20);
                                }
                            } else if (names.size() > rows) {
                                if (current < rows) {
                                    for (int i = 0; i < rows; ++i) {
                                        if (i == current) {
                                            records.setColor(0);
                                        } else {
                                            records.setColor(dimColor);
                                        }

                                        records.drawString((String) names.elementAt(i), 70, 106 + Screen.lineHeight * i, 20);
                                    }
                                } else {
                                    // scrolled: the selected record is the last visible row
                                    int row = 0;
                                    // With 10 records and current at 9, indices 3 to 9 fill rows 0
                                    // to 6.
                                    for (int index = current - (rows - 1); index <= current && row < rows; ++index, ++row) {
                                        if (index == current) {
                                            records.setColor(0);
                                        } else {
                                            records.setColor(dimColor);
                                        }

                                        records.drawString((String) names.elementAt(index), 70, 106 + Screen.lineHeight * row, 20);
                                    }
                                }
                            }
                        }
                    } else if (recordsMe.wrappedLines != null) {
                        records.setColor(0);
                        // The heading becomes the record's title, and the lines are drawn starting
                        // at detailScroll.
                        records.drawString((String) saveNames.elementAt(recordsMe.recordIndex), 35, recordsMe.menuTop - 20, 20);
                        int rows = visibleRows;
                        int first = recordsMe.detailScroll;
                        String[] lines = recordsMe.wrappedLines;
                        if (lines != null && lines.length > 0) {
                            if (lines.length <= rows) {
                                for (int i = 0; i < lines.length; ++i) {
                                    records.setColor(0);
                                    records.drawString(lines[i], 40, 106 + Screen.lineHeight * i, 20);
                                }
                            } else if (lines.length > rows) {
                                if (first + rows <= lines.length) {
                                    int row = 0;
                                    for (int index = first; index < first + rows && row < rows; ++index, ++row) {
                                        records.setColor(0);
                                        records.drawString(lines[index], 40, 106 + Screen.lineHeight * row, 20);
                                    }
                                } else if (first + rows > lines.length) {
                                    int row = 0;
                                    for (int index = first; row < lines.length - first && index < lines.length; ++index, ++row) {
                                        records.setColor(0);
                                        records.drawString(lines[index], 40, 106 + Screen.lineHeight * row, 20);
                                    }
                                }
                            }
                        }
                    }

                    // Runs after drawing, so the detail view appears on the next paint. Every
                    // frame with this signal wraps the record at recordIndex again, with width
                    // argument 140.
                    if (GameStateManager.isModeAOrE() && saveData.size() > 0) {
                        recordsMe.viewingDetail = true;
                        recordsMe.wrappedLines = TextUtil.wrap((String) saveData.elementAt(recordsMe.recordIndex), 140);
                    }

                    // Navigation for the records page is read here in paint; update only handles
                    // the volume and save pages.
                    recordsInput:
                    {
                        if (GameStateManager.isModeC()) {
                            if (recordsMe.viewingDetail) {
                                // leaving the detail view skips this frame's navigation
                                recordsMe.viewingDetail = false;
                                recordsMe.detailScroll = 0;
                                recordsMe.detailLine = 0;
                                break recordsInput;
                            }

                            // From the title list, mode C closes the sub-page, but the navigation
                            // switch below still runs in this frame.
                            recordsMe.inSubMenu = false;
                        }

                        switch (GameStateManager.getPlatformMode()) {
                            case 4:
                                if (!recordsMe.viewingDetail) {
                                    // Code 4 moves back one record, or one detail page, stopping
                                    // at 0; in detail view detailScroll also goes back by
                                    // visibleRows lines.
                                    --recordsMe.recordIndex;
                                    if (recordsMe.recordIndex <= 0) {
                                        recordsMe.recordIndex = 0;
                                    }

                                    if (recordsMe.recordIndex < visibleRows) {
                                        --recordsMe.recordScroll;
                                        if (recordsMe.recordScroll <= 0) {
                                            recordsMe.recordScroll = 0;
                                        }
                                    }
                                } else {
                                    recordsMe.detailLine -= 1;
                                    if (recordsMe.detailLine <= 0) {
                                        recordsMe.detailLine = 0;
                                    }

                                    recordsMe.detailScroll -= visibleRows;
                                    if (recordsMe.detailScroll <= 0) {
                                        recordsMe.detailScroll = 0;
                                    }
                                }
                                break;
                            case 8:
                                if (!recordsMe.viewingDetail) {
                                    // recordIndex stops at the last record, and recordScroll is
                                    // capped at visibleRows-1; the drawn window is derived from
                                    // recordIndex.
                                    ++recordsMe.recordIndex;
                                    if (recordsMe.recordIndex >= saveNames.size()) {
                                        recordsMe.recordIndex = saveNames.size() - 1;
                                    }

                                    ++recordsMe.recordScroll;
                                    if (recordsMe.recordScroll >= visibleRows) {
                                        recordsMe.recordScroll = visibleRows - 1;
                                    }
                                } else {
                                    // Advancing a page: 17 lines give 3 pages starting at 0, 7 and
                                    // 14. From 14 the step to 21 passes the end and is undone, and
                                    // detailLine stays at 2.
                                    recordsMe.detailScroll += visibleRows;
                                    ++recordsMe.detailLine;
                                    if (recordsMe.detailLine >= recordsMe.pageCount(recordsMe.wrappedLines)) {
                                        recordsMe.detailLine = recordsMe.pageCount(recordsMe.wrappedLines) - 1;
                                    }

                                    if (recordsMe.detailScroll >= recordsMe.wrappedLines.length) {
                                        recordsMe.detailScroll -= visibleRows;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    GameStateManager.resetPlatform();
                    break;
                default:
                    break;
            }
        }

        // overlayShown stays set after the volume or help page until mode C closes the sub-page.
        if (overlayMe.overlayShown) {
            drawFooter(overlay);
        } else {
            drawMainFooter(overlay);
        }

    }

    /**
     * Ceiling of lines.length / visibleRows: 14 lines give 2 pages and 15 give 3.
     */
    private int pageCount(String[] lines) {
        return lines.length % visibleRows == 0 ? lines.length / visibleRows : lines.length / visibleRows + 1;
    }

    /**
     * Returns to the main list, resets the record positions and fetches gameView from the state
     * manager, which update and paint dereference on the sub-pages.
     */
    public final void enter() {
        TextOverlay.resetFade();
        this.selected = 0;
        this.inSubMenu = false;
        this.gameView = this.gameState.gameScreen;
        this.recordIndex = 0;
        this.recordScroll = 0;
        this.detailScroll = 0;
        this.detailLine = 0;
    }

    /**
     * Dialog callback, where choice is the index of the picked option (0 for the first). Clearing
     * dialog stops paint from drawing it. With entry 5 and choice 0 it sends onKey(3), stops
     * Screen and hands over to Screen.select; with the save entry and choice 0 it writes the
     * chosen slot.
     */
    public final void onResult(int choice) {
        this.dialog = null;
        if (this.selected == 5) {
            if (choice == 0) {
                this.gameState.onKey(3);
                Screen.stop();
                Screen.select(6, -1);
            }
        } else if (this.selected == 3 && choice == 0) {
            SaveData.save(this.gameView.getSlotIndex());
        }

        GameStateManager.resetPlatform();
    }

    /**
     * Drops the alert, so paint stops drawing it over the save slots.
     */
    public final void isAtRestFrame() {
        this.alert = null;
    }

    static {
        // The seven entries' positions match the case numbers in update and paint. visibleRows 7
        // sets both the height of the records list and the size of a detail page.
        String[] items = new String[]{"继续游戏", "声音", "帮助", "存档", "档案记录", "返回主菜单", "退出游戏"};
        int[] offsets = new int[]{17, 14, 22, 18, 23, 23};
        GameMenu.menuItems = items;
        GameMenu.saveNames = new Vector();
        GameMenu.saveData = new Vector();
        GameMenu.visibleRows = 7;
    }
}
