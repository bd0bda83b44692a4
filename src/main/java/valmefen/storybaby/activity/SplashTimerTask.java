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
        // Counts ticks in the shared static Welcome.started; on the tenth it opens MainTabs and
        // finishes.
        Welcome.started++;
        if (Welcome.started >= 10) {
            this.cancel();
            Intent i = new Intent(this.welcome, MainTabs.class);
            this.welcome.startActivity(i);
            this.welcome.finish();
        }
    }
}
