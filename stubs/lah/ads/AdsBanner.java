/*
 * Stand-in for the ad service: no ads are fetched; message 0 shows a plain placeholder in the ads area,
 * stop() takes it away. The ad unit and analytics keys are kept, unused.
 */
package lah.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdsBanner extends Handler {

    private final Activity activity;
    private final LinearLayout area;

    public AdsBanner(final Activity activity, final LinearLayout area, final String adUnitId1, final String adUnitId2,
                     final String analyticsKey) {
        super(activity.getMainLooper());
        this.activity = activity;
        this.area = area;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what == 0 && area.getChildCount() == 0) {
            final TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setHeight(100);
            area.addView(placeholder);
        }
    }

    public void stop() {
        area.removeAllViews();
    }

}
