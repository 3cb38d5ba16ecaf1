// Stand-in for the RongCloud IM SDK (io.rong.imkit.userInfoCache.RongUserInfoManager): the kit's cache of user,
// public-service and discussion details. The app registers no user or public-service provider: users are known by the
// name and portrait the company server registered for them (RongIMClient fetches them), discussions as handed in.
package io.rong.imkit.userInfoCache;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;

public class RongUserInfoManager {
	private static final RongUserInfoManager sInstance = new RongUserInfoManager();
	private final Map<String, Discussion> discussions = new HashMap<String, Discussion>();
	private final Map<String, UserInfo> users = new HashMap<String, UserInfo>();

	public static RongUserInfoManager getInstance() {
		return sInstance;
	}

	/** Null until the client has fetched the user: the lists then show the user id. */
	public synchronized UserInfo getUserInfo(String userId) {
		return users.get(userId);
	}

	public synchronized void setUserInfo(UserInfo info) {
		users.put(info.getUserId(), info);
	}

	/** Unknown without a public service provider. */
	public PublicServiceProfile getPublicServiceProfile(Conversation.PublicServiceType type, String id) {
		return null;
	}

	public synchronized void setDiscussionInfo(Discussion discussion) {
		discussions.put(discussion.getId(), discussion);
	}

	public synchronized Discussion getDiscussionInfo(String id) {
		return discussions.get(id);
	}
}
