/*
 * Relays step results to the activity: a result of 0 makes it call addMonthlySku, and onStepDone
 * does nothing.
 */
package com.prisanex.fourd.hd;

class OpenActivityCallback {
    final OpenActivity activity;

    OpenActivityCallback(OpenActivity activity) {
        this.activity = activity;
    }

    public void onStepResult(int i) {
        if (i == 0) {
            activity.addMonthlySku();
        }
    }

    public void onStepDone() {
    }
}
