/*
 * Counts timer ticks in the static Welcome1 ticks field and cancels itself on the twentieth tick.
 */
package valmefen.storybaby.activity;

import java.util.TimerTask;

class WelcomeTimerTask extends TimerTask {
    final Welcome1 welcome;

    WelcomeTimerTask(Welcome1 welcome) {
        this.welcome = welcome;
    }

    @Override
    public void run() {
        Welcome1.ticks++;
        // Because ticks is static, a count left from an earlier run shortens this one unless it is
        // reset.
        if (Welcome1.ticks >= 20) {
            this.cancel();
        }
    }
}
