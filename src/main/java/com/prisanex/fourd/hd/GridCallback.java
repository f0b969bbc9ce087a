package com.prisanex.fourd.hd;

/**
 * The fragment that GridAdapter reports back to.
 */
public interface GridCallback {
}
