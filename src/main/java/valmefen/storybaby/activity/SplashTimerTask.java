package valmefen.storybaby.activity;

import android.content.Intent;

import java.util.TimerTask;

class SplashTimerTask extends TimerTask {
    final Welcome welcome;

    SplashTimerTask(Welcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void run() {
        // Counts ticks in the shared static Welcome.ticks; on the tenth it opens MainTabs and
        // finishes.
        Welcome.ticks++;
        if (Welcome.ticks >= 10) {
            this.cancel();
            Intent i = new Intent(this.welcome, MainTabs.class);
            this.welcome.startActivity(i);
            this.welcome.finish();
        }
    }
}
