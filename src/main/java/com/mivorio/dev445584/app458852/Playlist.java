/*
 * Holds an ordered list of audio items with a current index, plus the shuffle and repeat modes
 * that steer next() and previous(). Navigation walks playOrder(), which is either the list's own
 * order or a shuffled index list drawn lazily on first use; the items themselves never move.
 * PlaylistExpander assembles a playlist from resource string-arrays, fetching RSS feeds for feed
 * entries on a worker thread. PlaylistStorage writes a playlist to a JSON file and reads it back.
 * Both helpers keep a volatile state that another thread may set to CANCELLED, and they check it
 * between steps rather than interrupting I/O.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, its shuffle and repeat modes and, in SHUFFLE
 * mode, a random order of play over the tracks.
 */
public class Playlist {

	/**
	 * SEQUENTIAL plays in list order; SHUFFLE plays in the order kept in shuffleOrder.
	 */
	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * OFF stops after the last track, ONE_TRACK replays the current track when it ends on its own,
	 * and ALL_TRACKS wraps from last to first and from first to last.
	 */
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum RefreshMode { AUTOMATIC }

	/** MANUAL is a user's step; AUTOMATIC the step at the end of a track, which repeats one track. */
	enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * The mode fields are package-visible and are set directly by PlaylistExpander.build() and
	 * fromJson(); changing shuffleMode here does not redraw shuffleOrder.
	 */
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	RefreshMode refreshMode = RefreshMode.AUTOMATIC;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The asset sub-folder; null or "" is the assets root. */
	String folder;
	String id;
	String title;
	String description;
	String link;
	String author;
	String imageUrl;
	String lastUpdated;
	String sortOrder;
	String activityClassName;

	/**
	 * Only the builders in this file add to this list, and nothing here removes or reorders items.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The indexes of the items in the order they play in SHUFFLE mode; null until drawn. */
	private List<Integer> shuffleOrder;
	/**
	 * -1 means no current track; setCurrentIndex() does not check the range, so getCurrentItem()
	 * gives null for any out-of-range value.
	 */
	private int currentIndex = -1;

