package com.zenvolor.util.collections.unmodifiable;

/**
 * Interface extension for unmodifiable data structures.
 */
public interface Unmodifiable {
}
