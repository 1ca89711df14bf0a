package standin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt: interstitials are only counted, and a slot
 * that the article list leaves between items shows a plain placeholder.
 */
public class Ads {

    /** How many interstitials were asked for. */
    public static int interstitialRequests;

    public static void showInterstitial(Context context) {
        interstitialRequests++;
    }

    public static View slot(Context context) {
        TextView slot = new TextView(context);
        slot.setText("Ad");
        slot.setGravity(Gravity.CENTER);
        slot.setTextColor(Color.DKGRAY);
        slot.setBackgroundColor(Color.LTGRAY);
        slot.setMinHeight((int) (56 * context.getResources().getDisplayMetrics().density));
        return slot;
    }
}
