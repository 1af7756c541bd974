/*
 * Unactivates licenses on remote agents as an EAM task. queueOperation walks the target servers,
 * asks each agent's licensing service for its remote version, and starts asynchronous service
 * calls whose futures go to addServiceCall. Agents below version 1 get one legacy unactivation,
 * while newer agents get the keys selected for them, split into a hardware call and a leased call.
 * Hardware replies carry notices that this gateway sends on through
 * IgnitionGateway.sendUnactivation before deleting the agent's archived license file. Each
 * callback reports success or failure for its server and refreshes the status message.
 */
package com.garvozo.eam.gateway.tasks.impl.unactivatelicense;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.services.licensing.EamLicenseManager;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.UnactivateLicenseTaskSettings;
import com.garvozo.eam.gateway.tasks.UnactivateLicenses;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class UnactivateLicenseTask extends AbstractEAMTask {
    /**
     * Task type id shared by the task and by its type factory below.
     */
    public static final String TASK_TYPE = "unactivateLicense";
    public static final String TASK_SETTINGS_KEY = "taskSettings";

    /**
     * Bundle format string, filled with the completed-server count and totalServers after an agent
     * succeeds.
     */
    private final String updateMsg;
    /**
     * Monitor held around sendUnactivation, so callbacks of this task instance send their notices
     * one at a time.
     */
    private final Object activationLock = new Object();
    private final UnactivateLicenseTaskSettings settings;

    public UnactivateLicenseTask(
        UUID id,
        UnactivateLicenseTaskSettings settings,
        EAMTaskListener taskListener,
        GatewayTaskConfig profile,
        String taskName,
        String resourceName,
        @Nullable JsonObject retrySettings) {

        // The settings' target gateways and groups go to the base task along with the profile,
        // name and retry settings.
        super(profile, taskName, TASK_TYPE, id, taskListener,
              settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);
        this.settings = settings;
        // Read once here and reused by every callback.
        this.updateMsg = BundleUtil.get().getString("eam.tasks.unactivatelicense.update.msg");
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.UnactivateLicenseTask";
    }

    @Override
    protected void queueOperation(TaskContext context, final List<ServerId> servers) throws Exception {
        getLogger().infof("Starting unactivate license task for %d servers. Servers: %s", servers.size(), servers.toString());
        // Built once before the loop, so every agent looks up its keys in the same map.
        final HashMap<ServerId, Set<String>> allSelections = getSelections();

        for (int i = 0; i < servers.size(); i++) {

            ServerId svr = servers.get(i);
            // Agents that are not available get no service call.
            if (!isAgentAvailable(context, svr)) {
                continue;
            }

            // Retrieve the Service Manager.
            ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

            Service<LicensingService> licensingService = sm.getService(svr, LicensingService.class);
            // The remote version decides the protocol: a version below 1 takes the legacy path,
            // which unactivates without any key selection and ignores the selections.
            int remoteVersion = licensingService.getRemoteVersion();

            if (remoteVersion < 1) {
                initLegacyLicenseUnactivation(context, svr);
            } else {
                // Agents missing from the settings, or listed with no keys, are reported as
                // failures and get no service call.
                Set<String> selections = allSelections.get(svr);
                if (selections == null || selections.isEmpty()) {
                    reportFailure(context, svr, new Exception("No licenses were selected for unactivation for agent '%s'".formatted(svr.toDescriptiveString())));
                    continue;
                }

                Set<String> hardwareLicenses = new HashSet<>();
                Set<String> leasedLicenses = new HashSet<>();

                // Keys are split by EamLicenseManager.isLicenseLeased. For example, selections {A,
                // B} with only B leased give hardware {A} and leased {B}, so two separate calls
                // run and each reports for the same server.
                selections.forEach(selection -> {
                    if (EamLicenseManager.isLicenseLeased(selection)) {
                        leasedLicenses.add(selection);
                    } else {
                        hardwareLicenses.add(selection);
                    }
                });

                if (!hardwareLicenses.isEmpty()) {
                    initHardwareLicenseUnactivations(hardwareLicenses, context, svr);
                }

                if (!leasedLicenses.isEmpty()) {
                    initLeasedLicenseUnactivations(leasedLicenses, context, svr);
                }
            }
        }
    }

    /**
     * Maps each agent ID string from the settings to its license keys; if two entries name the
     * same agent, put keeps the later one.
     */
    private HashMap<ServerId, Set<String>> getSelections() throws JsonSyntaxException {
        HashMap<ServerId, Set<String>> licenseSelections = new HashMap<>();
        java.util.List<UnactivateLicenses> taskSettings = settings.getTaskSettings();

        for (UnactivateLicenses taskSetting : taskSettings) {
            ServerId agentId = ServerId.fromString(taskSetting.getAgentServerId());
            licenseSelections.put(agentId, taskSetting.getLicenseKeys());
        }
        return licenseSelections;
    }

    /**
     * Asks the agent to unactivate the given hardware keys. The reply is a JSON array of objects
     * with result, unactivationNotice and licenseKey fields.
     */
    private void initHardwareLicenseUnactivations(Set<String> licenseKeys, TaskContext context, ServerId svr) {
        Future<?> future = context.getGatewayContext().getGatewayNetworkManager().getServiceManager()
            .invokeAsync(
                svr,
                LicensingService.class,
                "unactivateHardwareLicenses",
                new Object[] {licenseKeys},
                (returnObj, throwable) -> {
                    try {

                        // Once the task is stopped, late replies are ignored and nothing is
                        // reported for the server.
                        if (isStopped()) {
                            return;
                        }

                        if (throwable == null) {
                            String result = (String) returnObj;
                            List<String> failMsgs = new ArrayList<>();

                            // The reply must be a JSON array of objects; any parse or cast error
                            // lands in the catch below and fails the server.
                            JsonArray json = (JsonArray) JsonParser.parseString(result);
                            List<JsonElement> elements = json.asList();

                            for (JsonElement element : elements) {
                                JsonObject item = (JsonObject) element;

                                String unactivateResult = item.get("result").getAsString();

                                // A result starting with FAIL is collected. Any other result comes
                                // with a notice that is forwarded, and its key decides which
                                // archived license file is removed.
                                if (unactivateResult.startsWith("FAIL")) {
                                    failMsgs.add(unactivateResult);
                                } else {
                                    processHardwareLicenseUnactivation(
                                        context,
                                        svr,
                                        item.get("unactivationNotice").getAsString(),
                                        item.get("licenseKey").getAsString()
                                    );
                                }
                            }

                            // All FAIL results go into one exception. For example, two failing
                            // keys give one message whose text is the two-element list. This block
                            // reports success only when no result failed.
                            if (!failMsgs.isEmpty()) {
                                reportFailure(context, svr, new Exception(failMsgs.toString()));
                            } else {
                                reportSuccess(context, svr);
                                context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                            }
                        } else {
                            // A cancelled call is reported as neither success nor failure; any
                            // other throwable is cast to Exception for reporting.
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                        }
                    } catch (Exception t) {
                        reportFailure(context, svr, t);
                    }
                }
            );

        addServiceCall(future);
    }

    /**
     * Same call pattern for leased keys, but FAIL results are only logged as warnings and the
     * server is still reported as successful. No notice is forwarded and no license file is
     * removed.
     */
    private void initLeasedLicenseUnactivations(Set<String> licenseKeys, TaskContext context, ServerId svr) {
        Future<?> future = context.getGatewayContext().getGatewayNetworkManager().getServiceManager()
            .invokeAsync(
                svr,
                LicensingService.class,
                "unactivateLeasedLicenses",
                new Object[] {licenseKeys},
                (returnObj, throwable) -> {

                    if (throwable == null) {
                        String result = (String) returnObj;

                        JsonArray json = (JsonArray) JsonParser.parseString(result);
                        List<JsonElement> elements = json.asList();

                        for (JsonElement element : elements) {
                            JsonObject item = (JsonObject) element;

                            String unactivateResult = item.get("result").getAsString();

                            if (unactivateResult.startsWith("FAIL")) {
                                getLogger().warnf("Agent '%s' reported unactivation error: %s", svr.toDescriptiveString(),
                                    unactivateResult);
                            }
                        }

                        reportSuccess(context, svr);
                        context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                    } else {
                        if (!(throwable instanceof CancellationException)) {
                            reportFailure(context, svr, (Exception) throwable);
                        }
                    }
                }
            );

        addServiceCall(future);
    }

    /*
     * Agents with a remote licensing service version below 1 send back an UnactivationNotice
     * that the gateway forwards to the IA activation server before removing the agent's license file.
     */
    private void initLegacyLicenseUnactivation(TaskContext context, ServerId svr) {
        // No arguments are sent; the returned string is the notice itself.
        Future<?> future = context.getGatewayContext().getGatewayNetworkManager().getServiceManager().invokeAsync(
            svr, LicensingService.class, "unactivateLicense", null,
            (returnObj, throwable) -> {
                try {
                    if (isStopped()) {
                        return;
                    }

                    if (throwable == null) {
                        String result = (String) returnObj;
                        // An empty key sends processing down the primary-license path, since
                        // StringUtils.isBlank is true for an empty string.
                        processHardwareLicenseUnactivation(context, svr, result, "");
                        reportSuccess(context, svr);
                        context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                    } else {
                        if (!(throwable instanceof CancellationException)) {
                            reportFailure(context, svr, (Exception) throwable);
                        }
                    }
                } catch (Exception t) {
                    reportFailure(context, svr, t);
                }
            }
        );

        addServiceCall(future);
    }

    /**
     * Turns one agent reply into a finished unactivation. An empty or FAIL reply fails the server;
     * otherwise the reply is decoded as an UnactivationNotice and sent on, and an accepted answer
     * leads to removal of the archived license file. Failures are reported here, so callers see no
     * exception from this step.
     */
    private void processHardwareLicenseUnactivation(TaskContext context, ServerId svr, String result, String licenseKey) {
        if (result == null || result.isEmpty()) {
            reportFailure(context, svr,
                new Exception(String.format("No response returned from '%s'", svr.getServerName())));
        } else {
            if (result.startsWith("FAIL")) {
                reportFailure(context, svr, new Exception(result));
            } else {
                UnactivationNotice un = null;

                try {
                    un = new UnactivationNotice(result);
                } catch (Exception e) {
                    getLogger().error("Could not decode UnactivationNotice", e);
                    reportFailure(context, svr, e);
                }

                // A decode failure has already been reported, so processing stops without
                // contacting the activation server.
                if (un == null){
                    return;
                }

                try {
                    IgnitionGateway gateway = IgnitionGateway.get();

                    String wsResult = null;
                    //Activation lock prevents multiple remote agents from
                    //making simultaneous webservice calls on the same gateway
                    synchronized (activationLock) {
                        wsResult = gateway.sendUnactivation(un);
                    }

                    // Empty or FAIL answers become IOExceptions, so the catch below reports them
                    // together with the delete errors.
                    if (wsResult == null || wsResult.isEmpty()) {
                        throw new IOException("No response returned from IA activation server");
                    }

                    if (wsResult.startsWith("FAIL")) {
                        throw new IOException(wsResult);
                    }

                    // A blank key marks the primary license; any other key names a secondary
                    // license file to remove.
                    if (StringUtils.isBlank(licenseKey)) {
                        deletePrimaryHardwareLicense(svr);
                    } else {
                        deleteHardwareSecondaryLicense(svr, licenseKey);
                    }
                } catch (Exception e) {
                    reportFailure(context, svr, e);
                }
            }
        }
    }

    /**
     * Rethrows with the agent's name added, so the message shows whose license.ipl could not be
     * removed.
     */
    private void deletePrimaryHardwareLicense(ServerId svr) throws IOException {
        try {
            Archiver.getInstance().removeLicenseFile(svr);
        } catch (IOException ioe) {
            throw new IOException(String.format("Could not delete license.ipl for agent '%s': %s", svr.getServerName(),
                    ioe.getMessage()));
        }
    }

    private void deleteHardwareSecondaryLicense(ServerId svr, String licenseKey) throws IOException {
        Archiver.getInstance().removeSecondaryLicenseFile(svr, licenseKey);
    }

    /**
     * Factory for this task type; each call builds a task with a fresh random UUID from the stored
     * config.
     */
    public static class UnactivateLicenseTaskType extends AbstractEAMTaskType {

        public UnactivateLicenseTaskType(EAMTaskListener taskListener) {
            super("eam", TASK_TYPE, "eam.tasks.unactivatelicense", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config,
                                    String taskName, String resourceName, @Nullable JsonObject retrySettings) {

            // An absent settings record throws IllegalStateException; a present one is cast to
            // UnactivateLicenseTaskSettings.
            UnactivateLicenseTaskSettings settings = config.settings()
                .map(s -> (UnactivateLicenseTaskSettings) s)
                .orElseThrow(() -> new IllegalStateException("Settings record is not class UnactivateLicenseTaskSettings"));

            return new UnactivateLicenseTask(UUID.randomUUID(), settings, getTaskListener(), config.profile(), taskName,
                resourceName, retrySettings);
        }
    }
}
