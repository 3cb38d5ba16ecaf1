/*
 * Full-screen popup with three buttons that shows itself at the bottom of the given parent view as
 * soon as it is constructed. The whole content fades in while the button panel slides up from the
 * bottom. The third button only closes the window. The first two buttons and their container views
 * are exposed through getters, so the caller attaches its own actions.
 */
package com.calvivik.view.blog.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calvivik.pad.R;

public class MyPopupWindow extends PopupWindow {

    private Button button1;
    private Button button2;
    private Button button3;
    private final View ll_button1;
    private final View ll_button2;

    public MyPopupWindow(Context mContext, View parent) {
        super(mContext);
        View view = View
                .inflate(mContext, R.layout.blog_my_popup_layout, null);
        view.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.fade_ins));
        LinearLayout ll_popup = (LinearLayout) view
                .findViewById(R.id.blog_my_popupwindows_ll_popup);
        ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.push_bottom_in_2));

        button1 = (Button) view.findViewById(R.id.blog_my_popupwindows_btn1);
        button2 = (Button) view.findViewById(R.id.blog_my_popupwindows_btn2);
        button3 = (Button) view.findViewById(R.id.blog_my_popupwindows_btn3);

        ll_button1 = view.findViewById(R.id.ll_button1);
        ll_button2 = view.findViewById(R.id.ll_button2);

        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setContentView(view);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        // Because the window is shown from the constructor, it is already visible when the caller
        // gets the object back, and listeners on button1 and button2 are attached while it is on
        // screen.
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        this.update();

        // button3 is the only button given a listener here; the others do nothing until the caller
        // sets one.
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyPopupWindow.this.dismiss();
            }
        });
    }

    public Button getButton1() {
        return button1;
    }

    public Button getButton2() {
        return button2;
    }

    public View getLl_button1() {
        return ll_button1;
    }

    public View getLl_button2() {
        return ll_button2;
    }

}
