/*
 * Builds its list view in code and fills it from the contacts provider's phone rows on each
 * refresh. A refresh runs when the view is created, when favourites are toggled, and on each
 * search text from a Searchable host. The adapter field also marks whether a view exists:
 * onCreateView sets it, onDestroyView clears it, and refresh does nothing while it is null.
 */
package com.cysadex.contacts.frontend;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts with their numbers, starred contacts first under a favourites
 * heading when favourites are shown. When the host activity is Searchable, the list is filtered
 * by its search text on name or number while favourites are hidden (the host is searching).
 */
public class ContactsListFragment extends Fragment
{
    private static final Logger log = new Logger(ContactsListFragment.class);

    private boolean showFavourites = true;
    /**
     * Kept across refreshes, but it narrows the query only while showFavourites is false, so text
     * that arrives while favourites show waits until they are hidden.
     */
    private String searchText = "";
    private ArrayAdapter<String> adapter;
    /**
     * Subscription to the host's search stream, held only between onViewCreated and onDestroyView.
     */
    private Disposable searchDisposable;

    public void setShowFavourites(boolean showFavourites)
    {
        this.showFavourites = showFavourites;
        // May be called before the view exists: refresh then returns at once and onViewCreated
        // fills the list later.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout layout = new FrameLayout(requireContext());

        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        layout.addView(list);

        TextView empty = new TextView(requireContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.contacts_none);
        layout.addView(empty);
        // The list and the empty text are stacked in the FrameLayout, and the ListView shows the
        // text only while the adapter has no rows, as when nothing matches or reading contacts is
        // refused.
        list.setEmptyView(empty);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof Searchable)
        {
            searchDisposable = ((Searchable) getActivity()).searchObservable().subscribe(text -> {
                log.d("Search contacts for ", text);
                searchText = text;
                refresh();
            });
        }
        refresh();
    }

    @Override
    public void onDestroyView()
    {
        if (searchDisposable != null)
        {
            // Stops search emissions once the view is gone; with adapter also cleared, any refresh
            // before the next onCreateView returns early.
            searchDisposable.dispose();
            searchDisposable = null;
        }
        adapter = null;
        super.onDestroyView();
    }

    private void refresh()
    {
        // Nothing to fill until the view exists; onViewCreated fills it then.
        if (adapter == null)
        {
            return;
        }

        List<String> favourites = new ArrayList<>();
        List<String> all = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;
        // The search text filters only while searching, that is while favourites are hidden.
        if (!showFavourites && !TextUtils.isEmpty(searchText))
        {
            selection = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
            // Example: search text 812 gives %812% and matches any name or number containing 812;
            // a % or _ in the search text also acts as a wildcard.
            String like = "%" + searchText + "%";
            selectionArgs = new String[] {like, like};
        }

        // Sorted by display name, and each row is one phone number, so a contact with two numbers
        // appears twice.
        try (Cursor cursor = requireContext().getContentResolver().query(
                 Phone.CONTENT_URI,
                 new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED},
                 selection,
                 selectionArgs,
                 Phone.DISPLAY_NAME))
        {
            // The provider may return a null cursor; the loop then adds nothing and
            // try-with-resources skips closing it.
            while ((cursor != null) && cursor.moveToNext())
            {
                String row = cursor.getString(0) + "  " + cursor.getString(1);
                all.add(row);
                // STARRED is 1 for a favourite contact; a favourite is also kept in the full list.
                if (cursor.getInt(2) == 1)
                {
                    favourites.add(row);
                }
            }
        }
        catch (SecurityException e)
        {
            log.w("Not allowed to read contacts: ", e);
        }

        List<String> rows = new ArrayList<>();
        // Example: five numbers, two of them starred, with favourites shown give nine rows: the
        // favourites heading, the two starred rows, the all heading, then all five. With no
        // starred rows, or while searching, there are no headings.
        if (showFavourites && !favourites.isEmpty())
        {
            rows.add(getString(R.string.contacts_favourites));
            rows.addAll(favourites);
            rows.add(getString(R.string.contacts_all));
        }
        rows.addAll(all);

        adapter.clear();
        adapter.addAll(rows);
    }
}
