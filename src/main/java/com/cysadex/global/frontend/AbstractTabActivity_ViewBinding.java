/*
 * Wires the activity's three view fields and its two search click handlers to views found by id,
 * and undoes that in unbind. The one-argument constructor searches the whole window from its decor
 * view, while the two-argument one searches any given root.
 */
package com.cysadex.global.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.main.ui.BrandedBottomNavigation;

public class AbstractTabActivity_ViewBinding implements Unbinder {
  private AbstractTabActivity target;

  private View mainMenuSearchView;

  private View searchBackView;

  public AbstractTabActivity_ViewBinding(AbstractTabActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AbstractTabActivity_ViewBinding(final AbstractTabActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, so the layout must
    // contain all of these views.
    target.bottomNavigation = Utils.findRequiredViewAsType(source, R.id.add_call_bottom_navigation, "field 'bottomNavigation'", BrandedBottomNavigation.class);
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_toolbar, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search_edit_text, "field 'contactsSearchEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.main_menu_search, "method 'onSearchPressed'");
    mainMenuSearchView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before forwarding them to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
    searchBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchBackPressed();
      }
    });
  }

  @Override
  public void unbind() {
    AbstractTabActivity target = this.target;
    // A second unbind throws; the fields and listeners are cleared so the views stop referring to
    // the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomNavigation = null;
    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    mainMenuSearchView.setOnClickListener(null);
    mainMenuSearchView = null;
    searchBackView.setOnClickListener(null);
    searchBackView = null;
  }
}
