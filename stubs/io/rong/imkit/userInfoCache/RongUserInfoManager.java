// Stand-in for the RongCloud IM SDK (io.rong.imkit.userInfoCache.RongUserInfoManager): the kit's cache of user,
// public-service and discussion details. The app registers no user or public-service provider, so only discussions
// handed in are known.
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

	public static RongUserInfoManager getInstance() {
		return sInstance;
	}

	/** Unknown without a user info provider: the lists then show the user id. */
	public UserInfo getUserInfo(String userId) {
		return null;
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
