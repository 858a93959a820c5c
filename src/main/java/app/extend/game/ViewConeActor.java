/*
 * Replaces PatrolActor's patrol phases with a sight check on the player, the scene's hover actor.
 * On every tick, onTick tests the player against a vision area in front of the actor: an ellipse
 * plus a triangle that updateCone sets from the current standing state. The first sighting by any
 * cone stops this actor, sets GuardActor2.detected and starts the player's caught sequence through
 * showMessage. While the player is unseen, the actor turns to its next facing on a 40-tick
 * countdown. draw paints the same area from translucent pixel buffers that are built once into
 * static arrays shared by all instances, then draws the actor. Once GuardActor2.alerted is set,
 * onTick does nothing.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.scene.SceneActorInfo;

/**
 * 带视野区域的巡逻角色：按朝向绘制视野，
 * 定时转向，被检测角色进入视野时报警。
 */
public class ViewConeActor extends PatrolActor {

    // 冷却
    private int cooldown;
    private static int defaultCooldown = 60;

    /*视野椭圆：相对角色的中心偏移与半径*/
    private int coneX;
    /**
     * Ellipse center offset from the actor, then its half-width and half-height, all in pixels;
     * set by updateCone.
     */
    private int coneY;
    private int coneW;
    private int coneH;
    // 三角形顶点坐标（相对角色）
    private int apexX;

    /*大三角*/
    private int apexY;
    private int baseAx;
    private int baseAy;
    private int baseBx;
    private int baseBy;

    // 椭圆 
    private static int[] spriteRingA;
    private static int[] spriteRingB;

    // 椭圆（A、B）与三角形（C-F）
    private static int[] spriteWedgeA;
    private static int[] spriteWedgeB;
    private static int[] spriteWedgeC;
    private static int[] spriteWedgeD;
    private static int[] spriteWedgeE;
    private static int[] spriteWedgeF;

    /**
     * Resolved while the object is built, so the GuardActor2 must already be the scene's hover
     * actor; another hover actor type makes this cast throw, and none leaves it null.
     */
    private GuardActor2 player = (GuardActor2) CampusScene.getInstance().getHoverActor();

    /**
     * 转向倒计时，<=0 时转到下一个朝向
     */
    private int turnCountdown;

    /** 构造方法 */
    public ViewConeActor(int id, Animation anim) {
        super(id, anim);

        // 初始化通用感知区域色块
        if (spriteRingA == null) {

            // Built only for the first instance, since spriteRingA guards the block; later
            // instances reuse these static buffers. Each buffer is 2w by 2h: makeRing(25, 42, 95)
            // gives 50 by 84 = 4200 pixels, matching its scanlength of 50, and makeWedgeB(40, 42,
            // 90) gives 80 by 84 = 6720.
            spriteRingA = makeRing(25, 42, 95);
            spriteWedgeA = makeRing(42, 25, 95);
            spriteWedgeB = makeRingAlt(42, 25, 95);
            spriteRingB = makeRingAlt(25, 42, 95);
            spriteWedgeC = makeWedgeB(40, 42, 90);
            spriteWedgeD = makeWedgeA(40, 42, 90);
            spriteWedgeE = makeWedgeC(42, 40, 90);
            spriteWedgeF = makeWedgeD(42, 40, 90);

        }

        // 初始化冷却
        cooldown = defaultCooldown;
    }

    /** 绑定场景摆放数据 */
    public boolean loadFromInfo(SceneActorInfo s) {
        // PatrolActor.loadFromInfo stores the same value again.
        actorInfo = s;
        return super.loadFromInfo(s);
    }

