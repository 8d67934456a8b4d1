/*
 * Drives the launcher activity under Robolectric and checks what it shows and saves: the station
 * text, the mads.music.* preferences, the play icon and clickability, the loading view and the
 * media players it creates. Every MediaPlayer the activity creates is recorded into players by a
 * create listener, so assertions read the newest one or pick one by creation index. Database
 * answers and stream preparation finish later than the click, so tests poll by sleeping and idling
 * the main looper until the play icon settles. The current index, station name and station count
 * saved in preferences carry over between launches within one test.
 */
package studio.sytalix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Runs MusicPlayer from the manifest's launcher intent on the stations in stubs/database.json. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests seed these preferences before a launch and read them afterwards to see what the
     * activity saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Shadows in creation order. JUnit makes a new test instance for each test, so every test
     * starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void knowEveryStream() {
        // Gives every data source empty media info so streams can start.
        // failedStreamStillRestoresControls replaces this provider with one that returns null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private ActivityController<MusicPlayer> launch() {
        // This first checks that the manifest's launcher entry is MusicPlayer. setup() then takes
        // the activity through create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MusicPlayer.class, intent).setup();
    }

    private int icon(MusicPlayer activity) {
        // This reads the resource id the play button's drawable was inflated from. It only works
        // while that drawable was set from a resource.
        return shadowOf(activity.play.getDrawable()).getCreatedFromResId();
    }

    /** Idles the main looper while the database answers and the stream is prepared off it. */
    private void waitForPause(MusicPlayer activity) throws InterruptedException {
        waitForIcon(activity, R.drawable.ic_pause);
    }

    private void waitForIcon(MusicPlayer activity, int id) throws InterruptedException {
        // This polls up to 500 times with 10 ms sleeps, about five seconds in all. Sleeping lets
        // work off the main thread finish, and idling runs what it posted back. The assert below
        // fails the test if the icon never arrives.
        for (int i = 0; i < 500 && icon(activity) != id; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(id, icon(activity));
    }

    private void assertStreaming(String link) {
        // The newest player belongs to the most recent play, next or previous.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(link), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void launchShowsFirstStationThenSavedOne() {
        // With empty preferences, the first launch shows the first station and saves index "1".
        assertEquals("24x7 EDM", launch().get().station.getText().toString());
        assertEquals("1", prefs.getString("mads.music.current", ""));

        // commit() writes synchronously, so the next launch already reads station "2" and its
        // saved name.
        prefs.edit().putString("mads.music.current", "2").putString("mads.music.station", "Saved Station").commit();
        assertEquals("Saved Station", launch().get().station.getText().toString());
    }

    @Test
    public void connectionStatusFollowsActiveNetwork() throws InterruptedException {
        ActivityController<MusicPlayer> controller = launch();
        MusicPlayer activity = controller.get();
        // The 1.2 s waits assume the connection poll runs at least once within that time before
        // idling delivers its result.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED", activity.connectionStatus.getText().toString());
        assertEquals(Color.WHITE, activity.connectionStatus.getCurrentTextColor());

        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // A null active network must read as DISCONNECTED.
        shadowOf(manager).setActiveNetworkInfo(null);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", activity.connectionStatus.getText().toString());
        // This is white with alpha 0x88, so the label dims instead of changing hue.
        assertEquals(0x88FFFFFF, activity.connectionStatus.getCurrentTextColor());

        // The poll ends with the screen.
        controller.destroy();
        // The network comes back after destroy, but the label stays DISCONNECTED, which shows that
        // no poll ran after destroy.
        shadowOf(manager).setActiveNetworkInfo(connected);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", activity.connectionStatus.getText().toString());
    }

    @Test
    public void playStreamsCurrentStation() throws InterruptedException {
        prefs.edit().putString("mads.music.current", "2").commit();
        MusicPlayer activity = launch().get();
        activity.play.performClick();
        // Until the stream is ready, the button shows the wait icon, ignores clicks and the
        // loading view is visible.
        assertEquals(R.drawable.ic_wait, icon(activity));
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        assertFalse(activity.play.isClickable());

        waitForPause(activity);
        // Name, count and link come from the database answer for station 2. The count "3" is the
        // total that later wrapping uses.
        assertEquals("Deep House", activity.station.getText().toString());
        assertEquals("Deep House", prefs.getString("mads.music.station", ""));
        assertEquals("3", prefs.getString("mads.music.edmcount", ""));
        assertStreaming("http://localhost:8000/edm2.mp3");
        assertTrue(activity.play.isClickable());
        assertEquals(View.GONE, activity.loading.getVisibility());
    }

    @Test
    public void failedStreamStillRestoresControls() throws InterruptedException {
        // This overrides the provider set in knowEveryStream for this test only.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        MusicPlayer activity = launch().get();
        activity.play.performClick();

        waitForIcon(activity, R.drawable.ic_play);
        // The player was created but never started, so it stays IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
        assertTrue(activity.play.isClickable());
        assertEquals(View.GONE, activity.loading.getVisibility());
    }

    @Test
    public void stopAndLeavingReleaseThePlayer() throws InterruptedException {
        ActivityController<MusicPlayer> controller = launch();
        MusicPlayer activity = controller.get();
        activity.play.performClick();
        waitForPause(activity);
        activity.play.performClick();
        // Stopping swaps the icon back at once and releases the player, which puts it in END.
        assertEquals(R.drawable.ic_play, icon(activity));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        activity.play.performClick();
        waitForPause(activity);
        controller.destroy();
        // Destroying the screen releases the second player too.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void nextStartsCurrentStationThenWrapsToFirst() throws InterruptedException {
        prefs.edit().putString("mads.music.current", "3").commit();
        MusicPlayer activity = launch().get();
        // The first next press plays the current station 3 without moving.
        activity.next.performClick();
        waitForPause(activity);
        assertStreaming("http://localhost:8000/edm3.mp3");

        activity.next.performClick();
        waitForPause(activity);
        // A second press wraps 3 to 1 because the total is 3.
        assertEquals("1", prefs.getString("mads.music.current", ""));
        assertStreaming("http://localhost:8000/edm1.mp3");

        activity.next.performClick();
        waitForPause(activity);
        assertStreaming("http://localhost:8000/edm2.mp3");

        // Pressed before the total arrives, next wraps by the total saved before.
        activity = launch().get();
        activity.play.performClick();
        activity.next.performClick();
        // After the steps above, current is "2". Next is pressed while play's request is still
        // pending, and it moves current to 3, bounded by the edmcount of 3 saved earlier.
        assertEquals("3", prefs.getString("mads.music.current", ""));
        // Waiting lets the pending answers land before the test ends.
        waitForPause(activity);
    }

    @Test
    public void previousStartsCurrentStationThenWrapsToLast() throws InterruptedException {
        MusicPlayer activity = launch().get();
        // The first previous press plays the current station 1 without moving.
        activity.previous.performClick();
        waitForPause(activity);
        assertStreaming("http://localhost:8000/edm1.mp3");

        activity.previous.performClick();
        waitForPause(activity);
        // Going from 1 wraps back to the last station, 3.
        assertEquals("3", prefs.getString("mads.music.current", ""));
        assertEquals("Trance Nation", activity.station.getText().toString());
        assertStreaming("http://localhost:8000/edm3.mp3");

        activity.previous.performClick();
        waitForPause(activity);
        assertStreaming("http://localhost:8000/edm2.mp3");

        // Pressed before the total arrives, previous wraps to the total saved before.
        prefs.edit().putString("mads.music.current", "1").commit();
        activity = launch().get();
        activity.play.performClick();
        activity.previous.performClick();
        // Current is reset to 1 before this launch, so previous must wrap to 3 using the saved
        // count.
        assertEquals("3", prefs.getString("mads.music.current", ""));
        waitForPause(activity);
    }

    @Test
    public void backOpensHomeScreen() {
        MusicPlayer activity = launch().get();
        activity.onBackPressed();
        // Back must start an ACTION_MAIN intent with CATEGORY_HOME.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void timerFormatsUncappedHours() {
        MusicPlayer activity = launch().get();
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", activity.timer(3725));
        // 90000 s is 25 h. Hours do not wrap at 24.
        assertEquals("25:00:00", activity.timer(90000));
    }
}
