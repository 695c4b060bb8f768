/*
 * Runnable holding an activity, a string argument and an action code; on run it passes the
 * activity and argument to one of three static MainActivity dispatchers chosen by the code.
 */
package app.bridge;

import com.belleno.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public ActivityTask(final MainActivity activity, final String argument, final int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Code 0 selects the deep-link dispatcher and 1 the immediate widget one; any other value,
        // such as 2 or -1, falls to the delayed widget dispatcher.
        switch (this.action) {
            case 0:
                MainActivity.dispatchDeepLinkJs(activity, argument);
                break;
            case 1:
                MainActivity.dispatchWidgetDeepLinkNow(activity, argument);
                break;
            default:
                MainActivity.dispatchWidgetDeepLinkLater(activity, argument);
                break;
        }
    }
}
