import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The track, its rider and the view onto them, all static; an instance paints them. The track is
 * a list of lines in world units, four shorts each (x1, y1, x2, y2), y growing downward. The view
 * shows world point (offsetX, offsetY) at the screen's top left, zoom / 16 pixels to the unit.
 */
public class TrackModel
{
	public static       short   blocks[] = new short [0], savedBlocks[];
	/**
	 * Line shorts of the built-in track this one came from, 0 for any other track.
	 */
	public static       int     blockCount;
	public static       int     offsetX, offsetY, zoom = 16;
	/**
	 * Asks paint to draw the track anew; paint draws it whole every time.
	 */
	public static       boolean dirty;
	/**
	 * 0 editing, 2 riding.
	 */
	public static       int     mode;
	public static       int     selectedTrack, effectsLevel;
	/**
	 * Cleared when a slot is loaded.
	 */
	public static       boolean keepLines, keepDots;
	/**
	 * Set while the track is one downloaded from the server.
	 */
	public static       boolean shared;
	/**
	 * The rider's five points, x and y interleaved, in tenths of a world unit. Point 4 (index 8
	 * and 9) is the one that touches the track; the others are drawn around it.
	 */
	public static       int     riderPoints[] = new int [10];
	/**
	 * Where the rider starts, in world units.
	 */
	public static       int     startX, startY;
	/**
	 * Rider's shape: points 0 to 3 relative to point 4, in tenths.
	 */
	private static final int    shape[] = {-80, -15, 80, -15, 0, -15, 0, -120};
	private static      double  riderX, riderY, speedX, speedY;


	/**
	 *	Reads a track written by save
	 */
	public static void load (byte data[]) throws IOException
	{
		load (new DataInputStream (new ByteArrayInputStream (data)));
	}


	public static void load (DataInputStream input) throws IOException
	{
		int x = input.readShort ();
		int y = input.readShort ();
		short lines[] = new short [input.readShort ()];
		for (int index = 0; index < lines.length; ++index)
			lines [index] = input.readShort ();
		startX = x;
		startY = y;
		blocks = lines;
		blockCount = 0;
		shared = false;
	}


	/**
	 *	Writes the start point, the number of line shorts and the lines
	 */
	public static void save (DataOutputStream output)
	{
		try
		{
			output.writeShort (startX);
			output.writeShort (startY);
			output.writeShort (blocks.length);
			for (int index = 0; index < blocks.length; ++index)
				output.writeShort (blocks [index]);
		}
		catch (IOException e)
		{
		}
	}


	/* ----- View ----- */

	/**
	 *	World x under screen x
	 */
	public static int worldX (int x, int unused)
	{
		return offsetX + x * 16 / zoom;
	}


	public static int worldY (int y, int unused)
	{
		return offsetY + y * 16 / zoom;
	}


	/**
	 *	Screen x of world x; screenY likewise
	 */
	public static int screenX (int x, int unused)
	{
		return (x - offsetX) * zoom / 16;
	}


	public static int screenY (int y, int unused)
	{
		return (y - offsetY) * zoom / 16;
	}


	/**
	 *	Moves the view so that world x is at screen x
	 */
	public static void centerX (int x, int screen, int unused)
	{
		offsetX = x - screen * 16 / zoom;
	}


	public static void centerY (int y, int screen, int unused)
	{
		offsetY = y - screen * 16 / zoom;
	}


	/**
	 *	Centres the view on the rider
	 */
	public static void followRider ()
	{
		centerX (riderPoints [8] / 10, CanvasBase.width / 2, 0);
		centerY (riderPoints [9] / 10, CanvasBase.bottom / 2, 0);
	}


	/**
	 *	An empty track, with the rider and the view at the start
	 */
	public static void newTrack ()
	{
		blocks = new short [0];
		blockCount = 0;
		shared = false;
		startX = 0;
		startY = 0;
		stopRider ();
		resetRider ();
		followRider ();
		dirty = true;
	}


	/* ----- Rider ----- */

	/**
	 *	Stops the ride
	 */
	public static void stopRider ()
	{
		speedX = 0;
		speedY = 0;
	}


	/**
	 *	Puts the rider at the track's start
	 */
	public static void resetRider ()
	{
		riderX = startX * 10;
		riderY = startY * 10;
		place ();
	}


	/**
	 *	One frame of the ride: gravity, then the rider slides along a line it meets
	 */
	public static void step ()
	{
		double lastX = riderX, lastY = riderY;
		speedY += 3;
		riderX += speedX;
		riderY += speedY;
		for (int index = 0; index + 3 < blocks.length; index += 4)
		{
			double x1 = blocks [index] * 10, y1 = blocks [index + 1] * 10, x2 = blocks [index + 2] * 10, y2 = blocks [index + 3] * 10;
			if ((x1 == x2) || (riderX < Math.min (x1, x2)) || (riderX > Math.max (x1, x2)))
				continue;
			//	Landed on the line from above: stand on it and keep the speed along it
			double lineY = y1 + (y2 - y1) * (riderX - x1) / (x2 - x1);
			double lastLineY = y1 + (y2 - y1) * (lastX - x1) / (x2 - x1);
			if ((riderY >= lineY) && (lastY <= lastLineY + 10))
			{
				riderY = lineY;
				double length = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
				double along = (speedX * (x2 - x1) + speedY * (y2 - y1)) / length;
				speedX = along * (x2 - x1);
				speedY = along * (y2 - y1);
				break;
			}
		}
		place ();
	}


	private static void place ()
	{
		riderPoints [8] = (int)riderX;
		riderPoints [9] = (int)riderY;
		for (int index = 0; index < 8; ++index)
			riderPoints [index] = riderPoints [8 + index % 2] + shape [index];
	}


	/**
	 *	Draws the lines and the rider in the current view
	 */
	public void paint (Graphics g)
	{
		g.setColor (0x00ffffff);
		g.fillRect (0, 0, CanvasBase.width, CanvasBase.height);
		g.setColor (0x00000000);
		for (int index = 0; index + 3 < blocks.length; index += 4)
			g.drawLine (screenX (blocks [index], 0), screenY (blocks [index + 1], 0), screenX (blocks [index + 2], 0), screenY (blocks [index + 3], 0));
		g.setColor (0x00ff0000);
		int x[] = new int [5], y[] = new int [5];
		for (int point = 0; point < 5; ++point)
		{
			x [point] = screenX (riderPoints [2 * point] / 10, 0);
			y [point] = screenY (riderPoints [2 * point + 1] / 10, 0);
		}
		g.drawLine (x [0], y [0], x [1], y [1]);
		g.drawLine (x [2], y [2], x [3], y [3]);
		g.fillArc (x [3] - 3, y [3] - 3, 7, 7, 0, 360);
		dirty = false;
	}
}
