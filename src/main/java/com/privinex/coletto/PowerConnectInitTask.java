/*
 * Initializes PowerConnectManager off the main thread, then configures and starts it on the main
 * thread. doInBackground calls init with the application context. Only after that returns does
 * onPostExecute fetch the singleton, set its options and call perform with the JSON endpoint.
 */
package com.privinex.coletto;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import jp.co.weltalin.android.lib.powerconnect.PowerConnectManager;

public class PowerConnectInitTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;

    public PowerConnectInitTask(Context context) {
        // The application context is held instead of the passed one, so an Activity given to the
        // constructor is not referenced by the task.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        PowerConnectManager.init(contextRef.get());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        PowerConnectManager powerConnectManager = PowerConnectManager.getInstance();
        powerConnectManager.setDebugMode(false);
        powerConnectManager.setSmallIconResourceId(R.drawable.deco_button_favorite_touch);
        powerConnectManager.setUrl("https://app-server.example/index.php/powerconnect/getjson").perform();

    }
}
