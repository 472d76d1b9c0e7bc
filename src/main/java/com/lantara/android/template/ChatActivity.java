/*
 * Shows the chat between the rider and the accepted driver of a ride, sends new messages and lets
 * failed ones be sent again. The ride comes from one of two places. It is either read through
 * RideUtils, or fetched from the server by ride id when the intent says the screen was opened
 * directly. Both paths set mDriveSession, which the chat requests need. m_allMessages is the
 * single list ChatAdapter draws: server messages are loaded into it, and unconfirmed
 * PendingChatMessage entries kept in mPendingMessages are appended after them on every refresh.
 * Each network call first passes SessionUtils.validateSession, then queues a Volley request whose
 * listeners ignore results once the activity is finishing, while a receiver registered between
 * onResume and onPause refetches the chat when a new-chat broadcast arrives.
 */
package com.lantara.android.template;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.RemoteInput;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.model.PendingChatMessage;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher itself so that typing in m_input can enable or disable the send button;
 * m_currentRide and sBroadcastManager are inherited from BaseRideActivity.
 */
public class ChatActivity extends BaseRideActivity implements TextWatcher {

    /**
     * Key under which a RemoteInput reply is read from the launching intent in getMessageText; the
     * reply action that starts this screen must use the same key.
     */
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Matches only the new-chat action; onReceive checks the action again before acting.
     */
    private final IntentFilter m_chatFilter = new IntentFilter("com.lantara.android.action.NEWCHAT");
    private final BroadcastReceiver m_chatPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction() != null
                    && intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")) {
                int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                // Only notification id 5 is cancelled; when the extra is absent, the default of -1
                // leaves every notification alone.
                if (notificationId == 5) {
                    if (m_notificationManager != null) {
                        m_notificationManager.cancel(notificationId);
                    }
                }

