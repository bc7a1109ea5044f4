/*
 * An IntentService that handles each request on its worker thread. It picks the public folder for
 * the requested sound type, inserts a media-store row describing the file and copies the track's
 * bytes into it. It then sets the new URI as the system default for that type. Intent extras and
 * the result actions are names prefixed with P, and any failure becomes an ERROR broadcast rather
 * than a thrown exception.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage, registers it as media of its sound type and makes it the
 * default ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String P = "com.mivorio.dev445584.app458852.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// TYPE_RINGTONE and TYPE_NOTIFICATION get their own folders; any other type, including
			// TYPE_ALARM, goes to the alarms folder.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The last path segment names the file: "sounds/bell.mp3" gives "bell.mp3", and a uri
			// without '/' is used whole.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension, with the generic audio type used when it is
			// unknown.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
			// Exactly one of the three flags is true when type is one of the three known types.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Android 10 the media store places the file; before, it is written to the
			// public folder and registered by its path.
			File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				copy.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, copy.getPath());
			}
			Uri media = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert() can give null instead of throwing; that is treated as a failure, so no
			// default is set.
			if (media == null)
				throw new IOException("Not registered: " + name);
			try (InputStream in = open(item, folder);
					OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(media) : new FileOutputStream(copy)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			} catch (IOException e) {
				// A failed copy removes the half-made media row before the error is passed on.
				getContentResolver().delete(media, null, null);
				throw e;
			}
			// Reached only after a full copy, so the default never points at a partial file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, media);
		} catch (IOException | RuntimeException e) {
			// A null item, or a RuntimeException from the media store or the settings write, also
			// lands here.
			result = "ERROR";
		}
		// setPackage limits delivery to receivers in this app.
		sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}

	/**
	 * An asset under the folder, a URL, or a file path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// An asset uri is relative to folder: folder "music" and uri "a.mp3" open "music/a.mp3",
		// and with no folder the uri is opened from the assets root.
		if (item.isAsset())
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		// Any uri with "://" that is not a file: URI is opened as a URL stream.
		if (item.uri.contains("://") && !item.uri.startsWith("file:"))
			return new URL(item.uri).openStream();
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}
}
