/*
 * Shows the details of one map mark (address, time and remark) from intent extras, with a row of
 * attachment thumbnails, on a screen that opens with a bottom transition. Each comma-separated id
 * in "attachmentIds" becomes an ImageView loaded through ImageLoader from a download URL built
 * from Constants.serverAdd. Tapping a thumbnail opens that image's cached file path. Any touch on
 * either dismiss view finishes the screen.
 */
package com.calvivik.pad;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

public class MapMarkDetailActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * 地址
     */
    private TextView address_text;
    /**
     * 时间
     */
    private TextView time_text;
    /**
     * 内容
     */
    private TextView content_text;

    /**
     * 附件图片容器
     */
    private LinearLayout add_image_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_remark_detail_layout);
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        address_text = (TextView) findViewById(R.id.address_text);
        // The scrolling movement method lets long text scroll inside the TextView's bounds instead
        // of being cut off.
        address_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        time_text = (TextView) findViewById(R.id.time_text);
        time_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        content_text = (TextView) findViewById(R.id.content_text);
        content_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The same variable is reused so that both dismiss areas get this activity as their touch
        // listener.
        View diss_view = findViewById(R.id.diss_view);
        diss_view.setOnTouchListener(this);
        diss_view = findViewById(R.id.left_diss_view);
        diss_view.setOnTouchListener(this);
        add_image_layout = (LinearLayout) findViewById(R.id.add_image_layout);
        int width = getResources().getDimensionPixelSize(R.dimen.map_grid_image_height);
        // One LayoutParams instance is shared by every thumbnail: its width comes from the
        // map_grid_image_height dimension and its height matches the parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        if (intent != null) {
            address_text.setText(intent.getStringExtra("address"));
            time_text.setText(intent.getStringExtra("time"));
            content_text.setText(intent.getStringExtra("remark"));
            String attachmentIds = intent.getStringExtra("attachmentIds");

            // When there are no attachments, the whole scroll_view is hidden instead of being left
            // as an empty container.
            if (ActivityUtil.isNull(attachmentIds)) {
                findViewById(R.id.scroll_view).setVisibility(View.GONE);
            } else {
                String[] imagesID = attachmentIds.split(",");
                int paging = getResources().getDimensionPixelSize(R.dimen.map_image_pading);
                for (int i = 0; i < imagesID.length; i++) {
                    ImageView blogImage = new ImageView(MapMarkDetailActivity.this);
                    blogImage.setPadding(paging, paging, paging, paging);
                    blogImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The URL is built by replacing every "client" in the server address with
                    // "downloadpic" and adding the thumbnail flag and the file id. imageUrl is
                    // final so each click listener keeps its own URL.
                    final String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?thumbnail=1&fileid=" + imagesID[i];
                    com.calvivik.view.AsynImage.cache.ImageLoader.getInstance(this).DisplayImage(imageUrl, blogImage, false, R.drawable.blog_photo_failure);
                    add_image_layout.addView(blogImage, layoutParams);
                    blogImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The path is looked up in the loader's file cache using the same URL
                            // that loaded the thumbnail.
                            ActivityUtil.openPicture(MapMarkDetailActivity.this, com.calvivik.view.AsynImage.cache.ImageLoader.getInstance(MapMarkDetailActivity.this).getFileCache().getSavePath(imageUrl));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The first touch event, such as a press, finishes the screen; returning false leaves the
     * event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        finish();
        return false;
    }
}
