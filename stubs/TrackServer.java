import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's track server, which cannot be had here: keeps uploaded tracks in memory
 * and answers upload, track, rate and tracks requests in the game's reply format. The phone
 * reaches it as its HTTP proxy. Run: java TrackServer PORT
 */
public class TrackServer
{
	/**
	 * One uploaded track: its name, its author's nick and id, its bytes and its ratings.
	 */
	static class Track
	{
		String name, nick, owner;
		byte data[];
		int votes, total;
	}

	/**
	 * Tracks in upload order, oldest first.
	 */
	private final List<Track> tracks = new ArrayList<Track> ();
	private int lastId = 10000000;


	public static void main (String args[]) throws IOException
	{
		HttpServer server = start (Integer.parseInt (args [0]));
		System.out.println ("Track server on port " + server.getAddress ().getPort ());
	}


	/**
	 *	Serves a new, empty store on port (0 for any free one) of this machine
	 */
	public static HttpServer start (int port) throws IOException
	{
		final TrackServer store = new TrackServer ();
		HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
		server.createContext ("/", exchange -> store.handle (exchange));
		server.start ();
		return server;
	}


	private synchronized void handle (HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String> ();
		String raw = exchange.getRequestURI ().getRawQuery ();
		if (raw != null)
			for (String pair : raw.split ("&"))
			{
				int equals = pair.indexOf ('=');
				if (equals > 0)
					query.put (pair.substring (0, equals), URLDecoder.decode (pair.substring (equals + 1), "UTF-8"));
			}
		String path = exchange.getRequestURI ().getPath ();
		byte body[] = read (exchange.getRequestBody ());
		byte reply[];
		if (path.endsWith ("/upload.aspx"))
			reply = upload (query, body);
		else if (path.endsWith ("/track.aspx"))
			reply = track (query.get ("name"));
		else if (path.endsWith ("/rate.aspx"))
			reply = rate (query);
		else if (path.endsWith ("/tracks.aspx"))
			reply = list (query);
		else
			reply = bytes ("ER|");
		exchange.sendResponseHeaders (200, reply.length);
		OutputStream output = exchange.getResponseBody ();
		output.write (reply);
		output.close ();
	}


	/**
	 *	Stores the track under its name: OK|id|, ER|id|1 for a name or ER|id|2 for a nick held under
	 *	another id
	 */
	byte[] upload (Map<String, String> query, byte data[])
	{
		String name = query.get ("name"), nick = query.get ("nick"), id = query.get ("id");
		if ((name == null) || (nick == null) || name.trim ().isEmpty () || nick.trim ().isEmpty ())
			return bytes ("ER|");
		String prefix = (id == null) ? "ER|" + (id = String.valueOf (++ lastId)) + "|" : "ER|";
		Track held = find (name);
		if ((held != null) && !held.owner.equals (id))
			return bytes (prefix + "1");
		for (Track track : tracks)
			if (track.nick.equalsIgnoreCase (nick) && !track.owner.equals (id))
				return bytes (prefix + "2");
		if (held == null)
		{
			held = new Track ();
			held.name = name;
			held.owner = id;
		}
		tracks.remove (held);
		tracks.add (held);
		held.nick = nick;
		held.data = data;
		return bytes ("OK|" + id + "|");
	}


	/**
	 *	OK, one byte, then the track
	 */
	byte[] track (String name)
	{
		Track track = find (name);
		if (track == null)
			return bytes ("ER|");
		byte reply[] = new byte [3 + track.data.length];
		System.arraycopy (bytes ("OK|"), 0, reply, 0, 3);
		System.arraycopy (track.data, 0, reply, 3, track.data.length);
		return reply;
	}


	/**
	 *	Adds a rating of 0 to 5: OK|id
	 */
	byte[] rate (Map<String, String> query)
	{
		Track track = find (query.get ("name"));
		int rating;
		try
		{
			rating = Integer.parseInt (query.get ("rt"));
		}
		catch (NumberFormatException e)
		{
			return bytes ("ER|");
		}
		if ((track == null) || (rating < 0) || (rating > 5))
			return bytes ("ER|");
		track.votes++;
		track.total += rating;
		String id = query.get ("id");
		return bytes ("OK|" + ((id == null) ? String.valueOf (++ lastId) : id));
	}


	/**
	 *	OK|total|, then a line a track of page p (c tracks a page) in the order sort asks: 1 best
	 *	rated first, otherwise newest first; name and nick keep only tracks that contain them
	 */
	byte[] list (Map<String, String> query)
	{
		String name = query.getOrDefault ("name", "").toLowerCase (), nick = query.getOrDefault ("nick", "").toLowerCase ();
		List<Track> found = new ArrayList<Track> ();
		for (Track track : tracks)
			if (track.name.toLowerCase ().contains (name) && track.nick.toLowerCase ().contains (nick))
				found.add (0, track);
		if ("1".equals (query.get ("sort")))
			found.sort ((a, b) -> Double.compare (mean (b), mean (a)));
		int page, count;
		try
		{
			page = Integer.parseInt (query.get ("p"));
			count = Integer.parseInt (query.get ("c"));
		}
		catch (NumberFormatException e)
		{
			return bytes ("ER|");
		}
		StringBuilder reply = new StringBuilder ("OK|" + found.size () + "|\n");
		for (int index = Math.max (0, (page - 1) * count); index < Math.min (found.size (), page * count); ++index)
		{
			Track track = found.get (index);
			reply.append (track.name).append ('|').append (track.nick).append ('|').append (track.votes).append ('|');
			if (track.votes > 0)
				reply.append (track.total).append ('|');
			reply.append ('\n');
		}
		return bytes (reply.toString ());
	}


	private static double mean (Track track)
	{
		return (track.votes == 0) ? -1 : (double)track.total / track.votes;
	}


	private Track find (String name)
	{
		for (Track track : tracks)
			if (track.name.equals (name))
				return track;
		return null;
	}


	private static byte[] bytes (String text)
	{
		try
		{
			return text.getBytes ("ISO-8859-1");
		}
		catch (IOException e)
		{
			throw new RuntimeException (e);
		}
	}


	private static byte[] read (InputStream input) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream ();
		byte buffer[] = new byte [1024];
		for (int count; (count = input.read (buffer)) > 0;)
			output.write (buffer, 0, count);
		return output.toByteArray ();
	}
}
