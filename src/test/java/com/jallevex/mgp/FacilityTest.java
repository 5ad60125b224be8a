/*
 * Robolectric tests of the facility commands. Each test sets platform state through shadows such
 * as telephony, location, connectivity, media, contacts and power. It sends a script line with
 * input or answer, then checks what reached the engine through lines, calls and last, or which
 * activity was started. restart() is used where a value must carry over into a new start of the
 * engine.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FacilityTest extends MgpCase {

	private TelephonyManager telephony() {
		return (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private Intent started() {
		return shadowOf(m_activity).getNextStartedActivity();
	}

	private ShadowLocationManager location() {
		return shadowOf((LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	@Test
	public void theNetworkProvidersLastLocationReachesTheEngineAtOnce() {
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider is on, and it has a last fix, so the update answers from it
		// without waiting. The coordinates come back with five decimals.
		location().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.23456, 121.47891));
		input("facility update 0");
		assertEquals("onUpdate 0 31.23456 121.47891", lines("onUpdate").get(0));
	}

	@Test
	public void savePhotoWritesTheJpegOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cacheFile("photo.jpg", MgpTestImages.jpeg(8, 6));
		// set binds the name shot to the cached file's bytes. save_photo then writes them under
		// image/ on external storage as ybx_ followed by 14 digits.
		input("set shot @photo.jpg\nfacility launch save_photo shot");
		File[] saved = new File(Environment.getExternalStorageDirectory(), "image").listFiles();
		assertEquals(1, saved.length);
		// The file name doubles as the failure message.
		assertTrue(saved[0].getName(), saved[0].getName().matches("ybx_\\d{14}\\.jpg"));
		assertEquals(m_activity.getString(R.string.save_success) + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEngineGetsItsAnswers() {
		assertEquals(1, answer("facility isSupport 2"));
		assertEquals(0, answer("facility isSupport 3"));
		// An id of 4600 is not passed on; the engine gets 999000000000000 instead. After restart,
		// a 15-digit id passes through unchanged.
		shadowOf(telephony()).setSubscriberId("4600");
		assertEquals("999000000000000", answer("facility getImsi"));
		assertEquals("MGP1.0~AD2.0~JALLEVEX", answer("facility getVersion"));
		assertEquals(Build.MANUFACTURER + "~" + Build.MODEL, answer("facility getAgent"));
		// getTime 2 is the hour in GMT+08:00, whatever the device's zone is.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.HOUR_OF_DAY);
		assertEquals(hour, answer("facility getTime 2"));
		assertEquals(0, answer("facility getTime 7"));
		assertEquals(0, answer("facility getPause"));
		assertEquals("web\nwap\ncall\nsms", answer("facility launchName"));
		assertEquals("mid\nmp3\namr", answer("facility getPlayFormat 1"));
		assertEquals("gif", answer("facility getPlayFormat 2"));
		input("graphics getImageFormat");
		// The graphics answer is read only after MgpStart.screen has rendered.
		MgpStart.screen(m_activity);
		assertEquals("gif\npng\njpg", last("graphics.getImageFormat ->"));

		restart();
		shadowOf(telephony()).setSubscriberId("460001234567890");
		assertEquals("460001234567890", answer("facility getImsi"));
	}

	@Test
	public void privateDataReachesTheNextStart() throws Exception {
		cacheFile("rms", "level 7".getBytes());
		// The next start's initialize carries the saved bytes, with 7 being the length of "level
		// 7".
		input("facility savePrivate @rms");
		restart();
		assertEquals("initialize 7 level 7", lines("initialize").get(0));
	}

	@Test
	public void theCacheStoresLoadsChecksAndEmpties() throws Exception {
		input("facility store note hello");
		assertEquals("hello", new String((byte[]) answer("facility load note")));
		assertEquals(5, answer("facility check note"));
		// Storing an empty value makes check answer 0 and load answer null.
		input("facility store note \"\"");
		assertEquals(0, answer("facility check note"));
		assertNull(answer("facility load note"));

		File secret = new File(m_activity.getFilesDir(), "private");
		// A name that climbs out of the cache with ../ is never written or read, and check answers
		// 0.
		input("facility store ../private stolen");
		assertFalse(secret.exists());
		assertNull(answer("facility load ../private"));
		assertEquals(0, answer("facility check ../private"));

		// clear_cache empties the whole cache directory and shows the completion toast.
		input("facility store a 1\nfacility store b 2\nfacility launch clear_cache -");
		assertEquals(0, new File(m_activity.getFilesDir(), "cache").list().length);
		assertEquals(m_activity.getString(R.string.clear_complete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendSmsHandsTheNumberAndTextToSmsManager() {
		input("facility sendSms 10086 \"see you\"");
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("see you", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void musicPlaysWithAStopButtonUntilItEnds() throws Exception {
		// Every media source reports a 1000 ms length, so three dummy bytes prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		cacheFile("song.mp3", new byte[] { 1, 2, 3 });
		assertEquals(1, answer("facility startMusic mp3 @song.mp3"));
		// m_player is the on-screen stop control, shown only while music plays.
		MgpPlayer player = ReflectionHelpers.getField(m_activity.m_engine.m_facility, "m_player");
		assertEquals(View.VISIBLE, player.getVisibility());
		MediaPlayer music = ReflectionHelpers.getField(m_activity.m_engine.m_facility, "m_music");
		// Natural completion reports onPlayFinish 1 and hides the player.
		shadowOf(music).invokeCompletionListener();
		assertEquals("onPlayFinish 1", lines("onPlayFinish").get(0));
		assertEquals(View.GONE, player.getVisibility());

		assertEquals(1, answer("facility startMusic mp3 @song.mp3"));
		assertEquals(View.VISIBLE, player.getVisibility());
		// The touch lands a third in from the right edge plus an eighteenth of the width. For a
		// width of 360 that is x=260 and y=28.
		float x = player.getWidth() - player.getWidth() / 3 + player.getWidth() / 18;
		player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, player.getWidth() / 18 + 8, 0));
		assertEquals(View.GONE, player.getVisibility());
		// Stopping by touch releases m_music and does not report a second onPlayFinish.
		assertNull(ReflectionHelpers.getField(m_activity.m_engine.m_facility, "m_music"));
		assertEquals(1, lines("onPlayFinish").size());

		// wav is not among the formats getPlayFormat 1 lists, so the start answers 0.
		assertEquals(0, answer("facility startMusic wav @song.mp3"));
	}

	/** A contacts provider of the test's own: contact 7, Alice, with a home and a mobile number. */
	public static class Contacts extends TableProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			// Phone rows exist for contact 7 only: a home number (type 1) and a mobile (type 2).
			// Any other id gets an empty cursor.
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[] { "data1", "data2" });
				if (Arrays.asList("7").equals(Arrays.asList(arguments))) {
					phones.addRow(new Object[] { "010-5550000", 1 });
					phones.addRow(new Object[] { "13800000000", 2 });
				}
				return phones;
			}
			// Every other query gets the single contact row.
			MatrixCursor contact = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			contact.addRow(new Object[] { 7, "Alice", 1 });
			return contact;
		}
	}

	@Test
	public void launchOpensOtherAppsAndTheClipboard() throws Exception {
		for (String name : new String[] { "web", "wap" }) {
			input("facility launch " + name + " http://localhost/" + name);
			Intent view = started();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse("http://localhost/" + name), view.getData());
		}
		input("facility launch call 10086");
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		input("facility launch sms \"see you\"");
		Intent sms = started();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("see you", sms.getStringExtra("sms_body"));

		ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// copy asks through a choice dialog, and the clipboard holds the chosen item. copyx sets
		// the clipboard with no dialog.
		input("facility launch copy a[[[xb[[[");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("ab[[[", clipboard.getText().toString());
		input("facility launch copyx [[[yc");
		assertEquals("c", clipboard.getText().toString());

		cacheFile("script", "facility getVersion".getBytes());
		// launch - runs the cached file's lines as script, here a single getVersion.
		input("facility launch - script");
		assertEquals("MGP1.0~AD2.0~JALLEVEX", last("facility.getVersion ->"));
	}

	@Test
	public void theAddressbookGivesTheEngineANameAndMobileNumber() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// addressbook opens the contacts picker. The picked URI is looked up, and the name and
		// mobile number are set before the callback function is invoked.
		input("facility launch addressbook -");
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(m_activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The home number, 010-5550000, is left out; only the mobile number reaches the engine.
		assertEquals(Arrays.asList("setString __key_addressbook_name Alice",
				"setString __key_addressbook_mobile_mail 13800000000"), lines("setString"));
		assertEquals("invoke __function_on_addressbook", lines("invoke").get(0));
	}

	@Test
	public void effectsVibrateAndLighten() {
		PowerManager power = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
		List<Object> activity = new ArrayList<Object>();
		// PowerManager's service is replaced by a proxy that records the second argument of every
		// userActivity call, so the lighten effect can be observed.
		ReflectionHelpers.setField(power, "mService", Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
				new Class<?>[] { IPowerManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("userActivity")) {
						activity.add(args[1]);
					}
					return null;
				}));
		input("facility effect 3");
		// The recorded value matches uptimeMillis, which has not moved since the effect ran.
		assertEquals(Arrays.asList((Object) SystemClock.uptimeMillis()), activity);
		input("facility effect 4");
		Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 800L, 50L, 400L, 30L }, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat()); // once, not until cancelled
	}

	@Test
	public void aGpsFixReachesTheEngineOnce() throws Exception {
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		input("facility update 0");
		// The second fix is ignored, because one update request reports only once.
		location().simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
		step(0);
		location().simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.0, 116.5));
		step(0);
		assertEquals(Arrays.asList("onUpdate 0 39.90000 116.40000"), lines("onUpdate"));
	}

	@Test
	public void withoutAFixTheCellIsReported() throws Exception {
		// With both providers off, the answer is the cell: operator 46000 is written as 460~00,
		// followed by the LAC and the cell id.
		shadowOf(telephony()).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4567, 89);
		shadowOf(telephony()).setCellLocation(cell);
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		input("facility update 0");
		assertEquals(Arrays.asList("onUpdate 0 460~00~4567~89"), lines("onUpdate"));

		// With the network provider on but no fix, nothing arrives at once. The loop waits up to 7
		// s in 100 ms steps until the cell is reported.
		location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		input("facility update 0");
		assertEquals(1, lines("onUpdate").size());
		for (int i = 0; i < 70 && lines("onUpdate").size() < 2; i++) {
			step(100);
		}
		assertEquals("onUpdate 0 460~00~4567~89", lines("onUpdate").get(1));
	}

	@Test
	public void theMacIsTheBssidOnWifiOnly() {
		ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// On a mobile connection the mac update reports nothing; on Wi-Fi it reports the BSSID.
		input("facility update 2");
		assertTrue(lines("onUpdate").isEmpty());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		input("facility update 2");
		assertEquals(Arrays.asList("onUpdate 2 00:11:22:33:44:55"), lines("onUpdate"));
	}

	@Test
	public void theGpsConfirmOpensTheLocationSettingsOnOk() throws Exception {
		input("facility showGpsConfirm");
		// Negative closes the confirm without starting anything; positive opens the location
		// settings and closes the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		step(0);
		assertNull(started());
		input("facility showGpsConfirm");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theSystemRestartsAndShutsDown() throws Exception {
		// The first start's bytes are kept, and systemRestart must call start again with the same
		// bytes.
		byte[] start = (byte[]) last("start");
		input("facility systemRestart");
		assertEquals(2, calls("start").size());
		assertArrayEquals(start, (byte[]) last("start"));
		input("facility systemShutdown");
		// Shutdown finishes the activity.
		assertTrue(m_activity.isFinishing());
	}
}