	int getTrackCount() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when currentIndex is -1 as well.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Matches by isSameTrack() and returns the first match's index, or -1.
	 */
	int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	/**
	 * An exact string match on uri, which each item must have non-null or this throws.
	 */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * The indexes of the items in the order they play: in SHUFFLE mode the drawn order (drawn
	 * first where there is none yet), else the list's own.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null)
				shuffle();
			return shuffleOrder;
		}
		// A new identity list on every call, such as [0, 1, 2] for three items.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Steps back one track in the order of play; from the first to the last only when repeating
	 * all tracks.
	 */
	boolean previous() {
		List<Integer> order = playOrder();
		// This is -1 when currentIndex is not in the order, for example when it is -1, and
		// previous() then acts as it does at the first position.
		int position = order.indexOf(currentIndex);
		if (position > 0)
			currentIndex = order.get(position - 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = order.get(items.size() - 1);
		else
			return false;
		return true;
	}

	/**
	 * Steps to the next track in the order of play: at the end of a track with ONE_TRACK the same
	 * one again, and after the last the first only when repeating all tracks. False when there is
	 * no next track.
	 */
	boolean next(AdvanceType trigger) {
		// Only the end-of-track step repeats one track, so a manual next with ONE_TRACK still
		// moves on. The index stays as it is, and true tells the caller to play the same track
		// again.
		if (trigger == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		// With currentIndex -1 the position is -1, so position + 1 is 0 and the first track in
		// play order becomes current.
		int position = order.indexOf(currentIndex);
		// Example with three items in order [2, 0, 1] and currentIndex 0: position is 1, so
		// currentIndex becomes 1. From 1, at position 2, there is no next track unless ALL_TRACKS,
		// which wraps to 2.
		if (position + 1 < items.size())
			currentIndex = order.get(position + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = order.get(0);
		else
			return false;
		return true;
	}

	/**
	 * Draws a random order of play that begins with the current track, which stays current; the
	 * items keep their places in the list.
	 */
	void shuffle() {
		// Every index except the current one is shuffled, and the current one then goes in front.
		// So next() right after a shuffle moves off the playing track, and previous() has nowhere
		// to go without ALL_TRACKS.
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
		// With no valid current index nothing goes in front, and every item is shuffled.
		if (isValidIndex(currentIndex))
			shuffleOrder.add(0, currentIndex);
	}

	/**
	 * True when both play the same tracks in the same order.
	 */
	boolean hasSameOrder(Playlist other) {
		// Different lengths fail early, which also keeps the loop below from indexing past either
		// list.
		if (other == null || other.items.size() != items.size())
			return false;
		// playOrder() may draw a shuffle on either playlist as a side effect, so two SHUFFLE
		// playlists are compared by their drawn orders.
		List<Integer> order = playOrder(), otherOrder = other.playOrder();
		for (int i = 0; i < items.size(); i++)
			if (!items.get(order.get(i)).isSameTrack(other.items.get(otherOrder.get(i))))
				return false;
		return true;
	}

	/**
	 * The same logical playlist (the same id), not necessarily the same instance.
	 */
	boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * Called before the service's playlist is compared with a new one; playlists need no set-up
	 * of their own.
	 */
	static void ensureInitialized() {
	}

	/**
	 * True when an entry of the arrays is a feed, so the playlist must be expanded by the
	 * playlist manager.
	 */
	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		// TrackType.fromName maps each entry of the types array, and a single FEED entry is
		// enough.
		for (String type : context.getResources().getStringArray(trackTypesRes))
			if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.FEED)
				return true;
		return false;
	}

	/**
	 * Builds a playlist from the string-arrays and, on the manager's worker thread, expands its
	 * feed entries into their items. cancel() may be called from another thread.
	 */
	static class PlaylistExpander {
		/**
		 * PENDING until expand() starts, RUNNING while it works, DONE once it ends with or without
		 * a result, and CANCELLED after cancel(); the state is checked between entries and feed
		 * events.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

		String id;
		String title;
		RefreshMode refreshMode = RefreshMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClassName;
		String description;
		String link;
		String author;
		String imageUrl;
		String lastUpdated;
		String sortOrder;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Marked volatile so that a cancel() from another thread is seen by the loops in expand()
		 * and readFeed().
		 */
		private volatile int state = PENDING;
		/**
		 * Set only when an expansion finishes without being cancelled; it stays null after a
		 * failure or a cancel.
		 */
		private Playlist result;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			// The four arrays are read in parallel by index. Each must be at least as long as
			// files, or an ArrayIndexOutOfBoundsException is thrown.
			String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes), types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			// The folder is the part of id before its first '/': "music/rock" gives "music", while
			// "rock" or "/rock" give null.
			playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
			playlist.title = title;
			playlist.refreshMode = refreshMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.description = description;
			playlist.link = link;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.lastUpdated = lastUpdated;
			playlist.sortOrder = sortOrder;
			// The items are copied into the playlist's own list, so later additions to tracks do
			// not reach it.
			playlist.items.addAll(tracks);
			return playlist;
		}

		/**
		 * Adds the entries in order, fetching each feed and adding its items. A feed that can't be
		 * read fails the whole expansion: getPlaylist() then gives null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander cancelled before it starts does nothing and leaves result null.
			if (state == CANCELLED)
				return this;
			state = RUNNING;
			try {
				// Each feed entry is replaced by its items at its own place in the order, and the
				// cancel is checked before each entry.
				for (int i = 0; i < files.length && state != CANCELLED; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.FEED)
						readFeed(files[i]);
					else
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				// A cancel that arrives during the last feed still discards the result here.
				if (state != CANCELLED) {
					result = build();
					state = DONE;
				}
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				// Any failure ends the expansion with no result and keeps CANCELLED if it was set.
				// Failures include a bad URL, an HTTP error, malformed XML or a short array.
				e.printStackTrace();
				if (state != CANCELLED)
					state = DONE;
			}
			return this;
		}

		/**
		 * Reads an RSS feed: the channel fills the playlist's metadata, each item with an enclosure
		 * becomes a remote file track.
		 */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			// The feed is opened with a plain GET. getInputStream() throws for HTTP error
			// statuses, which fails the expansion.
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration or
				// its default.
				parser.setInput(in, null);
				String itemTitle = "", itemDescription = "", enclosure = null;
				boolean inItem = false, inImage = false;
				// getName() is null for text events, so the name checks below run only inside the
				// START_TAG and END_TAG branches.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != CANCELLED; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Starting an item clears the previous item's fields, so an item without a
						// title or enclosure takes nothing from the item before it.
						if (name.equals("item")) {
							inItem = true;
							itemTitle = itemDescription = "";
							enclosure = null;
						} else if (name.equals("image") && parser.getNamespace().isEmpty()) {
							inImage = true;
						} else if (name.equals("enclosure")) {
							// An enclosure is taken wherever the tag appears, but it makes a track
							// only when seen before an item's end tag.
							enclosure = parser.getAttributeValue(null, "url");
						} else if (inItem && name.equals("title")) {
							itemTitle = parser.nextText();
						} else if (inItem && name.equals("description")) {
							itemDescription = parser.nextText();
						} else if (inImage && name.equals("url")) {
							// The url inside the channel image sets the playlist's imageUrl.
							imageUrl = parser.nextText();
						} else if (!inItem && !inImage) {
							// Only tags outside items and the image reach this branch, so the
							// title of an item or the image cannot overwrite the channel title.
							readChannelField(name, parser);
						}
					} else if (event == XmlPullParser.END_TAG) {
						if (name.equals("item")) {
							inItem = false;
							// An item without an enclosure URL is skipped, and each item with one
							// becomes a FILE track pointing at the remote URL.
							if (enclosure != null)
								tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.FILE));
						} else if (name.equals("image")) {
							inImage = false;
						}
					}
				}
			} finally {
				// This runs even when reading fails, after try-with-resources has closed the
				// stream.
				connection.disconnect();
			}
		}

		/**
		 * nextText() reads up to the matching end tag, so the loop in readFeed() never sees that
		 * element's END_TAG; unknown names are left for the loop to step past.
		 */
		private void readChannelField(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
			if (name.equals("title"))
				title = parser.nextText();
			else if (name.equals("description"))
				description = parser.nextText();
			else if (name.equals("link"))
				link = parser.nextText();
			else if (name.equals("author"))
				author = parser.nextText();
			else if (name.equals("lastBuildDate"))
				lastUpdated = parser.nextText();
		}

		Playlist getPlaylist() {
			return result;
		}

		boolean isPending() {
			return state == PENDING;
		}

		boolean isRunning() {
			return state == RUNNING;
		}

		boolean isCancelled() {
			return state == CANCELLED;
		}

		void cancel() {
			state = CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in app-private storage. state may be set to CANCELLED
	 * from another thread.
	 */
	static class PlaylistStorage {
		enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Marked volatile so that a cancel set from another thread is seen in the read loop and
		 * before each step.
		 */
		volatile StorageState state = StorageState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		long lastModified;
		private Playlist playlist;

		PlaylistStorage() {
		}

		PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a file that is not a playlist
		 * fails the load (hasFailed()).
		 */
		void load(Context context, String fileName) throws IOException {
			// A load cancelled before it starts leaves playlist as it was.
			if (state == StorageState.CANCELLED)
				return;
			state = StorageState.RUNNING;
			// Resolved here so that lastModified can be taken from the same file after a
			// successful parse.
			File file = context.getFileStreamPath(fileName);
			StringWriter text = new StringWriter();
			try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				// Reads UTF-8 text 4096 chars at a time, and a cancel stops the reading between
				// chunks.
				for (int n; (n = in.read(buffer)) != -1 && state != StorageState.CANCELLED; )
					text.write(buffer, 0, n);
			}
			// A cancelled read is discarded, not parsed.
			if (state == StorageState.CANCELLED)
				return;
			try {
				// JSONException covers bad JSON or a missing required key, and
				// IllegalArgumentException comes from an enum valueOf() with an unknown name. Both
				// give FAILED and keep the earlier playlist.
				playlist = fromJson(new JSONObject(text.toString()));
				lastModified = file.lastModified();
				state = StorageState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = StorageState.FAILED;
			}
		}

		/** Throws when nothing was saved: a save cancelled before it writes, or a failed one. */
		void save(Context context, String fileName) throws IOException {
			// Unlike load(), a cancelled save throws, so the caller knows nothing was written.
			if (state == StorageState.CANCELLED)
				throw new IOException("Cancelled before saving " + fileName);
			state = StorageState.RUNNING;
			// MODE_PRIVATE replaces any existing file with this name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// A JSON error marks FAILED and is rethrown wrapped in an IOException, so callers
				// deal with one exception type.
				state = StorageState.FAILED;
				throw new IOException(e);
			}
			// Taken after the stream is closed, so it reflects this write.
			lastModified = context.getFileStreamPath(fileName).lastModified();
			state = StorageState.DONE;
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		boolean isPending() {
			return state == StorageState.PENDING;
		}

		boolean isRunning() {
			return state == StorageState.RUNNING;
		}

		/**
		 * The order here matches the values array built in toJson().
		 */
		private static final String[] TRACK_FIELDS = { "uri", "title", "description", "artist", "album", "year" };

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			// org.json removes a key whose value is put as null, so unset playlist strings are
			// simply absent from the file.
			JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
					.put("title", playlist.title).put("description", playlist.description).put("link", playlist.link)
					.put("author", playlist.author).put("imageUrl", playlist.imageUrl)
					.put("lastUpdated", playlist.lastUpdated).put("sortOrder", playlist.sortOrder)
					.put("activityClassName", playlist.activityClassName).put("refreshMode", playlist.refreshMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				String[] values = { item.uri, item.title, item.description, item.artist, item.album, item.year };
				JSONObject track = new JSONObject().put("type", item.type.name());
				for (int i = 0; i < values.length; i++)
					track.put(TRACK_FIELDS[i], values[i]);
				tracks.put(track);
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			// optString() with a null fallback turns those absent keys back into null.
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.link = json.optString("link", null);
			playlist.author = json.optString("author", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.lastUpdated = json.optString("lastUpdated", null);
			playlist.sortOrder = json.optString("sortOrder", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			// The three modes are required: a missing key throws JSONException, and an unknown
			// name throws IllegalArgumentException.
			playlist.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
				item.artist = track.getString("artist");
				item.album = track.getString("album");
				item.year = track.getString("year");
				playlist.items.add(item);
			}
			// currentIndex is read back unchecked. shuffleOrder is not stored, so a loaded SHUFFLE
			// playlist draws a new order, led by this index, on its first navigation.
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}
	}
}
