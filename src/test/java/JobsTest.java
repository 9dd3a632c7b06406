/*
 * End-to-end tests that run MIDlet X in a fresh emulator through GameDriver and assert on the
 * canvas's state number and fields. The state numbers waited on are 1, 2 and 10 before the menu,
 * 11 the main menu, 12 the help list, 20 a help text, 21 chapter select, 31 a briefing or result
 * text, 71 a turn waiting for a key, 73 the weapon menu and 77 member info. Battles start from a
 * stored state, so each test's unit list and initiatives decide who acts first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, each through MIDlet X as the phone runs it. Battles are set up on level 0's
 * map (7 x 8, '.' open, 'f' forest, '~' water) through a saved state and Continue:
 *
 *   .....f.
 *   ..f....
 *   .......
 *   ..~~~..
 *   .......
 *   .f.....
 *   ......f
 *   .......
 *
 * A unit row is {col, row, type, facing, hp, initiative, weapon}.
 */
public class JobsTest
{
	@Test
	public void startPassesSplashesLogoAndTitleToMainMenu()
	{
		// A 100 ms frame delay keeps each early state on screen long enough to check. Any key,
		// soft key or direction, moves on.
		GameDriver d = GameDriver.start(100);
		d.waitFor(1);
		d.tap(GameDriver.LEFT_SOFT);
		assertEquals(2, d.game.state);
		d.tap(Canvas.UP);
		assertEquals(10, d.game.state);
		long title = System.currentTimeMillis();
		d.tap(Canvas.FIRE);
		d.waitFor(11);
		// From the title, the menu must appear within 3 s.
		assertTrue(System.currentTimeMillis() - title < 3000);
		assertArrayEquals(new String[] {"继续游戏", "开始游戏", "选项", "帮助", "退出"},
			d.game.itemLabels);
		// With nothing saved, Continue and Options are disabled and the selection starts on New
		// Game.
		assertArrayEquals(new boolean[] {false, true, false, true, true}, d.game.itemEnabled);
		assertEquals(1, d.game.selectedIndex);
	}

	@Test
	public void helpOpensEachTopicAndReturns()
	{
		GameDriver d = GameDriver.start().toMenu();
		// One DOWN from New Game passes over the disabled Options and lands on Help.
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(12);
		assertArrayEquals(new String[] {"游戏介绍", "游戏规则", "操作方法", "客服信息"},
			d.game.itemLabels);
		String[] texts = new String[4];
		for (int topic = 0; topic < 4; topic++)
		{
			// Each round taps DOWN from the top, which relies on the help list coming back with
			// its first topic selected.
			for (int i = 0; i < topic; i++)
			{
				d.tap(Canvas.DOWN);
			}
			d.tap(Canvas.FIRE);
			d.waitFor(20);
			texts[topic] = d.game.messages[0];
			for (int i = 0; i < topic; i++)
			{
				assertNotEquals(texts[i], texts[topic]);
			}
			d.tap(GameDriver.RIGHT_SOFT);
			d.waitFor(12);
		}
		assertTrue(texts[2].startsWith("菜单操作"));
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitFor(11);
	}

	@Test
	public void newGameStartsChapterOneOrOpensChapterSelect() throws Exception
	{
		GameDriver d = GameDriver.start().toMenu();
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		assertEquals(0, d.get("levelIndex"));
		assertArrayEquals(d.game.readStringList(0), d.game.messages);

		// Progress 1 unlocks a second chapter, so New Game opens chapter select instead of a
		// briefing.
		d = GameDriver.start().store(new byte[] {0, 1}, new byte[1024]).toMenu();
		d.tap(Canvas.FIRE);
		d.waitFor(21);
	}

	@Test
	public void chapterSelectOffersOnlyUnlockedChapters() throws Exception
	{
		GameDriver d = GameDriver.start().store(new byte[] {0, 2}, new byte[1024]).toMenu();
		d.tap(Canvas.FIRE);
		d.waitFor(21);
		assertEquals(8, d.game.itemLabels.length);
		// Progress 2 enables chapters 0 to 2 and no more.
		assertArrayEquals(new boolean[] {true, true, true, false, false, false, false, false},
			d.game.itemEnabled);
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitFor(11);
		d.tap(Canvas.FIRE);
		d.waitFor(21);
		// Four DOWN presses, more than the three enabled chapters, still end on chapter 2.
		for (int i = 0; i < 4; i++)
		{
			d.tap(Canvas.DOWN);
		}
		assertEquals(2, d.game.selectedIndex);
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		assertEquals(2, d.get("levelIndex"));
		assertArrayEquals(d.game.readStringList(2), d.game.messages);
	}

