package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API: a connection that makes and sends messages.
 */
public interface MessageConnection extends Connection
{
	public static final String TEXT_MESSAGE = "text";

	public Message newMessage (String type);

	public void send (Message message) throws IOException;
}
