/*
 * Holds one campaign as public fields with no logic of its own; the parser writes them directly,
 * and the code that shows dialogs or notifications reads them.
 */
package jp.co.weltalin.android.lib.powerconnect.model;

import java.io.Serializable;

/**
 * One campaign from the campaign JSON. Serializable because it travels as an Intent extra and in
 * the dialog's arguments; the dialog and notification parts exist from construction, so the
 * parser fills them in place.
 */
public class PowerConnectData implements Serializable {
    /**
     * This fixed id lets an Intent extra or saved dialog arguments be read back while the field
     * layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    /** start_date as sent, and as epoch milliseconds */
    public String startDate;
    /**
     * Both forms are stored, and nothing here keeps them in step, so whoever sets startDate must
     * set startTime as well; the same holds for endDate and endTime.
     */
    public long startTime;
    /** end_date as sent, and as epoch milliseconds */
    public String endDate;
    public long endTime;
    /** app_version: the lowest version code of this app the campaign is for */
    public int minVersionCode;
    /** package_name of the advertised app; the campaign is skipped once it is installed */
    public String packageName;
    /**
     * dialog is never null after construction, so this flag, not a null check, tells whether the
     * campaign has a dialog.
     */
    public boolean hasDialog;
    public DialogData dialog = new DialogData();
    /**
     * As with hasDialog, this flag rather than a null check on notification tells whether there is
     * a notification.
     */
    public boolean hasNotification;
    public NotificationData notification = new NotificationData();

    /**
     * Static, so it serializes without its outer campaign, and it carries its own
     * serialVersionUID.
     */
    public static class DialogData implements Serializable {
        private static final long serialVersionUID = 1L;

        public String showTiming;
        public String title;
        public String message;
        public String positiveText;
        public String neutralText;
        public String negativeText;
        /** banner */
        public String imageUrl;
        public String iconUrl;
        /** opened by the positive button */
        public String linkUrl;
    }

    public static class NotificationData implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title;
        public String message;
        public String ticker;
        public String url;
        public String iconUrl;
        public String summary;
    }
}
