/*
 * Watcher actor that draws a translucent vision cone and ellipse cap for its facing frame, then
 * tests each tick whether the Hider target falls inside. The constructor takes the Hider from the
 * scene overlay and, on the first instance only, builds static ARGB pixel arrays. onTick sets the
 * ellipse and triangle geometry for the current frame and tests eight points around the target.
 * With no hit it counts down and turns to the next facing, in an order chosen by the cell's extra
 * byte 0; on the first sighting it marks Hider.discovered and calls target.advance.
 * Hider.refreshed stops all checks.
 */
package app.extend.game;

import game.scene.MapObject;
import toolkit.base.anim.AnimationData;
import javax.microedition.lcdui.Graphics;

public final class Seeker extends Actor{
    private static int range = 60;
    /**
     * Ellipse centre offset from the seeker's pixel position, set per frame in onTick.
     */
    private int originX;
    private int originY;
    /**
     * Ellipse radii; the tests shrink each by 2.
     */
    private int halfW, halfH;
    private int offsetX, offsetY;
    /**
     * Triangle corners relative to the seeker; the third corner is the seeker itself at (0, 0).
     */
    private int triAx, triAy, triBx, triBy;
    /**
     * Shared by every Seeker and built by the first constructor call, when capTop is still null.
     */
    private static int capTop[];
    private static int capSide[];
    private static int capBottom[];
    private static int capBase[];
    private static int coneRight[];
    private static int coneLeft[];
    private static int coneDown[];
    private static int coneUp[];
    private Hider target;
    /**
     * Starts at 0, so the first tick without a sighting turns at once; each turn resets it to 40.
     */
    private int cooldown;
    public Seeker(int type, AnimationData animationdata) {
        super(type, animationdata);
        target = (Hider)CampusScene.getInstance().getOverlay();
        if(capTop == null) {

            capTop = snapHorizontal(25, 42, 95);
            capBottom = snapHorizontal(42, 25, 95);
            capBase = snapVertical(42, 25, 95);
            capSide = snapVertical(25, 42, 95);
            coneRight = snapRight(90, 42, 40);
            coneLeft = snapLeft(90, 42, 40);
            coneDown = snapDown(90, 40, 42);
            coneUp = snapUp(90, 40, 42);
        }
    }

    /**
     * Unlike Actor.load, this skips the depth check on extra data.
     */
    public final boolean load(MapObject obj) {
        cell = obj;
        boolean flag = super.load(obj);
        return flag;
    }
    
    /**
     * The clip is reset to the whole 240 by 320 area so the cone is not cut by an earlier clip.
     * screenX is the pixel x minus camera i, and screenY is raised 10 pixels. With processAlpha
     * true, the 0x00FF0000 outside pixels have alpha 0 and draw nothing.
     */
    public final void render(Graphics g, int i, int j, int k, int l) {
    	//调用系统设置剪切范围
        g.setClip(0, 0, 240, 320);
        int screenX = (posX >> 10) - i;
        int screenY = (posY >> 10) - 10 - j;
        switch(frame)
        {
        	case 0: 
                g.drawRGB(capBottom, 0, 84, screenX - 42, screenY + 55, 84, 50, true);
                g.drawRGB(capBottom, 0, 84, screenX - 42, screenY + 55, 84, 50, true);
        		// Offset 2100 is 25 rows of 84, so this draws the lower half of capBase.
        		g.drawRGB(capBase, 2100, 84, screenX - 42, screenY + 80, 84, 25, true);
        		g.drawRGB(coneDown, 0, 84, screenX - 42, screenY, 84, 80, true);
                break;

            case 0x80000001://left
                g.drawRGB(capTop, 0, 50, screenX - 105, screenY - 43, 50, 84, true);
                g.drawRGB(capTop, 0, 50, screenX - 105, screenY - 43, 50, 84, true);
                g.drawRGB(capSide, 0, 50, screenX - 105, screenY - 43, 25, 84, true);
                g.drawRGB(coneLeft, 0, 80, screenX - 80, screenY - 42, 78, 84, true);
                break;

            case 1: 
                g.drawRGB(capTop, 0, 50, screenX + 50, screenY - 43, 50, 84, true);
                g.drawRGB(capTop, 0, 50, screenX + 50, screenY - 43, 50, 84, true);
                // Offset 25 starts at column 25 of each 50-wide row, drawing the right half of
                // capSide.
                g.drawRGB(capSide, 25, 50, (screenX + 50) + 26, screenY - 43, 25, 84, true);
        		g.drawRGB(coneRight, 0, 80, screenX - 4, screenY - 42, 80, 84, true);
                break;

            case 2: 
                g.drawRGB(capBottom, 0, 84, screenX - 42, screenY - 108, 84, 50, true);
                g.drawRGB(capBottom, 0, 84, screenX - 42, screenY - 108, 84, 50, true);
            	g.drawRGB(capBase, 0, 84, screenX - 42, screenY - 108, 84, 25, true);
        		g.drawRGB(coneUp, 0, 84, screenX - 42, screenY - 80, 84, 80, true);
                break;
        }
        g.setClip(0, 0, 240, 320);
        super.render(g, i, j, k, l);
    }
    
