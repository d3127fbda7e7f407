/*
 * Declares the value types and callback interfaces of the push API; every listener receives a
 * Result first and then any data it asks for. Allow settings are given per category (notice, game
 * and night notice) and, in WorldAllowPushNotification, per world as well.
 */
package com.zalvovan;

import java.util.List;

/** The push API's types: allow settings and the listeners that PushImpl answers. */
public class Push {
	/**
	 * ON and OFF are sent as true and false; NONE is dropped from the request by
	 * PushNetwork.allow, so the server keeps its stored value.
	 */
	public enum AllowPushNotification {
		ON, OFF, NONE
	}

	public interface GetAllowPushNotificationListener {
		/**
		 * The three values arrive in the same order that PushNetwork.postAllowPush sends them:
		 * notice, game, night notice.
		 */
		void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
	}

	public interface SetAllowPushNotificationListener {
		void onSet(Result result);
	}

	public interface GetWorldsAllowPushNotificationListener {
		void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotifications);
	}

	public interface SetWorldsAllowPushNotificationListener {
		void onSet(Result result);
	}

	public interface SendPushNotificationListener {
		void onSend(Result result);
	}

	public interface SetUsePushNotificationListener {
		void onSet(Result result);
	}

	public interface GetUsePushNotificationListListener {
		void onGet(Result result, List<UsePush> usePushNotificationList);
	}

	/** Whether local notifications with one notification id may be shown. */
	public static class UsePush {
		/**
		 * Uses the same name as the notificationID field of the JSON entries that PushDataManager
		 * stores for its local notification switches.
		 */
		private final int notificationID;
		private final boolean isUse;

		public UsePush(int notificationID, boolean isUse) {
			this.notificationID = notificationID;
			this.isUse = isUse;
		}

		public int getNotificationID() {
			return notificationID;
		}

		public boolean isUse() {
			return isUse;
		}
	}

	/** The allow settings of one world. */
	public static class WorldAllowPushNotification {
		/**
		 * PushDataManager keys each per-world allow flag by an id such as this one, added after
		 * the player's key.
		 */
		private final String worldID;
		private final AllowPushNotification notice;
		private final AllowPushNotification game;
		private final AllowPushNotification nightNotice;

		public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
			this.worldID = worldID;
			this.notice = notice;
			this.game = game;
			this.nightNotice = nightNotice;
		}

		public String getWorldID() {
			return worldID;
		}

		public AllowPushNotification getNotice() {
			return notice;
		}

		public AllowPushNotification getGame() {
			return game;
		}

		public AllowPushNotification getNightNotice() {
			return nightNotice;
		}
	}
}
