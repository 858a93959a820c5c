/*
 * Runs a frame-counted intro: update raises cnt on each call, and render dispatches on state. The
 * first call loads the images and shows the background. From frame 30, a sound prompt polls
 * LogoInput until a yes or no answer sets the sound and resets cnt to 60. The three figures then
 * hold until cnt reaches 65, when music starts and one table row is drawn per frame. After the
 * table, a short count ends in finish, which sets the flag that isFinished reports and drops the
 * images.
 */
package pzg.extend.glogo;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.extend.game.GameScreen;
import app.extend.game.PzgGameMidlet;

import module.utils.ResourceUtils;

import rpg.basic.gameUtil.GraphicsUtil;

public class LogoScreen {

	/**
	 * States: 0 initial, 1 background, 2 prompt, 3 figures at rest, 4 animation, 5 closing count.
	 */
	private int state;

	private LogoInput input;

	/**
	 * When above zero, the background also draws the logo title and a figure.
	 */
	private int showLogo;

	private int screenWidth;

	private int screenHeight;

	private Image footerImage;

	private Image logoTitle;
	private Image logoMiddle;
	private Image logoBottom;
	private Image logoSubtitle;
	private Image tileImage = null;
	private Image flashImage = null;
	private Image logoText = null;
	private Image[] logoFrames;
	private int soundOption;
	
	PzgGameMidlet midlet;

	boolean finished = false;

	String resourcePath = "/res";

	/**
	 * Frame counter shared by update and render; handleEvent and the end of the animation reset it
	 * to move between phases.
	 */
	private int cnt = 0;

	private static int speed = 40;

	private int stepIndex;

	// x positions of the three figures
	private int[] columnX = { 35, 88,140 };

	/**
	 * Y offsets used in table: ysin1 for figures drawn from logoFrames, and ysin for the index-5
	 * cells, whose value drawSprites compares to choose an image.
	 */
	private int[] ysin1 = { 16, 14, 5, 1, -3 , -2, 2 };
	private int[] ysin = { 18, 15, -2, 0 };

	// per step: image index and y offset for each of the three figures, then a delay
	private int[][] table = {
			{ 2, ysin1[2], 0, ysin1[2], 1, ysin1[2], speed },//0
			{ 2, ysin1[1], 0, ysin1[1], 1, ysin1[1], speed },//1
			{ 2, ysin1[0], 0, ysin1[0], 1, ysin1[0], speed },//2
			{ -1, ysin[0], -1,ysin[0], -1, ysin[0], speed },//3
			{ -1, ysin[0], 5, ysin[0], -1, ysin[0], speed },//4
			{ -1, ysin[0], 5, ysin[1], -1, ysin[0], speed },//5
			{ -1, ysin[0], 5, ysin[2], -1, ysin[0], speed },//6
			{ -1, ysin[0], 5, ysin[3], -1, ysin[0], speed },//7
			{ -1, ysin[0], 5, ysin[0], -1, ysin[0], speed },//8
			{ -1, ysin[0], 5, ysin[1], 5, ysin[0], speed },//9
			{ -1, ysin[0], 5, ysin[2], 5, ysin[1], speed },//10
			{ 5, ysin[0],  5, ysin[3] , 5, ysin[2], speed },//11
			{ 5, ysin[1],  5, ysin[0] , 5, ysin[3], speed },//12
			{ 5, ysin[2],  5, ysin[1] , 5, ysin[0], speed },//13
			{ 5, ysin[3],  5, ysin[2] , 5, ysin[1], speed },//14
			{ 5, ysin[0],  5, ysin[3] , 5, ysin[2], speed },//15
			{ 5, ysin[1],  5, ysin[0] , 5, ysin[3], speed },//16
			{ 5, ysin[2],  2, ysin1[0], 5, ysin[0], speed },//17
			{ 5, ysin[3],  2, ysin1[1], 5, ysin[1], speed },//18
			{ 5, ysin[0],  2, ysin1[2], 5, ysin[2], speed },//19
			{ 5, ysin[1],  2, ysin1[3], 5, ysin[3], speed },//20
			{ 5, ysin[2],  2, ysin1[4], 5, ysin[0], speed },//21
			{ 5, ysin[3],  2, ysin1[5], 5, ysin[1], speed },//22
			{ 3, ysin1[0], 2, ysin1[6], 5, ysin[2], speed },//23
			{ 3, ysin1[1], 2, ysin1[6], 5, ysin[3], speed },//24
			{ 3, ysin1[2], 2, ysin1[6], 5, ysin[0], speed },//25
			{ 3, ysin1[3], 2, ysin1[6], 5, ysin[1], speed },//26
			{ 3, ysin1[4], 2, ysin1[6], 5, ysin[2], speed },//27
			{ 3, ysin1[5], 2, ysin1[6], 5, ysin[3], speed },//28
			{ 4, ysin1[0], 2, ysin1[6], 3, ysin1[6], speed },//29
			{ 4, ysin1[1], 2, ysin1[6], 3, ysin1[6], speed },//30
			{ 4, ysin1[2], 2, ysin1[6], 3, ysin1[6], speed },//31
			{ 4, ysin1[6], 2, ysin1[6], 3, ysin1[6], 1000 }//32
			};

