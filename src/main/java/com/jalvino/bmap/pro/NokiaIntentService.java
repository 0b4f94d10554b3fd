/*
 * Subclasses NokiaIntentServiceBase under this package, inheriting all behaviour unchanged.
 */
package com.jalvino.bmap.pro;

import com.jalvino.android.bmp.services.NokiaIntentServiceBase;

public class NokiaIntentService extends NokiaIntentServiceBase {
}
