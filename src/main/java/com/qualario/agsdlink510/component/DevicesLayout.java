/*
 * A vertical list view that shows Bluetooth scan results, the connected device, an operation menu,
 * GPS search rows and response rows, each inflated from a layout and added as a child. Three maps
 * track the rows: views holds single-instance rows under the VIEW_KEY constants, devices holds
 * scanned rows by Bluetooth address, and gpsDevices holds GPS rows by MAC, so later calls can
 * find, restyle or remove them. A typical flow runs startSearch, then addDevice for each result; a
 * click on a device row goes to the listener, and connectedDevice then drops the other rows and
 * shows the menu. Choosing an option removes the other options and notifies the listener; GPS and
 * response rows follow, with a back row that rebuilds the menu. Most changes are posted to the
 * main looper, but startSearch, stopSearch, connectingDevice and addDevice touch views directly
 * and so must run on the main thread.
 */
package com.qualario.agsdlink510.component;

import android.animation.LayoutTransition;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.agsdlink510.R;
import com.qualario.agsdlink510.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DevicesLayout extends LinearLayoutCompat {

  /**
   * Keys into views for single-instance rows; each adder returns early when its key is present, so
   * each key maps to at most one child.
   */
  private static final String VIEW_KEY_OPTION_QUERY_GPS = "view_key_option_query_gps";
  private static final String VIEW_KEY_OPTION_LINK_GPS = "view_key_option_link_gps";
  private static final String VIEW_KEY_OPTION_UNLINK_GPS = "view_key_option_unlink_gps";
  private static final String VIEW_KEY_SELECT_OPERATION = "view_key_select_operation";
  private static final String VIEW_KEY_BACK_MENU = "view_key_back_menu";
  private static final String VIEW_KEY_RESPONSE = "view_key_response";
  private static final String VIEW_KEY_SEARCHING = "view_key_searching";
  private static final String VIEW_KEY_SEARCHING_GPS = "view_key_searching_gps";


  /**
   * One value per menu row, passed to listener.onOperationSelected when that row is tapped.
   */
  public enum Operation {QueryGPS, LinkGPS, UnlinkGPS};

  /**
   * Key to row for messages, menu options, the back row and the latest response.
   */
  private HashMap<String, View> views = new HashMap<>();
  /**
   * Address to row; the connect callbacks look rows up here, and addDevice uses it to skip
   * duplicates.
   */
  private HashMap<String, View> devices = new HashMap<>();
  /**
   * MAC to GPS row; stopSearchGPS picks its message from this map's size.
   */
  private HashMap<String, View> gpsDevices = new HashMap<>();
  /**
   * Keys that hideMenu removes before rebuilding the menu; VIEW_KEY_SEARCHING is absent, so the
   * device-search message stays.
   */
  private String[] menuOptions = new String[]{
          VIEW_KEY_OPTION_QUERY_GPS,
          VIEW_KEY_OPTION_LINK_GPS,
          VIEW_KEY_OPTION_UNLINK_GPS,
          VIEW_KEY_SELECT_OPERATION,
          VIEW_KEY_BACK_MENU,
          VIEW_KEY_RESPONSE,
          VIEW_KEY_SEARCHING_GPS
  };

  private DevicesLayoutListener listener = null;

  public DevicesLayout(Context context) {
    super(context);
    init();
  }

  public DevicesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DevicesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public DevicesLayoutListener getListener() {
    return listener;
  }

  public void setListener(DevicesLayoutListener listener) {
    this.listener = listener;
  }

  private void init() {
    setOrientation(LinearLayoutCompat.VERTICAL);
    // Animates each row as it is added or removed.
    setLayoutTransition(new LayoutTransition());
  }

  public void startSearch() {
    // Drops only the previous response row; iterator.remove keeps the map in step without a
    // ConcurrentModificationException.
    for (Iterator<String> iterator = views.keySet().iterator(); iterator.hasNext(); ) {
      String key = iterator.next();
      if (key.compareTo(VIEW_KEY_RESPONSE) == 0 && views.get(key) != null) {
        View view = views.get(key);
        removeView(view);
        iterator.remove();
      }
    }
    // Index 0 puts the message on top, and addDevice inserts under it at index 1; a repeated call
    // adds nothing, as addMessage skips existing keys.
    addMessage(VIEW_KEY_SEARCHING, getContext().getString(R.string.searching_devices), 0);
  }

  public void stopSearch() {
    // Goes through the key overload, which drops both the map entry and the child.
    removeView(VIEW_KEY_SEARCHING);
  }

  public void connectingDevice(BluetoothDevice bluetoothDevice) {
    // Null or unknown devices are ignored; the status text changes at once, not posted.
    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null && devices.containsKey(bluetoothDevice.getAddress())) {
      final View viewDevice = devices.get(bluetoothDevice.getAddress());
      if (viewDevice != null) {
        ((TextView) viewDevice.findViewById(R.id.status)).setText(R.string.connecting);
      }
    }
  }

  public void connectingDeviceError(BluetoothDevice bluetoothDevice, final Runnable runnable) {
    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null && devices.containsKey(bluetoothDevice.getAddress())) {
      final View viewDevice = devices.get(bluetoothDevice.getAddress());
      if (viewDevice != null) {
        // Posted so a background caller can report the failure; the runnable runs only after the
        // status text is set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            ((TextView) viewDevice.findViewById(R.id.status)).setText(R.string.no_connected);
            if (runnable != null) {
              runnable.run();
            }
          }
        });
      }
    }
  }

  public void connectedDevice(BluetoothDevice bluetoothDevice, final Runnable runnable) {
    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null && devices.containsKey(bluetoothDevice.getAddress())) {
      final View viewDevice = devices.get(bluetoothDevice.getAddress());
      if (viewDevice != null) {
        final ArrayList<View> alRemove = new ArrayList<>();
        // Snapshot of every other child taken at call time; rows added before the post runs are
        // not removed.
        for (int i = 0; i < getChildCount(); i++) {
          if (getChildAt(i) != viewDevice) {
            alRemove.add(getChildAt(i));
          }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            for (View v : alRemove) {
              removeView(v);
            }
            // The connected row gets the primary color, with white text and a faded status line.
            viewDevice.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((TextView) viewDevice.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
            ((TextView) viewDevice.findViewById(android.R.id.text2)).setTextColor(Color.WHITE);
            ((TextView) viewDevice.findViewById(R.id.status)).setTextColor(Color.WHITE);
            viewDevice.findViewById(R.id.status).setAlpha(0.6f);
            ((TextView) viewDevice.findViewById(R.id.status)).setText(R.string.connected);

            if (runnable != null) {
              runnable.run();
            }

            // Waits 1000 ms, then rebuilds the menu under the device row.
            showMenu(true);
          }
        });
      }
    }
  }

  /**
   * Only views and devices are cleared; gpsDevices keeps its entries until hideMenu runs.
   */
  public synchronized void disconnectedDevice(final Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // The maps are cleared together with the child views, so rows added before this runs
        // are removed along with their keys.
        removeAllViews();
        views.clear();
        devices.clear();
        if (runnable != null) {
          runnable.run();
        }
      }
    });
  }

  /**
   * The maps are cleared right away on the calling thread, even when the name or address is null
   * and nothing is posted.
   */
  public synchronized void connectionLostDevice(final BluetoothDevice bluetoothDevice, final Runnable runnable) {
    if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          removeAllViews();
          // backMenu false adds no back row; addResponse posts again, so the response key is
          // stored after the clear and the next startSearch removes this row.
          addResponse(getContext().getString(R.string.lost_connection), bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress(), R.drawable.ic_info_36dp, false);
          if (runnable != null) {
            runnable.run();
          }
        }
      });
    }
    views.clear();
    devices.clear();
  }

  public void startSearchGPS() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // -1 appends the message below the menu rows.
        addMessage(VIEW_KEY_SEARCHING_GPS, getContext().getString(R.string.searching_gps), -1);
      }
    });
  }

  public void stopSearchGPS() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (views.containsKey(VIEW_KEY_SEARCHING_GPS)) {
          View view = views.get(VIEW_KEY_SEARCHING_GPS);
          if (view != null) {
            // Main-looper posts run in order, so rows from earlier addGPSDevice calls are already
            // counted.
            if (gpsDevices.size() > 0) {
              ((TextView) view.findViewById(R.id.message_text)).setText(R.string.select_gps);
            } else {
              ((TextView) view.findViewById(R.id.message_text)).setText(R.string.gps_not_found);
            }
          }
        }
        // Appends a row that rebuilds the menu, unless one is already present.
        addBackMenu();
      }
    });
  }

  public void addDevice(final BluetoothDevice bluetoothDevice) {
    // A device seen again by address is ignored, so repeated scan results keep the first row.
    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null && !devices.containsKey(bluetoothDevice.getAddress())) {
      final ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_device, this, false);
      ((TextView) newView.findViewById(android.R.id.text2)).setText(bluetoothDevice.getAddress());
      if (bluetoothDevice.getName() != null) {
        ((TextView) newView.findViewById(android.R.id.text1)).setText(bluetoothDevice.getName());

        // Only names containing "AGS" get a click handler; "LINK" names only get another icon, and
        // all other rows keep the default icon and do nothing on tap.
        if (bluetoothDevice.getName().indexOf("AGS") > -1) {
          ((ImageView) newView.findViewById(R.id.image1)).setImageResource(R.drawable.ic_termotel_green_36dp);

          final DevicesLayout layout = this;
          newView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              LogHelper.instance().d(layout, "click " + bluetoothDevice.getName());

              // Locks the same monitor as the synchronized methods; every device row is deselected
              // first, so at most one stays selected.
              synchronized (layout) {
                for (View deviceView : devices.values()) {
                  deviceView.setSelected(false);
                }
                newView.setSelected(true);
                if (listener != null) {
                  listener.onDeviceSelected(bluetoothDevice);
                }
              }
            }
          });
        } else if (bluetoothDevice.getName().indexOf("LINK") > -1) {
          ((ImageView) newView.findViewById(R.id.image1)).setImageResource(R.drawable.ic_tomtom_red_36dp);
        }
      } else {
        ((TextView) newView.findViewById(android.R.id.text1)).setText(R.string.unknown);
      }
      // Index 1 places each new device under the first child, usually the searching message, so
      // the newest device appears at the top; an empty list (after a disconnect) takes it at 0.
      addView(newView, Math.min(1, getChildCount()));
      // Stored after addView so a later callback finds the row already on screen.
      devices.put(bluetoothDevice.getAddress(), newView);
    }
  }

  public void addGPSDevice(final String alias, final String mac) {
    // Duplicates are checked against MACs that are already added, here and again in the post, as a
    // second call before the first post runs passes this check too.
    if (alias != null && mac != null && alias.length() > 0 && mac.length() > 0 && !gpsDevices.containsKey(mac)) {
      // The row is inflated on the calling thread, but filled in and attached only in the post.
      final ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_device, this, false);
      final DevicesLayout layout = this;
      newView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          LogHelper.instance().d(layout, "click " + alias);
          if (listener != null) {
            listener.onGPSSelected(alias, mac);
          }
        }
      });

      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (gpsDevices.containsKey(mac)) {
            return;
          }
          ((TextView) newView.findViewById(android.R.id.text2)).setText(mac);
          ((TextView) newView.findViewById(android.R.id.text1)).setText(alias);
          ((ImageView) newView.findViewById(R.id.image1)).setImageResource(R.drawable.ic_tomtom_red_36dp);
          addView(newView);
          // Stored in the same post as addView, so the check above sees every row added by earlier
          // posts.
          gpsDevices.put(mac, newView);
        }
      });
    }
  }

  public void addResponseOk(final String text, final String subtext) {
    // The three shortcuts differ only in icon, and each asks for a back row.
    addResponse(text, subtext, R.drawable.ic_check_circle_black_36dp, true);
  }

  public void addResponseError(final String text, final String subtext) {
    addResponse(text, subtext, R.drawable.ic_error_black_36dp, true);
  }

  public void addResponseInfo(final String text, final String subtext) {
    addResponse(text, subtext, R.drawable.ic_info_36dp, true);
  }


  /**
   * With backMenu, the row is inserted at the back row's index, so the back row moves down and
   * stays last; if there is no back row, the response is appended and a back row added after it.
   * The put replaces the previous response key, so older response rows stay on screen but are no
   * longer tracked.
   */
  public void addResponse(final String text, final String subtext, final int resResp, final boolean backMenu) {
    final ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_resp, this, false);
    ((TextView) newView.findViewById(R.id.text1)).setText(text);
    ((TextView) newView.findViewById(R.id.text2)).setText(subtext);
    ((ImageView) newView.findViewById(R.id.image1)).setImageResource(resResp);

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (backMenu) {
          if (views.containsKey(VIEW_KEY_BACK_MENU) && views.get(VIEW_KEY_BACK_MENU) != null) {
            View viewBack = views.get(VIEW_KEY_BACK_MENU);
            int index = indexOfChild(viewBack);
            addView(newView, index);
          } else {
            addView(newView);
            addBackMenu();
          }
        } else {
          addView(newView);
        }
        views.put(VIEW_KEY_RESPONSE, newView);
      }
    });
  }

  /**
   * An existing key is skipped, so its text is not updated; index -1 appends, any other index
   * inserts there.
   */
  private void addMessage(String  key, String msg, int index) {
    LogHelper.instance().d(this, "addMessage " + key + " " + msg + " " + index);
    if (!views.containsKey(key)){
      ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_msg, this, false);
      ((TextView) newView.findViewById(R.id.message_text)).setText(msg);
      if (index == -1) {
        addView(newView);
      }else{
        addView(newView, index);
      }
      views.put(key, newView);
    }
  }

  /**
   * The key is removed before the child; a null entry just drops the key. The String argument
   * selects this overload, not ViewGroup.removeView(View).
   */
  private synchronized void removeView(String key) {
    LogHelper.instance().d(this, "removeView " + key);
    if (views.containsKey(key)) {
      View view = views.get(key);
      views.remove(key);
      if (view != null) {
        removeView(view);
      }
    }
  }

  private void showMenu(final boolean delay) {
    // 1000 ms after a connect, 100 ms from the back row.
    int time = delay ? 1000: 100;
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        // Clears the old menu first, because addMenuOption skips keys already present and would
        // add nothing again.
        hideMenu();
        // Index 1 places the prompt right under the first child, the connected device row after
        // connectedDevice.
        addMessage(VIEW_KEY_SELECT_OPERATION, getContext().getString(R.string.select_operation), 1);
        addMenuOption(VIEW_KEY_OPTION_QUERY_GPS, Operation.QueryGPS, R.string.option_query_gps, R.drawable.ic_gps_not_fixed_black_36dp);
        addMenuOption(VIEW_KEY_OPTION_LINK_GPS, Operation.LinkGPS, R.string.option_link_gps, R.drawable.ic_gps_fixed_black_36dp);
        addMenuOption(VIEW_KEY_OPTION_UNLINK_GPS, Operation.UnlinkGPS, R.string.option_unlink_gps, R.drawable.ic_gps_off_black_36dp);

      }
    }, time);
  }

  private void hideMenu() {
    for (String key : menuOptions) {
      if (views.containsKey(key)) {
        removeView(key);
        views.remove(key);
      }
    }
    // GPS rows are not in views, so they are removed here by value.
    for (View view : gpsDevices.values()) {
      removeView(view);
    }
    gpsDevices.clear();
  }

  private void addMenuOption(final String tag, final Operation operation, int idText, final int res) {
    if (!views.containsKey(tag)) {
      final ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_oper, this, false);
      newView.setTag(tag);
      ((TextView) newView.findViewById(R.id.text1)).setText(getResources().getText(idText));
      ((ImageView) newView.findViewById(R.id.image1)).setImageResource(res);
      newView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
              if (listener != null) {
                  // Only when a listener is set; the chosen row stops taking taps, and the prompt
                  // and other options are removed before the listener hears of it.
                  view.setClickable(false);
                  removeOtherOperations(tag);
                  listener.onOperationSelected(operation);
              }
          }
      });

      views.put(tag, newView);
      addView(newView);
    }
  }

  private void addBackMenu() {
    if (!views.containsKey(VIEW_KEY_BACK_MENU)) {
      final ViewGroup newView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.deviceslayout_item_oper, this, false);
      newView.setTag(VIEW_KEY_BACK_MENU);
      ((TextView) newView.findViewById(R.id.text1)).setText(getResources().getText(R.string.back_menu));
      ((ImageView) newView.findViewById(R.id.image1)).setImageResource(R.drawable.ic_arrow_left_bold_black_36dp);
      newView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // Rebuilds after 100 ms; hideMenu removes this back row too.
          showMenu(false);
        }
      });

      views.put(VIEW_KEY_BACK_MENU, newView);
      addView(newView);
    }
  }

  /**
   * Keeps the chosen option; the back row and response rows are left untouched.
   */
  private void removeOtherOperations(String operationKey) {
    String[] parts = {
            VIEW_KEY_SELECT_OPERATION,
            VIEW_KEY_OPTION_QUERY_GPS,
            VIEW_KEY_OPTION_LINK_GPS,
            VIEW_KEY_OPTION_UNLINK_GPS
    };

    for (String key : parts) {
      if (key.compareTo(operationKey) != 0 && views.containsKey(key)) {
        removeView(key);
        views.remove(key);
      }
    }

  }

}
