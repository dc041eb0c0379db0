// Stand-in for the page-view SDK's sender (jp.co.weltalin.tracking.internal.PageViewSender), which sends one page view
// to the tracking server and takes the B cookie from its answer. It sends nothing: it records the page view in `sent`
// ("<pvType> <appId> <targetId> <tpadId> <userId>") and answers as the server would, with a B cookie (the one already
// saved, else a new one), which it saves and syncs as the real sender does, then tells the listener on the main thread.
package jp.co.weltalin.tracking.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.co.weltalin.tracking.PageViewListener;

public class PageViewSender implements Runnable {

    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private final Context context;
    private final String appId;
    private final String pvType;
    private final String targetId;
    private final String tpadId;
    private final CookieSyncer cookieSyncer;
    private final IdStore idStore;
    private final PageViewListener listener;

    public PageViewSender(Context context, String appId, String pvType, String targetId, String tpadId,
            boolean debug, CookieSyncer cookieSyncer, IdStore idStore, PageViewListener listener) {
        this.context = context;
        this.appId = appId;
        this.pvType = pvType;
        this.targetId = targetId;
        this.tpadId = tpadId;
        this.cookieSyncer = cookieSyncer;
        this.idStore = idStore;
        this.listener = listener;
    }

    @Override
    public void run() {
        sent.add(pvType + " " + appId + " " + targetId + " " + tpadId + " " + idStore.getUserId());
        String bCookie = CookieSyncer.loadBCookie(context);
        if (bCookie == null) {
            bCookie = UUID.randomUUID().toString().replace("-", "");
        }
        cookieSyncer.setBCookie(bCookie);
        CookieSyncer.saveBCookie(context, bCookie);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cookieSyncer.syncCookie(context);
                if (listener != null) {
                    listener.requestSuccess();
                }
            }
        });
    }
}
