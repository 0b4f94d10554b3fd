/*
 * Delays the unchanged marking of products a sync changed. Each product id is remembered with its
 * list id. After Config.SET_ENTITY_UNCHANGED_DELAY, a one-shot timer unmarks the product in
 * DataProxy, forgets it and broadcasts INTENT_ACTION_PRODUCT_CHANGED for its list. showList
 * schedules this for every remembered product of one list.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.content.Intent;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.utils.MyTimer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class SyncVisualisator {
	/**
	 * Maps product id to list id, held statically and shared by every caller.
	 */
	private static final HashMap<Long, Long> _products = new HashMap<>();
	
	public static void addAndShow(Context context, long id, long listId, boolean needShow){
		SyncVisualisator.add(id, listId);
		if (needShow) {
			showProduct(context, id, listId);
		}
	}
	
	private static void add(long id, long listId){
		// The first list id recorded for a product is kept, and repeat adds are ignored.
		if (!_products.containsKey(id)){
			_products.put(id, listId);
		}
	}
	
	private static void showProduct(final Context context, final long productId, final long _listId) {
		new MyTimer() {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				// Several timers can be scheduled for one product; only the first to finish finds
				// the entry, because it removes it.
				if (_products.containsKey(productId)){
					DataProxy.getInstance().unmarkProductAsChanged(productId);
					_products.remove(productId);
					Intent intent = new Intent();
					intent.setAction(Config.INTENT_ACTION_PRODUCT_CHANGED);
					intent.putExtra(Config.INTENT_EXTRA_KEY_LIST_ID, _listId);
					context.sendBroadcast(intent);
				}
			}
		}.start(Config.SET_ENTITY_UNCHANGED_DELAY, 1);
		
	}
	
	public static void showList(Context context, long listId){
		Set<Entry<Long, Long>> set = _products.entrySet();
		Iterator<Entry<Long, Long>> it = set.iterator();
		while(it.hasNext()){
			Entry<Long, Long> entry = it.next();
			if (entry.getValue() == listId){
				showProduct(context, entry.getKey(), listId);
			}
		}
	}
}
