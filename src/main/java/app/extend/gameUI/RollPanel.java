/*
 * Keeps a list of entries in five parallel static Vectors (keys, descriptions, secondary values,
 * primary values, names), filled by addItem, written by save, read back by load and emptied by
 * clearAll. init copies the Vectors into parallel arrays, then calls rotateData to build the
 * visible window and layout and refreshText to prepare the wrapped bottom text. update moves
 * cursor and selectedIndex and sets the scroll flags. Each paint runs paintRows, which calls
 * animate to step scrollOffset and rebuild the window when a scroll step ends. The rows draw text
 * from the descriptions Vector and the bottom box shows wrapped text from the names Vector.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.basic.puzzle.GameHolder;
import app.basic.puzzle.TextUtil;
import app.extend.game.GameMain;
import app.extend.game.KeyInput;
import app.extend.game.MainMenu;
import module.ekernel.animation.AnimationPool;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GameRuntime;

public class RollPanel extends GameScreen {
   // 姓名列表
static Vector names = new Vector();
 // 简述列表
static Vector descriptions = new Vector();
 // 二级属性列表
static Vector secondaryValues = new Vector();
 // 一级属性列表
static Vector primaryValues = new Vector();
/**
 * IDs are stored as decimal strings, and init parses them back with Integer.parseInt. Index i in
 * all five Vectors describes the same entry, so every add, clear and load touches all five.
 */
