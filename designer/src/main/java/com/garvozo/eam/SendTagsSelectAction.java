/*
 * Provides the tag-browser action that opens a dockable dialog for sending the selected tags to
 * remote EAM agents. A listener keeps the last acceptable selection and turns the action on or
 * off. When the action runs, it checks the trial licence, fetches the agent groups through the
 * hook's RPC proxy and builds a tree from them. It then fills a lazily created dialog with that
 * tree and the stored tags. The dialog frame is registered with the docking manager once and
 * reused after that.
 */
package com.garvozo.eam;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class SendTagsSelectAction extends BaseAction {

    private DesignerContext context;
    private EAMDesignerModuleHook hook;

    private LicenseState licenseState;

    /**
     * Starts empty and is replaced only when a selection passes tagsAcceptable, so it always holds
     * the last acceptable selection.
     */
    private List<NodeBrowseInfo> selectedNodes;
    private SendTagsDialog sendDialog;

    private DockableFramePopupWindowParent sendDialogParent;

    LoggerEx log = LoggerEx.newBuilder().build("EAM.Designer.SendTagsSelectionAction");

    public SendTagsSelectAction(DesignerContext context, LicenseState licenseState, EAMDesignerModuleHook hook) {
        super("EAMDesignerModuleHook.sendTags.action", IconUtil.getRootIconScaled("nav/eam.png", 16));
        this.selectedNodes = new ArrayList<>();
        this.context = context;
        this.licenseState = licenseState;
        this.hook = hook;

        // The frame key "EAMSendTagsFrame" has to match the key passed to activateFrame in
        // actionPerformed.
        sendDialogParent = new DockableFramePopupWindowParent(
            "EAMSendTagsFrame",
            IconUtil.getRootIconScaled("nav/eam.png", 16),
            context.getDockingManager());
        sendDialogParent.setPreferredSize(new Dimension(800, 600));
        sendDialogParent.setTitle(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.Title"));
        sendDialogParent.setInitMode(-1);
        sendDialogParent.setDockable(false);
        sendDialogParent.setRearrangable(false);
    }

    /**
     * Returns a new listener on each call, so the caller must keep the instance it registers if it
     * wants to remove it later.
     */
    public OnTagSelectedListener getTagListener() {
        return new TagSelectionListener();
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        if (isTrialExpired()) {
            ErrorUtil.showError("Trial is expired! The EAM module cannot send tags at this time.", "Trial Expired");
            return;
        }

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
        TreeModel treeModel = new DefaultTreeModel(root);
        // Agents are fetched again on every run, so the dialog always shows the current groups.
        Map<String, List<BasicAgentInfo>> agentMap = hook.getScriptRPC().getGroupsAgentsInternal(true ,true);
        // A null map means the gateway is not acting as the EAM controller.
        if (agentMap == null) {
            ErrorUtil.showError(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.action.error.NotController"));
            return;
        }

        // The tree has group nodes under an empty-named root and one leaf per BasicAgentInfo under
        // each group, in key-set order; for example {"A":[a1,a2]} gives root → A → a1, a2.
        for (String agentGroup : agentMap.keySet()) {
            DefaultMutableTreeNode agentGroupNode = new DefaultMutableTreeNode(agentGroup);
            root.add(agentGroupNode);

            List<BasicAgentInfo> agents = agentMap.get(agentGroup);

            for (BasicAgentInfo agentInfo : agents) {
                DefaultMutableTreeNode agentNode = new DefaultMutableTreeNode(agentInfo);
                agentGroupNode.add(agentNode);
            }
        }

        // The dialog and its frame are created and added to the docking manager only on the first
        // run, and later runs just refresh the contents of the existing dialog.
        if(sendDialog == null) {
            sendDialog = new SendTagsDialog(context, hook, sendDialogParent);
            sendDialogParent.setContents(sendDialog.getContents());
            sendDialogParent.pack();
            sendDialogParent.centerAround(context.getDockingManager().getMainFrame());
            context.getDockingManager().addFrame(sendDialogParent);
        }

        try {
            sendDialog.setRemoteAgentModel(treeModel);
            sendDialog.setSelectedTags(selectedNodes);
            context.getDockingManager().activateFrame("EAMSendTagsFrame");
        } catch(Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    public void licenseStateChanged(LicenseState newLicenseState) {
        this.licenseState = newLicenseState;
    }

    public boolean isTrialExpired() {
        boolean trialExpired = false;

        // Needs a non-null licence state, which the constructor and licenseStateChanged supply.
        if(licenseState.isTrialExpired()) {
            trialExpired = true;
        }

        return trialExpired;
    }

    /**
     * Returns false at the first rejected entry; an empty list is also rejected, so the action
     * cannot be enabled with nothing selected.
     */
    public static boolean tagsAcceptable(List<NodeBrowseInfo> selectedNodes) {
        boolean isOK = true;
        if(!selectedNodes.isEmpty()){
            String clientSource = "client";
            String systemSource = "System";
            // make sure no tag is null, a _types_ folder, or from the client or System providers
            for (NodeBrowseInfo node : selectedNodes) {
                if(node == null) {
                    isOK = false;
                    return isOK;
                } else if (node.getFullPath().getLastPathComponent().equals("_types_") ) {
                    isOK = false;
                    return isOK;
                } else if (clientSource.equals(node.getFullPath().getSource())) {
                    isOK = false;
                    return isOK;
                } else if (systemSource.equals(node.getFullPath().getSource())) {
                    isOK = false;
                    return isOK;
                }
            }
        } else {
            isOK = false;
            return isOK;
        }
        return isOK;
    }

    private class TagSelectionListener implements OnTagSelectedListener {

        @Override
        public void tagSelectionChanged(List<BrowseTreeNode> nodes) {
            // Null tree nodes are dropped here, but a node whose getInfo returns null still
            // reaches tagsAcceptable, which rejects the whole selection.
            List<NodeBrowseInfo> tagNodes = nodes.stream().filter(node -> node != null).map(BrowseTreeNode::getInfo)
                    .collect(Collectors.toList());

            boolean isOK = SendTagsSelectAction.tagsAcceptable(tagNodes);
            if (isOK) {
                selectedNodes = tagNodes;
            }

            // An unacceptable selection disables the action but leaves selectedNodes unchanged;
            // for example, selecting only a _types_ folder greys out the menu item and keeps the
            // earlier tags.
            SendTagsSelectAction.this.setEnabled(isOK);
        }
    }
}
