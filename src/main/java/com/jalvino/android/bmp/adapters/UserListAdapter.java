/*
 * Builds the list of contacts to share a list with, read from three cursors in a fixed order:
 * users already in the list, recent users (at most 5 kept), then all others. Rows are keyed by
 * email in insertion order, so each email appears once. Toggling a row adds or removes its email
 * in the caller's _checkeds list. Once the shared count plus the checked count reaches 21,
 * unchecked toggles are disabled; visible rows are updated at once, and other rows pick up the
 * change when bound.
 */
package com.jalvino.android.bmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvino.android.bmp.database.MCUsers;
import com.jalvino.android.bmp.holders.User;
import com.jalvino.android.bmp.holders.UserHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.utils.IndexedHashMap;
import com.jalvino.android.bmp.widgets.ImageToggleButton;
import com.jalvino.bmap.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter implements ImageToggleButton.OnCheckedChangeListener {

    /**
     * Each type value also indexes the colour array: in-list and recent rows are highlighted, and
     * other rows are transparent.
     */
    private static int USER_IN_LIST = 0;
    private static int USER_RECENT = 1;
    private static int USER_OTHER = 2;

    private static final int[] color =  {R.color.shared_list_top_items_color, R.color.shared_list_top_items_color, android.R.color.transparent};

    private Context _context;
    private IndexedHashMap<String, User> _data;
    private long _listId;
    private ArrayList<String> _checkeds;
    /**
     * A weak reference keeps the adapter from holding the ListView alive; updateItemsEnabled
     * dereferences it when the limit flips.
     */
    private WeakReference<ListView> _listView;
    private boolean _itemNeedEnabled = true;
    private int _sharedCount = 0;

    public UserListAdapter(Context context, ListView listView, long listId, ArrayList<String> checkeds) {
        this._context = context;
        _listView = new WeakReference<ListView>(listView);
        this._checkeds = checkeds;
        // The constructor loads data with an empty filter, after _checkeds is set, because
        // changeData reads its size.
        changeData(listId, "");
    }

//=====================================================================================================================

    public int getCount() {
        return _data != null ? _data.size() : 0;
    }

//=====================================================================================================================

    public Object getItem(int position) {
        return _data != null ? _data.get(position) : null;
    }

//=====================================================================================================================

    public long getItemId(int position) {
        return position;
    }

//=====================================================================================================================

    public View getView(int position, View convertView, ViewGroup parent) {
        View lView = convertView;
        if(lView == null) {
            lView = newView(parent);
        }
        bindView(lView, (User) getItem(position));
        return lView;
    }

//=====================================================================================================================

    private void bindView(View view, User user) {
        UserHolder holder = (UserHolder) view.getTag();
        if (holder != null) {
            // The avatar is decoded from its URI on every bind; if that fails, a placeholder icon
            // is chosen by user type.
            Bitmap avatar = getContactBitmapFromURI(Uri.parse(user.avatar));
            if(avatar == null) {
                int resId = user.type != USER_OTHER ? R.drawable.ic_contact_picture_in_list : R.drawable.ic_contact_picture;
                holder.avatar.setImageResource(resId);
            }else {
                 holder.avatar.setImageBitmap(avatar);
            }
            boolean inList = (user.listId == _listId);
            int index = _checkeds.indexOf(user.email);
            boolean item_enabled = false;
            boolean checked_enabled = false;
            // Other users are checked only if their email is in _checkeds; a toggle stays enabled
            // while checked (so it can be unchecked) or while below the limit.
            if(user.type == USER_OTHER) {
                checked_enabled = index > -1;
                item_enabled = checked_enabled || _itemNeedEnabled;
            }else {
                // Users already in the list show as checked and disabled. Recent users follow the
                // same rule as other users, e.g. at the limit an unchecked recent user is
                // disabled.
                checked_enabled = inList || (index > -1);
                item_enabled = !inList && (index > -1 || _itemNeedEnabled);
            }
            // The email tag is how onCheckedChanged knows which user was toggled.
            holder.isShared.setTag(user.email);
            holder.isShared.setChecked(checked_enabled, false);
            holder.isShared.setEnabled(item_enabled);
            holder.isShared.setOnCheckedChangeListener(this);
            holder.userInList = inList;
            holder.name.setText(user.name);
            holder.email.setText(user.email);
            view.setBackgroundColor(_context.getResources().getColor(color[user.type]));
        }
    }

//=====================================================================================================================

    public View newView(ViewGroup parent) {
        View view = LayoutInflater.from(_context).inflate(R.layout.user_list_item, parent, false);
        UserHolder holder = new UserHolder();
        holder.avatar = (ImageView)view.findViewById(R.id.user_avatar);
        holder.name = (TextView) view.findViewById(R.id.user_name);
        holder.email = (TextView) view.findViewById(R.id.user_email);
        holder.isShared = (ImageToggleButton) view.findViewById(R.id.user_is_shared);
        view.setTag(holder);
        return view;
    }

//=====================================================================================================================

    public void changeData(long listId, String filter) {
        MCUsers table = AppManager.instance.getMCUsers();
        _listId = listId;
        _sharedCount = table.getSharedCount(_listId);
        // Example: 15 shared and 5 checked give 20, which is under 21, so toggles stay enabled;
        // one more check reaches 21 and disables the unchecked ones.
        _itemNeedEnabled = (_sharedCount + _checkeds.size() < 21);
        _data = new IndexedHashMap<String, User>();
        // The order of these calls decides which type wins for a duplicate email: an in-list user
        // is never shown again as recent or other.
        setData(table.getUsersInListCursor(filter, _listId), USER_IN_LIST);
        setData(table.getRecentUsersCursor(filter), USER_RECENT);
        setData(table.getOtherUserCursor(filter), USER_OTHER);
        notifyDataSetChanged();
    }

//=====================================================================================================================

    private void setData(Cursor cursor, int type) {
        int count = 0;
        while(cursor.moveToNext()) {
            User user = new User();
            user.id = cursor.getLong(cursor.getColumnIndex("_id"));
            user.name = cursor.getString(cursor.getColumnIndex("name"));
            user.listId = cursor.getLong(cursor.getColumnIndex("list_id"));
            user.email = cursor.getString(cursor.getColumnIndex("email"));
            user.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            user.type = type;
            // Only emails not already added count toward the limit of 5 recent users; skipped
            // duplicates do not use up a slot.
            if(!_data.containsKey(user.email) && !(type == USER_RECENT && count >= 5)) {
                _data.put(user.email, user);
                count++;
            }
        }
        // Each cursor is closed here once it has been fully read.
        cursor.close();
    }

//=====================================================================================================================

    public Bitmap getContactBitmapFromURI(Uri uri) {
        Bitmap result = null;
        if(uri != null) {
            try (InputStream stream = _context.getContentResolver().openInputStream(uri)) {
                result = BitmapFactory.decodeStream(stream);
            } catch (IOException e) { }
        }
        return result;
    }

//=====================================================================================================================

    @Override
    public void onCheckedChanged(ImageToggleButton view, boolean isChecked) {
        String email = String.valueOf(view.getTag());
        int i = _checkeds.indexOf(email);
        // The checks against the index keep _checkeds free of duplicate emails and skip removing
        // an email that is not there.
        if(isChecked && (i < 0)) {
            _checkeds.add(email);
        }else if(!isChecked && (i > -1)) {
            _checkeds.remove(i);
        }
        // Visible rows are refreshed only when the limit state actually flips, not on every toggle
        // below or above it.
        if(_sharedCount + _checkeds.size() >= 21) {
            _itemNeedEnabled = false;
            updateItemsEnabled();
        }else if(!_itemNeedEnabled &&  _sharedCount + _checkeds.size() < 21) {
            _itemNeedEnabled = true;
            updateItemsEnabled();
        }
    }

//=====================================================================================================================

    private void updateItemsEnabled() {
        ListView listView = _listView.get();
        // Only the rows currently on screen are updated; off-screen rows get the new state from
        // _itemNeedEnabled when they are next bound.
        int count = listView.getChildCount();
        for(int i = 0; i < count; i++) {
            UserHolder holder = (UserHolder) listView.getChildAt(i).getTag();
            // The same enable rule as bindView: rows for users in the list stay disabled, and the
            // rest are enabled if checked or below the limit.
            holder.isShared.setEnabled(!holder.userInList && (holder.isShared.isChecked() || _itemNeedEnabled));
        }
    }

    /**
     * Tells callers whether more users can still be checked without passing the limit of 21.
     */
    public boolean itemsEnabled(){
        return _itemNeedEnabled;
    }
}