    /**
     * 根据当前 state 设置视野椭圆与三角形参数
     */
    private void updateCone() {
        // The ellipse center (coneX, coneY) is 80 pixels ahead of the actor. onTick reads the
        // triangle as (apexX, apexY), (baseAx, baseAy), (baseBx, baseBy). For -2147483647 that
        // is (0,0), (-80,-42), (-80,42): the apex is at the actor and the base is 80 pixels to the
        // left. Other states keep the previous values.
        switch (state) {
            case -2147483647:

                coneX = -80;
                coneY = 0;
                coneW = 25;
                coneH = 43;

                apexX = 0;

                apexY = 0;
                baseAx = -80;

                baseAy = -42;
                baseBx = -80;
                baseBy = 42;
                break;

            case 0:

                coneX = 0;
                coneY = 80;
                coneW = 43;
                coneH = 25;

                apexX = 0;

                apexY = 0;
                baseAx = 42;

                baseAy = 80;
                baseBx = -42;
                baseBy = 80;
                break;

            case 1:

                coneX = 80;
                coneY = 0;
                coneW = 25;
                coneH = 43;

                apexX = 0;

                apexY = 0;
                baseAx = 80;

                baseAy = 42;
                baseBx = 80;
                baseBy = -42;
                break;

            case 2:

                coneX = 0;
                coneY = -80;
                coneW = 43;
                coneH = 25;

                apexX = 0;

                apexY = 0;
                baseAx = -42;

                baseAy = -80;
                baseBx = 42;
                baseBy = -80;
                break;

            default:
                break;
        }

    }

    /** 绘制半透明视野区域后绘制角色 */
    public void draw(Graphics g, int cx, int cy, int sw, int sh) {
        // Opens the clip to the full 320 by 240 area so that a narrower clip from an earlier draw,
        // such as GuardActor2's wipe, cannot cut off the cone.
        g.setClip(0, 0, 320, 240);
        // Actor position in pixels, with Y raised by 10; cx and cy are subtracted in every call as
        // a pixel offset.
        int screenX = posX >> 10;
        int screenY = (posY >> 10) - 10;

        // Each facing draws the ellipse buffer, one half of the alternate ellipse and then the
        // triangle between the actor and the ellipse. Any state other than the four standing ones
        // draws no cone.
        switch (state) {
            case -2147483647:
                g.drawRGB(spriteRingA, 0, 50, screenX - 105 - cx, screenY - 43 - cy, 50, 84, true);

                g.drawRGB(spriteRingA, 0, 50, screenX - 105 - cx, screenY - 43 - cy, 50, 84, true);
                // Offset 0 with width 25 draws only the left half of the 50-pixel-wide ring.
                g.drawRGB(spriteRingB, 0, 50, screenX - 105 - cx, screenY - 43 - cy, 25, 84, true);

                g.drawRGB(spriteWedgeD, 0, 80, screenX - 80 - cx, screenY - 42 - cy, 78, 84, true);

                break;

            case 0:
                g.drawRGB(spriteWedgeA, 0, 84, screenX - 42 - cx, screenY + 55 - cy, 84, 50, true);

                g.drawRGB(spriteWedgeA, 0, 84, screenX - 42 - cx, screenY + 55 - cy, 84, 50, true);
                // Offset 2100 is 25 rows of 84 pixels, so only the lower 25 rows of spriteWedgeB
                // are drawn, starting at screenY + 80.
                g.drawRGB(spriteWedgeB, 2100, 84, screenX - 42 - cx, screenY + 80 - cy, 84, 25, true);

                g.drawRGB(spriteWedgeE, 0, 84, screenX - 42 - cx, screenY - cy, 84, 80, true);

                break;

            case 1:

                g.drawRGB(spriteRingA, 0, 50, screenX + 50 - cx, screenY - 43 - cy, 50, 84, true);

                g.drawRGB(spriteRingA, 0, 50, screenX + 50 - cx, screenY - 43 - cy, 50, 84, true);

                // Offset 25 skips the first 25 columns of each 50-pixel row, so only the right
                // half of spriteRingB is drawn, at screenX + 76.
                g.drawRGB(spriteRingB, 25, 50, screenX + 50 + 26 - cx, screenY - 43 - cy, 25, 84, true);

                // spriteWedgeC has its apex at its left middle (0, 42), so drawn at screenX - 4
                // the apex lands 4 pixels left of the actor.
                g.drawRGB(spriteWedgeC, 0, 80, screenX - 4 - cx, screenY - 42 - cy, 80, 84, true);

                break;

            case 2:

                g.drawRGB(spriteWedgeA, 0, 84, screenX - 42 - cx, screenY - 108 - cy, 84, 50, true);

                g.drawRGB(spriteWedgeA, 0, 84, screenX - 42 - cx, screenY - 108 - cy, 84, 50, true);
                g.drawRGB(spriteWedgeB, 0, 84, screenX - 42 - cx, screenY - 108 - cy, 84, 25, true);

                g.drawRGB(spriteWedgeF, 0, 84, screenX - 42 - cx, screenY - 80 - cy, 84, 80, true);

                break;
        }

        g.setClip(0, 0, 320, 240);
        super.draw(g, cx, cy, sw, sh);
    }

