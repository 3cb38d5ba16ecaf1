/*
 * Serializable bundle of client settings: update details, feature switches, login and encryption
 * options, navigation colours and many option strings. Every field is public and mutable. Most
 * booleans start at a stated default, and the three colour ints are computed with Color.parseColor
 * from hex strings each time an instance is built, so building one needs the Android Color class.
 */
package com.calvivik.view.bean;

import android.graphics.Color;

import java.io.Serializable;

public class Config implements Serializable {
	/**
	 * Changing this value makes Java serialization reject Config objects that were written with
	 * the old value.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * version and downloadUrl start null, and nothing here checks their format.
	 */
	public String version;

	public String downloadUrl;

	/**
	 * forceUpdate starts false until it is assigned.
	 */
	public boolean forceUpdate = false;

	/**
	 * hasWorkCenter starts true, so it reads as on until it is set false.
	 */
	public boolean hasWorkCenter = true;
	
	/**
	 * messagecenter starts false.
	 */
	public boolean messagecenter = false;//消息中心

	/**
	 * hasAdvanceFlow starts true, and hasPraise and hasDocCenter below start false.
	 */
	public boolean hasAdvanceFlow = true;

	public boolean hasPraise = false;

	public boolean hasDocCenter = false;

	/**
	 * showLoadOperationList and shouldShowOrganization start true, while showCreateGroup starts
	 * false.
	 */
	public boolean showLoadOperationList = true;

	public boolean shouldShowOrganization = true;

	public boolean showCreateGroup = false;

	/**
	 * headtext has no initializer and stays null until assigned.
	 */
	public String headtext;

	/** 二维码扫描，显示的 底部文字 */
	public String footext;
	/** 视频下拉列表 显示的status */
	public String appscn;

	/**
	 * hasBroadCast starts false, while the visibility flags that follow it all start true.
	 */
	public boolean hasBroadCast = false;

	/**
	 * 人事人员表的权限,决定看不看得到这块
	 */
	public boolean allPeopleshow = true;
	/**
	 *  我的下级表的权限,决定看不看得到这块
	 */
	public boolean mysubordinateshow = true;
	/**
	 *  同部门的权限,决定看不看得到这块
	 */
	public boolean sameDepartmentshow = true;
	/**
	 * 平台配置的也按本地生成的分组
	 */
	public boolean commonGroupshow = true;
	/**
	 * 讨论组，平台的
	 */
	public boolean groupChatshow = true;

	/**
	 * 记录前台修改的值
	 */
	public String loginPageInfo;

	/**
	 * loginpolicy is kept as raw text, and this class does not parse or validate it.
	 */
	public String loginpolicy;

	/**
	 * 安全策略,是否开启客户端加密密码
	 */
	public boolean clientEncryptPassword;

	/**
	 * 是否启用定位狗,禁止越狱手机和位置模拟软件
	 */
	public boolean isAllowJailBreakForLocation = true;

	/**
	 * 加密用户名
	 */
	public boolean encryptloginid;
	/**
	 * 加密密码
	 */
	public boolean encryptpassword;
	/**
	 * 是否启动后台定位
	 */
	public String opengps;
	/**
	 * 启动路径
	 */
	public String welcom;
	/**
	 * 后台定位时间
	 */
	public String newschedule;
	/**
	 * 底部导航栏状态
	 */
	public int navbarcolor = Color.parseColor("#6f6f6f");
	/**
	 * 选中底部导航栏状态
	 */
	public int navbarselectcolor = Color.parseColor("#017afd");
	/**
	 * 导航栏颜色
	 */
	public int navcolor = Color.parseColor("#017afd");
	/**
	 * 默认头像图片
	 */
	public String logo;
	/**
	 * 是否开启执行session跨应用拿取
	 */
	public String showaccountswitch;
	/**
	 * 缓存天数
	 */
	public String cachetime;
	/**
	 * 预加载列表内容,"1"开启
	 */
	public String preload;

	/**是否开启压力测试数据创建新建按钮*/
	public int showCreate;
	/**
	 * 是否使用自主OA登陆页
     */
	public boolean isUseKuangShi;
	/**
	 * 创建新建列表布局页面的背景图
	 */
	public String padbgimg;//宽屏
	/**
	 * 审批操作类型列表是否展开 默认展开
	 * openlist
	 */
	public String workflowview;

	/**
	 * pagesize is a string, so readers must parse it themselves and cope with null or non-numeric
	 * text.
	 */
	public String pagesize;
	/**
	 * 启动openfire聊天
	 */
	public boolean isOpenfireModule;


	/**
	 * openfire聊天host域名
	 */
	public String openfireDomain;

	/**
	 * openfire聊天host域名2
	 */
	public String openfireHost;

	/**
	 * 用户头像设置中的更换照片功能是否可以更改通用头像
	 */
	public String editavatar;

	/**
	 * 用户头像设置中的默认头像是否可见
	 */
	public boolean ganaralavatar;
	/**
	 * 是否展示切换用户菜单
	 */
	public boolean moreaccount;

	/**分组容器子项是否多行显示*/
	public boolean mutiLineEnable;
	/**调用人脸采集应用*/
	public boolean shouldCollectionFace;
	/**是否使用活体检测*/
	public boolean shouldFaceVertify;

	/**
	 * 权限配置key名字
	 */
	public String name;

	/**
	 * 欢迎语类型
	 */
	public String welcomeTitle;
	/**
	 * 是否隐藏应用列表左侧的分组图标
	 */
	public boolean hideLeftMenu;
	/**
	 * 消息已读未读列表是否隐藏去重页面
	 */
	public boolean hideReadCount;
	/**
	 * 是否收藏 （即加入设置应用中心）
	 */
	public boolean favourite;
	/**
	 * 应用信息中“应用本地皮肤”处理 7桌面应用中心 8快到前台
	 */
	public boolean isAppSort = true;
	/**
	 * 人脸补录，是否采集身份证信息
	 */
	public boolean collectionFaceHideBack = false;
	/**
	 * 是否在消息中的取消关注，添加（我的关注）
	 */
	public boolean faceStatusEdit = false;
	/**
	 * 开启流程查找功能、是否显示显示全部webView-ex
	 */
	public boolean hasWebDoc = false;
	/**
	 * isShowAllWebView is a separate field from hasWebDoc even though both sit under the same
	 * comment; both start false.
	 */
	public boolean isShowAllWebView = false;
	/**
	 * 为true时，后台的定时任务自动具备下载功能
	 */
	public boolean autoCloseDownload = false;
	/**是否采集登录设备信息强制跳转*/
	public boolean forceopen;
	/**
	 * isOpenPadFace has no initializer, so it reads false until set, the same as forceopen above
	 * it.
	 */
	public boolean isOpenPadFace;
	/**
	 * 应用检测时展示右上角小点的形式，默认展示数字形式
	 */
	public boolean appshowsizeorpoint = true;
}
