/*
 * Shows one news column as a swipeable list with pull-to-refresh and load-more, under a header
 * carousel of image entries that loops without end. loadData runs an AsyncTask whose background
 * step, loadDataWithoutThread, builds a request from the module, scope and column ids, the keyword
 * and the page index. It parses the JSON into NewBean rows, and on page 1 into PagerBean carousel
 * entries, which go to the handler so initHeader can rebuild the header on the UI thread. The
 * first page of rows and the carousel entries are cached with ObjectToFile under getUUID keys, and
 * initData restores them at start-up. The data list is shared with the adapter, and pagerDatas is
 * shared by the handler, initHeader and ImageAdpter. pageIndex and hasNext carry paging state
 * between a refresh and later load-more calls.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.NewItemAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.NewBean;
import com.calvivik.view.bean.PagerBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewForNews;
import com.calvivik.view.widget.SwipeListViewListener;
import com.calvivik.view.widget.ViewPagerForListView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the swipe-list callbacks, only onClickFrontView and onChangeSwipeMode have bodies. Load-more
 * is served by loadMoreDatas, and clicks by the to-top button.
 */
public class NewsItemFragment extends BaseFragment implements SwipeListViewListener , PullRefreshAndBottomLoadListView.OnLoadMoreDataListener , View.OnClickListener{
	
	/**
	 * onActivityResult matches this code; a result carrying a non-empty "documentid" removes that
	 * row from the adapter.
	 */
	private  final int DOC_DETAIL_REQUEST_CODE = 100;

	private ImageLoader loader;
	
	/**
	 * Set on the first onActivityCreated, so the first refresh and the cache restore run only once
	 * per instance.
	 */
	private boolean isFirst;
	private SwipeListViewForNews swipeListView;//公用listview
	private NewItemAdapter adapter;
	public String columnid;//栏目ID
	@SuppressWarnings("unused")
	private String keyWord;
	private View loading;
	private View headerView;
	private ViewPagerForListView viewPager;
	private LinearLayout index_layout;
	private TextView pager_text;
	/**
	 * Handler message codes: HASLOADED rebuilds the header, and LOADERROR hides the spinner and
	 * the whole carousel.
	 */
	private static final int PAGER_DATA_LOADERROR = 99;
	private static final int PAGER_DATA_HASLOADED = 100;
	
	private Callbacks dataChangeListener;
	/**
	 * Passed to NewItemAdapter in onCreateView, so changes here appear once notifyDataSetChanged
	 * is called; onClickFrontView reads it with an offset of 2 rows.
	 */
	private List<NewBean> data = new ArrayList<NewBean>(1);//数据集
	private List<PagerBean> pagerDatas = new ArrayList<PagerBean>(1);//pager数据集
	/**
	 * Raised before each request, set to 0 on a clearing load, lowered again when a fetch throws,
	 * and replaced by the server's "pageindex" when one parses.
	 */
	private int pageIndex = 0;//页数
	
	/*新闻list中是否有下一页*/
	private boolean hasNext;
	
	/**
	 * Keeps the ids that go into the request URL and the cache key; the listener gives the keyword
	 * for pull-to-refresh and hears dataChange when the server reports an error.
	 */
	@SuppressLint("ValidFragment")
	public NewsItemFragment(String moduleid,String scopeid ,String columnid,Callbacks dataChangeListener) {
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.columnid = columnid;
		this.dataChangeListener = dataChangeListener;
	}
	/**
	 * With this constructor the ids and listener stay null, so a pull-to-refresh starts no load.
	 */
	public NewsItemFragment() {
	}
	
	private View rootView;
	/**
	 * The load now running; loadData cancels it before starting a new one, and onPause and hiding
	 * cancel it too.
	 */
	private AsyncTask<Void, Void, ArrayList<NewBean>> task;
	// Whether a pause or hide cut a load short; onResume or being shown loads again.
	private boolean loadCut;
	/**
	 * Returns an instance without ids or listener set.
	 */
	public static final BaseFragment newInstance(){
		BaseFragment baseFragment = new NewsItemFragment();
		return baseFragment;
	}
	
