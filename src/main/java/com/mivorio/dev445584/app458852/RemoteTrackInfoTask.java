/*
 * Makes one HTTP request off the main thread and asks the server for ICY metadata. It reads the
 * station name and bitrate from the response headers, and the first metadata block's title from
 * the body. The results are kept in fields and handed to the listener on the main thread.
 */
package com.mivorio.dev445584.app458852;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a remote stream's or file's title and status from its ICY (SHOUTcast) headers and
 * in-stream metadata.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	interface TrackInfoTaskListener {
		/** icyTitle and shoutcastStatus are null when the source has none. */
		void onTrackInfoRetrieved(String icyTitle, String shoutcastStatus, boolean succeeded);

		void onGetTrackInfoCancelled();
	}

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final TrackInfoTaskListener listener;
	private String icyTitle;
	private String shoutcastStatus;

	RemoteTrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			// Asks the server to interleave a metadata block after every icy-metaint bytes of
			// audio.
			connection.setRequestProperty("Icy-MetaData", "1");
			try (InputStream in = connection.getInputStream()) {
				String name = connection.getHeaderField("icy-name");
				String bitrate = connection.getHeaderField("icy-br");
				if (name != null || bitrate != null)
					shoutcastStatus = (name == null ? "" : name) + (bitrate == null ? "" : " (" + bitrate + " kbps)");
				String metaint = connection.getHeaderField("icy-metaint");
				if (metaint != null)
					icyTitle = readStreamTitle(in, Integer.parseInt(metaint.trim()));
				return true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Skips metaint bytes of audio, then reads the metadata block: a length byte (times 16) and
	 * "StreamTitle='...';".
	 */
	private static String readStreamTitle(InputStream in, int metaint) throws IOException {
		for (long skipped = 0; skipped < metaint; ) {
			if (in.read() == -1)
				return null;
			skipped++;
		}
		// A length byte of 3 means a 48-byte block. At end of stream read() gives -1, so the
		// length is negative and max() turns it into an empty block.
		int length = in.read() * 16;
		byte[] block = new byte[Math.max(0, length)];
		for (int read = 0, n; read < block.length; read += n)
			if ((n = in.read(block, read, block.length - read)) == -1)
				return null;
		Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
		// The pattern is non-greedy, so the title stops at the first "';"; a block without
		// StreamTitle gives null.
		return title.find() ? title.group(1) : null;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		// The fields are read here on the main thread, after doInBackground() has finished with
		// them.
		listener.onTrackInfoRetrieved(icyTitle, shoutcastStatus, succeeded);
	}

	@Override
	protected void onCancelled() {
		listener.onGetTrackInfoCancelled();
	}
}
