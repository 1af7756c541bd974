/*
 * Table-drives the enabled state of SendTagsSelectAction. Each list of tag paths is turned into
 * BrowseTreeNodes and passed to the action's tag listener as the new selection, and the resulting
 * isEnabled is compared with the expected flag. The DesignerContext stub supplies a DockingManager
 * and returns null for modules and the tag browser. The action is built with a trial LicenseState.
 * All cases run in insertion order against one action instance.
 */
package com.garvozo.eam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.DockingManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener;
import com.garvozo.ignition.designer.tags.TagBrowser;

class SendTagsSelectActionTest {

    /**
     * A null path yields a node with null browse info; the mixed "[default]A"/null case uses this.
     */
    private static BrowseTreeNode node(String path) {
        return new BrowseTreeNode(path == null ? null : new NodeBrowseInfo(TagPathParser.parseSafe(path), TagObjectType.AtomicTag));
    }

    @Test
    void selectionRulesEnableTheAction() {
        DesignerContext context = new DesignerContext() {
            private final DockingManager dockingManager = new DockingManager(null);

            public DockingManager getDockingManager() {
                return dockingManager;
            }

            public Object getModule(String moduleId) {
                return null;
            }

            public TagBrowser getTagBrowser() {
                return null;
            }
        };
        SendTagsSelectAction action = new SendTagsSelectAction(context, new LicenseState(LicenseMode.Trial, false), null);
        OnTagSelectedListener listener = action.getTagListener();

        // LinkedHashMap keeps the cases in the order they are written, so a failure points at the
        // first broken rule.
        Map<List<String>, Boolean> cases = new LinkedHashMap<>();
        cases.put(List.of("[default]Motors/M1"), true);
        cases.put(List.of("[default]A", "[default]Folder/B"), true);
        cases.put(List.of(), false);
        // The expectation here differs from the "[system]" case further down only by letter case.
        cases.put(List.of("[System]Gateway/CurrentDateTime"), false);
        cases.put(List.of("[default]A", "[client]Screen"), false);
        cases.put(List.of("[default]_types_"), false);
        cases.put(List.of("[system]Gateway/Uptime"), true);
        // Arrays.asList is used because List.of rejects null elements.
        cases.put(Arrays.asList("[default]A", null), false);
        cases.forEach((paths, enabled) -> {
            listener.tagSelectionChanged(paths.stream().map(SendTagsSelectActionTest::node).toList());
            // The path list is the assertion message, which names the failing case.
            assertEquals(enabled, action.isEnabled(), paths.toString());
        });
    }
}