	/**
	 * Adds a blank PagerBean when no entries exist, so the modulo in ImageAdpter never divides by
	 * zero. It then builds one dot per entry, with the first one large, shows the first caption
	 * and fits a fresh adapter.
	 */
	private void initHeader() {
		loading.setAnimation(null);
		loading.setVisibility(View.GONE);
		if (pagerDatas.isEmpty()) {
			pagerDatas.add(new PagerBean());
		}
		index_layout.removeAllViews();
		for (int i = 0; i < pagerDatas.size(); i++) {
			// If the fragment is detached, it stops here with only some dots built and no adapter
			// set.
			if (getActivity() == null) {
				return;
			}
			ImageView pagerIndexImageView = (ImageView) View.inflate(getActivity(),
					R.layout.pageindex_image, null);
			if (i == 0) {
				pagerIndexImageView.setImageResource(R.drawable.pager_lager_index);
			} else {
				pagerIndexImageView.setImageResource(R.drawable.pager_small_index);
			}
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = getResources().getDimensionPixelSize(R.dimen.pager_margin);// 单位是像素
			parms.leftMargin = margin;
			parms.rightMargin = margin;
			index_layout.addView(pagerIndexImageView, parms);
		}
		pager_text.setText(pagerDatas.get(0).getText());
		viewPager.setAdapter(new ImageAdpter());
		// Starts deep inside the Integer.MAX_VALUE range so the user can swipe left as well. With
		// 3 entries, item 300 is shown, and 300 % 3 = 0 matches the caption and large dot set
		// above.
		viewPager.setCurrentItem(pagerDatas.size() * 100);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				if(!pagerDatas.isEmpty()){
					// Maps the virtual page to an entry; for example page 301 with 3 entries gives
					// index 1, so the second dot becomes large.
					int index = arg0% pagerDatas.size();// 实际的索引
					pager_text.setText(pagerDatas.get(index).getText());
					for (int i = 0; i < index_layout.getChildCount(); i++) {
						ImageView imageView = (ImageView) index_layout.getChildAt(i);
						if (i == index) {
							imageView.setImageResource(R.drawable.pager_lager_index);
						} else {
							imageView.setImageResource(R.drawable.pager_small_index);
						}
					}
				}
			}
	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
	
			}
	
			@Override
			public void onPageScrollStateChanged(int arg0) {
	
			}
		});
	}
	
	/**
	 * Built on the thread that makes the fragment, so handleMessage and posted Runnables run
	 * there; the background loader uses it to touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what == PAGER_DATA_HASLOADED) {
				// A null obj, sent on a server error or an empty "imglist", keeps the current
				// entries, so the header rebuilds from cached or placeholder data.
				if (msg.obj != null) {
					pagerDatas.clear();
					pagerDatas.addAll((List<PagerBean>) msg.obj);
				}
				initHeader();
			} else if (msg.what == PAGER_DATA_LOADERROR) {
				loading.setAnimation(null);
				loading.setVisibility(View.GONE);
				findViewById( R.id.view_pager_layout).setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * rootView is kept and reused when the view is recreated. Listeners and a new adapter over the
	 * same data list are set again each time, but the header is added only once.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.news_item_layout, container, false);
        }
        loader = ImageLoader.getInstance(getActivity());
        swipeListView = (SwipeListViewForNews) findViewById(R.id.lsit_view);
        // A pull-to-refresh clears the list and loads page 1 with the listener's current keyword.
        swipeListView.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(dataChangeListener != null)
					loadData(true, dataChangeListener.getKeyWord());
			}
		});
        
        swipeListView.setSwipeListViewListener(this);
        
        swipeListView.setLoadMoreDataListener(this);
        // Load-more stays off until a load reports that a next page exists.
        swipeListView.setHasNext(false);
        
        adapter = new NewItemAdapter(getActivity(), data);
        swipeListView.setAdapter(adapter);
        
        initSwipeListView(swipeListView);//设置listview滑动属性
        
        // Because the list view is reused, this check stops a second carousel header from being
        // added.
        if (headerView == null)
            addHeader();//添加头部（ViewPager）
        

        findViewById(R.id.to_top_btn).setOnClickListener(this);//返回顶端按钮
        
        // A reused rootView may still sit in its old container, and Android throws if a view with
        // a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
        	parent.removeView(rootView);
        }
        
        return rootView;
    }
	
	/**
	 * The spinner started here runs until initHeader or a LOADERROR message clears it.
	 */
	private void addHeader() {
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.news_viewpage_layout, null);
		loading = headerView.findViewById(R.id.loading);
		loading.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation));
		pager_text = (TextView) headerView.findViewById(R.id.pager_text);
		viewPager = (ViewPagerForListView) headerView.findViewById(R.id.viewPager);
		index_layout = (LinearLayout) headerView.findViewById(R.id.index_layout);
		swipeListView.addHeaderView(headerView);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!this.isFirst){
			this.isFirst = !this.isFirst;
			// The refresh runs asynchronously, so initData fills the list from cache first. The
			// network result then replaces it, because the refresh path loads with isClear true.
			if(swipeListView != null && data.size() == 0)
				{swipeListView.onRefreshStart();
				swipeListView.onRefresh();}
			initData();
		}
	}

	//缓存
	@SuppressWarnings("unchecked")
	private void initData() {
		// The carousel cache is read only when the list cache has rows.
		List<NewBean> list = (List<NewBean>) ObjectToFile.readObject(getUUID());
		if(list != null && !list.isEmpty()){
			data.addAll(list);
			adapter.notifyDataSetChanged();
			
			List<PagerBean> pagerBeans = (List<PagerBean>) ObjectToFile.readObject(this.getUUID() + ",pageimages");
			if(pagerBeans != null && !pagerBeans.isEmpty()){
				pagerDatas.addAll(pagerBeans);
				initHeader();
			}
		}
	}

	/**
	 * Cache key made of the three ids joined by commas, for example "7,3,12"; the carousel cache
	 * adds ",pageimages". A null id is joined as the text "null".
	 */
	private String getUUID(){
		return moduleid + "," + scopeid + "," + columnid;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Any pending load is cancelled when the page is swiped out of view, so its result is not
		// applied to a hidden page; it is loaded again when the page is shown.
		if(!isVisibleToUser){
			if(task != null){
				loadCut = task.getStatus() != AsyncTask.Status.FINISHED;
				task.cancel(true);
				// A cancelled AsyncTask skips onPostExecute, so the refresh indicator has to be
				// stopped here.
				swipeListView.onRefreshComplete();
			}
			task = null;
		}else if(loadCut){
			loadCut = false;
			// Restarts through the list's refresh path, which reloads page 1 through the listener.
			swipeListView.onRefreshStart();
			swipeListView.onRefresh();
		}
	}
	
	@Override
	public void onPause() {
		// Same cancel-and-record step as when the page is hidden, so a load cut short by a pause
		// runs again in onResume.
		if(task != null) {
			loadCut = task.getStatus() != AsyncTask.Status.FINISHED;
			task.cancel(true);
			swipeListView.onRefreshComplete();
		}
		task = null;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(loadCut){
			loadCut = false;
			swipeListView.onRefreshStart();
			swipeListView.onRefresh();
		}
	}
	
	/**
	 * isClear resets pageIndex to 0 in the background step, so the request asks for page 1.
	 * onPostExecute runs on the UI thread. A null result, from a failed fetch, a server error or a
	 * missing "list", leaves the rows as they are but still ends the refresh.
	 */
	private void loadData(final boolean isClear,final String keyword) {
		if(task != null)
			task.cancel(true);
		task = null;
		task = new AsyncTask<Void, Void, ArrayList<NewBean>>(){
			@Override
			protected ArrayList<NewBean> doInBackground(Void... params) {
				if(isClear)
					pageIndex = 0;
				return loadDataWithoutThread(keyword);
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(ArrayList<NewBean> result) {
				if(result != null){
					if(isClear){
						// Only clearing loads are cached, so the cache holds the newest first
						// page, which replaces the rows shown.
						ObjectToFile.writeObject(result, getUUID());//序列化
						data.clear();
					}
					data.addAll(result);
					adapter.notifyDataSetChanged();
					if(!hasNext){
						swipeListView.setHasNext(false);
					}else {
						swipeListView.setHasNext(true);
					}
				}
				swipeListView.onRefreshComplete();
				swipeListView.upEvent();
				super.onPostExecute(result);
			}
		}.execute();
	}

	@SuppressWarnings({ "unused" })
	private ArrayList<NewBean> loadDataWithoutThread(String keyword) {
		ArrayList<NewBean>list = null;
		JSONObject dataObject = null;
		pageIndex++;
		try {
			String url;
			// Without a keyword the docsubject parameter is left out; otherwise the keyword is
			// URL-encoded, so "a b" is sent as "a%20b".
			if(keyword == null)
				url = Constants.serverAdd+"?method=getjson&sessionkey="+Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&func=gethome&columnid="+columnid+"&pageindex="+pageIndex;
			else 
				url = Constants.serverAdd+"?method=getjson&sessionkey="+Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&func=gethome&columnid="+columnid+"&docsubject="+Uri.encode(keyword)+"&pageindex="+pageIndex;
			dataObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
		} catch (Exception e) {
			// On any fetch error, a toast is shown on the handler's thread and the page counter is
			// lowered, so the next attempt asks for the same page. dataObject stays null, so null
			// is returned.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (getActivity() != null)
						Toast.makeText(getActivity(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			pageIndex--;
		}
		//解析 json
		if(dataObject != null){
			String result = JSonUtil.getString(dataObject, "result");
			// A "result" of "error" notifies the listener and sends HASLOADED without entries, so
			// the header rebuilds from its current data, then returns null.
			if(result.equals("error")){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(dataChangeListener != null && getActivity() != null)
							dataChangeListener.dataChange();
					}
				});
				handler.sendEmptyMessage(PAGER_DATA_HASLOADED);
				return null;
			} 
			
			String haveNext = JSonUtil.getString(dataObject, "ishavenext");
			// Only the exact string "1" means there is a next page.
			hasNext = "1".equals(haveNext) ? true : false;
			/*
			 * 获取新闻页码
			 */
			pageIndex = NumberUtils.toInt(JSonUtil.getString(dataObject, "pageindex"), this.pageIndex); //默认为开始页码
			// Carousel entries are parsed only for page 1. The message is sent even when "imglist"
			// is empty, with a null obj.
			if(pageIndex == 1){
				/*
				 * 获取ViewPager数据源
				 */
				JSONArray imageArray = JSonUtil.getJSONArray(dataObject, "imglist");
				List<PagerBean> pagerBeans = null;
				if(imageArray != null && imageArray.length()> 0){
					pagerBeans = new ArrayList<PagerBean>();
					for (int i = 0; i < imageArray.length(); i++) {
						try {
							JSONObject imageObject = imageArray.getJSONObject(i);
							PagerBean pagerBean = new PagerBean();
							
							pagerBean.setDocid(JSonUtil.getString(imageObject, "docid"));
							pagerBean.setUrl(JSonUtil.getString(imageObject, "docimg"));
							pagerBean.setText(JSonUtil.getString(imageObject, "docsubject"));
							pagerBeans.add(pagerBean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					ObjectToFile.writeObject(pagerBeans, getUUID() + ",pageimages");
				}
				handler.obtainMessage(PAGER_DATA_HASLOADED, pagerBeans).sendToTarget();
			}
			
			/**
			 *获取新闻列表数据
			 */
			JSONArray listArray = JSonUtil.getJSONArray(dataObject, "list");
			// A missing "list" returns null, so the shown rows stay. An empty array returns an
			// empty list, which on a clearing load empties the list.
			if(listArray != null){
				list = new ArrayList<NewBean>();
				for (int i = 0; i < listArray.length(); i++) {
					try {
						JSONObject object = listArray.getJSONObject(i);
						NewBean bean = new NewBean();
						
						bean.setDocid(JSonUtil.getString(object, "docid"));
						bean.setDoccreatedate(CalUtil.transTimeStr(JSonUtil.getString(object, "doccreatedate")));
						bean.setSummary(JSonUtil.getString(object, "summary"));
						bean.setDocimg(JSonUtil.getString(object, "docimg"));
						
						bean.setOwner(JSonUtil.getString(object, "owner"));
						bean.setOwnerid(JSonUtil.getString(object, "ownerid"));
						// Marked new only when "isnew" is exactly "1".
						bean.setIsnew("1".equals(JSonUtil.getString(object,"isnew")));
						bean.setOwnermobile(JSonUtil.getString(object, "ownermobile"));
						bean.setDocsubject(JSonUtil.getString(object, "docsubject"));
						bean.setOwnerloginid(JSonUtil.getString(object,"ownerloginid"));
						
						list.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}

	/**
	 * Looks up in rootView, so it works only after onCreateView has run.
	 */
	private View findViewById(int id){
		return rootView.findViewById(id);
	}
	
	/**
	 * Swipe mode, actions, timing and long-press come from SettingsManager; both offsets are 83dp
	 * turned into pixels.
	 */
	private void initSwipeListView(SwipeListView swipeListView) {
		SettingsManager settings = SettingsManager.getInstance();
		swipeListView.setSwipeMode(settings.getSwipeMode());
		swipeListView.setSwipeActionLeft(settings.getSwipeActionLeft());
		swipeListView.setSwipeActionRight(settings.getSwipeActionRight());
		swipeListView.setOffsetLeft(ActivityUtil.convertDpToPixel(getActivity(), 85 - 2));
		swipeListView.setOffsetRight(ActivityUtil.convertDpToPixel(getActivity(), 85 - 2));
		swipeListView.setAnimationTime(settings.getSwipeAnimationTime());
		swipeListView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
	
	@Override
	public void onStartOpen(int position, int action, boolean right) {
	
	}
	
	@Override
	public void onStartClose(int position, boolean right) {
	
	}
	
	@Override
	public void onClickFrontView(int position) {
		// 前两项为列表头部
		if(position>=2){
			// Position 2 maps to data[0], for example.
			NewBean newInfo = data.get(position-2);
			if(newInfo != null){
				// With hasWebDoc set, the detail page URL is the server address with "/client.do"
				// removed plus the docDetail path. Otherwise the document id goes in the bundle.
				// Either way it opens in the right pane, tagged "moduleid,scopeid,docid".
				if(Constants.config != null && Constants.config.hasWebDoc){
					String webdocurl = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/networkdisk/docDetail.jsp?docid="+newInfo.getDocid()+"&isFromNews=1";
					Bundle bundle = new Bundle();
					bundle.putString("url", webdocurl);
					((WorkCenterPadActivity)activity).addFragment("", "", "", webdocurl,moduleid+","+scopeid+","+newInfo.getDocid(), R.id.right, true,bundle);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("documentid", newInfo.getDocid());
					((WorkCenterPadActivity)activity).addFragment(moduleid,scopeid,"", "",moduleid+","+scopeid+","+newInfo.getDocid(), R.id.right, true,bundle);
				}
				// Opening a new item clears its new mark and refreshes the list.
				if(newInfo.isIsnew()){
					newInfo.setIsnew(!newInfo.isIsnew());
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK ){
			switch (requestCode) {
			case DOC_DETAIL_REQUEST_CODE:
				String docid = data.getStringExtra("documentid");
				if(StringUtil.isNotEmpty(docid)){
					adapter.removeItem(docid);
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}
	
	@Override
	public void onChoiceChanged(int position, boolean selected) {
	
	}
	
	@Override
	public void onChoiceStarted() {
	
	}
	
	@Override
	public void onChoiceEnded() {
	
	}
	
	@Override
	public void onOpened(int position, boolean toRight) {
	
	}
	
	@Override
	public void onClosed(int position, boolean fromRight) {
	
	}
	
	@Override
	public void onListChanged() {
	
	}
	
	@Override
	public void onMove(int position, float x) {
	
	}
	
	//ViewPager Adapter
	class ImageAdpter extends PagerAdapter{
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}
		
		/**
		 * 开启VIewPager异步获取图片
		 */
		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Depends on initHeader having made pagerDatas non-empty before setting this adapter.
			int reallyIndex = position % pagerDatas.size();
			final PagerBean pagerBean = pagerDatas.get(reallyIndex);
			String url = pagerBean.getUrl();
			final ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if(!TextUtils.isEmpty(url)){
				// Thumbnail address made by replacing every "client" in the server address with
				// "downloadpic", then adding the image path and thumbnail=1.
				final String imageUrl = Constants.serverAdd.replace("client", "downloadpic") +"?url=" + url + "&thumbnail=1";
				loader.LoadImage(imageUrl, new ImageLoader.OnLoadedSuccessListener() {
					@Override
					public void onLoaded() {
						try {
							File file = loader.getFileCache().getFile(imageUrl);
							ImageLoadingListener l = null; 
							com.nostra13.universalimageloader.core.ImageLoader loaderImage = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
							loaderImage.displayImage("file:///" + file.getPath(), view, l);
				        } catch (Exception e) {
				        	view.setImageResource(R.drawable.viewpager_default);
				            e.printStackTrace();
				        }	
					}
				},true);
			}else{
				view.setImageResource(R.drawable.viewpager_default);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Placeholder entries have no docid, so tapping them does nothing.
					if(pagerBean == null || TextUtils.isEmpty(pagerBean.getDocid())) return;
					if(Constants.config != null && Constants.config.hasWebDoc){
						String webdocurl = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/networkdisk/docDetail.jsp?docid="+pagerBean.getDocid()+"&isFromNews=1";
						Bundle bundle = new Bundle();
						bundle.putString("url", webdocurl);
						((WorkCenterPadActivity)activity).addFragment("", "", "", webdocurl,moduleid+","+scopeid+","+pagerBean.getDocid(), R.id.right, true,bundle);
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("documentid", pagerBean.getDocid());
						((WorkCenterPadActivity)activity).addFragment(moduleid,scopeid,"", "",moduleid+","+scopeid+","+pagerBean.getDocid(), R.id.right, true,bundle);
					}
				}
			});
			try {
				// Added at index 0; an exception here is printed, and the view is still returned.
				container.addView(view,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			view.setVisibility(View.VISIBLE);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The key returned by instantiateItem is the view itself, so it can be removed
			// directly.
			container.removeView((View)object);
		}

	}
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList list = null;
		if(!hasNext){
			swipeListView.setHasNext(false);
		}else {
			swipeListView.setHasNext(true);
			list = loadDataWithoutThread(this.keyWord);
		}
		return list;
	}
	@Override
	public void onDismiss(int[] reverseSortedPositions) {
		
	}
	@Override
	public void onClickBackView(int position) {
		
	}
	@Override
	public void onFirstListItem() {
		
	}
	@Override
	public void onLastListItem() {
		
	}
	
	//按关键字查询  重新加载数据
	public void searchByKeyWordk(String keyWord){
		pageIndex = 0;
		this.keyWord = keyWord;
		loadData(true, keyWord);
	}
	
	
	/**
	 * Given by the host: the keyword used on pull-to-refresh, and a notice when the server answers
	 * with an error.
	 */
	public interface Callbacks {
		/**
		 * Callback for when data has change.
		 */
		public void dataChange();
		public String getKeyWord();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.to_top_btn://到顶部
			// Scrolls to the top only when there are rows.
			if (data.size() > 0) {
				swipeListView.setSelection(0);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public View leftMenuId() {
		return null;
	}
	@Override
	public void firstNotLoadedDestroy() {
		
	}
	@Override
	public void updateMenu() {
	
	}
	
	

	
}
