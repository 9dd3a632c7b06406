/*
 * Checks the game's rules by driving the real game loop through GameDriver: each test builds a
 * battle from unit rows or starts at the menu, waits for a turn or a state, taps keys, then reads
 * fields, unit rows and record stores. Battles start with the unit of highest initiative, so rows
 * with initiative 100 or 99 decide who acts first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the jobs rest on, each run through the game's loop. Battles use level 0's map, drawn
 * in JobsTest; a unit row is {col, row, type, facing, hp, initiative, weapon}.
 */
public class RulesTest
{
	@Test
	public void reachFollowsTerrainCostUnitsAndWeapons() throws Exception
	{
		// Row 0 has initiative 100, so it is the selected unit when the player's turn begins and
		// reach is measured from its cell.
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{1, 4, 0, 1, 100, 100, 0},
			{2, 4, 1, 1, 100, 0, 1},
			{4, 4, 7, 0, 100, 0, 0},
			{6, 7, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		assertEquals(100, d.reach(1, 4));
		assertEquals(60, d.reach(0, 4));
		assertEquals(50, d.reach(1, 5));
		// Seven open cells use up the 70 points; an eighth is too far.
		assertEquals(0, d.reach(5, 1));
		assertEquals(-1, d.reach(6, 1));
		// Water costs more than a turn's points, and a member blocks its cell.
		assertEquals(-1, d.reach(2, 3));
		assertEquals(-1, d.reach(2, 4));
		// The SMG (range 2) reaches the enemy 3 cells away; the one 8 cells away is out of reach.
		assertEquals(3, d.reach(4, 4));
		assertEquals(-1, d.reach(6, 7));

		// The medic marks the neighbour it can heal, not a member two cells away.
		d = GameDriver.battle(0, 0, new int[][] {
			{1, 3, 0, 1, 100, 0, 0},
			{1, 6, 1, 1, 100, 0, 1},
			{1, 4, 2, 1, 100, 100, 0},
			{2, 5, 6, 1, 100, 99, 0},
			{6, 0, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		assertEquals(1, d.reach(1, 3));
		assertEquals(-1, d.reach(1, 6));

		// Type 6 pays half the forest's cost.
		d.select(1, 4);
		d.waitForTurn();
		assertEquals(3, d.get("selectedUnit"));
		assertEquals(60, d.reach(1, 5));
	}

	@Test
	public void damageStaysInBoundsAndGrenadeSplashNeverKills() throws Exception
	{
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{6, 7, 0, 0, 100, 0, 0},
			{1, 4, 1, 1, 100, 100, 1},
			{1, 1, 7, 0, 100, 0, 0},
			{1, 0, 8, 0, 1, 0, 1},
			{0, 1, 7, 0, 100, 0, 0}});
		d.waitForTurn();
		d.select(1, 1);
		// After the select, the menu of weapons holds only the two this unit can use at that
		// distance.
		d.waitFor(73);
		assertEquals(2, d.get("optionCount"));
		assertArrayEquals(new short[] {1, 3}, (short[]) d.get("weaponOptions"));
		// DOWN moves to the second option, weapon 3, the grenade whose splash is checked below.
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitForTurn();

		short[][] types = d.game.readMatrix(1);
		short[][] weapons = d.game.readMatrix(2);
		// Full damage is the weapon's base minus the target type's value, and the spread widens
		// it; for full 50 and spread 20 the hit must lie in 40..50, since 50*81/100 is 40.
		int full = weapons[3][1] - types[7][1];
		int spread = weapons[3][2] - types[1][6] + types[7][2];
		byte[][] u = d.units();
		int damage = 100 - u[2][4];
		assertTrue(damage <= full && damage >= full * (101 - spread) / 100);
		// Row 3 sits next to the target with 1 hp and the splash leaves it at 1.
		assertEquals(1, u[3][4]);
		// Row 4 is also a neighbour and takes half the main hit, rounded down.
		assertEquals(100 - damage / 2, u[4][4]);
	}

	@Test
	public void enemyAttacksTheWeakestTargetBeforeMoving() throws Exception
	{
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{4, 0, 0, 1, 100, 99, 0},
			{2, 1, 1, 1, 60, 0, 1},
			{4, 1, 8, 0, 100, 100, 1}});
		// The enemy at (4,1) acts first and has row 0 next to it, yet it hits row 1 (60 hp) and
		// stays in its cell.
		d.waitForTurn();
		byte[][] u = d.units();
		assertEquals(100, u[0][4]);
		assertTrue(u[1][4] < 60);
		assertEquals(4, u[2][0]);
		assertEquals(1, u[2][1]);
	}

