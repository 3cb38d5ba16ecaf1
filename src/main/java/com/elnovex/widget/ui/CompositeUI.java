/*
 * Combines several UI objects into one, keeping them in a priority list where a lower index is
 * asked first. Touch, hover and key events go to each UI in turn and stop at the first one that
 * returns true, while lifecycle and layout calls reach every UI. When a ShapeUI or SpanTextUI
 * consumes a touch, each UI of the other kind ends its edit.
 */
package com.elnovex.widget.ui;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.widget.InkView;
import com.elnovex.widget.UI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeUI extends UI.AbstractUI {
	List<UI> mUIs = new ArrayList<UI>();

	/**
	 * Add the UI at the end, as the lowest priority
	 * 
	 * @param ui
	 */
	public void addUI(UI ui) {
		mUIs.add(ui);
	}

	/**
	 * Make ui stack on the some other UIs.
	 * 
	 * @param thisUICls
	 *            Is used to locate the position that ui stack on
	 * @param ui
	 *            the UI which will be attacken to the CompisteUI
	 */
	public void statckUI(Class<?> thisUICls, UI ui) {
		// Inserts before the first UI that is an instance of the class, giving the new UI higher
		// priority; with no match the index reaches the size and the UI is appended.
		int index = 0;
		for (; index < mUIs.size(); index++) {
			if (thisUICls.isInstance(mUIs.get(index))) {
				break;
			}
		}
		mUIs.add(index, ui);
	}

	/**
	 * Returns the first match in priority order, or null; isInstance also matches subclasses.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getUI(Class<T> ClsUI) {
		UI ui = null;
		for (Iterator<UI> it = mUIs.iterator(); it.hasNext();) {
			ui = it.next();
			if (ClsUI.isInstance(ui)) {
				return (T) ui;
			}
		}
		return null;
	}

	/**
	 * Removes only the first matching UI.
	 */
	public void removeUI(Class<?> thisUICls) {
		UI targetUI = null;
		for (UI ui : mUIs) {
			if (thisUICls.isInstance(ui)) {
				targetUI = ui;
				break;
			}
		}

		if (targetUI != null) {
			mUIs.remove(targetUI);
		}
	}

	@SuppressLint("WrongCall")
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (UI ui : mUIs) {
			ui.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@SuppressLint("WrongCall")
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		for (UI ui : mUIs) {
			ui.onLayout(changed, l, t, r, b);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		for (UI ui : mUIs) {
			if (ui.onTouch(v, event)) {
				// 事件被处理后，取消其他视图的编辑状态
				if (ui instanceof ShapeUI || ui instanceof SpanTextUI) {
					// After one of the shape and text editors handles a touch, editors of the
					// other kind leave edit mode.
					cancleEditStatu(ui);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The UI that consumed the touch is skipped; only UIs of the opposite kind are told to end
	 * editing.
	 */
	private void cancleEditStatu(UI ui) {
		if (ui instanceof ShapeUI) {
			for (UI uis : mUIs) {
				if (ui != uis) {
					if (uis instanceof SpanTextUI) {
						uis.endEdit();
					}
				}
			}
		}else if (ui instanceof SpanTextUI) {
			for (UI uis : mUIs) {
				if (ui != uis) {
					if (uis instanceof ShapeUI) {
						uis.endEdit();
					}
				}
			}
		}

	}

	public boolean onHover(View v, MotionEvent event) {
		for (UI ui : mUIs) {
			if (ui.onHover(v, event)) {
				return true;
			}
		}
		return false;
	}

	public void endEdit() {
		for (UI ui : mUIs) {
			ui.endEdit();
		}
	};

	@Override
	public void onLoad(InkView view) {
		super.onLoad(view);
		for (UI ui : mUIs) {
			ui.onLoad(view);
		}
	}

	@Override
	public void onUnload() {
		// Children unload before the base class does, the reverse of the order in onLoad.
		for (UI ui : mUIs) {
			ui.onUnload();
		}
		super.onUnload();
	}

	@Override
	public void onViewSizeChanged(int w, int h) {
		for (UI ui : mUIs) {
			ui.onViewSizeChanged(w, h);
		}
	}

	@Override
	public void onViewPortChanged(Rect oldViewport, Rect newViewport) {
		for (UI ui : mUIs) {
			ui.onViewPortChanged(oldViewport, newViewport);
		}
	}

	@Override
	public void onAttributeValueChanged(String name, Object oldValue,
			Object newValue) {
		for (UI ui : mUIs) {
			ui.onAttributeValueChanged(name, oldValue, newValue);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		for (UI ui : mUIs) {
			if (ui.onKey(v, keyCode, event)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		for (UI ui : mUIs) {
			ui.dispose();
		}
		// Once every child is disposed the list is emptied, so later calls reach no UI.
		mUIs.clear();
	}
}
