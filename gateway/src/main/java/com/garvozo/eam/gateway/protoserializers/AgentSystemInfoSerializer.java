/*
 * Converts an agent's AgentSystemInfo, covering its server id, version, license keys, project list
 * and module versions, to and from its protobuf message. Server id and version are delegated to
 * their own serializers, scalar fields are copied one to one, and collections are rebuilt entry by
 * entry. The two directions mirror each other, apart from the license key's null handling and the
 * key lists turning into sets on the way back.
 */
package com.garvozo.eam.gateway.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProjectDetail;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.protocolbuffers.AgentProjectDetailProto;
import com.garvozo.eam.protocolbuffers.AgentProjectDetailProto.AgentProjectDetailPB;
import com.garvozo.eam.protocolbuffers.AgentSystemInfoProto.AgentSystemInfoPB;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB;
import com.garvozo.ignition.gateway.gan.protoserializers.VersionSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.protoserializers.ServerIdSerializer;
import com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AgentSystemInfoSerializer implements ProtobufSerializable<AgentSystemInfo, AgentSystemInfoPB> {

    /**
     * Held per instance so each conversion reuses the same nested serializers for the server id
     * and version.
     */
    private final ServerIdSerializer serverIdSerializer = new ServerIdSerializer();
    private final VersionSerializer versionSerializer = new VersionSerializer();

    @Override
    public AgentSystemInfoPB getProtoMsgInstance() {
        return AgentSystemInfoPB.getDefaultInstance();
    }

    @Override
    public AgentSystemInfoPB toProtobufMessage(AgentSystemInfo sysInfo) throws ProtobufSerializationException {
        ServerIdPB serverIdPB = serverIdSerializer.toProtobufMessage(sysInfo.getServerId());
        VersionPB versionPB = versionSerializer.toProtobufMessage(sysInfo.getVersion());

        // A missing license key is sent as an empty string because protobuf setters reject null;
        // browser URL, platform edition and cloud platform key have no such guard and must be
        // non-null here.
        AgentSystemInfoPB.Builder builder = AgentSystemInfoPB.newBuilder().setServerId(serverIdPB)
                .setLicenseKey(sysInfo.getLicenseKey() == null ? "" : sysInfo.getLicenseKey()).setVersion(versionPB)
                .setDemoExpired(sysInfo.isDemoExpired()).setBrowserUrl(sysInfo.getBrowserUrl())
                .setPlatformEdition(sysInfo.getPlatformEdition()).setCloudPlatformKey(sysInfo.getCloudPlatformKey());

        // Each project is reduced to its name and title; the list itself must not be null.
        List<AgentProjectDetail> projectDetails = sysInfo.getProjectDetails();
        List<AgentProjectDetailPB> pbProjDetails = new ArrayList<>();
        for (AgentProjectDetail detail : projectDetails) {
            AgentProjectDetailProto.AgentProjectDetailPB pb = AgentProjectDetailProto.AgentProjectDetailPB.newBuilder().setProjectName(detail.getProjectName())
                    .setProjectTitle(detail.getProjectTitle()).build();
            pbProjDetails.add(pb);
        }
        builder.addAllAgentProjectDetails(pbProjDetails);

        // Module versions go over as a map, and the leased and supplemental hardware keys as
        // repeated string lists in their iteration order.
        builder.putAllModuleVersions(sysInfo.getModuleVersions());
        builder.addAllLeasedKeys(sysInfo.getLeasedLicenseKeys());
        builder.addAllSupplementalHwKeys(sysInfo.getSupplementalHardwareLicenseKeys());

        return builder.build();
    }

    @Override
    public AgentSystemInfo fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        AgentSystemInfoPB pb = (AgentSystemInfoPB) theMessage;

        ServerId serverId = serverIdSerializer.fromProtobufMessage(pb.getServerId());
        Version version = versionSerializer.fromProtobufMessage(pb.getVersion());

        AgentSystemInfo sysInfo = new AgentSystemInfo();
        sysInfo.setServerId(serverId);
        // Any blank key, whether empty or whitespace only, becomes null again, undoing the empty
        // string the writer sends for a missing key.
        sysInfo.setLicenseKey(StringUtils.isBlank(pb.getLicenseKey()) ? null : pb.getLicenseKey());
        sysInfo.setVersion(version);
        sysInfo.setDemoExpired(pb.getDemoExpired());
        sysInfo.setBrowserUrl(pb.getBrowserUrl());
        sysInfo.setPlatformEdition(pb.getPlatformEdition());
        sysInfo.setCloudPlatformKey(pb.getCloudPlatformKey());

        List<AgentProjectDetailPB> projDetailsPb = pb.getAgentProjectDetailsList();
        List<AgentProjectDetail> projDetails = new ArrayList<>();
        for (AgentProjectDetailPB detailPb : projDetailsPb) {
            projDetails.add(new AgentProjectDetail(detailPb.getProjectName(), detailPb.getProjectTitle()));
        }
        sysInfo.setProjectDetails(projDetails);

        sysInfo.setModuleVersions(pb.getModuleVersionsMap());
        // Collecting into sets drops duplicates and order, so a sent list [A, A, B] arrives as the
        // set {A, B}.
        sysInfo.setLeasedLicenseKeys(pb.getLeasedKeysList().stream().collect(Collectors.toSet()));
        sysInfo.setSupplementalHardwareLicenseKeys(pb.getSupplementalHwKeysList().stream().collect(Collectors.toSet()));
        
        return sysInfo;
    }
}
