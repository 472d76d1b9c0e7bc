package com.lantara.android.shared.model;

import com.lantara.android.sdk.model.ChatMessage;

/**
*
*  A data model used to represent a pending drivers dash chat messages.
*
*/
public class PendingChatMessage extends ChatMessage {

	/**
	 * The two flags are independent; nothing here clears one when the other is set.
	 */
	private boolean sending = false;
	private boolean failed = false;

	/**
	 * Creates a PendingChatMessage instance.
	 * @param message Chat message.
	 * @param user User in chat with.
	 */
	public PendingChatMessage(String message, String user) {
		super();
		setMessage(message);
		setUser(user);
		// A new message starts as sending and not failed, so it shows as in progress until
		// setSending or setFailed changes it.
		sending = true;
	}

	/**
	 * Whether the chat message failed to send.
	 * @return Whether the chat message failed to send.
	 */
	public boolean getFailed() {
		return failed;
	}

	/**
	 * Whether the chat message is waiting to be sent.
	 * @return Whether the chat message is waiting to be sent.
	 */
	public boolean getSending() {
		return sending;
	}

	/**
	 * Indicate the chat message failed.
	 * @param failed Whether the chat message failed to be sent.
	 */
	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	/**
	 * Indicate the chat message is waiting to be sent.
	 * @param sending Whether the chat message is waiting to be sent.
	 */
	public void setSending(boolean sending) {
		this.sending = sending;
	}
}
