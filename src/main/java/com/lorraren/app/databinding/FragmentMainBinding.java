// Generated form of AGP view binding for layout fragment_main.xml.
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.TabBarView;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Typed references to the views of the fragment_main layout; instances come only from inflate or
 * bind, since the constructor is private.
 */
public final class FragmentMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as root, because bind passes the inflated view for
   * both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final FrameLayout tabAccount;

  @NonNull
  public final FrameLayout tabAlerts;

  @NonNull
  public final TabBarView tabBar;

  @NonNull
  public final FrameLayout tabMissions;

  @NonNull
  public final FrameLayout tabQueue;

  private FragmentMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout root,
      @NonNull FrameLayout tabAccount,
      @NonNull FrameLayout tabAlerts,
      @NonNull TabBarView tabBar,
      @NonNull FrameLayout tabMissions,
      @NonNull FrameLayout tabQueue) {
    this.rootView = rootView;
    this.root = root;
    this.tabAccount = tabAccount;
    this.tabAlerts = tabAlerts;
    this.tabBar = tabBar;
    this.tabMissions = tabMissions;
    this.tabQueue = tabQueue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so layout parameters on the layout's root element are not applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches by hand afterwards, so the result is always
    // the layout root itself; parent only supplies layout parameters. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // After a break, id still holds the ID that was just looked up, which names the missing view.
    int id;
    // Each required child is looked up in turn; the first one not found leaves the block early and
    // the rest are not checked.
    missingId: {
      id = R.id.tab_account;
      FrameLayout tabAccount = rootView.findViewById(id);
      if (tabAccount == null) {
        break missingId;
      }

      id = R.id.tab_alerts;
      FrameLayout tabAlerts = rootView.findViewById(id);
      if (tabAlerts == null) {
        break missingId;
      }

      id = R.id.tab_bar;
      TabBarView tabBar = rootView.findViewById(id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tab_missions;
      FrameLayout tabMissions = rootView.findViewById(id);
      if (tabMissions == null) {
        break missingId;
      }

      id = R.id.tab_queue;
      FrameLayout tabQueue = rootView.findViewById(id);
      if (tabQueue == null) {
        break missingId;
      }

      // The root itself must be a FrameLayout, or the cast throws ClassCastException.
      return new FragmentMainBinding((FrameLayout) rootView, (FrameLayout) rootView, tabAccount, tabAlerts, tabBar, tabMissions, tabQueue);
    }
    // Turns the numeric ID into its full resource name for the message, so a layout lacking
    // tab_queue reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