	@Test
	public void briefingPagesScrollsShowsPortraitsAndSkips() throws Exception
	{
		// A saved game is on record; paging through a new game's briefing clears it.
		GameDriver d = GameDriver.start().store(new byte[] {1, 0}, new byte[1024]).toMenu();
		// The save enables Continue, so DOWN moves on to New Game.
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		// Message 0 has a portrait below the text, message 1 has none and is longer than the box.
		assertEquals(d.game.height - 26, d.get("dialogY"));
		d.tap(Canvas.FIRE);
		assertEquals(1, d.game.messageIndex);
		assertEquals(d.game.height, d.get("dialogY"));
		d.tap(Canvas.DOWN);
		assertEquals(1, d.get("scrollOffset"));
		d.tap(Canvas.UP);
		assertEquals(0, d.get("scrollOffset"));
		d.tap(Canvas.FIRE);
		// The first FIRE moves to message 2; the second ends the briefing and starts the battle.
		d.tap(Canvas.FIRE);
		d.waitForTurn();
		// Level 0's unit table holds four units.
		assertEquals(4, d.units().length);
		// Byte 0 of the save record is now 0.
		assertEquals(0, GameDriver.record(1)[0]);

		d = GameDriver.start().toMenu();
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		// The right soft key skips the rest of the briefing.
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitForTurn();
	}

