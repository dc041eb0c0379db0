/*
 * Posts one promotion notification for an AppInfo: canSend decides whether it is allowed,
 * YAINNotificationManager builds the Notification, and the system NotificationManager shows it
 * with requestCode as its id.
 */
package jp.co.weltalin.android.common.apn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class YAINNortificationSender implements YAINNotificationSenderIf {
    
    /**
     * Returns false only when canSend refuses; a null notification or an exception is logged, and
     * the method still returns true. Reusing a requestCode replaces the earlier notification that
     * has the same id.
     */
    @Override
    public boolean send(final int requestCode, final Context context, final int icon, final YAINModel.AppInfo target, final Intent intent, final ComponentName service) {
        
        // 送信条件を満たしていない
        if (!target.canSend(context)) {
            return false;
        }
        
        try {
            Notification result = YAINNotificationManager.getDefaultNotification(context, icon, target, intent, service);
            
            if (result == null) {
                YAINUtils.error("ERROR: ペロン送信 notification取得できず");
            } else {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(requestCode, result);
            }
            
        } catch (Exception e) {
            YAINUtils.error("ERROR: ペロン送信 " + e);
        }
        
        return true;
    }

}
