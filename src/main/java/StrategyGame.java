/*
 * Runs a grid-based squad strategy game on a MIDP canvas, on top of the state machine in
 * MenuGameCanvas. The four dispatchers (enterState, updateState, tickState, paintState) send each
 * state number to its own handler and pass any other state to the superclass. A battle runs as a
 * loop: beginTurn picks the unit whose initiative reaches 100 and marks its reach in pathInfo. Key
 * input or chooseTarget then sends it to a move (72), a weapon choice (73) and attack (74/75), or
 * a heal (76), and each of these returns to 71. The unitStats and unitGrid arrays hold the whole
 * battle. Save records keep a resume flag, chapter progress and a snapshot of unitStats.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing goes through drawTileGroup(graphics, group, index, frame, x, y). A group is only
 * drawn after markTilesUsed(group) and loadVisibleImages(), so each screen marks the groups it
 * needs first.
 */
public final class StrategyGame extends MenuGameCanvas
{
	/**
	 * Shown in state 1: the first image for frames 0 to 9 and the second image from frame 10 on.
	 */
	private Image firstSplash;
	private Image secondSplash;
	/**
	 * Built by createBackdrop and drawn behind menus and the title. enterIdle sets it to null, so
	 * loadMenu rebuilds it after a battle.
	 */
	private Image mapBackdrop = null;
	/**
	 * Crosshair centre for the selected menu row. paintMenuItem sets it and paintMenu reads it, so
	 * it lags one paint behind a change of selection.
	 */
	private int highlightX;
	private int highlightY;
	/**
	 * One row per briefing message; [i][0] is the portrait tile in group 29, or -1 for no portrait
	 * strip.
	 */
	private short[][] portraitIds;
	/**
	 * Top of the bottom frame edge: height when there is no portrait, or height - 26 to leave a
	 * 26-pixel portrait strip.
	 */
	private int dialogY;
	/**
	 * Chapter index 0 to 7. The value -1 selects the failure text, and 8 is reached after the last
	 * chapter, when the briefing returns to menu 11 instead of starting a battle.
	 */
	private int levelIndex;

	/**
	 * Index 0 to 3 means up, down, left, right as (col, row) steps. markReach stores these indices
	 * as the next direction to try in pathInfo[..][..][3].
	 */
	private static final byte[][] directionOffsets =
	{
		{0, -1}, {0, 1}, {-1, 0}, {1, 0}
	};

	/**
	 * Per tile, [0] is the tile group and [1] the tile index. [0] - 6 is also the row in
	 * terrainTable.
	 */
	private short[][][] terrainTiles;
	/**
	 * Per tile: [0] remaining move points, or the target distance or 1 for heal targets, or -1
	 * when not reachable, or 100 on the mover's own tile. [1] and [2] hold the predecessor column
	 * and row, and [3] the next direction for the walk in markReach.
	 */
	private short[][][] pathInfo = null;
	private int mapCols;
	private int mapRows;
	private int cursorCol;
	private int cursorRow;
	/**
	 * One row of 7 bytes per unit: [0] col, [1] row, [2] type, [3] facing (0 left, 1 right), [4]
	 * hp starting at 100, [5] initiative, [6] weapon index into weaponTable.
	 */
	private byte[][] unitStats;
	/**
	 * Unit index on each tile, or -1 for an empty tile. Dead units are left out.
	 */
	private byte[][] unitGrid;
	private int selectedUnit;
	private int originCol;
	private int originRow;
	private int targetUnit;
	private int targetCol;
	private int targetRow;
	/**
	 * Copied from the selected unit's side in beginTurn and read by the tick, attack, paint and
	 * finishLevel code.
	 */
	private boolean enemyTurn;
	/**
	 * Row per terrain (group - 6): [0] move cost, [1] a value added to the damage spread and to
	 * chooseTarget scores; [1] / 10 also picks the panel icon.
	 */
	private short[][] terrainTable = null;
	/**
	 * Row per unit type: [0] initiative gained per pass, [1] subtracted from incoming damage, [2]
	 * added to the damage spread, [3..6] proficiency with weapons 0 to 3.
	 */
	private short[][] unitTypeTable = null;
	/**
	 * Row per weapon: [0] initiative spent per attack, [1] base damage, [2] base spread, [3]
	 * range.
	 */
	private short[][] weaponTable = null;
	/**
	 * Path tiles from the target (index 0) back to the origin (index pathLength), filled by
	 * beginMove.
	 */
	private int[][] pathSteps = null;
	private int pathLength;
	/**
	 * Weapons offered in the choice menu; optionCount entries are used.
	 */
	private short[] weaponOptions = null;
	private int optionCount;
	private int optionIndex;
	private int attackDamage;
	private int healAmount;
	/**
	 * Type of the own-side unit whose sheet state 77 shows; only types below 7 reach it.
	 */
	private short infoType;
	/**
	 * Offsets into saveData: the flag is 1 while a saved battle can be resumed, and progress is
	 * the highest unlocked chapter.
	 */
	private int flagIndex = 0;
	private int progressIndex = 1;
	private int saveSize = 2;
	/**
	 * Record 0 of the store; createRecordTable sets it up and loadSave replaces it.
	 */
	private byte[] saveData;

	private static final String[] chapterNames =
	{
		"第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关"
	};

	private static final String[] memberNames =
	{
		"眼镜蛇", "响尾蛇", "珊瑚蛇", "银环蛇", "黑速蛇", "虎蛇", "海蛇"
	};

	private static final String[] weaponNames =
	{
		"手枪：", "冲锋枪：", "狙击枪：", "手雷："
	};

	/**
	 * Called on entry to a state. Battle states build the data their tick and paint handlers read.
	 */
	public final void enterState()
	{
		switch (state)
		{
			case 21:
				loadMenu();
				break;
			case 31:
				enterBriefing();
				break;
			case 71:
				beginTurn();
				break;
			case 72:
				beginMove();
				break;
			case 73:
				listWeapons();
				break;
			case 74:
				beginAttack();
				break;
			case 75:
				resetAnim();
				break;
			case 76:
				prepareHeal();
				break;
			case 77:
				showUnitInfo();
				break;
			default:
				super.enterState();
		}
	}

	/**
	 * Called when a key is pressed. States without a key handler here (72, 74, 75, 76) take no
	 * battle input of their own.
	 */
	public final void updateState()
	{
		switch (state)
		{
			case 21:
				handleMenuKey();
				break;
			case 31:
				handleBriefingKey();
				break;
			case 71:
				handleBattleKey();
				break;
			case 73:
				handleWeaponInput();
				break;
			case 77:
				handleInfoInput();
				break;
			default:
				super.updateState();
		}
	}

	/**
	 * Per-frame logic. The animated states (72, 74, 75, 76) advance on frameCount and hand back to
	 * 71 when they finish.
	 */
	public final void tickState()
	{
		switch (state)
		{
			case 21:
				break;
			case 71:
				tickEnemyTurn();
				break;
			case 72:
				tickMove();
				break;
			case 73:
				tickWeaponMenu();
				break;
			case 74:
				resolveAttack();
				break;
			case 75:
				finishLevel();
				break;
			case 76:
				resolveHeal();
				break;
			default:
				super.tickState();
		}
	}

	public final void paintState(Graphics graphics)
	{
		switch (state)
		{
			case 21:
				paintMenu(graphics);
				break;
			case 31:
				paintBriefing(graphics);
				break;
			case 71:
				paintBattle(graphics);
				break;
			case 72:
				paintMove(graphics);
				break;
			case 73:
				paintWeaponMenu(graphics);
				break;
			case 74:
				paintAttack(graphics);
				break;
			case 75:
				paintKill(graphics);
				break;
			case 76:
				paintHeal(graphics);
				break;
			case 77:
				paintInfo(graphics);
				break;
			default:
				super.paintState(graphics);
		}
	}

	public final void initCanvas()
	{
		super.initCanvas();
		// Sets the tile groups the base canvas uses for arrows and soft keys.
		arrowTile = 32;
		softKeyTile = 33;
	}

	public final void loadStoredData()
	{
		super.loadStoredData();

		// Only the splash state loads the two images. Any other state drops them and loads tile
		// group 1 for the logo screen.
		if (state == 1)
		{
			try
			{
				firstSplash = Image.createImage("/1.png");
				secondSplash = Image.createImage("/2.png");
			}
			catch (IOException ioexception)
			{
				// On a failed load the images stay null, and clearBackground then has nothing to
				// draw for state 1.
				return;
			}
		}
		else
		{
			firstSplash = null;
			secondSplash = null;
			markTilesUsed(1);
			loadVisibleImages();
		}
	}

	public final void advanceAfterWait()
	{
		// Frame 10 is when clearBackground switches to the second splash, so the screen is marked
		// for repaint then.
		if (state == 1 && frameCount == 10)
		{
			dirty = true;
		}

		super.advanceAfterWait();
	}

