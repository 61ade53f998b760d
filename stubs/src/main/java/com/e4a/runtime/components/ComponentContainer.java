package com.e4a.runtime.components;

/**
 * Stand-in for the host runtime's container that components are created in.
 */
public interface ComponentContainer {
}
