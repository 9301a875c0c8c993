/*
 * Runs the non-game screens as a state machine keyed by an integer: a splash, an intro where logo
 * and title sprites slide into place, a selectable list used for the main menu and for languages,
 * a level backdrop browser, a scrolling text page and a confirmation page. enterState loads a
 * state's resources and start positions, the key handlers change selection, phase and held flags,
 * and paint advances the animation one step per call and sets the next state that callers read
 * through getNextState. Positions are fixed point with 5 fractional bits and ease toward targets
 * by a fraction of the remaining gap. The static waiting and stateDeadline make paint return early
 * until a deadline, and the static fromIntro, lastMenuItem and selectedMode are shared by every
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	private static int logoOffset;
	private static int padTop;
	public static final int lineHeight;
	public static final int itemSpacing;
	private static int spacingAbove;
	private static int smallGap;
	private static int tinyGap;
	private static int smallGapX2;
	private static int tinyGapX2;
	private static int itemOffset;
	private static int menuMargin;
	private static int lineAdvance;
	private static int lineExtra;
	private static int rowGap;
	private static int spacingBelow;
	private static int padBottom;
	private static int padMiddle;
	private static int clearColor;
	private static long splashDelayMs;
	private static long resultDelayMs;
	private static int logoGap;
	private static String backdropPath;
	/**
	 * Only read here: paint uses it to index the wobble table and to time the blinking hints.
	 */
	public int frameCounter = 0;
	private int state;
	/**
	 * Stays 0 until a screen picks where to go; getNextState exposes it.
	 */
	private int nextState;
	/**
	 * In the list states slot 1 is the full backdrop and slot 0 the highlight layer seen through a
	 * clip; in the level browser slot 1 holds a newly picked sheet until paint moves it to slot 0.
	 */
	private SpriteSheet[] backdrops;
	/**
	 * Sub-step of the current state: in the list states 0 slides in, 2 accepts navigation, 1
	 * slides out and 3 acts on the choice; the text page uses 0, 2 and 1 the same way.
	 */
	private int phase;
	/**
	 * Lets the second splash sheet be shown at most once.
	 */
	private boolean firstRun;
	private SpriteSheet titleSprite;
	private SpriteSheet logoSprite;
	private SpriteSheet loadingSprite;
	private String[] itemLabels;
	private int[] itemWidths;
	private boolean[] itemEnabled;
	/**
	 * Fixed-point distance the list sits below its resting place; 0 means settled.
	 */
	private int listSlide;
	private SpriteSheet fontNormal;
	private SpriteSheet fontDisabled;
	/**
	 * The 1000 start keeps the highlight test in paint false on screens shorter than that until a
	 * real row position has been recorded.
	 */
	private int selectedTop;
	private int selectedBottom;
	private int titleY;
	private int listStartY;
	private String bestScoreLabel;
	private String titleText;
	private static int screenHeight;
	private int logoY;
	private int logoTargetY;
	private int titleTargetY;
	private int logoRestY;
	private boolean cheatFlash;
	/**
	 * Eight-step cycle; paint reads the vertical offset two steps ahead of the horizontal one, so
	 * at frame 0 the box grows by 1 sideways and 2 vertically.
	 */
	private static int[] wobbleOffsets = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
	// Key code sequence that unlocks the cheat
	private static int[] cheatCode = new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR};
	/**
	 * Number of cheatCode keys matched so far.
	 */
	private int cheatIndex;
	public static boolean cheatActivated;
	/**
	 * Static so a rebuilt menu opens on the entry last acted on.
	 */
	private static int lastMenuItem;
	/**
	 * Set by the intro and cleared by the next list state, telling it the logo and title are
	 * already in place.
	 */
	private static boolean fromIntro;
	/**
	 * Index into modeNames; also copied to CannonGame.gameMode when cycled.
	 */
	public static int selectedMode;
	/**
	 * With waiting set, paint in states 1, 2, 3 and 12 returns early until
	 * System.currentTimeMillis() reaches this deadline.
	 */
	private static long stateDeadline;
	private static boolean waiting;
	private int scrollOffset;
	private static int screenWidth = GameApp.getDisplayWidth();
	/**
	 * Fixed-point horizontal shift of the scrolling text; starts one screen width to the right.
	 */
	private int scrollPosition;
	/**
	 * Fixed-point vertical offset of the text, eased toward scrollTargetY, which held keys move
	 * between -scrollLimit and 0.
	 */
	private int scrollY;
	private int scrollTargetY;
	/**
	 * Slide-out speed in fixed point; starts at one pixel per paint and rises by 33 each paint.
	 */
	private int jumpSpeed;
	private static int stepSize;
	private boolean scrollUpHeld;
	private boolean scrollDown;
	private String leftHint;
	private String rightHint;
	private int levelIndex;
	private String[] creditLines;
	private int[] creditOffsets;
	/**
	 * How far, in fixed point, the text can scroll; 0 when it fits.
	 */
	private int scrollLimit;
	private SpriteSheet hintSprite;
	/**
	 * Toggled every paint in the confirmation state, so its two labels show on alternate frames.
	 */
	private boolean blinkOn;
	private String[] modeNames;
	private int[] modeWidths;
	/**
	 * Vertical pitch of one text line: lineAdvance plus lineExtra.
	 */
	public static final int rowStep;

	static {
		screenHeight = GameApp.getDisplayHeight();
		// Positions ending in "<< 5" are fixed point with 5 fractional bits
		logoOffset = GameCanvas.readByte(0) << 5;
		// Layout values are read by byte index from GameCanvas; unlike logoOffset and logoGap,
		// these stay in whole pixels.
		padTop = GameCanvas.readByte(1);
		lineHeight = GameCanvas.readByte(2);
		itemSpacing = GameCanvas.readByte(3);
		spacingAbove = GameCanvas.readByte(4);
		smallGap = GameCanvas.readByte(5);
		tinyGap = GameCanvas.readByte(6);
		smallGapX2 = smallGap + smallGap;
		tinyGapX2 = tinyGap + tinyGap;
		itemOffset = GameCanvas.readByte(7);
		menuMargin = GameCanvas.readByte(8);
		lineAdvance = GameCanvas.readByte(9);
		lineExtra = GameCanvas.readByte(10);
		// rowStep is the line pitch in pixels and stepSize the same pitch in fixed point: a pitch
		// of 12 gives 384, one line per paint while a scroll key is held.
		stepSize = (rowStep = lineAdvance + lineExtra) << 5;
		rowGap = GameCanvas.readByte(11);
		spacingBelow = GameCanvas.readByte(12);
		padBottom = GameCanvas.readByte(13);
		padMiddle = GameCanvas.readByte(14);
		// Three bytes form a 0xRRGGBB colour for Graphics.setColor.
		clearColor = (GameCanvas.readByte(15) << 16) + (GameCanvas.readByte(16) << 8) + GameCanvas.readByte(17);
		// Delays are stored in tenths of a second: a byte of 15 gives 1500 ms.
		splashDelayMs = GameCanvas.readByte(18) * 100;
		resultDelayMs = GameCanvas.readByte(19) * 100;
		logoGap = GameCanvas.readByte(28) << 5;
		fromIntro = false;
		lastMenuItem = 0;
		selectedMode = 0;
		cheatActivated = false;
		// Zero-pads backdropSheet to two digits: 7 gives "/k07.hex" and 12 gives "/k12.hex".
		backdropPath = new StringBuffer().append("/k").append(GameCanvas.backdropSheet < 10 ? "0" : "").append(GameCanvas.backdropSheet)
				.append(".hex").toString();
		waiting = false;
		stateDeadline = 0L;
	}

	private int selectedIndex;

	/**
	 * Sets the defaults enterState relies on, then loads the given state; both backdrop slots
	 * start empty so the list states load their own.
	 */
	public GameScreen(int initialState) {
		this.nextState = 0;
		this.backdrops = new SpriteSheet[2];
		this.firstRun = true;
		this.selectedIndex = 0;
		this.levelIndex = 0;
		this.scrollOffset = 0;
		this.selectedTop = 1000;
		this.logoRestY = logoOffset;
		this.cheatIndex = 0;
		this.cheatFlash = false;
		this.scrollPosition = 0;
		this.scrollY = 0;
		this.scrollTargetY = 0;
		this.jumpSpeed = 32;
		this.scrollUpHeld = false;
		this.scrollDown = false;
		this.blinkOn = false;
		this.enterState(initialState);
	}

	/**
	 * Narrows the existing clip to the rectangle.
	 */
	private static void clipRect(Graphics graphics, int x, int y, int width, int height) {
		clipRectOrSet(graphics, x, y, width, height, false);
	}

	/**
	 * Lowest y a selected row may reach before the list scrolls: menuMargin above the list's
	 * bottom.
	 */
	private int getMenuBottom() {
		return this.getListTop() + this.getListHeight() - menuMargin;
	}

	/**
	 * + binds tighter than <<, so this is (screenHeight + spacingBelow) in fixed point, below the
	 * bottom edge.
	 */
	private static int getTitleHiddenY() {
		return screenHeight + spacingBelow << 5;
	}

	/**
	 * Fixed-point y that puts the logo's whole height plus spacingBelow above the top edge.
	 */
	private int getLogoHiddenY() {
		return 0 - this.logoSprite.getFrameHeight(0) - spacingBelow << 5;
	}

	/**
	 * Title top edge in pixels, leaving padBottom under it: screenHeight 160, a 20-pixel title and
	 * padBottom 4 give 136.
	 */
	private int getHeaderY() {
		return screenHeight - this.titleSprite.getFrameHeight(0) - padBottom;
	}

	/**
	 * Continuing the example, a list top of 38 and padMiddle 4 give 136 - 38 - 4 = 94.
	 */
	private int getListHeight() {
		return this.getHeaderY() - this.getListTop() - padMiddle;
	}

	/**
	 * Below the logo: padTop 4, a 30-pixel logo and padMiddle 4 give 38.
	 */
	private int getListTop() {
		return padTop + this.logoSprite.getFrameHeight(0) + padMiddle;
	}

	private int getCursorY() {
		return this.getListTop() + menuMargin;
	}

	/**
	 * useSet replaces the clip; otherwise the rectangle is intersected with it.
	 */
	private static void clipRectOrSet(Graphics graphics, int x, int y, int width, int height, boolean useSet) {
		if (useSet) {
			graphics.setClip(x, y, width, height);
		} else {
			graphics.clipRect(x, y, width, height);
		}
	}

	/**
	 * Loads sprites and text for a state and sets the start and target positions that paint then
	 * eases between; scrollOffset is reset for every state.
	 */
	private void enterState(int initialState) {
		this.state = initialState;
		this.scrollOffset = 0;
		switch (initialState) {
			case 1 : {
				this.titleSprite = new SpriteSheet(0, "/k50.hex");
				// A sheet with no frames falls back to the one from getSheet.
				if (this.titleSprite.getFrameCount() != 0) break;
				this.titleSprite = SpriteSheet.getSheet("/k14.hex");
				break;
			}
			case 2 : {
				fromIntro = true;
				this.logoSprite = new SpriteSheet(0, "/l16.hex");
				this.titleSprite = new SpriteSheet(0, "/l14.hex");
				if (this.logoSprite.getFrameCount() == 0) {
					this.logoSprite = SpriteSheet.getSheet("/k16.hex");
				}
				if (this.titleSprite.getFrameCount() == 0) {
					this.titleSprite = SpriteSheet.getSheet("/k14.hex");
				}
				this.loadingSprite = SpriteSheet.getSheet("/k12.hex");
				this.backdrops[0] = new SpriteSheet(64, backdropPath);
				String count = GameApp.readTextEntry(0, "/k60.hex");
				// A null entry leaves GameApp.languageCount unchanged.
				if (count != null) {
					GameApp.languageCount = Integer.parseInt(count);
				}
				// Both sprites start at the bottom edge and ease up to their targets in paint.
				this.titleY = screenHeight << 5;
				this.titleTargetY = this.getHeaderY() << 5;
				// With logoGap set, the logo rests that distance above the title's
				// final top edge; otherwise it rests at logoOffset.
				if (logoGap != 0) {
					this.logoRestY = this.titleTargetY - logoGap - (this.logoSprite.getFrameHeight(0) << 5);
				}
				this.logoY = screenHeight << 5;
				this.logoTargetY = this.logoRestY;
				break;
			}
			case 3 :
			case 12 : {
				this.phase = 0;
				this.titleText = GameApp.readText(10);
				this.bestScoreLabel = GameApp.readText(11);
				// Slots already filled by an earlier state are reused.
				if (this.backdrops[0] == null) {
					this.backdrops[0] = SpriteSheet.getSheet(backdropPath, 80);
				}
				if (this.backdrops[1] == null) {
					this.backdrops[1] = loadBackdrop();
				}
				this.fontNormal = GameApp.fontSheet;
				this.fontDisabled = SpriteSheet.getSheet("/k13.hex", 512);
				this.logoSprite = SpriteSheet.getSheet("/k16.hex");
				this.titleSprite = SpriteSheet.getSheet("/k14.hex");
				if (this.state == 3) {
					this.selectedIndex = lastMenuItem;
					this.itemLabels = new String[6];
					this.itemWidths = new int[6];
					this.itemEnabled = new boolean[6];
					// Entries come from text ids 0 to 5 and all start enabled; entries 2 and 3 may
					// be disabled below.
					for (int i = 0; i < 6; ++i) {
						this.loadItem(i, i, null);
					}
					this.modeNames = new String[3];
					this.modeWidths = new int[this.modeNames.length];
					for (int i = 0; i < this.modeNames.length; ++i) {
						this.modeNames[i] = GameApp.readText(i + 23);
						// Called with no Graphics, drawText's returned width is kept for centring.
						this.modeWidths[i] = GameApp.drawText(null, this.modeNames[i], 0, 0);
					}
					// Entry 0 shows the current mode's name in place of its own text.
					this.itemLabels[0] = this.modeNames[selectedMode];
					this.itemWidths[0] = this.modeWidths[selectedMode];
					if (initialState == 3) {
						// Entry 3 needs maxLevel of at least 2, and entry 2 needs progress of at
						// least 2 in the current mode.
						if (GameApp.maxLevel < 2) {
							this.itemEnabled[3] = false;
						}
						if (GameApp.progress[selectedMode] < 2) {
							this.itemEnabled[2] = false;
						}
					}
				}
				if (this.state == 12) {
					this.itemLabels = new String[GameApp.languageCount];
					this.itemWidths = new int[GameApp.languageCount];
					this.itemEnabled = new boolean[GameApp.languageCount];
					int item = 0;
					while (item < GameApp.languageCount) {
						// Labels sit at odd entries 1, 3, 5 and so on; paint later reads the even
						// entry after each as the chosen bundle, so item 1 uses entries 3 and 4.
						this.loadItem(1 + (item << 1), item, "/k60.hex");
						++item;
					}
				}
				int totalHeight;
				// Content height is rows plus gaps plus a margin at each end; if it fits, the list
				// is centred. Six 10-pixel rows with itemSpacing 4 and menuMargin 3 need 86, so a
				// 94-pixel area starts it 4 below the cursor line.
				if ((totalHeight = this.itemLabels.length * (lineHeight + itemSpacing) - itemSpacing + menuMargin + menuMargin) < this.getListHeight()) {
					this.listStartY = this.getCursorY() + (this.getListHeight() - totalHeight) / 2;
				} else {
					this.listStartY = this.getCursorY();
				}
				// Fixed-point distance that puts the first row itemOffset pixels below the screen
				// bottom, for the slide in.
				this.listSlide = screenHeight - this.listStartY + itemOffset << 5;
				this.logoTargetY = padTop << 5;
				this.titleTargetY = this.getHeaderY() << 5;
				// Coming from the intro, the sprites are already in place. Otherwise they slide in
				// from off screen, and the logo stops one pixel below padTop.
				if (fromIntro) {
					this.logoY = this.logoRestY;
					this.titleY = this.getHeaderY() << 5;
				} else {
					this.logoY = this.getLogoHiddenY();
					this.titleY = getTitleHiddenY();
					this.logoTargetY += 32;
				}
				fromIntro = false;
				break;
			}
			case 6 : {
				GameCanvas.setFrameDelay(200);
				this.levelIndex = 1;
				// Browsing starts at level 1; slot 1 is cleared so paint has nothing to move yet.
				this.backdrops[0] = SpriteSheet.getNumberedSheet(1, 64);
				this.backdrops[1] = null;
				this.leftHint = GameApp.readText(13);
				this.rightHint = GameApp.readText(14);
				break;
			}
			case 7 : {
				this.phase = 0;
				this.hintSprite = SpriteSheet.getSheet("/k15.hex");
				this.backdrops[1] = loadBackdrop();
				if (initialState == 7) {
					this.creditLines = GameApp.wrapText(GameApp.readText(20), screenWidth - 8);
				}
				// Each line is centred by its measured width.
				this.creditOffsets = new int[this.creditLines.length];
				for (int i = 0; i < this.creditLines.length; ++i) {
					this.creditOffsets[i] = (screenWidth - GameApp.drawText(null, this.creditLines[i], 0, 0)) / 2;
				}
				// Text height, less the trailing lineExtra, minus the band between the rowGap
				// margins, in fixed point. Five lines with rowStep 12 and lineExtra 2 take 58
				// pixels; in a 144-pixel band that is -86, so the text moves down 43 pixels to
				// centre and scrolling is off.
				this.scrollLimit = this.creditLines.length * rowStep - lineExtra - (screenHeight - rowGap - rowGap) << 5;
				this.scrollPosition = screenWidth << 5;
				if (this.scrollLimit < 0) {
					this.scrollY = 0 - (this.scrollLimit >> 1);
					this.scrollLimit = 0;
					break;
				}
				this.scrollY = 0;
				break;
			}
			case 9 : {
				GameCanvas.setFrameDelay(200);
				this.backdrops[1] = loadBackdrop();
				this.itemLabels = new String[2];
				this.itemLabels[0] = GameApp.readText(16);
				this.itemLabels[1] = GameApp.readText(17);
				this.creditLines = GameApp.wrapText(GameApp.readText(18), screenWidth - 8);
				this.creditOffsets = new int[this.creditLines.length];
				for (int i = 0; i < this.creditLines.length; ++i) {
					// >> binds looser than minus, so this halves the free width.
					this.creditOffsets[i] = screenWidth - GameApp.drawText(null, this.creditLines[i], 0, 0) >> 1;
				}
				break;
			}
		}
	}

	/**
	 * Routes a key to the current state; only the list states, the level browser, the text page
	 * and the confirmation page react.
	 */
	public final void onKeyPressed(int keyCode, int gameAction) {
		switch (this.state) {
			case 3 :
			case 12 : {
				// Each key either advances the match or resets it to the start; once activated the
				// sequence is no longer checked.
				if (!cheatActivated) {
					if (cheatCode[this.cheatIndex] == keyCode) {
						++this.cheatIndex;
						if (this.cheatIndex == cheatCode.length) {
							cheatActivated = true;
							this.cheatFlash = true;
						}
					} else {
						this.cheatIndex = 0;
					}
				}
				switch (gameAction) {
					case Canvas.DOWN : {
						// Up and down work while the list slides in or rests, not while it leaves;
						// the index is clamped, not wrapped.
						if (this.phase != 2 && this.phase != 0) break;
						this.selectedIndex = Math.min(this.selectedIndex + 1, this.itemLabels.length - 1);
						break;
					}
					case Canvas.FIRE : {
						boolean modeCycled = false;
						if (this.state == 3) {
							// The first entry cycles through the game modes instead of opening a screen
							if (this.selectedIndex == 0) {
								modeCycled = true;
								// Wraps past the last mode back to the first. Item 2's enabled
								// state is refreshed for the new mode.
								selectedMode = (selectedMode + 1) % this.modeNames.length;
								this.itemLabels[0] = this.modeNames[selectedMode];
								this.itemWidths[0] = this.modeWidths[selectedMode];
								CannonGame.gameMode = selectedMode;
								this.itemEnabled[2] = GameApp.progress[selectedMode] >= 2;
							}
							if (modeCycled) break;
						}
						// Fire is ignored during a wait or on a disabled entry; otherwise the list
						// and both sprites start leaving.
						if (waiting || !this.itemEnabled[this.selectedIndex]) break;
						this.phase = 1;
						// Growth in paint is a quarter of listSlide, so from 0 it would never
						// move; 32 starts it at one pixel.
						if (this.listSlide == 0) {
							this.listSlide = 32;
						}
						this.logoTargetY = this.getLogoHiddenY();
						this.titleTargetY = getTitleHiddenY();
						break;
					}
					case Canvas.UP : {
						if (this.phase != 2 && this.phase != 0) break;
						this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
						break;
					}
				}
				break;
			}
			case 6 : {
				if (this.isFireKey(keyCode, gameAction)) {
					this.nextState = 3;
					break;
				}
				boolean stepped = false;
				// Levels run from 1 to maxLevel - 1 and wrap both ways: with maxLevel 4, left from
				// 1 goes to 3 and right from 3 back to 1.
				if (gameAction == Canvas.LEFT) {
					stepped = true;
					--this.levelIndex;
					if (this.levelIndex < 1) {
						this.levelIndex = GameApp.maxLevel - 1;
					}
				}
				if (this.isNavKey(keyCode, gameAction)) {
					stepped = true;
					++this.levelIndex;
					if (this.levelIndex >= GameApp.maxLevel) {
						this.levelIndex = 1;
					}
				}
				if (!stepped) break;
				// Loaded now and moved into slot 0 by the next paint.
				this.backdrops[1] = SpriteSheet.getNumberedSheet(this.levelIndex, 64);
				break;
			}
			case 7 : {
				// While reading, fire or the navigation key starts the slide out.
				if (this.phase == 2 && (this.isFireKey(keyCode, gameAction) || this.isNavKey(keyCode, gameAction))) {
					this.phase = 1;
				}
				switch (gameAction) {
					case Canvas.UP : {
						// Cleared in onKeyReleased; paint moves the scroll target while they are
						// set.
						this.scrollUpHeld = true;
						break;
					}
					case Canvas.DOWN : {
						this.scrollDown = true;
						break;
					}
					case Canvas.LEFT :
					case Canvas.FIRE : {
						if (this.phase != 2) break;
						this.phase = 1;
						break;
					}
				}
				break;
			}
			case 9 : {
				if (this.isFireKey(keyCode, gameAction)) {
					// Fire resets this mode's progress to 1 and saves it before starting the
					// game.
					GameApp.progress[selectedMode] = 1;
					GameApp.saveProgress();
					this.nextState = 5;
				}
				if (!this.isNavKey(keyCode, gameAction)) break;
				this.nextState = 3;
				break;
			}
		}
	}

	/**
	 * True for key code -6 or the FIRE action, except that key code -7 is always false, so such a
	 * key counts only as navigation.
	 */
	private static boolean isFireKey(int keyCode, int gameAction) {
		if (keyCode != -6 && gameAction != Canvas.FIRE || keyCode == -7) {
			return false;
		}
		return true;
	}

	/**
	 * True for key code -7 or the RIGHT action.
	 */
	private static boolean isNavKey(int keyCode, int gameAction) {
		if (keyCode != -7 && gameAction != Canvas.RIGHT) {
			return false;
		}
		return true;
	}

	/**
	 * Only the text page tracks held keys, so releases matter only there.
	 */
	public final void onKeyReleased(int gameAction) {
		switch (this.state) {
			case 7 : {
				switch (gameAction) {
					case Canvas.DOWN : {
						this.scrollDown = false;
						break;
					}
					case Canvas.UP : {
						this.scrollUpHeld = false;
						break;
					}
				}
				break;
			}
		}
	}

	private static SpriteSheet loadBackdrop() {
		return SpriteSheet.getSheet(backdropPath, 320);
	}

	/**
	 * Draws one frame and advances the current animation one step; the intro and list states fall
	 * through to the shared logo and title easing at the end.
	 */
	public final void paint(Graphics graphics) {
		switch (this.state) {
			case 1 : {
				graphics.setColor(clearColor);
				// While a wait runs the splash returns before drawing.
				if (waiting && System.currentTimeMillis() < stateDeadline) {
					return;
				}
				waiting = false;
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				this.titleSprite.drawFrame(graphics, 0, (screenWidth - this.titleSprite.getFrameWidth(0)) / 2, (screenHeight - this.titleSprite.getFrameHeight(0)) / 2);
				// The splash moves on only once GameApp.gameCanvas.tickCount is no longer
				// positive.
				if (GameApp.gameCanvas.tickCount > 0) {
					return;
				}
				boolean secondSplash = false;
				// On the first pass a second sheet with frames replaces the first for another
				// wait; otherwise the intro is requested. Both paths wait splashDelayMs.
				this.titleSprite = new SpriteSheet(0, "/k51.hex");
				if (this.firstRun && this.titleSprite.getFrameCount() > 0) {
					this.firstRun = false;
					secondSplash = true;
				}
				if (!secondSplash) {
					this.nextState = 2;
				}
				waiting = true;
				stateDeadline = System.currentTimeMillis() + splashDelayMs;
				return;
			}
			case 2 : {
				break;
			}
			case 3 :
			case 12 : {
				if (waiting && System.currentTimeMillis() < stateDeadline) {
					return;
				}
				waiting = false;
				this.backdrops[1].drawFrame(graphics, 0, 0, 0);
				switch (this.phase) {
					case 0 : {
						// Shrinks by a quarter each paint, 3200 to 2400 to 1800 and so on, until
						// under one pixel, then snaps to 0 and the list accepts input.
						if (this.listSlide >> 5 > 0) {
							this.listSlide -= this.listSlide / 4;
							break;
						}
						this.listSlide = 0;
						this.phase = 2;
						break;
					}
					case 1 : {
						// Grows by a quarter each paint until the first row, allowing for
						// scrolling, is itemOffset past the bottom edge.
						if (this.listSlide >> 5 < screenHeight - this.listStartY - (this.scrollOffset >> 5) + itemOffset) {
							this.listSlide += this.listSlide / 4;
							break;
						}
						this.phase = 3;
						break;
					}
					case 2 : {
						// Keep the selected entry inside the visible list area
						if (this.selectedTop < this.getCursorY()) {
							// selectedTop and selectedBottom come from the previous paint's row
							// loop; each paint moves a fifth of the overshoot.
							this.scrollOffset += (this.getCursorY() - this.selectedTop << 5) / 5;
						}
						if (this.selectedBottom > this.getMenuBottom()) {
							this.scrollOffset -= (this.selectedBottom - this.getMenuBottom() << 5) / 5;
							break;
						}
						break;
					}
					case 3 : {
						// Phase 3 is not left here, so this block repeats on every later paint.
						if (this.state == 3) {
							lastMenuItem = this.selectedIndex;
							// Entry 0 never gets here because fire cycles modes; entry 5 stops the
							// game loop instead of setting nextState.
							switch (this.selectedIndex) {
								case 1 : {
									this.nextState = 5;
									break;
								}
								case 2 : {
									this.nextState = 9;
									break;
								}
								case 3 : {
									this.nextState = 6;
									break;
								}
								case 4 : {
									this.nextState = 7;
									break;
								}
								case 5 : {
									if (GameApp.gameCanvas == null) break;
									GameApp.gameCanvas.stopGameLoop();
									break;
								}
							}
							// The line pair is centred on (screenHeight - font height) / 2, half a
							// line above and below.
							int textY = screenHeight - GameApp.fontSheet.frameHeight >> 1;
							GameApp.drawText(graphics, this.titleText, 10000, textY - (lineHeight >> 1));
							// The best score for the current mode shows only when starting a game.
							if (this.nextState == 5) {
								GameApp.drawText(graphics, new StringBuffer().append(this.bestScoreLabel).append(" ").append(GameApp.bestScores[selectedMode]).toString(), 10000, textY + (lineHeight >> 1) + 3);
							}
						}
						if (this.state == 12) {
							// The chosen index goes to GameApp.pendingAction and the bundle is
							// read from the even entry after its label.
							GameApp.pendingAction = this.selectedIndex;
							this.nextState = 3;
							GameApp.textBundle = GameApp.readTextEntry(2 + (this.selectedIndex << 1), "/k60.hex");
						}
					}
				}
				// Fixed-point top of the first row: rest position plus slide plus scroll.
				int rowY = this.listSlide + (this.listStartY << 5) + this.scrollOffset;
				clipRectBand(graphics, 0, this.getListTop(), screenWidth, this.getListHeight());
				int wobbleX = wobbleOffsets[this.frameCounter % wobbleOffsets.length];
				int wobbleY = wobbleOffsets[(this.frameCounter + wobbleOffsets.length / 4) % wobbleOffsets.length];
				int highlightY;
				// The highlight is slot 0's backdrop seen through a box inset smallGap from each
				// side, reaching tinyGap above and below the selected row and pushed out by the
				// wobble; the clip then returns to the list band.
				if ((highlightY = this.selectedTop - tinyGap - wobbleY) < screenHeight) {
					clipRect(graphics, smallGap - wobbleX, highlightY, screenWidth - smallGapX2 + wobbleX + wobbleX, lineHeight + tinyGapX2 + wobbleY + wobbleY);
					this.backdrops[0].drawFrame(graphics, 0, 0, 0);
					clipRectBand(graphics, 0, this.getListTop(), screenWidth, this.getListHeight());
				}
				for (int i = 0; i < this.itemLabels.length; ++i) {
					String label = this.itemLabels[i];
					int itemY = rowY >> 5;
					if (this.selectedIndex == i) {
						// Recorded for the next paint's scroll check and highlight.
						this.selectedTop = itemY;
						this.selectedBottom = itemY + lineHeight;
					}
					// drawText reads the shared GameApp.fontSheet, so it is switched per row to
					// draw disabled entries with the other sheet.
					GameApp.fontSheet = this.itemEnabled[i] ? this.fontNormal : this.fontDisabled;
					GameApp.drawText(graphics, label, (screenWidth - this.itemWidths[i]) / 2, itemY);
					// listSlide is also added once per row, so rows spread apart while the list
					// slides. They sit lineHeight + itemSpacing apart only once it reaches 0.
					rowY += this.listSlide + (lineHeight + itemSpacing << 5);
				}
				clipRectBand(graphics, 0, 0, screenWidth, screenHeight);
				break;
			}
			case 6 : {
				// A level picked by key moves into slot 0 here, leaving slot 1 empty again.
				if (this.backdrops[1] != null) {
					this.backdrops[0] = this.backdrops[1];
					this.backdrops[1] = null;
				}
				this.backdrops[0].drawFrame(graphics, 0, 0, 0);
				// Hints show on odd frames; the right one only when there are at least two levels
				// to step through.
				if ((this.frameCounter & 1) == 1) {
					GameApp.drawText(graphics, this.leftHint, 1, screenHeight - lineHeight - 1);
					if (GameApp.maxLevel > 2) {
						GameApp.drawText(graphics, this.rightHint, screenWidth - GameApp.drawText(null, this.rightHint, 0, 0) - 1, screenHeight - lineHeight - 1);
						return;
					}
				}
				return;
			}
			case 7 : {
				this.backdrops[1].drawFrame(graphics, 0, 0, 0);
				// GameApp.paused is consumed here and both held flags drop, so scrolling stops
				// until a key is pressed again.
				if (GameApp.paused) {
					GameApp.paused = false;
					this.scrollUpHeld = false;
					this.scrollDown = false;
				}
				switch (this.phase) {
					case 0 : {
						// The text slides in by a fifth of the remaining shift per paint and
						// starts reading once under one pixel.
						if (this.scrollPosition >> 5 > 0) {
							this.scrollPosition -= this.scrollPosition / 5;
							break;
						}
						this.phase = 2;
						break;
					}
					case 1 : {
						// Slide out accelerates, 32, 65, 98 units per paint, until the text is a
						// screen width to the right.
						if (this.scrollPosition < screenWidth << 5) {
							this.scrollPosition += this.jumpSpeed;
							this.jumpSpeed += 33;
							break;
						}
						this.nextState = 3;
						break;
					}
					case 2 : {
						if (this.scrollLimit > 0) {
							if (this.scrollY < this.scrollTargetY) {
								// The +3 rounds the quarter step up, so the offset reaches
								// scrollTargetY instead of stopping up to 3 units short. A gap of
								// 2 still moves by 1.
								this.scrollY += (this.scrollTargetY - this.scrollY + 3) / 4;
							}
							if (this.scrollY > this.scrollTargetY) {
								this.scrollY -= (this.scrollY - this.scrollTargetY + 3) / 4;
								break;
							}
							break;
						}
						break;
					}
				}
				clipRectBand(graphics, 0, rowGap, screenWidth, screenHeight - (rowGap << 1));
				int line = 0;
				int lineY = this.scrollY >> 5;
				int offsetX = this.scrollPosition >> 5;
				// Lines wholly above the band are skipped but still advance; drawing stops once a
				// line starts below it.
				while (lineY < screenHeight - rowGap - rowGap && line < this.creditLines.length) {
					if (lineY + lineAdvance >= 0) {
						GameApp.drawText(graphics, this.creditLines[line], this.creditOffsets[line] + offsetX, rowGap + lineY);
					}
					lineY += rowStep;
					++line;
				}
				clipRectBand(graphics, 0, 0, screenWidth, screenHeight);
				// Scroll keys and arrows act only while reading text that does not fit.
				if (this.phase != 2 || this.scrollLimit <= 0) {
					return;
				}
				if (this.scrollUpHeld) {
					// scrollTargetY is kept between -scrollLimit and 0, so the text never scrolls
					// past either end.
					this.scrollTargetY = Math.min(this.scrollTargetY + stepSize, 0);
				}
				if (this.scrollDown) {
					this.scrollTargetY = Math.max(this.scrollTargetY - stepSize, -this.scrollLimit);
				}
				// Arrows show in the second half of each 8-frame cycle: frame 0 when the text is
				// scrolled by at least a pixel, frame 1 while more text lies below.
				if ((this.frameCounter & 7) > 3) {
					if (this.scrollTargetY >> 5 < 0) {
						this.hintSprite.drawFrame(graphics, 0, screenWidth - this.hintSprite.frameWidth >> 1, 3);
					}
					if (this.scrollTargetY > -this.scrollLimit) {
						this.hintSprite.drawFrame(graphics, 1, screenWidth - this.hintSprite.frameWidth >> 1, screenHeight - 3 - this.hintSprite.frameHeight);
						return;
					}
					return;
				}
				return;
			}
			case 9 : {
				this.backdrops[1].drawFrame(graphics, 0, 0, 0);
				// Centres the block by halving the height left after all lines.
				int lineY = screenHeight - rowStep * this.creditLines.length >> 1;
				for (int i = 0; i < this.creditLines.length; ++i) {
					GameApp.drawText(graphics, this.creditLines[i], this.creditOffsets[i], lineY);
					lineY += rowStep;
				}
				if (this.blinkOn) {
					GameApp.drawText(graphics, this.itemLabels[0], 1, screenHeight - lineHeight - 1);
					GameApp.drawText(graphics, this.itemLabels[1], screenWidth - GameApp.drawText(null, this.itemLabels[1], 0, 0) - 1, screenHeight - lineHeight - 1);
				}
				this.blinkOn = !this.blinkOn;
				return;
			}
			default : {
				return;
			}
		}
		// The intro draws its backdrop and, if that sheet has frames, the loading overlay before
		// the shared sprites.
		if (this.state == 2) {
			if (waiting && System.currentTimeMillis() < stateDeadline) {
				return;
			}
			waiting = false;
			this.backdrops[0].drawFrame(graphics, 0, 0, 0);
			if (this.loadingSprite.getFrameCount() > 0) {
				this.loadingSprite.drawFrame(graphics, 0, 0, 0);
			}
		}
		// Each paint closes a fifth of the gap, rounding toward zero: a logo at 5120 heading for
		// 128 moves by -998 on the first step.
		this.logoY += (this.logoTargetY - this.logoY) / 5;
		this.titleY += (this.titleTargetY - this.titleY) / 5;
		this.logoSprite.drawFrame(graphics, 0, (screenWidth - this.logoSprite.getFrameWidth(0)) / 2, this.logoY >> 5);
		this.titleSprite.drawFrame(graphics, 0, (screenWidth - this.titleSprite.getFrameWidth(0)) / 2, this.titleY >> 5);
		// Arrival is checked in whole pixels; then the language list is chosen when more than one
		// language exists, after a resultDelayMs wait.
		if (this.state == 2 && this.logoY >> 5 == this.logoTargetY >> 5 && this.titleY >> 5 == this.titleTargetY >> 5) {
			if (GameApp.languageCount > 1) {
				this.nextState = 12;
			} else {
				this.nextState = 3;
			}
			waiting = true;
			stateDeadline = System.currentTimeMillis() + resultDelayMs;
		}
		// After the cheat completes, one frame is covered in white.
		if (this.cheatFlash) {
			this.cheatFlash = false;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
	}

	/**
	 * Replaces the clip outright, with the band starting at x 0.
	 */
	private static void clipRectBand(Graphics graphics, int x, int y, int width, int height) {
		clipRectOrSet(graphics, 0, y, width, height, true);
	}

	/**
	 * With no path the label comes from readText(entry), else from that entry of the given file;
	 * the width is measured and the item enabled.
	 */
	private void loadItem(int entry, int item, String path) {
		this.itemLabels[item] = path == null ? GameApp.readText(entry) : GameApp.readTextEntry(entry, path);
		this.itemWidths[item] = GameApp.drawText(null, this.itemLabels[item], 0, 0);
		this.itemEnabled[item] = true;
	}

	public final int getNextState() {
		return this.nextState;
	}
}
