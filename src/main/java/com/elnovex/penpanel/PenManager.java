package com.elnovex.penpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.elnovex.epen.R;
import com.elnovex.util.FunctionManager;
import com.elnovex.util.PenUtilsOld;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.PenPickerView;

import java.util.HashMap;

/**
 * a class simply manages penpanel objects, allows other class uses
 * penpanel objects or get Pen object from penpanel.<br>
 */
public final class PenManager {

    public final static String ACTION_PENPANEL_CLICK = "com.elnovex.PENPANELCLICK";

    public final static String ACTION_PEN_SELECT = "com.elnovex.SWITCHPENFINISH";

    private final HashMap<String, PenPanel> boxes = new HashMap<String, PenPanel>();

    // used when no pen panel with the requested name is registered
    private final PenPanel defaultPanel;
    // used when the old pen utilities are valid
    private final PenPanelOld oldPenPanel;

    /**
     * Created on the first call and reused after that, so every caller shares the same panel map
     * and current panel.
     */
    private static PenManager instance;

    public static PenManager getInstance() {
        if (instance == null) {
            instance = new PenManager();
        }
        return instance;
    }

    /**
     * When the old pen utilities are valid, the old panel is both the default and the marker that
     * sends requestPen down the old path. Otherwise oldPenPanel stays null and unknown names fall
     * back to a NullPenPanel. defaultPanel is never null either way.
     */
    PenManager() {
        if (PenUtilsOld.isValid()) {
            defaultPanel = oldPenPanel = new PenPanelOld();
        } else {
            oldPenPanel = null;
            defaultPanel = new NullPenPanel();
        }
    }

    private static BitmapDrawable mPenIcon;

    private PenPanel current;

    /**
     * get PenPanel object by its name.
     * 
     * @param penpanelName the name of PenPanel
     * @return return the PenPanel. If can't find a PenPanel matching the name,
     *         return a default penpanel.
     * @see PenPanel
     **/
    public PenPanel getPencilbox(final String penpanelName) {
        ensureCurrentPencilbox(penpanelName);
        return current;
    }

