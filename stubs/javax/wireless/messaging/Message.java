package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API, which no registry serves: only what Assets calls.
 */
public interface Message
{
}
