/*
 * Fetches the status page from the same host and port as a stream URL off the main thread and
 * parses it into TrackDetails. It then reports to the listener on the main thread. The outcome is
 * kept in url, details and failure between doInBackground() and onPostExecute().
 */
package com.mivorio.dev445584.app458852;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status on its SHOUTcast server's status page (/7.html): one line of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
public class TrackLookup extends TrackInfoTask<String> {

	interface TrackLookupListener {
		void onTrackLookupFinished(TrackDetails details);

		/**
		 * response is the stream URL looked up; statusCode is BAD_HTML, NO_CONNECTION or
		 * NO_STATUS_PAGE.
		 */
		void onTrackLookupFailed(String response, int statusCode);

		void onTrackLookupCancelled();
	}

	/** The server answered with a page that is not a status line. */
	static final int BAD_HTML = -1;
	/** The server could not be reached. */
	static final int NO_CONNECTION = -2;
	/** The server has no status page. */
	static final int NO_STATUS_PAGE = -3;

	private final TrackLookupListener listener;
	private String url;
	private TrackDetails details = TrackDetails.empty();
	private int failure;

	TrackLookup(TrackLookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port are kept from the stream URL. A URL with no port
			// gives -1, which means the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server gives the status page to browsers only, and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200, including redirects, counts as no status page. If
				// getResponseCode() cannot connect it throws, which ends in NO_CONNECTION.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = NO_STATUS_PAGE;
					return false;
				}
				try (InputStream in = connection.getInputStream()) {
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					// Reading stops once 8192 bytes or more are held, so a stream served in place
					// of the page cannot grow without bound; one chunk may carry it up to 1023
					// bytes past that.
					for (int n; page.size() < 8192 && (n = in.read(buffer)) != -1; )
						page.write(buffer, 0, n);
					// ISO-8859-1 maps every byte to a char, so decoding never fails.
					TrackDetails parsed = parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
					if (parsed == null) {
						failure = BAD_HTML;
						return false;
					}
					details = parsed;
					return true;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed URL is also an IOException and is reported as NO_CONNECTION.
			failure = NO_CONNECTION;
			return false;
		}
	}

	/**
	 * The details of a status page, or null when the page holds no status line.
	 */
	static TrackDetails parse(String html) {
		// Drops everything up to the last <body> and from the first </body> on, ignoring case and
		// across lines; a page without those tags is used whole.
		String text = html.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas in the song title: "12,1,40,100,9,128,Artist, Live" gives
		// the title "Artist, Live".
		String[] fields = text.split(",", 7);
		// Fewer than six commas means the page holds no status line.
		if (fields.length < 7)
			return null;
		TrackDetails details = new TrackDetails();
		try {
			details.currentListeners = Integer.parseInt(fields[0].trim());
			details.streamStatus = Integer.parseInt(fields[1].trim());
			details.peakListeners = Integer.parseInt(fields[2].trim());
			details.maxListeners = Integer.parseInt(fields[3].trim());
			details.uniqueListeners = Integer.parseInt(fields[4].trim());
			details.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// A single non-numeric count rejects the whole page.
			return null;
		}
		details.songTitle = fields[6].trim();
		return details;
	}

	/**
	 * A failure is reported first, then the details (empty after a failure), so the listener can
	 * show the item either way.
	 */
	@Override
	protected void onPostExecute(Boolean found) {
		// Both callbacks run on a failure, with details still set to the shared empty instance.
		if (!found)
			listener.onTrackLookupFailed(url, failure);
		listener.onTrackLookupFinished(details);
	}

	@Override
	protected void onCancelled() {
		listener.onTrackLookupCancelled();
	}
}