    /**
     * Builds a 2w-wide, 2h-tall array with row length 2w. A pixel is inside when (w-x)²h² +
     * (h-y)²w² ≤ w²h², an ellipse centred at (w, h). Example (25, 42): 50 by 84, and pixel (0, 42)
     * gives exactly w²h², so it is inside. Inside pixels get alpha 95; outside pixels get alpha 0.
     */
    private int[] snapHorizontal(int w, int h, int alpha){
    	int arr[] = new int[w * 4 * h];
    	for (int idx = 0; idx < (w * 4 * h); idx++) {
    		int cal4 = idx % (w * 2);
            int cal5 = (idx - cal4) / (w * 2);
            int p1 = (w - cal4) * (w - cal4) * h * h;
            int p2 = (h - cal5) * (h - cal5) * w * w;
            int p = p1 + p2;
            if(p > w*w*h*h) {
            	arr[idx] = (255 << 16);//red pixel 
                continue;
            }
            arr[idx] = (95 << 24) | 0xffff00;
        }
    	return arr;
    	
    }
    
    /**
     * Same ellipse fill as snapHorizontal, in a different colour.
     */
    private int[] snapVertical(int w, int h, int alpha){
    	int arr[] = new int[w * 4 * h];
    	for (int idx = 0; idx < (w * 4 * h); idx++) {
    		int cal4 = idx % (w * 2);
            int cal5 = (idx - cal4) / (w * 2);
            int p1 = (w - cal4) * (w - cal4) * h * h;
            int p2 = (h - cal5) * (h - cal5) * w * w;
            int p = p1 + p2;
            if(p > w*w*h*h) {
            	arr[idx] = (255 << 16);//red pixel 
                continue;
            }
            arr[idx] = (95 << 24) | 0xffe7a4;
        }
    	return arr;
    	
    } 
    
    /**
     * Array is 2h wide and 2w tall, and the filled triangle is (0,w), (2h,0), (2h,2w). For (90,
     * 42, 40) that is 80 by 84, with the apex at the middle of the left edge opening to the right.
     */
    private int[] snapRight(int alpha, int w, int h){
    	int arr[] = new int[h * 2 * w * 2];
    	for (int idx = 0; idx < (h * 2 * w * 2); idx++) {
            if (!inTriangle(0, w, h * 2, 0, h * 2, w * 2, idx % (h * 2), idx / (h * 2))) {
            	arr[idx] = (255 << 16);//red pixel       
            } else {
            	arr[idx] = (alpha << 24) | 0xFFE7A4;//beige color
            }   
        }
    	return arr;
    	
    }
    