    /**
     * Shows whichever panel is current when the click broadcast arrives, not the one that was
     * current when the receiver was registered.
     */
    public final BroadcastReceiver defPenPanelChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PENPANEL_CLICK)) {
                current.show(context, intent);
            }
        }
    };

    public final IntentFilter penPanelIntentFilter = new IntentFilter(ACTION_PENPANEL_CLICK);

    /**
     * When a pen panel is added to the panel manager, it will ask for the pen panel to
     * set callback.
     */
    private final PenPanel.Callback callback = new PenPanel.Callback() {
        /**
         * If a pen panel has changed the pen in panel, This method will be invoked,
         * then this implementation sends a pen change broadcast.
         * 
         * {@link #ACTION_PEN_SELECT}
         */
        @Override
        public void sendPenChanged(Context context, PenPanel.Pen pen) {
            PenManager.sendPenChangedBroadcast(context);
        }
    };

    /**
     * call this method to tell pen manager you want to use the pen panel.
     * 
     * @param box a pen panel, can't be null.
     */
    public void requestPen(Context context, PenPanel box, boolean visible) {
        box.onAdded(this, callback);
    }

    /**
     * call this method to tell pen manager you want to use the pen panel.
     * 
     * @param penpanelName the pen panel name
     */
    public void requestPen(Context context, String penpanelName, boolean visible) {
        // Old utilities take over the whole request. Without them, a null context makes this call
        // do nothing.
        if (oldPenPanel != null) {
            PenUtilsOld.requestPen(penpanelName, visible);
        } else if (context != null) {
            if (visible) {
                // show pen picker
                if (mPenIcon == null) {
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_sysbar_pen);
                    mPenIcon = new BitmapDrawable(context.getResources(), icon);
                }

                context.registerReceiver(defPenPanelChangedReceiver, penPanelIntentFilter);
                Log.d("TAG", "register receiver: " + defPenPanelChangedReceiver);

                // Replaces any panel already registered under the same name.
                add(penpanelName, new PenPickerView(context, penpanelName));
                current = null;
            } else {
                // Expects an earlier visible request to have registered the receiver.
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered.
                context.unregisterReceiver(defPenPanelChangedReceiver);

                if (current != null) {
                    current.hide(context);
                }
                if (mPenIcon != null) {
                    // The bitmap is recycled and the icon dropped, so the next visible request
                    // decodes a fresh one.
                    Bitmap bitmap = mPenIcon.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    mPenIcon = null;
                }
                boxes.remove(penpanelName);
                Log.d("requestPen", "set current = null");
                current = null;
            }
            Log.d("requestPen", "package:" + penpanelName + ", visible=" + visible);
            // pass the pen icon and visibility on to the function manager
            FunctionManager.getInstance(context).requestPen(context, mPenIcon, visible);

            // select the pen panel for this name as current
            ensureCurrentPencilbox(penpanelName);
        }
    }

    /**
     * The number of pen list.
     * 
     * @return the number of pen list.
     */
    public int getPenCount(String pencilboxName) {
        // Every accessor first switches current to the named panel, falling back to the default
        // one. Calls for different names therefore keep moving current.
        ensureCurrentPencilbox(pencilboxName);
        return current.getPenCount();
    }

    public PenPanel.Pen getPen(String pencilboxName, int index) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getPen(index);
    }

    /**
     * Get current pen.
     * 
     * @return current pen.
     */
    public PenPanel.Pen getCurrentPen(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getCurrentPen();
    }

    /**
     * Get index of current pen in penbox.
     * 
     * @return index of current pen in penbox.
     */
    public int getCurrentPenIndex(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getCurrentPenIndex();
    }

    public void setCurrentPen(String pencilboxName, int index) {
        ensureCurrentPencilbox(pencilboxName);
        current.setCurrentPen(index);
    }

    public void setPen(String pencilboxName, int index, PenPanel.Pen pen) {
        ensureCurrentPencilbox(pencilboxName);
        current.setPen(index, pen);
    }

    public void setDefault(String pencilboxName, int index, PenPanel.Pen pen) {
        ensureCurrentPencilbox(pencilboxName);
        current.setDefault(index, pen);
    }

    public PenPanel.Pen[] getAllPen(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getAll();
    }

    /**
     * If pen show on the pen panel has been changed, call this method to send a broadcast tell
     * anyone registered it. recommand use the context of application
     */
    public static void sendPenChangedBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_PEN_SELECT));
    }

    /**
     * if you want to wanna respond that a pen selection in pen panel is finished, and the selected
     * pen has been changed you can call this method to register a broadcast receiver, The receiver
     * receives a special broadcast from this class.
     * 
     * @param receiver an instance of {@link BroadcastReceiver}
     * @see BroadcastReceiver
     */
    public static void registerPenChangedReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_PEN_SELECT));
    }

    /**
     * unregister the broadcast receiver has been registered.
     * 
     * @param receiver the receiver to unregister
     * @see #registerPenChangedReceiver(Context, BroadcastReceiver)
     */
    public static void unregisterPenChangedReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private void add(String penpanelName, PenPanel penpanel) {
        boxes.put(penpanelName, penpanel);

        penpanel.onAdded(this, callback);
    }

    /**
     * name must not be null. A current panel whose name already matches is kept, which skips the
     * map lookup.
     */
    private void ensureCurrentPencilbox(String name) {
        if (current == null || !name.equals(current.getPenPanelName())) {
            current = boxes.get(name);
            if (current == null) {
                current = defaultPanel;
            }
        }
        // The old panel serves every name, so it is relabelled with the name that was just
        // requested.
        if (current == oldPenPanel) {
            oldPenPanel.setPenPanelName(name);
        }
    }

}
