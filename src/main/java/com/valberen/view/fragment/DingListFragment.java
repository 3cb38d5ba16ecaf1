/*
 * Builds a title bar over three swipeable tabs, each tab backed by a card fragment that is created
 * by its index and then cached. The right header icon launches AddDingWorkActivity. When a
 * targetId argument is supplied, unread messages in that private RongIM conversation are cleared
 * as the view is created. Arguments must be set before the view is built, because getArguments()
 * is read without a null check.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AddDingWorkActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.PagerSlidingTabStrip;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

/**
 * 钉一下.
 */
public class DingListFragment extends BaseFragment implements OnClickListener {

    /**
     * Holds one card fragment per tab position, so getItem hands back the same instance for a
     * position after its first call. The initial capacity of 3 matches the three tab titles.
     */
    private SparseArray<SuperAwesomeCardFragment> fragmentArray = new SparseArray<SuperAwesomeCardFragment>(3);

    private MyPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private ImageView leftview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.umeng_fb_activity_help, container, false);

        ((TextView)view.findViewById(R.id.title)).setText(R.string.peg);
        leftview = (ImageView) view.findViewById(R.id.leftview);
        // When the flag is true, the left icon is hidden with INVISIBLE, so it keeps its space in
        // the title bar; it is still what leftMenuId returns.
        if(getArguments().getBoolean("isMessageCenterDing", false))
            leftview.setVisibility(View.INVISIBLE);

        ImageView rightview = (ImageView)view.findViewById(R.id.rightview);
        rightview.setImageResource(R.drawable.blog_pad_add);
        rightview.setOnClickListener(this);

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.umeng_fb_help_tabs);
        tabs.setTextColor(getResources().getColor(R.color.cureblack));
        tabs.setSelectedTextColor(Color.parseColor("#5FC5AC"));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.indicator));
        tabs.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.underlin2));
        tabs.setDividerColorResource(R.color.transparent);

        pager = (ViewPager) view.findViewById(R.id.umeng_fb_help_pager);
        adapter = new MyPagerAdapter(getChildFragmentManager());

        // The tab strip reads its titles and page count from the pager's adapter, so the adapter
        // is set before the strip is bound to the pager.
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);

        tabs.setIndicatorColor(Color.parseColor("#5FC5AC"));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.indicator_text_size_small));
        tabs.setShouldExpand(true);

        String targetId = getArguments().getString("targetId");
        // Unread status is cleared only for a targetId that passes the isNull check; otherwise the
        // conversation is left untouched.
        if (!ActivityUtil.isNull(targetId)) {
            RongIM.getInstance().getRongIMClient().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, targetId);
        }
		return view;
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Titles are resolved through the outer fragment's getString when the adapter is built, so
		 * the fragment must be attached at that point. The array length is the page count, which
		 * gives three tabs.
		 */
		private final String[] TITLES = { getString(R.string.all_peg), getString(R.string.i_sent_out), getString(R.string.i_received) };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The fragment is created on the first request for a position and reused on every
			// later request.
			if (fragmentArray.get(position) == null) {
				Fragment f = SuperAwesomeCardFragment.newInstance(position);
				fragmentArray.put(position, (SuperAwesomeCardFragment) f);
			}
			return (Fragment) fragmentArray.get(position);
		}

		/**
		 * The body does not call super, so a page that scrolls out of range is not removed from
		 * the child fragment manager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                getActivity().finish();
                break;
            case R.id.rightview:
                Intent intent = new Intent(getActivity(), AddDingWorkActivity.class);
                // The launch carries isFromCreate=true as an extra for AddDingWorkActivity to
                // read.
                intent.putExtra("isFromCreate", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View leftMenuId() {
        return leftview;
    }

    @Override
    public void updateMenu() {
    }

    @Override
    public void firstNotLoadedDestroy() {
    }

}