	public final void clearBackground(Graphics graphics)
	{
		super.clearBackground(graphics);

		switch (state)
		{
			case 1:
			{
				// Each image is centred: with width 176 and a 100-wide image, x = 38.
				if (frameCount < 10)
				{
					int x = (width - firstSplash.getWidth()) / 2;
					int y = (height - firstSplash.getHeight()) / 2;
					graphics.drawImage(firstSplash, x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					int x = (width - secondSplash.getWidth()) / 2;
					int y = (height - secondSplash.getHeight()) / 2;
					graphics.drawImage(secondSplash, x, y, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 2:
				drawTileGroup(graphics, 1, 0, 0, width / 2, height / 2);
				break;
			default:
				break;
		}
	}

	public final void resetTimer()
	{
		super.resetTimer();
		// The title animation starts at frame 40. advanceOnTimer leaves at frame 81, and key 7
		// jumps ahead to 70.
		frameCount = 40;
		unmarkAllImages();
		markTilesUsed(2);
		markTilesUsed(3);
		loadVisibleImages();
		// The backdrop needs group 2 loaded first, and loadSave must run before menu 11 reads
		// saveData.
		mapBackdrop = createBackdrop();
		loadSave();
	}

	public final void holdOnKeyDown()
	{
		// Key 7 skips the slide-in: frame 70 is past the point (60) where the title tiles stop
		// moving.
		if (pressedKey == 7 && frameCount < 70)
		{
			frameCount = 70;
		}
	}

	public final void advanceOnTimer()
	{
		dirty = true;

		if (frameCount > 80)
		{
			setState(11);
		}
	}

	public final void clearToWhite(Graphics graphics)
	{
		// Scrolls the backdrop up by frameCount and draws a second copy one screen lower to fill
		// the gap it leaves.
		graphics.drawImage(mapBackdrop, 0, -frameCount, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(mapBackdrop, 0, height - frameCount, Graphics.TOP | Graphics.LEFT);

		// |frameCount % 24 - 12| runs 0 to 12 and back, so the vertical sweep swings between width
		// / 3 - 6 and width / 3 + 6.
		int sweepX = width / 3 - Math.abs(frameCount % 24 - 12) + 6;
		int sweepY = height / 4 + frameCount;
		drawBevelLine(graphics, sweepX, 0, sweepX, height,
			0xcc66, 0x6666);
		drawBevelLine(graphics, 0, sweepY, width, sweepY,
			0xcc66, 0x6666);

		int offset = 0;
		if (frameCount < 60)
		{
			// Slide-in distance for the two title tiles, from opposite sides. At width 176 and
			// frame 40 it is 11 * 20 = 220, and at frame 60 it reaches 0.
			offset = width / 15 * (60 - frameCount);
		}

		drawTileGroup(graphics, 3, 1, 0, width / 2 + offset, height / 4);
		drawTileGroup(graphics, 3, 2, 0, width / 2 - offset,
			height - height / 8);
	}

	/**
	 * Builds a static background by scattering random tiles over a full-size
	 * image.
	 */
	private Image createBackdrop()
	{
		// Cells are 9 by 15 pixels. A cell gets a tile from group 2 only when the random draw is
		// below 10, and any other draw leaves it plain.
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0x3333);
		graphics.fillRect(0, 0, width, height);

		int cols = width / 9 - 2;
		int rows = height / 15 - 1;

		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				int tile;
				if ((tile = randomInt(15)) < 10)
				{
					drawTileGroup(graphics, 2, tile, 0, 9 * (col + 1),
						15 * row + 5);
				}
			}
		}

		return image;
	}

	/**
	 * Draws a three-pixel bar: colour A on the centre line, stretched one pixel past each end, and
	 * colour B on both sides. Equal x values give a vertical bar, and anything else is drawn as
	 * horizontal.
	 */
	private static void drawBevelLine(Graphics graphics, int x1, int y1,
		int x2, int y2, int colorA, int colorB)
	{
		if (x1 == x2)
		{
			graphics.setColor(colorA);
			graphics.drawLine(x1, y1 - 1, x2, y2 + 1);
			graphics.setColor(colorB);
			graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
			graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		}
		else
		{
			graphics.setColor(colorA);
			graphics.drawLine(x1 - 1, y1, x2 + 1, y2);
			graphics.setColor(colorB);
			graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
			graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		}
	}

	public final void loadMenu()
	{
		super.loadMenu();

		// The backdrop is rebuilt only after a battle cleared it. Group 2 is loaded just long
		// enough to draw it, then swapped for the menu group 4.
		if (mapBackdrop == null)
		{
			unmarkAllImages();
			markTilesUsed(2);
			loadVisibleImages();
			mapBackdrop = createBackdrop();
		}

		unmarkAllImages();
		markTilesUsed(4);
		loadVisibleImages();
	}

	public final void handleMenuKey()
	{
		// Key 2 in the chapter menu returns to the main menu; every other key and state goes to
		// the base handler.
		if (pressedKey == 2)
		{
			switch (state)
			{
				case 21:
					setState(11);
					return;
				default:
					break;
			}
		}

		super.handleMenuKey();
	}

	public final void paintMenu(Graphics graphics)
	{
		super.paintMenu(graphics);

		// Draws a crosshair through the selected row: full-screen lines plus a brighter 64-pixel
		// cross around highlightX, highlightY. State 19 is skipped.
		if (state != 19)
		{
			graphics.setColor(0x557755);
			graphics.drawLine(0, highlightY - 1, width, highlightY - 1);
			graphics.drawLine(highlightX - 1, 0, highlightX - 1, height);
			graphics.setColor(0x336633);
			graphics.drawLine(0, highlightY, width, highlightY);
			graphics.drawLine(highlightX, 0, highlightX, height);
			graphics.setColor(0x66aa66);
			graphics.drawLine(highlightX - 32, highlightY - 1, highlightX + 32,
				highlightY - 1);
			graphics.drawLine(highlightX - 1, highlightY - 32, highlightX - 1,
				highlightY + 32);
			graphics.setColor(0x227722);
			graphics.drawLine(highlightX - 32, highlightY, highlightX + 32,
				highlightY);
			graphics.drawLine(highlightX, highlightY - 32, highlightX,
				highlightY + 32);
			drawTileGroup(graphics, 4, 2, 0, highlightX, highlightY);
		}
	}

	public final void resetLayout()
	{
		super.resetLayout();

		switch (state)
		{
			case 11:
				itemLabels = new String[2];
				itemLabels[0] = "\u7ee7\u7eed\u6e38\u620f";
				itemLabels[1] = "\u5f00\u59cb\u6e38\u620f";
				itemEnabled = new boolean[2];
				// Resume is offered only when the flag byte is 1, which writeState sets on a
				// mid-battle save.
				itemEnabled[0] = (saveData[flagIndex] == 1);
				itemEnabled[1] = true;
				break;
			case 12:
				itemLabels = new String[4];
				itemLabels[0] = "\u6e38\u620f\u4ecb\u7ecd";
				itemLabels[1] = "\u6e38\u620f\u89c4\u5219";
				itemLabels[2] = "\u64cd\u4f5c\u65b9\u6cd5";
				itemLabels[3] = "\u5ba2\u670d\u4fe1\u606f";
				break;
			case 21:
				itemLabels = chapterNames;
				itemEnabled = new boolean[8];

				for (int i = 0; i < 8; i++)
				{
					// Chapter i is selectable once progress >= i. Progress 2 opens the first three
					// chapters.
					itemEnabled[i] = i <= saveData[progressIndex];
				}

				break;
			default:
				break;
		}

		listWidth = 108;
		listX = (width - listWidth) / 2;
		listY = 16;
		listHeight = height - 32;

		// Row height follows the font: a 14-pixel font gives 19-pixel rows and a 16-pixel font 21,
		// with 23 for anything larger.
		if (fontHeight <= 14)
		{
			rowHeight = 19;
			return;
		}

		if (fontHeight <= 16)
		{
			rowHeight = 21;
			return;
		}

		rowHeight = 23;
	}

	public final void activateMenuItem()
	{
		switch (state)
		{
			case 11:
				switch (selectedIndex)
				{
					case 0:
						// The saved snapshot must be in unitStats before state 60, because
						// loadLevel skips the spawn table while the flag is still 1.
						readSaveState();
						setState(60);
						super.activateMenuItem();
						return;
					case 1:
						// With no chapter cleared yet, the chapter menu is skipped and chapter 0
						// starts directly.
						if (saveData[progressIndex] == 0)
						{
							levelIndex = 0;
							saveData[flagIndex] = 0;
							setState(31);
						}
						else
						{
							setState(21);
						}
						return;
					default:
						super.activateMenuItem();
						return;
				}
			case 12:
				messages = new String[1];
				switch (selectedIndex)
				{
					case 0:
						messages[0] = "\u4e3a\u4e86\u5e94\u5bf9\u4e16\u754c\u5404\u56fd\u4e0d\u65ad\u53d1\u751f\u7684\u5404\u79cd\u7a81\u53d1\u4e8b\u4ef6\uff0c\u4e00\u6279\u6765\u81ea\u4e0d\u540c\u56fd\u5bb6\u7684\u7279\u79cd\u5175\u88ab\u53ec\u96c6\u5230\u4e00\u8d77\uff0c\u53bb\u6267\u884c\u4ee3\u53f7\u4e3a\u201c\u730e\u8725\u884c\u52a8\u201d\u7684\u8425\u6551\u4efb\u52a1\u3002";
						break;
					case 1:
						messages[0] = "\u6218\u6597\u4e2d\uff0c\u654c\u6211\u53cc\u65b9\u6839\u636e\u65f6\u95f4\u987a\u5e8f\u4f9d\u6b21\u884c\u52a8\uff0c\u6bcf\u9879\u884c\u52a8\u9700\u8981\u6d88\u8017\u4e00\u5b9a\u7684\u6267\u884c\u65f6\u95f4\u3002//\u5730\u56fe\u4e2d\u7eff\u8272\u533a\u57df\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u533a\u57df\u4e3a\u653b\u51fb\u8303\u56f4\uff0c\u84dd\u8272\u533a\u57df\u4e3a\u6cbb\u7597\u8303\u56f4\u3002//\u6e38\u620f\u4e2d\u7684\u6b66\u5668\u5305\u62ec\u624b\u67aa\u3001\u51b2\u950b\u67aa\u3001\u72d9\u51fb\u67aa\u548c\u624b\u96f7\uff0c\u4e0d\u540c\u6b66\u5668\u7684\u653b\u51fb\u529b\u548c\u7cbe\u786e\u5ea6\u6709\u6240\u4e0d\u540c\uff0c\u6bcf\u540d\u961f\u5458\u638c\u63e1\u5404\u79cd\u6b66\u5668\u7684\u719f\u7ec3\u5ea6\u4e5f\u6709\u6240\u4e0d\u540c\u3002";
						break;
					case 2:
						messages[0] = "\u83dc\u5355\u64cd\u4f5c\uff1a/\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u5149\u6807/\u5de6\u8f6f\u952e\uff1a\u9009\u62e9\u83dc\u5355\u9009\u9879/\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u4e0a\u7ea7\u83dc\u5355//\u6e38\u620f\u64cd\u4f5c\uff1a/\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u5149\u6807/5\u952e\uff1a\u9009\u62e9\u76ee\u6807/\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u83dc\u5355/\u53f3\u8f6f\u952e\uff1a\u67e5\u770b\u6211\u65b9\u961f\u5458\u4fe1\u606f";
						break;
					case 3:
						messages[0] = "\u793a\u4f8b\u5de5\u4f5c\u5ba4//\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000/\u5ba2\u670d\u4fe1\u7bb1\uff1aservice@studio.example";
						break;
					default:
						break;
				}

				// Each help page is one message shown in state 20, and both leaving that state and
				// backing out of it return to the help menu 12.
				nextState = 12;
				backState = 12;
				setState(20);
				return;
			case 21:
				levelIndex = selectedIndex;
				// Clearing the flag makes loadLevel place units from the chapter's spawn table and
				// not from a saved snapshot.
				saveData[flagIndex] = 0;
				setState(31);
				return;
			default:
				break;
		}

		super.activateMenuItem();
	}

	public final void clearPanel(Graphics graphics)
	{
		// Draws the backdrop, then two bevel corner brackets at top left and bottom right.
		graphics.drawImage(mapBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);

		drawBevelLine(graphics, 0, 6, width * 3 / 4, 6, 0x119955,
			0x116655);
		drawBevelLine(graphics, 6, 0, 6, height * 3 / 4, 0x119955,
			0x116655);
		drawBevelLine(graphics, 13, 12, width / 3, 12, 0x119955,
			0x116655);
		drawBevelLine(graphics, 12, 13, 12, height / 3, 0x119955,
			0x116655);
		drawBevelLine(graphics, width / 4, height - 6, width, height - 6,
			0x119955, 0x116655);
		drawBevelLine(graphics, width - 6, height / 4, width - 6, height,
			0x119955, 0x116655);
		drawBevelLine(graphics, width * 2 / 3, height - 12, width - 13,
			height - 12, 0x119955, 0x116655);
		drawBevelLine(graphics, width - 12, height * 2 / 3, width - 12,
			height - 13, 0x119955, 0x116655);
	}

	public final void paintMenuItem(Graphics graphics, int index, int x, int y)
	{
		// Draws six 16-pixel tile pairs starting at (width - 104) / 2. After the loop itemX is
		// that start + 96, so the highlight lands 10 pixels in: at width 176, x = 46.
		int itemX = (width - 104) / 2;

		for (int slot = 0; slot < 6; slot++)
		{
			drawTileGroup(graphics, 4, 0, 0, itemX, y);
			// With rows taller than 19 pixels, the lower tile moves down by the extra height and
			// left by half of it.
			drawTileGroup(graphics, 4, 1, 0, itemX - (rowHeight - 19) / 2,
				y + (rowHeight - 19));
			itemX += 16;
		}

		if (index == selectedIndex)
		{
			highlightX = itemX - 86;
			highlightY = y + rowHeight / 2 + 2;
		}

		int textX = (width - font.stringWidth(itemLabels[index])) / 2;
		int textY = y + (rowHeight - 3 - fontHeight) / 2;
		graphics.setColor(0x3300);
		graphics.drawString(itemLabels[index], textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	public final void enterScrollText()
	{
		super.enterScrollText();
		// clearPage draws corner tiles from group 5, so that group is loaded for scroll-text
		// screens.
		unmarkAllImages();
		markTilesUsed(5);
		loadVisibleImages();
	}

	public final void resetScrollBox()
	{
		boxX = 20;
		boxY = 20;
		boxWidth = width - 40;
		boxHeight = height - 40;
		boxColor = 0xccffcc;
	}

	public final void clearPage(Graphics graphics)
	{
		graphics.setColor(0x3333);
		graphics.fillRect(0, 0, width, height);
		// The frame extends 12 pixels past the text box on every side, and two-tone bevel brackets
		// mark opposite corners.
		int x = boxX - 12;
		int y = boxY - 12;
		int w = boxWidth + 24;
		int h = boxHeight + 24;
		graphics.setColor(0x224422);
		graphics.fillRect(x, y, w, h);

		drawBevelLine(graphics, x + 1, y + 1, x + w * 2 / 3, y + 1,
			0x229933, 0x336655);
		drawBevelLine(graphics, x + 1, y + 1, x + 1, y + h * 2 / 3,
			0x229933, 0x336655);
		drawBevelLine(graphics, x + w / 3, y + h - 2, x + w - 2, y + h - 2,
			0x229933, 0x336655);
		drawBevelLine(graphics, x + w - 2, y + h / 3, x + w - 2, y + h - 2,
			0x229933, 0x336655);
		drawBevelLine(graphics, x + 1, y + 1, x + w / 3, y + 1,
			0x99cc99, 0x336655);
		drawBevelLine(graphics, x + 1, y + 1, x + 1, y + h / 3,
			0x99cc99, 0x336655);
		drawBevelLine(graphics, x + w * 2 / 3, y + h - 2, x + w - 2, y + h - 2,
			0x99cc99, 0x336655);
		drawBevelLine(graphics, x + w - 2, y + h * 2 / 3, x + w - 2, y + h - 2,
			0x99cc99, 0x336655);
		drawTileGroup(graphics, 5, 0, 0, x, y);
		drawTileGroup(graphics, 5, 1, 0, x + w, y + h);
	}

	private void enterBriefing()
	{
		// A negative level index comes from finishLevel when a type-0 unit is killed on an enemy
		// turn, and gives one message with portrait 7.
		if (levelIndex < 0)
		{
			messages = new String[1];
			messages[0] = "\u4efb\u52a1\u5931\u8d25\uff0c\u6211\u4eec\u5fc5\u987b\u4fdd\u8bc1\u5168\u4f53\u961f\u5458\u7684\u5b89\u5168\uff0c\u540c\u65f6\u6d88\u706d\u6240\u6709\u6050\u6016\u5206\u5b50\u3002";
			portraitIds = new short[1][1];
			portraitIds[0][0] = 7;
		}
		else
		{
			messages = readStringList(levelIndex);
			// Each chapter uses two matrices: 2n + 3 for portraits and 2n + 4 for spawns. Chapter
			// 0 uses 3 and 4, and matrices 0 to 2 are the shared tables.
			portraitIds = readMatrix(levelIndex * 2 + 3);
		}

		messageIndex = 0;

		if (portraitIds[messageIndex][0] == -1)
		{
			dialogY = height;
		}
		else
		{
			dialogY = height - 26;
		}

		// The text runs from y 18 to 30 pixels above dialogY, inside the frame drawn by
		// paintBriefing.
		setScrollText(messages[messageIndex], 8, 18, width - 16, dialogY - 30,
			0xffffff);
		unmarkAllImages();
		markTilesUsed(29);
		markTilesUsed(30);
		loadVisibleImages();
		setSoftKeys(0, 1);
	}

	private void handleBriefingKey()
	{
		switch (pressedKey)
		{
			// Keys 1 and 7 step to the next message and recompute the portrait strip for it. After
			// the last message the flag is cleared and saved, so an unfinished saved battle can no
			// longer be resumed.
			case 1:
			case 7:
				messageIndex++;

				if (messageIndex < messages.length)
				{
					if (portraitIds[messageIndex][0] == -1)
					{
						dialogY = height;
					}
					else
					{
						dialogY = height - 26;
					}

					setScrollText(messages[messageIndex], 8, 18, width - 16,
						dialogY - 30, 0xffffff);
				}
				else
				{
					saveData[flagIndex] = 0;
					writeSave();

					// A failed mission (-1) and the end after the last chapter (8) return to the
					// main menu, and any other level starts its battle through state 60.
					if (levelIndex >= 0 && levelIndex != 8)
					{
						setState(60);
					}
					else
					{
						setState(11);
					}
				}
				break;
			// Key 2 skips the remaining messages with the same ending as reading them all.
			case 2:
				saveData[flagIndex] = 0;
				writeSave();

				if (levelIndex >= 0 && levelIndex != 8)
				{
					setState(60);
				}
				else
				{
					setState(11);
				}
				break;
			case 3:
				scrollUp();
				break;
			case 4:
				scrollDown();
				break;
			default:
				break;
		}

		dirty = true;
	}

	private void paintBriefing(Graphics graphics)
	{
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, width, height);
		drawTileGroup(graphics, 30, 0, 0, 0, 0);

		// Frame tiles repeat every 32 pixels along the top and bottom edges and down both sides,
		// and the corners are drawn last.
		for (int x = 32; x < width - 32; x += 32)
		{
			drawTileGroup(graphics, 30, 1, 0, x, 0);
			drawTileGroup(graphics, 30, 6, 0, x, dialogY);
		}

		drawTileGroup(graphics, 30, 2, 0, width, 0);

		for (int y = 32; y < dialogY - 32; y += 32)
		{
			drawTileGroup(graphics, 30, 3, 0, 0, y);
			drawTileGroup(graphics, 30, 4, 0, width, y);
		}

		drawTileGroup(graphics, 30, 5, 0, 0, dialogY);
		drawTileGroup(graphics, 30, 7, 0, width, dialogY);

		// Draws the portrait strip: a 42 by 26 box centred at the bottom, with edge caps and the
		// portrait from group 29.
		if (portraitIds[messageIndex][0] > -1)
		{
			graphics.setColor(0xaaaaaa);
			graphics.drawRect((width - 42) / 2, height - 26, 41, 25);
			drawTileGroup(graphics, 30, 8, 0, 0, height - 26);
			drawTileGroup(graphics, 30, 8, 0, width - 7, height - 26);
			drawTileGroup(graphics, 29, portraitIds[messageIndex][0], 0,
				width / 2, height - 25);
		}

		paintTextLines(graphics);
	}

	/**
	 * Builds the battle board: camera bounds come from 24-pixel tiles, and the battle tile groups
	 * (6, 15 to 23, 24 to 28 and 31) are loaded. The backdrop is dropped to free its image.
	 */
	public final void enterIdle()
	{
		loadLevel();

		int cameraWidth = 24 * mapCols;
		int cameraHeight = 24 * mapRows;
		setCamera(0, 0, width, height, cameraWidth, cameraHeight);
		mapBackdrop = null;
		unmarkAllImages();
		markTilesUsed(6);

		for (int i = 0; i < 9; i++)
		{
			markTilesUsed(15 + i);
		}

		markTilesUsed(24);
		markTilesUsed(25);
		markTilesUsed(26);
		markTilesUsed(27);
		markTilesUsed(28);
		markTilesUsed(31);
		loadVisibleImages();
	}

	public final void tickIdle()
	{
		super.tickIdle();

		// State 60 leads into the battle loop at 71, and any other idle state, such as 99 after a
		// save, goes back to the main menu.
		if (state == 60)
		{
			setState(71);
			return;
		}

		setState(11);
	}

	private void loadLevel()
	{
		// The generator is seeded from the level index before any spawn initiative is drawn.
		seedRandom(levelIndex);

		if (terrainTable == null)
		{
			terrainTable = readMatrix(0);
		}

		if (unitTypeTable == null)
		{
			unitTypeTable = readMatrix(1);
		}

		if (weaponTable == null)
		{
			weaponTable = readMatrix(2);
		}

		terrainTiles = readLayout(levelIndex);
		mapCols = terrainTiles.length;
		// The layout is column-major, so its outer length is the column count.
		mapRows = terrainTiles[0].length;
		pathInfo = new short[mapCols][mapRows][4];
		short[][] spawns = null;

		// With the flag set, unitStats already holds the snapshot from readSaveState and only
		// unitGrid is rebuilt from it.
		if (saveData[flagIndex] == 0)
		{
			spawns = readMatrix(levelIndex * 2 + 4);
			unitStats = new byte[spawns.length][7];
		}

		unitGrid = new byte[mapCols][mapRows];

		for (int col = 0; col < mapCols; col++)
		{
			for (int row = 0; row < mapRows; row++)
			{
				unitGrid[col][row] = -1;
			}
		}

		for (byte unitIdx = 0; unitIdx < unitStats.length; unitIdx++)
		{
			if (saveData[flagIndex] == 0)
			{
				short unitCol = spawns[unitIdx][0];
				short unitRow = spawns[unitIdx][1];
				short unitType = spawns[unitIdx][2];
				unitStats[unitIdx][0] = (byte) unitCol;
				unitStats[unitIdx][1] = (byte) unitRow;
				unitStats[unitIdx][4] = 100;

				// Units spawning in the left half face right (1), and those in the right half face
				// left.
				if (unitCol < mapCols / 2)
				{
					unitStats[unitIdx][3] = 1;
				}
				else
				{
					unitStats[unitIdx][3] = 0;
				}

				// Starting initiative is random, so turn order differs between units of the same
				// speed.
				unitStats[unitIdx][5] = (byte) randomInt(100);

				if (unitType < 10)
				{
					unitStats[unitIdx][2] = (byte) unitType;
					short bestDamage = 0;

					// Picks the weapon with the highest proficiency; ties keep the lower index. If
					// no entry is above 0, [6] keeps the array default 0.
					for (short weaponSlot = 3; weaponSlot <= 6; weaponSlot++)
					{
						if (unitTypeTable[unitType][weaponSlot] > bestDamage)
						{
							bestDamage = unitTypeTable[unitType][weaponSlot];
							unitStats[unitIdx][6] = (byte) (weaponSlot - 3);
						}
					}
				}
				else
				{
					// Two-digit entries hold the type in the tens and the weapon in the units
					unitStats[unitIdx][2] = (byte) (unitType / 10);
					unitStats[unitIdx][6] = (byte) (unitType % 10);
				}
			}

			// Only living units go into unitGrid, so dead units from a saved snapshot stay off the
			// board.
			if (unitStats[unitIdx][4] > 0)
			{
				unitGrid[unitStats[unitIdx][0]][unitStats[unitIdx][1]] =
					unitIdx;
			}
		}
	}

	private void paintMap(Graphics graphics)
	{
		clipToCamera(graphics);

		for (int col = 0; col < mapCols; col++)
		{
			for (int row = 0; row < mapRows; row++)
			{
				int x = 24 * col + cameraX;
				int y = 24 * row + cameraY;

				// Skips tiles wholly off screen; a 24-pixel tile at x = -24 ends just at the left
				// edge.
				if (x <= -24 || y <= -24 || x > width || y > height)
				{
					continue;
				}

				drawTileGroup(graphics, terrainTiles[col][row][0],
					terrainTiles[col][row][1], 0, x, y);

				if (state == 71)
				{
					// Colours reachable tiles with overlay 25: empty, opponent and friendly tiles
					// each get their own tile index.
					if (pathInfo[col][row][0] >= 0)
					{
						if (unitGrid[col][row] < 0)
						{
							drawTileGroup(graphics, 25, 0, 0, x, y);
						}
						else if (isOpponent(unitGrid[col][row]))
						{
							drawTileGroup(graphics, 25, 1, 0, x, y);
						}
						else
						{
							drawTileGroup(graphics, 25, 2, 0, x, y);
						}
					}

					byte hoverUnit;

					// While the cursor is on a type-7-or-above unit other than the mover, outlines
					// every tile it could hit. With weapon range 2, tiles 1 to 3 steps from the
					// cursor get a red box.
					if ((hoverUnit = unitGrid[cursorCol][cursorRow]) >= 0
						&& unitStats[hoverUnit][2] >= 7
						&& hoverUnit != selectedUnit)
					{
						int inRange = 0;

						if (Math.abs(weaponTable[unitStats[hoverUnit][6]][3]
							- (Math.abs(cursorCol - col)
							+ Math.abs(cursorRow - row))) <= 1)
						{
							inRange = 1;
						}

						if (inRange != 0)
						{
							graphics.setColor(0xff0000);
							graphics.drawRect(x, y, 23, 23);
						}
					}
				}

				byte unitHere;

				if ((unitHere = unitGrid[col][row]) >= 0)
				{
					int sprite;

					if (unitStats[unitHere][2] < 7)
					{
						sprite = 15;
					}
					else
					{
						sprite = 22;
					}

					byte weaponId = unitStats[unitHere][6];
					int frame = 0;

					// Only the unit whose turn it is animates, switching between frames 0 and 1
					// every 6 ticks.
					if (unitHere == selectedUnit)
					{
						frame = frameCount % 12 / 6;
					}

					// Units are drawn at the middle of the tile's bottom edge, (x + 12, y + 24),
					// and paintMove and paintAttack use the same offset.
					x += 12;
					y += 24;
					drawTileGroup(graphics, sprite, weaponId, frame, x, y);
				}
			}
		}

		if (state == 71 || state == 74)
		{
			int x = 24 * cursorCol + cameraX;
			int y = 24 * cursorRow + cameraY;

			// Cursor style: index 0 for the mover's own tile (100) and for unreachable tiles.
			// Animated 1, 2 and 3 mark an empty reachable tile, an opponent and a friendly unit.
			if (pathInfo[cursorCol][cursorRow][0] >= 0 && state == 71)
			{
				if (pathInfo[cursorCol][cursorRow][0] == 100)
				{
					drawTileGroup(graphics, 26, 0, 0, x, y);
					return;
				}

				if (unitGrid[cursorCol][cursorRow] < 0)
				{
					drawTileGroup(graphics, 26, 1, frameCount, x, y);
					return;
				}

				if (isOpponent(unitGrid[cursorCol][cursorRow]))
				{
					drawTileGroup(graphics, 26, 2, frameCount, x, y);
					return;
				}

				drawTileGroup(graphics, 26, 3, frameCount, x, y);
				return;
			}

			drawTileGroup(graphics, 26, 0, 0, x, y);
		}
	}

	private void beginTurn()
	{
		byte bestInitiative = 0;

		// Advance every living unit's initiative until one reaches 100
		while (bestInitiative < 100)
		{
			for (int i = 0; i < unitStats.length; i++)
			{
				// Strict comparison means the lowest index wins ties, and bestInitiative is not
				// reset between passes, since values only grow.
				if (unitStats[i][4] > 0 && unitStats[i][5] > bestInitiative)
				{
					bestInitiative = unitStats[i][5];
					selectedUnit = i;
				}
			}

			if (bestInitiative < 100)
			{
				for (int i = 0; i < unitStats.length; i++)
				{
					if (unitStats[i][4] > 0)
					{
						byte unitType = unitStats[i][2];
						// Example: initiatives 90 and 85 with speeds 8 and 10 become 98 and 95,
						// then 106 and 105, so the first unit acts.
						unitStats[i][5] += unitTypeTable[unitType][0];
					}
				}
			}
		}

		if (unitStats[selectedUnit][2] < 7)
		{
			// enemyTurn is true exactly when the selected unit's type is 7 or more. Those turns
			// pick their own target in tickEnemyTurn and skip the weapon menu.
			enemyTurn = false;
		}
		else
		{
			enemyTurn = true;
		}

		originCol = unitStats[selectedUnit][0];
		originRow = unitStats[selectedUnit][1];
		cursorCol = originCol;
		cursorRow = originRow;
		// The cursor and camera start on the acting unit, and markReach fills pathInfo for every
		// later handler in this turn.
		centerCamera(24 * cursorCol + 12, 24 * cursorRow + 12);
		markReach();
		setSoftKeys(2, 3);
	}

	private void handleBattleKey()
	{
		// A held direction key repeats its move every update.
		if (heldKey >= 3 && heldKey <= 6)
		{
			pressedKey = heldKey;
		}

		switch (pressedKey)
		{
			case 1:
				// Key 1 saves a snapshot of the battle and leaves through state 99, which tickIdle
				// turns into the main menu.
				writeState();
				setState(99);
				return;
			case 2:
				// Key 2 opens the sheet only for a type below 7; showUnitInfo indexes memberNames
				// by that type.
				if (unitGrid[cursorCol][cursorRow] >= 0
					&& unitStats[unitGrid[cursorCol][cursorRow]][2] < 7)
				{
					infoType = unitStats[unitGrid[cursorCol][cursorRow]][2];
					setState(77);
				}
				return;
			case 3:
				if (cursorRow > 0)
				{
					cursorRow--;
				}
				break;
			case 4:
				if (cursorRow < mapRows - 1)
				{
					cursorRow++;
				}
				break;
			case 5:
				if (cursorCol > 0)
				{
					cursorCol--;
				}
				break;
			case 6:
				if (cursorCol < mapCols - 1)
				{
					cursorCol++;
				}
				break;
			case 7:
				// Only tiles markReach gave a value of 0 or more can be chosen. Pressing on the
				// mover's own tile finds the mover in unitGrid, and since it is not an opponent
				// this leads to the heal state 76.
				if (pathInfo[cursorCol][cursorRow][0] >= 0)
				{
					targetCol = cursorCol;
					targetRow = cursorRow;

					// Facing changes only when the target column differs, so a straight vertical
					// move keeps the old facing.
					if (targetCol < originCol)
					{
						unitStats[selectedUnit][3] = 0;
					}

					if (targetCol > originCol)
					{
						unitStats[selectedUnit][3] = 1;
					}

					if (unitGrid[targetCol][targetRow] < 0)
					{
						setState(72);
						return;
					}

					targetUnit = unitGrid[targetCol][targetRow];

					if (isOpponent(targetUnit))
					{
						setState(73);
					}
					else
					{
						setState(76);
					}

					return;
				}
				break;
			default:
				break;
		}

		centerCamera(24 * cursorCol + 12, 24 * cursorRow + 12);

		if (unitGrid[cursorCol][cursorRow] >= 0
			&& unitStats[unitGrid[cursorCol][cursorRow]][2] < 7)
		{
			setSoftKeys(2, 3);
		}
		else
		{
			setSoftKeys(2, -1);
		}

		dirty = true;
	}

	private void tickEnemyTurn()
	{
		// Waits 4 frames on the enemy's turn so the player sees the board before the move. It then
		// takes the same move, attack or heal branches as key 7 in handleBattleKey.
		if (enemyTurn && frameCount >= 4)
		{
			chooseTarget();
			cursorCol = targetCol;
			cursorRow = targetRow;
			centerCamera(24 * cursorCol + 12, 24 * cursorRow + 12);

			if (targetCol < originCol)
			{
				unitStats[selectedUnit][3] = 0;
			}

			if (targetCol > originCol)
			{
				unitStats[selectedUnit][3] = 1;
			}

			if (unitGrid[targetCol][targetRow] < 0)
			{
				setState(72);
			}
			else
			{
				targetUnit = unitGrid[targetCol][targetRow];

				if (isOpponent(targetUnit))
				{
					setState(73);
				}
				else
				{
					setState(76);
				}
			}
		}

		dirty = true;
	}

	private void paintBattle(Graphics graphics)
	{
		paintMap(graphics);
		int panelX = -6;
		int panelY = height - 42;

		// The panels sit on the side away from the cursor. A cursor in the left half puts the
		// terrain panel at width - 50; otherwise it sits at -11.
		if (cursorCol < mapCols / 2)
		{
			panelX = width - 55;
		}

		if (cursorCol < mapCols / 2)
		{
			panelX += 5;
		}
		else
		{
			panelX -= 5;
		}

		panelY += 9;
		int terrainIndex = terrainTiles[cursorCol][cursorRow][0] - 6;
		drawTileGroup(graphics, 24, terrainTable[terrainIndex][1] / 10, 0,
			panelX, panelY);
		drawTileGroup(graphics, 24, terrainIndex + 5, 0, panelX + 12,
			panelY + 12);

		if (unitGrid[cursorCol][cursorRow] >= 0)
		{
			int barX = 0;

			if (cursorCol < mapCols / 2)
			{
				barX = width - 70;
			}

			drawTileGroup(graphics, 24, 4, 0, barX, -12);
			byte unit = unitGrid[cursorCol][cursorRow];
			byte hp = unitStats[unit][4];
			byte morale = unitStats[unit][5];

			// Initiative can pass 100 before a turn, so both values are clamped to fit the
			// 25-pixel bars.
			if (hp > 100)
			{
				hp = 100;
			}

			if (morale > 100)
			{
				morale = 100;
			}

			graphics.setColor(0);
			// Black covers the missing part from the right end of each bar: hp 60 covers (40 * 25)
			// / 100 = 10 pixels.
			int hpWidth = (100 - hp) * 25 / 100;
			graphics.fillRect(barX + 46 - hpWidth, 4, hpWidth, 5);
			int moraleWidth = (100 - morale) * 25 / 100;
			graphics.fillRect(barX + 46 - moraleWidth, 17, moraleWidth, 5);
			drawNumber(graphics, 27, hp, barX + 67, 10, 5);
			drawNumber(graphics, 27, morale, barX + 67, 23, 5);
		}
	}

	/**
	 * Marks the tiles the selected unit can reach (depth-first walk over the
	 * terrain costs) and the units it can attack or heal from its position.
	 */
	private void markReach()
	{
		// Clears all four fields to -1, so every tile starts out unreachable and without a
		// predecessor.
		if (pathInfo == null)
		{
			pathInfo = new short[mapCols][mapRows][4];
		}

		for (int col = 0; col < mapCols; col++)
		{
			for (int row = 0; row < mapRows; row++)
			{
				pathInfo[col][row][0] = -1;
				pathInfo[col][row][1] = -1;
				pathInfo[col][row][2] = -1;
				pathInfo[col][row][3] = -1;
			}
		}

		int unit = selectedUnit;
		int col = unitStats[unit][0];
		int row = unitStats[unit][1];
		byte unitType = unitStats[unit][2];
		// The walk starts with 70 points and direction 0. The origin has no predecessor, so the
		// walk ends when the origin's own four directions are used up.
		pathInfo[col][row][0] = 70;
		pathInfo[col][row][1] = -1;
		pathInfo[col][row][2] = -1;
		pathInfo[col][row][3] = 0;

		while (true)
		{
			// Backtracks along the stored predecessor and moves that tile on to its next
			// direction. This keeps the depth-first walk on the grid without a separate stack.
			if (pathInfo[col][row][3] == 4)
			{
				if (pathInfo[col][row][1] != -1 && pathInfo[col][row][2] != -1)
				{
					short prevCol = pathInfo[col][row][1];
					short prevRow = pathInfo[col][row][2];
					col = prevCol;
					row = prevRow;
					pathInfo[col][row][3]++;
					continue;
				}

				byte unitCol = unitStats[unit][0];
				byte unitRow = unitStats[unit][1];
				// The unit's own tile is set to 100. The painters and chooseTarget treat 100
				// as "stay here", separate from the other remaining-points values.
				pathInfo[unitCol][unitRow][0] = 100;

				for (int weaponSlot = 3; weaponSlot <= 6; weaponSlot++)
				{
					if ((unitType < 7
						? (unitTypeTable[unitType][weaponSlot] >= 0)
						: (weaponSlot - 3 == unitStats[unit][6]))
						&& unitTypeTable[unitType][weaponSlot] > 0)
					{
						short range = weaponTable[weaponSlot - 3][3];

						for (int c = unitCol - range - 1;
							c <= unitCol + range + 1; c++)
						{
							for (int r = unitRow - range - 1;
								r <= unitRow + range + 1; r++)
							{
								if (isOnMap(c, r) && unitGrid[c][r] >= 0)
								{
									int dist = Math.abs(c - unitCol)
										+ Math.abs(r - unitRow);

									if (isOpponent(unitGrid[c][r]))
									{
										// A weapon reaches a target whose Manhattan distance is
										// within 1 of its range. With range 3, distances 2, 3 and
										// 4 hit. For target tiles, [0] is overwritten with that
										// distance, which listWeapons later matches against
										// the weapons.
										if (Math.abs(dist - range) <= 1)
										{
											pathInfo[c][r][0] = (short) dist;
										}
									}
									else if (unitStats[unit][2] == 2
										&& dist == 1)
									{
										pathInfo[c][r][0] = 1;
									}
								}
							}
						}
					}
				}

				return;
			}

			short dir = pathInfo[col][row][3];
			int nextCol = col + directionOffsets[dir][0];
			int nextRow = row + directionOffsets[dir][1];

			// Only empty tiles can be entered, so units block paths and the mover's occupied
			// origin is never re-entered.
			if (isOnMap(nextCol, nextRow)
				&& unitGrid[nextCol][nextRow] == -1)
			{
				int terrainIndex = terrainTiles[nextCol][nextRow][0] - 6;
				int cost = terrainTable[terrainIndex][0];

				// Type 6 pays half on terrain index 1: a cost of 20 becomes 10.
				if (unitType == 6 && terrainIndex == 1)
				{
					cost /= 2;
				}

				// A tile is re-entered only with strictly more points left. With cost 20, points
				// go 70, 50, 30, 10, and the next step (-10) fails the test against -1. A tile
				// reached with exactly 0 points left still counts as reachable.
				if (pathInfo[col][row][0] - cost > pathInfo[nextCol][nextRow][0])
				{
					pathInfo[nextCol][nextRow][0] = (short) (pathInfo[col][row][0]
						- cost);
					pathInfo[nextCol][nextRow][1] = (short) col;
					pathInfo[nextCol][nextRow][2] = (short) row;
					pathInfo[nextCol][nextRow][3] = 0;
					col = nextCol;
					row = nextRow;
					continue;
				}
			}

			pathInfo[col][row][3]++;
		}
	}

	private boolean isOnMap(int col, int row)
	{
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sides are split by type / 7: types 0 to 6 form one side and 7 to 13 the other. The test is
	 * made against the unit whose turn it is, and an empty tile (-1) is never an opponent.
	 */
	private boolean isOpponent(int unit)
	{
		if (unit < 0)
		{
			return false;
		}

		if (unitStats[selectedUnit][2] / 7 != unitStats[unit][2] / 7)
		{
			return true;
		}

		return false;
	}

	private void chooseTarget()
	{
		// Scores every tile with more than 0 points, so tiles reached with 0 left are skipped. An
		// occupied marked tile scores 6000 plus (6000 - hp), which puts the weakest target first:
		// hp 40 gives 11960.
		int bestScore = 0;

		for (int col = 0; col < mapCols; col++)
		{
			for (int row = 0; row < mapRows; row++)
			{
				if (pathInfo[col][row][0] > 0)
				{
					int score;
					if (unitGrid[col][row] >= 0
						&& pathInfo[col][row][0] != 100)
					{
						score = 6000 + (6000 - unitStats[unitGrid[col][row]][4]);
					}
					else
					{
						// Movement tiles, and the mover's own tile (100), score 6000 + terrain [1]
						// + remaining / 5, adjusted by ten times the average distance to each
						// entry of type below 7. Example: remaining 50, terrain 10, distances
						// summing 12 over 2 units gives 6000 + 10 + 10 - 60 = 5960.
						int base = 6000 + terrainTable[terrainTiles[col][row][0]
							- 6][1] + pathInfo[col][row][0] / 5;
						int distanceSum = 0;
						int count = 0;

						for (int u = 0; u < unitStats.length; u++)
						{
							if (unitStats[u][2] < 7)
							{
								distanceSum += Math.abs(col - unitStats[u][0]) + Math.abs(row - unitStats[u][1]);
								count++;
							}
						}

						// Below 20 hp the distance term is added, so the unit moves away;
						// otherwise it is subtracted, so the unit closes in.
						if (unitStats[selectedUnit][4] < 20)
						{
							score = base + distanceSum * 10 / count;
						}
						else
						{
							score = base - distanceSum * 10 / count;
						}
					}

					if (score > bestScore)
					{
						bestScore = score;
						targetCol = col;
						targetRow = row;
					}
				}
			}
		}
	}

	private void beginMove()
	{
		// The mover leaves unitGrid for the animation. tickMove writes it back at the target.
		unitGrid[originCol][originRow] = -1;

		if (pathSteps == null)
		{
			pathSteps = new int[20][2];
		}

		pathLength = 0;
		int stepCol = targetCol;
		int stepRow = targetRow;

		// Follows predecessor links from the target back to the origin. The origin is stored at
		// index pathLength, and paintMove walks down from there.
		while (stepCol != originCol || stepRow != originRow)
		{
			pathSteps[pathLength][0] = stepCol;
			pathSteps[pathLength][1] = stepRow;
			pathLength++;
			short nextCol = pathInfo[stepCol][stepRow][1];
			short nextRow = pathInfo[stepCol][stepRow][2];
			stepCol = nextCol;
			stepRow = nextRow;
		}

		pathSteps[pathLength][0] = stepCol;
		pathSteps[pathLength][1] = stepRow;
		frameCount = 0;
		setSoftKeys(-1, -1);
	}

	private void tickMove()
	{
		if (frameCount >= 4)
		{
			frameCount = 0;
			// Each step lasts 4 frames. With the origin two steps away (pathLength 2), the unit is
			// placed on frame 8.
			pathLength--;
		}

		if (pathLength < 1)
		{
			unitGrid[targetCol][targetRow] = (byte) selectedUnit;
			unitStats[selectedUnit][0] = (byte) targetCol;
			unitStats[selectedUnit][1] = (byte) targetRow;
			// Points left after the move become the new initiative: a move from 70 that costs 20
			// leaves 50, so a short move brings the next turn sooner.
			unitStats[selectedUnit][5] = (byte) pathInfo[targetCol][targetRow][0];
			setState(71);
		}

		dirty = true;
	}

	private void paintMove(Graphics graphics)
	{
		paintMap(graphics);
		int stepCol = pathSteps[pathLength][0];
		int stepRow = pathSteps[pathLength][1];
		// Interpolates from step pathLength toward pathLength - 1 by a quarter tile per frame, 6
		// pixels per frame on 24-pixel tiles.
		int x = 24 * stepCol
			+ 24 * (pathSteps[pathLength - 1][0] - stepCol) / 4 * frameCount
			+ 12 + cameraX;
		int y = 24 * stepRow
			+ 24 * (pathSteps[pathLength - 1][1] - stepRow) / 4 * frameCount
			+ 24 + cameraY;
		int sprite;

		if (unitStats[selectedUnit][2] < 7)
		{
			sprite = 15;
		}
		else
		{
			sprite = 22;
		}

		drawTileGroup(graphics, sprite, unitStats[selectedUnit][6], 0, x, y);
	}

	private void listWeapons()
	{
		// An enemy keeps its current weapon and goes straight to the attack; markReach only marked
		// targets for that weapon.
		if (enemyTurn)
		{
			setState(74);
			return;
		}

		if (weaponOptions == null)
		{
			weaponOptions = new short[2];
		}

		optionCount = 0;
		optionIndex = 0;

		// Offer every weapon the unit can use at the target's distance
		for (short weapon = 0; weapon < weaponTable.length; weapon++)
		{
			byte unitType = unitStats[selectedUnit][2];

			// pathInfo[target][0] holds the target's distance here (written by markReach), and a
			// weapon qualifies when its range is within 1 of it.
			if (unitTypeTable[unitType][3 + weapon] != 0
				&& Math.abs(weaponTable[weapon][3]
				- pathInfo[targetCol][targetRow][0]) <= 1)
			{
				weaponOptions[optionCount] = weapon;
				optionCount++;
			}
		}

		setSoftKeys(0, 1);
	}

	private void handleWeaponInput()
	{
		switch (pressedKey)
		{
			case 2:
				setState(71);
				break;
			case 3:
				// Up only works from the second entry, since the menu shows at most two options.
				if (optionIndex == 1)
				{
					optionIndex--;
					return;
				}
				break;
			case 4:
				if (optionIndex < optionCount - 1)
				{
					optionIndex++;
					return;
				}
				break;
			case 7:
				// The choice is stored in the unit's weapon field, so it becomes the unit's weapon
				// for later turns and for its sprite.
				unitStats[selectedUnit][6] = (byte) weaponOptions[optionIndex];
				setState(74);
				return;
			default:
				break;
		}
	}

	private void tickWeaponMenu()
	{
		dirty = true;
	}

	private void paintWeaponMenu(Graphics graphics)
	{
		paintMap(graphics);
		int x = (width - 36) / 2;
		int y = (height - 24) / 2;

		// Two options are shifted up 12 pixels to keep the 25-pixel-spaced pair centred. The
		// selected entry blinks every 2 frames.
		if (optionCount > 1)
		{
			y -= 12;
		}

		for (int i = 0; i < optionCount; i++)
		{
			drawTileGroup(graphics, 28, weaponOptions[i], 0, x, y);

			if (i == optionIndex && frameCount % 4 < 2)
			{
				graphics.setColor(0xffffff);
				graphics.drawRect(x + 1, y + 1, 33, 21);
			}

			y += 25;
		}
	}

	private void beginAttack()
	{
		attackDamage = computeDamage();
		// The attacker leaves unitGrid during the animation so paintMap does not draw it;
		// paintAttack draws it with the firing frames.
		unitGrid[originCol][originRow] = -1;
		frameCount = 0;
		setSoftKeys(-1, -1);
	}

	private void resolveAttack()
	{
		if (frameCount >= 16)
		{
			// Firing costs initiative equal to weaponTable [0]. The attacker is put back into
			// unitGrid before any damage is applied.
			unitStats[selectedUnit][5] -= weaponTable[unitStats[selectedUnit][6]][0];
			unitGrid[originCol][originRow] = (byte) selectedUnit;
			unitStats[targetUnit][4] -= attackDamage;

			// Grenades splash the four neighbours, never killing them
			if (unitStats[selectedUnit][6] == 3)
			{
				for (int d = 0; d < 4; d++)
				{
					int adjCol = targetCol + directionOffsets[d][0];
					int adjRow = targetRow + directionOffsets[d][1];

					if (isOnMap(adjCol, adjRow)
						&& unitGrid[adjCol][adjRow] >= 0)
					{
						int splash;
						// Splash is half the damage, capped at the neighbour's hp - 1: damage 30
						// on a neighbour with 10 hp takes 9 and leaves 1.
						if ((splash = attackDamage / 2) > unitStats[unitGrid[adjCol][adjRow]][4] - 1)
						{
							splash = unitStats[unitGrid[adjCol][adjRow]][4] - 1;
						}

						unitStats[unitGrid[adjCol][adjRow]][4] -= splash;
					}
				}
			}

			if (unitStats[targetUnit][4] <= 0)
			{
				// A dead unit's hp is clamped to 0 and it leaves the grid. finishLevel blinks it
				// by writing the grid cell back and forth.
				unitStats[targetUnit][4] = 0;
				unitGrid[targetCol][targetRow] = -1;
				setState(75);
			}
			else
			{
				setState(71);
			}
		}

		dirty = true;
	}

	private void paintAttack(Graphics graphics)
	{
		paintMap(graphics);
		int originX = 24 * originCol + cameraX + 12;
		int originY = 24 * originRow + cameraY + 24;
		int sprite;

		if (unitStats[selectedUnit][2] < 7)
		{
			sprite = 15;
		}
		else
		{
			sprite = 22;
		}

		byte weaponId = unitStats[selectedUnit][6];

		// Frames 0 to 7 show firing: a tracer covering a sixth of the line at frames 2 to 4, then
		// impact frames from group 31 (index 1 on enemy turns). From frame 8 the damage numbers
		// are shown.
		if (frameCount < 8)
		{
			drawTileGroup(graphics, sprite, weaponId, frameCount, originX,
				originY);
			int targetX = 24 * targetCol + cameraX + 12;
			int targetY = 24 * targetRow + cameraY + 24;

			if (frameCount >= 2 && frameCount <= 4)
			{
				graphics.setColor(0xffffff);
				int startX = 24 * originCol + cameraX + 12;
				int startY = 24 * originRow + cameraY + 12;
				int endX = 24 * targetCol + cameraX + 12;
				int endY = 24 * targetRow + cameraY + 12;
				int lineX = startX + (frameCount - 2) * (endX - startX) / 3;
				int lineY = startY + (frameCount - 2) * (endY - startY) / 3;
				graphics.drawLine(lineX, lineY, lineX + (endX - startX) / 6,
					lineY + (endY - startY) / 6);
			}

			if (frameCount >= 4)
			{
				if (enemyTurn)
				{
					drawTileGroup(graphics, 31, 1, frameCount - 4, targetX,
						targetY);
				}
				else
				{
					drawTileGroup(graphics, 31, 0, frameCount - 4, targetX,
						targetY);
				}

				if (unitStats[selectedUnit][6] == 3)
				{
					for (int d = 0; d < 4; d++)
					{
						int adjCol = targetCol + directionOffsets[d][0];
						int adjRow = targetRow + directionOffsets[d][1];

						if (isOnMap(adjCol, adjRow)
							&& unitGrid[adjCol][adjRow] >= 0)
						{
							int adjX = 24 * adjCol + cameraX + 12;
							int adjY = 24 * adjRow + cameraY + 24;

							if (enemyTurn)
							{
								drawTileGroup(graphics, 31, 1, frameCount - 4,
									adjX, adjY);
							}
							else
							{
								drawTileGroup(graphics, 31, 0, frameCount - 4,
									adjX, adjY);
							}
						}
					}
				}
			}
		}
		else
		{
			drawTileGroup(graphics, sprite, weaponId, 0, originX, originY);
			int hitX = 24 * targetCol + cameraX;
			int hitY = 24 * targetRow + cameraY;
			drawNumber(graphics, 27, attackDamage, hitX + 17, hitY + 16, 5);

			if (unitStats[selectedUnit][6] == 3)
			{
				for (int d = 0; d < 4; d++)
				{
					int adjCol = targetCol + directionOffsets[d][0];
					int adjRow = targetRow + directionOffsets[d][1];

					if (isOnMap(adjCol, adjRow)
						&& unitGrid[adjCol][adjRow] >= 0)
					{
						int splash;
						// Recomputes the same capped splash as resolveAttack, which runs only at
						// frame 16, so the numbers shown match the hp about to be lost.
						if ((splash = attackDamage / 2) > unitStats[unitGrid[adjCol][adjRow]][4] - 1)
						{
							splash = unitStats[unitGrid[adjCol][adjRow]][4] - 1;
						}

						drawNumber(graphics, 27, splash,
							24 * adjCol + cameraX + 17,
							24 * adjRow + cameraY + 16, 5);
					}
				}
			}
		}
	}

	private int computeDamage()
	{
		byte attackerType = unitStats[selectedUnit][2];
		byte targetType = unitStats[targetUnit][2];
		byte weaponId = unitStats[selectedUnit][6];
		int terrainIndex = terrainTiles[targetCol][targetRow][0] - 6;
		int spread;
		// The spread of the random damage loss is capped at 100. With column 1 values of 50
		// and 10 and a random draw of 12, the damage is 40 * 88 / 100 = 35.
		if ((spread = weaponTable[weaponId][2]
			- unitTypeTable[attackerType][3 + weaponId]
			+ unitTypeTable[targetType][2] + terrainTable[terrainIndex][1]) > 100)
		{
			spread = 100;
		}

		// Target type [1] is subtracted from the weapon's damage before the random reduction is
		// applied.
		return (weaponTable[weaponId][1] - unitTypeTable[targetType][1])
			* (100 - randomInt(spread)) / 100;
	}

	private void resetAnim()
	{
		frameCount = 0;
		setSoftKeys(-1, -1);
	}

	private void finishLevel()
	{
		// Blinks the victim for 21 frames by showing and hiding it every 3 frames, then decides
		// whether the battle goes on.
		if (frameCount >= 21)
		{
			// When the killer is type 7 or above and the victim is type 0, the mission fails.
			// levelIndex -1 makes enterBriefing show the fixed failure text.
			if (enemyTurn)
			{
				if (unitStats[targetUnit][2] == 0)
				{
					levelIndex = -1;
					setState(31);
				}
				else
				{
					setState(71);
				}

				return;
			}

			// Any living unit of type 7 or more keeps the battle running. When none are left the
			// chapter is won.
			for (int i = 0; i < unitStats.length; i++)
			{
				if (unitStats[i][2] >= 7 && unitStats[i][4] > 0)
				{
					setState(71);
					return;
				}
			}

			levelIndex++;

			// Progress only moves forward, so replaying an earlier chapter never lowers it.
			if (levelIndex > saveData[progressIndex])
			{
				saveData[progressIndex] = (byte) levelIndex;
				writeSave();
			}

			setState(31);
		}
		else
		{
			if (frameCount % 6 < 3)
			{
				unitGrid[targetCol][targetRow] = -1;
			}
			else
			{
				unitGrid[targetCol][targetRow] = (byte) targetUnit;
			}

			dirty = true;
		}
	}

	private void paintKill(Graphics graphics)
	{
		paintMap(graphics);
	}

	private void prepareHeal()
	{
		frameCount = 0;
		// Heals 10, or 50 when the healer's type is 2, capped to restore up to 100 hp: a target at
		// 80 gets 10 from a type-2 healer.
		healAmount = 10;

		if (unitStats[selectedUnit][2] == 2)
		{
			healAmount = 50;
		}

		if (healAmount > 100 - unitStats[targetUnit][4])
		{
			healAmount = 100 - unitStats[targetUnit][4];
		}

		setSoftKeys(-1, -1);
	}

	private void resolveHeal()
	{
		if (frameCount >= 12)
		{
			// Healing spends all the healer's initiative, so it waits the longest before its next
			// turn.
			unitStats[selectedUnit][5] = 0;
			unitStats[targetUnit][4] += healAmount;
			setState(71);
		}

		dirty = true;
	}

	private void paintHeal(Graphics graphics)
	{
		paintMap(graphics);

		if (frameCount >= 4)
		{
			int x = 24 * targetCol + cameraX;
			int y = 24 * targetRow + cameraY;
			drawNumber(graphics, 27, healAmount, x + 17, y + 16, 5);
		}
	}

	private void showUnitInfo()
	{
		String name = memberNames[infoType];
		// Builds the sheet for infoType: table values are shown times 5, and only weapons with
		// proficiency above 0 are listed.
		String text = new StringBuffer().append(name).append("//\u901f\u5ea6\uff1a").append(unitTypeTable[infoType][0] * 5)
			.append("/\u4f53\u683c\uff1a").append(unitTypeTable[infoType][1] * 5)
			.append("/\u7075\u654f\uff1a").append(unitTypeTable[infoType][2] * 5)
			.append("//\u6b66\u5668\u719f\u7ec3\u5ea6\uff1a").toString();

		for (int i = 3; i <= 6; i++)
		{
			if (unitTypeTable[infoType][i] > 0)
			{
				text = new StringBuffer().append(text).append("/").append(weaponNames[i - 3]).append(unitTypeTable[infoType][i] * 5).toString();
			}
		}

		messages = new String[1];
		messages[0] = text;
		portraitIds = new short[1][1];
		portraitIds[0][0] = infoType;
		messageIndex = 0;

		// infoType is never -1 here, so the portrait strip is always shown.
		if (portraitIds[messageIndex][0] == -1)
		{
			dialogY = height;
		}
		else
		{
			dialogY = height - 26;
		}

		setScrollText(messages[messageIndex], 8, 18, width - 16, dialogY - 30,
			0xffffff);
		unmarkAllImages();
		markTilesUsed(29);
		markTilesUsed(30);
		loadVisibleImages();
		setSoftKeys(0, -1);
	}

	private void handleInfoInput()
	{
		switch (pressedKey)
		{
			case 1:
			case 7:
				// Reloads the battle tile groups that showUnitInfo replaced with the briefing
				// groups, using the same set as enterIdle.
				unmarkAllImages();
				markTilesUsed(6);

				for (int i = 0; i < 9; i++)
				{
					markTilesUsed(15 + i);
				}

				markTilesUsed(24);
				markTilesUsed(25);
				markTilesUsed(26);
				markTilesUsed(27);
				markTilesUsed(28);
				markTilesUsed(31);
				loadVisibleImages();
				setState(71);
				break;
			case 3:
				scrollUp();
				break;
			case 4:
				scrollDown();
				break;
			default:
				break;
		}

		dirty = true;
	}

	private void paintInfo(Graphics graphics)
	{
		paintBriefing(graphics);
	}

	/**
	 * Creates the two initial records: the 2-byte saveData (flag 0, progress 0) and a zeroed
	 * 1024-byte battle snapshot.
	 */
	public final byte[][] createRecordTable()
	{
		byte[][] records = new byte[2][];
		saveData = new byte[saveSize];
		saveData[flagIndex] = 0;
		saveData[progressIndex] = 0;
		records[0] = saveData;
		records[1] = new byte[1024];

		for (int i = 0; i < 1024; i++)
		{
			records[1][i] = 0;
		}

		return records;
	}

	private void loadSave()
	{
		byte[][] records = new byte[1][];
		readRecords(records, 0);
		saveData = records[0];
	}

	private void writeSave()
	{
		byte[][] records = new byte[1][];
		records[0] = saveData;
		writeRecords(records, 0);
	}

	private void readSaveState()
	{
		byte[][] records = new byte[1][];
		readRecords(records, 1);
		// Snapshot layout: [0] level, [1] unit count, then 7 bytes per unit from offset 2, so unit
		// 3's hp is at 3 * 7 + 4 + 2 = 27.
		levelIndex = records[0][0];
		unitStats = new byte[records[0][1]][7];

		for (int i = 0; i < unitStats.length; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				unitStats[i][j] = records[0][i * 7 + j + 2];
			}
		}
	}

	private void writeState()
	{
		byte[][] records = new byte[2][];
		// Sets the resume flag and writes both records in one call, so menu 11 enables resume from
		// then on.
		saveData[flagIndex] = 1;
		records[0] = saveData;
		records[1] = new byte[1024];

		for (int i = 0; i < 1024; i++)
		{
			records[1][i] = 0;
		}

		records[1][0] = (byte) levelIndex;
		records[1][1] = (byte) unitStats.length;

		for (int i = 0; i < unitStats.length; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				records[1][i * 7 + j + 2] = unitStats[i][j];
			}
		}

		writeRecords(records, 0);
	}
}
