import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas under MainCanvas: the frame cycle, the keys, the soft-key bar, the settings
 * kept between runs, the text table, the resources and the drawing helpers. MainCanvas supplies
 * tick (set a state up), handleKey (run it each frame) and paintScreen (draw it).
 */
public abstract class CanvasBase extends Canvas
{
	//	State machine
	public static       int     state = -1, nextState = 12, frame;
	/**
	 * Set by handleKey each frame; a pending nextState is entered only on a frame that ends with it
	 * still set.
	 */
	public static       boolean changed;
	//	Keys: keyCode is one press, gameAction is held until released, keyChar is the raw last key
	public static       int     keyCode, gameAction, keyChar;
	//	Screen layout
	public static       Font    fonts[] = {Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
	public static       int     textHeight = fonts [0].getHeight (), lineHeight = textHeight + 1, itemHeight = fonts [1].getHeight (), menuTop = itemHeight + 2;
	public static       int     width, height, bottom;
	/**
	 * Soft-key labels, left then right; [0] is null while there is no left label.
	 */
	public static       String  commands[] = new String [2];
	public static       byte    settings[] = new byte [360];
	public static       TrackModel background = new TrackModel ();
	/**
	 * Frames and key events take turns on this lock.
	 */
	public static final Object  lock = new Object ();
	private static      String  texts[];
	private static      Image   icons[] = new Image [50];
	private static      Timer   timer = new Timer ();

	public abstract void tick ();
	public abstract void handleKey ();
	public abstract void paintScreen (Graphics g);


	/**
	 *	Goes full screen, reads the settings and starts the frame cycle
	 */
	public CanvasBase ()
	{
		setFullScreenMode (true);
		width = getWidth ();
		height = getHeight ();
		bottom = height - textHeight - 2;
		try
		{
			RecordStore store = RecordStore.openRecordStore ("Settings", true);
			if (store.getNumRecords () > 0)
			{
				byte data[] = store.getRecord (1);
				System.arraycopy (data, 0, settings, 0, Math.min (data.length, settings.length));
			}
			store.closeRecordStore ();
		}
		catch (Exception e)
		{
		}
		timer.schedule (new TimerTask ()
		{
			public void run ()
			{
				nextFrame ();
			}
		}, 0, 50);
	}


	/**
	 *	One frame: the state's work, a pending state switch, then a repaint
	 */
	public final void nextFrame ()
	{
		synchronized (lock)
		{
			++ frame;
			handleKey ();
			keyCode = 0;
			if (changed && (nextState >= 0))
			{
				state = nextState;
				nextState = -1;
				frame = 0;
				tick ();
				//	Leave the program
				if (state == 7)
				{
					timer.cancel ();
					unlockLevels ();
					if (MainCanvas.music != null)
						MainCanvas.music.close ();
					LineRider.midlet.notifyDestroyed ();
				}
			}
		}
		repaint ();
	}


	/**
	 *	Draws the current state and the soft-key bar below bottom
	 */
	public final void paint (Graphics g)
	{
		synchronized (lock)
		{
			paintScreen (g);
			g.setClip (0, 0, width, height);
			g.setColor (0x00ffffff);
			g.fillRect (0, bottom + 1, width, height - bottom - 1);
			g.setColor (0x000066ff);
			if (commands [0] != null)
				drawText (g, commands [0], 2, height, Graphics.LEFT | Graphics.BOTTOM, 0);
			if (commands [1] != null)
				drawText (g, commands [1], width - 2, height, Graphics.RIGHT | Graphics.BOTTOM, 0);
		}
	}


	/**
	 *	Left soft key becomes 8, the right one -7, arrows and fire their game action
	 */
	public final void keyPressed (int code)
	{
		synchronized (lock)
		{
			keyChar = code;
			gameAction = 0;
			try
			{
				gameAction = getGameAction (code);
			}
			catch (Exception e)
			{
			}
			if (code == -6)
				keyCode = 8;
			else if ((code == -7) || (gameAction == 0))
				keyCode = code;
			else
				keyCode = gameAction;
		}
	}


	public final void keyReleased (int code)
	{
		gameAction = 0;
	}


	/* ----- Soft keys ----- */

	/**
	 *	Soft-key labels from text ids, -1 for none
	 */
	public final static void setSoftKeys (int left, int right)
	{
		setSoftKeyLabels ((left < 0) ? null : text (left), (right < 0) ? null : text (right));
	}


	public final static void setSoftKeyLabels (String left, String right)
	{
		commands [0] = left;
		commands [1] = right;
	}


	/* ----- Settings ----- */

	/**
	 *	Writes the settings, and with them a paid unlock in settings[6], to the record store
	 */
	public final static void unlockLevels ()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore ("Settings", true);
			try
			{
				if (store.getNumRecords () > 0)
					store.setRecord (1, settings, 0, settings.length);
				else
					store.addRecord (settings, 0, settings.length);
			}
			finally
			{
				store.closeRecordStore ();
			}
		}
		catch (Exception e)
		{
		}
	}


	/**
	 *	String kept in settings at offset: a length byte, then up to 46 characters
	 */
	public final static String readString (int offset)
	{
		char chars[] = new char [settings [offset] & 0xff];
		for (int index = 0; index < chars.length; ++index)
			chars [index] = (char)(settings [offset + 1 + index] & 0xff);
		return new String (chars);
	}


	public final static void writeString (String value, int offset)
	{
		int length = Math.min (value.length (), 46);
		settings [offset] = (byte)length;
		for (int index = 0; index < length; ++index)
			settings [offset + 1 + index] = (byte)value.charAt (index);
	}


	/* ----- Texts and resources ----- */

	/**
	 *	Text id from the string table, one "id text" line each, with \n for a line break
	 */
	public final static String text (int id)
	{
		if (texts == null)
		{
			texts = new String [256];
			try
			{
				String table = new String (read ("/texts.txt"), "UTF-8");
				for (int start = 0, stop; start < table.length (); start = stop + 1)
				{
					if ((stop = table.indexOf ('\n', start)) < 0)
						stop = table.length ();
					int space = table.indexOf (' ', start);
					if ((space > start) && (space < stop))
						texts [Integer.parseInt (table.substring (start, space))] = replaceTag (table.substring (space + 1, stop), "\\n", "\n");
				}
			}
			catch (IOException e)
			{
			}
		}
		return (texts [id] == null) ? "" : texts [id];
	}


	/**
	 *	Bytes of resource id: 7 to 41 tracks, 45 to 49 icons and music
	 */
	public final static byte[] readResource (int id) throws IOException
	{
		return read ("/res/" + id);
	}


	private final static byte[] read (String name) throws IOException
	{
		InputStream input = CanvasBase.class.getResourceAsStream (name);
		if (input == null)
			throw new IOException (name);
		ByteArrayOutputStream output = new ByteArrayOutputStream ();
		byte buffer[] = new byte [1024];
		for (int count; (count = input.read (buffer)) > 0;)
			output.write (buffer, 0, count);
		input.close ();
		return output.toByteArray ();
	}


	private final static Image icon (int id)
	{
		if (icons [id] == null)
			try
			{
				byte data[] = readResource (id);
				icons [id] = Image.createImage (data, 0, data.length);
			}
			catch (IOException e)
			{
				icons [id] = Image.createImage (1, 1);
			}
		return icons [id];
	}


	public final static void drawIcon (Graphics g, int id, int x, int y, int anchor)
	{
		g.drawImage (icon (id), x, y, anchor);
	}


	public final static int iconWidth (int id)
	{
		return icon (id).getWidth ();
	}


	public final static int iconHeight (int id)
	{
		return icon (id).getHeight ();
	}


	/**
	 *	Stops the music, and plays it again while settings[1] is 1
	 */
	public final static void refreshMusic ()
	{
		try
		{
			if (MainCanvas.music != null)
			{
				MainCanvas.music.stop ();
				MainCanvas.music.close ();
			}
			MainCanvas.music = null;
			if (settings [1] == 1)
			{
				(MainCanvas.music = Manager.createPlayer (new ByteArrayInputStream (readResource (48)), "audio/midi")).setLoopCount (-1);
				MainCanvas.music.start ();
			}
		}
		catch (Exception e)
		{
		}
	}


	/* ----- Text helpers ----- */

	public final static void drawText (Graphics g, String s, int x, int y, int anchor, int font)
	{
		g.setFont (fonts [font]);
		g.drawString (s, x, y, anchor);
	}


	public final static int measureText (String s, int font)
	{
		return fonts [font].stringWidth (s);
	}


	public final static int charWidth (char c, int font)
	{
		return fonts [font].charWidth (c);
	}


	/**
	 *	A copy of lines with line added; null grows to one line
	 */
	public final static String[] appendLine (String lines[], String line)
	{
		String result[] = new String [(lines == null) ? 1 : lines.length + 1];
		if (lines != null)
			System.arraycopy (lines, 0, result, 0, lines.length);
		result [result.length - 1] = line;
		return result;
	}


	/**
	 *	Replaces every tag in text with value
	 */
	public final static String replaceTag (String text, String tag, String value)
	{
		for (int position = text.indexOf (tag); position >= 0; position = text.indexOf (tag, position + value.length ()))
			text = text.substring (0, position) + value + text.substring (position + tag.length ());
		return text;
	}


	public final static String replaceTagNum (String text, String tag, int value)
	{
		return replaceTag (text, tag, String.valueOf (value));
	}


	/**
	 *	Scroll bar in the 4 px left of x: the thumb shows visible of total from pos
	 */
	public final static void drawScrollbar (Graphics g, int x, int y, int h, int pos, int visible, int total)
	{
		g.setColor (0x00cccccc);
		g.fillRect (x - 4, y, 4, h);
		g.setColor (0x000066ff);
		total = Math.max (total, 1);
		g.fillRect (x - 4, y + h * Math.max (0, pos) / total, 4, Math.max (2, h * Math.min (visible, total) / total));
	}
}