	public static LogoScreen create(final int _showLogo, final LogoInput _input, final int soundOption, final int swidth,
			final int sheight, PzgGameMidlet midlet) {
		return new LogoScreen(_showLogo, _input, soundOption, swidth, sheight,midlet);
	}

	private LogoScreen(int _showLogo, LogoInput _input, int soundOption, int swidth, int sheight, PzgGameMidlet _midlet) {
		showLogo = _showLogo;
		input = _input;
		state = 0;
		screenWidth = swidth;
		screenHeight = sheight;
		this.soundOption = soundOption;
		this.midlet = _midlet;
	}

	/**
	 * Only the two answer codes act; any other value keeps state 2, so the prompt repeats each
	 * frame. Both answers move to state 3 with cnt at 60, five frames before the music cue at 65.
	 */
	private void handleEvent(int event) {
		switch (event) {
		case LogoInput.EVENT_YES:
			GraphicsUtil.setSoundOn(true,2);
			GameScreen.volumeLevel = 2;
			GraphicsUtil.setVolume(40,2);
			GameScreen.enableSound();
			state = 3;
			cnt = 60;
			break;
		case LogoInput.EVENT_NO:
			GraphicsUtil.setSoundOn(false,2);
			GameScreen.volumeLevel = 0;
			GameScreen.disableSound();
			state = 3;
			cnt = 60;
			break;
		}
	}

	private void render(Graphics canvas) {
		switch (state) {
		case 0:
			drawBackground(canvas);
			break;
		case 1:
			drawBackground(canvas);
			break;
		case 2:
			drawTitle(canvas);
			handleEvent(input.pollEvent());
			break;
		case 3:
			drawLogoTrio(canvas);
			// update has already raised cnt this frame, so cnt runs from 61 to 65 and the figures
			// show for five frames before the animation starts.
			if(cnt == 65){
				state = 4;
				GraphicsUtil.startMusic(7,1);
			}
			break;
		case 4:
			// Because stepIndex starts at 0, rows 1 to 32 are drawn, and the 33rd frame moves on
			// to state 5.
			stepIndex++;
			// stepIndex is incremented before drawing, so each frame shows the next table row until
			// the table runs out.
			if (stepIndex >= table.length) {
				state = 5;
				cnt = 100;
			} 
			else {
					drawSteps(canvas);
			}
			break;
		case 5:
			// update and this line each add 1, so cnt climbs by 2 per frame from 100 and reaches
			// 110 on the fifth frame.
			cnt++;
			if(cnt == 110){
				finish();
			}
			break;
		}
	}

	public void releaseImages() {
		footerImage = null;
		logoTitle = null;
		logoMiddle = null;
		logoBottom = null;
		logoSubtitle = null;
		tileImage = null;
		flashImage = null;
		logoText = null;
		logoFrames = null;
	}

	private void finish() {
		finished = true;
		releaseImages();
	}

	public boolean isFinished() {
		return finished;
	}

