/*
 * Builds an IQ that reports this device's push registration token to the server. The constructor
 * picks a client type code from the phone checks and fetches the token from the matching provider.
 * It sends both as JSON keys type and token in a query element of the pushRegister namespace, and
 * also logs that JSON. getChildElementXML returns the stored string.
 */
package com.calvivik.view.push.xmppIQ;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.calvivik.view.push.PushManager;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.LogUtils;
import com.calvivik.view.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 告诉服务器推送注册码
 */
public class PushRegisterIQ extends IQ {
    //拼装发送的xml类型
    private String xmlString = null;

    public PushRegisterIQ(Context context) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/pushRegister\">");
        JSONObject json = new JSONObject();
        try {
            // The type has to be known before the token, because getToken chooses the provider by
            // it.
            String type = getClientType();
            json.putOpt("type", type);
            json.putOpt("token", getToken(context, type));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.showErrorLog("华为IQ", json.toString());
        buf.append(json.toString());
        buf.append("</query>");
        this.xmlString = buf.toString();
        this.toXML();
    }

    //推送类型 华为7 小米8 极光9
    private String getClientType() {
        // The Xiaomi check runs before the Huawei one, so a phone passing both gets 8; any other
        // phone gets 9 and its token comes from JPush.
        if (ActivityUtil.isXiaoMiPhone()) {
            return "8";
        }
        if (ActivityUtil.isHuaWeiPhone()) {
            return "7";
        } else {
            return "9";
        }
    }

    private String getToken(Context context, String type) {
        String token;
        if ("7".equals(type)) {
            token = PushManager.getInstance().huaWeiToken;
        } else if ("8".equals(type)) {
            token = PushManager.getInstance().xiaoMiRegist;
            // If PushManager holds no MiPush id yet, the id is read from MiPushClient instead.
            if (StringUtil.isEmpty(token)) {
                token = MiPushClient.getRegId(context);
            }
        } else {
            token = JPushInterface.getRegistrationID(context);
        }
        return token;
    }

    @Override
    public CharSequence getChildElementXML() {
        return xmlString;
    }
}
