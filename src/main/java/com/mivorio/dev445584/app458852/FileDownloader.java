/*
 * IntentService that handles download requests one at a time on its worker thread. Cancellations
 * are recorded on the main thread in onStartCommand, before queuing, in a synchronized set that
 * the worker checks between buffer reads. Data goes to a .part file that is renamed onto the
 * target only after a complete read, so the target never holds a partial download. Each request
 * broadcasts DOWNLOADING and then one of DOWNLOADED, CANCELLED or ERROR, all carrying FROM_URI and
 * sent to this package only.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one at a time, and reports by broadcast. The CANCEL
 * action stops a running download of its URI.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.mivorio.dev445584.app458852.";

	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL intent still goes to super and is queued, then ignored in onHandleIntent
		// because it has an action.
		if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() != null)
			return;
		String from = intent.getStringExtra(P + "extra.FROM_URI");
		String to = intent.getStringExtra(P + "extra.TO_PATH");
		// Clears an earlier cancel, so a stale one cannot abort this new request; a cancel sent
		// before this point is lost the same way.
		cancelled.remove(from);
		File target = new File(to);
		File part = new File(to + ".part");
		sendBroadcast(broadcast("DOWNLOADING", from).putExtra(P + "extra.TO_PATH", to));
		try {
			// An existing target without OVERWRITE skips the network and is reported as
			// DOWNLOADED.
			if (intent.getBooleanExtra(P + "extra.OVERWRITE", false) || !target.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
				String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				try (InputStream in = connection.getInputStream()) {
					String type = connection.getContentType();
					ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
					// Compares only the media type before ';', so "text/html; charset=utf-8" is
					// checked as "text/html".
					if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
						throw new IOException("Unacceptable content type " + type);
					try (OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							if (cancelled.remove(from)) {
								// The stream is closed before the delete so the .part file is no
								// longer held open.
								out.close();
								part.delete();
								sendBroadcast(broadcast("CANCELLED", from));
								return;
							}
							out.write(buffer, 0, n);
						}
					}
				} finally {
					// Also runs on the cancel return and when the type is refused.
					connection.disconnect();
				}
				if (!part.renameTo(target))
					throw new IOException("Can't write " + to);
			}
			sendBroadcast(broadcast("DOWNLOADED", from).putExtra(P + "extra.TO_PATH", to)
					.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
		} catch (IOException e) {
			part.delete();
			sendBroadcast(broadcast("ERROR", from).putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	private Intent broadcast(String name, String from) {
		return new Intent(P + "FileDownloader.broadcast." + name).setPackage(getPackageName()).putExtra(P + "extra.FROM_URI", from);
	}
}
