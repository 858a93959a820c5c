/*
 * Abstract base for screens drawn on a 240x320 canvas. Subclasses supply update, paint and init,
 * and reuse shared helpers that tile frames of MainMenu.arrowSprite into bottom bars, framed
 * panels and a blinking cursor. It also draws scrolling text lists from a Vector or a String
 * array, spacing rows by GameRuntime.lineHeight. The static history, historyIndex, current and
 * blinkState fields are shared by every screen instance. switchTo writes the incoming screen into
 * history and makes it current.
 */
package app.extend.gameUI;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.KeyInput;
import app.extend.game.MainMenu;
import rpg.basic.gameUtil.GameRuntime;

public abstract class GameScreen {

	

	public int rowHeight = 22;
	public static int historyCount;
	/**
	 * Shared by all screens. It must be allocated, with historyIndex inside its bounds, before
	 * switchTo writes into it.
	 */
	public static GameScreen[] history;
	public static GameScreen current;
	public static int historyIndex;
	/**
	 * Flipped on every drawBlinkCursor call from any screen, so successive paints alternate
	 * between the cursor's two placements.
	 */
	public static boolean blinkState;
	

	
	/**
	 * Subclass hooks: update handles input and state, paint draws, and init resets state; switchTo
	 * runs init on the incoming screen.
	 */
	public abstract void update();
    public abstract void paint(Graphics g);
    public abstract void init();
    
    

