package com.calvivik.view.blog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;

/**
 * Member management of a blog attention group, opened from the group's setting screen: a title
 * bar with a back button over the (empty) member list of the sample group.
 */
public class BlogMemberManagerActivity extends BaseActivity {

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			TextView back = new TextView(this);
			back.setText(R.string.adapters_photo_back);
			back.setPadding(24, 24, 24, 24);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView title = new TextView(this);
			title.setText(R.string.adapters_blog_member_manager);
			title.setGravity(Gravity.CENTER);
			root.addView(back);
			root.addView(title);
			setContentView(root);
			return true;
		}
		return false;
	}

}
