/*
 * Adds the EAM module's pieces to the designer, but only when the gateway answers the RPC
 * controller check. startup registers the resource bundles, fetches the RPC proxy and, in
 * controller mode, adds a tag-selection listener and a separator plus submenu to the tag browser's
 * right-click menu. shutdown removes those same instances. The RPC proxy is then shared with
 * SendTagsSelectAction through getScriptRPC, and licence changes are passed on to it.
 */
package com.garvozo.eam;

import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener;
import com.jidesoft.swing.JideMenu;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPopupMenu;

import org.jspecify.annotations.NonNull;

public class EAMDesignerModuleHook extends AbstractDesignerModuleHook {

    /**
     * Kept so shutdown can reach the same tag browser that startup added components to.
     */
    private DesignerContext context;
    private LicenseState licenseState;

    /**
     * Non-null only after controller-mode setup, so shutdown and notifyActivationStateChanged use
     * it as the marker that the tag browser was changed.
     */
    private SendTagsSelectAction sendTagsSelectAction;
    private EamTagPopupMenu eamTagPopupMenu;
    private JPopupMenu.Separator tagMenuSeparator;
    /**
     * The exact listener instance that was registered is stored, because getTagListener builds a
     * new one on each call and removal needs the original.
     */
    private OnTagSelectedListener tagListener;
    private EAMScriptingFunctions scriptRPC;

    LoggerEx log = LoggerEx.newBuilder().build("EAM.DesignerModuleHook");

    /**
     * Registers the system.eam script module when this gateway acts as the EAM controller.
     *
     * @param manager script manager
     */

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Depends on startup having run first, since scriptRPC is only assigned there.
        if (scriptRPC.isController()) {
            manager.addScriptModule(
                    "system.eam",
                    new EAMScriptingProxy(scriptRPC),
                    new PropertiesFileDocProvider());
        }
    }

    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        // Bundles are registered before the menu is built, because the EamTagPopupMenu constructor
        // looks up its title by bundle key.
        BundleUtil.get().addBundle(EAMScriptingFunctions.class);
        BundleUtil.get().addBundle(EAMDesignerModuleHook.class);
        this.context = context;
        this.licenseState = activationState;

        // The menu is built in every mode, but it is only attached to the tag browser in
        // controller mode.
        eamTagPopupMenu = new EamTagPopupMenu();
        eamTagPopupMenu.setIcon(IconUtil.getRootIconScaled("nav/eam.png", 16));

        // Every later controller check and agent lookup in this module goes through this proxy.
        scriptRPC = GatewayConnection.getRpcInterface(EAMScriptingFunctions.SERIALIZER, "com.garvozo.eam", EAMScriptingFunctions.class);

        if (scriptRPC.isController()) {
            sendTagsSelectAction = new SendTagsSelectAction(context, activationState, this);

            tagListener = sendTagsSelectAction.getTagListener();
            context.getTagBrowser().addOnTagSelectedListener(tagListener);
            // Add, at the bottom of the tag browser right-click menu, a menu item to send tags.
            tagMenuSeparator = new JPopupMenu.Separator();
            // The separator gets the position just before the submenu's, so it sits directly above
            // the EAM entry.
            context.getTagBrowser().addTagPopupMenuComponent(tagMenuSeparator, 18);
            eamTagPopupMenu.add(sendTagsSelectAction);
            context.getTagBrowser().addTagPopupMenuComponent(eamTagPopupMenu, 19);

            // The module lookup returns null when that module is absent, and in that case no
            // bindings are set up.
            Object visionModule = context.getModule("com.garvozo.vision");
            if (visionModule != null)
            {
                // If Vision is in scope, expose main EAM scripting functions as extensions to Vision functions namespace.
                VisionFunctionBindingInit.setupBindings(visionModule);
            }
        }
    }

    @Override
    public void shutdown() {
        if (sendTagsSelectAction != null) {
            context.getTagBrowser().removeOnTagSelectedListener(tagListener);
            context.getTagBrowser().removeTagPopupMenuComponent(eamTagPopupMenu);
            context.getTagBrowser().removeTagPopupMenuComponent(tagMenuSeparator);
            // Cleared so that a second shutdown does not remove the components again, and so that
            // later licence changes are no longer forwarded.
            sendTagsSelectAction = null;
        }
        BundleUtil.get().removeBundle(EAMScriptingFunctions.class);
        BundleUtil.get().removeBundle(EAMDesignerModuleHook.class);
    }

    @Override
    public void notifyActivationStateChanged(LicenseState licenseState) {
        super.notifyActivationStateChanged(licenseState);
        // The action keeps its own copy of the licence state for its trial check, so the new state
        // has to be pushed to it here.
        this.licenseState = licenseState;
        if (sendTagsSelectAction != null) sendTagsSelectAction.licenseStateChanged(licenseState);
    }

    /**
     * SendTagsSelectAction calls this to query agent groups, and it returns null before startup.
     */
    public EAMScriptingFunctions getScriptRPC() {
        return scriptRPC;
    }

    public static class EamTagPopupMenu extends JideMenu {

        public EamTagPopupMenu() {
            super(BundleUtil.get().getString("EAMDesignerModuleHook.tagMenu.Name"));
        }
    }

    @Override
    public @NonNull Map<String, String> createPermissionKeys() {
        // A new map is built on each call, holding only the "eam" permission key mapped to the
        // bundle key for its display text.
        Map<String, String> bundleMap = new HashMap<>();
        bundleMap.put("eam", "EAMDesignerModuleHook.ClientPermissions.eam");
        return bundleMap;
    }
}