	/**
	 * Resets the clip to the full screen, then fills white from y=5 with width 235 and height 315,
	 * leaving a 5-pixel strip unpainted at the top and at the right edge.
	 */
	public void fillBackground(Graphics g) {//Clear Background
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 5, 235, 315);
	}
	
	// 绘制底边框
	public static void drawSegmentBar(Graphics g, int first, int second){
		// 先画左边形角
        g.setClip(0, 0, 240, 320);
        // Every piece is anchored at its bottom-left corner on y=320, so pieces of different
        // heights share the screen's bottom edge.
        MainMenu.arrowSprite.draw(g, 0, 320 , 7, 0, Graphics.BOTTOM | Graphics.LEFT);
		// 循环中间过度区
		for (int i = 0; i < first; i++)
		{
			// Each tile starts where the previous one ends. For example, if frame 7 is 10 px wide
			// and frame 15 is 8 px wide, first = 2 puts the tiles at x = 10 and x = 18.
			MainMenu.arrowSprite.draw(g, MainMenu.arrowSprite.getFrameWidth(7) + i * MainMenu.arrowSprite.getFrameWidth(15), 320 , 15, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		 // 画下面中间到末尾
        MainMenu.arrowSprite.draw(g, MainMenu.arrowSprite.getFrameWidth(7) + first * MainMenu.arrowSprite.getFrameWidth(15) + MainMenu.arrowSprite.getFrameWidth(39),  
                320 , 0x80000027, 0, Graphics.BOTTOM | Graphics.LEFT);
		
		// 画右边形角
        MainMenu.arrowSprite.draw(g, 240, 320, 0x80000007, 0, Graphics.BOTTOM | Graphics.LEFT);
		
        // The right half counts i from 1 and subtracts, so tile i's x lies i tile widths left of
        // 240 minus frame 7's width.
        for (int i = 1; i <= second; i++)
        {
        	MainMenu.arrowSprite.draw(g, 240 - MainMenu.arrowSprite.getFrameWidth(7) - i * MainMenu.arrowSprite.getFrameWidth(15), 320 , 15, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The closing frame 39 goes one frame-39 width to the left of the last right-side tile,
        // which joins the right run to the middle.
        MainMenu.arrowSprite.draw(g, 240 - MainMenu.arrowSprite.getFrameWidth(7)-second * MainMenu.arrowSprite.getFrameWidth(15) - MainMenu.arrowSprite.getFrameWidth(39), 320 , 39, 0, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	
    /**
     * The panel is horizontally centred: its fill spans x to 240-x whatever the width argument is.
     * width is used only to place the two right-side frames, and count picks the frame for the
     * left corners, whose width offsets the horizontal borders.
     */
    public void drawPanel(Graphics g, int x, int y, int width, int height, int count)
    {
       
        g.setClip(0, 0, 240, 320);
        g.setColor(0xEBEBEB);
        // The product and quotient use the same frame height, so the fill height equals height
        // whenever that frame height is nonzero.
        g.fillRect(x, y, 240-2*x, MainMenu.arrowSprite.getFrameHeight(67) * height / MainMenu.arrowSprite.getFrameHeight(67));

        g.setClip(0, 0, 240, 320);
        g.setColor(0x8D9997);
        // The top and bottom borders are two 1-pixel lines each, running from the right edge of
        // the corner frame to x=195.
        g.drawLine(x + MainMenu.arrowSprite.getFrameWidth(count), y + 1,   120 + 75  , y + 1);
        g.drawLine(x + MainMenu.arrowSprite.getFrameWidth(count), y + 2,   120 + 75, y + 2);


        g.drawLine(x + MainMenu.arrowSprite.getFrameWidth(count), y + height + 1,   120 + 75, y + height + 1);
        g.drawLine(x + MainMenu.arrowSprite.getFrameWidth(count), y + height + 2,   120 + 75, y + height + 2);
        
        g.setColor(0x8D9997);
        // The side borders are two pixels thick and start at y+5, below the corner frame, mirrored
        // at x and at 240-x.
        g.drawLine(x, y + 5, x, y + height);
        g.drawLine(x + 1, y + 5, x + 1, y + height);

        g.drawLine(240 - x, y + 5, 240 - x, y + height);
        g.drawLine(240 - x - 1, y + 5, 240 - x - 1, y + height);

        MainMenu.arrowSprite.draw(g, x, y, count, 0);
        MainMenu.arrowSprite.draw(g, x, y + height + 4, 0x40000000 | count, 0);
        MainMenu.arrowSprite.draw(g, 240 - x - width + 1, y + 9, 0x40000031, 0);
        MainMenu.arrowSprite.draw(g, 240 - x - width + 1, y + height - 5, 49, 0);
    }

    // 绘制光标
    public void drawBlinkCursor(Graphics g, int x, int y0, int y1  )
    {
        g.setClip(0, 0, 240, 320);

        // The cursor pieces sit at y0-5 and y1+7 on one call and at y0-4 and y1+8 on the next,
        // because blinkState flips each time. This makes the pair bob by one pixel between paints.
        if (blinkState)
        {
            // 取反
            blinkState = !blinkState;

            // 上部
            MainMenu.arrowSprite.draw(g, x + 5, y0 - 5, 0x40000005, 0);

            // 下部
            MainMenu.arrowSprite.draw(g, x + 5, y1 + 7, 0x00000005, 0);
        }
        else
        {
            blinkState = !blinkState;

            MainMenu.arrowSprite.draw(g, x + 5, y1 + 8, 5, 0);

            MainMenu.arrowSprite.draw(g, x + 5, y0 - 4, 0x40000005, 0);
        }

    }
    
    
    //底栏 确认栏
    public static void drawBottomBarOk(Graphics g){
        // Draws only the right half of a segment bar with two tiles, matching drawSegmentBar's
        // right side with second = 2. Frame 25 is anchored bottom-right at (232, 318).
        MainMenu.arrowSprite.draw(g, 240, 320 , 0x80000007, 0, Graphics.BOTTOM | Graphics.LEFT);
        for (int i = 1; i <= 2; i++)
        {
        	MainMenu.arrowSprite.draw(g, 240 - MainMenu.arrowSprite.getFrameWidth(7) - i * MainMenu.arrowSprite.getFrameWidth(15), 320 , 15, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        MainMenu.arrowSprite.draw(g, 240 - MainMenu.arrowSprite.getFrameWidth(7) - 2 * MainMenu.arrowSprite.getFrameWidth(15) - MainMenu.arrowSprite.getFrameWidth(39), 320 , 39, 0, Graphics.BOTTOM | Graphics.LEFT);


        MainMenu.arrowSprite.draw(g, 232, 318, 25, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    
    public static void drawBottomBarPlain(Graphics g)
    {
        // Mirror of drawBottomBarOk for the left half, with frame 26 anchored bottom-left at (8,
        // 318).
        MainMenu.arrowSprite.draw(g, 0, 320 , 7, 0, Graphics.BOTTOM | Graphics.LEFT);
        for (int i = 0; i < 2; i++)
        {
        	MainMenu.arrowSprite.draw(g, MainMenu.arrowSprite.getFrameWidth(7) + i * MainMenu.arrowSprite.getFrameWidth(15), 320 , 15, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        MainMenu.arrowSprite.draw(g, MainMenu.arrowSprite.getFrameWidth(7) + 2 * MainMenu.arrowSprite.getFrameWidth(15) + MainMenu.arrowSprite.getFrameWidth(39), 320 , 0x80000027, 0, Graphics.BOTTOM | Graphics.LEFT);

        MainMenu.arrowSprite.draw(g, 8, 318, 26, 0, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    
    /**
     * Draws a full bar with two tiles per side. KeyInput.isSwapped decides the sides: when
     * swapped, frame 25 goes left and frame 26 goes right; otherwise the reverse.
     */
    public static void drawBottomBarSwitch(Graphics g){
    	
    	drawSegmentBar(g, 2,2);
    	if (KeyInput.isSwapped())
        {
    		MainMenu.arrowSprite.draw(g, 8, 318, 25, 0, Graphics.BOTTOM | Graphics.LEFT);
    		MainMenu.arrowSprite.draw(g, 232, 318, 26, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else
        {
    		MainMenu.arrowSprite.draw(g, 8, 318, 26, 0, Graphics.BOTTOM | Graphics.LEFT);
        	MainMenu.arrowSprite.draw(g, 232, 318, 25, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    
    /**
     * Replaces the entry at historyIndex without moving the index, runs the screen's init, and
     * makes it current.
     */
    public void switchTo(GameScreen screen){
		history[historyIndex] = screen;
		history[historyIndex].init();
		current = history[historyIndex];
		current.init();
		
    }
    
    
    

    /**
     * 绘制列表数据
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @param selectedIndex 选中项索引
     * @param lineCount 显示行数
     * @param scrollOffset 滚动偏移量
     * @param items 列表内容
     * @param colorSelected 选中项颜色
     * @param colorNormal 普通项颜色
     */
    public void drawVectorList(Graphics g, int x, int y, int selectedIndex, int lineCount, int scrollOffset, Vector items, int colorSelected, int colorNormal)
    {
        // 确保项目数大于0
        if (items.size() > 0)
        {
            // 如果项目数小于等于显示行数，直接显示
            if (items.size() <= lineCount)
            {
                // Rows are placed at y + lineHeight*i with text indented 10 px from x. An empty
                // Vector draws nothing.
                for (int i = 0; i < items.size(); i++)
                {
                    // 根据是否被选中设置颜色
                    if (i == selectedIndex)
                    {
                        g.setColor(colorSelected);
                    }
                    else
                    {
                        g.setColor(colorNormal);
                    }

                    g.drawString((String) items.elementAt(i), x + 10, (y + GameRuntime.lineHeight * (i)), Graphics.TOP | Graphics.LEFT);
                }
            }
            // 如果项目数大于行数，需要处理滚动
            else if (items.size() > lineCount)
            {
                // 向下滚动，展示前显示窗口数量的项目
                if (scrollOffset < lineCount)
                {
                    // While scrollOffset is below lineCount, the window stays pinned to the first
                    // lineCount items.
                    for (int i = 0; i < lineCount; i++)
                    {
                        if (i == selectedIndex)
                        {
                            g.setColor(colorSelected);
                        }
                        else
                        {
                            g.setColor(colorNormal);
                        }

                        g.drawString((String) items.elementAt(i), x + 10, (y + GameRuntime.lineHeight * (i)), Graphics.TOP | Graphics.LEFT);
                    }
                }
                // 向上滚动时，调整起始位置
                else
                {
                    // Otherwise the window ends at scrollOffset. For example, with lineCount 7 and
                    // scrollOffset 9, items 3 to 9 fill rows 0 to 6. scrollOffset must be below
                    // items.size(), or elementAt throws.
                    for (int i = scrollOffset - (lineCount - 1), j = 0; i <= scrollOffset && j < lineCount; i++, j++)
                    {
                        if (i == selectedIndex)
                        {
                            g.setColor(colorSelected);
                        }
                        else
                        {
                            g.setColor(colorNormal);
                        }
                        g.drawString((String) items.elementAt(i), x + 10, (y + GameRuntime.lineHeight * (j)), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }


    /**
     * 绘制字符串列表元素内容
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @param selectedIndex 选中项索引
     * @param lineCount 显示行数
     * @param scrollOffset 滚动偏移量
     * @param items 字符串数组内容
     * @param colorSelected 选中项颜色
     * @param colorNormal 普通项颜色
     */
    public void drawStringList(Graphics g, int x, int y, int selectedIndex, int lineCount, int scrollOffset, String[] items, int colorSelected, int colorNormal)
    {
        // 确保项目数组不为空且长度大于0
        if (items != null && items.length > 0)
        {
            // 当项目总数小于等于显示行数时，直接显示所有项目
            if (items.length <= lineCount)
            {
                // A null or empty array draws nothing. When everything fits, item i goes on row i.
                for (int i = 0; i < items.length; i++)
                {
                    // 根据选中状态设置颜色
                    if (i == selectedIndex)
                    {
                        g.setColor(colorSelected);
                    }
                    else
                    {
                        g.setColor(colorNormal);
                    }

                    // 绘制项目内容
                    g.drawString(items[i], x + 10, (y + GameRuntime.lineHeight * (i)), Graphics.TOP | Graphics.LEFT);
                }
            }
            // 当项目总数大于显示行数时，需要处理滚动显示
            else if (items.length > lineCount)
            {
                // 向下操作 滚动时起始到结束的显示逻辑
                if (scrollOffset + lineCount <= items.length)
                {
                    // 从滚动偏移位置开始显示
                    for (int i = scrollOffset, j = 0; i < (scrollOffset + lineCount) && j < lineCount; i++, j++)
                    {
                        // 根据索引设置不同颜色
                        if (i == selectedIndex)
                        {
                            // Here the window starts at scrollOffset. With 10 items and lineCount
                            // 7, scrollOffset 3 draws items 3 to 9 in rows 0 to 6.
                            g.setColor(colorSelected);
                        }
                        else
                        {
                            g.setColor(colorNormal);
                        }
                        // 绘制项目内容
                        g.drawString(items[i], x + 10, (y + GameRuntime.lineHeight * (j)), Graphics.TOP | Graphics.LEFT);
                    }
                }
                // 内容即将超出显示范围时，调整起始位置向下偏移 直至到底的显示逻辑
                else if (scrollOffset + lineCount > items.length)
                {
                    // 从滚动偏移位置显示到末尾
                    for (int i = scrollOffset, j = 0; j < (items.length - scrollOffset) && i < items.length; i++, j++)
                    {
                        // 根据索引设置不同颜色
                        if (i == selectedIndex)
                        {
                            // Near the end, only the remaining items are drawn. With 10 items,
                            // lineCount 7 and scrollOffset 7, items 7 to 9 fill rows 0 to 2.
                            g.setColor(colorSelected);
                        }
                        else
                        {
                            g.setColor(colorNormal);
                        }
                        // 绘制项目内容
                        g.drawString(items[i], x + 10, (y + GameRuntime.lineHeight * (j)), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

}
