/*
 * Robolectric tests of the app's background music, all reading the process-wide player from
 * Common.getMediaPlayer(). setUp clears that static player and makes the shadow media player
 * report every source as one second long. placeExpansionFile writes a zip with two stored music
 * entries into the OBB directory, and must run before the app starts for any music to play;
 * without it the player stays null. Each test then starts the app through AppTestSupport. The
 * sound helper reaches the header's sound button by child position, first opening its row when
 * that row is hidden.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/** Every track lasts a second and is told apart by its offset in the file. */
	@Before
	public void setUp() throws Exception {
		newProcess();
		ShadowEnvironment.addExternalDir("sdcard");
		// MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so prepare
		// completes at once and completion fires after one second of idle main-looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Both entries share the zip's one file descriptor, so the data-source key is built from
		// the entry's offset alone; two tracks at different offsets then compare unequal, which
		// the next-track test relies on.
		DataSource.setFileDescriptorTransform((fd, offset) -> "entry at " + offset);
	}

	/** Like a new process of the app: no player yet. Also after each test, so no other test finds one. */
	@After
	public void newProcess() throws Exception {
		// Reflection is needed because the field is private static; for a static field, set
		// ignores its first argument.
		Field player = Common.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		player.set(null, null);
	}

	/** The main expansion file where the stand-in looks, with music.txt's two tracks, short WAVs. */
	private static void placeExpansionFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File obb = new File(context.getObbDir(), "main.16." + context.getPackageName() + ".obb");
		// 0.1 s of 8-bit mono PCM at 8 kHz
		byte[] wav = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(800).array();
		// One CRC serves both entries because their bytes are identical; a STORED entry must carry
		// its size and CRC before putNextEntry, or ZipOutputStream throws a ZipException.
		CRC32 crc = new CRC32();
		crc.update(wav);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (String name : new String[] {"music/track1.ogg", "music/track2.ogg"}) {
				ZipEntry entry = new ZipEntry(name);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(wav.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(wav);
			}
		}
	}

	/** The header's sound button, its row opened with the options button as the user does. */
	private static ImageButton sound(Activity activity) {
		// Child 0 of start_root is the header; its child 1 is the hidden row holding the sound
		// button, and child 3 of its child 0 opens that row.
		ViewGroup header = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.start_root)).getChildAt(0);
		ViewGroup second = (ViewGroup) header.getChildAt(1);
		if (second.getVisibility() != View.VISIBLE) {
			((ViewGroup) header.getChildAt(0)).getChildAt(3).performClick();
		}
		// The sound button is found only by position 2 in that row, so reordering the row's
		// children breaks this cast or picks another button.
		return (ImageButton) second.getChildAt(2);
	}

	@Test
	public void musicStartsAndMovesToTheNextTrackWhenOneCompletes() throws Exception {
		placeExpansionFile();
		AppTestSupport.start();
		MediaPlayer player = Common.getMediaPlayer();
		assertTrue(player.isPlaying());
		DataSource first = shadowOf(player).getDataSource();
		// 1.5 s covers the one-second track plus slack, so the completion has run and the player
		// is playing a different source.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(player.isPlaying());
		assertNotEquals(first, shadowOf(player).getDataSource());
	}

	@Test
	public void soundButtonPausesAndResumesTheMusicAlsoWhenStartIsCreatedAgain() throws Exception {
		placeExpansionFile();
		AppTestSupport.start();
		MediaPlayer player = Common.getMediaPlayer();
		// Back from a game, the start screen is created anew.
		StartActivity again = AppTestSupport.start();
		// Recreating StartActivity must reuse the player already in Common, not create a second
		// one.
		assertSame(player, Common.getMediaPlayer());
		sound(again).performClick();
		assertFalse(player.isPlaying());
		// Each click flips both the playback and the stored default, so a second click restores
		// both.
		assertFalse(Common.isDefaultPlayMusic(again));
		sound(again).performClick();
		assertTrue(player.isPlaying());
		assertTrue(Common.isDefaultPlayMusic(again));
	}

	@Test
	public void musicStaysOffAtTheNextStartOnceTurnedOff() throws Exception {
		placeExpansionFile();
		sound(AppTestSupport.start()).performClick();
		// Only the static player is cleared; the stored choice to keep music off is left in place
		// for the next start.
		newProcess();
		AppTestSupport.start();
		// The player is still created and prepared at start, but the stored choice keeps it from
		// playing.
		assertTrue(shadowOf(Common.getMediaPlayer()).isPrepared());
		assertFalse(Common.getMediaPlayer().isPlaying());
	}

	@Test
	public void withoutExpansionFileTheAppStartsSilentlyAndTheSoundButtonOnlySwitchesItsIcon() {
		StartActivity activity = AppTestSupport.start();
		// Without an expansion file no player is created, and the click below creates none either.
		assertNull(Common.getMediaPlayer());
		sound(activity).performClick();
		assertNull(Common.getMediaPlayer());
		// After the click the button shows the sound-on drawable, checked by the resource id
		// Robolectric records for it.
		assertEquals(R.drawable.icons_sound_on_medium, shadowOf(sound(activity).getDrawable()).getCreatedFromResId());
	}
}