	private void loadImages() {
		// An IOException is ignored, which leaves the failing image and every later one null.
		try {
			logoTitle = ResourceUtils.loadImage("/res/logoPng.bin",0);
			logoMiddle = ResourceUtils.loadImage("/res/logoPng.bin",1);
			logoText = ResourceUtils.loadImage("/res/logoPng.bin",2);
			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoFrames[i] = ResourceUtils.loadImage("/res/logoPng.bin", i+5);
			}
			//动画效果图片
			tileImage  = ResourceUtils.loadImage("/res/logoPng.bin", 11);
			flashImage = ResourceUtils.loadImage("/res/logoPng.bin", 12);
			footerImage = ResourceUtils.loadImage("/res/logoPng.bin", 13);

		} catch (IOException e) {
			// Do nothing
		}
	}

	private void drawLogo(Graphics g) {

		int headWidth = logoTitle.getWidth();
		int headHeight = logoTitle.getHeight();
		int headY = 0;
		int headX = 0;
		int picSpacing = 0;
		// Places the title according to screen width, and widths not listed use the 176 layout;
		// the figure is centred 10 pixels below the title.
		switch (screenWidth) {
		case 240:
			headX = 30;
			headY = 67;
			picSpacing = 6;
			break;
		case 176:
			headX = 22;
			headY = 108;
			picSpacing = 2;
			break;
		case 208:
			headX = 28;
			headY = 108;
			picSpacing = 4;
			break;
		case 320:
			headX = 75;
			headY = 30;
			picSpacing = 4;
			break;
		default:
			headX = 22;
			headY = 108;
			picSpacing = 2;
			break;
		}
		g.drawImage(logoTitle, headX, headY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(logoFrames[2], screenWidth / 2, headY + logoTitle.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawBackground(Graphics g) {
		g.setColor(14, 18, 11);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (showLogo > 0) {
			drawLogo(g);
		}
	}

	private void drawTitle(Graphics g) {
		drawBackground(g);
		// Anchoring BOTTOM|LEFT at the screen height pins the image's bottom edge to the bottom of
		// the screen, and the x value centres it.
		g.drawImage(logoMiddle, (screenWidth - logoMiddle.getWidth()) >> 1, screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
	}


	private void drawTopBanner(final Graphics g) {
		int top = 0;
		switch (screenWidth) {
		case 240:
			top = 55;
			break;
		case 320:
			top = 15;
			break;
		}
		// Clears the whole screen before drawing the banner, so each animation frame starts from a
		// blank background; widths other than 240 and 320 put the text at y=0.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(14, 18, 11);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.drawImage(logoText, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void drawLogoTrio(final Graphics g) {
		drawTopBanner(g);
		// Figures 2, 0 and 1 sit 52 pixels left of centre, at centre, and 50 pixels right of
		// centre, all centred vertically.
		g.drawImage(logoFrames[2], (screenWidth / 2) - 52, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(logoFrames[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(logoFrames[1], (screenWidth / 2) + 50, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	//绘制动画
	private void drawSteps(final Graphics g) {
		drawTopBanner(g);
		drawSprites(g);
	}
	public void update(Graphics g) {
		cnt++;
		// Images load on the first call before any render, so update never draws state 0 itself.
		if (cnt == 1) {
			loadImages();
			state = 1;
		} else if (cnt == 30) {
			state = 2;
		}
		render(g);
	}

    private void drawSprites(final Graphics g) {
        // offset centres a 176-wide layout, so a width of 240 gives 32; rvx moves the figures down
        // on 240 and 320 screens.
        int offset = (screenWidth - 176) >> 1;
        int rvx = 0; 
        switch (screenWidth) {
			case 240:
				rvx = 52;
				break;
			case 320:
				rvx = 12;
				break;
			default:
				rvx = 0;
				break;
		}
		
		for (int k = 0; k < 3; k++) {
			// Each row holds three (image, y) pairs; -1 hides that figure, while 3 and 4 draw at
			// the left and right columns whatever k is.
			if (this.table[this.stepIndex][k * 2] != -1) {
				int n4 = this.columnX[k];
				if (this.table[this.stepIndex][k * 2] == 3) {
					n4 = this.columnX[0];
				} else if (this.table[this.stepIndex][k * 2] == 4) {
					n4 = this.columnX[2];
				}
				// For index 5, the y value picks the image: ysin[0] the tile, ysin[1]
				// logoFrames[5], and ysin[2] the flash, while ysin[3] draws nothing. array6 shifts
				// columns 1 and 2 one pixel left for the tile and flash.
				if(this.table[this.stepIndex][k * 2] == 5)
				{
					final int[] array6 = { 0, -1, -1 };
					if (this.table[this.stepIndex][k * 2 + 1] == this.ysin[0]) {
						g.drawImage(tileImage,
								n4 + offset + array6[k], rvx + 73,
								Graphics.TOP | Graphics.HCENTER);
						
					}
					else if (this.table[this.stepIndex][k * 2 + 1] == this.ysin[1]) {
						g.drawImage(this.logoFrames[this.table[this.stepIndex][k * 2]],
								n4 + offset, 100 + rvx,
								Graphics.VCENTER | Graphics.HCENTER);
					}
					else if (this.table[this.stepIndex][k * 2 + 1] == this.ysin[2]) {
						g.drawImage(flashImage, n4
								+ offset + array6[k], rvx + 72, Graphics.TOP | Graphics.HCENTER);
					}
				}
				else
				{
					// Other images are centred at columnX plus offset, with y at the row's offset
					// plus rvx plus 100: on a 240 screen, column 1 with y 14 lands at (120, 166).
					g.drawImage(this.logoFrames[this.table[this.stepIndex][k * 2]], n4
							+ offset, this.table[this.stepIndex][k * 2 + 1] + rvx + 100, Graphics.VCENTER | Graphics.HCENTER);
				}
					
			}
		}
	}

}
