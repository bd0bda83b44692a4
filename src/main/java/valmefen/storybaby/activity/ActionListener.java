package valmefen.storybaby.activity;

import java.util.EventListener;

/**
 * Callback receiving a result message, the act value and whether it succeeded.
 */
public abstract class ActionListener implements EventListener {
    public abstract void onResult(String message, String act, boolean success);
}
