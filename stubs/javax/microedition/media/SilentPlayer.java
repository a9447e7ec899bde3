// The Player handed out by the stand-in Manager: it keeps the MMAPI states and plays nothing.
package javax.microedition.media;

import java.util.Vector;

final class SilentPlayer implements Player
{
	private final String contentType;
	// Play time in microseconds: one second plus 100 ms per KB of data, at most four seconds.
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	// Counts start() calls, so a waiting thread can tell if its play is still the current one.
	private int playNumber;

	SilentPlayer(String type, int length)
	{
		contentType = type;
		duration = Math.min(1000 + length / 1024 * 100, 4000) * 1000L;
	}

	private void need(int leastState)
	{
		if (state < leastState)
		{
			throw new IllegalStateException(state == CLOSED ? "Player is closed" : "Player is unrealized");
		}
	}

	public synchronized void realize()
	{
		need(UNREALIZED);
		state = Math.max(state, REALIZED);
	}

	public synchronized void prefetch()
	{
		need(UNREALIZED);
		state = Math.max(state, PREFETCHED);
	}

	public void start()
	{
		final int number;
		synchronized (this)
		{
			prefetch();
			if (state == STARTED)
			{
				return;
			}
			state = STARTED;
			number = ++playNumber;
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
		notifyListeners(PlayerListener.STARTED, new Long(0));
	}

	// Runs on the thread of one start() call and ends the media once its play time has passed.
	private void play(int number)
	{
		synchronized (this)
		{
			long end = System.currentTimeMillis() + duration / 1000;
			long left;
			while (state == STARTED && playNumber == number && (left = end - System.currentTimeMillis()) > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException ex) { }
			}
			if (state != STARTED || playNumber != number)
			{
				return;
			}
			state = PREFETCHED;
		}
		notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
	}

	public void stop()
	{
		synchronized (this)
		{
			need(UNREALIZED);
			if (state != STARTED)
			{
				return;
			}
			state = PREFETCHED;
			notifyAll();
		}
		notifyListeners(PlayerListener.STOPPED, new Long(0));
	}

	public void deallocate()
	{
		stop();
		synchronized (this)
		{
			state = Math.min(state, REALIZED);
		}
	}

	public void close()
	{
		if (state != CLOSED)
		{
			deallocate();
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now)
	{
		need(REALIZED);
		return 0;
	}

	public long getMediaTime()
	{
		need(UNREALIZED);
		return 0;
	}

	public synchronized int getState()
	{
		return state;
	}

	public long getDuration()
	{
		return duration;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setLoopCount(int count)
	{
	}

	public void addPlayerListener(PlayerListener listener)
	{
		need(UNREALIZED);
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener)
	{
		listeners.removeElement(listener);
	}

	public Control[] getControls()
	{
		return new Control[0];
	}

	public Control getControl(String type)
	{
		return null;
	}

	// Called without holding the player's lock, so listeners may call back into the player.
	private void notifyListeners(String event, Object data)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}
}
