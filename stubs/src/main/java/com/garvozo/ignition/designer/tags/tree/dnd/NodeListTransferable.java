// Stand-in for the designer's drag-and-drop carrier of tag browse nodes. Not the platform's code.
package com.garvozo.ignition.designer.tags.tree.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

public class NodeListTransferable implements Transferable {
    public static final DataFlavor FLAVOR_NODE_INFO_LIST =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Tag nodes");

    private final List<NodeBrowseInfo> nodes;

    public NodeListTransferable(List<NodeBrowseInfo> nodes) {
        this.nodes = nodes;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {FLAVOR_NODE_INFO_LIST};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR_NODE_INFO_LIST.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return nodes;
    }
}
