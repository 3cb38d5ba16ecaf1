/*
 * Fetches process counts and lists from the server on a worker thread and shows them in a
 * five-page ViewPager with a tab header above it. The views are bound in onCreateView through
 * initView. onActivityCreated starts the request for process_state_url. The worker thread stores
 * the JSON text in the response field and posts SETDATA or ERROR to the handler. On the creating
 * thread, the handler's SETDATA case calls setData, which fills the count labels and calls
 * initFragments to build the pages, the adapter and the header listeners. Every page change
 * recolours the header and reports the index to the optional LoadCurrentLisener.
 */
package com.valberen.view.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ProcessResponse;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *@Description 流程state
 */
public class ProcessStateFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Read once, in onActivityCreated. It must be set before then; if it is null or empty no
	 * request runs and the loading animation keeps playing.
	 */
	public static String process_state_url;
	public View parent;
	//字体颜色
	private TextView sum_count_text,submitted_text,unsubmitted_text,viewed_text,unviewed_text;
	// 显示总数
	private TextView sum_size,submitted_size,unsubmitted_size,view_size,unview_size;
	//流程分组的线
	private View sumCount_Line,viewed_Line,unviewed_Line,submitted_Line,unSubmitted_Line;
	private ViewPager mViewPager;
	// 获取的数据源
	private String response;
	
	/**
	 * Backs the adapter by position. initFragments clears and refills it after each successful
	 * load, so its order is the page order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private PagerAdapter adapter;
	//loading标签
	private View loading;
	private AnimationDrawable loadingAnim;
	private LinearLayout top_menu;
	
	/**
	 * Kept only so onDestroy can drop them; the pager itself reaches the pages through mFragments.
	 */
	private Fragment processSumCountFragment,processSubmittedFragment,processUnSubmittedFragment;
	private Fragment processViewedFragment,processUnvViewedFragment;
	
	/**
	 * Message codes for the handler. ERROR with a ServerMessageException in obj means the server
	 * reported an error; ERROR with no obj means the request itself failed.
	 */
	public static final int SETDATA = 22;
	public static final int ERROR = 23;
	
	/**
	 * Receives the selected page index, 0 to 4. The first page never triggers it, because the
	 * listener is attached after setCurrentItem(0).
	 */
	public interface LoadCurrentLisener{
		public void onLoadData(int position);
	}
	
	LoadCurrentLisener lisener;
	/**
	 * May be left null; onPageSelected checks for null before calling it.
	 */
	public void setLoadCurrentLisener(LoadCurrentLisener lisener) {
		this.lisener=lisener;
	}
	
	/**
	 * Returns null before onCreateView has run and again after onDestroy.
	 */
	public ViewPager getmViewPager() {
		return mViewPager;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Kept in a field because initView and initFragments both look up child views through it.
		parent = inflater.inflate(R.layout.activity_process_state, container, false);
		initView();	
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// The request starts only after the view exists, so every view the handler touches is
		// already bound.
		loaddata(process_state_url);
	}

	@Override
	public void onClick(View v) {
		// Each tab id maps to a page index. This has an effect only after initFragments has
		// attached this listener and set the adapter.
		switch (v.getId()) {
		case R.id.sum_count: // 全部
			mViewPager.setCurrentItem(0);
			break;
		case R.id.submitted:// 已提交
			mViewPager.setCurrentItem(1);
			break;
		case R.id.unsubmitted:// 未提交
			mViewPager.setCurrentItem(2);
			break;
		case R.id.viewed:// 已查看
			mViewPager.setCurrentItem(3);
			break;
		case R.id.unviewed:// 未查看
			mViewPager.setCurrentItem(4);
			break;
		}
	}

	/**
	 * @Description 初始化页面
	 * @return void
	 */
	public void initView() {
		//隐藏页面
		top_menu = (LinearLayout) parent.findViewById(R.id.top_menu);
		
		// Header labels, recoloured in onPageSelected to mark the current tab.
		sum_count_text = (TextView) parent.findViewById(R.id.sum_count_text);
		submitted_text = (TextView) parent.findViewById(R.id.submitted_text);
		unsubmitted_text = (TextView) parent.findViewById(R.id.unsubmitted_text);
		viewed_text = (TextView) parent.findViewById(R.id.viewed_text);
		unviewed_text = (TextView) parent.findViewById(R.id.unviewed_text);
		
		// Count labels, filled by setData.
		sum_size = (TextView) parent.findViewById(R.id.sum_size);
		submitted_size = (TextView) parent.findViewById(R.id.submitted_size);
		unsubmitted_size = (TextView) parent.findViewById(R.id.unsubmitted_size);
		view_size = (TextView) parent.findViewById(R.id.viewed_size);
		unview_size = (TextView) parent.findViewById(R.id.unviewed_size);
		
		// Underlines under each tab; onPageSelected shows exactly one of them.
		sumCount_Line = parent.findViewById(R.id.sum_line);
		viewed_Line = parent.findViewById(R.id.viewed_line);
		unviewed_Line = parent.findViewById(R.id.unviewed_line);
		submitted_Line = parent.findViewById(R.id.submitted_line);
		unSubmitted_Line = parent.findViewById(R.id.unsubmitted_line);

		mViewPager = (ViewPager) parent.findViewById(R.id.process_viewpager);
		// Loading overlay, hidden by the handler on both SETDATA and ERROR.
		loading = parent.findViewById(R.id.load_webview);

		// 添加动画
		loadingAnim = (AnimationDrawable) parent.findViewById(R.id.anim).getBackground();
		// Runs from view creation until the handler stops it; nothing else stops it.
		loadingAnim.start();
	}

	/**
	 * @Description 获取数据
	 * @return void
	 */
	private void loaddata(final String optionUrl) {
		// A null or empty path skips the request entirely, and no message is ever posted.
		if (optionUrl != null && !("").equals(optionUrl)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						EMobileHttpClient client = EMobileHttpClient.getInstance(getActivity());
						// The base is the server address with "/client.do" removed. For example,
						// "base/client.do" with path "/p" gives "base/p".
						String urlHead = Constants.serverAdd.replace("/client.do", "");
						String url = urlHead+optionUrl;
						JSONObject json = client.getAndGetJson(url);
						// Written on the worker thread and read by the handler in SETDATA. A null
						// result from the client throws here and ends in the catch block.
						response = json.toString();				
						
						// The test is a substring match over the whole JSON text, so "error"
						// anywhere in a key or value takes this branch.
						if(response.contains("error")){
							// The text under the "error" key travels to the handler in msg.obj.
							ServerMessageException exception = new ServerMessageException(ActivityUtil.getDataFromJson(json, "error"));
							Message msg = new Message();
							msg.obj = exception;
							msg.what = ERROR;
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(SETDATA);
						}
						
					} catch (Exception e) {
						// Any failure, whether network, parsing or null, becomes an ERROR message
						// with no obj, which shows the generic failure toast.
						e.printStackTrace();
						handler.sendEmptyMessage(ERROR);
					}
				}
			}).start();
		}
	}

	/**
	 * @Description 设置数据
	 * @param response
	 * @return void
	 */
	private void setData(String response) {
		// Turns the JSON text into the bean whose counts fill the five labels and whose lists feed
		// the five pages.
		ProcessResponse process_response = JSONParser.fromJson(
				response, ProcessResponse.class);
		sum_size.setText(process_response.getAllcount());//全部
		submitted_size.setText(process_response.getSubmitcount());//已提交
		unsubmitted_size.setText(process_response.getNosubmitcount());//未提交
		view_size.setText(process_response.getViewcount());//已查看
		unview_size.setText(process_response.getNoviewcount());//未查看
		if(process_response !=null){
			initFragments(process_response);	
		}	
	}
	
	/**
	 * Created without a Looper, so it is bound to the thread that builds the fragment, and all
	 * view updates below run on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// onDestroy drops the pager; a reply that comes after it has no screen to show.
			if(null==mViewPager){
				return;
			}
			switch (msg.what) {
			case SETDATA:
				// 设置页面可见
				top_menu.setVisibility(View.VISIBLE);
				// Shows the header and builds the pages before the loader is hidden, so the pager
				// is already filled when it is revealed.
				setData(response);
				if(null!=loading && loading.getVisibility()!=View.GONE){
					loading.setVisibility(View.GONE);
				}
				if(null!=loadingAnim){
					loadingAnim.stop();
				}
				mViewPager.setBackgroundResource(R.color.process_background);
				break;
			case ERROR:
				if(null!=loading && loading.getVisibility()!=View.GONE){
					loading.setVisibility(View.GONE);
				}
				if(null!=loadingAnim){
					loadingAnim.stop();
				}
				// A server-side message is shown through ExceptionWorkAndToast; otherwise a
				// generic failure string is shown.
				if(msg.obj!=null){
					ServerMessageException exception = (ServerMessageException)msg.obj;
					ExceptionWorkAndToast.ExceptionToast(getActivity(), exception);
				}else{
					Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
				}
				break;
			}
		};
	};

	/**
	 * @Description 初始化fragment
	 * @param process_response
	 * @return void
	 */
	private void initFragments(ProcessResponse process_response) {
		// Each page gets its own list from the response, in the same order as the tab indices.
		processSumCountFragment=new ProcessEveryFragment(process_response.getAll());
		processSubmittedFragment=new ProcessEveryFragment(process_response.getSubmit());
		processUnSubmittedFragment=new ProcessEveryFragment(process_response.getNosubmit());
		processViewedFragment=new ProcessEveryFragment(process_response.getView());
		processUnvViewedFragment=new ProcessEveryFragment(process_response.getNoview());
		// These indices must match the cases in onClick and onPageSelected: 0 all, 1 submitted, 2
		// unsubmitted, 3 viewed, 4 unviewed. A view made again loads again: the last load's pages go.
		mFragments.clear();
		mFragments.add(0,processSumCountFragment);
		mFragments.add(1,processSubmittedFragment);
		mFragments.add(2,processUnSubmittedFragment);
		mFragments.add(3,processViewedFragment);
		mFragments.add(4,processUnvViewedFragment);

		//适配器
		adapter = new MyViewPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0, true);
		// A limit of 5 is more than the 4 other pages, so every page stays created while the user
		// swipes.
		mViewPager.setOffscreenPageLimit(5);
		// 翻页时缩放页面
		mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Scales the centred page to full size and shrinks its neighbours. At position 0,
				// |0-1| = 1, giving scale 1.0. At ±1 the value is 0, giving 0.5. At 0.5 it gives
				// 0.75.
				float normalizedposition = Math.abs(Math.abs(position) - 1);
				page.setScaleX(normalizedposition / 2 + 0.5f);
				page.setScaleY(normalizedposition / 2 + 0.5f);
			}
		});
		//添加监听器
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// The listener is told before the header is restyled, and only when one was set.
				if (lisener!=null) {
					lisener.onLoadData(arg0);
				}
				
				// Each case shows one underline and gives one label the highlight colour, while
				// the other four get the plain colour.
				switch (arg0) {
				case 0:	//全部
					sumCount_Line.setVisibility(View.VISIBLE);	
					submitted_Line.setVisibility(View.INVISIBLE);
					unSubmitted_Line.setVisibility(View.INVISIBLE);
					viewed_Line.setVisibility(View.INVISIBLE);
					unviewed_Line.setVisibility(View.INVISIBLE);
					
					sum_count_text.setTextColor(getResources().getColor(R.color.process_state_textcolor));
					submitted_text.setTextColor(getResources().getColor(R.color.process_time));
					viewed_text.setTextColor(getResources().getColor(R.color.process_time));
					unsubmitted_text.setTextColor(getResources().getColor(R.color.process_time));
					unviewed_text.setTextColor(getResources().getColor(R.color.process_time));
					break;
				case 1: //已提交
					sumCount_Line.setVisibility(View.INVISIBLE);
					submitted_Line.setVisibility(View.VISIBLE);
					unSubmitted_Line.setVisibility(View.INVISIBLE);
					viewed_Line.setVisibility(View.INVISIBLE);
					unviewed_Line.setVisibility(View.INVISIBLE);
					
					submitted_text.setTextColor(getResources().getColor(R.color.process_state_textcolor));
					sum_count_text.setTextColor(getResources().getColor(R.color.process_time));
					viewed_text.setTextColor(getResources().getColor(R.color.process_time));
					unsubmitted_text.setTextColor(getResources().getColor(R.color.process_time));
					unviewed_text.setTextColor(getResources().getColor(R.color.process_time));
					break;
				case 2:	//未提交
					sumCount_Line.setVisibility(View.INVISIBLE);
					submitted_Line.setVisibility(View.INVISIBLE);
					unSubmitted_Line.setVisibility(View.VISIBLE);
					viewed_Line.setVisibility(View.INVISIBLE);
					unviewed_Line.setVisibility(View.INVISIBLE);
					
					sum_count_text.setTextColor(getResources().getColor(R.color.process_time));
					submitted_text.setTextColor(getResources().getColor(R.color.process_time));
					viewed_text.setTextColor(getResources().getColor(R.color.process_time));
					unsubmitted_text.setTextColor(getResources().getColor(R.color.process_state_textcolor));
					unviewed_text.setTextColor(getResources().getColor(R.color.process_time));
					break;
				case 3: //已查看
					sumCount_Line.setVisibility(View.INVISIBLE);
					submitted_Line.setVisibility(View.INVISIBLE);
					unSubmitted_Line.setVisibility(View.INVISIBLE);
					viewed_Line.setVisibility(View.VISIBLE);
					unviewed_Line.setVisibility(View.INVISIBLE);
					
					sum_count_text.setTextColor(getResources().getColor(R.color.process_time));
					submitted_text.setTextColor(getResources().getColor(R.color.process_time));
					viewed_text.setTextColor(getResources().getColor(R.color.process_state_textcolor));
					unsubmitted_text.setTextColor(getResources().getColor(R.color.process_time));
					unviewed_text.setTextColor(getResources().getColor(R.color.process_time));
					break;
				case 4: //未查看
					sumCount_Line.setVisibility(View.INVISIBLE);
					submitted_Line.setVisibility(View.INVISIBLE);
					unSubmitted_Line.setVisibility(View.INVISIBLE);
					viewed_Line.setVisibility(View.INVISIBLE);
					unviewed_Line.setVisibility(View.VISIBLE);
					
					unviewed_text.setTextColor(getResources().getColor(R.color.process_state_textcolor));
					sum_count_text.setTextColor(getResources().getColor(R.color.process_time));
					submitted_text.setTextColor(getResources().getColor(R.color.process_time));
					viewed_text.setTextColor(getResources().getColor(R.color.process_time));
					unsubmitted_text.setTextColor(getResources().getColor(R.color.process_time));
					break;
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { 
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		//添加点击事件
		parent.findViewById(R.id.sum_count).setOnClickListener(this);
		// The header taps are wired only here, so before a successful load they do nothing.
		parent.findViewById(R.id.submitted).setOnClickListener(this);
		parent.findViewById(R.id.unsubmitted).setOnClickListener(this);
		parent.findViewById(R.id.viewed).setOnClickListener(this);
		parent.findViewById(R.id.unviewed).setOnClickListener(this);
	}
	
	/**
	 * <br>Description : 适配器，已经离屏的碎片禁止销毁
	 */
	private class MyViewPagerAdapter extends FragmentPagerAdapter  {

		/**
		 * Serves pages straight from mFragments, so the page count is that list's size, 5 after a
		 * load.
		 */
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return mFragments != null ? mFragments.get(position) : null;
		}

		@Override
		public int getCount() {
			return mFragments != null ? mFragments.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		/**
		 * Left empty, so a page that leaves the offscreen range keeps its fragment and view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			//一般的ViewPager是销毁Fragment的，这里不销毁
		}
	}
	
	/**
	 * This hook and the next two are required by BaseFragment and do no work here; leftMenuId
	 * reports no view.
	 */
	@Override
	public void updateMenu() {
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public View leftMenuId() {
		return null;
	}
	
	//释放资源
	@Override
	public void onDestroy() {
		// The page fragments and the pager are released. mFragments still holds the pages until
		// the fragment object itself is gone.
		processSumCountFragment = null;
		processSubmittedFragment = null;
		processUnSubmittedFragment = null;
		processViewedFragment = null;
		processUnvViewedFragment = null;
		mViewPager = null;
		adapter = null;
		super.onDestroy();
	}
}
