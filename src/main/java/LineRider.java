import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows MainCanvas, whose constructor goes full screen and starts the frame cycle.
 */
public class LineRider extends MIDlet
{
	/**
	 * The running MIDlet, for its application properties.
	 */
	public static LineRider midlet;


	protected void startApp ()
	{
		midlet = this;
		Display.getDisplay (this).setCurrent (new MainCanvas ());
	}


	protected void pauseApp ()
	{
	}


	protected void destroyApp (boolean unconditional)
	{
	}
}
