/*
 * Sends a set of tags, exported from a provider on this gateway, to remote gateways and optionally
 * to this gateway itself. The constructor passes the configured targets to the base task, and adds
 * the local server when the controller-as-target flag is set. queueOperation exports the
 * configured paths to JSON once and gzips it. It then makes one asynchronous service call per
 * available remote agent and registers each future with addServiceCall, while the local server is
 * imported in-process. Outcomes are reported per server through reportSuccess or reportFailure,
 * except that callbacks arriving after the task is stopped report nothing. The nested task type
 * builds instances from the stored extension-point configuration.
 */
package com.garvozo.eam.gateway.tasks.impl.sendtags;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.services.SendTagsService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.SendTagsTaskSettings;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.Nullable;

public class SendTagsTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "sendTags";

    /**
     * Loaded once from the resource bundle and used as a String.format pattern filled with the
     * completed-server count and the total server count.
     */
    private String updateMsg;

    private final SendTagsTaskSettings settings;



    public SendTagsTask(GatewayTaskConfig profile,
                        String taskName,
                        String taskType,
                        UUID taskId,
                        SendTagsTaskSettings settings,
                        EAMTaskListener listener,
                        String resourceName,
                        @Nullable JsonObject retrySettings) {


        super(profile, taskName, taskType, taskId, listener, settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);

        this.settings = settings;
        updateMsg = BundleUtil.get().getString("eam.tasks.sendTags.update.msg");


        // When the flag is set, this adds the local address to the base task's servers, which is
        // how the local server later reaches the localId branch of queueOperation.
        checkControllerAsTarget(settings);

    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendTagsTask";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        getLogger().debugf("(id=%s) Starting send tags task for %d servers. Servers: %s", getId(), servers.size(), servers.toString());

        String targetProvider = settings.getTargetTagProvider();
        String collisionPolicy = settings.getCollisionPolicy();

        // Paths are stored as one comma-separated string, so "[default]A/T1,[default]A/T2" becomes
        // two TagPath objects. Nothing is trimmed, so a space after a comma stays part of the next
        // path.
        String[] split = settings.getTagPaths().split(",");
        List<TagPath> tagPaths = new ArrayList<>(split.length);
        for (String path : split) {
            TagPath tagPath = TagPathParser.parse(path);
            tagPaths.add(tagPath);
        }

        // The export runs once, before any server is contacted. An empty path list or a missing
        // source provider throws out of queueOperation, so no call is made to any server.
        String tagJson = exportTagJson(tagPaths, context.getGatewayContext());

        // The try block closes the gzip stream, which writes the gzip trailer, so toByteArray must
        // come after the block to get a complete archive.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(tagJson.getBytes(StandardCharsets.UTF_8));
            gz.flush();
        }

        byte[] tagExport = bos.toByteArray();

        // The order is target provider, compressed bytes, collision policy. The truncated copy for
        // some agents relies on the collision policy being last.
        Object[] allParams = new Object[3];
        allParams[0] = targetProvider;
        allParams[1] = tagExport;
        allParams[2] = collisionPolicy;

        ServerId localId = context.getGatewayContext().getGatewayNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
        for (int i = 0; i < servers.size(); i++) {
            ServerId svr = servers.get(i);
            // The local server gets the uncompressed JSON and is imported synchronously by
            // handleControllerInstall, which always uses the Overwrite collision policy whatever
            // the settings say.
            if (localId.equals(svr)) {
                handleControllerInstall(context, targetProvider, tagJson);
                continue;
            }

            Agent agent = agentModel.getAgent(svr, false);

            // Servers whose agent is not available get no service call and no report from this
            // method.
            if (isAgentAvailable(context, svr)) {

                Version agentVersion = Version.parse(agent.getProperty(AgentProperty.Version));

                Object[] params = allParams;
                String method = "importJsonWithCollisionPolicy";
                // A non-dev agent with major version 7 gets a failure report and no call. Dev
                // builds skip both version checks and always receive the three-parameter
                // importJsonWithCollisionPolicy call.
                if (!agentVersion.isDev() && agentVersion.getMajor() < 8) {
                    reportFailure(context, svr, new Exception("Agent platform version must be 8.0 or later to receive tags from this controller"));
                    continue;
                } else if (!agentVersion.isDev() && agentVersion.isFutureVersion("8.1.39")) {
                    params = Arrays.copyOf(allParams, 2);
                    method = "importJson";
                }
                Future<?> future = context.getGatewayContext().getGatewayNetworkManager().getServiceManager().invokeAsync(
                        svr, SendTagsService.class, method, params,
                        (returnObj, throwable) ->
                        {
                    try {

                        // Calls that complete after the task is stopped are neither counted as
                        // successes nor reported as failures.
                        if (isStopped()) {
                            return;
                        }

                        if (throwable == null) {
                            // The remote result follows a string contract: blank means no
                            // response, a "FAIL:" prefix carries the error text, and anything else
                            // is success. For example, "FAIL:Provider missing" is reported with
                            // the message "Provider missing".
                            String result = (String) returnObj;
                            if (StringUtils.isBlank(result))
                                reportFailure(context, svr, new Exception(String.format("No response returned from '%s'", svr.getServerName())));
                            else if (result.startsWith("FAIL:")) {
                                reportFailure(context, svr, new Exception(result.substring("FAIL:".length())));
                            } else {
                                reportSuccess(context, svr);
                                context.updateStatusMessage(String.format(updateMsg,
                                        getCompletedServers(), totalServers));
                            }
                        } else {
                            // Cancellation produces no report, so cancelling pending calls does
                            // not turn them into failures.
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                        }
                    } catch (Exception t) {
                        // Any exception while handling the result, such as a return value that is
                        // not a String, is reported as a failure for that server instead of
                        // escaping the callback.
                        reportFailure(context, svr, t);
                    }
                });
                addServiceCall(future);
            }
        }
    }

    /**
     * Builds {"tag-exports":[{"tag-config":..., "path":...}, ...]}, the same structure that
     * handleControllerInstall reads back entry by entry.
     */
    private String exportTagJson(List<TagPath> tagPaths, GatewayContext context) throws Exception {
        if (tagPaths.isEmpty()) {
            throw new Exception("No tag paths specified");
        }

        // Only the first path's source selects the provider, and every path, including one naming
        // another source, is requested from that provider.
        String providerName = tagPaths.get(0).getSource();
        TagProvider provider = context.getTagManager().getTagProvider(providerName);
        if (provider == null) {
            throw new Exception(String.format("Tag provider '%s' not found", providerName));
        }

        JsonObject parentJson = new JsonObject();
        JsonArray tagExports = new JsonArray();
        parentJson.add("tag-exports", tagExports);

        // Waits at most 60 seconds for the configurations; a timeout or a failed lookup propagates
        // as an exception from get.
        List<TagConfigurationModel> editModels = provider.getTagConfigsAsync(tagPaths, true, true).get(60, TimeUnit.SECONDS);
        for (TagConfigurationModel editModel : editModels) {
            JsonObject tagExport = new JsonObject();
            tagExport.add("tag-config", TagUtilities.toJsonObject(editModel));
            // The full path is kept so that the importer can recover each tag's parent folder.
            tagExport.addProperty("path", editModel.getPath().toStringFull());
            tagExports.add(tagExport);
        }

        return TagUtilities.jsonToString(parentJson);
    }

    private void handleControllerInstall(TaskContext taskContext, String targetProvider, String tagExport) {
        ServerId localId = taskContext.getGatewayContext().getGatewayNetworkManager().getServerAddress();
        // The target provider is looked up by its configured name on this gateway and may differ
        // from the source provider used for the export.
        TagProvider tagProvider = taskContext.getGatewayContext().getTagManager().getTagProvider(targetProvider);

        if (tagProvider == null) {
            reportFailure(taskContext, localId, new Exception(String.format("Tag provider '%s' does not exist on this controller!", targetProvider)));
            return;
        }

        JsonElement jsonElement = TagUtilities.stringToJson(tagExport);
        if (!jsonElement.isJsonObject()) {
            reportFailure(taskContext, localId, new Exception("Tag data can't be formatted to jsonObject!"));
            return;
        }

        JsonArray tagExports = jsonElement.getAsJsonObject().getAsJsonArray("tag-exports");
        Map<TagPath, QualityCode> failedImports = new HashMap<>();
        for (JsonElement item : tagExports) {

            JsonObject tagsJson = new JsonObject();
            JsonArray editModel = new JsonArray();

            JsonObject export = item.getAsJsonObject();
            TagPath tagPath = TagPathParser.parseSafe(export.get("path").getAsString());

            // Each entry is wrapped as a one-element tags array under the encoding's tags key, so
            // every tag is imported as its own document.
            editModel.add(export.get("tag-config"));
            tagsJson.add(EncodingProps.Tags.getName(), editModel);
            String editModelStr = TagUtilities.jsonToString(tagsJson);

            try {
                // The tag is recreated under its original parent, so a tag at A/B/T is imported
                // into folder A/B of the target provider. Each non-good quality code is recorded;
                // when one path returns several, the map keeps only the last.
                tagProvider.importTagsAsync(tagPath.getParentPath(), editModelStr, "json", CollisionPolicy.Overwrite)
                        .get()
                        .stream()
                        .filter(QualityCode::isNotGood)
                        .forEach(qualityCode -> failedImports.put(tagPath, qualityCode));
            } catch (Exception e) {
                // An exception for one tag is recorded as an internal-error quality, and the loop
                // continues with the remaining tags.
                failedImports.put(tagPath, QualityUtils.makeInternalError(e));
            }
        }

        StringBuilder failedResults = new StringBuilder();
        failedImports.forEach((tagPath, qualityCode) -> failedResults.append(tagPath.toStringFull()).append(": ").append(qualityCode).append("\n"));

        // Success is reported only if no tag failed. Otherwise a single failure lists each failed
        // path with its quality code, one per line.
        if (failedImports.isEmpty()) {
            reportSuccess(taskContext, localId);
        } else {
            reportFailure(taskContext, localId, new Exception("Tag JSON import operation failed\n" + failedResults));
        }
    }

    private void checkControllerAsTarget(SendTagsTaskSettings settings) {
        if(settings.getControllerIsTargetKey()) {
            // The constructor receives no gateway context, so the local address comes from the
            // module hook's context.
            GatewayContext context = EAMGatewayHook.getInstance().getContext();
            ServerId id = context.getGatewayNetworkManager().getServerAddress();
            manuallyAddServer(id);
        }
    }

    public static class SendTagsTaskType extends AbstractEAMTaskType {

        public SendTagsTaskType(EAMTaskListener taskListener) {
            super("eam", TASK_TYPE, "eam.tasks.sendTags", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            // Missing settings raise IllegalStateException, and settings of another class fail the
            // cast inside map with ClassCastException.
            SendTagsTaskSettings settings = config.settings().map(s -> (SendTagsTaskSettings) s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class SendTagsTaskSettings"));

            // Each created instance gets a fresh random UUID as its task id.
            return new SendTagsTask(config.profile(), taskName, TASK_TYPE, UUID.randomUUID(), settings, getTaskListener(), resourceName, retrySettings);
        }

        @Override
        public boolean allowControllerAsTarget() {
            // Permits the controller itself to be selected as a target, which pairs with the
            // controller-as-target flag handled in the constructor.
            return true;
        }
    }
}
