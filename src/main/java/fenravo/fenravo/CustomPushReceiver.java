/*
 * Receives push broadcasts and only logs them, because onReceive overrides the base class without
 * calling super.
 */
package fenravo.fenravo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

public class CustomPushReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent intent) {
        Log.d("Push", "Custom onReceive");
    }

}
