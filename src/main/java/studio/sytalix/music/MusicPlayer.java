/*
 * Streams a radio station chosen from a numbered list in Firebase under "Radio/edm", with play,
 * next and previous buttons. The current station number, its name and the station count are kept
 * in default shared preferences, so they survive restarts. Pressing play reads the total count and
 * the station's Link. getStation then reads its Name and starts backgroundTask, which prepares the
 * MediaPlayer off the main thread and restores the buttons in onPostExecute. Next and previous
 * change CURRENT, release the player and replay through play.performClick. A separate thread
 * refreshes a connection label every second.
 */
package studio.sytalix.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MusicPlayer extends Activity {
    private MediaPlayer mediaPlayer;
    /**
     * playing is true while a station is considered on; first stays true until play is first
     * handled, so the first next or previous press only starts the saved station.
     */
    Boolean playing = false, first = true;
    ImageButton play,next,previous;
    TransitionDrawable crossfader;
    TextView station,connectionStatus;
    LinearLayout loading;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference edmref;
    /**
     * Number of stations, starting from the saved value (default "1") and refreshed from "total"
     * on every start press; next and previous wrap around it.
     */
    Integer edmcount;
    /**
     * CURRENT is the station number as text, for example "3"; AUDIO_PATH is the stream URL read
     * from that station's Link.
     */
    String CURRENT,STATION,AUDIO_PATH;
    int time = 0;
    Thread t;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        connectionStatus = findViewById(R.id.connectionStatus);

        // Polls connectivity once a second. Label changes are posted with runOnUiThread because
        // views may only be touched on the main thread. The loop ends when onDestroy interrupts
        // this thread.
        t = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connection()) {
                                    connectionStatus.setText("CONNECTED");
                                    connectionStatus.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    connectionStatus.setText("DISCONNECTED");
                                    // Alpha 0x88 dims the white label while offline.
                                    connectionStatus.setTextColor(Color.parseColor("#88FFFFFF"));
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        t.start();

        // Two gradients for the background crossfade: startTransition(3000) fades to the second
        // when playback starts, and startTransition(0) followed by reverseTransition(3000) jumps
        // to it and fades back to the first.
        Drawable[] drawables = new Drawable[]{ContextCompat.getDrawable(this, R.drawable.gradient_1),ContextCompat.getDrawable(this, R.drawable.gradient_2)};
        crossfader = new TransitionDrawable(drawables);
        RelativeLayout image = findViewById(R.id.activity_music_player);
        image.setBackground(crossfader);

        play = findViewById(R.id.play);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.previous);
        loading = findViewById(R.id.loading);
        station = findViewById(R.id.station);

        edmref = database.getReference("Radio/edm");

        // The three saved values are read once here; the preference writes below keep them current
        // for the next launch.
        final String current = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.this).getString("mads.music.current","");
        STATION = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.this).getString("mads.music.station","");
        edmcount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MusicPlayer.this).getString("mads.music.edmcount","1"));

        // An empty saved number means nothing has been played yet, so station 1 is chosen and
        // stored with a default label.
        if(current.equals("")) {
            station.setText("24x7 EDM");
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.current","1").apply();
            CURRENT="1";
        }
        else {
            station.setText(STATION);
            CURRENT = current;
        }

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                first=false;
                // The wait icon stays until onPostExecute or a cancelled read replaces it; in the
                // stop branch it is replaced at once by the play icon.
                play.setImageResource(R.drawable.ic_wait);

                // Pressing while playing stops the station; otherwise the start sequence runs.
                if(playing) {
                    crossfader.startTransition(0);
                    crossfader.reverseTransition(3000);
                    play.setImageResource(R.drawable.ic_play);
                    killMediaPlayer();
                    playing = false;
                }

                else {
                    loading.setVisibility(View.VISIBLE);
                    // Play stays disabled until onPostExecute or an onCancelled handler re-enables
                    // it, so the start sequence cannot overlap itself.
                    play.setClickable(false);

                    // The count read and the Link read are not ordered against each other, so
                    // edmcount may change after the station has begun loading.
                    edmref.child("total").addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.edmcount",dataSnapshot.getValue().toString()).apply();
                                    edmcount = Integer.parseInt(dataSnapshot.getValue().toString());
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                    // With CURRENT "3" this reads "Radio/edm/3/Link".
                    edmref.child(CURRENT+"/Link").addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    AUDIO_PATH = dataSnapshot.getValue().toString();
                                    getStation();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    play.setImageResource(R.drawable.ic_play);
                                    play.setClickable(true);
                                    loading.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(playing) {
                    crossfader.startTransition(0);
                    crossfader.reverseTransition(3000);
                }

                // On the first press nothing has played, so the saved station is started instead
                // of moving on.
                if(first) {
                    play.performClick();
                    next.setClickable(false);
                    previous.setClickable(false);
                    first=false;
                }

                else{
                    next.setClickable(false);
                    previous.setClickable(false);

                    killMediaPlayer();
                    Integer temp = Integer.parseInt(CURRENT);

                    // Wraps to 1 past the end: with edmcount 5, CURRENT "5" becomes "1" and "2"
                    // becomes "3". Using <= also wraps when the saved number is above a smaller
                    // fresh count.
                    if(edmcount<=temp) {
                        temp=1;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.current",temp.toString()).apply();
                    }
                    else {
                        temp+=1;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.current",temp.toString()).apply();
                    }

                    CURRENT = temp.toString();
                    // Cleared so that performClick takes the start branch instead of the stop
                    // branch.
                    playing = false;
                    play.performClick();
                }
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(playing) {
                    crossfader.startTransition(0);
                    crossfader.reverseTransition(3000);
                }

                if(first) {
                    play.performClick();
                    previous.setClickable(false);
                    next.setClickable(false);
                    first=false;
                }

                else{
                    previous.setClickable(false);
                    next.setClickable(false);

                    killMediaPlayer();
                    Integer temp = Integer.parseInt(CURRENT);

                    // Wraps to the last station: with edmcount 5, CURRENT "1" becomes "5" and "4"
                    // becomes "3".
                    if(temp==1) {
                        temp=edmcount;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.current",temp.toString()).apply();
                    } else {
                        temp-=1;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.current",temp.toString()).apply();
                    }

                    CURRENT = temp.toString();
                    playing = false;
                    play.performClick();
                }
            }
        });
    }

    /**
     * Second step of starting a station, reached only after the Link read has set AUDIO_PATH. It
     * shows and saves the station name, starts playback in the background, and marks playing at
     * once; onPostExecute later sets playing from the real outcome.
     */
    public void getStation() {
        edmref.child(CURRENT + "/Name").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        STATION = dataSnapshot.getValue().toString();
                        station.setText(STATION);
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("mads.music.station",dataSnapshot.getValue().toString()).apply();
                        new backgroundTask().execute("");
                        playing=true;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        play.setImageResource(R.drawable.ic_play);
                        play.setClickable(true);
                        loading.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * True only when an active network exists and reports itself connected; called from the
     * polling loop on the main thread.
     */
    public Boolean connection() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the AsyncTask's worker thread. Any earlier player is released first, and prepare()
     * blocks until the stream is ready. Failures propagate to doInBackground, which reports
     * "Failed".
     */
    private void playAudio(String url) throws Exception
    {
        killMediaPlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting makes the sleep in the polling loop throw, which ends that thread.
        t.interrupt();
        // Stops audio when the activity is destroyed.
        killMediaPlayer();
    }

    /**
     * Releases the current player if there is one; any exception from release is printed and
     * ignored.
     */
    private void killMediaPlayer() {
        if(mediaPlayer!=null) {
            try {
                mediaPlayer.release();

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its playback
     * keep running.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Formats a second count as hh:mm:ss, for example 3725 gives hours 1, minutes 125 / 60 = 2,
     * seconds 5, so "01:02:05".
     */
    public String timer(int t) {

        int hours = t / 3600;
        int minutes = (t % 3600) / 60;
        int seconds = t % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Moves the blocking player setup off the main thread; its result string tells onPostExecute
     * whether playback started.
     */
    private class backgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                playAudio(AUDIO_PATH);
            } catch (Exception e) {
                // A failed prepare or start is logged and onPostExecute still runs.
                e.printStackTrace();
                return "Failed";
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // Runs whether or not playback started. It re-enables all three buttons and hides the
            // loading view; a failed start shows play again. A player started after onDestroy is
            // released.
            if(isDestroyed()) killMediaPlayer();
            // Only "Executed" counts as playing, which replaces the optimistic true set in
            // getStation.
            playing = result.equals("Executed");
            play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
            play.setClickable(true);
            next.setClickable(true);
            previous.setClickable(true);
            // Fades the background to the second gradient, matching the reverse fade done when
            // stopping.
            crossfader.startTransition(3000);
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... values){
        }
    }
}
