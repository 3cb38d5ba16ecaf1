/*
 * Ink renderer that loads a root node only when it differs from the current tree; passing the same
 * tree again does nothing.
 */
package com.elnovex.eink.renderer.impl;

import com.elnovex.eink.data.RootGraphicsNode;

public class EditableInkRI extends InkRenderImpl {

    public EditableInkRI() {
        super();
    }
    
    @Override
    public void setInkData(RootGraphicsNode data) {
        if(data != this.mNodeTree){
            super.setInkData(data);
        }
    }
}
