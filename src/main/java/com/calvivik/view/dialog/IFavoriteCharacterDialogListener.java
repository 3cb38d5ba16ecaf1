/*
 * Callback that reports a chosen list entry by its id and position.
 */
package com.calvivik.view.dialog;

public interface IFavoriteCharacterDialogListener {

    void onListItemSelected(String id, int position);
}
