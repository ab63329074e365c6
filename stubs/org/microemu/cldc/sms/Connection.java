package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's "sms://" connections, which MicroEmulator's Connector finds by this
 * name: a phone without a messaging service, so every send fails.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
	public javax.microedition.io.Connection openConnection (String name, int mode, boolean timeouts)
	{
		return this;
	}


	public Message newMessage (String type)
	{
		return new TextMessage ()
		{
			public void setPayloadText (String text)
			{
			}
		};
	}


	public void send (Message message) throws IOException
	{
		throw new IOException ("No messaging service");
	}


	public void close ()
	{
	}
}
