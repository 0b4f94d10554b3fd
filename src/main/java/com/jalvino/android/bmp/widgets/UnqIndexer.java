/*
 * Provides fast-scroll sections for a cursor-backed list, one section per distinct first character
 * of the sort column. changeCursor records the column and sort order, rebuilds the character
 * index, derives upper-case section labels and moves observer registration to the new cursor. The
 * two lookups depend on that state. They walk the cursor directly and put its position back
 * afterwards.
 */
package com.jalvino.android.bmp.widgets;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.widget.SectionIndexer;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.Logger;

public class UnqIndexer extends DataSetObserver implements SectionIndexer {

	private Cursor _cursor;
	/**
	 * Raw first characters in cursor order; lookups match against these, while _sections holds
	 * upper-cased copies for display.
	 */
	private CharSequence _index;
	private int _sortedColumnIndex;
    private String[] _sections;

	private int _order;

	public int getOrder(){
		return _order;
	}

	public void changeCursor(Cursor cs, int sortedColumnIndex, int order){
		_sortedColumnIndex = sortedColumnIndex;
		// Detaches from the old cursor before replacing it, so the old cursor stops notifying this
		// observer.
		if (_cursor != null) _cursor.unregisterDataSetObserver(this);
		_cursor = cs;
		_order = order;
		createIndex();

        int n = _index.length();
        _sections = new String[n];
        // For example, index "ab" gives the sections "A" and "B"; case changes only the labels,
        // not the matching.
        for(int i = 0; i < n;i++)
            _sections[i] = Character.toString(_index.charAt(i)).toUpperCase();

		if (_cursor != null) _cursor.registerDataSetObserver(this);
	}

	// Collects the distinct first letters of the sorted column, in cursor order
	private void createIndex(){
        if (_cursor == null) {
            _index = "";
            return;
        }
        String result = "";
        String lastChar = "";
        String col = "";

        switch (_order){
            case Config.SORT_BY_ABC:
                col = "like_name";
                break;
            case Config.SORT_BY_GROUP:
                col = "group_id";
                break;
            case Config.SORT_BY_POP:
                // Popularity order gets no sections, so the index stays empty.
                _index = "";
                return;
        }
        _cursor.moveToFirst();
        while(!_cursor.isAfterLast()){
            try{
                String firstChar = String.valueOf(_cursor.getString(_cursor.getColumnIndex(col)).charAt(0));
                // Only the previous row's letter is compared, so rows grouped by first character
                // give each letter once: apple, avocado, banana gives "ab".
                if(!firstChar.equals(lastChar)){
                    lastChar = firstChar;
                    result += firstChar;
                }
            }catch (Exception ex){
                // A null or empty value throws above; that row is logged and skipped and adds no
                // letter.
                Logger.d("UnqIndexer.createIndex exception =", ex.toString());
                Logger.d("UnqIndexer.createIndex stackTrace =", ex.getStackTrace());
            }
            _cursor.moveToNext();
        }
        _index = result;
	}

	@Override
	public Object[] getSections() {
        return _sections;
	}

	@Override
	public int getPositionForSection(int section) {
        // Section 0 and anything below map to the first row; section numbers past the end are
        // clamped to the last section.
        if(_cursor == null || _index == null || section <= 0)
            return 0;
		int n = _index.length();
		if (section >= n)
			section = n - 1;
        char c = _index.charAt(section);
		// The scan moves the cursor, so its position is saved here and restored on both exits;
		// with index "abc", section 2 returns the first row starting with 'c'.
		int currPosition = _cursor.getPosition();
        int count = _cursor.getCount();
		for (int i = 0; i < count; i++) {
			_cursor.moveToPosition(i);
            // Reads _sortedColumnIndex, which is expected to be the same column that createIndex
            // read by name. Rows with no value have no section, as in createIndex.
            String value = _cursor.getString(_sortedColumnIndex);
			if (value != null && !value.isEmpty() && c == value.charAt(0)) {
				_cursor.moveToPosition(currPosition);
				return i;
			}
		}
		_cursor.moveToPosition(currPosition);
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {

        int currPosition = _cursor.getPosition();
        _cursor.moveToPosition(position);
        String value = _cursor.getString(_sortedColumnIndex);
        _cursor.moveToPosition(currPosition);
        // A row with no value falls back to section 0, like a character missing from the index.
        if (value == null || value.isEmpty())
            return 0;
        char c = value.charAt(0);

        int i = 0;
        int n = _index.length();
        // Linear search: a row "banana" with index "ab" gives section 1; a character missing from
        // the index also falls back to 0.
        for (i = 0; i < n; i++) {
            if (c == _index.charAt(i)) {
                return i;
            }
        }
		return 0;
	}

}
