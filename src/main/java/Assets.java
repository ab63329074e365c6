import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Content of the "more games" screen (state 64), and the text-message sender.
 */
public class Assets
{
	public static String titleText = "More games";
	public static String bodyText = "More of our games wait on our site.\nOpen the link with the left key.";
	/**
	 * Empty: no logo and no music on the screen.
	 */
	public static byte   logoData[] = new byte [0], musicData[] = new byte [0];
	public static String launchUrl = "http://games.example/";


	/**
	 *	Opens the link in the phone's browser
	 */
	public static void openLink ()
	{
		try
		{
			LineRider.midlet.platformRequest (launchUrl);
		}
		catch (Exception e)
		{
		}
	}


	/**
	 *	Sends text as a text message to number; true when it went
	 */
	public static boolean verify (String number, String text)
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection)Connector.open ("sms://" + number);
			TextMessage message = (TextMessage)connection.newMessage (MessageConnection.TEXT_MESSAGE);
			message.setPayloadText (text);
			connection.send (message);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				connection.close ();
			}
			catch (Exception e)
			{
			}
		}
	}
}
