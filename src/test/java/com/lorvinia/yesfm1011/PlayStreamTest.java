/*
 * Robolectric tests that run the PlayStream activity with the app's MediaPlayerService against a
 * local StationServer, and check playback through both the service state and the play button's
 * icon. Setup creates the service and maps its component to the binder from onBind, so the
 * activity's bindService reaches that same instance. It then launches PlayStream with the
 * package's launch intent. Teardown destroys the activity unless a test already did, then the
 * service. Player callbacks arrive as messages on the main looper, so tests that wait for the
 * stream poll while idling that looper; the server is kept in a static field and created only
 * while that field is null.
 */
package com.lorvinia.yesfm1011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayStreamTest {
    /**
     * Static so that launch reuses the open server instead of binding port 8000 a second time.
     */
    private static StationServer station;
    private int listenersBefore;
    private Application app;
    private ServiceController<MediaPlayerService> serviceController;
    private MediaPlayerService service;
    private ActivityController<PlayStream> controller;
    private PlayStream activity;

    /** Does the host's part, then starts PlayStream as the launcher does. */
    @Before
    public void launch() throws Exception {
        if (station == null) {
            station = new StationServer(8000);
        }
        // The server is shared, so this clears the off-air flag that
        // stationOffAirEndsLoadingWithAMessage sets.
        station.offAir = false;
        // The listener list keeps every earlier request, so tests count from here: with 3 entries
        // before, the launch's request lands at index 3 and the size becomes 4.
        listenersBefore = station.listeners.size();
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(MediaPlayerService.class).create();
        service = serviceController.get();
        // Robolectric does not start services for bindService; this hands the activity the binder
        // of the service created above, so the test and the activity share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives create, start and resume and makes the view visible; the tests that only
        // wait show that this alone starts streaming.
        controller = Robolectric.buildActivity(PlayStream.class, launcher).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Skipped for a test that destroyed the activity itself, as notificationWhileAwayLeadsBack
        // does.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 seconds. Idling the main looper on each pass runs the
        // prepared and error messages the player thread posts there; without it the condition
        // could not change.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitUntilPlaying() throws Exception {
        // Checks both the service and the icon, so a state the UI has not caught up with does not
        // count as playing.
        waitUntil(() -> service.isPlaying() && playIcon() == android.R.drawable.ic_media_pause);
    }

    private int playIcon() {
        ImageButton imgPlay = (ImageButton) activity.findViewById(R.id.imgPlay);
        // The drawable records the resource it was loaded from, so icons compare by resource id.
        return shadowOf(imgPlay.getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchStreamsTheStation() throws Exception {
        waitUntilPlaying();
        assertEquals(listenersBefore + 1, station.listeners.size());
        // The app identifies itself with this User-Agent when it opens the stream.
        assertEquals("Sample Radio Android", station.listeners.get(listenersBefore));
    }

    @Test
    public void playPausesAndResumes() throws Exception {
        waitUntilPlaying();
        click(R.id.imgPlay);
        // Pause and resume need no polling: each click's effect is checked right after the looper
        // idles.
        assertFalse(service.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, playIcon());
        click(R.id.imgPlay);
        assertTrue(service.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, playIcon());
    }

    @Test
    public void playWhileLoadingWaitsForTheStream() throws Exception {
        waitUntilPlaying();
        click(R.id.imgStop);
        // The prepared call can't come before the main looper idles.
        activity.findViewById(R.id.imgPlay).performClick();
        activity.findViewById(R.id.imgPlay).performClick();
        // The second click came while the stream was still loading. It leaves the service not
        // playing with the play icon, and the wait below shows the pending prepare still starts
        // playback.
        assertFalse(service.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, playIcon());
        waitUntilPlaying();
    }

    @Test
    public void stationOffAirEndsLoadingWithAMessage() throws Exception {
        waitUntilPlaying();
        click(R.id.imgStop);
        // The station now answers 503, so the player's prepare fails and reports an error instead
        // of a prepared call.
        station.offAir = true;
        click(R.id.imgPlay);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to play the stream", ShadowToast.getTextOfLatestToast());
        // After the error the service holds no media player, so a later play must open a new one.
        assertFalse(service.isMediaPlayerNotNull());
        assertEquals(android.R.drawable.ic_media_play, playIcon());
    }

    @Test
    public void stopReleasesAndPlayOpensTheStationAgain() throws Exception {
        waitUntilPlaying();
        click(R.id.imgStop);
        // A second stop while already stopped must leave the state as it is.
        click(R.id.imgStop);
        assertFalse(service.isMediaPlayerNotNull());
        assertEquals(android.R.drawable.ic_media_play, playIcon());
        click(R.id.imgPlay);
        waitUntilPlaying();
        // Two new listeners, one from launch and one from this play, show that stop closed the
        // stream and play requested it afresh.
        assertEquals(listenersBefore + 2, station.listeners.size());
    }

    @Test
    public void sliderFollowsAndSetsMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), seekBar.getProgress());
        // Moving the slider sets the music stream volume at once, with no looper idle.
        seekBar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // An outside volume change is announced by this broadcast; after the looper idles, the
        // slider shows the new level.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, seekBar.getProgress());
    }

    @Test
    public void networkLossStopsAndCloseFinishes() throws Exception {
        waitUntilPlaying();
        // With the network still reported as connected, the broadcast must neither show a dialog
        // nor stop playback.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(service.isPlaying());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-connection case that shows the dialog and releases the
        // player.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
        assertFalse(service.isMediaPlayerNotNull());
        // The dialog's positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationWhileAwayLeadsBack() throws Exception {
        waitUntilPlaying();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving the activity while playing posts notification 0, which leads back to PlayStream.
        // Resuming cancels it, and destroying leaves none.
        controller.pause();
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Automatic Yan, Sample Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(PlayStream.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void backKeepsPlayingUntilStopped() throws Exception {
        waitUntilPlaying();
        // While playing, back moves the task behind others and keeps the stream; once stopped,
        // back finishes the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertTrue(service.isPlaying());
        click(R.id.imgStop);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuHoldsSettings() {
        // RoboMenu is a plain Menu the activity can fill outside a real window.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Selecting Settings reports the item as handled.
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void interstitialShowsTwelveSecondsAfterConnecting() {
        // Time counts from setup on the looper's clock, and nothing is logged under AdBuddiz
        // through 11 seconds. The AdBuddiz class here logs under that tag only when showAd runs on
        // a cached ad, which needs a publisher key. So one entry after the twelfth second means
        // one ad shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ShadowLog.getLogsForTag("AdBuddiz").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowLog.getLogsForTag("AdBuddiz").size());
    }
}
