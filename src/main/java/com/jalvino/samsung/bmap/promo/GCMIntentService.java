package com.jalvino.samsung.bmap.promo;

import com.jalvino.android.bmp.services.GCMIntentServiceBase;

/**
 *  Intent service for GCM messages
 */
public class GCMIntentService extends GCMIntentServiceBase {
}
