/*
 * Handles purchase updates for an activity: any result other than 0, or a null list, returns at
 * once; otherwise the list is iterated to its end.
 */
package com.prisanex.fourd.hd;

import java.util.Iterator;
import java.util.List;

class OpenActivityPurchaseListener
{
  final OpenActivity activity;

  OpenActivityPurchaseListener(OpenActivity activity)
  {
    this.activity = activity;
  }

  public void onPurchaseUpdate(int result, List data) {
    if (0 != result || data == null) {
      return;
    }

    Iterator iterator = data.iterator();
    while (iterator.hasNext()) {
      iterator.next();
    }
  }
}
