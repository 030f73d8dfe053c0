// Generated form of AGP view binding for layout fragment_page.xml.
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.TopBar;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Typed references to the views of the fragment_page layout; created only through inflate or bind.
 */
public final class FragmentPageBinding implements ViewBinding {
  /**
   * Same object as root; bind passes the inflated view for both and getRoot returns this one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final FrameLayout bottom;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TopBar topBar;

  private FragmentPageBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout root,
      @NonNull FrameLayout bottom,
      @NonNull LinearLayout content,
      @NonNull SwipeRefreshLayout refresh,
      @NonNull NestedScrollView scroll,
      @NonNull TopBar topBar) {
    this.rootView = rootView;
    this.root = root;
    this.bottom = bottom;
    this.content = content;
    this.refresh = refresh;
    this.scroll = scroll;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and layout parameters on the layout's root
    // element are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPageBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; attaching happens below,
    // and only then is a non-null parent required.
    View root = inflater.inflate(R.layout.fragment_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPageBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so the error after a break can name the view that failed.
    int id;
    // Lookups run in a fixed order and stop at the first missing child; later children are never
    // searched.
    missingId: {
      id = R.id.bottom;
      FrameLayout bottom = rootView.findViewById(id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = rootView.findViewById(id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = rootView.findViewById(id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.top_bar;
      TopBar topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws ClassCastException.
      return new FragmentPageBinding((FrameLayout) rootView, (FrameLayout) rootView, bottom, content, refresh, scroll, topBar);
    }
    // getResourceName gives the readable name of the failing ID, e.g. the top_bar entry when that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
