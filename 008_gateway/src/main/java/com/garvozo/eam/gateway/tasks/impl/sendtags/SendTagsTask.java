/*
 * Sends a set of tags from the controller gateway to target gateways. queueOperation parses the
 * stored comma-separated paths, reads their configurations from the source provider and builds a
 * JSON export, then gzips it. It imports the JSON locally when a target is the controller itself.
 * For each other agent it checks the connection and the platform version, then calls
 * SendTagsService.importJson asynchronously with the target provider name and the compressed
 * bytes. Each outcome is reported per server through reportSuccess or reportFailure.
 * SendTagsTaskType creates instances from the stored records and builds the configuration wizard
 * and summary.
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
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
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
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class SendTagsTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "sendTags";

    private String updateMsg = BundleUtil.get().getString("eam.tasks.sendTags.update.msg");

    public SendTagsTask(String taskName, String taskType, UUID id, SendTagsSettingsRecord settings, EAMTaskListener taskListener) {
        super(taskName, taskType, id, settings, taskListener);
        // Runs in the constructor so that, when the flag is set, the controller's address is
        // registered before any operation is queued.
        checkControllerAsTarget(settings);
    }

    protected String getLoggerName() {
        return "EAM.Tasks.SendTagsTask";
    }


    @Override
    protected void queueOperation(final TaskContext context, final List<ServerId> servers) throws Exception {
        getLogger().debugf("(id=%s) Starting send tags task for %d servers. Servers: %s",
            getId(), servers.size(), servers.toString());

        SendTagsSettingsRecord settings = (SendTagsSettingsRecord) getSettingsRecord();
        String targetProvider = settings.getTargetTagProvider();
        // Each entry, such as "[default]Folder/Tag", is parsed into a TagPath. The stored form
        // ends in a comma, and split drops the trailing empty string.
        String[] split = settings.getTagPaths().split(",");
        List<TagPath> tagPaths = new ArrayList<>(split.length);
        for (String path : split) {
        	TagPath tagPath = TagPathParser.parse(path);
			tagPaths.add(tagPath);
		}

        // Built once and shared by all targets. The controller install uses the plain JSON, while
        // remote agents get the gzipped bytes.
        String tagJson = exportTagJson(tagPaths, context.getGatewayContext());
        
		GZIPOutputStream gz = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			gz = new GZIPOutputStream(bos);
			gz.write(tagJson.getBytes("UTF-8"));
			gz.flush();
		} finally {
			// Closing the GZIP stream writes its trailer into bos, so bos is read only after the
			// finally block; reading it earlier would yield an incomplete archive.
			IOUtils.closeQuietly(gz);
		}
        byte[] tagExport = bos.toByteArray();

        
        Object[] params = new Object[]{targetProvider, tagExport};
        // Adds this batch to the servers already completed, so the progress message can read, for
        // example, "3 of 5" when 0 are done and 5 are queued.
        final int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);

        ServerId localId = context.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
        for (int i = 0; i < servers.size(); i++) {
            // final so we can reference it from the returned callback
            final ServerId svr = servers.get(i);
            // The local gateway bypasses the remote service and imports synchronously on this
            // thread.
            if (localId.equals(svr)) {
                // the controller itself is a target: import the tags locally
                handleControllerInstall(context, targetProvider, tagJson);
            } else {
                // The agent is looked up by server id. An agent that is not running is failed
                // immediately and gets no service call.
                final Agent agent = agentModel.getAgent(svr, false);

                // first, if the agent is not running, we cannot install tags
                if (!agent.isRunning()) {
                    reportFailure(context, svr, new Exception(String.format("Agent '%s' " +
                        "is currently not connected", svr.getServerName())));
                    continue;
                }
                
                String versionStr = agent.getProperty(AgentProperty.Version);
                // This literal is rewritten to "dev" before Version.parse, so a development build
                // passes the check below through isDev.
                if (versionStr.equals("(Dev Version)")) {
                	versionStr = "dev";
                }
                Version agentVersion = Version.parse(versionStr);
                // Dev builds skip this check. A non-dev agent reporting major version 7 fails here
                // and is never sent the tags.
                if (!agentVersion.isDev() && agentVersion.getMajor() < 8) {
                    reportFailure(context, svr, new Exception("Agent platform version must be 8.0 or later to receive tags from this controller"));
                    continue;
                }

                Future<?> future = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager().
                    invokeAsync(svr, SendTagsService.class, "importJson", params,
                        (returnObj, throwable) -> {
                        try {
                            if (!isStopped()) {
                                if (throwable == null) {
                                    String result = (String) returnObj;
                                    if (StringUtils.isBlank(result)) {
                                        reportFailure(context, svr, new Exception(String.format("No response returned from '%s'", svr.getServerName())));
                                    } else if (result.startsWith("FAIL:")) {
                                        reportFailure(context, svr, new Exception(result.substring("FAIL:".length())));
                                    } else {
                                        reportSuccess(context, svr);
                                        context.updateStatusMessage(String.format(updateMsg,
                                            getCompletedServers(), totalServers));
                                    }
                                } else if (!(throwable instanceof CancellationException)) {
                                    reportFailure(context, svr, (Exception) throwable);
                                }
                            }
                        } catch (Exception t) {
                            reportFailure(context, svr, t);
                        }
                    });
                // Registers the pending call with the base task.
                addServiceCall(future);
            }
        }
    }

    private String exportTagJson(List<TagPath> tagPaths, GatewayContext context) throws Exception {
        // Only the first path's source is used to choose the provider, so every path is read from
        // that one provider. For example, "[default]A,[other]B" reads both paths from "default".
        if (tagPaths.isEmpty()) {
            throw new Exception("No tag paths specified");
        }

        String providerName = tagPaths.get(0).getSource();

        TagProvider provider = context.getTagManager().getTagProvider(providerName);
        if (provider == null) {
            throw new Exception(String.format("Tag provider '%s' not found", providerName));
        }

        JsonObject parentJson = new JsonObject();
        JsonArray tagExports = new JsonArray();
        parentJson.add("tag-exports", tagExports);

        // Waits at most 60 seconds for the configurations; a timeout propagates out of
        // queueOperation as an exception.
        List<TagConfigurationModel> editModels = provider.getTagConfigsAsync(tagPaths, true, true).get(60, TimeUnit.SECONDS);
        for (TagConfigurationModel editModel : editModels) {
            JsonObject tagExport = new JsonObject();
            tagExport.add("tag-config", TagUtilities.toJsonObject(editModel));
            // Each export entry pairs a tag's configuration with its full path, which
            // handleControllerInstall later uses to choose the import location.
            tagExport.addProperty("path", editModel.getPath().toStringFull());
            tagExports.add(tagExport);
        }

        return TagUtilities.jsonToString(parentJson);
    }

    /**
     * Imports the exported JSON into the named provider on the controller and reports a single
     * result for the local server. It fails early when the provider does not exist or the JSON is
     * not an object.
     */
    private void handleControllerInstall(TaskContext taskContext, String targetTagProvider, String tagJson) {
        ServerId localId = taskContext.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();
        TagProvider tagProvider = taskContext.getGatewayContext().getTagManager().getTagProvider(targetTagProvider);

        if (tagProvider == null) {
            Exception exception = new Exception(String.format("Tag provider '%s' does not exist on this controller!", targetTagProvider));
            reportFailure(taskContext, localId, exception);
            return;
        }

        JsonElement jsonElement = TagUtilities.stringToJson(tagJson);
        if (!jsonElement.isJsonObject()) {
            Exception exception = new Exception("Tag data can't be formatted to jsonObject!");
            reportFailure(taskContext, localId, exception);
            return;
        }
        JsonArray tagExports = jsonElement.getAsJsonObject().getAsJsonArray("tag-exports");

        Map<TagPath, QualityCode> failedImports = new HashMap<>();
        // Each tag is imported on its own, under the parent of its original path, with Overwrite.
        // An error on one tag is recorded and the loop continues with the rest.
        for (JsonElement item : tagExports) {
            JsonObject tagsJson = new JsonObject();
            JsonArray editModel = new JsonArray();
            JsonObject export = item.getAsJsonObject();
            TagPath tagPath = TagPathParser.parseSafe(export.get("path").getAsString());
            editModel.add(export.get("tag-config"));
            // Wraps the single tag configuration in an array under the Tags property name, the
            // shape that importTagsAsync is given here.
            tagsJson.add(EncodingProps.Tags.getName(), editModel);

            String editModelStr = TagUtilities.jsonToString(tagsJson);
            try {
                List<QualityCode> importResult =
                    tagProvider.importTagsAsync(tagPath.getParentPath(), editModelStr, "json",
                        CollisionPolicy.Overwrite).get();

                // Any quality that is not good marks the path as failed. The map keeps one code
                // per path, so if several codes are bad the last one is kept.
                importResult.stream()
                    .filter(QualityCode::isNotGood)
                    .forEach(qualityCode -> failedImports.put(tagPath, qualityCode));
            } catch (Exception e) {
                failedImports.put(tagPath, QualityUtils.makeInternalError(e));
            }
        }

        StringBuilder failedResults = new StringBuilder();
        failedImports.forEach((tagPath, qualityCode) ->
            failedResults.append(tagPath.toStringFull()).append(": ").append(qualityCode.toString()).append("\n"));

        // Success only when no path recorded a failure. Otherwise a single failure lists each path
        // with its quality code, one per line.
        if (failedImports.isEmpty())
            reportSuccess(taskContext, localId);
        else {
            Exception exception = new Exception("Tag JSON import operation failed\n" + failedResults);
            reportFailure(taskContext, localId, exception);
        }
    }

    private void checkControllerAsTarget(SendTagsSettingsRecord settings) {
        if (settings.getControllerIsTarget()) {
            GatewayContext context = EAMGatewayHook.getInstance().getContext();
            manuallyAddServer(context.getGatewayAreaNetworkManager().getServerAddress());
        }
    }

    public static class SendTagsTaskType extends AbstractEAMTaskType {

        public SendTagsTaskType(EAMTaskListener taskListener) {
            super("sendTags", "eam.tasks.sendTags", true, false, taskListener);
        }

        /**
         * Each instance gets a fresh random UUID, and its settings are the record linked to the
         * given gateway task record.
         */
        public Task createInstance(final GatewayContext context, final GatewayTaskRecord gatewayRecord) {
            return new SendTagsTask(gatewayRecord.getName(), TASK_TYPE, UUID.randomUUID(),
                (SendTagsSettingsRecord) findProfileSettingsRecord(context, gatewayRecord), getTaskListener());
        }

        @Override
        public boolean allowControllerAsTarget() {
            return true;
        }

        @Override
        public void buildWizardModel(final WizardModel model, final IModel<? extends List<? extends PersistentRecord>> dataModel) {
            super.buildWizardModel(model, dataModel);
            model.add(new SendTagsSettingsStep(dataModel));
            super.addWizardSummary(model, dataModel, getSummaryItems());
        }

        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return SendTagsSettingsRecord.META;
        }

        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return SendTagsSettingsRecord.Profile;
        }

        @Override
        public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
            List<EAMTaskSummaryPanel.SummaryItem> summaryItems = new ArrayList<>();

            EAMTaskSummaryPanel.SummaryItem controllerAsTarget = new EAMTaskSummaryPanel.SummaryItem(
                BundleUtil.get().getStringLenient("eam.tasks.controllerIsTarget"));
            controllerAsTarget.setJsonKey("controllerIsTargetKey");

            EAMTaskSummaryPanel.SummaryItem targetProvider = new EAMTaskSummaryPanel.SummaryItem(
                BundleUtil.get().getStringLenient("eam.tasks.sendTags.summary.provider"));
            targetProvider.setJsonKey(SendTagsSettingsRecord.TARGETPROVIDER_SETTINGS_KEY);

            EAMTaskSummaryPanel.SummaryItem tagPaths = new EAMTaskSummaryPanel.SummaryItem(
                BundleUtil.get().getStringLenient("eam.tasks.sendTags.summary.tagPaths"));
            tagPaths.setJsonKey(SendTagsSettingsRecord.TAG_PATHS_SETTINGS_KEY);

            summaryItems.add(controllerAsTarget);
            summaryItems.add(targetProvider);
            summaryItems.add(tagPaths);
            return summaryItems;
        }

    }
}
