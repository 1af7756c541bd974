// Stand-in for the platform's gateway singleton: the running gateway's context plus its licence, backup and restart operations, which the host implements: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.tasks.TaskManager;

public abstract class IgnitionGateway implements GatewayContext {
    private static volatile IgnitionGateway instance;
    private final TaskManager taskManager = new TaskManager();

    public static IgnitionGateway get() {
        return instance;
    }

    /** Called once by the host when the gateway starts. */
    protected static void setInstance(IgnitionGateway gateway) {
        instance = gateway;
    }

    @Override
    public TaskManager getTaskManager() {
        return taskManager;
    }

    public Version getVersion() {
        return BundleUtil.get().getPlatformVersion();
    }

    public abstract SystemEncryptionService getSystemEncryptionService();

    /** How many schema changes the internal database has had. */
    public abstract long getInternalDBUpdateCount();

    /** Writes a gateway backup; the path of the .gwbk, or a text starting with "FAIL". */
    public abstract String generateGatewayBackup();

    /** Restores a .gwbk; "Gateway backup restored" on success, else the reason. */
    public abstract String restoreBackup(String path, boolean restoreDisabled, boolean force);

    public String restoreBackup(String path, boolean restoreDisabled) {
        return restoreBackup(path, restoreDisabled, false);
    }

    public abstract void restart();

    /** Applies licence data returned by the activation server. */
    public abstract void activate(byte[] license) throws Exception;

    /** The activation request text for an offline activation of the key. */
    public abstract String createOfflineActivation(String licenseKey) throws Exception;

    /** Sends an encoded activation request to the activation server; its licence data, or a text starting with "FAIL". */
    public abstract String sendActivation(String activationRequest);

    /** Renews an activation; the licence data, or a text starting with "FAIL". */
    public abstract String reloadActivation(String activationRequest);

    public abstract String sendUnactivation(UnactivationNotice notice);

    public abstract String sendOfflineUnactivation();
}
