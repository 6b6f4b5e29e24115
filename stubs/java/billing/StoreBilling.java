package billing;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which is not reachable here: no purchase is
 * ever made, so every answer is unpaid.
 */
public class StoreBilling {

    public static boolean purchase(Context context, String product) {
        return false;
    }
}
