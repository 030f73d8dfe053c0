// Generated form of AGP view binding for layout fragment_list.xml.
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.EmptyStateView;
import com.lorraren.app.design.SegmentedControl;
import com.lorraren.app.design.TextFieldView;
import com.lorraren.app.design.TopBar;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Holds typed references to the views of the fragment_list layout. bind finds each one once, so
 * callers reach them as fields.
 */
public final class FragmentListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The same object as rootView, because bind passes the cast root view for both.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final EmptyStateView empty;

  @NonNull
  public final SegmentedControl filters;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView largeTitle;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextFieldView search;

  @NonNull
  public final TopBar topBar;

  private FragmentListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout root,
      @NonNull LinearLayout content,
      @NonNull EmptyStateView empty,
      @NonNull SegmentedControl filters,
      @NonNull LinearLayout header,
      @NonNull TextView largeTitle,
      @NonNull LinearLayout list,
      @NonNull SwipeRefreshLayout refresh,
      @NonNull NestedScrollView scroll,
      @NonNull TextFieldView search,
      @NonNull TopBar topBar) {
    // Only stores the views; bind, the one caller, has already checked that each is non-null.
    this.rootView = rootView;
    this.root = root;
    this.content = content;
    this.empty = empty;
    this.filters = filters;
    this.header = header;
    this.largeTitle = largeTitle;
    this.list = list;
    this.refresh = refresh;
    this.scroll = scroll;
    this.search = search;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the layout's top view, the view to hand back from onCreateView.
    return rootView;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // parent is passed only to build the root's layout params. Attaching is done by hand below, so
    // the returned view is always the layout root, not parent.
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    // Passing true with a null parent throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the first view not found.
    // When several views are missing, the lookup order decides which one is reported.
    missingId: {
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.empty;
      EmptyStateView empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.filters;
      SegmentedControl filters = rootView.findViewById(id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.large_title;
      TextView largeTitle = rootView.findViewById(id);
      if (largeTitle == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = rootView.findViewById(id);
      if (list == null) {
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

      id = R.id.search;
      TextFieldView search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.top_bar;
      TopBar topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. A layout root that is not a FrameLayout fails
      // this cast with ClassCastException.
      return new FragmentListBinding((FrameLayout) rootView, (FrameLayout) rootView, content, empty, filters, header, largeTitle, list, refresh, scroll, search, topBar);
    }
    // getResourceName gives the full "package:type/name" form, so a missing list view is reported
    // with a name ending in "id/list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
