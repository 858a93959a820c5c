/*
 * Single shared pause screen that draws a framed panel listing seven entries and hands each
 * selection to a submenu. update routes input, and paint routes drawing, on the inSubMenu flag,
 * with selected choosing the submenu. Sound, help and save pages are delegated to the MainMenu
 * taken from KeyInput in init, so init must run before a submenu opens. Archive records live in
 * two static parallel Vectors that writeSaves and readSaves serialise. Those records are browsed
 * through scrollSaves, which runs during painting. Confirmation dialogs report back through
 * onResult, whose action depends on the entry still selected.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameMain;
import app.extend.game.KeyInput;
import app.extend.game.MainMenu;
import app.extend.game.SaveStore;
import app.basic.puzzle.TextUtil;
import pzg.extend.gameUtil.ChoiceDialog;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.MessageBox;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.GameRuntime;
import rpg.basic.gameUtil.MessageListener;

public class PauseMenu extends GameScreen implements MessageListener, DialogListener {

	/**
	 * Source of key state. Each input path ends with clearKey.
	 */
	private KeyInput keyHandler;

    private static PauseMenu instance;

    int tick = 0;
    

	// 主菜单页配置
	public static final String[] menuItems = {
		"继续游戏", "声音", "帮助", "存档", "档案记录", "返回主菜单", "退出游戏"
	};
	public static final int[] charWidths = {17, 14, 22, 18, 23, 23};
	

    /**
     * Index into menuItems. It also decides which submenu is drawn and how onResult reads a dialog
     * answer.
     */
    private int selected;
    private int itemX;
    private int itemY;
    private int itemSpacing;

	private boolean inSubMenu;
	
	private MainMenu mainMenu;
	
	public ChoiceDialog dialog ;
	private MessageBox messageBox ;
	
	/**
	 * Set by the sound and help pages while drawing, so paint shows the OK bar. Cleared when back
	 * leaves the submenu.
	 */
	private boolean showFooter;

    /**
     * Wrapped lines of the opened record, produced by TextUtil.wrapText with 140.
     */
    private String[] pageLines;

    /**
     * Index of the highlighted record in saveNames. drawSubMenu passes it both as the selected
     * index and as the scroll offset.
     */
    private int cursor;

    private int scrollOffset;


    /**
     * Rows per page in both the record list and the detail view. Detail paging moves by this step.
     */
    private static int linesPerPage = 7;

    public boolean viewingDetail ;
    /**
     * First line shown in the detail view. It moves in steps of linesPerPage and is reset when the
     * detail closes.
     */
    public int detailLineOffset ;
    /**
     * Page number of the detail view, used to place the scroll thumb.
     */
    public int detailPage ;

    /**
     * Parallel to saveData: entry i here is the title for entry i there, and addSaveEntry appends
     * to both so their sizes match.
     */
    private static Vector saveNames = new Vector();
    private static Vector saveData = new Vector();


    private Vector spareList = new Vector(100);
    private Vector pendingItems= new Vector(100);


    public PauseMenu()
    {

        // 获取相关系统代理句柄
        keyHandler = KeyInput.getInstance();
        initLayout();
    }

    public static PauseMenu getInstance()
    {
        if (instance == null)
        {
            instance = new PauseMenu();
        }
        return instance;
    }

    /**
     * Menu rows start at y=80 and are spaced 30 px apart; x=60 positions the highlight frame.
     */
    private void initLayout()
    {
        itemX = 60;
        itemY = 80;
        itemSpacing = 30;
    }
 
    
    public void addSaveEntry(String title,String content){
    	saveNames.addElement(title);
    	saveData.addElement(content);
    }

    /**
     * Format: a short count followed by that many UTF titles, then a short count and the contents.
     * An IOException in the first block is printed and the second block still runs.
     */
    public static void writeSaves(DataOutputStream stream) {

        Enumeration e = saveNames.elements();

        try {
            stream.writeShort(saveNames.size());

            while (e.hasMoreElements()) {

                stream.writeUTF((String)(e.nextElement()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Enumeration f = saveData.elements();

        try {

            stream.writeShort(saveData.size());
            while (f.hasMoreElements()) {
                stream.writeUTF((String)(f.nextElement()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void clearSaves()
    {
        saveNames.removeAllElements();
        saveData.removeAllElements();
    }

    /**
     * Both lists are cleared first and read back in writeSaves' order. On an IOException, whatever
     * was read before the failure stays.
     */
    public static void readSaves(DataInputStream stream) {

        saveNames.removeAllElements();
        saveData.removeAllElements();

        try {
            short size = stream.readShort();
            for (int i = 0; i < size; i++) {
                saveNames.addElement(stream.readUTF());
            }
            size = stream.readShort();

            for (int i = 0; i < size; i++) {
                saveData.addElement(stream.readUTF());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

	public void update() {
		if (!inSubMenu) {
			handleMenuInput();
		} else {
			handleSubMenuInput();
		}
	}

	/**
	 * Back resumes the game and select runs the highlighted entry. Key code 4 or 8 then moves the
	 * selection with wrap-around, so moving up from 0 lands on 6.
	 */
	private void handleMenuInput() {
		if(keyHandler.isBackPressed()){
            GameMain.getGame().goBack();
            
        }else if(keyHandler.isSelectPressed()){
			executeMenuItem();
		}
		
		switch (keyHandler.getKey()) {
		case 4: // 上
            selected--;
            if (selected < 0) selected = menuItems.length - 1;
			break;
		case 8: // 下
            selected++;
            if (selected > menuItems.length - 1) selected = 0;
			break;
		}
		
		// 处理完按键后清除当前按键状态
		keyHandler.clearKey();
	}
	
	private void handleSubMenuInput() {
		// 返回主菜单
		if(keyHandler.isBackPressed()){
            // In the records entry with a detail open, back only closes the detail and resets
            // paging. Otherwise back leaves the submenu.
            if(selected==4 && viewingDetail){
                viewingDetail = false;
                detailLineOffset = 0;
                detailPage = 0;
            }else{
                inSubMenu = false;
			    showFooter = false;
            }
			keyHandler.clearKey();
        }else if(keyHandler.isSelectPressed()){//确认键
			keyHandler.clearKey();
			// On the save entry, a level where canSave is false shows a message box and returns
			// before the key switch. Otherwise the dialog text depends on whether the chosen slot
			// exists, and the answer arrives in onResult.
			if(selected==3){

                if(!GameMain.getGame().canSave()){
                	messageBox = MessageBox.create(this);
                	messageBox.show(0, 0, "动作关，不能存档", 0);
                	return;
                }
                dialog = ChoiceDialog.create(this);
                // 检查是否已存在
                if(SaveStore.exists(mainMenu.getSaveSelected())){
                	dialog.show("是否覆盖存档？", new String[]{"是","否"});
                }else{
                	dialog.show("是否存档？", new String[]{"是","否"});
                }
                
            }
		}
		
		// Codes 1 and 2 both go to handleVolumeInput on the sound page; 4 and 8 move the save-slot
		// cursor on the save page.
		switch (keyHandler.getKey()) {
		case 1:
			if(selected==1){
				mainMenu.handleVolumeInput();
			}
			break;
		case 2:
			if(selected==1){
				mainMenu.handleVolumeInput();
			}
			
			break;
		case 4:
			if(selected==3){
				mainMenu.moveSaveCursorUp();
			}
			break;
		case 8:
			if(selected==3){
				mainMenu.moveSaveCursorDown();
			}
			break;
		}

		keyHandler.clearKey();
	}

	public void paint(Graphics g) {
		// 绘制主菜单背景
        DrawUtil.setFrameStyle(0xD7C6B4, 80, 1);
		// The parchment panel is 196x270 at (22, 25). Two rounded outlines are drawn one pixel
		// apart around it.
		DrawUtil.drawRoundPanel(g, 22, 25, 196, 270); // 卷轴样式 大小
		
		// 绘制边框
		g.setClip(20, 23, 200, 280);
		
		g.setColor(0x4E3C2E);
		g.drawRoundRect(20, 23, 199, 273, 10, 10); // 外圈圆弧角
		g.drawRoundRect(21, 24, 197, 271, 10, 10); // 内圈
		
	    
	    if (!inSubMenu) {
	        drawMenuItems(g);
	    } else {
            drawSubMenu(g);
	    }
		//底部
	    if(showFooter){
	    	drawBottomBarOk(g);
	    }else{
	    	drawBottomBarSwitch(g);
	    }
	}

	/**
	 * Rows sit at itemY + 30*i, so y = 80, 110, ..., 260 for the seven entries. Text is
	 * bottom-centred at x=120, and the selected row gets frame 66 at (60, y-15). The dialog is
	 * painted last so it sits above the list.
	 */
	private void drawMenuItems(Graphics g) {
        int i = 0;
        int arrowLift = 0;
        for (; i < menuItems.length; i++)
        {
        	g.setClip(0, 0, 240, 320);
            int y = itemY + (itemSpacing * i );
            // 根据当前选项表里为高亮
            if (selected == i)
            {
            	MainMenu.arrowSprite.draw(g, itemX, y-15 -arrowLift , 66, 0);
            }

            g.setColor(0x3E2511);
            g.setClip(0, 0, 240, 320);
            g.drawString(menuItems[i], 120, y-1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // 画对话框
        if (dialog != null)
        {
            dialog.paint(g);
        }
    }



    /**
     * Ceiling of length / linesPerPage: 7 lines give 1 page, 8 give 2, and 0 give 0.
     */
    private int pageCount(String[] temp)
    {
        if (temp.length % linesPerPage == 0)
        {
            return temp.length / linesPerPage ;
        }
        else
        {
        	return temp.length / linesPerPage + 1;
        }
    }
    
	
	//绘制子菜单页面
	private void drawSubMenu(Graphics g) {
		
		// The sound and help cases set showFooter during painting, which switches the footer drawn
		// later in the same paint.
		switch(selected){
		case 1:
			showFooter = true;
			mainMenu.drawVolumeMenu(g);
			break;
		case 2:
			showFooter = true;
			mainMenu.drawHelpPage(g);
			break;
		case 3:
			mainMenu.drawSaveList(g);
			if(messageBox!=null)
			messageBox.paint(g);
			if(dialog!=null)
			dialog.paint(g);
			break;
		case 4:
			// The list view shows titles with cursor as both the selected row and the window end.
			// The detail view titles the page with the record at cursor and shows pageLines from
			// detailLineOffset.
			drawScrollBar(g);
			
			if(!viewingDetail){
            g.setColor(0x000000);
            g.drawString("档案", 35, itemY - 20, Graphics.TOP | Graphics.LEFT);
            // 绘制所有主题
            drawVectorList(g, 60, 106, cursor, linesPerPage, cursor, saveNames, 0x000000, 0x828282);

			}else if(pageLines != null){
            g.setColor(0x000000);
            g.drawString((String) saveNames.elementAt(cursor), 35, itemY - 20, Graphics.TOP | Graphics.LEFT);
            // 绘制单个主题的内容
            drawStringList(g, 30, 106, 0, linesPerPage, detailLineOffset, pageLines, 0x000000, 0x000000);
			}

            // Input for the records page is handled after drawing, so its changes appear on the
            // next paint.
            scrollSaves();//绘制面板之后，再进行光标滚动控制
			
			break;
		}
		
		
	}
	
	//绘制滚动条
	public void drawScrollBar(Graphics g){
		g.setColor(0x69625A);
		g.drawLine(30, itemY, 200, itemY);
		g.drawLine(30, itemY+1, 200, itemY+1);
		int itemDelta=0, margin=0;
		// The bar's top arrow is at y=105 and its bottom arrow at y=260. The track between them
		// has (320-164)/frameHeight(77) tiles, using integer division.
		MainMenu.arrowSprite.draw(g, 200, itemY+25 + itemDelta, 76, 0);// 上箭头top
		 // 上下箭头之间的中间栏
        for (int i = 0; i < (320 - 2 * (itemY + 2)) / MainMenu.arrowSprite.getFrameHeight(77); i++)
        {
        	MainMenu.arrowSprite.draw(g, 200, itemY + 30 + itemDelta + MainMenu.arrowSprite.getFrameHeight(77) * i, 77, 0);
        }
        MainMenu.arrowSprite.draw(g, 200, 320-itemY+20 + itemDelta, 76, 0);// 下箭头
        if(!viewingDetail){
        	if (saveNames.size() > 0)
            {
                // The thumb steps 170/n pixels per record, using integer division. With 5 records
                // and cursor 2, frame 78 lands at 115 + 34*2 = 183. The size check avoids dividing
                // by zero.
                MainMenu.arrowSprite.draw(g, 201, itemY + 35 + itemDelta + (170+margin) / saveNames.size() * cursor, 78, 0);
                MainMenu.arrowSprite.draw(g, 201, itemY+ 38 + itemDelta + (170+margin) / saveNames.size() * cursor, 79, 0);
                MainMenu.arrowSprite.draw(g, 201, itemY + 33 + itemDelta + (170+margin) / saveNames.size() * cursor, 80, 0);
               }
        }else if (pageLines != null)
        {
            // In detail view the thumb steps by 170/pageCount instead, positioned by detailPage.
            MainMenu.arrowSprite.draw(g, 201, itemY + 35 + itemDelta + (170) / pageCount(pageLines) * detailPage, 78, 0);
            MainMenu.arrowSprite.draw(g, 201, itemY + 38 + itemDelta + (170) / pageCount(pageLines) * detailPage, 79, 0);
            MainMenu.arrowSprite.draw(g, 201, itemY + 33 + itemDelta + (170) / pageCount(pageLines) * detailPage, 80, 0);
        }
	}
	
	
    public void scrollSaves()
    {
        if (keyHandler.isSelectPressed() && saveData.size() > 0)
        {
            viewingDetail = true;
            // Select opens the record at cursor, wrapping its content with TextUtil.wrapText at
            // 140.
            pageLines = TextUtil.wrapText((String)saveData.elementAt(cursor), 140);
        }
    	//返回上一级
        if(keyHandler.isBackPressed()){
        	// Back closes an open detail and returns early; with no detail open, it leaves the
        	// submenu.
        	if (viewingDetail)
            {
                viewingDetail = false;
                detailLineOffset = 0;
                detailPage = 0;
                keyHandler.clearKey();
                return;
            }
            inSubMenu = false;
        }
        
        switch (keyHandler.getKey()) {
        case 4:// 档案列表上移
            if (!viewingDetail)
            {
                cursor--;
                // cursor stops at 0.
                if (cursor <= 0) cursor = 0;
                if (cursor < linesPerPage)
                {
                    scrollOffset--;
                    if (scrollOffset <= 0) scrollOffset = 0;
                }
            }
            // 单个主题详细内容上移
            else
            {
                detailPage--;
                if (detailPage <= 0) detailPage = 0;
                detailLineOffset -= linesPerPage;

                if (detailLineOffset <= 0) detailLineOffset = 0;
            }
            break;
        case 8:// 档案列表下移
            if (!viewingDetail)
            {
                cursor++;
                // cursor stops at the last record.
                if (cursor >= saveNames.size()) cursor = saveNames.size() - 1;

                scrollOffset++;
                // 调整滚动偏移
                if (scrollOffset >= linesPerPage)
                {
                    scrollOffset = linesPerPage - 1;
                }
            }
            //单个内容的详细内容下移
            else
            {
                // Paging down moves 7 lines and clamps the page to the last one. An offset that
                // passes the end is stepped back. For example, with 10 lines: 0 → 7 on page 1, and
                // a further press gives 14, which goes back to 7 while the page stays at 1.
                detailLineOffset += linesPerPage;
                detailPage++;
                if (detailPage >= pageCount(pageLines))
                {
                    detailPage = pageCount(pageLines) - 1;
                }

                if (detailLineOffset >= pageLines.length)
                {
                    detailLineOffset -= linesPerPage;
                }
            }
            break;
        
        }
        // 处理完按键后清
        keyHandler.clearKey();
    }
 

	/**
	 * Resets the selection, the submenu flag and record paging, and takes mainMenu from the key
	 * handler. viewingDetail and showFooter are left as they were.
	 */
	public void init() {
		// 重置帧和动画状态
        DrawUtil.resetFrame();
        
        selected = 0;
        inSubMenu = false;
        
        mainMenu = keyHandler.mainMenu;
        
        cursor = 0;
        scrollOffset = 0;

        detailLineOffset = 0;
        detailPage = 0;
	}
	

	// 执行菜单项
	private void executeMenuItem() {
		switch (selected) {
		case 0: // 继续游戏
            GameMain.getGame().goBack();
			break;
        case 1: // 声音
            inSubMenu = true;
            mainMenu.openVolumeMenu();
            break;
        case 2: // 帮助
            inSubMenu = true;
            mainMenu.initHelpPage();        	
            break;
        case 3: // 保存
            inSubMenu = true;
            mainMenu.openSaveList();
            break;
            
		case 4: // 档案记录
			inSubMenu = true;
			break;
		case 5: // 返回主菜单
			// Returning to the main menu first asks for confirmation; onResult acts on the answer.
			dialog = ChoiceDialog.create(this);
			dialog.show("是否返回主菜单", new String[]{"是","否"});
			
			break;
		case 6: // 退出游戏
			// Quitting sets the quit flag, resets the session and sets the key handler's state to
			// 13.
			GameRuntime.quitRequested = true;//退出程序
			GameRuntime.resetSession();//会话信息更新
			keyHandler.setState(13);
		}
	}

    public void closeDialog()
    {
        dialog = null;
    }
    
    /**
     * Result 0 is the first option. For entry 5 it sets state 3, resets the session and opens
     * screen 6. For entry 3 it saves to the chosen slot. Any other result only closes the dialog.
     */
    public void onResult(int result){
		dialog = null;
		// 关闭温馨提示框
		if(selected==5){
			if(result==0){
				//返回主菜单
				keyHandler.setState(3);
				GameRuntime.resetSession();
				GameRuntime.openScreen(6, -1);
			}
		}else if(selected==3){
			if(result==0){
				// 保存
				SaveStore.save(mainMenu.getSaveSelected());
			}
		}
		// 处理完选择
		keyHandler.clearKey();
	}
    
    public void closeMessageBox() {
    	messageBox = null;
    }
    
    

	
}
