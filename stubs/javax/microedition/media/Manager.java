/*
 * Stand-in for the phone's media device (the MMAPI Manager), used because the emulator
 * gives no player for audio/AMR. It plays nothing: its players only keep the MMAPI states
 * and, a while after start(), report END_OF_MEDIA to their listeners.
 * Compiled ahead of the emulator jar, so it replaces the emulator's own Manager.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
	private Manager()
	{
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (stream == null)
		{
			throw new MediaException("No stream");
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;
		while ((count = stream.read(buffer)) > 0)
		{
			data.write(buffer, 0, count);
		}

		return new SilentPlayer(type, data.size());
	}
}