    /**
     * 生成椭圆形的半透明图像
     */
    private int[] makeRing(int w, int h, int alpha) {

        // Builds a 2w by 2h row-major buffer in which index i maps to column i % 2w and row i /
        // 2w. A pixel is inside when (w-dx)²h² + (h-dy)²w² ≤ w²h², which is the ellipse centered
        // at (w, h); for w 25 and h 42 the bound is 1102500. Inside pixels carry alpha in the top
        // byte, and the rest get an alpha-0 value that drawRGB with processAlpha true leaves out.
        int len = w * w * h * h;
        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // 椭圆外：透明
            if ((w - dx) * (w - dx) * h * h + (h - dy) * (h - dy) * w * w > len) {
                pixels[i] = 0x00ff0000;
            } else {
                // 椭圆内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffff00);
            }
        }

        return pixels;
    }

    /**
     * Uses the same ellipse test as makeRing with a different fill color.
     */
    private int[] makeRingAlt(int w, int h, int alpha) {

        int len = w * w * h * h;
        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // 椭圆外：透明
            if ((w - dx) * (w - dx) * h * h + (h - dy) * (h - dy) * w * w > len) {
                pixels[i] = 0x00ff0000;
            } else {
                // 椭圆内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffe7a4);
            }
        }

        return pixels;
    }

    /**
     * The buffer is 2w by 2h; with w 40 and h 42 the triangle's corners span the full 80 by 84
     * area.
     */
    private int[] makeWedgeA(int w, int h, int alpha) {

        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // The apex (80, 42) lands on the actor when drawn at screenX - 80, and the base runs
            // down the left edge.
            int x1 = 80, y1 = 42;
            int x2 = 0, y2 = 84;
            int x3 = 0, y3 = 0;

            // 三角形外：透明
            if (!ViewConeActor.inTriangle(x1, y1, x2, y2, x3, y3, dx, dy)) {
                pixels[i] = 0x00ff0000;
            } else {
                // 三角形内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffe7a4);
            }
        }

        return pixels;
    }

    private int[] makeWedgeB(int w, int h, int alpha) {

        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // Apex at the left middle and base down the right edge, so for state 1 the wedge
            // widens to the right of the actor.
            int x1 = 0, y1 = 42;
            int x2 = 80, y2 = 0;
            int x3 = 80, y3 = 84;

            // 三角形外：透明
            if (!ViewConeActor.inTriangle(x1, y1, x2, y2, x3, y3, dx, dy)) {
                pixels[i] = 0x00ff0000;
            } else {
                // 三角形内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffe7a4);
            }
        }
        return pixels;
    }

    private int[] makeWedgeC(int w, int h, int alpha) {

        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // Apex at the top middle; drawn at screenY for state 0, the wedge spreads downward
            // from the actor.
            int x1 = 42, y1 = 0;
            int x2 = 84, y2 = 80;
            int x3 = 0, y3 = 84;

            // 三角形外：透明
            if (!ViewConeActor.inTriangle(x1, y1, x2, y2, x3, y3, dx, dy)) {
                pixels[i] = 0x00ff0000;
            } else {
                // 三角形内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffe7a4);
            }
        }

        return pixels;
    }

    private int[] makeWedgeD(int w, int h, int alpha) {

        int[] pixels = new int[4 * w * h];

        for (int i = 0; i < 4 * w * h; i++) {

            int dx = i % (2 * w);
            int dy = i / (2 * w);

            // Apex at the bottom middle; state 2 draws this buffer at screenY - 80, so the wedge
            // spreads upward from the actor.
            int x1 = 42, y1 = 84;
            int x2 = 0, y2 = 0;
            int x3 = 84, y3 = 0;

            // 三角形外：透明
            if (!ViewConeActor.inTriangle(x1, y1, x2, y2, x3, y3, dx, dy)) {
                pixels[i] = 0x00ff0000;
            } else {
                // 三角形内：半透明填充
                pixels[i] = (alpha << 24) | (0x00ffe7a4);
            }
        }
        return pixels;
    }

    /*--------------------检测-------------------*/

    /**
     * 判断点 (ax2,ay2) 是否落在中心 (x2,y2)、半径 (a,b) 的椭圆内
     * 输入值均不是 1024* 缩放后的定点形式 
     */
    public static final boolean insideEllipse(int x2, int y2, int a, int b, int ax2, int ay2) {
        // Rejects points outside the bounding box first, which also keeps each scaled offset
        // within ±1024 so the squares below cannot overflow; a and b must be nonzero for the
        // division.
        if (ax2 >= (x2 - a) && ax2 <= (x2 + a) && ay2 >= (y2 - b) && ay2 <= (y2 + b)) {//外接矩形
        } else {
            return false;
        }
        // 椭圆中心
        final int cx = x2;
        final int cy = y2;

        // 与圆心差向量 
        int xtmp2 = cx - ax2;
        int ytmp2 = cy - ay2;
        // Divides each offset by its radius in 1024ths: with a 23, an offset of -10 gives -10240 /
        // 23 = -445, truncated toward zero.
        xtmp2 = (xtmp2 << 10) / a;// 缩放
        ytmp2 = (ytmp2 << 10) / b;

        // A point exactly on the ellipse counts as inside: offset -23 with a 23 gives -1024, and
        // 1024² is not greater than the bound.
        if (xtmp2 * xtmp2 + ytmp2 * ytmp2 > 1024 * 1024) {
            return false; // 超出椭圆
        }
        return true;
    }

    /** 判断点 (tx, ty) 相对于三角形 (x1,y1),(x2,y2),(x3,y3) 是否在内部 */
    public static boolean inTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int tx, int ty) {
        // 构造三角形面积比较
        double SABC = ViewConeActor.triangleArea(x1, y1, x2, y2, x3, y3);
        // The point is inside when the three sub-triangles it forms add up to the whole area. Each
        // area is half an integer and therefore exact in double, so == works and a point on an
        // edge counts as inside. Example: (0,0), (4,0), (0,4) has area 8, and the point (1,1)
        // gives 2 + 2 + 4 = 8.
        double SPAB = ViewConeActor.triangleArea(x1, y1, x2, y2, tx, ty);
        double SPAC = ViewConeActor.triangleArea(x1, y1, x3, y3, tx, ty);
        double SPCB = ViewConeActor.triangleArea(x2, y2, x3, y3, tx, ty);

        if (SABC == SPAB + SPAC + SPCB) {
            return true;
        }

        return false;
    }

    // 三角形面积计算公式
    private static double triangleArea(int x1, int y1, int x2, int y2, int x3, int y3) {
        // a is twice the signed area, so (0,0), (1,0), (0,1) gives 0.5.
        int a = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);

        return Math.abs(a) / 2.0;
    }

    /** 检测被检测角色是否进入视野；未进入时定时转向 */
    public void onTick() {

        // 已弹出警报时跳过
        if (GuardActor2.alerted) {
            // Returns before updateCone and the countdown, so every cone stays in its current
            // facing once the alert is up.
            return;
        }

        // 更新视野参数
        updateCone();

        // 被检测角色的检测点坐标
        int ax1 = (player.posX >> 10) - 8;
        // Probe points in pixels: x - 8 and x + 8 on the rows y + 5 and y - 35, the corners of a
        // 16 by 40 box around the player.
        int ax2 = (player.posX >> 10) + 8;
        int ax3 = (player.posX >> 10) - 8;
        int ax4 = (player.posX >> 10) + 8;
        int ay = (player.posY >> 10) + 5;
        int ay2 = (player.posY >> 10) - 35;

        // 检测多个点是否在视野椭圆或三角形内
        boolean seenEllipse1 = ViewConeActor.insideEllipse(coneX + (posX >> 10), coneY + (posY >> 10), coneW - 2, coneH - 2, ax1, ay);
        // The ellipse center is this actor's pixel position plus the cone offset, and the radii
        // shrink by 2, so 25 by 43 is tested as 23 by 41.
        boolean seenEllipse2 = ViewConeActor.insideEllipse(coneX + (posX >> 10), coneY + (posY >> 10), coneW - 2, coneH - 2, ax2, ay);
        boolean seenEllipse3 = ViewConeActor.insideEllipse(coneX + (posX >> 10), coneY + (posY >> 10), coneW - 2, coneH - 2, ax3, ay2);
        boolean seenEllipse4 = ViewConeActor.insideEllipse(coneX + (posX >> 10), coneY + (posY >> 10), coneW - 2, coneH - 2, ax4, ay2);

        // The triangle vertices are not offset by this actor's position. The probe points come
        // from player.leftEdge(posX) and player.topEdge(posY), and the two rows are 48 pixels apart.
        boolean seenTriangle1 = ViewConeActor.inTriangle(apexX, apexY, baseAx, baseAy, baseBx, baseBy, (player.leftEdge(posX) >> 10) - 8, (player.topEdge(posY) >> 10));
        boolean seenTriangle2 = ViewConeActor.inTriangle(apexX, apexY, baseAx, baseAy, baseBx, baseBy, (player.leftEdge(posX) >> 10) + 8, (player.topEdge(posY) >> 10));
        boolean seenTriangle3 = ViewConeActor.inTriangle(apexX, apexY, baseAx, baseAy, baseBx, baseBy, (player.leftEdge(posX) >> 10) - 8, (player.topEdge(posY) >> 10) - 48);
        boolean seenTriangle4 = ViewConeActor.inTriangle(apexX, apexY, baseAx, baseAy, baseBx, baseBy, (player.leftEdge(posX) >> 10) + 8, (player.topEdge(posY) >> 10) - 48);

        // 进入视野时报警
        if (seenEllipse1 || seenEllipse2 || seenEllipse3 || seenEllipse4 || seenTriangle1 || seenTriangle2 || seenTriangle3 || seenTriangle4) {

            // Only the first sighting by any cone stops this actor and starts the alert. While the
            // player is seen, the countdown does not run.
            if (!GuardActor2.detected) {
                //停下
                onReset();

                // 标记已被发现
                GuardActor2.detected = true;

                //报警气泡
                player.showMessage("被发现了！");

            }
        } else {// 未进入视野：倒计时结束后转向

            // 倒计时
            turnCountdown--;

            // 转到下一个朝向（额外数据首字节为 8 时反向）
            if (turnCountdown <= 0) {
                // turnCountdown starts at 0, so the first unseen tick turns at once; later turns
                // come every 40 unseen ticks. The normal order is -2147483647, 0, 1, 2; an extra
                // first byte of 8 reverses it. actorInfo needs extra data here.
                switch (state) {
                    case -2147483647:
                        if (actorInfo.getExtraData()[0] == 8) {
                            state = 2;
                        } else {
                            state = 0;
                        }
                        break;

                    case 0:
                        if (actorInfo.getExtraData()[0] == 8) {
                            state = -2147483647;
                        } else {
                            state = 1;
                        }
                        break;

                    case 1:
                        if (actorInfo.getExtraData()[0] == 8) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                        break;
                    case 2:
                        if (actorInfo.getExtraData()[0] == 8) {
                            state = 1;
                        } else {
                            state = -2147483647;
                        }
                        break;
                }

                // draw uses the new facing at once, while the sight test follows it from the next
                // tick, when updateCone runs again.
                applyState(state);

                // 重置倒计时
                turnCountdown = 40;
            }
        }

    }

}
