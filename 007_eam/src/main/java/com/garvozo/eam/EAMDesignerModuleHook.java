/*
 * Connects this module to the designer. Startup registers resource bundles, fetches an RPC proxy
 * for the module, and then asks that proxy whether this is a controller. Only in that case does it
 * add a tag-selection listener and a tag popup submenu holding the send-tags action, and set up
 * vision bindings. The same controller check decides whether scripts get the system.eam module.
 * Shutdown removes what startup added, and license changes are forwarded to the action. scriptRPC
 * is set only in startup, so startup must run before initializeScriptManager dereferences it.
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

import org.jetbrains.annotations.NotNull;

public class EAMDesignerModuleHook extends AbstractDesignerModuleHook {
    private DesignerContext context;
    private LicenseState licenseState;
    private SendTagsSelectAction sendTagsSelectAction;
    private EamTagPopupMenu eamTagPopupMenu;
    private JPopupMenu.Separator tagMenuSeparator;
    private OnTagSelectedListener tagListener;
    private EAMScriptingFunctions scriptRPC;
    LoggerEx log = LoggerEx.newBuilder().build("EAM.DesignerModuleHook");

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Scripts get system.eam only on a controller; otherwise no scripting module is added.
        if (scriptRPC.isController()) {
            manager.addScriptModule(
                "system.eam",
                new EAMScriptingProxy(scriptRPC),
                new PropertiesFileDocProvider());
        }
    }

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        // Bundles are registered before the popup menu is built, because its constructor reads its
        // title from a bundle key.
        BundleUtil.get().addBundle(EAMScriptingFunctions.class);
        BundleUtil.get().addBundle(EAMDesignerModuleHook.class);

        this.context = context;
        this.licenseState = activationState;

        eamTagPopupMenu = new EamTagPopupMenu();
        eamTagPopupMenu.setIcon(IconUtil.getRootIconScaled("nav/eam.png", 16));

        // The proxy is fetched before the controller check below, which calls through it.
        scriptRPC = (EAMScriptingFunctions) GatewayConnection.getRpcInterface(EAMScriptingFunctions.SERIALIZER, "com.garvozo.eam", EAMScriptingFunctions.class);

        if (scriptRPC.isController()) {
            sendTagsSelectAction = new SendTagsSelectAction(context, licenseState, this);
            tagListener = sendTagsSelectAction.getTagListener();
            context.getTagBrowser().addOnTagSelectedListener(tagListener);
            tagMenuSeparator = new JPopupMenu.Separator();
            // The separator at position 18 and the submenu at 19 keep the separator directly above
            // the submenu in the tag popup.
            context.getTagBrowser().addTagPopupMenuComponent(tagMenuSeparator, 18);
            eamTagPopupMenu.add(sendTagsSelectAction);
            context.getTagBrowser().addTagPopupMenuComponent(eamTagPopupMenu, 19);

            Object visionModule = context.getModule("com.garvozo.vision");

            // A null from getModule means the vision module is not loaded, so there are no
            // bindings to set up.
            if (visionModule != null) {
                VisionFunctionBindingInit.setupBindings(visionModule);
            }
        }
    }

    public void shutdown() {
        // The action is non-null only if startup took the controller branch, so this check marks
        // that the listener and menu components were added. Setting it to null makes a second
        // shutdown skip the removals.
        if (sendTagsSelectAction != null) {
            context.getTagBrowser().removeOnTagSelectedListener(tagListener);
            context.getTagBrowser().removeTagPopupMenuComponent(eamTagPopupMenu);
            context.getTagBrowser().removeTagPopupMenuComponent(tagMenuSeparator);
            sendTagsSelectAction = null;
        }
        BundleUtil.get().removeBundle(EAMScriptingFunctions.class);
        BundleUtil.get().removeBundle(EAMDesignerModuleHook.class);
    }



    @Override
    public void notifyActivationStateChanged(LicenseState licenseState) {
        super.notifyActivationStateChanged(licenseState);

        this.licenseState = licenseState;
        // Without the controller branch there is no action, so only the stored state is updated.
        if (sendTagsSelectAction != null) {
            sendTagsSelectAction.licenseStateChanged(licenseState);
        }
    }

    public EAMScriptingFunctions getScriptRPC() {
        return scriptRPC;
    }

    public static class EamTagPopupMenu extends JideMenu {
        public EamTagPopupMenu() {
            super(BundleUtil.get().getString("EAMDesignerModuleHook.tagMenu.Name"));
        }
    }
    @NotNull
    public Map<String, String> createPermissionKeys() {
        Map<String, String> bundleMap = new HashMap<>();
        bundleMap.put("eam","EAMDesignerModuleHook.ClientPermissions.eam");
        return bundleMap;
    }
}
