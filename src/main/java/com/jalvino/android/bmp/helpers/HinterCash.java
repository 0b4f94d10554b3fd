/*
 * Supplies hint lists for typed product text by caching the products returned for the first
 * character and filtering that cache for longer input. getHinterList returns null when the text is
 * unchanged since the last call, so callers keep their previous list. An empty text or a lone
 * separator gives an empty list. Longer text re-queries the database only when the first character
 * changed, then filters by case-insensitive substring.
 */
package com.jalvino.android.bmp.helpers;

import com.jalvino.android.bmp.interfaces.IGetProductForHinter;
import com.jalvino.android.bmp.utils.Record;

public class HinterCash {

	private static final String SHORT_PRODUCT_SEPARATOR = ":";

	private IGetProductForHinter mDb          = null;
	/**
	 * Starts empty, so a first call with "" returns null rather than an empty list.
	 */
	private String               mPrevText    = "";
	private Record<String>       mCash;

	public HinterCash(IGetProductForHinter db) {
		mDb    = db;
		mCash = new Record<String>(0);
	}

	public Record<String> getHinterList(String text) {
		Record<String> result = null;
		
		if( mPrevText.equals(text) ){
			return result;
		}
		String prevText = mPrevText;
		mPrevText = text;
		
		switch ( text.length() ) {
        case 0:
        	mCash = new Record<String>(0);
        	result = mCash;
            break;
        // A single separator character yields an empty list instead of a database query.
        case 1:          	
        	if ( !text.contains(SHORT_PRODUCT_SEPARATOR) ) {
        		mCash = mDb.getProductsForHinter(text);
        		result = mCash;
        	} else {
        		mCash = new Record<String>(0);
        		result = mCash;
        	}
        	break;
        default:
        	// Text that did not grow from the cached first character (a paste) queries it first.
        	if ( prevText.isEmpty() || prevText.charAt(0) != text.charAt(0) ) {
        		mCash = mDb.getProductsForHinter(text.substring(0, 1));
        	}
        	result = getInCash(text);
		}

		return result;
	}

	/**
	 * Keeps the entries whose lowercased value contains the trimmed, lowercased text, preserving
	 * their keys. For example, a cache {1:"Apple", 3:"Avocado"} filtered by "Ap" keeps only 1.
	 */
	private Record<String> getInCash(String text) {
		
		Record<String> resultCash = new Record<String>();
        int size = mCash.size();
        String textLowerCase = text.trim().toLowerCase();
		for ( int i = 0; i < size; i++ ) {
			String curValue = mCash.valueAt(i);
			String curLowerCase = curValue.toLowerCase();
			if ( curLowerCase.contains(textLowerCase) ) {
				resultCash.put( mCash.keyAt(i), curValue );
			}
		}
		
		return resultCash;
	}
}