static Vector keys = new Vector();

     /**
      * Set by layout to 240 minus twice contentX; with layout(26, 100) contentX is 46, so the wrap
      * width is 148.
      */
     int contentWidth;
    private int startX;
    // 内容起始Y坐标
    protected int startY;
    // 面板顶部偏移量
    protected int panelTop;

    // 内容垂直间距
    private int rowGap;
    // 内容起始X坐标
    private int contentX;

     /**
      * Holds every entry of the names Vector, not only visible ones, and is the source that
      * rotateData turns into visibleDescriptions.
      */
     private String[] visibleNames;
    private String[] wrappedDescription;

    /**
     * texts comes from descriptions, levels from secondaryValues, ids from keys and stats from
     * primaryValues, all the same length with matching indices.
     */
    private String[] texts;
     private int[] levels;
    private int[] ids;
    private int[] stats;
     private static final String[] statLabels = {
        "\u653b\u51fb:", "\u66b4\u51fb:", "\u9632\u5fa1:", "\u95ea\u907f:"};
     /**
      * Index into the full arrays of the current entry; update wraps it at both ends.
      */
     public static int selectedIndex;
     /**
      * Row of the highlight on screen, kept in 0..3 by update, and used by paintList for the arrow
      * y positions.
      */
     public static int cursor = 0;
    //文本颜色
    public static int textColor = 0x094D9B;

    //高亮部分颜色
    public static int highlightColor = 0xC0FFFE;
  
    /**
     * Pixel shift added to every row's y while a scroll runs; animate moves it by 10 per call and
     * resets it at plus or minus 50.
     */
    private int scrollOffset = 0;
    public boolean scrollingDown;
    public boolean scrollingUp;
     public boolean animating;
    private boolean needsRefresh;

    /**
     * 4 when there are at most four entries; otherwise rotateData leaves it at 6, even for exactly
     * five entries.
     */
    public static int visibleCount = 4;
     private String[] visibleTexts;
    public static int[] visibleIds;
    private int[] visibleLevels;
    private int[] visibleStats;
    private String[] visibleDescriptions;
    
     private static RollPanel instance;
    /**
     * Lazily creates the one shared instance; the list data itself lives in static Vectors, so it
     * is shared whichever instance draws it.
     */
    public static RollPanel getInstance() {
        if (instance == null) {
            instance = new RollPanel();
        }
        return instance;
    }
    /**
     * Draws rows and bottom box first, restores the full clip that paintRows narrowed, then draws
     * the blinking cursor and the arrows so both sit on top.
     */
    public void paint(Graphics g)    {
        paintContent(g);
       g.setClip(0, 0, 240, 320);
      drawBlinkCursor(g, 109, 50, 213);
        paintList(g);
    }


 public void paintList(Graphics p0)    {
 // Each arrow y steps 41 pixels per cursor row; with cursor 0 the first arrow pair sits at y 47
 // and the second pair at y 82.
 MainMenu.arrowSprite.drawFrame(p0, 96, 50 + cursor * 41 - 3, 6, 0);
  MainMenu.arrowSprite.drawFrame(p0, 48, 50 + cursor * 41 - 3, -2147483642, 0);//左边
MainMenu.arrowSprite.drawFrame(p0, 48 - MainMenu.arrowSprite.getFrameWidth(48), 82 + cursor * 41, 48, 0);
    MainMenu.arrowSprite.drawFrame(p0, 96+ MainMenu.arrowSprite.getFrameWidth(48), 82 + cursor * 41, -2147483600, 0);//右边箭头
    }
    
    
  public void addItem(int aW)    {
     // Linear scan parsing each stored key; an ID already present returns with all five Vectors
     // unchanged.
     for(int i=0;i<keys.size();i++){//检查ID是否已存在
    if(aW == Integer.parseInt((String)keys.elementAt(i))) return;//不添加
    }
     // All five Vectors get one element each in this call, which keeps their indices aligned.
     keys.addElement(aW + "");
        // 技能描述
        descriptions.addElement(GameHolder.dataTable.getDescription(aW));

        // 一级属性
        primaryValues.addElement(GameHolder.dataTable.getPrimaryValue(aW) + "");
        // 二级属性
        secondaryValues.addElement(GameHolder.dataTable.getSecondaryValue(aW) + "");
        // 名称
        names.addElement(GameHolder.dataTable.getName(aW));
  }
    
    /**
     * Writes five blocks in this fixed order, each a short count followed by that many UTF
     * strings; load reads them back in the same order. Each block has its own try, so an
     * IOException in one block does not stop the later blocks from being attempted.
     */
    public static void save(DataOutputStream p0)    {
      Enumeration s = descriptions.elements();
      try {
      p0.writeShort(descriptions.size());
      while (s.hasMoreElements()) {
       p0.writeUTF((String) s.nextElement());
       }
	} catch (IOException ex) {
	ex.printStackTrace();
	}
	
          Enumeration ss = keys.elements();
      try {
      p0.writeShort(keys.size());
      while (ss.hasMoreElements()) {
       p0.writeUTF(ss.nextElement().toString());//转字符串
       }
	} catch (IOException ex) {
	}
	
      Enumeration sss = secondaryValues.elements();
      try {
      p0.writeShort(secondaryValues.size());
      while (sss.hasMoreElements()) {
       p0.writeUTF(sss.nextElement().toString());//转字符串
       }
	} catch (IOException ex) {
	ex.printStackTrace();
	}
	
      Enumeration ssss = primaryValues.elements();
      try {
      p0.writeShort(primaryValues.size());
      while (ssss.hasMoreElements()) {
       p0.writeUTF(ssss.nextElement().toString());//转字符串
       }
	} catch (IOException ex) {
	ex.printStackTrace();
	}
	
      Enumeration nam = names.elements();
      try {
      p0.writeShort(names.size());
      while (nam.hasMoreElements()) {
       p0.writeUTF((String) nam.nextElement());
       }
	} catch (IOException ex) {
	ex.printStackTrace();
	}
    }
            
            
               /**
                * Empties all five Vectors together so their lengths stay equal.
                */
               public static void clearAll() {
 
  descriptions.removeAllElements();
                 
     secondaryValues.removeAllElements();
                
     names.removeAllElements();
                
     keys.removeAllElements();
                
     primaryValues.removeAllElements();
            
               }
      /**
       * Clears the lists first, then reads blocks in the order save wrote them; if a read fails,
       * the Vectors keep whatever was read before the failure.
       */
      public static void load(DataInputStream p0)    {
       descriptions.removeAllElements();
        secondaryValues.removeAllElements();// 二级属性
        names.removeAllElements();
        keys.removeAllElements();
        primaryValues.removeAllElements();
      try {
      short s=p0.readShort();
      for(int i=0;i<s;i++){
       descriptions.addElement(p0.readUTF());
      }
          
          
            short s1=p0.readShort();
      for(int i=0;i<s1;i++){
              keys.addElement(p0.readUTF());
      }    
           
            short s2=p0.readShort();
      for(int i=0;i<s2;i++){
        secondaryValues.addElement(p0.readUTF());
      }
           
        short s3=p0.readShort();
      for(int i=0;i<s3;i++){
     primaryValues.addElement(p0.readUTF());
      }
          
              short s4=p0.readShort();
      for(int i=0;i<s4;i++){
    names.addElement(p0.readUTF());
      }
    
       
	} catch (IOException ex) {
	ex.printStackTrace();
	}
    }
    
 public int lineSpacing;//间距

 /**
  * Resets selection and cursor to the top; with no names nothing is rebuilt, and the arrays keep
  * whatever an earlier init left.
  */
 public void init() {
        selectedIndex = 0;
     
        lineSpacing = 40;
        
        cursor = 0;
        needsRefresh = true;
        int length = names.size();
       
                   if (length > 0) {
                // 初始化数组
                ids = new int[length];
                
                visibleNames = new String[length];
                
                texts = new String[length];
               
                levels = new int[length];
                
                stats = new int[length];

                // 填充数据，注意类型转换
                for (int i = 0; i < length; i++) {
         
                    // The loop is bounded by names.size(), so each of the other four Vectors must
                    // hold at least that many elements, and keys, secondaryValues and
                    // primaryValues must hold numeric strings.
                    ids[i] = Integer.parseInt((String) keys.elementAt(i));
                      
                    visibleNames[i] = (String) names.elementAt(i);
               
                   texts[i] = (String) descriptions.elementAt(i);
              
                   levels[i] = Integer.parseInt((String) secondaryValues.elementAt(i));
           
                    stats[i] = Integer.parseInt((String) primaryValues.elementAt(i));
               
                }

                // Order matters: rotateData builds visibleDescriptions and layout sets
                // contentWidth, and refreshText needs both.
                rotateData();
                layout(26, 100);
                this.refreshText();
            }
    }


    /**
     * Reads one key per call; the menu and back keys consume input and return before any list
     * movement.
     */
    public void update() {
        KeyInput.poll();
        if (KeyInput.isMenuPressed()) {
            if (GameMain.getInstance().pauseMenu != null && !GameMain.getInstance().pauseMenu.opened) {
                GameMain.getInstance().pauseMenu.open();
                highlightColor = 0xC0FFFE;
            }
            KeyInput.clear();
            return;
        }
        
        if (KeyInput.isBackPressed() && HudScreen.active) {
                GameMain.getInstance().closeScreen();
                KeyInput.clear();
                return;
        } 
     
        final int k = KeyInput.getKey();
        
        switch (k) {
            case 1:    //左
                     // Steps back through the inherited screen history only while HudScreen.active
                     // is set and an earlier entry exists.
                     if (HudScreen.active && historyIndex > 0) {
                        --historyIndex;
                        showScreen(history[historyIndex]);
                     }
     break;
        case 4:    //上
         
            // While a scroll animation runs, up and down presses are ignored apart from setting
            // needsRefresh.
            if (!animating) {
                scrollingUp = true;
                scrollingDown = false;
                // With more than four entries and the cursor already on the top row, the list
                // scrolls instead of the cursor moving.
                if (texts != null && texts.length > 4) {
                    if (cursor == 0) {
                        animating = true;
                    }
                }
                
                       if (--cursor <= 0) {
                    cursor = 0;
                }
                // selectedIndex wraps to the last entry: with 7 entries, 0 becomes 6.
                if (texts != null && --selectedIndex < 0) { selectedIndex = texts.length - 1; }
            }
            
            needsRefresh = true;
           
        break;
        case 8:    //下
  
             if (!animating) {
                scrollingDown = true;
                scrollingUp = false;
                // With more than four entries and the cursor on the bottom row (3), the list
                // scrolls instead.
                if (texts != null && texts.length > 4) {
                    if (cursor == 3) {
                        animating = true;
                    }
                }
                // The cursor advances only while below the last entry and never past row 3: with 3
                // entries it stops at 2.
                if (texts != null && cursor < texts.length - 1) {
                   cursor++;
                    if (cursor > 3) {cursor = 3;}
                }
               if (texts != null && ++selectedIndex >= texts.length) { selectedIndex = 0; }
            }
           
            needsRefresh = true;
       
        break;
        default:
        break;
        }
        
        KeyInput.clear();
    }
   
    /**
     * In the six-slot window slot 0 is a hidden row above the first visible one, so the row under
     * the cursor is slot cursor + 1, which holds selectedIndex because the window starts at
     * selectedIndex - (cursor + 1).
     */
    public void refreshText() {
            if (visibleCount <= 4) {
                wrappedDescription=TextUtil.wrapText(visibleDescriptions[cursor], contentWidth);
            } else {
                wrappedDescription=TextUtil.wrapText(visibleDescriptions[cursor + 1], contentWidth);
            }
        }
       

    public void paintContent(Graphics p0) {
    p0.setClip(0, 0, 240, 320);
    p0.setColor(0);
   paintAll(p0);
    }
  

    /**
     * Stores the origin; the content x is indented 20 pixels and the width leaves that indent on
     * both sides of a 240-pixel screen.
     */
    public void layout(int p0, int p1){
        startX = p0;
        startY = p1;
        panelTop = 101;
        rowGap = 22;
        contentX = startX + 20;
        contentWidth = 240 - contentX * 2;
    }

