// Stand-in for the platform's designer: a plain window with a tag browser that runs one module's designer hook against a running gateway. Not the platform's code.
package com.garvozo.ignition.designer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.HttpGatewayInterface;
import com.garvozo.ignition.client.tags.tree.TagRenderer;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.TagBrowser;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.vision.api.client.VisionClientInterface;

/**
 * Usage: StandInDesigner &lt;gateway host:port&gt; &lt;module id&gt; &lt;designer hook class&gt;. Calls the hook as the
 * designer does: startup, then initializeScriptManager; notifyActivationStateChanged when the gateway's licence
 * state of the module changes (asked every 10 s); shutdown when the window closes.
 */
public class StandInDesigner implements DesignerContext {
    private final JFrame frame = new JFrame();
    private final DockingManager dockingManager = new DockingManager(frame);
    private final TagBrowser tagBrowser = new TagBrowser();
    private final VisionClientInterface vision = new VisionClientInterface();
    private final ScriptManager scriptManager = new ScriptManager();
    private final JTree tree = new JTree(new DefaultMutableTreeNode());
    private final JLabel status = new JLabel();
    private final HttpGatewayInterface gateway;
    private LicenseState licenseState;

    public StandInDesigner(HttpGatewayInterface gateway) {
        this.gateway = gateway;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            try {
                HttpGatewayInterface gateway = new HttpGatewayInterface(args[0]);
                GatewayConnection.setGatewayInterface(gateway);
                new StandInDesigner(gateway).open(args[0], args[1], args[2]);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }

    private void open(String address, String moduleId, String hookClass) throws Exception {
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                if (((DefaultMutableTreeNode) value).getUserObject() instanceof BrowseTreeNode node) {
                    NodeBrowseInfo info = node.getInfo();
                    setText(info.getFullPath().getParentPath() == null ? info.getFullPath().getSource() : info.getName());
                    setIcon(TagRenderer.getNodeIcon(node, expanded, sel));
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> tagBrowser.setSelectedTags(selectedNodes()));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        tree.setDragEnabled(true);
        tree.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                return new NodeListTransferable(selectedNodes().stream().map(BrowseTreeNode::getInfo).toList());
            }
        });
        JMenuItem refresh = new JMenuItem("Refresh");
        refresh.addActionListener(e -> loadTags());
        tagBrowser.getTagPopupMenu().add(refresh);
        loadTags();

        frame.setTitle("Designer (stand-in) - " + address);
        frame.add(new JScrollPane(tree), BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.setSize(500, 600);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        licenseState = gateway.getLicenseState(moduleId);
        AbstractDesignerModuleHook hook = (AbstractDesignerModuleHook) Class.forName(hookClass).getConstructor().newInstance();
        hook.startup(this, licenseState);
        hook.initializeScriptManager(scriptManager);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                hook.shutdown();
                System.exit(0);
            }
        });
        new Timer(10_000, e -> {
            try {
                LicenseState state = gateway.getLicenseState(moduleId);
                if (!state.toString().equals(licenseState.toString())) {
                    licenseState = state;
                    hook.notifyActivationStateChanged(state);
                    showStatus();
                }
            } catch (Exception ex) {
                status.setText(ex.toString());
            }
        }).start();
        showStatus();
        frame.setVisible(true);
    }

    private void showStatus() {
        status.setText("Licence: " + licenseState + "   Script modules: " + scriptManager.getScriptModules().keySet());
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null && !tree.isPathSelected(path)) {
            tree.setSelectionPath(path);
        }
        tagBrowser.getTagPopupMenu().show(tree, e.getX(), e.getY());
    }

    private List<BrowseTreeNode> selectedNodes() {
        List<BrowseTreeNode> nodes = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++) {
            nodes.add((BrowseTreeNode) ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject());
        }
        return nodes;
    }

    private void loadTags() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        try {
            for (JsonElement provider : JsonParser.parseString(gateway.browseTags()).getAsJsonArray()) {
                String name = provider.getAsJsonObject().get("name").getAsString();
                root.add(node(name, "", provider.getAsJsonObject(), TagObjectType.Provider));
            }
        } catch (Exception e) {
            status.setText(e.toString());
        }
        tree.setModel(new DefaultTreeModel(root));
    }

    private static DefaultMutableTreeNode node(String source, String path, JsonObject config, TagObjectType type) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new BrowseTreeNode(new NodeBrowseInfo(BasicTagPath.of(source, path), type)));
        if (config.has("tags")) {
            for (JsonElement child : config.getAsJsonArray("tags")) {
                JsonObject c = child.getAsJsonObject();
                String name = c.get("name").getAsString();
                String tagType = c.has("tagType") ? c.get("tagType").getAsString() : "";
                node.add(node(source, path.isEmpty() ? name : path + "/" + name, c, Arrays.stream(TagObjectType.values())
                    .filter(t -> t.name().equals(tagType)).findFirst().orElse(TagObjectType.AtomicTag)));
            }
        }
        return node;
    }

    @Override
    public DockingManager getDockingManager() {
        return dockingManager;
    }

    @Override
    public Object getModule(String moduleId) {
        return "com.garvozo.vision".equals(moduleId) ? vision : null;
    }

    @Override
    public TagBrowser getTagBrowser() {
        return tagBrowser;
    }
}
