// Generated form of AGP view binding for layout fragment_login.xml.
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import com.lorraren.app.R;
import com.lorraren.app.design.PhoneFieldView;
import com.lorraren.app.design.SegmentedControl;
import com.lorraren.app.design.TextFieldView;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Typed access to the views of the fragment_login layout: bind looks each one up once, and the
 * fields keep them for the binding's life.
 */
public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the same FrameLayout as the private rootView, which getRoot returns.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextFieldView email;

  @NonNull
  public final TextView forgot;

  @NonNull
  public final SegmentedControl mode;

  @NonNull
  public final TextFieldView password;

  @NonNull
  public final PhoneFieldView phone;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton submit;

  private FragmentLoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout root,
      @NonNull LinearLayout content,
      @NonNull TextFieldView email,
      @NonNull TextView forgot,
      @NonNull SegmentedControl mode,
      @NonNull TextFieldView password,
      @NonNull PhoneFieldView phone,
      @NonNull NestedScrollView scroll,
      @NonNull MaterialButton submit) {
    // Plain assignment. The private constructor is reached only from bind, after every view was
    // found.
    this.rootView = rootView;
    this.root = root;
    this.content = content;
    this.email = email;
    this.forgot = forgot;
    this.mode = mode;
    this.password = password;
    this.phone = phone;
    this.scroll = scroll;
    this.submit = submit;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A shortcut with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The false keeps the inflater from attaching. parent still shapes the root's layout params,
    // and the optional addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or addView throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup, the break jumps past the return with id still holding the id just
    // searched for.
    missingId: {
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.email;
      TextFieldView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.forgot;
      TextView forgot = rootView.findViewById(id);
      if (forgot == null) {
        break missingId;
      }

      id = R.id.mode;
      SegmentedControl mode = rootView.findViewById(id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.password;
      TextFieldView password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.phone;
      PhoneFieldView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = rootView.findViewById(id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = rootView.findViewById(id);
      if (submit == null) {
        break missingId;
      }

      // All eight views exist here. The cast throws ClassCastException if fragment_login's top
      // view is not a FrameLayout.
      return new FragmentLoginBinding((FrameLayout) rootView, (FrameLayout) rootView, content, email, forgot, mode, password, phone, scroll, submit);
    }
    // Turns the failing id into its resource name for the exception message, for example one
    // ending in "id/submit" when the submit button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