	@Test
	public void playerTurnMovesAttacksAndHeals() throws Exception
	{
		// Unit 3, with 120 initiative, is the highest. The other members hold 100 and follow in
		// list order, and the enemy at 0 waits.
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{1, 4, 0, 1, 100, 100, 0},
			{3, 6, 1, 1, 100, 100, 1},
			{5, 4, 2, 1, 100, 100, 0},
			{6, 4, 3, 0, 70, 120, 2},
			{3, 5, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		byte[][] u = d.units();

		// The highest initiative goes first; staying heals 10 and sets the initiative to 0.
		assertEquals(3, d.get("selectedUnit"));
		// Selecting its own cell stays put, which takes it from 70 hp to 70 + 10 = 80.
		d.select(6, 4);
		d.waitForTurn();
		assertEquals(80, u[3][4]);
		assertEquals(0, u[3][5]);

		// The leader moves one cell left and keeps the points left as its initiative.
		assertEquals(0, d.get("selectedUnit"));
		assertEquals(1, d.get("cursorCol"));
		d.tap(Canvas.LEFT);
		d.tap(Canvas.FIRE);
		d.waitForTurn();
		assertEquals(0, u[0][0]);
		assertEquals(4, u[0][1]);
		// One step on open ground costs 10 of the 70 move points, leaving 70 - 10 = 60.
		assertEquals(60, u[0][5]);

		// Unit 1 attacks the enemy beside it through the weapon menu and pays the SMG's cost.
		assertEquals(1, d.get("selectedUnit"));
		d.select(3, 5);
		d.waitFor(73);
		// Only one weapon is offered against the adjacent enemy.
		assertEquals(1, d.get("optionCount"));
		d.tap(Canvas.FIRE);
		d.waitForTurn();
		assertTrue(u[4][4] < 100);
		// The SMG's initiative cost is 40, so 100 - 40 = 60 remain.
		assertEquals(60, u[1][5]);

		// The medic heals 50, capped at 100 hp.
		assertEquals(2, d.get("selectedUnit"));
		d.select(6, 4);
		d.waitForTurn();
		// 80 + 50 would be 130, which is capped at 100.
		assertEquals(100, u[3][4]);
	}

	@Test
	public void enemyTurnActsByItself() throws Exception
	{
		// The enemy's 100 beats the leader's 99, so the enemy acts first.
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{0, 7, 0, 1, 100, 99, 0},
			{5, 0, 7, 0, 100, 100, 0}});
		d.waitForTurn();
		byte[][] u = d.units();
		// Its distance to the leader at (0, 7) starts at 5 + 7 = 12, and this sum must be lower
		// after its turn.
		assertTrue(u[1][0] + 7 - u[1][1] < 12);
		assertEquals(0, d.get("selectedUnit"));
	}

	@Test
	public void memberInfoOpensOverOwnMembersOnly() throws Exception
	{
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{1, 4, 0, 1, 100, 100, 0},
			{2, 4, 2, 1, 100, 0, 1},
			{5, 0, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		// The cursor starts on the leader at (1, 4).
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitFor(77);
		assertTrue(d.game.messages[0].startsWith("眼镜蛇"));
		d.tap(Canvas.FIRE);
		d.waitForTurn();

		d.set("cursorCol", 2);
		// The row stays 4, so the cursor is now on the medic at (2, 4).
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitFor(77);
		// The second in the list is of type 2: the info follows the type, not the list index.
		assertTrue(d.game.messages[0].startsWith("珊瑚蛇"));
		// The left soft key closes the info just as FIRE does.
		d.tap(GameDriver.LEFT_SOFT);
		d.waitForTurn();

		d.set("cursorCol", 5);
		d.set("cursorRow", 0);
		// Over an enemy the key does nothing, and the state stays 71.
		d.tap(GameDriver.RIGHT_SOFT);
		assertEquals(71, d.game.state);
	}

	@Test
	public void winningSavesProgressAndOpensNextBriefing() throws Exception
	{
		// The enemy has 1 hp and stands beside the leader, so one attack wins the level.
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{3, 4, 0, 1, 100, 100, 0},
			{3, 5, 7, 0, 1, 0, 0}});
		d.waitForTurn();
		d.select(3, 5);
		d.waitFor(73);
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		assertEquals(1, d.get("levelIndex"));
		assertArrayEquals(d.game.readStringList(1), d.game.messages);
		// Byte 1 of the save, the progress, is now 1.
		assertEquals(1, GameDriver.record(1)[1]);
	}

	@Test
	public void losingTheLeaderShowsFailureAndReturnsToMenu() throws Exception
	{
		// The enemy's 100 initiative is the highest, and it stands beside the leader with 1 hp, so
		// the battle ends before any member moves.
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{3, 4, 0, 1, 1, 0, 0},
			{4, 4, 1, 1, 100, 99, 1},
			{3, 5, 7, 0, 100, 100, 0}});
		d.waitFor(31);
		// After the loss, levelIndex is -1 while the failure text shows.
		assertEquals(-1, d.get("levelIndex"));
		assertTrue(d.game.messages[0].startsWith("任务失败"));
		d.tap(Canvas.FIRE);
		d.waitFor(11);
	}

	@Test
	public void winningChapterEightShowsClosingText() throws Exception
	{
		// Level 7 is the last. Winning it shows the closing list 8 and raises progress to 8.
		GameDriver d = GameDriver.battle(7, 7, new int[][] {
			{2, 12, 0, 1, 100, 100, 0},
			{2, 11, 7, 0, 1, 0, 0}});
		d.waitForTurn();
		d.select(2, 11);
		d.waitFor(73);
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		assertArrayEquals(d.game.readStringList(8), d.game.messages);
		assertEquals(8, GameDriver.record(1)[1]);
		// Two FIREs page through the two closing messages, then return to the menu.
		d.tap(Canvas.FIRE);
		d.tap(Canvas.FIRE);
		d.waitFor(11);
	}

	@Test
	public void saveAndQuitThenContinueResumesTheUnits() throws Exception
	{
		GameDriver d = GameDriver.start().toMenu();
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitForTurn();
		byte[][] saved = d.units();
		// The left soft key saves the battle and returns to the menu.
		d.tap(GameDriver.LEFT_SOFT);
		d.waitFor(11);
		assertTrue(d.game.itemEnabled[0]);
		d.tap(Canvas.FIRE);
		d.waitForTurn();
		assertArrayEquals(saved, d.units());

		// restart keeps the record store, so the save outlives the MIDlet.
		d = d.restart().toMenu();
		assertTrue(d.game.itemEnabled[0]);
		d.tap(Canvas.FIRE);
		d.waitForTurn();
		assertArrayEquals(saved, d.units());
		assertEquals(0, d.get("levelIndex"));

		// A new game's finished briefing clears the saved game.
		d.tap(GameDriver.LEFT_SOFT);
		d.waitFor(11);
		// Continue is now the selection, so DOWN reaches New Game.
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(31);
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitForTurn();
		d = d.restart().toMenu();
		assertFalse(d.game.itemEnabled[0]);
	}

	@Test
	public void exitEndsTheMidlet()
	{
		GameDriver d = GameDriver.start().toMenu();
		// From New Game, DOWN passes over Options to Help, and the second DOWN goes on to Exit.
		d.tap(Canvas.DOWN);
		d.tap(Canvas.DOWN);
		assertEquals("退出", d.game.itemLabels[d.game.selectedIndex]);
		d.tap(Canvas.FIRE);
		GameDriver.joinGameLoops();
		// Once the loop has ended, the emulator no longer holds a context for the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(d.midlet));
	}

	@Test
	public void keysHeldBeforePauseDoNotFireAfterResume() throws Exception
	{
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{1, 4, 0, 1, 100, 100, 0},
			{5, 0, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		d.midlet.pauseApp();
		d.waitFrames(3);
		int right = d.game.getKeyCode(Canvas.RIGHT);
		// The key is pressed during the pause and still held across startApp, and the cursor must
		// not move.
		d.game.keyPressed(right);
		d.midlet.startApp();
		d.waitFrames(5);
		assertEquals(1, d.get("cursorCol"));
		d.game.keyReleased(right);
		// After the release, a new tap moves the cursor as usual.
		d.tap(Canvas.RIGHT);
		assertEquals(2, d.get("cursorCol"));
	}
}
