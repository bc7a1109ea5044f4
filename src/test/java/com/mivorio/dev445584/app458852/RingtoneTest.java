/*
 * Robolectric tests for making a track the ringtone, notification or alarm sound, either through a
 * row's context menu on the Audio60251 screen or by starting SetRingtoneService directly. Each
 * test gets a fresh AudioHarness with storage mounted and sets only the permissions it needs. A
 * result is read two ways: as the suffix of the last broadcast from the service, and as the byte
 * size behind the system's default URI for the sound type. Menu entry 2 sets the notification
 * sound and entry 3 the alarm sound.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Prefix of the service's extra keys and broadcast actions, so an action P + "RINGTONE_SET"
	 * reads back as "RINGTONE_SET".
	 */
	private static final String P = "com.mivorio.dev445584.app458852.SetRingtoneService.";
	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
		// This is reset before every test because theScreenRefusesWhatCantBeSet switches storage
		// to removed partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		harness.close();
	}

	/**
	 * Sets the write-settings app op for this app's uid and package, which turns the screen's
	 * system-settings access on or off.
	 */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void choose(Activity screen, int row, int group) {
		screen.onContextItemSelected(Audio60251Test.item(Audio60251Test.contextMenu(screen, row), group));
	}

	/**
	 * Keeps the last matching broadcast, so a later result overrides an earlier one, and gives
	 * null when none was sent, as after the denial.
	 */
	private String lastResult() {
		String result = null;
		for (Intent intent : shadowOf(harness.app).getBroadcastIntents())
			if (intent.getAction().startsWith(P))
				result = intent.getAction().substring(P.length());
		return result;
	}

	/** The size of the default sound of the type, read back through the system settings. */
	private long copied(int type) throws Exception {
		try (java.io.InputStream in = harness.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(harness.app, type))) {
			// transferTo returns the number of bytes read, so a 3-byte track gives 3.
			return in.transferTo(java.io.OutputStream.nullOutputStream());
		}
	}

	@Test
	public void aTrackBecomesTheNotificationSound() throws Exception {
		allowWriteSettings(true);
		shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = harness.open(Audio60251.class).get();
		choose(screen, 1, 2);
		harness.run();
		assertEquals("RINGTONE_SET", lastResult());
		assertEquals(4044, copied(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void writeSettingsAreAskedForFirstThenTheStoragePermission() throws Exception {
		// With the op refused, entry 3 first shows an AlertDialog whose positive button starts the
		// system's write-settings screen for a result.
		allowWriteSettings(false);
		Activity screen = harness.open(Audio60251.class).get();
		choose(screen, 0, 3);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets anything the click posted run before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result arrives, so the screen then moves on to asking for
		// storage with request code 3.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] requested = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Denied: nothing is set.
		screen.onRequestPermissionsResult(3, requested, new int[] { PackageManager.PERMISSION_DENIED });
		harness.run();
		assertNull(lastResult());
		// Granted: the alarm sound is set.
		screen = harness.open(Audio60251.class).get();
		choose(screen, 0, 3);
		screen.onRequestPermissionsResult(3, requested, new int[] { PackageManager.PERMISSION_GRANTED });
		harness.run();
		assertEquals("RINGTONE_SET", lastResult());
		assertEquals(4044, copied(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void theScreenRefusesWhatCantBeSet() throws Exception {
		allowWriteSettings(true);
		shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TelephonyManager telephony = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone on the device, row 0's menu has no entry 1.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Activity screen = harness.open(Audio60251.class).get();
		assertNull(Audio60251Test.item(Audio60251Test.contextMenu(screen, 0), 1));
		// Row 2 is a live stream, and this runs while storage is still mounted, so the live-stream
		// refusal is the toast shown.
		choose(screen, 2, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(screen, 0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theServiceCopiesAFileAndReportsAMissingOne() throws Exception {
		// Bypasses the screen, and the 3-byte file means copied must read back exactly 3.
		File track = new File(harness.app.getFilesDir(), "mine.wav");
		java.nio.file.Files.write(track.toPath(), new byte[] { 1, 2, 3 });
		Intent set = new Intent(harness.app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem(track.getPath(), "Mine", "", AudioItem.TrackType.FILE))
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		harness.app.startService(set);
		harness.run();
		assertEquals("RINGTONE_SET", lastResult());
		assertEquals(3, copied(RingtoneManager.TYPE_RINGTONE));
		// Sending the same intent after the file is gone makes the copy fail, which is broadcast
		// as ERROR.
		track.delete();
		harness.app.startService(set);
		harness.run();
		assertEquals("ERROR", lastResult());
	}
}
