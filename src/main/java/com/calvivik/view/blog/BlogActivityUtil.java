/*
 * Keeps one process-wide list of blog activities so they can be finished together. getInstance
 * creates the instance and the list at the same time, so it must be called before addActivity,
 * removeActivity or closeActivity.
 */
package com.calvivik.view.blog;

import android.app.Activity;

import java.util.LinkedList;

/**
 * Activity管理类
 */
public class BlogActivityUtil {
    private static LinkedList<Activity> activitys = null;

    private static BlogActivityUtil instance = null;

    private BlogActivityUtil() {

    }

    public static BlogActivityUtil getInstance() {
        if (instance == null) {
            instance = new BlogActivityUtil();
            activitys = new LinkedList<Activity>();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Activities of any other type are ignored, so closeActivity never finishes them.
        if (activity instanceof BlogMyAttentionActivty
                || activity instanceof BlogAttentionMeActivity
                || activity instanceof OthersBlogActivity
                || activity instanceof SelectPictureActivity
                || activity instanceof SelectPictureBucketActivity) {
            activitys.add(activity);
        }
    }

    public void removeActivity(Activity acy) {
        if (activitys.contains(acy)) {
            activitys.remove(acy);
        }
    }

    /**
     * 遍历所有Activity并finish
     */
    public void closeActivity() {
        // poll empties the list as it goes, so activities already finishing are dropped without a
        // second finish.
        while (activitys.size() != 0) {
            Activity acy = activitys.poll();
            if (!acy.isFinishing()) {
                acy.finish();
            }
        }
    }
}
