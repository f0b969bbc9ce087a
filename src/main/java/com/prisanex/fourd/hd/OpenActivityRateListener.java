/*
 * Handles a rating dialog outcome: results from -1 to 1 record showedRateDialog in the activity's
 * preferences, so Back later asks for confirmation; finishOnRate then closes the activity.
 */
package com.prisanex.fourd.hd;

class OpenActivityRateListener
{
  final boolean finishOnRate;
  final OpenActivity activity;

  OpenActivityRateListener(OpenActivity activity, boolean finishOnRate)
  {
    this.activity = activity;
    this.finishOnRate = finishOnRate;
  }

  public void onRateResult(int result) {
    if (Math.abs(result) <= 1) {
      activity.prefs.edit().putBoolean("showedRateDialog",true).apply();
    }
    if (finishOnRate)
      activity.finish();
  }
}
