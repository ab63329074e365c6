/*
 * Plays the game end to end inside this JVM: the class setup starts the track server on a port,
 * points the JVM's HTTP proxy at it and launches the MIDlet headless, then each test feeds keys to
 * the canvas and waits for the frame thread to reach the expected screen. Tests run in ascending
 * name order, so a_ sees the start screen, h1 to h4 share the uploaded track and the server's
 * stored entries, the lower-case rule tests run after k_, and z_, which ends the program, runs
 * last. Every wait reads game state under CanvasBase.lock, the lock that frames and key events
 * take.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the game in MicroEmulator inside this JVM, with the track server stand-in as its proxy,
 * and plays it through its keys. The start test runs first and the exit test last, the online
 * tests h1 to h4 build on each other, and the others begin from the menus.
 */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class GameTest
{
	// Raw codes given to keyPressed: -6 becomes keyCode 8 and -7 passes through unchanged, while
	// the others go through getGameAction, so they mean arrows and fire only as far as the
	// emulator maps them.
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static MainCanvas canvas;
	static HttpServer server;
	/**
	 * The track that the upload test sends, which the download test gets back.
	 */
	static byte uploaded[];

	// Runs once; every test then shares this one emulator, game and server, so each test must
	// leave the game on a screen the next can start from.
	@BeforeClass
	public static void startPhone () throws Exception
	{
		// The port actually bound is read back from the server's address, both for the proxy
		// setting and for post.
		server = TrackServer.start (0);
		// Proxy properties route the game's HTTP through the local server, whatever host the game
		// names.
		System.setProperty ("http.proxyHost", "127.0.0.1");
		System.setProperty ("http.proxyPort", String.valueOf (server.getAddress ().getPort ()));
		// With the system class loader the MIDlet's classes are the same ones this test sees, so
		// the static fields read below are the game's live state.
		Headless.main (new String[]{"--appclassloader", "system", "LineRider", "--propertiesjad", "src/main/resources/game.jad"});
		// State 3 is the first text screen, the sound question checked by a_.
		until (() -> (LineRider.midlet != null) && (Display.getDisplay (LineRider.midlet).getCurrent () != null) && (CanvasBase.state == 3));
		canvas = (MainCanvas)Display.getDisplay (LineRider.midlet).getCurrent ();
	}

	/* ----- Helpers ----- */

	static void until (BooleanSupplier condition)
	{
		// Each wait gets 20 seconds; after that the assertion fails with "timed out".
		long end = System.currentTimeMillis () + 20000;
		while (true)
		{
			// The condition is evaluated under the frame lock, so it sees the state between frames
			// and never halfway through one.
			synchronized (CanvasBase.lock)
			{
				if (condition.getAsBoolean ())
					return;
			}
			assertTrue ("timed out", System.currentTimeMillis () < end);
			// The frame timer runs every 50 ms, so polling every 5 ms notices a change within the
			// same frame.
			pause (5);
		}
	}

	static void pause (int millis)
	{
		try
		{
			Thread.sleep (millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 *	One key press, seen by one frame
	 */
	static void press (int code)
	{
		canvas.keyPressed (code);
		// nextFrame clears keyCode right after handleKey, so a return to 0 proves one frame has
		// handled this press.
		until (() -> CanvasBase.keyCode == 0);
		// Release clears gameAction, so the key counts as held only for that frame.
		canvas.keyReleased (code);
	}

	static void type (String keys)
	{
		// Each character is sent as its own code, e.g. '2' is 50 and '#' is 35, the codes Canvas
		// uses for the keypad keys.
		for (char key : keys.toCharArray ())
			press (key);
	}

	/**
	 *	Holds a key for some frames
	 */
	static void hold (int code, int frames)
	{
		// hold(0, n) serves as an idle wait of n frames: getGameAction rejects code 0, so
		// gameAction and keyCode both stay 0.
		canvas.keyPressed (code);
		// Counted from the current frame; a state switch resets frame to 0, which would lengthen
		// the wait.
		int end = CanvasBase.frame + frames;
		until (() -> CanvasBase.frame >= end);
		canvas.keyReleased (code);
	}

	static void waitState (int state)
	{
		// A negative nextState means no switch is queued, so the screen is settled and its tick
		// has run.
		until (() -> (CanvasBase.state == state) && (CanvasBase.nextState < 0));
	}

	/**
	 *	Waits for a text screen titled by text id
	 */
	static void waitPage (int titleId)
	{
		until (() -> (CanvasBase.state == 3) && (CanvasBase.nextState < 0) && CanvasBase.text (titleId).equals (MainCanvas.title));
	}

	static void waitMenu (int menuId)
	{
		// Besides the menu id, MainCanvas.pendingMenu must be negative and no state switch may be
		// queued.
		until (() -> (CanvasBase.state == 2) && (MainCanvas.menuId == menuId) && (MainCanvas.pendingMenu < 0) && (CanvasBase.nextState < 0));
	}

	/**
	 *	Back to the root menu, as the frames would enter it
	 */
	static void toRoot ()
	{
		// Written under the lock between frames; the switch to state 2 is entered on the next
		// frame that ends with changed set.
		synchronized (CanvasBase.lock)
		{
			MainCanvas.menuId = 0;
			MainCanvas.selectedItem = 0;
			CanvasBase.nextState = 2;
		}
		waitMenu (0);
	}

	/**
	 *	Moves down the menu to the row labelled by text id and selects it
	 */
	static void pick (int textId)
	{
		// Asserting the label exists first makes a missing row fail at once instead of cycling
		// until the try limit.
		assertTrue (Arrays.asList (MainCanvas.itemLabels).contains (CanvasBase.text (textId)));
		// press returns only after a frame, so selectedItem already reflects each DOWN when the
		// label is compared again.
		for (int tries = 0; !MainCanvas.itemLabels [MainCanvas.selectedItem].equals (CanvasBase.text (textId)); ++tries)
		{
			assertTrue (tries < 30);
			press (DOWN);
		}
		press (FIRE);
	}

	/**
	 *	Moves down a list to row and selects it
	 */
	static void pickRow (int row)
	{
		// Catches the -1 that indexOf gives in gameMenu when the label is absent.
		assertTrue (row >= 0);
		for (int tries = 0; MainCanvas.listIndex != row; ++tries)
		{
			assertTrue (tries < 30);
			press (DOWN);
		}
		press (FIRE);
	}

	// Reads private static MainCanvas fields, such as voteCounts and ratings in h4.
	static Object field (String name) throws Exception
	{
		java.lang.reflect.Field field = MainCanvas.class.getDeclaredField (name);
		field.setAccessible (true);
		return field.get (null);
	}

	static byte[] resource (int id) throws Exception
	{
		return CanvasBase.readResource (id);
	}

	// Current track in TrackModel.save's layout (start x, start y, short count, line shorts), for
	// byte-wise comparison with resources, slots and downloads.
	static byte[] saved ()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
		TrackModel.save (new DataOutputStream (buffer));
		return buffer.toByteArray ();
	}

	/**
	 *	Posts a track to the server stand-in as another phone would
	 */
	static String post (String query) throws Exception
	{
		// NO_PROXY sends this request straight to the local server, acting as another phone; the
		// body is built-in track resource 7.
		HttpURLConnection connection = (HttpURLConnection)new URL ("http://127.0.0.1:" + server.getAddress ().getPort () + "/linerider/upload.aspx?" + query).openConnection (java.net.Proxy.NO_PROXY);
		connection.setDoOutput (true);
		connection.getOutputStream ().write (resource (7));
		try (InputStream input = connection.getInputStream ())
		{
			// h2 expects this reply to begin with "OK|".
			return new String (input.readAllBytes (), "ISO-8859-1");
		}
	}

	/**
	 *	Opens the game menu from the track screen and picks a row by text id
	 */
	static void gameMenu (int textId)
	{
		waitState (1);
		// The right soft key on the track screen (state 1) opens the game menu, state 6.
		press (RIGHT_SOFT);
		waitState (6);
		pickRow (Arrays.asList (MainCanvas.itemLabels).indexOf (CanvasBase.text (textId)));
	}

	/* ----- Screens, as a player uses them ----- */

	@Test
	public void a_startAsksForSoundThenLoadsThenShowsTheMenu ()
	{
		// Start screen: title text 102 with text 9 as the left soft label.
		assertEquals (CanvasBase.text (102), MainCanvas.title);
		assertEquals (CanvasBase.text (9), CanvasBase.commands [0]);
		press (LEFT_SOFT);
		waitState (0);
		// settings[1] is 0 after the left key, and refreshMusic plays music only when it is 1.
		assertEquals (0, CanvasBase.settings [1]);
		// No key: the loading ride ends by itself once the rider has left on the right
		waitMenu (0);
		// The rider's point 4 is in tenths, so it is divided by 10 before screenX; the menu came
		// only after it left 20 px past the right edge.
		assertTrue (TrackModel.screenX (TrackModel.riderPoints [8] / 10, 0) > CanvasBase.width + 20);
		assertEquals (CanvasBase.text (32), MainCanvas.itemLabels [0]);
	}

	@Test
	public void b_optionsSubmenuToggleAndBack ()
	{
		toRoot ();
		pick (35);
		waitMenu (1);
		assertEquals (CanvasBase.text (35), MainCanvas.title);
		// settings[5] is 0 or 1; e.g. with 0 the row reads text 42, picking it sets 1 and relabels
		// the row as text 43, and picking that restores 0.
		int tips = CanvasBase.settings [5];
		pick (42 + tips);
		assertEquals (1 - tips, CanvasBase.settings [5]);
		assertEquals (CanvasBase.text (43 - tips), MainCanvas.itemLabels [MainCanvas.selectedItem]);
		pick (43 - tips);
		assertEquals (tips, CanvasBase.settings [5]);
		press (RIGHT_SOFT);
		waitMenu (0);
		// Back from Options keeps the Options row selected in the root menu.
		assertEquals (CanvasBase.text (35), MainCanvas.itemLabels [MainCanvas.selectedItem]);
	}

	@Test
	public void c_helpAboutAndCredits ()
	{
		toRoot ();
		pick (34);
		waitMenu (6);
		pick (48);
		waitPage (48);
		// The body is compared after joining the wrapped lines with single spaces.
		assertEquals (CanvasBase.text (90), String.join (" ", MainCanvas.bodyLines));
		press (LEFT_SOFT);
		waitMenu (6);
		press (RIGHT_SOFT);
		waitMenu (0);
		pick (35);
		waitMenu (1);
		pick (45);
		waitPage (45);
		String about = String.join (" ", MainCanvas.bodyLines);
		assertTrue (about, about.contains ("Track Sketch") && about.contains ("1.0.0"));
		press (LEFT_SOFT);
		waitMenu (1);
		pick (46);
		waitState (5);
		int start = MainCanvas.scrollPos;
		// State 5 scrolls with no key pressed; 20 positions past the start proves it moves.
		until (() -> MainCanvas.scrollPos > start + 20);
		press (LEFT_SOFT);
		waitMenu (1);
	}

	@Test
	public void d_nicknameTypedOnTheKeypad ()
	{
		toRoot ();
		pick (35);
		waitMenu (1);
		pick (44);
		waitState (10);
		// Presses -8 until scrollPos reaches 0, emptying the field before typing.
		while (MainCanvas.scrollPos > 0)
			press (-8);
		assertEquals ("", CanvasBase.readString (148));
		// Two taps on 2 give A then B; the 11-frame idle ends that character, 3 adds d, LEFT moves
		// back before d, and one tap on 5 inserts j, giving Bjd.
		type ("22");
		assertEquals ("B", CanvasBase.readString (148));
		hold (0, 11);
		type ("3");
		press (LEFT);
		hold (0, 11);
		type ("5");
		assertEquals ("Bjd", CanvasBase.readString (148));
		press (LEFT_SOFT);
		waitMenu (1);
		assertEquals ("Bjd", CanvasBase.readString (148));
	}

	@Test
	public void e_playShowsThePagesThenDrawsAndRides ()
	{
		toRoot ();
		// Tips off and tapCount 0 make Play show the four pages 134 to 137 first; g_ sets tapCount
		// 4 and reaches the track screen directly.
		CanvasBase.settings [5] = 0;
		MainCanvas.tapCount = 0;
		pick (32);
		for (int page = 0; page < 4; ++page)
		{
			String body = CanvasBase.text (134 + page);
			// The title stays text 32 on every page, so the wait matches the body instead of using
			// waitPage.
			until (() -> (CanvasBase.state == 3) && body.equals (String.join (" ", MainCanvas.bodyLines)));
			assertEquals (CanvasBase.text (32), MainCanvas.title);
			press (LEFT_SOFT);
		}
		waitState (1);
		assertEquals (0, TrackModel.mode);
		int lines = TrackModel.blocks.length;
		// Four FIRE presses with cursor moves between them give three lines, four shorts each,
		// hence 12 more shorts.
		press (FIRE);
		for (int line = 0; line < 3; ++line)
		{
			hold (RIGHT, 10);
			hold (DOWN, 5 + line);
			press (FIRE);
		}
		assertEquals (lines + 12, TrackModel.blocks.length);
		gameMenu (14);
		waitState (1);
		assertEquals (2, TrackModel.mode);
		int x = TrackModel.riderPoints [8], y = TrackModel.riderPoints [9];
		// Riding is mode 2; +100 tenths is 10 world units to the right, and y grows downward, so a
		// larger y means the rider went down.
		until (() -> TrackModel.riderPoints [8] > x + 100);
		assertTrue (TrackModel.riderPoints [9] > y);
		press (FIRE);
		// Checked straight after press, which has already waited for the frame that handled FIRE.
		assertEquals (0, TrackModel.mode);
	}

	@Test
	public void f_builtInTrackFromTracks () throws Exception
	{
		toRoot ();
		CanvasBase.settings [5] = 0;
		// With unlockShown false the message page 50 appears before the first built-in track.
		MainCanvas.unlockShown = false;
		pick (33);
		waitState (22);
		pickRow (2);
		// The message before the first built-in track
		waitPage (50);
		press (LEFT_SOFT);
		waitState (1);
		assertEquals (2, TrackModel.selectedTrack);
		// Row 2 loads resource 20, and the saved bytes match it exactly.
		assertArrayEquals (resource (20), saved ());
	}

	@Test
	public void g_saveNewTrackLoadAndSound ()
	{
		toRoot ();
		MainCanvas.tapCount = 4;
		pick (32);
		waitState (1);
		// Draws a short line on an empty track, so the slot receives a track with lines.
		if (TrackModel.blocks.length == 0)
		{
			press (FIRE);
			hold (RIGHT, 5);
			press (FIRE);
		}
		byte track[] = saved ();
		gameMenu (119);
		waitState (19);
		pickRow (0);
		// An occupied slot asks for confirmation on page 121 before saving over it.
		if (MainCanvas.slotUsed [0])
		{
			waitPage (121);
			press (LEFT_SOFT);
		}
		waitState (26);
		while (MainCanvas.scrollPos > 0)
			press (-8);
		// Two taps on 8 give U, the second letter of that key, as the slot name.
		type ("88");
		press (LEFT_SOFT);
		waitState (1);
		assertEquals ("U", MainCanvas.slotNames [0]);
		// Saving over it asks first
		gameMenu (119);
		waitState (19);
		pickRow (0);
		waitPage (121);
		press (RIGHT_SOFT);
		waitState (19);
		press (RIGHT_SOFT);
		// New track: Yes clears it, No goes back to it
		gameMenu (15);
		waitPage (121);
		press (LEFT_SOFT);
		// Checked right after Yes: the track is already empty once that frame has run.
		assertEquals (0, TrackModel.blocks.length);
		press (RIGHT_SOFT);
		waitState (1);
		assertEquals (0, TrackModel.blocks.length);
		gameMenu (120);
		waitState (20);
		pickRow (0);
		waitState (1);
		// Loading slot 0 restores exactly the bytes taken before saving.
		assertArrayEquals (track, saved ());
		gameMenu (102);
		waitState (21);
		pickRow (2);
		waitState (1);
		assertEquals (0, CanvasBase.settings [1]);
		assertEquals (1, TrackModel.effectsLevel);
		gameMenu (17);
		waitMenu (0);
	}

	@Test
	public void h1_uploadKeepsTheIdAndReportsTakenNames () throws Exception
	{
		toRoot ();
		// Nickname at 148, id at 7 and track name at 54 are written straight into settings, where
		// the upload screens read them.
		CanvasBase.writeString ("Rider", 148);
		CanvasBase.writeString ("", 7);
		CanvasBase.writeString ("Hill", 54);
		pick (53);
		waitMenu (5);
		uploaded = saved ();
		pick (56);
		waitState (42);
		press (LEFT_SOFT);
		waitPage (56);
		assertEquals (CanvasBase.text (79), String.join (" ", MainCanvas.bodyLines));
		String id = CanvasBase.readString (7);
		// The empty id is replaced by one of at least 8 characters that the server returns.
		assertTrue (id, id.length () >= 8);
		press (LEFT_SOFT);
		waitMenu (5);
		// A new phone: ER|id|1 keeps the new id and goes back to the name
		CanvasBase.writeString ("", 7);
		pick (56);
		waitState (42);
		press (LEFT_SOFT);
		waitPage (98);
		assertEquals (CanvasBase.text (80), String.join (" ", MainCanvas.bodyLines));
		String other = CanvasBase.readString (7);
		assertTrue (other, (other.length () >= 8) && !other.equals (id));
		press (LEFT_SOFT);
		waitState (42);
		// ER|2: the nickname is held under another id, so back to the nickname
		CanvasBase.writeString ("Hill two", 54);
		press (LEFT_SOFT);
		waitPage (98);
		assertEquals (CanvasBase.text (81), String.join (" ", MainCanvas.bodyLines));
		press (LEFT_SOFT);
		waitState (10);
		press (RIGHT_SOFT);
		waitMenu (5);
		// Restores the first id so the later tests act as the owner of Hill.
		CanvasBase.writeString (id, 7);
	}

	@Test
	public void h2_newestListHasPagerRows () throws Exception
	{
		// 25 tracks by another owner plus h1's Hill make 26 records, newest first: page 1 has
		// Dune24 to Dune5 and a pager row (text 86), 21 labels; page 2 has a back row (text 85),
		// Dune4 to Dune0 and Hill, 7 labels.
		for (int index = 0; index < 25; ++index)
			assertTrue (post ("name=Dune" + index + "&nick=Other&id=30000000").startsWith ("OK|"));
		toRoot ();
		pick (53);
		waitMenu (5);
		pick (58);
		waitState (50);
		assertEquals (26, MainCanvas.totalRecords);
		assertEquals (21, MainCanvas.itemLabels.length);
		assertEquals ("Dune24", MainCanvas.itemLabels [0]);
		assertEquals (CanvasBase.text (86), MainCanvas.itemLabels [20]);
		pickRow (20);
		until (() -> (CanvasBase.state == 50) && (MainCanvas.currentPage == 2) && (CanvasBase.nextState < 0));
		assertEquals (7, MainCanvas.itemLabels.length);
		assertEquals (CanvasBase.text (85), MainCanvas.itemLabels [0]);
		assertEquals ("Hill", MainCanvas.itemLabels [6]);
		pickRow (0);
		until (() -> (CanvasBase.state == 50) && (MainCanvas.currentPage == 1) && (CanvasBase.nextState < 0));
		assertEquals (21, MainCanvas.itemLabels.length);
	}

	/**
	 *	Searches the server by name from the Online menu
	 */
	static void search (String name)
	{
		toRoot ();
		pick (53);
		waitMenu (5);
		// Search text goes at offset 195; the field at 242 is emptied.
		CanvasBase.writeString (name, 195);
		CanvasBase.writeString ("", 242);
		pick (60);
		waitState (43);
		press (LEFT_SOFT);
		waitState (50);
	}

	@Test
	public void h3_searchByPartOfAName ()
	{
		search ("ill");
		// A part of the name matches; no match leaves itemLabels null and shows text 83.
		assertArrayEquals (new String[]{"Hill"}, MainCanvas.itemLabels);
		search ("nothing");
		assertNull (MainCanvas.itemLabels);
		assertEquals (CanvasBase.text (83), String.join (" ", MainCanvas.bodyLines));
		press (LEFT_SOFT);
		waitMenu (5);
	}

	@Test
	public void h4_downloadRideAndRate () throws Exception
	{
		search ("Hill");
		pickRow (0);
		waitState (1);
		// A downloaded track starts in ride mode, marked shared, with the same bytes h1 uploaded.
		assertEquals (2, TrackModel.mode);
		assertTrue (TrackModel.shared);
		assertArrayEquals (uploaded, saved ());
		gameMenu (16);
		until (() -> (CanvasBase.state == 3) && "Hill".equals (MainCanvas.title));
		press (LEFT_SOFT);
		waitState (48);
		pickRow (1);
		until (() -> (CanvasBase.state == 3) && (CanvasBase.nextState < 0) && String.join (" ", MainCanvas.bodyLines).equals (CanvasBase.text (78)));
		press (LEFT_SOFT);
		waitState (1);
		// The list shows the vote: 4 stars from row 1
		search ("Hill");
		assertEquals (1, ((int[])field ("voteCounts")) [0]);
		// The rating reflects h4's vote on row 1: one vote, worth 4.
		assertEquals (4, ((int[])field ("ratings")) [0]);
	}

	@Test
	public void i_networkFailureShowsTheErrorScreen () throws Exception
	{
		String port = System.getProperty ("http.proxyPort");
		// Binding and closing a port leaves nothing listening there, so each game request through
		// it fails.
		java.net.ServerSocket closed = new java.net.ServerSocket (0);
		System.setProperty ("http.proxyPort", String.valueOf (closed.getLocalPort ()));
		closed.close ();
		try
		{
			toRoot ();
			pick (53);
			waitMenu (5);
			pick (58);
			// The failure lands on page 98 with text 99.
			waitPage (98);
			assertEquals (CanvasBase.text (99), String.join (" ", MainCanvas.bodyLines));
			press (LEFT_SOFT);
			waitMenu (5);
		}
		finally
		{
			// Restored even if an assertion fails, so later tests reach the server again.
			System.setProperty ("http.proxyPort", port);
		}
	}

	@Test
	public void j_moreGames ()
	{
		toRoot ();
		pick (183);
		waitState (64);
		assertEquals (Assets.titleText, MainCanvas.title);
		// The left soft label shows the link; pressing it leaves the game on state 64.
		assertEquals (Assets.launchUrl, CanvasBase.commands [0]);
		press (LEFT_SOFT);
		assertEquals (64, CanvasBase.state);
		press (RIGHT_SOFT);
		waitMenu (0);
	}

	@Test
	public void k_tellAFriendEndsUnsent ()
	{
		toRoot ();
		pick (229);
		waitPage (229);
		press (LEFT_SOFT);
		waitState (80);
		while (MainCanvas.scrollPos > 0)
			press (-8);
		// '#' adds nothing and the left soft label stays empty; eleven digits are cut to ten.
		type ("#");
		assertEquals ("", CanvasBase.readString (289));
		assertNull (CanvasBase.commands [0]);
		type ("55512345678");
		assertEquals ("5551234567", CanvasBase.readString (289));
		press (LEFT_SOFT);
		waitPage (98);
		// Sending the number ends on page 98 with text 224.
		assertEquals (CanvasBase.text (224), String.join (" ", MainCanvas.bodyLines));
		press (LEFT_SOFT);
		waitMenu (0);
	}

	@Test
	public void z_exitSavesTheSettings () throws Exception
	{
		toRoot ();
		CanvasBase.writeString ("Kept", 148);
		pick (1);
		waitMenu (2);
		// Confirming exit enters state 7, where nextFrame stops the timer and writes settings as
		// record 1 before the MIDlet ends, so nothing can wait on frames afterwards.
		pick (1);
		until (() -> CanvasBase.state == 7);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore ("Settings", false);
		assertArrayEquals (CanvasBase.settings, store.getRecord (1));
		store.closeRecordStore ();
	}

	/* ----- Track, rider, settings and keypad rules ----- */

	@Test
	public void trackSaveLoadRoundTripAndView () throws Exception
	{
		// Holding the lock keeps frames out while the static track is swapped.
		synchronized (CanvasBase.lock)
		{
			TrackModel.blocks = new short[]{-5, 10, 300, -20};
			TrackModel.startX = 7;
			TrackModel.startY = -3;
			byte data[] = saved ();
			TrackModel.blocks = new short [0];
			TrackModel.startX = TrackModel.startY = 0;
			TrackModel.shared = true;
			// Setting shared and blockCount first shows that load resets both.
			TrackModel.blockCount = 4;
			TrackModel.load (data);
			assertArrayEquals (new short[]{-5, 10, 300, -20}, TrackModel.blocks);
			assertEquals (7, TrackModel.startX);
			assertEquals (-3, TrackModel.startY);
			assertFalse (TrackModel.shared);
			assertEquals (0, TrackModel.blockCount);
			// Screen to world and back, two pixels a unit at zoom 32
			TrackModel.zoom = 32;
			// At zoom 32, centerX(100, 40) gives offsetX = 100 - 40*16/32 = 80, so screenX(110) =
			// (110-80)*32/16 = 60 and worldX(-70) = 80 + (-70*16/32) = 45.
			TrackModel.centerX (100, 40, 0);
			TrackModel.centerY (-60, 30, 0);
			assertEquals (40, TrackModel.screenX (100, 0));
			assertEquals (30, TrackModel.screenY (-60, 0));
			assertEquals (100, TrackModel.worldX (40, 0));
			assertEquals (-60, TrackModel.worldY (30, 0));
			assertEquals (60, TrackModel.screenX (110, 0));
			assertEquals (45, TrackModel.worldX (-70, 0));
		}
	}

	@Test
	public void riderSlidesDownASlopeAndFallsOffItsEnd ()
	{
		synchronized (CanvasBase.lock)
		{
			int p[] = TrackModel.riderPoints;
			// Slope of 1/2: the first step gives speedY 3, lands at y 0, then along =
			// (3*500)/(1000*1000+500*500) = 0.0012, so speed becomes (1.2, 0.6), along the line.
			TrackModel.blocks = new short[]{0, 0, 100, 50};
			TrackModel.startX = TrackModel.startY = 0;
			TrackModel.stopRider ();
			TrackModel.resetRider ();
			for (int step = 0; step < 10; ++step)
				TrackModel.step ();
			assertTrue (p [8] > 0);
			assertEquals (p [8] / 2.0, p [9], 1);
			// The line ends at 1000 tenths; 10 more steps past it must leave the rider below the
			// slope's extension.
			for (int step = 0; (step < 500) && (p [8] <= 1000); ++step)
				TrackModel.step ();
			for (int step = 0; step < 10; ++step)
				TrackModel.step ();
			assertTrue (p [8] > 1000);
			assertTrue (p [9] > p [8] / 2 + 10);
			// On a flat line the rider stays put
			TrackModel.blocks = new short[]{-100, 0, 100, 0};
			TrackModel.stopRider ();
			TrackModel.resetRider ();
			for (int step = 0; step < 20; ++step)
				TrackModel.step ();
			assertEquals (0, p [8]);
			assertEquals (0, p [9]);
		}
	}

	@Test
	public void settingsStringsStayAtTheirOffsets ()
	{
		synchronized (CanvasBase.lock)
		{
			String nick = CanvasBase.readString (148), search = CanvasBase.readString (242);
			CanvasBase.writeString ("Nick", 148);
			// The first byte holds the length.
			assertEquals (4, CanvasBase.settings [148]);
			assertEquals ("Nick", CanvasBase.readString (148));
			String name = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstu";
			// 47 characters are cut to 46, so the string fills 195 to 241 and the field at 242
			// stays as it was.
			CanvasBase.writeString (name, 195);
			assertEquals (name.substring (0, 46), CanvasBase.readString (195));
			assertEquals ("Nick", CanvasBase.readString (148));
			assertEquals (search, CanvasBase.readString (242));
			CanvasBase.writeString (nick, 148);
		}
	}

	@Test
	public void multiTapCyclesAndFieldsKeepTheirLimits ()
	{
		synchronized (CanvasBase.lock)
		{
			String nick = CanvasBase.readString (148);
			// screenParams set as for the nickname field: the asserts show the text lands at
			// offset 148 and stops at 15 characters.
			MainCanvas.screenParams = new int[]{44, 2, -1, 97, 148, 15, 0};
			CanvasBase.writeString ("", 148);
			MainCanvas.scrollPos = MainCanvas.listIndex = 0;
			String seen = "";
			for (int press = 0; press < 5; ++press)
			{
				// Repeated taps on 2 with no frames between them cycle A, B, C, 2 and then wrap to
				// a.
				CanvasBase.keyChar = '2';
				canvas.handleTextInput ();
				seen += CanvasBase.readString (148) + ",";
			}
			assertEquals ("A,B,C,2,a,", seen);
			for (int press = 0; press < 20; ++press)
			{
				// Eleven frames between presses end each tap, so every 3 adds a new d until the
				// 15-character limit.
				CanvasBase.frame += 11;
				CanvasBase.keyChar = '3';
				canvas.handleTextInput ();
			}
			assertEquals ("addddddddddddd", CanvasBase.readString (148).substring (0, 14));
			assertEquals (15, CanvasBase.readString (148).length ());
			// The phone number takes digits only, ten at most
			MainCanvas.screenParams = new int[]{229, 81, 2, 231, 289, 10, 1};
			CanvasBase.writeString ("", 289);
			MainCanvas.scrollPos = 0;
			// Only digits are taken, and the eleventh is dropped.
			for (char key : "#12345678901".toCharArray ())
			{
				CanvasBase.keyChar = key;
				canvas.handleTextInput ();
			}
			assertEquals ("1234567890", CanvasBase.readString (289));
			CanvasBase.writeString (nick, 148);
		}
		// Called outside the lock: waitMenu needs frames to run, and the frame thread cannot take
		// the lock while this thread holds it.
		toRoot ();
	}
}
