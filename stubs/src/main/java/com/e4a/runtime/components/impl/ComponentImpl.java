package com.e4a.runtime.components.impl;

import com.e4a.runtime.components.Component;
import com.e4a.runtime.components.ComponentContainer;

/**
 * Stand-in for the host runtime's base class of components, constructed with their container.
 */
public abstract class ComponentImpl implements Component {

    protected final ComponentContainer container;

    public ComponentImpl(ComponentContainer container) {
        this.container = container;
    }
}
