/*
 * Hosts the radio player screen. It starts and binds MediaPlayerService, and once connected asks
 * it to play the stream, so playback begins without a tap. The service reports loading through a
 * SET_PROGRESS_BAR broadcast. That broadcast and the system volume and connectivity broadcasts
 * reach one receiver, which updates the play icon, the title-bar spinner and the volume bar. Once
 * the service is bound, the Play and Stop buttons call it directly. A notification that reopens
 * this activity may be posted when the activity pauses, and it is cancelled on resume or destroy.
 */
package com.lorvinia.yesfm1011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

public class PlayStream extends Activity implements View.OnClickListener {
    public static final String MEDIA_URL = "http://radio.example:8000/stream";
    MediaPlayerService mediaService;
    boolean isBound = false;
    /**
     * MediaPlayerService sends this action with a boolean STATE extra. It must match the action
     * registered in onCreate, or loading updates never reach the receiver.
     */
    public static final String SET_PROGRESS_BAR = "com.lorvinia.yesfm1011.updatemediabutton";
    private ImageButton imgPlay;
    private SeekBar seekBar;
    private boolean isPaused;
    private boolean isLaunched;
    private AudioManager audioManager;
    private PublisherInterstitialAd interstitial;
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SET_PROGRESS_BAR)) {
                // STATE true means the stream is still loading, so the spinner shows; false means
                // loading has ended, and the icon shows whether playback started.
                if (intent.getBooleanExtra("STATE", false)) {//loading
                    imgPlay.setImageResource(android.R.drawable.ic_media_play);
                    setProgressBarIndeterminateVisibility(true);
                } else {
                    // isBound is checked first so mediaService is used only after the connection
                    // has set it. A failed load leaves the player null, so isPlaying is false and
                    // the icon returns to Play.
                    imgPlay.setImageResource(isBound && mediaService.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                    setProgressBarIndeterminateVisibility(false);
                }
            } else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // The bar follows the music stream, so hardware volume keys move it too. Its max
                // comes from the same stream in initViews.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar.setProgress(volume);
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // A connectivity broadcast also arrives when a network comes up, so only a lost
                // connection shows the dialog and stops the player.
                if (!isNetworkAvailable()) {
                    showNetworkErrorDialogBox("No Internet Connection", "Please check your Internet connection.");
                    if(isBound) {
                        mediaService.stopPlayer();
                    }
                }
            }
        }
    };
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because MediaPlayerService.onBind returns its MyBinder instance.
            MediaPlayerService.MyBinder binder = (MediaPlayerService.MyBinder) service;
            PlayStream.this.mediaService = binder.getService();
            // With no player this builds one and starts streaming. A player left from before
            // resumes instead, if it is prepared.
            mediaService.playPlayer(MEDIA_URL);
            PlayStream.this.isBound = true;
            displayInterstitial();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This feature must be requested before setContentView. The spinner it adds is what the
        // loading broadcasts toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_play_stream);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SET_PROGRESS_BAR);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Unregistered in onDestroy, so the receiver keeps updating the views while the activity
        // is paused.
        registerReceiver(mediaReceiver, intentFilter);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initViews();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent mediaIntent = new Intent(PlayStream.this, MediaPlayerService.class);
        // Starting the service as well as binding it keeps it and its player running after
        // onDestroy unbinds.
        this.startService(mediaIntent);
        this.bindService(mediaIntent, myConnection, Context.BIND_AUTO_CREATE);
    }

    private void showNetworkErrorDialogBox(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.stat_sys_warning).setMessage(message).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isBound) {
                    mediaService.stopPlayer();
                }
                // Finishing leads to onDestroy, which unbinds and cancels the notification.
                PlayStream.this.finish();
            }
        }).create().show();
    }

    private void initViews() {
        imgPlay = findViewById(R.id.imgPlay);
        ImageButton imgStop = findViewById(R.id.imgStop);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires when the receiver calls setProgress, which writes the same
                // volume back. FLAG_PLAY_SOUND plays a tone on each change.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        imgPlay.setOnClickListener(this);
        imgStop.setOnClickListener(this);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        fireNotification();
        isPaused = true;
        super.onPause();
    }

    public void displayInterstitial() {
        AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
        AdBuddiz.cacheAds(this);
        Handler handler = new Handler();
        // The ad check runs 12000 ms after connecting, giving cacheAds time to load. If no ad is
        // ready then, none is shown and there is no retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdBuddiz.isReadyToShowAd(PlayStream.this)) {
                    AdBuddiz.showAd(PlayStream.this);
                }
            }
        },12000);

    }

    @Override
    public void onBackPressed() {
        // While a player exists, Back moves the task to the background so the stream keeps
        // playing. With no player, the activity closes.
        if(mediaService.isMediaPlayerNotNull()){
            moveTaskToBack(true);
        }else{
            finish();
        }
    }

    public void fireNotification() {
        // A notification is posted only while playing, or before the service is bound. A paused or
        // stopped player leaves none. Id 0 is shared with cancelNotification, so each post
        // replaces the previous one.
        if(!isBound || mediaService.isPlaying()){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, PlayStream.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            Notification n = new NotificationCompat.Builder(this)
                    .setContentTitle("Automatic Yan, Sample Radio")
                    .setContentText("Sa Sample Radio, Hayahay ang Buhay!")
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_launcher).setOngoing(true)
                    .build();
            notificationManager.notify(0, n);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_stream, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mediaReceiver);
        // unbindService throws for a connection that isn't bound, so the call is guarded by
        // isBound.
        if (isBound) {
            unbindService(myConnection);
        }
        cancelNotification();
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
    }

    @Override
    protected void onResume() {
        cancelNotification();
        isPaused = false;

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPlay:
                // A null player means it was stopped or failed to load, so Play builds a new one
                // rather than resuming.
                if (mediaService.isMediaPlayerNotNull()) {
                    if (mediaService.isPlaying()) {
                        mediaService.pausePlayer();
                        imgPlay.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        mediaService.playPlayer(MEDIA_URL);
                        // A player still preparing doesn't start yet, so the icon stays Play.
                        imgPlay.setImageResource(mediaService.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                    }
                } else {
                    mediaService.initializePlayer(MEDIA_URL);
                }
                break;
            case R.id.imgStop:
                // stopPlayer releases the player and nulls it, so the next Play click goes through
                // initializePlayer. The spinner is cleared here because a released player sends no
                // closing loading broadcast.
                mediaService.stopPlayer();
                setProgressBarIndeterminateVisibility(false);
                imgPlay.setImageResource(android.R.drawable.ic_media_play);
                break;
        }
    }
}