                // The refetch happens for every matching broadcast, whether or not a notification
                // was cancelled; doRefreshChats returns early if the ride has not loaded yet.
                doRefreshChats();
            }
        }
    };

    private EditText m_input;
    private FrameLayout send;

    private ListView mChatList;
    private ChatAdapter m_adapter;

    private NotificationManager m_notificationManager;

    private Handler mHandler;
    /**
     * Backing list of ChatAdapter: the adapter is built over this same instance, so a change here
     * followed by notifyDataSetChanged shows on screen, and the field must never be reassigned.
     */
    private List<ChatMessage> m_allMessages;
    /**
     * Messages shown but not yet confirmed by the server; refreshAdapter appends them after the
     * server's messages so they survive a refetch until their own request succeeds.
     */
    private List<PendingChatMessage> mPendingMessages;
    private DriveSession mDriveSession;
    /**
     * Last chat returned by the server from a send, a resend or a refresh.
     */
    private Chat mChat;
    private User mUser;
    private String name;

    /**
     * True only when onCreate took the direct path; the toolbar home button then also opens
     * MainActivity.
     */
    private boolean m_openedFromNotification = false;
    private String m_openedDirect_objectId;

    /**
     * Returns the text typed into a notification's RemoteInput reply, or null when the intent
     * carries no RemoteInput results or none under EXTRA_VOICE_REPLY.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }

    /**
     * Builds a launch intent that carries the ride, serialized to JSON by Gson, under the RIDE
     * extra.
     */
    public static Intent newIntent(Context context, Ride ride) {
        Intent intent = new Intent(context, ChatActivity.class);
        Gson gson = new Gson();
        intent.putExtra("com.lantara.android.extra.RIDE", gson.toJson(ride));
        return intent;
    }

    /**
     * Both lists are created before onCreate, so the adapter, refreshAdapter and the send paths
     * share the same two instances for the life of the activity.
     */
    public ChatActivity() {
        mHandler = new Handler();
        m_allMessages = new ArrayList<>();
        mPendingMessages = new ArrayList<>();
    }

    //=========================================================================================================================================================
    //                  refreshAdapter()
    //=========================================================================================================================================================

    private void refreshAdapter(List<ChatMessage> messages) {
        // Rebuilds the list in place rather than replacing it, because the adapter holds this
        // instance. Example: 3 messages from the server plus 1 unconfirmed pending message give 4
        // rows, with the pending one last.
        m_allMessages.clear();
        m_allMessages.addAll(messages);
        m_allMessages.addAll(mPendingMessages);
        m_adapter.notifyDataSetChanged();
    }

    //=========================================================================================================================================================
    //                  sendNewMessage()
    //=========================================================================================================================================================

    private void sendNewMessage(final String message) {
        // Create pending message
        if (m_currentRide != null) {
            // The message is shown at once as a pending row, before any network call, and mUser
            // must already have been loaded in onPostCreate. If no ride is loaded yet, the text is
            // dropped and no row is added.
            final PendingChatMessage pendingMessage = new PendingChatMessage(message, mUser.getId());
            m_allMessages.add(pendingMessage);
            mPendingMessages.add(pendingMessage);
            m_adapter.notifyDataSetChanged();

            // The request is built only once the session is confirmed valid, and it is skipped if
            // the screen is closing by then; in that case the pending row stays as it is.
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (isFinishing()) {
                        return;
                    }

                    Response.Listener<Chat> riderRideListener = new Response.Listener<Chat>() {
                        @Override
                        public void onResponse(Chat chat) {
                            if (!isFinishing()) {
                                mChat = chat;
                                // Removing this exact pending object before refreshAdapter keeps
                                // it from being appended again; the server's chat then replaces
                                // the rest of the list.
                                mPendingMessages.remove(pendingMessage);
                                refreshAdapter(mChat.getMessages());
                            }
                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                ErrorHelper.handleError(ChatActivity.this, error, null);
                                // Switching the pending object from sending to failed makes
                                // getView swap the progress bar for the tappable failure icon,
                                // which leads to resendMessage.
                                pendingMessage.setSending(false);
                                pendingMessage.setFailed(true);
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                    };

                    // Addresses the message by the ride id and the driver session id taken from
                    // mDriveSession.
                    Request<Chat> request = RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(
                            SessionUtils.getAccessToken(ChatActivity.this),
                            m_currentRide.getId(),
                            mDriveSession.getId(),
                            message,
                            riderRideListener,
                            errorListener
                    );
                    request.setTag(this);
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(request);
                }
            });
        }

    }

    /**
     * Leaves the default title when no driver first name is known, for example before doGetRide
     * has returned.
     */
    private void setTitlebar() {
        if (mDriveSession != null && mDriveSession.getFirstName() != null) {
            setTitle("Chat with " + mDriveSession.getFirstName());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The length the text will have: i1 characters are replaced by i2.
        int length = charSequence.length() - i1 + i2;
        // Example: with "hi" in the field, deleting one character gives 2 - 1 + 0 = 1, so the
        // button stays clickable; deleting both gives 0 and disables it.
        if (length > 0) {
            send.setClickable(true);
        } else {
            send.setClickable(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Draws m_allMessages with two row layouts: the user's own messages use the send layout with
     * progress and failure views, and all others use the receive layout with a photo.
     */
    public class ChatAdapter extends ArrayAdapter<ChatMessage> {

        public ChatAdapter(List<ChatMessage> messages) {
            super(ChatActivity.this, com.lantara.android.shared.R.layout.list_item_chat_send, messages);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            ChatMessage message = getItem(position);

            ViewHolder viewHolder;
            // A new row takes its layout from the sender, and the holder caches only the views
            // that layout has: the photo for received rows, and the progress bar and failure icon
            // for sent rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                if (UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) {
                    convertView = ChatActivity.this.getLayoutInflater().inflate(com.lantara.android.shared.R.layout.list_item_chat_send, parent, false);
                    viewHolder.sendProgress = convertView.findViewById(com.lantara.android.shared.R.id.pb_chat_send);
                    viewHolder.failedIcon = convertView.findViewById(com.lantara.android.shared.R.id.iv_chat_send_failed);
                } else {
                    convertView = ChatActivity.this.getLayoutInflater().inflate(com.lantara.android.shared.R.layout.list_item_chat_receive, parent, false);
                    viewHolder.photo = convertView.findViewById(com.lantara.android.shared.R.id.iv_chat_receive_photo);
                }

                viewHolder.time = convertView.findViewById(com.lantara.android.shared.R.id.tv_chat_time);
                viewHolder.message = convertView.findViewById(com.lantara.android.shared.R.id.tv_chat_message);
                convertView.setTag(viewHolder);
            } else {
                // Reuse is sound only because getItemViewType hands back a recycled view of the
                // same layout, so the holder's fields match this message.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (!UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) {
                //  We display the photo of the receiver
                DriveSession currentDriver = m_currentRide.getAcceptedDriver().getDriver();
                if (!TextUtils.isEmpty((currentDriver.getPhoto()))) {
                    Glide.with(ChatActivity.this)
                            .load(currentDriver.getPhoto())
                            .apply(new RequestOptions().placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big))
                            .into(viewHolder.photo);
                }
            } else {
                // A recycled sent row may still show an earlier pending state, so the progress and
                // failure views are hidden and the time is shown before the pending check below.
                viewHolder.sendProgress.setVisibility(View.GONE);
                viewHolder.failedIcon.setVisibility(View.GONE);
                viewHolder.time.setVisibility(View.VISIBLE);
            }

            // Pending rows use the sendProgress and failedIcon fields, which the holder fills only
            // for the send layout. A pending message with neither flag set keeps the state reset
            // above.
            if (message instanceof PendingChatMessage) {
                PendingChatMessage pendingMessage = (PendingChatMessage) message;
                if (pendingMessage.getSending()) {
                    viewHolder.sendProgress.setVisibility(View.VISIBLE);
                    viewHolder.time.setVisibility(View.GONE);
                    viewHolder.failedIcon.setVisibility(View.GONE);
                } else if (pendingMessage.getFailed()) {
                    viewHolder.failedIcon.setVisibility(View.VISIBLE);
                    // A fresh listener on each bind ties the icon to the message now in this row,
                    // which matters once the view is recycled for another message.
                    viewHolder.failedIcon.setOnClickListener(new ChatFailedOnClickListener(pendingMessage));
                    viewHolder.time.setVisibility(View.GONE);
                    viewHolder.sendProgress.setVisibility(View.GONE);
                }
            } else {
                // A message without a date keeps whatever time text the reused view already had.
                if (message.getDate() != null) {
                    viewHolder.time.setText(DateTimeUtils.formatTime(ChatActivity.this, DateTimeUtils.convertDate(message.getDate())));
                }
            }

            viewHolder.message.setText(message.getMessage());
            return convertView;
        }

        /**
         * Two view types tell the ListView to recycle send and receive rows separately; with one
         * type, a sent row's view could be handed to a received message whose photo field is null.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage message = getItem(position);
            // Returns 0 for the user's own messages and 1 for all others; it must agree with the
            // layout choice in getView.
            return (UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) ? 0 : 1;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lantara.android.shared.R.layout.activity_chat);

        // check if opened from notification
        Intent intent = getIntent();
        // A true OpenedDirectly extra means only a ride id is known, so the ride and its chat are
        // fetched by doGetRide; otherwise the stored ride is used.
        boolean openedDirect = intent.getBooleanExtra("OpenedDirectly", false);
        if (openedDirect) {
            m_openedFromNotification = true;
            m_openedDirect_objectId = getIntent().getStringExtra("com.lantara.android.extra.RIDE_ID");
            // On this path the title and messages arrive later, in doGetRide's response.
            doGetRide(m_openedDirect_objectId);
        } else {
            m_currentRide = RideUtils.getRide(this);
            // Without an accepted driver there is no one to chat with, so the screen closes before
            // any view is set up.
            if (m_currentRide == null || m_currentRide.getAcceptedDriver() == null || m_currentRide.getAcceptedDriver().getDriver() == null) {
                finish();
                return;
            }

            mDriveSession = m_currentRide.getAcceptedDriver().getDriver();
            // Starts the first fetch of messages; the list fills when the response arrives.
            doRefreshChats();
            setTitlebar();
        }

        m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mChatList = findViewById(com.lantara.android.shared.R.id.lv_chat);

        // The adapter wraps m_allMessages itself, so later in-place updates need only
        // notifyDataSetChanged.
        m_adapter = new ChatAdapter(m_allMessages);
        mChatList.setAdapter(m_adapter);

        send = findViewById(com.lantara.android.shared.R.id.fl_chat_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.Companion.getInstance().track(ChatActivity.this, getString(R.string.analytics_event_send_message_button_clicked));
                sendNewMessage(m_input.getText().toString());
                // Clearing the field fires beforeTextChanged with an empty result, so the send
                // button becomes unclickable again until new text is typed.
                m_input.setText("");
            }
        });
        // The button starts unclickable for the empty field; beforeTextChanged enables it once the
        // text will be non-empty.
        send.setClickable(false);
        send.requestFocus();

        // m_input is looked up after the send listener is set, which works because the listener
        // reads it only on click.
        m_input = findViewById(com.lantara.android.shared.R.id.et_chat);
        m_input.addTextChangedListener(this);

        setToolbarBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // When opened from a notification, home also starts MainActivity, and
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in
                // the task; the default handling still runs afterwards.
                if (m_openedFromNotification) {
                    // open the main activity when backpress
                    Intent intentBack = new Intent(this, MainActivity.class);
                    intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentBack);
                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so chat broadcasts trigger refetches only
        // while the screen is in the foreground.
        sBroadcastManager.unregisterReceiver(m_chatPushReceiver);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The current user is read here, after onCreate, and sendNewMessage needs it to build a
        // pending message.
        mUser = UserUtils.getUser(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        sBroadcastManager.registerReceiver(m_chatPushReceiver, m_chatFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the queued requests whose tag equals this activity once the screen is no longer
        // visible.
        RequestQueue queue = VolleyHelper.getInstance(this).getRequestQueue();
        if(queue != null) {
            queue.cancelAll(ChatActivity.this);
        }
    }

    //==========================================================================================
    //                  resendMessage()
    //==========================================================================================
    public void resendMessage(final PendingChatMessage message) {
        // Sends the text of a failed pending message again; the same object stays in
        // mPendingMessages and on screen until a send succeeds.
        if (m_currentRide != null) {
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (isFinishing()) {
                        return;
                    }

                    Response.Listener<Chat> riderRideListener = new Response.Listener<Chat>() {
                        @Override
                        public void onResponse(Chat chat) {
                            if (!isFinishing()) {
                                mChat = chat;
                                // Success removes the pending object, so the server's chat takes
                                // its place in the list.
                                mPendingMessages.remove(message);
                                refreshAdapter(mChat.getMessages());
                            }
                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                ErrorHelper.handleError(ChatActivity.this, error, null);
                                message.setSending(false);
                                // A further failure keeps the message marked as failed, so its
                                // icon can be tapped again.
                                message.setFailed(true);
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                    };

                    Request<Chat> request = RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(
                            SessionUtils.getAccessToken(ChatActivity.this),
                            m_currentRide.getId(),
                            m_currentRide.getAcceptedDriver().getDriver().getId(),
                            message.getMessage(),
                            riderRideListener,
                            errorListener
                    );
                    request.setTag(this);
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(request);
                }
            });
        }
    }

    /**
     * Click handler for a failed message's icon; it asks for confirmation before sending again the
     * message it was built with.
     */
    public class ChatFailedOnClickListener implements View.OnClickListener {

        public PendingChatMessage message;

        public ChatFailedOnClickListener(PendingChatMessage message) {
            super();
            this.message = message;
        }

        public void onClick(View view) {
            if (!isFinishing()) {
                new AlertDialog.Builder(ChatActivity.this)
                        .setMessage(getString(com.lantara.android.shared.R.string.resend_message).concat(getString(com.lantara.android.shared.R.string.symbol_question)))
                        .setPositiveButton(getString(com.lantara.android.shared.R.string.resend_message), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                resendMessage(message);
                            }
                        }).setNegativeButton(com.lantara.android.shared.R.string.cancel, null).show();
            }
        }
    }

    /**
     * Holds the row views found once at inflation; photo stays null in sent rows, and sendProgress
     * and failedIcon stay null in received rows.
     */
    public static class ViewHolder {
        public TextView time;
        public TextView message;

        public CircleImageView photo;
        public ImageView failedIcon;
        public ProgressBar sendProgress;
    }


    //=========================================================================================================================================================
    //                  doGetRide()
    //=========================================================================================================================================================

    private void doGetRide(final String rideId) {
        // A missing ride id means nothing is fetched and the screen stays empty.
        if (rideId == null) {
            return;
        }

        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) {
                    return;
                }

                Response.Listener<RiderRide> riderRideListener = new Response.Listener<RiderRide>() {
                    @Override
                    public void onResponse(RiderRide ride) {
                        if (!isFinishing()) {
                            // The ride is stored before the checks, so it is kept even when the
                            // screen then finishes.
                            m_currentRide = ride;
                            if (ride.getAcceptedDriver() == null
                                    || ride.getAcceptedDriver().getDriver() == null
                                    || ride.getAcceptedDriver().getChat() == null
                                    || ride.getAcceptedDriver().getChat().getMessages() == null) {
                                //  No driver or chat for this ride, so finish this activity
                                finish();
                            } else {
                                mDriveSession = ride.getAcceptedDriver().getDriver();
                                // Messages are appended without clearing, as the first fill of the
                                // list on the direct path; updateChat then redraws it.
                                m_allMessages.addAll(ride.getAcceptedDriver().getChat().getMessages());
                                updateChat();
                                setTitlebar();

                                // The notification reply is read only after the driver session is
                                // set, since sendNewMessage needs the ride and the driver.
                                // RemoteInput keeps its results in the intent's clip data, so
                                // clearing that clip data below makes getMessageText return null
                                // the next time.
                                CharSequence message = getMessageText(getIntent());
                                if (message != null) {
                                    //  A reply was given through remote input, send it right away.
                                    sendNewMessage(message.toString());
                                    // Sent once: a recreated screen gets this same intent back.
                                    getIntent().setClipData(null);
                                }
                            }
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            ErrorHelper.handleError(ChatActivity.this, error, null);
                        }
                    }
                };

                // Fetches the whole ride by id; the listeners above decide whether the chat can be
                // shown.
                Request<RiderRide> request = RequestHelper.getInstance(ChatActivity.this).BuildGetRiderRideRequest(
                        SessionUtils.getAccessToken(ChatActivity.this),
                        rideId,
                        riderRideListener,
                        errorListener
                );
                request.setTag(this);
                VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(request);
            }
        });
    }

    //=========================================================================================================================================================
    //                  doRefreshChats()
    //=========================================================================================================================================================

    private void doRefreshChats() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Before the ride has loaded there is no chat to refresh; the ride brings it.
                if (isFinishing() || m_currentRide == null || mDriveSession == null) {
                    return;
                }

                Response.Listener<Chat> chatListener = new Response.Listener<Chat>() {
                    @Override
                    public void onResponse(Chat chat) {
                        if (!isFinishing()) {
                            mChat = chat;
                            // A refresh replaces the list with the server's messages and appends
                            // again any messages still pending.
                            refreshAdapter(mChat.getMessages());
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            ErrorHelper.handleError(ChatActivity.this, error, null);
                        }
                    }
                };

                // Fetches only the chat for this ride and driver session, unlike doGetRide, which
                // loads the whole ride.
                Request<Chat> request = RequestHelper.getInstance(ChatActivity.this).BuildGetMessagesRiderRequest(
                        SessionUtils.getAccessToken(ChatActivity.this),
                        m_currentRide.getId(),
                        mDriveSession.getId(),
                        chatListener,
                        errorListener
                );
                request.setTag(this);
                VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(request);
            }
        });
    }

    /**
     * Redraws without touching the lists; it is used after m_allMessages has been filled directly.
     */
    private void updateChat() {
        m_adapter.notifyDataSetChanged();
    }
}
