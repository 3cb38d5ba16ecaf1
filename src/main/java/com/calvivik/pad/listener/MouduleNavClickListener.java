/*
 * Handles taps on the module navigation list and on a popup grid that lists the modules. Each
 * tapped row holds scope id and module id text views, and their concatenation (module id, then
 * scope id) is the tab tag passed to MainActivity.mHost. Position 0 of the navigation list opens
 * the popup instead of switching tabs. Picking an item in the popup switches the tab, dismisses
 * the popup and marks navigation row position+1 as current. Both paths refresh the navigation
 * adapter so it redraws the highlighted row.
 */
package com.calvivik.pad.listener;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.FrameActivity;
import com.calvivik.pad.MainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.adapter.ModuleNavAdapter;
import com.calvivik.pad.adapter.ModuleNavShowAllAdapter;

public class MouduleNavClickListener implements OnItemClickListener{

    private ModuleNavAdapter mn;
    private ModuleNavShowAllAdapter mnsaa;
    /**
     * Built on the first tap of row 0 and reused for every later tap.
     */
    private PopupWindow pw;
    public MouduleNavClickListener(ModuleNavAdapter mn,ModuleNavShowAllAdapter mnsaa){
        this.mnsaa = mnsaa;
        this.mn = mn;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Both ids are read before the position check, so every row, row 0 included, must contain
        // R.id.scopeId and R.id.moduleId views.
        TextView scopetext = (TextView) view.findViewById(R.id.scopeId);
        TextView moduletext = (TextView) view.findViewById(R.id.moduleId);
        String scopeid = scopetext.getText().toString();
        String moduleid = moduletext.getText().toString();
        if(position == 0){
            getPopupWindow(parent);
            int width=FrameActivity.navmenu.getWidth();
            int height=parent.getHeight();
            // The popup is placed right of the navigation menu, offset by the menu's width plus 3
            // px, and down by the list's height. For example, a 200 px menu and a 600 px list give
            // an offset of (203, 600).
            pw.showAtLocation(parent, Gravity.TOP|Gravity.LEFT, width+3, height);
        }else{
            ModuleNavAdapter.currentIndex = position;
            // The tag is the module id followed by the scope id, so module "m1" and scope "s2"
            // select tab "m1s2".
            MainActivity.mHost.setCurrentTabByTag(moduleid+scopeid);
            FrameActivity.leftAreaPanel.setOpen(true, false);
            mn.notifyDataSetChanged();
        }
    }

    private void getPopupWindow(View parent){
        // An existing popup is dismissed here and then shown again by onItemClick, so repeated
        // taps reuse one window instead of building another.
        if(null != pw){
            pw.dismiss();
        }else{
            initPopuptWindow(parent);
        }
    }

    private void initPopuptWindow(View parent){
        View menu_more = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_more, null);
        GridView more_menu_grid=(GridView) menu_more.findViewById(R.id.menuGridChange);
        more_menu_grid.setAdapter(mnsaa);
        more_menu_grid.setSelector(new ColorDrawable(0)); 
        // The popup is 380 px wide and as tall as the grid needs. The background drawable and
        // focusability let a touch outside the popup close it.
        pw = new PopupWindow(menu_more, 380, LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setFocusable(true);
        pw.setAnimationStyle(R.style.AnimationPreview); 
        more_menu_grid.setOnItemClickListener(new MouduleNavShowAllClickListener());
    }


    class MouduleNavShowAllClickListener implements OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            TextView scopetext = (TextView) view.findViewById(R.id.scopeId);
            TextView moduletext = (TextView) view.findViewById(R.id.moduleId);
            String scopeid = scopetext.getText().toString();
            String moduleid = moduletext.getText().toString();
            MainActivity.mHost.setCurrentTabByTag(moduleid+scopeid);
            FrameActivity.leftAreaPanel.setOpen(true, false);
            pw.dismiss();
            // Grid items map to navigation rows shifted by one, because navigation row 0 is the
            // entry that opens this popup. For example, grid item 2 marks row 3.
            ModuleNavAdapter.currentIndex = position+1;
            mn.notifyDataSetChanged();
            
        }
        
    }
}
