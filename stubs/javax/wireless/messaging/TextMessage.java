package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API: a message that carries text.
 */
public interface TextMessage extends Message
{
	public void setPayloadText (String text);
}
