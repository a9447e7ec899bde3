/*
 * Loads sound resources into media players kept by name, each with a loop count kept by player.
 * play stores the requested repeat count and starts the player, and the player reports back to
 * this object. At end of media, playerUpdate stops and frees the player, then restarts it while
 * its count is positive (counting down) or -1. currentPlayer holds the player last loaded, played
 * or stopped.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
	// MIDlet sound player keeping one player per sound, with looping support.
	private java.util.Vector soundNames;
	private java.util.Hashtable players = new java.util.Hashtable();
	// Remaining repeats per player; -1 repeats forever.
	private Hashtable loopCounts;
	
	public Player currentPlayer;

	SoundPlayer() {
		soundNames = new Vector();
		loopCounts = new Hashtable();
	}

	public void load(String name, String type) {
		Player player = createPlayer(name, type);
		// A sound that can't be loaded gets no player, and play and stop then skip its name.
		if (player == null) return;
		currentPlayer = player;
		players.put(name, currentPlayer);
		soundNames.addElement(name);
		Integer i = new Integer(0);
		loopCounts.put(currentPlayer,i);
	}

	public void playerUpdate(Player p, String event, Object eventData) {
		try {
			if(event.equals(END_OF_MEDIA)) {
				Integer i = (Integer) loopCounts.get(p);
				p.stop();
				p.deallocate();
				// For example, play(name, 2) gives three plays: the count goes 2→1 with a restart,
				// then 1→0 with a restart, then 0 ends.
				if(i.intValue() > 0 || i.intValue() == -1) {
					if(i.intValue() > 0)
						i = new Integer(i.intValue() -1);
					loopCounts.put(p,i);
					p.start();
				}
			}
		}
		catch(Exception e) {}
	}

	public void play(String name, int loops) {
		if (!players.containsKey(name)) return;
		currentPlayer = (Player) players.get(name);
		if (currentPlayer != null) {
			try {
				// A running sound is left alone, so its loop count is not reset.
				if(currentPlayer.getState() == Player.STARTED) {
					return;
				}
				Integer i = new Integer(loops);
				loopCounts.put(currentPlayer,i);
				currentPlayer.start();
			} catch (Exception e) { }
		}
	}
	
	public void stop(String name) {
		try {
			if (!players.containsKey(name)) return;
			currentPlayer = (Player) players.get(name);
			if (currentPlayer == null) return;
			currentPlayer.stop();
			currentPlayer.deallocate();
		} catch (MediaException ex) { }
	}

	private Player createPlayer (String name, String type) {
		InputStream is;
		Player p = null;
		try {
			is = RallyCanvas.instance.getClass().getResourceAsStream("/" + name);
			p = Manager.createPlayer(new DataInputStream(is),type);
			// Frees resources fetched at creation, so an idle sound holds none until it is
			// started.
			if(p.getState() == Player.PREFETCHED) {
				p.deallocate();
			}
			// Without this listener, end-of-media events never arrive and looping stops working.
			p.addPlayerListener(this);
		} catch (Exception e) { }
		return p;
	}
}
