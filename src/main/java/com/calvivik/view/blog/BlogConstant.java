/*
 * Holds the constants shared by the blog screens: the broadcast action and its codes, page size,
 * identifiers for each list screen, error-handling type values and write-blog modes.
 */
package com.calvivik.view.blog;

/**
 * 微博模块用到的一些常量
 */
public class BlogConstant {

    /**
     * Log tag and debug switch; BLOG_DEBUG is a compile-time true.
     */
    public static final String BLOG_TAG = "BlogDebug";
    public static final boolean BLOG_DEBUG = true;

    //微博广播
    public static final String BLOG_BROADCAST_ACTION = "com.calvivik.pad.blog.broadcast";

    //广播发送Action：
    // 1.发送用于所有情况下刷新用户未读数量的通知
    public static final int SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGHOME = 601;
    // 2.发送用于所有讨论情况下刷新用户未读数量的通知
    public static final int SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGDISCUSS = 602;
    // 3.当前是选择自己之后的广播通知
    public static final int SEND_BROADCAST_CODE_4_MYSELF = 701;
    // 4.当前是写微博之后的广播通知
    public static final int SEND_BROADCAST_CODE_4_WRITE_BLOG = 801;
    // 5. 讨论相关的广播通知
    public static final int SEND_BROADCAST_CODE_4_DISCUSS = 900;
    // 6. 当前是删除评论之后的广播通知
    public static final int SEND_BROADCAST_CODE_4_DELETE_COMMENT = 401;


    //传递用的关键字
    public static final String TYPE_DISSCUS="TYPE_DISSCUS";
    /**
     * The TYPE_ keys carry their own names as values; REQUEST_CODE is the one key whose value
     * differs from its name.
     */
    public static final String TYPE_PRIVATE_DISSCUS="TYPE_PRIVATE_DISSCUS";
    public static final String REQUEST_CODE="RequestCode";
    // 微博用到的常量
    //pageSize是每次请求多少条数据
    public static final int PAGE_SIZE = 20;
    //对判断动作微博的时候的一些常量参数
    public final static int DISCUSS_MY= 2;
    /**
     * The three values differ, 0 to 2, so each named case can be checked with a plain comparison.
     */
    public final static int MY_BLOG = 1;
    public final static int BLOG_MAIN = 0;

    //身份标识
    //用于微博首页
    public static final String IDENTIFIER_4_BLOG_HOME_PAGE = "IDENTIFIER_4_BLOG_HOME_PAGE";
    //用于微博讨论
    public static final String IDENTIFIER_4_BLOG_DISCUSS_MINE = "IDENTIFIER_4_BLOG_DISCUSS_MINE";
    //用于我的微博
    public static final String IDENTIFIER_4_MY_BLOG = "IDENTIFIER_4_MY_BLOG";
    //用于我的关注
    public static final String IDENTIFIER_4_MY_ATTENTION = "IDENTIFIER_4_MY_ATTENTION";
    //用于我的粉丝
    public static final String IDENTIFIER_4_MY_FANS = "IDENTIFIER_4_MY_FANS";
    //用于其他人的微博
    public static final String IDENTIFIER_4_OTHERS_BLOG = "IDENTIFIER_4_OTHERS_BLOG";

    /**
     * Type passed by the two-argument showException in both base classes;
     * BlogAttentionMeActivity's doAfterReceiveErrorData ignores it and acts only on 1 and 2.
     */
    public static final int BLOG_SHOW_EXCEPTION_CODE_NULL = -1;

    /**
     * 读取动作在Handler、线程之间的唯一标识，以作相应更改
     */
    public static final int BLOG_ON_REFRESH = 1;
    /**
     * These hold the same values, 1 and 2, that BlogAttentionMeActivity passes as literals to
     * showException for a full load and a next-page load.
     */
    public static final int BLOG_LOAD_MORE = 2;

    /**
     * 写微博回复评论中的写作评论的类别
     */
    //讨论
    public static final String TYPE_4_WRITE_COMMENT_TYPE_DISCUSS = "0";
    //私信
    public static final String TYPE_4_WRITE_COMMENT_TYPE_PRIVATE = "1";

    //将图片上传成功/失败 之后的“广播发送接收器”的Action的Code
    // 1. 将图片上传成功
    public static final int BLOG_UPLOAD_PHOTO_SUCCESS = 1000;
    // 2. 将图片上传失败
    public static final int BLOG_UPLOAD_PHOTO_FAILURE = 1001;

    //写微博界面传入Type的代码内容的常量
    public static final int WRITE_BLOG_TYPE_NEW = 0;
    /**
     * The write-blog modes 0 to 2 are distinct, so a received type can be switched on directly.
     */
    public static final int WRITE_BLOG_TYPE_RESUBMIT = 1;
    public static final int WRITE_BLOG_TYPE_EDIT = 2;

}
