/*
 * Declares an empty pro-package service class that adds nothing to EmptyService.
 */
package com.jalvino.amazon.bmap.pro;

import com.jalvino.android.bmp.services.EmptyService;

public class GCMIntentService extends EmptyService {
}
