/*
 * Keeps a log of message texts with no duplicates and shows it newest first, in three framed rows
 * with a cursor and a scrollbar. addMessage appends to allMessages, and enter copies that log in
 * reverse into visibleMessages. update moves selectedIndex and cursorPos on key input, and
 * drawMessages draws the rows around them. save and load write and read both vectors, each as a
 * short count followed by UTF strings. The vectors are static, so the log outlives any single use
 * of the panel.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import game.basic.puzzle.PuzzleText;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GraphicsUtil;

public class MessageListPanel extends Screen {
	/**
	 * Created lazily by getInstance, so every caller shares this one panel.
	 */
	private static MessageListPanel instance;
    /**
     * When this is set, the action key clears it instead of starting the scene.
     */
    public boolean show;
    private static Vector allMessages = new Vector();
    private static Vector visibleMessages = new Vector();
    /**
     * Wrapped lines of the message being drawn, refilled for each message inside drawMessages.
     */
    private String[] lines;
    private int selectedIndex;
    private int cursorPos;
    /**
     * Number of rows shown at once. The layout offsets (4 - maxRows) * 14, * 10 and * 15 all
     * depend on it.
     */
    private static int maxRows= 3;	
    /**
     * These offsets are reassigned on every pass of the row loop in drawMessages, so values set
     * elsewhere last only until the next draw.
     */
    int textX = 0;
    int textBaseY =0;
    int yShift = 0;
    int textYShift = 0;
    
    public static MessageListPanel getInstance() {
        if(instance == null) {
            instance = new MessageListPanel();
        }
        return instance;
    }
    /**
     * Duplicates are detected by comparing text alone.
     */
    public void addMessage(String key, String text) {
        if (!containsMessage(text)) {
            allMessages.addElement(text);
        }
    }
    
    public boolean containsMessage(String text){
    	if(allMessages.size()==0)return false; 
    	for(int i = 0; i < allMessages.size(); i++){
    	if(((String) allMessages.elementAt(i)).equals(text)){
    		return true;
    	}
     }
    	return false;
    }
     
    public void update(){
    	GameFlow.getInstance();
    	// The menu key is consumed and does nothing else here.
    	if(GameFlow.isMenuKey()){
    		GameFlow.clearKeyInput();
    		return;
    	}else{        
        if(GameFlow.isActionPressed()){
            if(this.show) {
                this.show = false;
                GameFlow.clearKeyInput();
                return;
            }
            CampusScene.getInstance().onStart();
            GameFlow.clearKeyInput();
            return;
        }
        // The key is read before input is cleared, so the switch still sees it.
        int key = GameFlow.getKeyCode();
    	GameFlow.clearKeyInput();
        switch(key){
    		// Keys 1 and 2 step back or forward through the screens, bounded by 0 and
    		// screenCount - 1.
    		case 1:
    			if (Screen.currentIndex > 0) {
						Screen.currentIndex--;
						switchScreen(screens[Screen.currentIndex]);
					}
    			break;
    		case 2:
    			if (Screen.currentIndex < Screen.screenCount - 1) {
                    Screen.currentIndex++;
                    switchScreen(screens[Screen.currentIndex]);  
    			}  
    			break;
    		case 4:  	
    			// Moving up lowers both indexes by one, and each is held at 0.
    			--(selectedIndex);
                    if (selectedIndex <= 0) {
                        selectedIndex = 0;
                    }
                    --(cursorPos);
                    if (cursorPos <= 0) {
                        cursorPos = 0;
                    }		
    			break;
    		case 8:
    			
    			// selectedIndex is the selected message in visibleMessages, and cursorPos is its row on
    			// the panel, held between 0 and maxRows - 1.
    			++(selectedIndex);
                    // With an empty list this sets selectedIndex to -1.
                    if (selectedIndex >= visibleMessages.size()) {
                        selectedIndex = visibleMessages.size() - 1;
                    }
                   if(visibleMessages.size()>0){
                    // The cursor row advances only while rows remain below it. With two messages
                    // it stops at 1.
                    if (cursorPos < visibleMessages.size() - 1) {
                        cursorPos++;
                    }
                   }
                    if (cursorPos >= maxRows) {
                        cursorPos = maxRows - 1;
                    }
    			break;
    		default: 
    			
    			break;
    		}
    	}
    }
    public void paint(Graphics g){
    	paintBackground(g);
        drawAll(g);
    }
    /**
     * Resets the selection to the newest message, which sits on the top row.
     */
    public void enter(){
    	selectedIndex = 0;
        cursorPos = 0;
        visibleMessages.removeAllElements();
    	if (allMessages.size() > 0) {
        	// newest message first
    		for( int i=allMessages.size() - 1; i >= 0; i--){
              visibleMessages.addElement((String) allMessages.elementAt(i));
    		} 
        }
    }
    public void paintBackground(Graphics g) {
    }
    public void drawMessages(Graphics g) {
    	for(int b=0;b<maxRows;b++){
    	// Each of the three rows gets a backing layer and two rounded outlines one pixel apart.
    	// With maxRows 3, row b's layer starts at y 50 + 60 * b.
    	DrawUtil.setLayer(0xF2F2F2, 99, 1);
        textX = 10;
        textBaseY=35;
        yShift=-15;
        textYShift=-10;
    
        DrawUtil.setTopLayer(g,  66,  (4-maxRows)*14+64-13+60*b +yShift, 203,52);
        g.setClip(0, 0, 320, 240);
    	g.setColor(0x9FA8A5);
        g.drawRoundRect(67,  (4-maxRows)*10+60-3 +60*b + yShift, 203,52, 7, 7);
        g.setColor(0xE0E6E4);
        g.drawRoundRect(66, (4-maxRows)*10+60-4+60*b  + yShift, 203,52, 7, 7);   
    	}
        g.setClip(0, 0, 320, 240);
        // A list that fits is drawn from the top, with the newest message in black and the rest in
        // grey. Lines start at y 55 + 60 * k for message k.
        if (visibleMessages.size() > 0 && visibleMessages.size()<=maxRows) {
        	for (int k = 0; k < visibleMessages.size(); k++){
        		if(k == 0)	g.setColor(0x000000);
        		else 	g.setColor(0x9FA8A5);
        	   
                String s = (String) visibleMessages.elementAt(k);
            	lines = PuzzleText.wrapText(s, 180);
            	for (int l = 0; l < lines.length; l++) {
            		g.drawString(lines[l], 63 + textX, 45 + 60 * k + GraphicsUtil.lineHeight * l + textBaseY + yShift + textYShift, 20); 
            	}
        	}
        } 
        else if(visibleMessages.size() > 0 && visibleMessages.size() >maxRows){
        	// only the rows around the cursor are drawn when the list is longer than the panel
        	for (int k = selectedIndex - cursorPos, n = 0; k <= (selectedIndex - cursorPos + 3) && n < maxRows;k++, n++) {
        		if (k == 0)  g.setColor(0x000000);
                else       g.setColor(0x9FA8A5);
                	String s2 = (String)visibleMessages.elementAt(k);
                	lines = PuzzleText.wrapText(s2, 180);
                
                	for(int l=0;l<lines.length;l++){
                		g.drawString(lines[l], 63 +textX, 48+textBaseY  + 60*n + GraphicsUtil.lineHeight * l + yShift + textYShift, 20); 	     	
                	}
            }
        }
        // The cursor marker sits beside row cursorPos, at y 70 + 60 * cursorPos when maxRows is 3.
        GameScreen.cursorSprite.draw(g, 40, (4 - maxRows)*15 + 60 - 5 + cursorPos * 60, 66, 0);
        GameScreen.cursorSprite.draw(g, 290, 54, 76, 0);
        // The track repeats region 77 as many whole times as fit in 146 pixels, between the end
        // caps at y 54 and 200.
        for(int i = 0; i < 146/GameScreen.cursorSprite.getRegionHeight(77); i++){
        	GameScreen.cursorSprite.draw(g, 290, 60 + GameScreen.cursorSprite.getRegionHeight(77) * i, 77, 0);
        }
        GameScreen.cursorSprite.draw(g, 290, 200, 76, 0);
     	if(visibleMessages.size() > 0){
        // 165 is divided by the count before multiplying, so the thumb moves in whole steps. With
        // 4 messages and selectedIndex 3 it sits at 60 + 41 * 3 = 183.
        GameScreen.cursorSprite.draw(g, 291,  62+165/visibleMessages.size()*selectedIndex, 78, 0);
        GameScreen.cursorSprite.draw(g, 291,  65+165/visibleMessages.size()*selectedIndex, 79, 0);
        GameScreen.cursorSprite.draw(g, 291,  60+165/visibleMessages.size()*selectedIndex, 80, 0);
     	}
    	
    }
    
    public void drawAll(Graphics g) {
      drawMessages(g);
    }
    
    /**
     * Writes allMessages, then visibleMessages, each as a short count followed by UTF strings.
     * load reads them back in this order.
     */
    public static void save(DataOutputStream dos) {
        Enumeration enu = allMessages.elements();
        try {
            dos.writeShort(allMessages.size());
            for (int i = 0; i < allMessages.size(); ++i) {
                final String text = (String) enu.nextElement();
                dos.writeUTF(text);
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        enu = visibleMessages.elements();
        try {
            dos.writeShort(visibleMessages.size());
            for (int i = 0; i < visibleMessages.size(); ++i) {
                final String text = (String) enu.nextElement();
                dos.writeUTF(text);
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        } 
    }
    public static void clearAll() {
        allMessages.removeAllElements();
        visibleMessages.removeAllElements();
    }
    /**
     * Clearing first makes the loaded log replace the current one. enter rebuilds visibleMessages
     * from allMessages, so the saved copy only matters until the next enter.
     */
    public static void load(DataInputStream dis) {
        allMessages.removeAllElements();
        visibleMessages.removeAllElements();
        try {
            int size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                String text = dis.readUTF();
                allMessages.addElement(text);
            }
            size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                String text = dis.readUTF();
                visibleMessages.addElement(text);
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
    }
    
}
