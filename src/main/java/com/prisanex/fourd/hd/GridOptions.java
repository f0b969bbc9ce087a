package com.prisanex.fourd.hd;

/**
 * The fragment that hosts a theme grid, handed to GridAdapter.
 */
public interface GridOptions {
}
