/*
 * Declares one lookup that returns a Record<String> for a given text fragment.
 */
package com.jalvino.android.bmp.interfaces;

import com.jalvino.android.bmp.utils.Record;

public interface IGetProductForHinter
{
	Record<String> getProductsForHinter(String fragment);
}
