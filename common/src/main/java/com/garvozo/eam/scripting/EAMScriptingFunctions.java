/*
 * Declares the RPC interface under package id "eam", covering agent groups, status and history
 * queries, running tasks and sending tags. SERIALIZER lets BasicAgentInfo travel as a protobuf
 * message, converting it to and from BasicAgentInfoPb field by field, including its nested
 * Version. The two records carry one row each of agent status and agent history query results.
 */
package com.garvozo.eam.scripting;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.eam.rpc.proto.gen.BasicAgentInfoProto;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.protocolbuffers.VersionProto;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RpcInterface(packageId = "eam")
public interface EAMScriptingFunctions {

    /**
     * The adapter takes the Java class, a parser from raw bytes, a Java-to-proto converter and a
     * proto-to-Java converter, in that order, so both directions of a call share one mapping.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .addProtoAdapter(
            BasicAgentInfo.class,
            b -> BasicAgentInfoProto.BasicAgentInfoPb.parseFrom((byte[]) b),
            obj -> {
                BasicAgentInfo basicAgentInfo = (BasicAgentInfo) obj;
                Version version = basicAgentInfo.getPlatformVersion();
                // Version fields map one to one, with getRevision going to rev and getBuildNumber
                // going to build, so a round trip keeps all eight values.
                VersionProto.VersionPB versionPb = VersionProto.VersionPB.newBuilder()
                    .setMajor(version.getMajor())
                    .setMinor(version.getMinor())
                    .setRev(version.getRevision())
                    .setBuild(version.getBuildNumber())
                    .setBeta(version.getBeta())
                    .setRc(version.getRc())
                    .setDev(version.isDev())
                    .setSnapshot(version.isSnapshot())
                    .build();

                // Generated protobuf setters reject null, so server id, name, agent group and
                // edition must be non-null or the conversion throws NullPointerException.
                return BasicAgentInfoProto.BasicAgentInfoPb.newBuilder()
                    .setServerId(basicAgentInfo.getServerId())
                    .setName(basicAgentInfo.getName())
                    .setVersion(versionPb)
                    .setAgentGroup(basicAgentInfo.getAgentGroup())
                    .setPlatformEdition(basicAgentInfo.getPlatformEdition())
                    .build();
            },
            (b) -> {
                // Fields never set on the message come back as protobuf defaults, such as empty
                // strings and zero, rather than null.
                BasicAgentInfoProto.BasicAgentInfoPb basicAgentInfoPb = (BasicAgentInfoProto.BasicAgentInfoPb) b;
                VersionProto.VersionPB v = basicAgentInfoPb.getVersion();
                // Constructor arguments follow the same order as the proto fields: major, minor,
                // rev, build, beta, rc, dev, snapshot.
                var version = new Version(
                    v.getMajor(),
                    v.getMinor(),
                    v.getRev(),
                    v.getBuild(),
                    v.getBeta(),
                    v.getRc(),
                    v.getDev(),
                    v.getSnapshot()
                );

                return BasicAgentInfo.getBuilder()
                    .setServerId(basicAgentInfoPb.getServerId())
                    .setName(basicAgentInfoPb.getName())
                    .setAgentGroup(basicAgentInfoPb.getAgentGroup())
                    .setPlatformVersion(version)
                    .setPlatformEdition(basicAgentInfoPb.getPlatformEdition())
                    .build();
            }
        )
        .build();

    List<String> getGroups() throws IllegalStateException;

    /**
     * The boxed Boolean lets callers pass null as well as true or false.
     */
    List<AgentStatusInfo> queryAgentStatus(
        List<String> groupIds,
        List<String> agentIds,
        Boolean isConnected)
        throws IllegalStateException;

    /**
     * limit and offset page through the result rows for the given time window.
     */
    List<AgentHistoryInfo> queryAgentHistory(
        List<String> groupIds,
        List<String> agentIds,
        Date startTime,
        Date endTime,
        int limit,
        int offset) throws IllegalStateException;

    UIResponse runTask(String taskname, String owner, boolean isRetry);

    boolean isController();

    Map<String, List<BasicAgentInfo>> getGroupsAgentsInternal(Boolean isRunning, Boolean excludeRedundantBackup);

    /**
     * The three send-tags methods work together: this one returns a string, and the other two each
     * take a task name.
     */
    String initSendTags(String targetProvider, List<String> agentIds, List<TagPath> tagPaths, boolean saveTask, boolean targetController, String collisionPolicy) throws Exception;

    Map<String, String> getSendTagsResults(String taskName);

    Map<String, String> cancelSendTags(String taskName);

    String getControllerName();

    /**
     * The running state is carried both as text and as an int, and lastCommunication is a long.
     */
    record AgentStatusInfo(
        String agentName,
        String nodeRole,
        String agentGroup,
        long lastCommunication,
        boolean isConnected,
        boolean isRunning,
        String runningState,
        int runningStateInt,
        String licenseKey,
        String version
    ) {
    }

    /**
     * The event level is likewise carried both as text and as an int, alongside a numeric id.
     */
    record AgentHistoryInfo(
        int id,
        String agentName,
        String agentRole,
        long eventTime,
        String eventCategory,
        String eventType,
        String eventSource,
        String eventLevel,
        int eventLevelInt,
        String message
    ) {
    }

}
