/*
 * Shows a small popup with two actions for a discussion entry, each opening WriteCommentActivity
 * with the entry's name and user id, the blog, the module and scope ids, and a comment type. The
 * constructor builds the popup at once, so showAsDropDown can be called right away. A click starts
 * the activity and then closes the popup.
 */
package com.calvivik.view.blog.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.calvivik.pad.R;
import com.calvivik.view.blog.WriteCommentActivity;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.common.DensityUtil;

public class BlogDiscussPopMenu {
    private PopupWindow popupWindow;
    private Context mContext;
    private DiscussInfo discussInfo;
    private BlogInfo blogInfo;
    private int requestCode;
    private String moduleid;
    private String scopeid;

    public BlogDiscussPopMenu(Context context, DiscussInfo discussInfo, BlogInfo blogInfo, int requestCode, String moduleid, String scopeid) {
        this.mContext = context;
        this.discussInfo = discussInfo;
        this.blogInfo = blogInfo;
        this.requestCode = requestCode;
        this.moduleid = moduleid;
        this.scopeid = scopeid;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.blog_discuss_pop_menu, null);
        // The size is fixed at 150 by 60 dp, converted to pixels by DensityUtil.
        popupWindow = new PopupWindow(view, DensityUtil.dip2px(mContext, 150), DensityUtil.dip2px(mContext, 60));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        view.findViewById(R.id.blog_discuss_pop_menu_discuss).setOnClickListener(listener);
        view.findViewById(R.id.blog_discuss_pop_menu_private).setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.blog_discuss_pop_menu_discuss:
                    // Comment type "0" goes with the discuss button and "1" with the private
                    // button, each with its own title.
                    startToWriteCommentActivity("写评论", "0");
                    break;

                case R.id.blog_discuss_pop_menu_private:
                    startToWriteCommentActivity("写私评", "1");
                    break;
                default:
                    break;
            }
        }

        // requestCode travels only as an extra, because the activity is started with startActivity
        // rather than for a result. FLAG_ACTIVITY_CLEAR_TOP brings an existing
        // WriteCommentActivity in the task to the top by closing the activities above it.
        private void startToWriteCommentActivity(String title, String commentType) {
            Intent intent = new Intent(mContext, WriteCommentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RequestCode", requestCode);
            intent.putExtra("TITLE", title);
            intent.putExtra("NAME", discussInfo.getName());
            intent.putExtra("Relatedid", discussInfo.getUserId());
            intent.putExtra("CommentType", commentType);
            intent.putExtra("BlogInfo", blogInfo);
            intent.putExtra("moduleid", moduleid);
            intent.putExtra("scopeid", scopeid);
            mContext.startActivity(intent);
            popupWindow.dismiss();
        }
    };

    // 自己写了一个pop上移
    public void showAsDropDown(View comment) {
        int[] location = new int[2];
        // 获取view到屏幕的左上角的距离 location[0]为view左上角到屏幕左边的距离，location[1]为view左上角到屏幕顶部的距离
        comment.getLocationOnScreen(location);
        // The popup's left edge sits dip2px(130) pixels left of the anchor's left edge, and its
        // top sits at the anchor's bottom. With the 150 dp width, its right edge ends about 20 dp
        // past the anchor's left edge.
        popupWindow.showAtLocation(comment, Gravity.NO_GRAVITY, location[0] - DensityUtil.dip2px(mContext, 130), location[1] + comment.getHeight());
    }

}
