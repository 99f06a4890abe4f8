package ru.evrozo.home;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification listener with empty callbacks; no notification content is read or stored.
 */
public final class MusicAccessService extends NotificationListenerService {
    /**
     * Both callbacks do nothing, so posted and removed notifications are dropped unread.
     */
    @Override public void onNotificationPosted(StatusBarNotification notification) {}
    @Override public void onNotificationRemoved(StatusBarNotification notification) {}
}