    /**
     * Triangle (2h,w), (0,2w), (0,0): apex at the middle of the right edge, opening left.
     */
    private int[] snapLeft(int alpha, int w, int h){
    	int arr[] = new int[h * 2 * w * 2];
    	for (int idx = 0; idx < (h * 2 * w * 2); idx++) {      	
            if (!inTriangle(h * 2, w, 0, w * 2, 0, 0, idx % (h * 2), idx / (h * 2))) {
                arr[idx] = (255 << 16);//red pixel
            } else {             
            	arr[idx] = (alpha << 24) | 0xFFE7A4;//beige color
            }   
        }
    	return arr;
    	
    }
    
    /**
     * Row length is 2h; the triangle's apex is at (h, 0), the top centre, widening toward the
     * bottom rows.
     */
    private int[] snapDown(int alpha, int w, int h){
    	int arr[] = new int[w * 2 * h * 2];
    	for (int idx = 0; idx < (w * 2 * h * 2); idx++) {
            if (!inTriangle(h, 0, h * 2, w * 2, 0, h * 2, idx % (h * 2), idx / (h * 2))) {
                arr[idx] = (255 << 16);//red pixel
            } else {
            	arr[idx] = (alpha << 24) | 0xFFE7A4;//beige color
            }
        }
    	return arr;
    }
    
    /**
     * Triangle (h,2h), (0,0), (2h,0): apex at the bottom centre, widening upward.
     */
    private int[] snapUp(int alpha, int w, int h){
    	int arr[] = new int[w * 2 * h * 2];
    	for (int idx = 0; idx < (w * 2 * h * 2); idx++) {
            if (!inTriangle(h, h * 2, 0, 0, h * 2, 0, idx % (h * 2), idx / (h * 2))) {
            	arr[idx] = (255 << 16);//red pixel
            } else {
            	arr[idx] = (alpha << 24) | 0xFFE7A4;//beige color
            }
        }
    	return arr;
    }
    
