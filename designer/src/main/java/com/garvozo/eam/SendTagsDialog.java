/*
 * Builds a Designer panel for sending a list of tags to servers picked in a checkbox tree, then
 * runs the send as a background task and reports each server's result. createMainPanel creates
 * every widget and stores them in fields. The tag list is filled by setSelectedTags or by
 * drag-and-drop, and the agent tree by setRemoteAgentModel. Those fields are null until
 * getContents().getComponent() has run, so the setters must come after it. The OK action validates
 * the inputs, asks for confirmation and calls sendTagsToServers. That method starts the send
 * through the hook's script RPC, polls for results until all servers answer or about 70 seconds
 * pass, and then shows them in a dialog.
 */
package com.garvozo.eam;

import com.garvozo.ignition.client.tags.tree.TagRenderer;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.jidesoft.swing.CheckBoxTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SendTagsDialog {
    /**
     * Frame name passed to the docking manager's hideFrame by both the OK and Cancel actions.
     */
    public static final String DOCKABLE_FRAME_NAME = "EAMSendTagsFrame";

    private DesignerContext context;
    private EAMDesignerModuleHook hook;
    private DockableFramePopupWindowParent parent;

    /**
     * Holds NodeBrowseInfo items only; the renderer, drop handler and send task all cast elements
     * to that type.
     */
    private JList tagList;
    private DefaultListModel tagListModel;

    /**
     * Filled from the tags' provider by setSelectedTags or by the first drop into an empty list; a
     * blank provider becomes "default".
     */
    private JTextField targetTagProvider;
    private JComboBox<CollisionPolicy> collisionPolicy;
    private CheckBoxTree agentTree;
    private JButton okBtn;
    private JButton cancelBtn;
    private JCheckBox saveTaskChk;
    private JCheckBox targetControllerChk;

	/**
	 * Only stores collaborators; no Swing component exists until the popup contents are asked for
	 * their component.
	 */
	public SendTagsDialog(DesignerContext context, EAMDesignerModuleHook hook, DockableFramePopupWindowParent parent) {
		this.context = context;
		this.hook = hook;
        this.parent = parent;
	}
	
	/**
	 * Each getComponent call runs createMainPanel again and reassigns every widget field, so the
	 * fields always point at the most recently built panel.
	 */
	public PopupWindowContents getContents() {
		PopupWindowContents contents = new PopupWindowContents() {
			public void notifyClosed() {}

			public JComponent getComponent() {
				return createMainPanel();
			}
		};
		
		return contents;
	}

	private JPanel createMainPanel() {
    	final JPanel mainPanel = new JPanel();
        // Four rows: the tip, the split pane (the only row that grows and fills), the send
        // options, then the buttons.
        mainPanel.setLayout(new MigLayout("", "grow", "[][grow, fill][][]"));

        String tipText = BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.Tip");
        BalloonTipLabel tip = new BalloonTipLabel(CommonUI.getTooltipPrefix(525) + tipText, SwingConstants.CENTER);

        mainPanel.add(tip, "ax 50%, wrap, hidemode 3");

        final JSplitPane centerPanel = new JSplitPane();
        // Starts the tag list pane at 500 pixels wide; the agent side gets the rest.
        centerPanel.setDividerLocation(500);
        mainPanel.add(centerPanel, "grow, wrap");

        JPanel leftPanel = new JPanel();
        centerPanel.setLeftComponent(leftPanel);
        leftPanel.setLayout(new MigLayout("fill", "", "[10][grow][10]"));

        JLabel selectedLbl = new LocalizedLabel("EAMDesignerModuleHook.sendTags.dialog.selectedTagsLbl");
        selectedLbl.setFont(selectedLbl.getFont().deriveFont(Font.BOLD, 11f));
        leftPanel.add(selectedLbl, "wrap");

        tagListModel = new DefaultListModel();
        tagList = new JList(tagListModel);
        tagList.setCellRenderer(new TagListRenderer());
        tagList.setBorder(BorderFactory.createEmptyBorder(5,  5,  5,  5));
        tagList.setDragEnabled(true);
        // Registers TagDropHandler so tag nodes dragged from a tag tree are appended to this list
        // after provider and duplicate checks.
        new DropTarget(tagList, DnDConstants.ACTION_MOVE, new TagDropHandler());
        JScrollPane scrollPane = new JScrollPane(tagList);
        leftPanel.add(scrollPane, "grow, wrap");

        KeyAdapter adapter = new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                // Key char 127 is the ASCII delete character, so pressing Delete in the list
                // removes the selected tags, the same as the remove link.
                if (127 == e.getKeyChar()) {
                    removeSelectedTags();
                }
                super.keyTyped(e);
            }
        };
        tagList.addKeyListener(adapter);

        BaseAction removeTagsAction = new BaseAction("EAMDesignerModuleHook.sendTags.dialog.removeTagsBtn") {
            public void actionPerformed(ActionEvent e) {
                removeSelectedTags();
            }
        };
        LinkButton removeTagsBtn = new LinkButton(removeTagsAction);
        leftPanel.add(removeTagsBtn);

        JPanel rightPanel = new JPanel(new MigLayout("fill", "", "[10][10]10[10][10]10[10][grow][10]"));
        centerPanel.setRightComponent(rightPanel);

        JLabel providerLbl = new LocalizedLabel("EAMDesignerModuleHook.sendTags.dialog.targetProviderLbl");
        providerLbl.setFont(providerLbl.getFont().deriveFont(Font.BOLD, 11f));
        rightPanel.add(providerLbl, "wrap");

        targetTagProvider = new JTextField();
        rightPanel.add(targetTagProvider, "grow, wrap");

        JLabel collisionPolicyLbl = new LocalizedLabel("EAMDesignerModuleHook.sendTags.dialog.collisionPolicyLbl");
        collisionPolicyLbl.setFont(collisionPolicyLbl.getFont().deriveFont(Font.BOLD, 11f));
        rightPanel.add(collisionPolicyLbl, "wrap");

        // Offers every CollisionPolicy value; Overwrite is preselected and is also the fallback
        // the OK action uses when nothing is selected.
        collisionPolicy = new JComboBox<CollisionPolicy>(CollisionPolicy.values());
        collisionPolicy.setSelectedItem(CollisionPolicy.Overwrite);
        rightPanel.add(collisionPolicy, "wrap");

        // Hides the checkbox on agent rows whose platform is incompatible, so they cannot be
        // checked one by one; root and group rows keep the default behaviour.
        agentTree = new CheckBoxTree() {
            @Override
            public boolean isCheckBoxVisible(TreePath treePath) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                if (node.getUserObject() instanceof BasicAgentInfo) {
                    return isAgentNodeSelectable(node);
                } else {
                    return super.isCheckBoxVisible(treePath);
                }
            }
        };
        agentTree.setCellRenderer(new AgentRenderer());
        // Placeholder model with a null root; setRemoteAgentModel replaces it with the real agent
        // tree.
        DefaultTreeModel agentTreeModel = new DefaultTreeModel(null);
        agentTree.setModel(agentTreeModel);

        JLabel agentLbl = new LocalizedLabel("EAMDesignerModuleHook.sendTags.dialog.remoteAgentsLbl");
        agentLbl.setFont(agentLbl.getFont().deriveFont(Font.BOLD, 11f));
        rightPanel.add(agentLbl, "wrap");

        JScrollPane agentScroll = new JScrollPane(agentTree);
        rightPanel.add(agentScroll, "grow, wrap");

        //Action to select and clear items in the tree.
        BaseAction allAgentAction = new BaseAction("EAMDesignerModuleHook.sendTags.dialog.allAgentsBtn") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checking the root path marks the whole tree as checked; getSelectedAgents then
                // expands that single root path into every selectable agent.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        DefaultMutableTreeNode root = (DefaultMutableTreeNode)agentTree.getModel().getRoot();
                        TreePath rootPath = new TreePath(root);
                        agentTree.getCheckBoxTreeSelectionModel().addSelectionPath(rootPath);
                    }
                });
            }
        };
        LinkButton allAgentSelect = new LinkButton(allAgentAction);
        rightPanel.add(allAgentSelect, "split 2");

        BaseAction noAgentAction = new BaseAction("EAMDesignerModuleHook.sendTags.dialog.noAgentsBtn") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unchecks everything, including a checked root or group.
                agentTree.getCheckBoxTreeSelectionModel().clearSelection();
            }
        };
        LinkButton noAgentSelect = new LinkButton(noAgentAction);
        rightPanel.add(noAgentSelect);

        JPanel sendOptionsPanel = new JPanel(new MigLayout());
        saveTaskChk = new JCheckBox(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.saveTaskCheckbox.Name"));
        saveTaskChk.setToolTipText(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.saveTaskCheckbox.Tip"));
        sendOptionsPanel.add(saveTaskChk);

        targetControllerChk = new JCheckBox(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.targetControllerCheckbox.Name"));
        targetControllerChk.setToolTipText(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.targetControllerCheckbox.Tip"));
        sendOptionsPanel.add(targetControllerChk);

        mainPanel.add(sendOptionsPanel, "wrap");

        // Checks run in order: no target (no agent and no controller), blank provider, empty tag
        // list. The first failure shows an error and leaves the frame open.
        BaseAction okAction = new BaseAction("Actions.OK") {
            public void actionPerformed(ActionEvent e) {
                List<String> selectedAgents = getSelectedAgents();
                boolean saveTask = saveTaskChk.isSelected();
                boolean targetController = targetControllerChk.isSelected();
                String targetProvider = targetTagProvider.getText();
                // Sends the policy as its string form, using "Overwrite" if the combo box has no
                // selection.
                String collisionPolicySelected = collisionPolicy.getSelectedItem() != null ?
                        collisionPolicy.getSelectedItem().toString() : "Overwrite";
                
                if(selectedAgents.isEmpty() && !targetController) {
                	ErrorUtil.showError(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.noServerSelected"));
                } else if (StringUtils.isBlank(targetProvider)) {
                    ErrorUtil.showError(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.noTargetProvider"));
                } else if (tagListModel.isEmpty()) {
                	ErrorUtil.showError(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.noTagsSelected"));
                } else {
                    // showConfirm's result is compared with Boolean.TRUE, so a dismissed dialog or
                    // any non-true answer counts as "no". The count shown adds the controller
                    // checkbox, converted to an integer, to the number of chosen agents.
                    boolean doSend = Boolean.TRUE.equals(
                            ErrorUtil.showConfirm(null,
                                BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.confirm.Message",
                                    selectedAgents.size() + TypeUtilities.toInteger(targetController)),
                                BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.confirm.Title")));
                    // sendTagsToServers only queues the background task, so the frame is hidden
                    // right away and results appear later in their own dialog.
                    if (doSend) {
                        sendTagsToServers(targetProvider, selectedAgents, saveTask, targetController, collisionPolicySelected);
                        context.getDockingManager().hideFrame(DOCKABLE_FRAME_NAME);
                    }
                }
            }
        };

        JPanel buttonPanel = new JPanel(new MigLayout());
        okBtn = new JButton(okAction);
        buttonPanel.add(okBtn);
        BaseAction cancelAction = new BaseAction("Actions.Cancel") {
            public void actionPerformed(ActionEvent e) {
                context.getDockingManager().hideFrame(DOCKABLE_FRAME_NAME);
            }
        };
        cancelBtn = new JButton(cancelAction);
        CommonUI.setupCancelButton(cancelBtn);
        buttonPanel.add(cancelBtn);

        mainPanel.add(buttonPanel, "center");

        return mainPanel;
    }

    /**
     * Takes the selection now, while it is still valid, and removes the items later on the event
     * thread. removeElement drops the first equal element.
     */
    private void removeSelectedTags() {
        List<Object> selected = getSelectedValuesList(tagList);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (Object o : selected) {
                    tagListModel.removeElement(o);
                }
            }
        });

    }

    /**
     * Collects selected items by scanning from the lowest to the highest selected index. For
     * selected indexes {1, 3}, it checks 1, 2 and 3 and returns elements 1 and 3. With no
     * selection both bounds are -1, so an empty list is returned.
     */
    private List<Object> getSelectedValuesList(JList list) {
        ListSelectionModel sm = list.getSelectionModel();
        ListModel dm = list.getModel();
        int iMin = sm.getMinSelectionIndex();
        int iMax = sm.getMaxSelectionIndex();
        if ((iMin < 0) || (iMax < 0)) {
            return Collections.emptyList();
        }
        List<Object> selectedItems = new ArrayList<>();
        for(int i = iMin; i<= iMax; i++) {
            if (sm.isSelectedIndex(i)) {
                selectedItems.add(dm.getElementAt(i));
            }
        }
        return selectedItems;
    }

    /**
     * Check tree node to make sure that the agent is selectable.  The agent must be
     * a development build or platform version 8 or later.
     */
    private boolean isAgentNodeSelectable(DefaultMutableTreeNode treeNode) {
        // Nodes without a BasicAgentInfo, such as the root and groups, count as selectable.
        if (treeNode.getUserObject() instanceof BasicAgentInfo) {
            BasicAgentInfo agentInfo = (BasicAgentInfo) treeNode.getUserObject();
            if (agentInfo.getPlatformVersion().isDev() || agentInfo.getPlatformVersion().getMajor() >= 8) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the checked paths into server ids. The checkbox selection model can report a checked
     * ancestor instead of each leaf. A path of one node (no parent) is the root, so every group's
     * agents are added. A path of two nodes is a group, so its agents are added. A deeper path is
     * a single agent. Incompatible agents are skipped in every case.
     */
    private List<String> getSelectedAgents() {
        List<String> selectedAgents = new ArrayList<>();
        TreePath[] selectedAgentPaths = agentTree.getCheckBoxTreeSelectionModel().getSelectionPaths();
        for(TreePath tp : selectedAgentPaths) {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
            if (tp.getParentPath() == null) {
                for(Enumeration groups = tn.getRoot().children(); groups.hasMoreElements(); ) {
                    DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode) groups.nextElement();
                    addCheckedAgents(groupNode.children(), selectedAgents);
                }
            } else if (tp.getPathCount() == 2) {
                addCheckedAgents(tn.children(), selectedAgents);
            } else {
                if (isAgentNodeSelectable(tn)) {
                    BasicAgentInfo agentInfo = (BasicAgentInfo) tn.getUserObject();
                    selectedAgents.add(agentInfo.getServerId());
                }
            }
        }
        return selectedAgents;
    }

    /**
     * Runs on the progress manager as a cancellable task. saveTask, targetController and
     * collisionPolicy are forwarded unchanged to initSendTags.
     */
    private void sendTagsToServers(final String targetProvider, final List<String> selectedAgentIds, boolean saveTask, boolean targetController, String collisionPolicy) {
    	AsyncClientTask task = new AsyncClientTask() {
			public String getTaskTitle() {
				 return BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.progress.Title");
			}

			public boolean canCancel() {
				return true;
			}

			public void run(final TaskProgressListener progressListener) throws Exception {
				progressListener.setIndeterminate(false);
				// Keeps the text after the last colon of each id, so "a:b:srv1" becomes "srv1". An
				// id with no colon gives lastIndexOf -1 and is kept whole. These names are matched
				// against the server names in the result maps.
				List<String> serverNames = selectedAgentIds.stream()
						.map(agentId -> agentId.substring(agentId.lastIndexOf(":")+1))
						.collect(Collectors.toList());		// create copy of list that we can modify

				if (targetController) {
					progressListener.setNote("Retrieving Controller information for targeting...");
					// The controller goes first in the expected-server list, so it counts toward
					// the progress total and the results. The agent id list sent to initSendTags
					// does not include it; the targetController flag is passed instead.
					serverNames.add(0, hook.getScriptRPC().getControllerName());
				}

				progressListener.setNote("Collecting selected tags...");

				// Sends the full tag paths taken from the list model, in list order.
				final List<TagPath> tagPaths = Arrays.stream(tagListModel.toArray())
						.map(n -> ((NodeBrowseInfo)n).getFullPath())
						.collect(Collectors.toList());

				progressListener.setIndeterminate(true);
				progressListener.setNote(BundleUtil.get().getStringLenient("Designer.Tasks.Export.Tags.CollectingTags"));
				// Cancelling before initSendTags returns without sending anything and without
				// showing a results dialog.
				if (progressListener.isCanceled()) {
					progressListener.setNote("Cancelling...");
					return;
				}

				// The returned task name is the handle used by both getSendTagsResults and
				// cancelSendTags below.
				final String taskName = hook.getScriptRPC().initSendTags(targetProvider, selectedAgentIds, tagPaths, saveTask, targetController, collisionPolicy);
				progressListener.setIndeterminate(false);
				progressListener.setProgress(0);
				progressListener.setProgressMax(serverNames.size());
				progressListener.setNote(String.format("Sent to 0 of %d server(s)", serverNames.size()));

				HashMap<String, String> responses = new HashMap<>();

				// Polls every 5 seconds while i < 70: i takes the values 0, 5, ..., 65, so there
				// are at most 14 polls and about 70 seconds of waiting. The first poll happens
				// only after the first 5-second sleep.
				int incrementSeconds = 5;
				int totalSeconds = 70;

				for (int i = 0; i < totalSeconds; i += incrementSeconds) {
					Thread.sleep(incrementSeconds * 1000);
					// On cancel, the remote send is cancelled and every expected server gets an
					// entry: its partial result if one came back, otherwise "CANCELLED".
					if (progressListener.isCanceled()) {
						progressListener.setNote("Cancelling...");
						Map<String, String> partialResponses = hook.getScriptRPC().cancelSendTags(taskName);
						for (String serverName : serverNames) {
							responses.put(serverName, partialResponses.getOrDefault(serverName, "CANCELLED"));
						}
						break;
					}
					// Keeps the first result seen for each server; later polls never overwrite it.
					// The "-Master" suffix is removed so keys like "plant1-Master" match the name
					// "plant1" in serverNames.
					final Map<String, String> partialResults = hook.getScriptRPC().getSendTagsResults(taskName);
					for (String serverName : partialResults.keySet()) {
						String truncatedServerName = serverName.replace("-Master", "");
						if (!responses.containsKey(truncatedServerName)) {
							responses.put(truncatedServerName, partialResults.get(serverName));
						}
					}
					progressListener.setNote(String.format("Tags sent to %d of %d server(s)", responses.size(), serverNames.size()));
					progressListener.setProgress(responses.size());
					// Stops only when the poll returns as many results as there are expected
					// servers. With 3 servers and 2 results it keeps waiting; an empty result
					// always waits.
					if (partialResults.isEmpty() || serverNames.size() != partialResults.size()) {
						continue;       // not all results in; continue waiting until timeout
					}
					break;
				}
				// Servers that never reported before the loop ended are marked "UNKNOWN", so the
				// dialog lists every expected server.
				for (String serverName : serverNames) {
					if (!responses.containsKey(serverName)) {
						responses.put(serverName, "UNKNOWN");
					}
				}

				// The results dialog is built on the event dispatch thread. Lines follow HashMap
				// iteration order, not the order of serverNames.
				EventQueue.invokeLater(() -> {
					JPanel resultPanel = new JPanel(new MigLayout("fill, insets 0"));
					JTextArea resultTextArea = new JTextArea();
					resultPanel.add(resultTextArea, "grow");
					String formatted = "%s: %s\n";
					for (String agent : responses.keySet()) {
						resultTextArea.append(String.format(formatted, agent, responses.get(agent)));
					}
					JScrollPane scrollPane = new JScrollPane(resultPanel);
					scrollPane.setPreferredSize(new Dimension(500, 400));
					JOptionPane.showMessageDialog(parent, scrollPane,
							BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.results.Title"), JOptionPane.PLAIN_MESSAGE);
				});
			}
		};

		// Hands the task to the shared progress manager, which runs it and shows progress and the
		// cancel option.
		ClientProgressManager.getInstance().runTask(task);
    }

    /**
     * Adds the server id of every selectable child, because a checked parent path means all its
     * children are checked. Each child is cast to BasicAgentInfo, so the children must be agent
     * nodes.
     */
    private void addCheckedAgents(Enumeration agentTreeNodes, List<String> targetList) {
        while(agentTreeNodes.hasMoreElements()) {
            DefaultMutableTreeNode agentNode = (DefaultMutableTreeNode) agentTreeNodes.nextElement();
            if (isAgentNodeSelectable(agentNode)) {
                BasicAgentInfo agentInfo = (BasicAgentInfo) agentNode.getUserObject();
                targetList.add(agentInfo.getServerId());
            }
        }
    }
    
    /**
     * Replaces the agent tree's model on the event thread. It hides the root and shows handles so
     * groups appear as top-level rows.
     */
    public void setRemoteAgentModel(final TreeModel treeModel) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                agentTree.setModel(treeModel);
                agentTree.setRootVisible(false);
                agentTree.setShowsRootHandles(true);
                //Expand all the groups
                for (int i=agentTree.getRowCount()-1; i>=0; i--)
                {
                    agentTree.expandRow(i);
                }
            }
         });
    }

    /**
     * Replaces the tag list with tags. An empty list returns with no changes. The checkboxes are
     * reset and the single-provider check runs on the calling thread. A mismatch throws before the
     * list or the provider field is touched.
     */
    public void setSelectedTags(final List<NodeBrowseInfo> tags) throws Exception {
        if (tags.isEmpty()) {
            return;
        }

        saveTaskChk.setSelected(false);
        targetControllerChk.setSelected(false);

        NodeBrowseInfo firstTag = tags.get(0);
        final TagPath firstPath = firstTag.getFullPath();
        final String provider = firstPath.getSource();

        //Ensure that all the tags are from the same provider.
        for (NodeBrowseInfo tag : tags) {
            if (!provider.equals(tag.getFullPath().getSource())) {
                throw new Exception(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.providerMismatch"));
            }
        }

        final String theProvider;
        if (StringUtils.isBlank(provider)) {
            //If the original provider is blank then the tags are from the default provider.
            theProvider = "default";
        } else {
            theProvider = provider;
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (tags.isEmpty()) {
                    return;
                }
                //When a tag is selected clear all entries.
                tagListModel.clear();
                //Sort the tags with UDT types first.
                Collections.sort(tags, new Comparator<NodeBrowseInfo>() {

                    @Override
                    public int compare(NodeBrowseInfo o1, NodeBrowseInfo o2) {
                        boolean o1IsTypePath = TagConstants.isTypePath(o1.getFullPath());
                        boolean o2IsTypePath = TagConstants.isTypePath(o2.getFullPath());
                        if (o1IsTypePath && !o2IsTypePath) {
                            return -1;
                        }
                        if (!o1IsTypePath && o2IsTypePath) {
                            return 1;
                        }
                        return o1.getFullPath().toStringPartial().compareTo(o2.getFullPath().toStringPartial());
                    }
                });
                for (NodeBrowseInfo tag : tags) {
                    tagListModel.addElement(tag);
                }
                targetTagProvider.setText(theProvider);
            }
        });
    }

    /**
     * Builds a new label for each row. Agents that fail isAgentNodeSelectable are shown greyed
     * with an incompatibility note after the name. Rows without agent info show the node's
     * toString.
     */
    private class AgentRenderer implements TreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node.getUserObject() instanceof BasicAgentInfo) {
                BasicAgentInfo agentInfo = (BasicAgentInfo) node.getUserObject();
                String agentName = agentInfo.getName();
                agentInfo.getPlatformVersion();
                JLabel label;
                if (isAgentNodeSelectable(node)) {
                    label = new JLabel(agentName);
                } else {
                    agentName += " " +
                            BundleUtil.get().getStringLenient("EAMDesignerModuleHook.sendTags.dialog.platformIncompatible");
                    label = new JLabel(agentName);
                    label.setForeground(Color.GRAY);
                }
                return label;
            }
            return new JLabel(value.toString());
        }
    }

    /**
     * Draws list cells. Each NodeBrowseInfo is wrapped in a throwaway InfoNode so TagRenderer can
     * pick the same icon the tag tree uses. The text is the node's non-type path.
     */
    private class TagListRenderer extends PanelBasedTreeCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            final NodeBrowseInfo node = (NodeBrowseInfo)value;

            InfoNode tempNode = new InfoNode() {
                public NodeBrowseInfo getInfo() {
                    return node;
                }

                public TagObjectType getTagType() {
                    return node.getObjectType();
                }
            };

            Icon icon = TagRenderer.getNodeIcon(tempNode, false, false);
            TagPath displayPath = TagConstants.makeNonTypePath(node.getFullPath());
            String text = displayPath.toStringPartial();
            JLabel theCell = new JLabel(text, icon, SwingConstants.LEADING);
            theCell.setToolTipText(text);

            // The label is opaque only when selected, so unselected cells show the list's own
            // background.
            if (isSelected) {
                theCell.setOpaque(true);
                theCell.setBackground(UIManager.getColor("Tree.selectionBackground"));
            }

            return theCell;
        }
    }

    private class TagDropHandler implements DropTargetListener {
        /**
         * Returns true only when the dropped nodes were added. Every node is validated before any
         * is added, so a failure adds nothing and shows the error. Nodes are checked for
         * acceptability, a provider matching the first tag already listed, and not already being
         * in the list (by equals). When the list was empty there is no provider to match, and the
         * provider field is then set from the first added node, with a blank provider becoming
         * "default".
         */
        public boolean importDrop(Transferable t) {
            if (t.isDataFlavorSupported(NodeListTransferable.FLAVOR_NODE_INFO_LIST)) {
                boolean isOk = true;
                try {
                    List<NodeBrowseInfo> nodes = (List<NodeBrowseInfo>) t.getTransferData(NodeListTransferable.FLAVOR_NODE_INFO_LIST);
                    String provider = null;
                    if (!tagListModel.isEmpty()) {
                        Object o = tagListModel.elementAt(0);
                        provider = ((NodeBrowseInfo)o).getFullPath().getSource();
                    }
                    isOk = SendTagsSelectAction.tagsAcceptable(nodes);
                    if (!isOk) {
                        throw new Exception(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.unacceptableSelection"));
                    }
                    //Reject tags from a different provider or tags already in the list.
                    for (NodeBrowseInfo node : nodes) {
                        if (provider != null && !provider.equals(node.getFullPath().getSource())) {
                            throw new Exception(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.providerMismatch"));
                        } else if (tagListModel.contains(node)) {
                            throw new Exception(BundleUtil.get().getString("EAMDesignerModuleHook.sendTags.dialog.error.tagAlreadySelected", node.getName()));
                        }
                    }
                    for (NodeBrowseInfo node : nodes) {
                        tagListModel.add(tagListModel.size(), node);
                    }
                    if (provider == null) {
                        Object o = tagListModel.get(0);
                        provider = ((NodeBrowseInfo) o).getFullPath().getSource();
                        if (StringUtils.isBlank(provider)) {
                            provider = "default";
                        }
                        targetTagProvider.setText(provider);
                    }
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                    isOk = false;
                }
                return isOk;
            }
            return false;
        }

        /**
         * Matches the node-list flavor by reference equality with the shared constant; the drop
         * action is ignored.
         */
        public boolean acceptable(DataFlavor flavors[], int action) {
            for (DataFlavor flavor : flavors) {
                if (flavor == NodeListTransferable.FLAVOR_NODE_INFO_LIST) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors(), dtde.getDropAction())) {
                // Drags carrying the node-list flavor are accepted as copies.
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors(), dtde.getDropAction())) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors(), dtde.getDropAction())) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {

        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            // A drop with the right flavor is accepted first; dropComplete then reports whether
            // importDrop actually added the tags.
            if (acceptable(dtde.getCurrentDataFlavors(), dtde.getDropAction())) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                if (importDrop(dtde.getTransferable())) {
                    dtde.dropComplete(true);
                } else {
                    dtde.dropComplete(false);
                }
            } else {
                dtde.rejectDrop();
            }
        }
    }
}
