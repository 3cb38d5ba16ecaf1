/*
 * Shows one contact's detail card inside the work-center pad screen. It picks the user from the
 * fragment arguments or a shared default contact, loads the record in the background (local SQLite
 * first, then an HTTP fallback), and fills the name, job, department, phone and email fields and
 * the avatar. After a successful load it shows the action menu and starts a worker thread that
 * fetches per-module unread counts and posts them through a Handler to the TextViews collected in
 * initViews. Clicks dial, text or mail the contact through system intents, open a chat, create a
 * schedule or ding entry, send a business card, or copy the contact into the device address book.
 */
package com.valberen.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddDingWorkActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.WorkCenterConstctsUnreadBean;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.KeyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * 联系人详细信息界面
 */
public class WorkCenterMainUserInfoFragment extends BaseFragment implements
        View.OnClickListener, Runnable {

    private TextView titleText;// 标题栏的标题
    private TextView username;// 联系人详情页的联系人姓名
    private TextView position;// 联系人详情页的 职位
    private TextView subsector;// 联系人详情页的分部
    private TextView department;// 联系人详情页的部门
    private TextView superior;// 联系人详情页的上级
    private TextView telephone;// 联系人详情页的电话号码
    private TextView cellphone;// 联系人详情页的手机号码
    private TextView email;// 联系人详情页的邮箱
    private Button refreshbutton;// 刷新按钮
    /**
     * Root of the inflated layout; the private findViewById helper searches only inside it, so
     * initViews must run after inflation.
     */
    private View view;
    private RelativeLayout send_bing;//发送钉边
    /**
     * Detail block kept GONE until a contact loads, so an empty card is never shown.
     */
    private RelativeLayout mUserinfoLayout;
    /**
     * Full-screen loading overlay; only the success callback hides it, so a failed or null load
     * leaves it visible.
     */
    private View mLoadingLayout;

    /**
     * Id of the contact to show. An id in the ContactItem argument overrides the "userId"
     * argument, and Constants.contactItem.id is used when neither an id nor a url is present.
     */
    private String userId;

    /**
     * Request key for the HTTP fallback in asyncCallable; when no userId is given, its presence
     * also makes onCreateView draw the icon and title first.
     */
    private String url;
    private ImageLoader mImageLoader;
    private ImageView mUserIcon;
    /**
     * Avatar path from the arguments, drawn only on the url-only path through initData; otherwise
     * the avatar comes from the loaded contact's msgerurl.
     */
    private String iconStr;
    /**
     * Contact the click handlers read. It starts as an empty ContactItem, so a tap before loading
     * finds null phone and email and shows the "no number" or "no email" toast instead of
     * crashing.
     */
    private ContactItem mUserinfo;

    private View call_mobile;
    private View sendmsg_mobile;

    private boolean shouldShowBack;

    /**
     * Contact from the arguments, replaced by a new object when the local database has a row for
     * userId; run() and the schedule action read its id.
     */
    private ContactItem item;
    private View make_phone_call;
    private View creat_email;
    private View create_scedual;

    /**
     * Built on the first menu tap and reused afterwards, so its adapter and item listener are set
     * up only once.
     */
    private PopupWindow createPop;
    private View mUITelephone;
    private View mUICellphone;
    private View mUIEmail;
	/**
	 * Schedule scope taken from the navigation items; when it is empty, registerListener hides the
	 * "create schedule" entry and its divider.
	 */
	private String schdualScopeId="";

    /**
     * Order matters: initParams fills url, userId, item and the scope id before they are tested
     * here and in registerListener, and initViews binds every view before getUserinfo's callback
     * or registerListener touches them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root layout params are ignored and the
        // container decides the size.
        view = inflater.inflate(R.layout.work_center_userinfo_pad, null);
        mImageLoader = ImageLoader.getInstance(activity);
        mUserinfo = new ContactItem();
        initParams();
        initViews();
        // Only created here; it is started in showChatLayout once a contact has loaded, because
        // run() needs item.id.
        unReadThread = new Thread(this);
        // An id inside the passed ContactItem wins over the separate "userId" argument.
        if (item != null) {
            userId = item.id;
        }
        // Three cases. A known userId loads directly. With only a url, the icon and title are
        // drawn from the arguments first so the card is not blank while loading. With neither, the
        // globally shared Constants.contactItem is shown.
        if (!ActivityUtil.isNull(userId)) {
            getUserinfo();
        } else if (!ActivityUtil.isNull(url)) {
            initData();
            getUserinfo();
        } else {
            userId = Constants.contactItem.id;
            getUserinfo();
        }

        registerListener();
        return view;
    }

    /**
     * Two-row list for the overflow popup: row 0 sends a business card and row 1 saves the contact
     * to the phone. The click handler in showCreatePop depends on this order.
     */
    public class MenuAdapter extends BaseAdapter {

        private List<String> datas = new ArrayList<String>(2);

        public MenuAdapter() {
            datas.add(getString(R.string.send_business_card));
            datas.add(getString(R.string.save_to_mobile));
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            // View-holder pattern: a recycled row keeps its Holder in the tag, so the lookups run
            // only when a row is first inflated.
            Holder holder;
            if (convertview == null) {
                convertview = View.inflate(activity,
                        R.layout.create_list_item, null);
                holder = new Holder();
                holder.image = (ImageView) convertview
                        .findViewById(R.id.image);
                holder.text = (TextView) convertview.findViewById(R.id.text);
                convertview.setTag(holder);
            } else {
                holder = (Holder) convertview.getTag();
            }
            holder.text.setText(datas.get(position));
            // The icon depends only on the row index, matching the two strings added in the
            // constructor.
            if (position == 0) {
                holder.image.setImageResource(R.drawable.send_card);
            } else {
                holder.image.setImageResource(R.drawable.import_to_phone);
            }
            return convertview;
        }

        class Holder {

            ImageView image;
            TextView text;
        }

    }

    /**
     * 下载头像
     */
    private void downLoadHeadImage(String urlStr) {
        // Null or empty paths are skipped, so the default image in the layout stays.
        if (urlStr != null && !"".equals(urlStr)) {
            String imageUrl = Constants.serverAdd
                    .replace("client", "downloadpic") + "?url=" + urlStr
                    + "&thumbnail=1";
            mImageLoader.DisplayImage(imageUrl, mUserIcon, false);
        }
    }

    /**
     * Message code that the handler checks before treating arg1 as an index into module_unread.
     */
    private int UPDATE_UNREAD = 100;
    private Thread unReadThread;
    private final String MY_ATTENTION_CATEGOY = "my_attention";


    /**
     * Runs on unReadThread and makes one blocking request per entry in unreadList. Each result
     * goes back to the UI thread as a message whose arg1 is the entry's index. Any exception ends
     * the loop, so later modules keep their old text.
     */
    @Override
    public void run() {
        try {
            if (unreadList != null && !unreadList.isEmpty()) {
                for (int i = 0; i < unreadList.size(); i++) {
                    String count = "";
                    WorkCenterConstctsUnreadBean bean = unreadList.get(i);
                    String categoryid = bean.getCategoryid();
                    String moduleid = bean.getModuleid();
                    // Module "11" uses the dedicated attention-count request when the category is
                    // MY_ATTENTION_CATEGOY, and the generic unread-count request otherwise. Both
                    // are read from a named JSON key.
                    if ("11".equals(moduleid)) {
                        String scopeid = bean.getScope();
                        if (MY_ATTENTION_CATEGOY.equals(categoryid)) {
                            count = ActivityUtil.getDataFromJson(EMobileHttpClientData.getAttentionCountRequest(item.id, moduleid, scopeid), "myAttentionCount");
                        } else {
                            count = ActivityUtil.getDataFromJson(EMobileHttpClientData.getUnReadCountRequest(item.id, moduleid, scopeid), "homepage");
                        }
                    } else {
                        // Every other module asks the server's getworkcenter getCount method for
                        // this user and category and reads the "count" key from the JSON reply.
                        String countRequest = Constants.serverAdd
                                + "?sessionkey=" + Constants.sessionKey
                                + "&method=getworkcenter" + "&func=getCount"
                                + "&userid=" + item.id + "&categoryid="
                                + categoryid;
                        count = EMobileApplication.mClient.postAndGetJson(countRequest).toString();
                        count = ActivityUtil.getDataFromJson(count, "count");
                    }
                    // Views may only be changed on the UI thread, so the count is handed to the
                    // handler. The index i works because initViews appends to unreadList and
                    // module_unread in the same step.
                    Message msg = new Message();
                    msg.arg1 = i;
                    msg.obj = count;
                    msg.what = UPDATE_UNREAD;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View findViewById(int id) {
        return view.findViewById(id);
    }

    private void initViews() {
        // At most four unread modules are tracked: the first flow, schedule (component "4"),
        // meeting ("5") and email ("13") items. The !hasX guards skip repeats, and each one adds a
        // bean and claims the next module_unread slot together.
        if (WorkCenterActivity.navItems != null && !WorkCenterActivity.navItems.isEmpty()) {
            boolean hasFlow = false, hasSchudual = false, hasMeeting = false, hasEmail = false, hasBing = false;
            int count = 0;
            for (int i = 0; i < WorkCenterActivity.navItems.size(); i++) {
                MenuItem menu = WorkCenterActivity.navItems.get(i);
                String componentId = menu.component;
                if (!hasFlow && ActivityUtil.isFlow(componentId)) {
                    hasFlow = true;
                    unreadList.add(new WorkCenterConstctsUnreadBean("1",
                            moduleid, menu.scope));
                    // count++ keeps module_unread in step with unreadList; for example, with flow
                    // and email present, flow gets index 0 and email index 1.
                    module_unread[count++] = (TextView) findViewById(R.id.flow_count);
                } else if (!hasSchudual && "4".equals(componentId)) {
                    hasSchudual = true;
                    unreadList.add(new WorkCenterConstctsUnreadBean("2",
                            moduleid, menu.scope));
                    module_unread[count++] = (TextView) findViewById(R.id.schedule_text_count);
                } else if (!hasMeeting && "5".equals(componentId)) {
                    hasMeeting = true;
                    unreadList.add(new WorkCenterConstctsUnreadBean("3",
                            moduleid, menu.scope));
                    module_unread[count++] = (TextView) findViewById(R.id.meeting_text_count);
                } else if (!hasEmail && "13".equals(componentId)) {
                    hasEmail = true;
                    unreadList.add(new WorkCenterConstctsUnreadBean("4",
                            moduleid, menu.scope));
                    module_unread[count++] = (TextView) findViewById(R.id.address_email_count);
                } else if ("-1002".equals(componentId)) {
                    hasBing = true;
                }
            }
            // The ding "center" section is hidden only when a non-empty navigation list lacks
            // "-1002". With no navigation items the section stays visible.
            if (!hasBing) {
                findViewById(R.id.center).setVisibility(View.GONE);
            }
        }
        make_phone_call = findViewById(R.id.make_phone_call);
        creat_email = findViewById(R.id.send_email);
        create_scedual = findViewById(R.id.creat_schedual);
        mUserIcon = (ImageView) findViewById(R.id.RoundImageView01);
        mLoadingLayout = findViewById(R.id.fullscreen_loading_style);
        mUserinfoLayout = (RelativeLayout) findViewById(R.id.userinfo_bottom);
        // Hidden until asyncCallback shows it with real data.
        mUserinfoLayout.setVisibility(View.GONE);
        send_bing = (RelativeLayout) findViewById(R.id.send_bing);
        send_bing.setOnClickListener(this);
        mUITelephone = findViewById(R.id.userinfo_play_telephone);
        mUICellphone = findViewById(R.id.userinfo_play_cellphone);
        mUIEmail = findViewById(R.id.userinfo_play_email);
        refreshbutton = (Button) findViewById(R.id.btn_userinfo_top_refresh);
        refreshbutton.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.text_userinfo_top_middle);
        username = (TextView) findViewById(R.id.userinfo_name);
        position = (TextView) findViewById(R.id.userinfo_position);
        subsector = (TextView) findViewById(R.id.userinfo_subsector);
        department = (TextView) findViewById(R.id.userinfo_department);
        superior = (TextView) findViewById(R.id.userinfo_superior);
        telephone = (TextView) findViewById(R.id.userinfo_telephone_no);
        cellphone = (TextView) findViewById(R.id.userinfo_cellphone_no);
        email = (TextView) findViewById(R.id.userinfo_email_no);
        call_mobile = findViewById(R.id.call_mobile);
        sendmsg_mobile = findViewById(R.id.send_message_layout);
        View send_weixin = findViewById(R.id.send_weixin);
        send_weixin.setOnClickListener(this);
    }

    /**
     * Requires the fragment to have been given an arguments Bundle; without one getArguments()
     * returns null and the first read fails.
     */
    private void initParams() {
        Bundle bundle = getArguments();
        url = bundle.getString("url");
        iconStr = bundle.getString("icon");
        userId = bundle.getString("userId");
        item = (ContactItem) bundle.getSerializable("ContactItem");
        shouldShowBack = bundle.getBoolean("shouldShowBack");
        schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
    }

    /**
     * Used only on the url-only path: it draws the avatar passed as "icon" and sets the header
     * from the inherited title field.
     */
    private void initData() {
        downLoadHeadImage(iconStr);
        titleText.setText(title);
    }

    private void registerListener() {
        make_phone_call.setOnClickListener(this);
        creat_email.setOnClickListener(this);
        // Without a schedule scope the entry and its separator are removed, so the schedule case
        // in onClick can only fire with a scope id.
        if(ActivityUtil.isNull(schdualScopeId)){
        	findViewById(R.id.creat_schedual_line).setVisibility(View.GONE);
        	create_scedual.setVisibility(View.GONE);
        }else{
        	create_scedual.setOnClickListener(this);
        }
        mUIEmail.setOnClickListener(this);
        mUICellphone.setOnClickListener(this);
        mUITelephone.setOnClickListener(this);
        call_mobile.setOnClickListener(this);
        sendmsg_mobile.setOnClickListener(this);

        View back = findViewById(R.id.btn_userinfo_top_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back only works inside WorkCenterPadActivity, which removes this fragment from
                // its right pane; in any other host the tap does nothing.
                if (activity instanceof WorkCenterPadActivity) {
                    ((WorkCenterPadActivity) activity)
                            .removeRightFragMent(WorkCenterMainUserInfoFragment.this);
                }

            }
        });
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void onDestroy() {
        // Only drops the reference; a thread already started is not interrupted and may still post
        // counts to the handler.
        if (unReadThread != null) {
            unReadThread = null;
        }
        super.onDestroy();
    }

    private void getUserinfo() {

        // Hands the loader, success callback and error callback to EMobileTask.doAsync; no
        // progress text is given, and the fragment's own loading overlay is used instead.
        EMobileTask.doAsync(activity, null, null, asyncCallable(),
                asyncCallback(), asyncCallbackException());

    }

    private Callable<ContactItem> asyncCallable() {
        return new Callable<ContactItem>() {
            @Override
            public ContactItem call() throws Exception {
                // The local database is tried first and the network only when userId is empty or
                // has no row.
                if (!ActivityUtil.isNull(userId)) {
                    ArrayList<Map<String, String>> data = SQLTransaction.getInstance().getDataByUerId(userId);
                    if (data != null && !data.isEmpty()) {
                        // Replaces the item field with data from the first matching row, so run()
                        // and the schedule action later use this object.
                        item = new ContactItem();
                        item.id = userId;
                        item.mobile = data.get(0).get("mobile");
                        item.telephone = data.get(0).get("tel");
                        item.email = data.get(0).get("email");
                        item.lastname = data.get(0).get("Name");
                        item.dept = data.get(0).get("DepartmentName");
                        item.subcom = data.get(0).get("SubCompanyName");
                        item.jobtitle = data.get(0).get("title");
                        item.msgerurl = data.get(0).get("HeaderURL");
                        item.manager = data.get(0).get("managerName");
                        item.status = data.get(0).get("statusName");
                        item.pyName = data.get(0).get("PYName");
                        item.location = data.get(0).get("locationName");
                        item.msgerurl = data.get(0).get("HeaderURL");
                        item.mobilecall = data.get(0).get("mobilecall");
                        return item;
                    }
                }
                // Fallback to the server using the url argument; this path is also taken when
                // userId is set but has no local row.
                return EMobileHttpClientData.getUserinfo(url);
            }
        };
    }

    private Callback<ContactItem> asyncCallback() {
        return new Callback<ContactItem>() {
            @Override
            public void onCallback(ContactItem ci) {
                // A null result changes nothing, so the loading overlay stays.
                if (ci != null) {
                    // From here on the click handlers and the popup use the loaded contact rather
                    // than the empty placeholder.
                    mUserinfo = ci;
                    username.setText(ci.lastname);
                    position.setText(ci.jobtitle);
                    subsector.setText(ci.subcom);
                    department.setText(ci.dept);
                    superior.setText(ci.manager);
                    telephone.setText(ci.telephone);
                    cellphone.setText(ci.mobile);
                    email.setText(ci.email);
                    mLoadingLayout.setVisibility(View.GONE);
                    mUserinfoLayout.setVisibility(View.VISIBLE);
                    downLoadHeadImage(ci.msgerurl);
                    // The menu and unread counts are only enabled after a contact loaded, since
                    // both need its data.
                    showChatLayout(ci.id);
                }
            }
        };
    }

    private void showChatLayout(String id) {
        make_phone_call.setOnClickListener(this);
        View menu = findViewById(R.id.menu);
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(this);
        // Thread.start may be called only once, so this path relies on the success callback
        // running once per fragment view.
        if (unReadThread != null) {
            unReadThread.start();
        }
    }

    private Callback<Exception> asyncCallbackException() {
        return new Callback<Exception>() {
            @Override
            public void onCallback(Exception pCallbackValue) {
                // JSON parse failures are dropped silently, while every other exception is shown
                // to the user as a toast.
                if (!(pCallbackValue instanceof JSONException)) {
                    ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
                }
            }
        };
    }

    /**
     * Writes the contact into the system address book as one raw contact plus one data row per
     * non-null field. It returns false when permission is missing or any step throws, and true
     * otherwise.
     */
    private static boolean doInsertIntoContact(Context activity,
                                               ContactItem contactInfo) {
        try {
            // The Context is cast to Activity for the permission check, so a non-Activity context
            // makes the cast fail and the method return false.
            if (!ActivityUtil.hasPermission((Activity) activity, Manifest.permission.WRITE_CONTACTS,
                    EMobileApplication.mApplication.getString(R.string.no_address_permission))) {
                return false;
            }

            ContentValues values = new ContentValues();
            // An empty raw contact is inserted first only to get the id that all the data rows
            // below link to.
            Uri rawContactUri = activity.getContentResolver().insert(
                    RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);

            String name = contactInfo.lastname;
            String mobileNum = contactInfo.mobile;
            String telephoneNum = contactInfo.telephone;
            String email = contactInfo.email;

            if (name != null) {
                // 插入姓名数据
                values.clear();
                values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
                values.put(StructuredName.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE);
                String firstName = name;
                String lastName = firstName;
                // A non-Latin name is split at half its length: the first half becomes the family
                // name and the rest the given name. For example, a 3-character name gives 1 + 2
                // characters, and a 4-character name gives 2 + 2.
                int length = name.length()/2;

                // Any character that is not an ASCII letter, including a space, counts as
                // non-English; "John Smith" (10 chars) is therefore split into "John " and
                // "Smith".
                boolean isEnglish = checkEnglishName(firstName);
                if(!isEnglish){
                    lastName = name.substring(length);
                    firstName = name.substring(0, length);
                }

                values.put(StructuredName.DISPLAY_NAME, name);
                // A name made only of ASCII letters is not split, so the full name is stored as
                // both given and family name.
                values.put(StructuredName.GIVEN_NAME, lastName);
                values.put(StructuredName.FAMILY_NAME, firstName);
                activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,values);
            }

            if (mobileNum != null) {
                // 插入手机号码数据
                values.clear();
                values.put(Phone.RAW_CONTACT_ID, rawContactId);
                values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, mobileNum);
                // The mobile number is stored with the mobile type and the telephone below with
                // the work type, so both appear separately in the phone's contact.
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (telephoneNum != null) {
                // 插入电话号码数据
                values.clear();
                values.put(Phone.RAW_CONTACT_ID, rawContactId);
                values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, telephoneNum);
                values.put(Phone.TYPE, Phone.TYPE_WORK);
                activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (email != null) {
                // 插入邮箱数据
                values.clear();
                values.put(Email.RAW_CONTACT_ID, rawContactId);
                values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Email.DATA, email);
                values.put(Email.TYPE, Email.TYPE_WORK);
                activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when every character is in a–z or A–Z. An empty name passes the loop and
     * returns true, so it is stored unsplit.
     */
    private static boolean checkEnglishName(String name){
        char [] arr = name.toCharArray();
        boolean hasEnglish = true;
        for(int i = 0; i < arr.length; i++ ){
            if((arr[i] >= 'a' && arr[i] <= 'z') ||( arr[i] >= 'A' && arr[i] <= 'Z')){
                continue;
            }else{
                hasEnglish  = false;
                break;
            }
        }

        return hasEnglish;
    }

    /**
     * Builds the two-item popup on first use and shows it anchored below the tapped menu view.
     */
    private void showCreatePop(View v) {
        if (createPop == null) {
            View view = View.inflate(activity, R.layout.create_layout, null);
            view.findViewById(R.id.triangview).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.triangview_right).setVisibility(
                    View.VISIBLE);
            ListView listview = (ListView) view.findViewById(R.id.listview);
            // Popup height equals two row heights plus the arrow height, matching MenuAdapter's
            // fixed two rows.
            int height = getResources().getDimensionPixelSize(
                    R.dimen.my_fragment_pop_item_height);
            height = height * 2;
            height += getResources().getDimensionPixelSize(
                    R.dimen.my_fragment_arrow_height);
            listview.setAdapter(new MenuAdapter());
            createPop = new PopupWindow(view, getResources()
                    .getDimensionPixelSize(R.dimen.address_pop_width), height,
                    true);
            createPop.setOutsideTouchable(false);
            createPop.setBackgroundDrawable(new BitmapDrawable());
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (position == 0) {
                        // Sending the card opens ResendListActivity with the loaded contact, but
                        // only when ActivityUtil.isWeiXinConnect() reports true; otherwise an
                        // error toast is shown.
                        if(ActivityUtil.isWeiXinConnect()){
                            Intent intent = new Intent(activity,ResendListActivity.class);
                            intent.putExtra("userInfoCard", mUserinfo);
                            startActivity(intent);
                        }else{
                            activity.DisplayToast(getString(R.string.wexin_exception));
                        }
                    } else {
                        if (doInsertIntoContact(activity, mUserinfo)) {
                            ActivityUtil.DisplayToast(activity,getString(R.string.save_contact_to_local_success));
                        } else {
                            ActivityUtil.DisplayToast(activity,getString(R.string.save_contact_to_local_failure));
                        }
                    }
                    // The popup closes after either choice, whether or not it succeeded.
                    createPop.dismiss();
                }
            });
        }
        int height = getResources().getDimensionPixelSize(
                R.dimen.indicator) / 2;
        int height1 = getResources().getDimensionPixelSize(
                R.dimen.work_list_head_height) / 2;
        // Shifted up by half the indicator dimension so the popup's arrow lines up with the
        // anchor.
        createPop.showAsDropDown(v, 0, -height);
    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void updateMenu() {

    }

    /**
     * Every action reads mUserinfo, so before loading the contact actions find empty fields and
     * show the "no number" or "no email" toasts. Dial and mail intents start only when some app
     * can handle them.
     */
    @Override
    public void onClick(View v) {
        Intent it = null;
        switch (v.getId()) {
            // Starts a new ding entry prefilled with this contact's id.
            case R.id.send_bing:
                Intent dIntent = new Intent(getActivity(),AddDingWorkActivity.class);
                dIntent.putExtra("isFromCreate", true);
                dIntent.putExtra("People_Card_Bing", userId);
                startActivity(dIntent);
                break;
            case R.id.make_phone_call://打电话
            case R.id.call_mobile:
                // Both the call button and the mobile row dial the mobile number through
                // ACTION_DIAL, which only opens the dialer and places no call.
                if (mUserinfo.mobile != null && !mUserinfo.mobile.equals("")) {
                    Uri uri = Uri.parse("tel:" + mUserinfo.mobile);
                    it = new Intent(Intent.ACTION_DIAL, uri);
                    if (ActivityUtil.isExistIntentCanResponse(it, activity)) {
                        startActivity(it);
                    }
                } else {
                    activity.DisplayToast(activity.getResources().getString(
                            R.string.no_cellphone));
                }
                break;
            case R.id.send_email://写EMAIL
            case R.id.userinfo_play_email:
                // The mailto URI lets ACTION_SENDTO open a mail app addressed to the contact.
                if (mUserinfo.email != null && !mUserinfo.email.equals("")) {
                    Uri uri = Uri.parse("mailto:" + mUserinfo.email);
                    it = new Intent(Intent.ACTION_SENDTO, uri);
                    if (ActivityUtil.isExistIntentCanResponse(it, activity)) {
                        startActivity(it);
                    }
                } else {
                    activity.DisplayToast(activity.getResources().getString(
                            R.string.no_email));
                }
                break;
            case R.id.send_message_layout://发送短信
                // Unlike dialing, a device with no SMS app gets an explicit toast here instead of
                // silently doing nothing.
                if (mUserinfo.mobile != null && !mUserinfo.mobile.equals(""))//手机是否为空
                {
                    Uri uri = Uri.parse("smsto:" + mUserinfo.mobile);
                    it = new Intent(Intent.ACTION_SENDTO, uri);
                    if (ActivityUtil.isExistIntentCanResponse(it, activity))//发送短信是否可用
                    {
                        startActivity(it);
                    } else {
                        activity.DisplayToast("该设备不支持发送短信");
                    }
                } else {
                    activity.DisplayToast(activity.getResources().getString(
                            R.string.no_cellphone));
                }
                break;
            case R.id.send_weixin:
                // Opens a one-to-one chat using the contact's id and loaded name.
                ActivityUtil.openSingleChat(getActivity(),userId, mUserinfo.lastname);
                break;
            case R.id.userinfo_play_cellphone://点击手机
                // Tapping the mobile row asks whether to call or text. Both buttons build the same
                // tel/smsto intents as the direct actions and use the same handler check.
                if (mUserinfo.mobile != null && !mUserinfo.mobile.equals("")) {
                    new AlertDialog.Builder(activity)
                            .setTitle(
                                    activity.getResources().getString(
                                            R.string.choose_tel_or_sms))
                            .setMessage(mUserinfo.mobile)
                            .setPositiveButton(
                                    activity.getResources().getString(
                                            R.string.tel_to),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Uri uri = Uri.parse("tel:"
                                                    + mUserinfo.mobile);
                                            Intent it = new Intent(
                                                    Intent.ACTION_DIAL, uri);
                                            if (ActivityUtil.isExistIntentCanResponse(it,
                                                    activity)) {
                                                startActivity(it);
                                            }
                                        }
                                    })
                            .setNegativeButton(
                                    activity.getResources().getString(
                                            R.string.sms_to),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Uri uri = Uri.parse("smsto:"
                                                    + mUserinfo.mobile);
                                            Intent it = new Intent(
                                                    Intent.ACTION_SENDTO, uri);
                                            if (ActivityUtil.isExistIntentCanResponse(it,
                                                    activity)) {
                                                startActivity(it);
                                            }
                                        }
                                    }).show();
                } else {
                    activity.DisplayToast(activity.getResources().getString(
                            R.string.no_cellphone));
                }
                break;
            case R.id.menu:
                showCreatePop(v);
                break;
            case R.id.creat_schedual:
                Bundle bundle = new Bundle();
                // The schedule is prefilled with the contact as recipient and opened as a new
                // schedule in the pad's right pane under component "4".
                CalInfo calInfo = new CalInfo();
                // Uses item.id, or the loaded contact's id when there is no item, as the schedule
                // recipient.
                String touser = item != null ? item.id : mUserinfo.id;
                calInfo.setTouser(touser);
                bundle.putSerializable("object", calInfo);
                bundle.putString("scopeid", schdualScopeId);
                bundle.putBoolean("isAdd", true);
                bundle.putString("title", "新建日程");
                bundle.putBoolean("shouldAddRelaodData", true);
                // Only the pad activity can host the new schedule; it also swaps its create
                // layouts so the new pane is shown.
                if (activity instanceof WorkCenterPadActivity) {
                    ((WorkCenterPadActivity) activity).addFragment("4", schdualScopeId,
                            "新建日程", "", moduleid + "," + scopeid + "," + touser,
                            R.id.right, false, bundle);
                    ((WorkCenterPadActivity) activity).new_layout
                            .setVisibility(View.INVISIBLE);
                    ((WorkCenterPadActivity) activity).create_in
                            .setVisibility(View.VISIBLE);
                }
                break;
            case R.id.userinfo_play_telephone://点击电话号码,拨打电话
                if (mUserinfo.telephone != null && !mUserinfo.telephone.equals("")) {
                    Uri uri = Uri.parse("tel:" + mUserinfo.telephone);
                    it = new Intent(Intent.ACTION_DIAL, uri);

                    if (ActivityUtil.isExistIntentCanResponse(it, activity)) {
                        startActivity(it);
                    }
                } else {
                    activity.DisplayToast(activity.getResources().getString(
                            R.string.no_telephone));
                }
                break;
            case R.id.userinfo_savecontact://点击保存联系人
                // Ignores repeat taps within two seconds, so one burst of taps cannot insert
                // duplicate address-book entries.
                if (!KeyUtils.isFastDoubleClick(2000L)) {
                    if (doInsertIntoContact(activity, mUserinfo)) {
                        activity.DisplayToast("保存联系人到本地成功");
                    } else {
                        activity.DisplayToast("保存联系人到本地失败");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unread-count requests, indexed in step with module_unread; filled in initViews before the
     * worker thread reads it.
     */
    private List<WorkCenterConstctsUnreadBean> unreadList = new ArrayList<WorkCenterConstctsUnreadBean>(
            1);
    /**
     * Six slots for unread-count labels; initViews fills at most four, and the handler ignores
     * indexes outside 0..5 and empty slots.
     */
    private TextView[] module_unread = new TextView[6];
    /**
     * Created with the constructing thread's looper, normally the main thread, so the count
     * messages from unReadThread are applied on the UI thread.
     */
    private Handler handler = new Handler() {// 更新各模块未读数
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_UNREAD) {
                int index = msg.arg1;
                String content = msg.obj == null ? "" : msg.obj.toString();
                // Drops messages whose index has no label, for example when the slot was never
                // filled because that module is missing from the navigation.
                if (index >= 0 && index <= 5
                        && module_unread[index] != null) {
                    module_unread[index].setText(content);
                }
            }
        }
    };

}