/**
 * Called from paintRows on every frame. A scroll takes five calls of 10 pixels to reach 50 and
 * then resets the offset and rebuilds the window around the already changed selectedIndex. On the
 * downward path refreshText runs before rotateData, so it wraps text from the window built before
 * the step; on the upward path it runs after.
 */
public void animate(){

     if(texts!=null){
            if (animating && scrollingDown) {
                scrollOffset -= 10;
                if (scrollOffset <= -50) {
                    refreshText();
                    scrollOffset = 0;
                    rotateData();
                    scrollingDown = false;
                    animating = false;
                }
            } else if (animating && scrollingUp) {
                scrollOffset += 10;
                if (scrollOffset >= 50) {
                    
                     scrollOffset = 0;
                    rotateData();
                     refreshText();
                    scrollingUp = false;
                    animating = false;
                }
            } else if (needsRefresh) {
                refreshText();
                needsRefresh = false;
            }
        }
}
    /**
     * Returns early until init has filled the arrays.
     */
    public void rotateData() {
            
    // 防空检查，防止在刚进入或数据为空时报错
            if (texts == null || levels == null) {
                return;
            }
            
        // 以 selectedIndex 为中心循环截取数据，模拟滚动效果
        if (texts.length > 4) {
            
            // Worked example with 7 entries, selectedIndex 3 and cursor 3: the window starts at 3
            // - 4 = -1, wraps to 6, and holds indices 6, 0, 1, 2, 3, 4.
            if (texts.length >= 6) {
                visibleCount = 6;
            visibleIds = rotatedInts(ids, visibleCount);
            visibleTexts = rotatedStrings(texts, visibleCount);
            visibleLevels = rotatedInts(levels, visibleCount);
            visibleStats = rotatedInts(stats, visibleCount);
            visibleDescriptions = rotatedStrings(visibleNames, visibleCount);
            } else {
                visibleCount = 5;
            visibleTexts = new String[6];
            visibleLevels = new int[6];
            visibleStats = new int[6];
            visibleDescriptions = new String[6];
            visibleIds = new int[6];
           rotateNames(texts, visibleCount);
            rotateLevels(levels, visibleCount);
            rotateDescriptions(visibleNames, visibleCount);
            rotateStats(stats, visibleCount);
            rotateIds(ids, visibleCount);
            visibleIds[5] = visibleIds[0];
            visibleTexts[5] = visibleTexts[0];
            visibleLevels[5] = visibleLevels[0];
            visibleStats[5] = visibleStats[0];
            visibleDescriptions[5] = visibleDescriptions[0];
            visibleCount = 6;
            }
        } else {
            // With four or fewer entries the visible arrays are the full arrays themselves, shared
            // rather than copied.
            visibleCount = 4;
            visibleIds = ids;
            visibleTexts = texts;
            visibleLevels = levels;
            visibleStats = stats;
            visibleDescriptions = visibleNames;
        }
    }
   

    private String[] rotateNames(String[] p0, int p1) {
        for (int i = 0; i < p1; i++) {
    // The offset from selectedIndex stays within -4..+4, so one add or subtract of the length
    // brings the index into range whenever there are at least five entries, which is the only case
    // that reaches here.
    int sourceIndex = selectedIndex - (cursor + 1) + i;
    if (sourceIndex < 0) {
            sourceIndex = sourceIndex + p0.length;
    }
    if (sourceIndex > p0.length - 1) {
            sourceIndex = sourceIndex - p0.length;
    }
    visibleTexts[i] = p0[sourceIndex];
        }
    return visibleTexts;
    }
    
     private int[] rotateLevels(int[] p0, int p1) {
        for (int i = 0; i < p1; i++) {
    int sourceIndex = selectedIndex - (cursor + 1) + i;
    if (sourceIndex < 0) {
            sourceIndex = sourceIndex + p0.length;
    }
    if (sourceIndex > p0.length - 1) {
            sourceIndex = sourceIndex - p0.length;
    }
    visibleLevels[i] = p0[sourceIndex];
        }
        return visibleLevels;
    }
    
    
     private int[] rotateIds(int[] p0, int p1) {
        for (int i = 0; i < p1; i++) {
    int sourceIndex = selectedIndex - (cursor + 1) + i;
    if (sourceIndex < 0) {
            sourceIndex = sourceIndex + p0.length;
    }
    if (sourceIndex > p0.length - 1) {
            sourceIndex = sourceIndex - p0.length;
    }
    visibleIds[i] = p0[sourceIndex];
        }
        return visibleIds;
    }
    private int[] rotateStats(int[] p0, int p1) {
        for (int i = 0; i < p1; i++) {
    int sourceIndex = selectedIndex - (cursor + 1) + i;
    if (sourceIndex < 0) {
            sourceIndex = sourceIndex + p0.length;
    }
    if (sourceIndex > p0.length - 1) {
            sourceIndex = sourceIndex - p0.length;
    }
    visibleStats[i] = p0[sourceIndex];
        }
        return visibleStats;
    }
    
        private String[] rotateDescriptions(String[] p0, int p1) {
        for (int i = 0; i < p1; i++) {
    int sourceIndex = selectedIndex - (cursor + 1) + i;
    if (sourceIndex < 0) {
            sourceIndex = sourceIndex + p0.length;
    }
    if (sourceIndex > p0.length - 1) {
            sourceIndex = sourceIndex - p0.length;
    }
    visibleDescriptions[i] = p0[sourceIndex];
        }
        return visibleDescriptions;
    }
    
    /**
     * The result has the source's length, but only the first p1 slots are filled; the rest stay 0.
     */
    private int[] rotatedInts(int[] p0, int p1) {
    int[] result = new int[p0.length];
    for (int i = 0; i < p1; i++) {
        int sourceIndex = selectedIndex - (cursor + 1) + i;
        if (sourceIndex < 0) sourceIndex += p0.length;
        if (sourceIndex > p0.length - 1) sourceIndex -= p0.length;
        result[i] = p0[sourceIndex];
    }
    return result;
}


    /**
     * Same windowing as rotatedInts, with unfilled slots left null.
     */
    private String[] rotatedStrings(String[] p0, int p1) {
    String[] result = new String[p0.length];
    for (int i = 0; i < p1; i++) {
        int sourceIndex = selectedIndex - (cursor + 1) + i;
        if (sourceIndex < 0) sourceIndex += p0.length;
        if (sourceIndex > p0.length - 1) sourceIndex -= p0.length;
        result[i] = p0[sourceIndex];
    }
    return result;
}


    // 按键码转换为公共图标的帧序号，-1 表示没有图标
    private int keyToIndex(final int n) {
        // Any code not listed, and 59, yields -1, which makes paintRows skip the icon.
        switch (n) {
            case 50: {  //2
                return 0;
            }
            case 54: {
                return 4;
            }
            case 51: {
                return 1;
            }
            case 55: {  //7
                return 5;
            }
            case 52: {
                return 2;
            }
            case 56: {   //8
                return 6;
            }
            case 53: {
                return 3;
            }
            case 57: { //9
                return 7;
            }
            case 59: {
                return -1;
            }
            case 58: {
                return 8;
            }
             case 60: {
                return 9;
            }
            case 61: {
                return 10;
            }
                case 62: {
                return 11;
            }
                case 63: {
                return 12;
            }
                case 64: {
                return 13;
            }
        }
        return -1;
    }

 /**
  * animate runs first so this frame uses the updated offset; the clip limits rows to the band from
  * y 55 to y 214.
  */
 public void paintRows(Graphics p0) {
        animate();

     p0.setClip(0, 55, 240, 159);
         
     int X=0;
     int Y=0;

          switch(visibleCount) {
              
            case 4:
          // 4栏
        if (visibleTexts != null) {
                    for (int i = 0; i < visibleTexts.length; i++) {
                        // Icons appear only for a positive level; version type 2 draws the
                        // animation whose ID is the level with the stat as frame, otherwise shared
                        // animation 70 with the keyToIndex frame.
                        if (visibleLevels != null && visibleLevels[i] > 0){
                             if(MainMenu.versionType==2){
                      AnimationPool.get(visibleLevels[i]). //技能归类图片
                                
                                drawAnimFrame(p0, X+48+ 3, Y+80-1+ scrollOffset + i * 42,  visibleStats[i], 0, 0);
           }else{
               if(keyToIndex(visibleLevels[i])!=-1) AnimationPool.get(70). //lv 技能归类公共图片
                                 
                                drawAnimFrame(p0, X+48+ 3, Y+80-1+ scrollOffset + i * 42,  keyToIndex(visibleLevels[i]), 0, 0); 
            }
                    
                        }
                       
                  drawItemText(p0, visibleTexts[i], i);
                    }
                }

            break;
         // 6栏
           case 6:
                // Slot i is drawn as row i - 1, so slot 0 sits above the clip band and slides into
                // view during an upward scroll.
                if (visibleTexts != null) {
                    for (int i = 0; i < visibleCount; i++) {
                        if (visibleLevels != null) {
                            if (visibleLevels[i] > 0){
                                
                                 if(MainMenu.versionType==2){
                      AnimationPool.get(visibleLevels[i]). //技能归类图片
                                
                                drawAnimFrame(p0, X+48+ 3, Y+40-1+ scrollOffset + i * 41,  visibleStats[i], 0, 0);
           }else{
               if(keyToIndex(visibleLevels[i])!=-1) AnimationPool.get(70). //lv 技能归类公共图片
                                 
                                drawAnimFrame(p0, X+48+ 3, Y+80-1+ scrollOffset + (i-1)* 42,  keyToIndex(visibleLevels[i]), 0, 0); 
            }
                            }
                           
                            drawItemText(p0, visibleTexts[i], i-1);
                        }
                    }
                }
               break;
            default:
               break;
          }
    }

        //绘制列表项文本
 public void drawItemText(Graphics p0, String s, int n) {
        final int x = 0;
        final int n2 = x + 120;
        // 根据文本长度决定显示方式
        if (s.length() <= 5) {
            // 文本较短时，只绘制一行
             TextUtil.drawOutlinedString(p0, s.substring(0), n2 - 10, 60 + scrollOffset + n * lineSpacing, textColor, highlightColor, 4 | 16);
        } else {
            // 文本较长时，绘制两行
           TextUtil.drawOutlinedString(p0, s.substring(0, 5), n2 - 10, 55 + scrollOffset + n * lineSpacing, textColor, highlightColor, 4 | 16);
            // Example: an 8-character string draws characters 0 to 4 at y 55 plus the row offset
            // and characters 5 to 7 one line height lower, at 52 + lineHeight.
            TextUtil.drawOutlinedString(p0, s.substring(5, s.length()), n2 - 10, 52 + GameRuntime.lineHeight + scrollOffset + n * lineSpacing, textColor, highlightColor, 4 | 16);
        }
    }
 /**
     * 绘制底部描述文本（下半部分）
     */
    public void paintBackground(Graphics p0) {
        // The box starts at y 230, below the row clip band, and is three text lines high with a
        // step of lineHeight - 1.
        final int X = 0;
        final int Y = 0;
        p0.setClip(0, 0, 240, 320);
         //底部半透明框绘制
           DrawUtil.setAlphaColor(0x586488,50, 1);
           DrawUtil.fillAlphaRect(p0, 25, 230, 190, 3 * (GameRuntime.lineHeight - 1));
        
        // 绘制描述文本
        final int descriptionX = contentX - 13;
        // With layout(26, 100) the text x is 46 - 13 = 33, just inside the box's left edge at 25.
        final int descriptionYStart = 232;
        // 遍历所有包装后的描述行，逐行绘制
        if (wrappedDescription != null) {
            for (int i = 0; i < wrappedDescription.length; i++) {
    // 在指定位置绘制文本行
           TextUtil.drawString(p0, wrappedDescription[i], descriptionX, descriptionYStart + i * (GameRuntime.lineHeight - 1), 0, 0, 4 | 16);
            }
        }
    }
  
    /**
     * Rows first, then the bottom box; paintBackground also restores the full clip that paintRows
     * narrowed.
     */
    public void paintAll(Graphics p0) {
        paintRows(p0);
        paintBackground(p0);
    }
}
