/*
 * Maps spoken or written Chinese digits one to ten to ints by testing the pinyin from
 * ActivityUtil.hanZiPinYin for syllables, with near-sound variants for three and six.
 */
package com.calvivik.view.xunfei;

import com.calvivik.view.util.ActivityUtil;

public class XunFeiUtil {

    /**
     * 功能描述: 将文字按拼音转为阿拉伯数字
     * @param info
     * @return int 无法识别时为0
     */
    public static int textToArabicNum(String info) {
        int resultInt = 0;
        String pinyin = ActivityUtil.hanZiPinYin(info);
        // Tests run in this order and the first match wins, so "shisan" gives 3 because "san" is
        // checked before "shi"; no match returns 0.
        if(pinyin.contains("yi")) { //一
            resultInt = 1;
        } else if (pinyin.contains("er")) { //二
            resultInt = 2;
        } else if (pinyin.contains("san") || pinyin.contains("shan")) { //三
            resultInt = 3;
        } else if (pinyin.contains("si")) { //四
            resultInt = 4;
        } else if (pinyin.contains("wu")) { //五
            resultInt = 5;
        } else if (pinyin.contains("liu") || pinyin.contains("niu")) { //六 六溜
            resultInt = 6;
        } else if (pinyin.contains("qi")) { //七
            resultInt = 7;
        } else if (pinyin.contains("ba")) { //八
            resultInt = 8;
        } else if (pinyin.contains("jiu")) { //九
            resultInt = 9;
        } else if (pinyin.contains("shi")) { //十
            resultInt = 10;
        }
        return resultInt;
    }
}
