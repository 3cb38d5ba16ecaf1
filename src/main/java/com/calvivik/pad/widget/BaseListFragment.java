/*
 * List fragment that, once its host activity is created, paints the list white and fills it from
 * the main_menuNames string array, one simple text row per entry.
 */
package com.calvivik.pad.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.calvivik.pad.R;

public class BaseListFragment  extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setBackgroundColor(Color.WHITE);
        setListAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.main_menuNames, android.R.layout.simple_list_item_1));
    }
}