    /**
     * Helper method, returns true if the given x, y lies inside an ellipse
     * with center cx, cy and radius rx, ry.
     */
    private static boolean inEllipse(int cx, int cy, int rx, int ry, int x, int y) {
        // Points outside the bounding box are rejected before any division.
        if (x < (cx - rx) ||
                x > (cx + rx) ||
                y < (cy - ry) ||
                y > (cy + ry)) {
            return false;
        }
        int dx = cx - x;
        int dy = cy - y;
        // See if x, y lies within the ellipse.
        int nx = (dx << 10) / rx;
        int ny = (dy << 10) / ry ;
        // Offsets are scaled to 10 fractional bits, so inside means (dx/rx)² + (dy/ry)² ≤ 1, that
        // is sum ≤ 1 << 20. Example: dx equal to rx gives nx 1024 and sum exactly 1 << 20, on the
        // edge and counted inside.
        int sum = nx * nx + ny * ny;
        if (sum > (1 << 20)) {
            // Not inside the ellipse.
            return false;
        }
        return true;
    }
    /**
     * Helper method, returns true if x, y lies inside the triangle with vertices
     * (ax, ay), (bx, by) and (cx, cy).
     */
    private static boolean inTriangle(int ax, int ay, int bx, int by, int cx, int cy, int x, int y) {
        double realArea = triangleArea(ax, ay, bx, by, cx, cy);
        // See if area is equal to the sum of the areas of 3 triangles.
        double area1 = triangleArea(ax, ay, bx, by, x, y);
        double area2 = triangleArea(bx, by, cx, cy, x, y);
        double area3 = triangleArea(ax, ay, cx, cy, x, y);
        // Every area is an integer halved, so the double sum is exact and points on an edge count
        // as inside.
        return (realArea == (area1 + area2 + area3)) ? true : false;
    }
    /**
     * Helper method, returns the area of a triangle.
     */
    private static double triangleArea(int ax, int ay, int bx, int by, int cx, int cy) {
        // Half the absolute cross product of the two edge vectors from a.
        double area = Math.abs((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / 2.0;
        return area;
    }

    public final void onTick() {
    	// After advance finishes, the seeker stops looking and turning.
    	if (Hider.refreshed) {
    		return;
    	}
    	switch(frame)
        {
    		case 0x80000001: 
                // Example for frame 1: the ellipse centre sits 80 px right, radii 25 by 43, and
                // the triangle runs from the seeker to (80, 42) and (80, -42).
                originX = -80; originY = 0; halfW = 25; halfH = 43;
                offsetX = 0; offsetY = 0;
        		triAx = -80; triAy = -42; triBx = -80; triBy = 42;
        		break;

    		case 0: 
        		originX = 0; originY = 80; halfW = 43; halfH = 25;
        		offsetX = 0; offsetY = 0;
        		triAx = 42; triAy = 80; triBx = -42; triBy = 80;
                break;

            case 1: 
                originX = 80; originY = 0; halfW = 25; halfH = 43;
                offsetX = 0; offsetY = 0;
            	triAx = 80; triAy = 42; triBx = 80; triBy = -42;
            	break;

            case 2: 
   		        originX = 0; originY = -80; halfW = 43; halfH = 25;
   		        offsetX = 0; offsetY = 0;
   		        triAx = -42; triAy = -80; triBx = 42; triBy = -80;
   		        break;
        }
        if(index == 48) {	
        	index = 48;
        }
        // Four target points, ±8 px across and at +5 and -35 px vertically, are tested against the
        // shrunk ellipse.
        boolean hitA = inEllipse(originX + (posX >> 10), originY + (posY >> 10), halfW - 2, halfH - 2, (target.posX >> 10) - 8, (target.posY >> 10) + 5);
        boolean hitB = inEllipse(originX + (posX >> 10), originY + (posY >> 10), halfW - 2, halfH - 2, (target.posX >> 10) + 8, (target.posY >> 10) + 5);
        boolean hitC = inEllipse(originX + (posX >> 10), originY + (posY >> 10), halfW - 2, halfH - 2, (target.posX >> 10) - 8, (target.posY >> 10) - 35);
        boolean hitD = inEllipse(originX + (posX >> 10), originY + (posY >> 10), halfW - 2, halfH - 2, (target.posX >> 10) + 8, (target.posY >> 10) - 35);
        // The triangle has its apex at the origin, so target points come from target.shiftX and
        // shiftY of this seeker's position, ±8 px across and at 0 and -48 px.
        boolean hitE = inTriangle(0, 0, triAx, triAy, triBx, triBy, (target.shiftX(posX) >> 10) - 8, target.shiftY(posY) >> 10);
        boolean hitF = inTriangle(0, 0, triAx, triAy, triBx, triBy, (target.shiftX(posX) >> 10) + 8, target.shiftY(posY) >> 10);
        boolean hitG = inTriangle(0, 0, triAx, triAy, triBx, triBy, (target.shiftX(posX) >> 10) - 8, (target.shiftY(posY) >> 10) - 48);
        boolean hitH = inTriangle(0, 0, triAx, triAy, triBx, triBy, (target.shiftX(posX) >> 10) + 8, (target.shiftY(posY) >> 10) - 48);
        if (!hitA && !hitB && !hitC && !hitD && !hitE && !hitF && !hitG && !hitH) {
            cooldown--;
            if (cooldown <= 0) {
                // turn to the next direction once the cooldown runs out
            	switch(frame)
                {
            		// When extra byte 0 is 8 the order is 0x80000001, 2, 1, 0 and back; otherwise
            		// it is 0x80000001, 0, 1, 2 and back. The cell and its extra data must be
            		// non-null here.
            		case 0x80000001: 
            			if (cell.getExtraData()[0] == 8) frame = 2;
            			else frame = 0;
            			break;

            		case 0: 
            			if (cell.getExtraData()[0] != 8) frame = 1;
            			else frame = 0x80000001;
                	    break;

                    case 1: 
            			if (cell.getExtraData()[0] == 8) frame = 0;
            			else frame = 2;
            			break;

                    case 2: 
                    	if (cell.getExtraData()[0] == 8) frame = 1;
            			else frame = 0x80000001;
            			break;
                }
            	setFrame(frame);
                cooldown = 40;
            }
        } else if (!Hider.discovered) {
            this.onReset();
            Hider.discovered = true;
            target.advance("被发现了！");
            return;
        }
   
    }
    
}
