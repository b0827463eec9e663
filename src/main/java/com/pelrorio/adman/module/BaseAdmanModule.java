/*
 * Base for modules: holds the IAdman given by setAdman for getAdman, and gives event priority zero
 * unless overridden.
 */
package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;

public abstract class BaseAdmanModule implements IAdmanModule {
    private IAdman adman;

    public IAdman getAdman() {
        return adman;
    }

    @Override
    public void setAdman(IAdman adman) {
        this.adman = adman;
    }

    @Override
    public int eventPriority() {
        return 0;
    }
}
