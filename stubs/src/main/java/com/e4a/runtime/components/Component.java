package com.e4a.runtime.components;

/**
 * Stand-in for the host runtime's component type: what the runtime creates and sends events for.
 */
public interface Component {
}
