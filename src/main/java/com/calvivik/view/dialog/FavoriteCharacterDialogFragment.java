/*
 * Builds a list dialog from caller-supplied entries and reports the tapped entry back to the
 * fragment that opened it. show() is the entry point. It stores the title and entries in fields
 * and also in the fragment's arguments, because a recreated fragment starts with empty fields and
 * onCreateDialog reads them back from the arguments. Each row is drawn from its entry's map. The
 * click listener looks up the same list by position before calling the target.
 */
package com.calvivik.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Menu dialog of a long press: a title and a list of entries, each with a "text", an "image"
 * (drawable id) and an "index". The picked entry's text and index go to the target fragment,
 * which is an IFavoriteCharacterDialogListener.
 */
public class FavoriteCharacterDialogFragment extends DialogFragment {

	private static final String TAG = "FavoriteCharacterDialogFragment";
	private String title;
	private ArrayList<Hashtable<String, Object>> items;

	public static void show(Fragment target, String title, ArrayList<Hashtable<String, Object>> items) {
		FavoriteCharacterDialogFragment dialog = new FavoriteCharacterDialogFragment();
		dialog.title = title;
		dialog.items = items;
		Bundle args = new Bundle();
		args.putString("title", title);
		// Only the arguments survive recreation of the fragment, so every value stored in the
		// entries must be serializable.
		args.putSerializable("items", items);
		dialog.setArguments(args);
		// Request code 0 is not read anywhere. The receiver is looked up again through
		// getTargetFragment when an item is clicked.
		dialog.setTargetFragment(target, 0);
		dialog.show(target.getFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		Bundle args = getArguments();
		// Arguments override the fields, so a missing "title" key yields a null title.
		if (args != null) {
			title = args.getString("title");
			items = (ArrayList<Hashtable<String, Object>>) args.getSerializable("items");
		}
		// An empty list stands in for missing entries, so neither the adapter nor the click
		// handler sees null.
		if (items == null) {
			items = new ArrayList<Hashtable<String, Object>>();
		}
		ArrayAdapter<Hashtable<String, Object>> adapter = new ArrayAdapter<Hashtable<String, Object>>(context,
				android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 has a TextView as its root, which makes the cast hold. The
				// superclass sets the row text to the map's toString(), which the next lines
				// replace.
				TextView view = (TextView) super.getView(position, convertView, parent);
				Hashtable<String, Object> item = getItem(position);
				// A row without "text" shows the word "null".
				view.setText(String.valueOf(item.get("text")));
				Object image = item.get("image");
				// A missing or non-Integer "image" gives 0, which means no left drawable.
				view.setCompoundDrawablesWithIntrinsicBounds(image instanceof Integer ? (Integer) image : 0, 0, 0, 0);
				// 8 dp in pixels; for example, density 2 gives 16 px.
				view.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
				return view;
			}
		};
		return new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position in items, the list the adapter was built on.
				Hashtable<String, Object> item = items.get(which);
				Object index = item.get("index");
				// With a null or non-listener target, the tap is dropped. When "index" is missing
				// or not an Integer, the position is sent instead; for example, the third row
				// sends 2.
				if (getTargetFragment() instanceof IFavoriteCharacterDialogListener) {
					((IFavoriteCharacterDialogListener) getTargetFragment()).onListItemSelected(
							String.valueOf(item.get("text")), index instanceof Integer ? (Integer) index : which);
				}
			}
		}).create();
	}
}
