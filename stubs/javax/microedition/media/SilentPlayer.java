// The Player handed out by the stand-in Manager: it keeps the MMAPI states and plays nothing.
package javax.microedition.media;

import java.util.Vector;

final class SilentPlayer implements Player
{
	private final String contentType;
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int loopsLeft;
	// Counts start() calls, so a waiting thread can tell if its play is still the current one.
	private int playNumber;
	private long startedAt;
	private long mediaTime;

	SilentPlayer(String type, int length)
	{
		contentType = type;
		// One second plus 100 ms per KB of data, at most four seconds (kept in microseconds).
		duration = Math.min(1000 + (length / 1024) * 100, 4000) * 1000L;
	}

	// CLOSED is 0, below UNREALIZED (100), REALIZED, PREFETCHED and STARTED (400).
	private void need(int leastState)
	{
		if (state < leastState)
		{
			throw new IllegalStateException(state == CLOSED ? "Player is closed" : "Player is unrealized");
		}
	}

	public synchronized void realize() throws MediaException
	{
		need(UNREALIZED);
		state = Math.max(state, REALIZED);
	}

	public synchronized void prefetch() throws MediaException
	{
		need(UNREALIZED);
		state = Math.max(state, PREFETCHED);
	}

	public void start() throws MediaException
	{
		final int number;
		long time;
		synchronized (this)
		{
			prefetch();
			if (state == STARTED)
			{
				return;
			}
			state = STARTED;
			startedAt = System.currentTimeMillis();
			loopsLeft = loopCount;
			number = ++playNumber;
			time = mediaTime;
		}
		Thread waiter = new Thread()
		{
			public void run()
			{
				play(number);
			}
		};
		waiter.setDaemon(true);
		waiter.start();
		notifyListeners(PlayerListener.STARTED, new Long(time));
	}

	// Runs on the thread of one start() call; each pass "plays" until the duration is reached.
	private void play(int number)
	{
		boolean ended = false;
		while (!ended)
		{
			synchronized (this)
			{
				long left;
				while (state == STARTED && playNumber == number && (left = duration - playedTime()) > 0)
				{
					try
					{
						wait(left / 1000 + 1);
					}
					catch (InterruptedException ex) { }
				}
				if (state != STARTED || playNumber != number)
				{
					return;
				}
				mediaTime = 0;
				startedAt = System.currentTimeMillis();
				// A loop count of -1 never runs out.
				loopsLeft -= loopsLeft > 0 ? 1 : 0;
				ended = loopsLeft == 0;
				state = ended ? PREFETCHED : STARTED;
			}
			notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
		}
	}

	private long playedTime()
	{
		return Math.min(mediaTime + (System.currentTimeMillis() - startedAt) * 1000L, duration);
	}

	public void stop() throws MediaException
	{
		long time;
		synchronized (this)
		{
			need(UNREALIZED);
			if (state != STARTED)
			{
				return;
			}
			mediaTime = time = playedTime();
			state = PREFETCHED;
			notifyAll();
		}
		notifyListeners(PlayerListener.STOPPED, new Long(time));
	}

	public void deallocate()
	{
		try
		{
			stop();
		}
		catch (MediaException ex) { }
		synchronized (this)
		{
			state = Math.min(state, REALIZED);
		}
	}

	public void close()
	{
		if (getState() == CLOSED)
		{
			return;
		}
		deallocate();
		synchronized (this)
		{
			state = CLOSED;
		}
		notifyListeners(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException
	{
		need(REALIZED);
		mediaTime = Math.max(0, Math.min(now, duration));
		startedAt = System.currentTimeMillis();
		notifyAll();
		return mediaTime;
	}

	public synchronized long getMediaTime()
	{
		need(UNREALIZED);
		return state == STARTED ? playedTime() : mediaTime;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized long getDuration()
	{
		need(UNREALIZED);
		return duration;
	}

	public synchronized String getContentType()
	{
		need(REALIZED);
		return contentType;
	}

	// A count of -1 loops until stopped; END_OF_MEDIA is reported at the end of every pass.
	public synchronized void setLoopCount(int count)
	{
		need(UNREALIZED);
		if (state == STARTED)
		{
			throw new IllegalStateException("Player is started");
		}
		if (count == 0 || count < -1)
		{
			throw new IllegalArgumentException("Bad loop count");
		}
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener)
	{
		need(UNREALIZED);
		if (listener != null && !listeners.contains(listener))
		{
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener)
	{
		need(UNREALIZED);
		listeners.removeElement(listener);
	}

	public Control[] getControls()
	{
		need(REALIZED);
		return new Control[0];
	}

	public Control getControl(String type)
	{
		need(REALIZED);
		return null;
	}

	// Called without holding the player's lock, so listeners may call back into the player.
	private void notifyListeners(String event, Object data)
	{
		PlayerListener[] copy;
		synchronized (listeners)
		{
			copy = new PlayerListener[listeners.size()];
			listeners.copyInto(copy);
		}
		for (int i = 0; i < copy.length; i++)
		{
			copy[i].playerUpdate(this, event, data);
		}
	}
}
