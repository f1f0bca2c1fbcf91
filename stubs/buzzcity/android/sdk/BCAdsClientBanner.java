/* Stand-in for the BuzzCity ad SDK's banner client (not served here): logs the request; no ad is fetched. */
package buzzcity.android.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

public class BCAdsClientBanner {
	private final int partnerId;
	private final String size;

	public BCAdsClientBanner(int partnerId, String adType, String size, Context context) {
		this.partnerId = partnerId;
		this.size = size;
	}

	public void getGraphicalAd(ImageView imageView) {
		Log.i("BCAdsClientBanner", "BuzzCity " + size + " banner requested for partner " + partnerId);
	}
}
