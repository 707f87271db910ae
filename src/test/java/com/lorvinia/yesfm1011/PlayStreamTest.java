package com.lorvinia.yesfm1011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayStreamTest {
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
        listenersBefore = station.listeners.size();
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(MediaPlayerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(PlayStream.class, launcher).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitUntilPlaying() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying() && playIcon() == android.R.drawable.ic_media_pause;
            }
        });
    }

    private int playIcon() {
        ImageButton imgPlay = (ImageButton) activity.findViewById(R.id.imgPlay);
        return shadowOf(imgPlay.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchStreamsTheStation() throws Exception {
        waitUntilPlaying();
        assertEquals(listenersBefore + 1, station.listeners.size());
        assertEquals("Sample Radio Android", station.listeners.get(listenersBefore));
    }
}
