/*
 * A one-method callback that hands the written thumbnail file back to its caller.
 */
package com.prisanex.fourd.hd;

import java.io.File;

/**
 * Told by the renderer when the requested thumbnail has been written to resultFile.
 */
public interface OnSaveTextureFinishedListener {
    void onSaveTextureFinished(File resultFile);
}
