/*
 * Starts, restarts and steps MIDlet X in MicroEmulator's headless emulator, then plays its
 * StrategyGame canvas by calling keyPressed and keyReleased directly and polling its fields. Every
 * wait is a poll with a 10 s limit that fails with AssertionError. Once a state or key is seen,
 * the driver sleeps a few frames of frameDelay so that the frame has been handled. Private fields
 * of the game are read and written by reflection through get and set. Record store "x" holds the
 * save and the battle state.
 */
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs MIDlet X in MicroEmulator's headless emulator inside the test JVM and plays it through
 * the canvas's own key handlers, as the phone does.
 */
final class GameDriver
{
	/**
	 * These codes are negative, so tap passes them on unchanged. Game actions such as Canvas.FIRE
	 * are non-negative and are mapped first.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	X midlet;
	StrategyGame game;

	/** A new emulator with an empty record store, the MIDlet started in it. */
	static GameDriver start(int frameDelay)
	{
		// Ends any X left by an earlier test and waits for its loop before a new emulator starts.
		if (MIDletBridge.getCurrentMIDlet() instanceof X)
		{
			((X) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		}
		joinGameLoops();
		Headless.main(new String[] {"--appclassloader", "system", "X"});
		return new GameDriver(frameDelay);
	}

	static GameDriver start()
	{
		return start(5);
	}

	private GameDriver(int frameDelay)
	{
		midlet = (X) MIDletBridge.getCurrentMIDlet();
		game = midlet.core;
		// The frame delay is in milliseconds, and waitFrames sleeps in multiples of it.
		game.frameDelay = frameDelay;
	}

	/** Ends the MIDlet and starts it again in the same emulator, which keeps its record store. */
	GameDriver restart()
	{
		midlet.destroyApp(true);
		joinGameLoops();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The new driver keeps the old game's frame delay.
		return new GameDriver(game.frameDelay);
	}

	/**
	 * Waits until every game loop has ended and let its MIDlet go, so that the emulator has
	 * finished with it before the next MIDlet starts.
	 */
	static void joinGameLoops()
	{
		// Loop threads are found by a MenuGameCanvas.run frame on their stack, not by name. Each
		// is joined for at most 10 s; one still running after that is passed over without a
		// failure.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement frame : thread.getValue())
			{
				if (frame.getClassName().equals("MenuGameCanvas")
					&& frame.getMethodName().equals("run"))
				{
					try
					{
						thread.getKey().join(10000);
					}
					catch (InterruptedException e)
					{
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	/** Skips the splashes, the logo and the title. */
	GameDriver toMenu()
	{
		// States 1, 2 and 10 each move on with a key, and 11 is the main menu.
		waitFor(1);
		tap(Canvas.FIRE);
		waitFor(2);
		tap(Canvas.FIRE);
		waitFor(10);
		tap(Canvas.FIRE);
		waitFor(11);
		return this;
	}

	/** Writes the record store the game reads when the title opens: the save, then the state. */
	GameDriver store(byte[] save, byte[] state) throws Exception
	{
		// The store is opened with create. On the empty store of a fresh start, the save therefore
		// gets record id 1 and the state record id 2.
		RecordStore rs = RecordStore.openRecordStore("x", true);
		rs.addRecord(save, 0, save.length);
		rs.addRecord(state, 0, state.length);
		rs.closeRecordStore();
		return this;
	}

	static byte[] record(int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("x", false);
		try
		{
			return rs.getRecord(id);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/**
	 * Opens a battle of the given level through Continue, from a saved state whose units are rows
	 * of the save layout: {col, row, type, facing, hp, initiative, weapon}. The unit with the highest
	 * initiative has the first turn.
	 */
	static GameDriver battle(int level, int progress, int[][] units) throws Exception
	{
		// Byte 0 is the level, byte 1 the unit count, then 7 bytes per unit from byte 2. Field j
		// of unit i is at 2 + 7i + j, so unit 1's hp is at 2 + 7 + 4 = 13. Values go through a
		// byte cast and must stay within -128..127; the highest initiative the tests use is 120.
		byte[] state = new byte[1024];
		state[0] = (byte) level;
		state[1] = (byte) units.length;
		for (int i = 0; i < units.length; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				state[2 + i * 7 + j] = (byte) units[i][j];
			}
		}
		// The save {1, progress} has byte 0 set, so the single FIRE picks Continue and opens the
		// stored battle.
		GameDriver driver = start().store(new byte[] {1, (byte) progress}, state).toMenu();
		driver.tap(Canvas.FIRE);
		return driver;
	}

	/**
	 * Presses and releases a key between two frames and waits for the frame that handles it; a
	 * game action is sent as its key code.
	 */
	void tap(int key)
	{
		// A negative key is already a raw code; anything else is a game action mapped through
		// getKeyCode.
		int code = key < 0 ? key : game.getKeyCode(key);
		game.keyPressed(code);
		game.keyReleased(code);
		long end = System.currentTimeMillis() + 10000;
		// The game resets pressedKey and releasedKey to -1 once a frame has taken the key. Waiting
		// for that stops a second tap from overwriting the first.
		while (game.pressedKey != -1 || game.releasedKey != -1)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("key " + key + " not handled");
			}
			sleep(1);
		}
		waitFrames(1);
	}

	void waitFrames(int frames)
	{
		// Adds 20 ms of slack, so with a frameDelay of 5, waitFrames(2) sleeps 30 ms.
		sleep(game.frameDelay * frames + 20);
	}

	void waitFor(int state)
	{
		long end = System.currentTimeMillis() + 10000;
		while (game.state != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + game.state + ", waited for " + state);
			}
			sleep(2);
		}
		waitFrames(2);
	}

	/** Waits until a member of the player's side has the turn and waits for a key. */
	void waitForTurn()
	{
		long end = System.currentTimeMillis() + 10000;
		do
		{
			// Reaching state 71 can also happen during the enemy's turn, so the loop repeats until
			// enemyTurn is false.
			waitFor(71);
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no turn of the player");
			}
		}
		while (game.state != 71 || ((Boolean) get("enemyTurn")).booleanValue());
	}

	byte[][] units()
	{
		return (byte[][]) get("unitStats");
	}

	/** The move points left at a tile after the reach walk; -1 is out of reach. */
	int reach(int col, int row)
	{
		return ((short[][][]) get("pathInfo"))[col][row][0];
	}

	/** Puts the cursor on a cell, then presses the select key there. */
	void select(int col, int row)
	{
		set("cursorCol", col);
		set("cursorRow", row);
		tap(Canvas.FIRE);
	}

	Object get(String name)
	{
		try
		{
			return field(name).get(game);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value)
	{
		try
		{
			field(name).set(game, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(String name)
	{
		// The search starts at StrategyGame and walks up the class chain, so fields declared in
		// any superclass are found too.
		for (Class c = StrategyGame.class; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new AssertionError("no field " + name);
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
