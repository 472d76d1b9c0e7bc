/*
 * Turns incoming Firebase data messages into local broadcasts and, for most modes, system
 * notifications. onMessageReceived reads the message text, the numeric lantara_mode and the
 * lantara_objectId from the data map, and stores the mode in mModeInt. The helper methods read
 * that field, so it must be set before sendBroadcast and the PendingIntent builders run. Modes 12,
 * 13 and 14 only broadcast. Mode 5 is a chat message that gets a reply action and the chat
 * channel, unless the user already has that ride's chat open, in which case only the broadcast
 * goes out. Every other mode posts a notification on the ride-events channel that opens
 * MainActivity.
 */
package com.lantara.android.template;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.template.utils.NotificationChannelsHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DRFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Mode of the message being handled, or -1 when lantara_mode is absent. It is reused as the
     * notification id, the PendingIntent request code and the broadcast's notification extra.
     */
    private int mModeInt = -1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        // A missing lantara_mode gives -1. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        mModeInt = getMode(data);
        String pushObject = data.get("lantara_objectId");

        // The below notifications don't need a visible message, but need to update the UI.
        if (mModeInt == 12 || mModeInt == 13 || mModeInt == 14) {


            sendBroadcast(pushObject);

            return;
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        NotificationChannelsHelper.Companion c = NotificationChannelsHelper.Companion;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, c.getRideEventsId())
                        .setAutoCancel(true)
                        .setSmallIcon(getSmallIcon())
                        .setContentText(message)
                        .setColor(ContextCompat.getColor(this, R.color.client_primary))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setStyle(bigText);
        Uri defaultSoundUri = getDefaultSound();
        // This is the tap target for every mode except an unviewed chat message, which swaps in
        // the chat intent below.
        PendingIntent intent = getDefaultIntent();
        String titleText = getString(com.lantara.android.shared.R.string.app_name);
        // This stays false for every mode but 5, so those modes always reach notify.
        boolean viewingChat = false;
        if (mModeInt == 5) {
            viewingChat = isViewingChat(pushObject);

            if (!viewingChat) {
                // Get chat label
                titleText = getString(com.lantara.android.shared.R.string.new_chat_message);

                intent = getChatIntent(pushObject);


                // Text typed into the inline reply is returned under the key ChatActivity reads.
                RemoteInput remoteInput = new RemoteInput.Builder(ChatActivity.EXTRA_VOICE_REPLY)
                        .setLabel(getString(com.lantara.android.shared.R.string.reply))
                        .build();
                // The reply action fires the same chat PendingIntent as a tap, with the
                // RemoteInput attached so the typed text travels in it.
                NotificationCompat.Action a = new NotificationCompat.Action.Builder(
                        com.lantara.android.shared.R.drawable.ic_reply_24dp, getString(com.lantara.android.shared.R.string.reply),
                        intent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();

                mBuilder.addAction(a);

                mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                mBuilder.setChannelId(c.getChatEventsId());

            } else {
                // The null title is never shown, because viewingChat also skips notify below.
                titleText = null;
            }

        }
        mBuilder.setContentTitle(titleText)
                .setSound(defaultSoundUri)
                .setContentIntent(intent);

        // Every displayed mode is broadcast before the notification is posted, so open screens
        // refresh even when the notification is suppressed.
        sendBroadcast(pushObject);

        if (!viewingChat) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // The mode is the notification id, so a new message of the same mode replaces the
            // earlier notification instead of stacking. For example, two chat pushes leave one
            // notification holding the latest text.
            notificationManager.notify(mModeInt, mBuilder.build());
        }
    }

    private int getMode(Map<String, String> data) {
        String mode = data.get("lantara_mode");
        return mode != null ? Integer.valueOf(mode) : -1;
    }

    private boolean isViewingChat(String ride) {
        Ride r = RideUtils.getRide(this);

        // This is true only when at least one activity is open, the chat screen is showing, and
        // the stored current ride's id equals the pushed object id. A null stored ride counts as
        // not viewing.
        return ActivityUtils.getOpenActivities() > 0
                && ActivityUtils.isInChat()
                && r != null && r.getId().equals(ride);
    }

    /**
     * Mode 5 uses the NEWCHAT action and every other mode uses EVENT. The object id extra is null
     * when the push has no lantara_objectId.
     */
    private void sendBroadcast(String pushObject) {
        Intent intent;
        if (mModeInt == 5) {
            intent = new Intent("com.lantara.android.action.NEWCHAT");
        } else {
            intent = new Intent("com.lantara.android.action.EVENT");
        }
        intent.putExtra("com.lantara.android.extra.NOTIFICATION_ID", mModeInt);
        intent.putExtra("com.lantara.android.extra.PUSHOBJECT_ID", pushObject);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private PendingIntent getDefaultIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // The request code is the mode. With FLAG_UPDATE_CURRENT, a later intent of the same mode
        // updates the existing PendingIntent rather than creating a second one.
        return PendingIntent.getActivity(this, mModeInt, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getChatIntent(String ride) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("OpenedDirectly", true);
        // With the same mode-based request code and FLAG_UPDATE_CURRENT, the latest ride id
        // overwrites the extra in any chat PendingIntent still attached to an older notification.
        intent.putExtra("com.lantara.android.extra.RIDE_ID", ride);
        // Mutable so the inline reply can be filled in
        return PendingIntent.getActivity(this, mModeInt, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Uri getDefaultSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private int getSmallIcon() {
        return com.lantara.android.shared.R.drawable.ic_notification;
    }
}
