/*
 * Adds a "notice" entry to the chat input's extension panel that opens a notice editor for
 * discussions created by this account. When obtainPluginDrawable builds the icon, it caches the
 * host activity and resolves targetId. onPluginClick relies on both, so obtainPluginDrawable must
 * run before any click. On click, the discussion is fetched, and only its creator gets the editor;
 * everyone else gets a toast.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.NewNoticeEditActivity;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Discussion;

import java.util.List;

public class NoticeInputProvider extends InputProvider.ExtendProvider {
    private WorkCenterPadActivity context;
    private String targetId;

    public NoticeInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {
        // The host must be a WorkCenterPadActivity, because the click handler later calls its
        // startActivityForResult and DisplayToast.
        this.context = (WorkCenterPadActivity) context;
        Intent intent = this.context.getIntent();
        // The "targetId" query parameter wins. If it is empty and "targetIds" is present, the id
        // is read from the URI of the first fragment, which must be a UriFragment. If both are
        // empty, targetId keeps its earlier value.
        String targetId = intent.getData().getQueryParameter("targetId");
        String targetIds = intent.getData().getQueryParameter("targetIds");
        if (!StringUtil.isEmpty(targetId)) {
            this.targetId = targetId;
        } else if (!StringUtil.isEmpty(targetIds)) {
            android.support.v4.app.FragmentManager fragmentManager = this.context.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            Fragment fragment = fragments.get(0);
            ((UriFragment) fragment).getUri();
            this.targetId = ((UriFragment) fragment).getUri().getQueryParameter("targetId");
        }
        return context.getResources().getDrawable(R.drawable.rc_ic_notice);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getResources().getString(R.string.notice);
    }

    @Override
    public void onPluginClick(View v) {
        RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
            @Override
            public void onSuccess(Discussion discussion) {
                String creatorId = discussion.getCreatorId();
                // The creator's user id is the part before the first "|". For example, "1234|abcd"
                // is compared as "1234" against Constants.contactItem.id.
                int index = creatorId.indexOf("|");
                String point = creatorId.substring(0, index);
                if (point.equals(Constants.contactItem.id)) {
                    Intent intent = new Intent(context, NewNoticeEditActivity.class);
                    // The editor opens for a result with request code 1111, which the host
                    // activity receives in its onActivityResult.
                    context.startActivityForResult(intent, 1111);
                } else {
                    context.DisplayToast(context.getString(R.string.can_not_send_notice));
                }
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }
}