	@Test
	public void woundedEnemyMovesAway() throws Exception
	{
		GameDriver d = GameDriver.battle(0, 0, new int[][] {
			{0, 4, 0, 1, 100, 99, 0},
			{3, 4, 7, 0, 10, 100, 0}});
		d.waitForTurn();
		byte[][] u = d.units();
		// Column plus row offset is the Manhattan distance from the player at (0,4), which starts
		// at 3.
		assertTrue(u[1][0] + Math.abs(u[1][1] - 4) > 3);
	}

	@Test
	public void recordStoreStartsFromDefaultsAndKeepsTheSaveLayout() throws Exception
	{
		GameDriver d = GameDriver.start().toMenu();
		// Before any save, record 1 holds two zero bytes and record 2 holds 1024 zeros.
		assertArrayEquals(new byte[] {0, 0}, GameDriver.record(1));
		assertArrayEquals(new byte[1024], GameDriver.record(2));

		d.tap(Canvas.FIRE);
		d.waitFor(31);
		d.tap(GameDriver.RIGHT_SOFT);
		d.waitForTurn();
		d.tap(GameDriver.LEFT_SOFT);
		d.waitFor(11);
		// Saving sets the first byte of record 1 to 1.
		assertArrayEquals(new byte[] {1, 0}, GameDriver.record(1));
		byte[] state = GameDriver.record(2);
		byte[][] u = d.units();
		assertEquals(0, state[0]);
		assertEquals(u.length, state[1]);
		for (int i = 0; i < u.length; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				// Record 2 holds the level, then the unit count, then 7 bytes per unit; unit 1's
				// hp is at 2 + 7 + 4 = 13.
				assertEquals(u[i][j], state[2 + i * 7 + j]);
			}
		}
	}

	@Test
	public void menuSkipsDisabledItems()
	{
		GameDriver d = GameDriver.start().toMenu();
		// Index 2 is never reached, and at 4 a further DOWN holds rather than wrapping.
		int[] keys = {Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP, Canvas.UP};
		int[] selected = {1, 3, 4, 4, 3, 1};
		for (int i = 0; i < keys.length; i++)
		{
			d.tap(keys[i]);
			assertEquals(selected[i], d.game.selectedIndex);
		}
	}

	@Test
	public void textWrapsAtSlashesAndAtTheWidth()
	{
		GameDriver d = GameDriver.start().toMenu();
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(12);
		d.tap(Canvas.DOWN);
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(20);
		// Every line of the controls text is short, so it breaks at each '/' only.
		String text = d.game.messages[0];
		// The limit -1 keeps empty trailing pieces, so a '/' at the end must give an empty last
		// line too.
		assertArrayEquals(text.split("/", -1), (String[]) d.get("wrappedLines"));

		d.tap(GameDriver.RIGHT_SOFT);
		d.waitFor(12);
		d.tap(Canvas.DOWN);
		d.tap(Canvas.FIRE);
		d.waitFor(20);
		// The rules text has long paragraphs: each line fits the width, and a line that does
		// not end at a '/' could not take its next character.
		text = d.game.messages[0];
		String[] lines = (String[]) d.get("wrappedLines");
		int width = ((Integer) d.get("textWidth")).intValue();
		Font font = d.game.font;
		StringBuffer joined = new StringBuffer();
		int at = 0;
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(font.stringWidth(lines[i]) < width);
			joined.append(lines[i]);
			at += lines[i].length();
			// A '/' is consumed by the break and appears in no line.
			if (at < text.length() && text.charAt(at) == '/')
			{
				at++;
			}
			else if (at < text.length())
			{
				assertTrue(font.stringWidth(lines[i] + text.charAt(at)) >= width);
			}
		}
		assertEquals(text.replace("/", ""), joined.toString());
		// More lines than paragraphs proves some breaks came from the width.
		assertTrue(lines.length > text.split("/").length);

		// Trailing spaces past the width end the text; they start no line of their own.
		d.game.setScrollText("眼镜蛇" + new String(new char[100]).replace('\0', ' '), 0, 0, width, 100, 0);
		lines = (String[]) d.get("wrappedLines");
		assertEquals(1, lines.length);
		assertTrue(lines[0].startsWith("眼镜蛇"));
	}
}
