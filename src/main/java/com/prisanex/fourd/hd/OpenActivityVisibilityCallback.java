/*
 * A package-private holder of one OpenActivity reference, fixed at construction and never changed.
 */
package com.prisanex.fourd.hd;

/**
 * Holds the OpenActivity that OpenActivityVisibilityTask reads when it runs.
 */
class OpenActivityVisibilityCallback {
    final OpenActivity activity;

    OpenActivityVisibilityCallback(OpenActivity activity) {
        this.activity = activity;
    }
}
