// Stand-in for the JPush Android client (cn.jpush): a notification the user opened.
package cn.jpush.android.api;

public class NotificationMessage {
    /** The push's extras, as JSON. */
    public String notificationExtras;
}
