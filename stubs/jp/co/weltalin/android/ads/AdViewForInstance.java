// Stand-in for the ad SDK's AdViewForInstance (jp.co.weltalin.android.ads): it sends no ad request and records
// the space id of each one it is asked for.
package jp.co.weltalin.android.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdViewForInstance {

    public static final List<String> requestedSpaceIds = new ArrayList<String>();

    private String spaceId;

    public AdViewForInstance(Context context, String appId, String type, boolean debug) {
    }

    public AdViewForInstance spaceid(String spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public void requestFreshAd() {
        requestedSpaceIds.add(spaceId);
    }
}
