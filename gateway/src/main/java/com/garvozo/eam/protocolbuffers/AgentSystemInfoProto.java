/*
 * Defines the AgentSystemInfoPB protocol-buffer message, its descriptors and a Builder that
 * produces it. The message is an immutable value holding a ServerIdPB, a VersionPB, a demoExpired
 * flag, a list of AgentProjectDetailPB records, three more strings besides licenseKey, a
 * string-to-string map and two string lists. Data enters through Builder setters or through
 * PARSER, which runs Builder.mergeFrom(CodedInputStream) over the wire tags and then buildPartial.
 * It leaves through writeTo and getSerializedSize, which emit only non-default fields in ascending
 * field-number order. Builder and message keep separate presence bit masks with different layouts,
 * and buildPartial0 translates one into the other while freezing lists and the map so the new
 * message can share them. The static block at the end must finish before any message is used,
 * because getDescriptor and every reflection accessor read the descriptors and accessor tables it
 * builds.
 */
package com.garvozo.eam.protocolbuffers;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.VersionProto;
import com.garvozo.metro.protocolbuffers.ServerIdProto;

/**
 * Holder for the message type and the static descriptor state; all of that state lives in static
 * fields set by the static block at the end, and the private constructor keeps the holder itself
 * from being instantiated.
 */
public final class AgentSystemInfoProto {
    private AgentSystemInfoProto() {
    }

    /**
     * The body is empty, so any registry passed in comes back unchanged; callers that register
     * extensions for every message class can still call it.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The double cast makes overload resolution pick the ExtensionRegistryLite method above;
        // without it the call would resolve to this same method and recurse until the stack
        // overflows.
        registerAllExtensions((ExtensionRegistryLite) (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both the message and its Builder, so code that only reads
     * fields can accept either; on a Builder each getter reflects the current, not yet built,
     * state.
     */
    public interface AgentSystemInfoPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:eam.protobuf.AgentSystemInfoPB)
            MessageOrBuilder {

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         *
         * @return Whether the serverId field is set.
         */
        boolean hasServerId();

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         *
         * @return The serverId.
         */
        com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB getServerId();

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         */
        com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder getServerIdOrBuilder();

        /**
         * <code>string licenseKey = 2;</code>
         *
         * @return The licenseKey.
         */
        java.lang.String getLicenseKey();

        /**
         * <code>string licenseKey = 2;</code>
         *
         * @return The bytes for licenseKey.
         */
        com.google.protobuf.ByteString
        getLicenseKeyBytes();

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         *
         * @return Whether the version field is set.
         */
        boolean hasVersion();

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         *
         * @return The version.
         */
        com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB getVersion();

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         */
        com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder getVersionOrBuilder();

        /**
         * <code>bool demoExpired = 4;</code>
         *
         * @return The demoExpired.
         */
        boolean getDemoExpired();

        /**
         * Returns the field 5 records in order; on the message this is the stored list itself, on
         * the Builder an unmodifiable view or the nested field builder's list.
         */
        java.util.List<AgentProjectDetailProto.AgentProjectDetailPB> getAgentProjectDetailsList();

        /**
         * The index must lie between 0 and the count minus one; otherwise the backing list throws
         * IndexOutOfBoundsException.
         */
        AgentProjectDetailProto.AgentProjectDetailPB getAgentProjectDetails(int index);

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        int getAgentProjectDetailsCount();

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        java.util.List<? extends AgentProjectDetailProto.AgentProjectDetailPBOrBuilder>
        getAgentProjectDetailsOrBuilderList();

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        AgentProjectDetailProto.AgentProjectDetailPBOrBuilder getAgentProjectDetailsOrBuilder(
                int index);

        /**
         * <code>string browserUrl = 6;</code>
         *
         * @return The browserUrl.
         */
        java.lang.String getBrowserUrl();

        /**
         * <code>string browserUrl = 6;</code>
         *
         * @return The bytes for browserUrl.
         */
        com.google.protobuf.ByteString
        getBrowserUrlBytes();

        /**
         * <code>string platformEdition = 7;</code>
         *
         * @return The platformEdition.
         */
        java.lang.String getPlatformEdition();

        /**
         * <code>string platformEdition = 7;</code>
         *
         * @return The bytes for platformEdition.
         */
        com.google.protobuf.ByteString
        getPlatformEditionBytes();

        /**
         * <code>string cloudPlatformKey = 8;</code>
         *
         * @return The cloudPlatformKey.
         */
        java.lang.String getCloudPlatformKey();

        /**
         * <code>string cloudPlatformKey = 8;</code>
         *
         * @return The bytes for cloudPlatformKey.
         */
        com.google.protobuf.ByteString
        getCloudPlatformKeyBytes();

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        int getModuleVersionsCount();

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        boolean containsModuleVersions(
                java.lang.String key);

        /**
         * Use {@link #getModuleVersionsMap()} instead.
         */
        @java.lang.Deprecated
        java.util.Map<java.lang.String, java.lang.String>
        getModuleVersions();

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        java.util.Map<java.lang.String, java.lang.String>
        getModuleVersionsMap();

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        /* nullable */
        java.lang.String getModuleVersionsOrDefault(
                java.lang.String key,
                /* nullable */
                java.lang.String defaultValue);

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        java.lang.String getModuleVersionsOrThrow(
                java.lang.String key);

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @return A list containing the supplementalHwKeys.
         */
        java.util.List<java.lang.String>
        getSupplementalHwKeysList();

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @return The count of supplementalHwKeys.
         */
        int getSupplementalHwKeysCount();

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @param index The index of the element to return.
         * @return The supplementalHwKeys at the given index.
         */
        java.lang.String getSupplementalHwKeys(int index);

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the supplementalHwKeys at the given index.
         */
        com.google.protobuf.ByteString
        getSupplementalHwKeysBytes(int index);

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @return A list containing the leasedKeys.
         */
        java.util.List<java.lang.String>
        getLeasedKeysList();

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @return The count of leasedKeys.
         */
        int getLeasedKeysCount();

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @param index The index of the element to return.
         * @return The leasedKeys at the given index.
         */
        java.lang.String getLeasedKeys(int index);

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the leasedKeys at the given index.
         */
        com.google.protobuf.ByteString
        getLeasedKeysBytes(int index);
    }

    /**
     * Protobuf type {@code eam.protobuf.AgentSystemInfoPB}
     */
    @SuppressWarnings("serial")
    public static final class AgentSystemInfoPB extends
            com.google.protobuf.GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:eam.protobuf.AgentSystemInfoPB)
            AgentSystemInfoPBOrBuilder {
        private static final long serialVersionUID = 0L;
        /**
         * Presence bits for the two message-typed fields only: 0x1 marks serverId and 0x2 marks
         * version. The Builder uses a wider layout in which version is 0x4, and buildPartial0
         * remaps it, so adding a message-typed field means updating both layouts together.
         */
        private int bitField0_;

        // Use AgentSystemInfoPB.newBuilder() to construct.
        private AgentSystemInfoPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
            // This constructor only passes the builder to the base class, which keeps the
            // builder's unknown fields; the Builder then fills the fields through
            // buildPartialRepeatedFields and buildPartial0 after the object exists.
            super(builder);
        }

        /**
         * Sets each non-message field to its proto3 default: empty strings and the shared empty
         * lists. serverId_ and version_ stay null, which the getters map to the nested default
         * instances, and moduleVersions_ stays null, which internalGetModuleVersions maps to an
         * empty map field. DEFAULT_INSTANCE and newInstance are both made this way.
         */
        private AgentSystemInfoPB() {
            licenseKey_ = "";
            agentProjectDetails_ = java.util.Collections.emptyList();
            browserUrl_ = "";
            platformEdition_ = "";
            cloudPlatformKey_ = "";
            supplementalHwKeys_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();
            leasedKeys_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();
        }

        /**
         * Hook the protobuf runtime calls when it needs a blank instance of this type; the
         * parameter is never read.
         */
        @Override
        @SuppressWarnings({ "unused" })
        protected java.lang.Object newInstance(
                UnusedPrivateParameter unused) {
            return new AgentSystemInfoPB();
        }

        /**
         * Returns the message descriptor, which the outer class's static block takes as the first
         * message type of the file descriptor.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_descriptor;
        }

        @SuppressWarnings({ "rawtypes" })
        @Override
        protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
                int number) {
            // Field 9 is the only map field, so map reflection for it resolves to moduleVersions;
            // any other number is a caller error, for example 10 throws RuntimeException with the
            // text "Invalid map field number: 10".
            switch (number) {
                case 9:
                    return internalGetModuleVersions();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the shared accessor table to this class and
            // its Builder on first use, finding accessor methods by the camel-case names listed in
            // the static block; later calls get the same table back already bound.
            return AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AgentSystemInfoPB.class, Builder.class);
        }

        /**
         * Field-number constants; hashCode mixes them in before each value so that equal values in
         * different fields give different hashes.
         */
        public static final int SERVERID_FIELD_NUMBER = 1;
        /**
         * Null on the default instance and whenever the Builder had no serverId; readers go
         * through getServerId, which substitutes the default instance.
         */
        private com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB serverId_;

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         *
         * @return Whether the serverId field is set.
         */
        @Override
        public boolean hasServerId() {
            // Tests bit 0x1, which buildPartial0 sets only when the Builder marked serverId
            // present; a clear bit with a null serverId_ is the absent state.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         *
         * @return The serverId.
         */
        @Override
        public com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB getServerId() {
            // Never returns null: an absent field yields ServerIdPB's default instance, so callers
            // must use hasServerId to tell absent from present but empty.
            return serverId_ == null ? com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.getDefaultInstance() : serverId_;
        }

        /**
         * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
         */
        @Override
        public com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder getServerIdOrBuilder() {
            // The stored ServerIdPB already implements the OrBuilder view, so the same object, or
            // the default instance, is returned without wrapping.
            return serverId_ == null ? com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.getDefaultInstance() : serverId_;
        }

        public static final int LICENSEKEY_FIELD_NUMBER = 2;
        /**
         * Holds either a String or a UTF-8 ByteString; each getter produces the form it needs and
         * writes it back here as a cache. volatile makes that cached replacement visible to other
         * threads reading the same shared message.
         */
        @SuppressWarnings("serial")
        private volatile java.lang.Object licenseKey_ = "";

        /**
         * <code>string licenseKey = 2;</code>
         *
         * @return The licenseKey.
         */
        @Override
        public java.lang.String getLicenseKey() {
            java.lang.Object ref = licenseKey_;
            if (ref instanceof java.lang.String) {
                return (java.lang.String) ref;
            } else {
                // Reached when the value was stored as bytes, for example after
                // setLicenseKeyBytes; the bytes are decoded once and the String is cached so later
                // calls return it directly.
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                java.lang.String s = bs.toStringUtf8();
                licenseKey_ = s;
                return s;
            }
        }

        /**
         * <code>string licenseKey = 2;</code>
         *
         * @return The bytes for licenseKey.
         */
        @Override
        public com.google.protobuf.ByteString
        getLicenseKeyBytes() {
            java.lang.Object ref = licenseKey_;
            if (ref instanceof java.lang.String) {
                // The reverse conversion: the String is encoded to UTF-8 once and the ByteString
                // cached, so the field can switch form each time the other getter is called, but
                // the value stays the same.
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (java.lang.String) ref);
                licenseKey_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Field number of version, used by hashCode; presence lives in bit 0x2 of bitField0_.
         */
        public static final int VERSION_FIELD_NUMBER = 3;
        private com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB version_;

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         *
         * @return Whether the version field is set.
         */
        @Override
        public boolean hasVersion() {
            // The message checks bit 0x2 for version, while the Builder tracks the same field at
            // 0x4; buildPartial0 converts between the two.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         *
         * @return The version.
         */
        @Override
        public com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB getVersion() {
            // Never null: an absent version yields VersionPB's default instance, so only
            // hasVersion tells whether it was present.
            return version_ == null ? com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.getDefaultInstance() : version_;
        }

        /**
         * <code>.common.protobuf.VersionPB version = 3;</code>
         */
        @Override
        public com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder getVersionOrBuilder() {
            // The stored VersionPB doubles as its own OrBuilder view, so no wrapper is made.
            return version_ == null ? com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.getDefaultInstance() : version_;
        }

        public static final int DEMOEXPIRED_FIELD_NUMBER = 4;
        /**
         * proto3 bool without presence: false is both the default and the unset state, so writeTo
         * skips it and an input without field 4 leaves false.
         */
        private boolean demoExpired_ = false;

        /**
         * <code>bool demoExpired = 4;</code>
         *
         * @return The demoExpired.
         */
        @Override
        public boolean getDemoExpired() {
            return demoExpired_;
        }

        public static final int AGENTPROJECTDETAILS_FIELD_NUMBER = 5;
        @SuppressWarnings("serial")
        private java.util.List<AgentProjectDetailProto.AgentProjectDetailPB> agentProjectDetails_;

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        @Override
        public java.util.List<AgentProjectDetailProto.AgentProjectDetailPB> getAgentProjectDetailsList() {
            return agentProjectDetails_;
        }

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        @Override
        public java.util.List<? extends AgentProjectDetailProto.AgentProjectDetailPBOrBuilder>
        getAgentProjectDetailsOrBuilderList() {
            // The element type already implements the OrBuilder interface, so the same list serves
            // as the OrBuilder view with no copy.
            return agentProjectDetails_;
        }

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        @Override
        public int getAgentProjectDetailsCount() {
            // Size of the stored list; 0 for the default instance, whose list is the shared empty
            // list.
            return agentProjectDetails_.size();
        }

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        @Override
        public AgentProjectDetailProto.AgentProjectDetailPB getAgentProjectDetails(int index) {
            // Returns the element at index; an index outside 0 to count minus one makes the list
            // throw IndexOutOfBoundsException.
            return agentProjectDetails_.get(index);
        }

        /**
         * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
         */
        @Override
        public AgentProjectDetailProto.AgentProjectDetailPBOrBuilder getAgentProjectDetailsOrBuilder(
                int index) {
            // Same element as getAgentProjectDetails, typed as the read-only view.
            return agentProjectDetails_.get(index);
        }

        public static final int BROWSERURL_FIELD_NUMBER = 6;
        @SuppressWarnings("serial")
        private volatile java.lang.Object browserUrl_ = "";

        /**
         * <code>string browserUrl = 6;</code>
         *
         * @return The browserUrl.
         */
        @Override
        public java.lang.String getBrowserUrl() {
            java.lang.Object ref = browserUrl_;
            if (ref instanceof java.lang.String) {
                return (java.lang.String) ref;
            } else {
                // Decodes stored bytes once and caches the String, so later calls skip the UTF-8
                // decode.
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                java.lang.String s = bs.toStringUtf8();
                browserUrl_ = s;
                return s;
            }
        }

        /**
         * <code>string browserUrl = 6;</code>
         *
         * @return The bytes for browserUrl.
         */
        @Override
        public com.google.protobuf.ByteString
        getBrowserUrlBytes() {
            java.lang.Object ref = browserUrl_;
            if (ref instanceof java.lang.String) {
                // Encodes the String once and caches the ByteString for later byte access.
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (java.lang.String) ref);
                browserUrl_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int PLATFORMEDITION_FIELD_NUMBER = 7;
        @SuppressWarnings("serial")
        private volatile java.lang.Object platformEdition_ = "";

        /**
         * <code>string platformEdition = 7;</code>
         *
         * @return The platformEdition.
         */
        @Override
        public java.lang.String getPlatformEdition() {
            java.lang.Object ref = platformEdition_;
            if (ref instanceof java.lang.String) {
                return (java.lang.String) ref;
            } else {
                // Decodes stored bytes once and caches the String result.
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                java.lang.String s = bs.toStringUtf8();
                platformEdition_ = s;
                return s;
            }
        }

        /**
         * <code>string platformEdition = 7;</code>
         *
         * @return The bytes for platformEdition.
         */
        @Override
        public com.google.protobuf.ByteString
        getPlatformEditionBytes() {
            java.lang.Object ref = platformEdition_;
            if (ref instanceof java.lang.String) {
                // Encodes once and caches the ByteString, replacing the cached String.
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (java.lang.String) ref);
                platformEdition_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int CLOUDPLATFORMKEY_FIELD_NUMBER = 8;
        @SuppressWarnings("serial")
        private volatile java.lang.Object cloudPlatformKey_ = "";

        /**
         * <code>string cloudPlatformKey = 8;</code>
         *
         * @return The cloudPlatformKey.
         */
        @Override
        public java.lang.String getCloudPlatformKey() {
            java.lang.Object ref = cloudPlatformKey_;
            if (ref instanceof java.lang.String) {
                return (java.lang.String) ref;
            } else {
                // Decodes stored bytes once and caches the String result.
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                java.lang.String s = bs.toStringUtf8();
                cloudPlatformKey_ = s;
                return s;
            }
        }

        /**
         * <code>string cloudPlatformKey = 8;</code>
         *
         * @return The bytes for cloudPlatformKey.
         */
        @Override
        public com.google.protobuf.ByteString
        getCloudPlatformKeyBytes() {
            java.lang.Object ref = cloudPlatformKey_;
            if (ref instanceof java.lang.String) {
                // Encodes once and caches the ByteString, replacing the cached String.
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (java.lang.String) ref);
                cloudPlatformKey_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int MODULEVERSIONS_FIELD_NUMBER = 9;

        /**
         * Lazily loaded holder for the map's default entry, whose key and value are both STRING
         * with empty-string defaults. The holder class initializes on first access, after the
         * outer static block has built the entry descriptor it reads. The entry is the prototype
         * used for empty map fields, for parsing each entry and for measuring and writing entries.
         */
        private static final class ModuleVersionsDefaultEntryHolder {
            static final com.google.protobuf.MapEntry<
                    java.lang.String, java.lang.String> defaultEntry =
                    com.google.protobuf.MapEntry
                            .<java.lang.String, java.lang.String>newDefaultInstance(
                                    AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_descriptor,
                                    com.google.protobuf.WireFormat.FieldType.STRING,
                                    "",
                                    com.google.protobuf.WireFormat.FieldType.STRING,
                                    "");
        }

        @SuppressWarnings("serial")
        private com.google.protobuf.MapField<
                java.lang.String, java.lang.String> moduleVersions_;

        private com.google.protobuf.MapField<java.lang.String, java.lang.String>
        internalGetModuleVersions() {
            // Substitutes an empty MapField for null so readers never see null; the substitute is
            // not stored back.
            if (moduleVersions_ == null) {
                return com.google.protobuf.MapField.emptyMapField(
                        ModuleVersionsDefaultEntryHolder.defaultEntry);
            }
            return moduleVersions_;
        }

        public int getModuleVersionsCount() {
            // Counts the entries of the map view; a message without a map counts 0.
            return internalGetModuleVersions().getMap().size();
        }

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        @Override
        public boolean containsModuleVersions(
                java.lang.String key) {
            // A null key is rejected with NullPointerException("map key") before the lookup.
            if (key == null) {
                throw new NullPointerException("map key");
            }
            return internalGetModuleVersions().getMap().containsKey(key);
        }

        /**
         * Use {@link #getModuleVersionsMap()} instead.
         */
        @Override
        @java.lang.Deprecated
        public java.util.Map<java.lang.String, java.lang.String> getModuleVersions() {
            // Kept only as an alias; it returns the same map as getModuleVersionsMap.
            return getModuleVersionsMap();
        }

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        @Override
        public java.util.Map<java.lang.String, java.lang.String> getModuleVersionsMap() {
            // Edits are made through the Builder's put, putAll and remove methods, not through
            // this map.
            return internalGetModuleVersions().getMap();
        }

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        @Override
        /* nullable */
        public java.lang.String getModuleVersionsOrDefault(
                java.lang.String key,
                /* nullable */
                java.lang.String defaultValue) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            java.util.Map<java.lang.String, java.lang.String> map =
                    internalGetModuleVersions().getMap();
            // containsKey decides between the stored value and the caller's defaultValue, which
            // may be null. Example: with entries {"a" -> "1"}, key "a" gives "1" and key "b" gives
            // defaultValue.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        /**
         * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
         */
        @Override
        public java.lang.String getModuleVersionsOrThrow(
                java.lang.String key) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            java.util.Map<java.lang.String, java.lang.String> map =
                    internalGetModuleVersions().getMap();
            // A missing key throws IllegalArgumentException with no message, where the OrDefault
            // variant would fall back instead.
            if (!map.containsKey(key)) {
                throw new java.lang.IllegalArgumentException();
            }
            return map.get(key);
        }

        public static final int SUPPLEMENTALHWKEYS_FIELD_NUMBER = 10;
        /**
         * LazyStringArrayList can keep each element as a String or a ByteString; writeTo and
         * getSerializedSize read elements through getRaw to use whichever form is stored.
         */
        @SuppressWarnings("serial")
        private com.google.protobuf.LazyStringArrayList supplementalHwKeys_ =
                com.google.protobuf.LazyStringArrayList.emptyList();

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @return A list containing the supplementalHwKeys.
         */
        public com.google.protobuf.ProtocolStringList
        getSupplementalHwKeysList() {
            // Returns the stored list itself; on a built message it was frozen by buildPartial0 or
            // is the shared empty list.
            return supplementalHwKeys_;
        }

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @return The count of supplementalHwKeys.
         */
        public int getSupplementalHwKeysCount() {
            // Number of elements; 0 for the default instance.
            return supplementalHwKeys_.size();
        }

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @param index The index of the element to return.
         * @return The supplementalHwKeys at the given index.
         */
        public java.lang.String getSupplementalHwKeys(int index) {
            // Returns the element as a String, converting from bytes when it is stored that way.
            return supplementalHwKeys_.get(index);
        }

        /**
         * <code>repeated string supplementalHwKeys = 10;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the supplementalHwKeys at the given index.
         */
        public com.google.protobuf.ByteString
        getSupplementalHwKeysBytes(int index) {
            // Returns the element as UTF-8 bytes, converting from a String when needed.
            return supplementalHwKeys_.getByteString(index);
        }

        public static final int LEASEDKEYS_FIELD_NUMBER = 11;
        /**
         * Same lazy String-or-bytes list as supplementalHwKeys_, serialized under field 11.
         */
        @SuppressWarnings("serial")
        private com.google.protobuf.LazyStringArrayList leasedKeys_ =
                com.google.protobuf.LazyStringArrayList.emptyList();

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @return A list containing the leasedKeys.
         */
        public com.google.protobuf.ProtocolStringList
        getLeasedKeysList() {
            // Returns the stored list itself, frozen by buildPartial0 or the shared empty list.
            return leasedKeys_;
        }

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @return The count of leasedKeys.
         */
        public int getLeasedKeysCount() {
            // Number of elements; 0 for the default instance.
            return leasedKeys_.size();
        }

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @param index The index of the element to return.
         * @return The leasedKeys at the given index.
         */
        public java.lang.String getLeasedKeys(int index) {
            // Returns the element as a String; the index must be within the list.
            return leasedKeys_.get(index);
        }

        /**
         * <code>repeated string leasedKeys = 11;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the leasedKeys at the given index.
         */
        public com.google.protobuf.ByteString
        getLeasedKeysBytes(int index) {
            // Returns the element as UTF-8 bytes.
            return leasedKeys_.getByteString(index);
        }

        /**
         * Memo for isInitialized: -1 not yet computed, 1 initialized, 0 not initialized.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The message has no required fields, so the first call records 1 and returns true,
            // and later calls take the early return.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Each field is written only when it differs from its default: message fields when
            // their presence bit is set, strings when non-empty, the bool when true, lists per
            // element. Example: a message holding only licenseKey "k" writes tag 18 (2<<3 | 2),
            // length 1 and one byte, 3 bytes in all.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getServerId());
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(licenseKey_)) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 2, licenseKey_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(3, getVersion());
            }
            // false is never written, so a receiver cannot tell false from absent.
            if (demoExpired_ != false) {
                output.writeBool(4, demoExpired_);
            }
            // Each element becomes its own length-delimited record with tag 42 (5<<3 | 2), in list
            // order.
            for (int i = 0; i < agentProjectDetails_.size(); i++) {
                output.writeMessage(5, agentProjectDetails_.get(i));
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(browserUrl_)) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 6, browserUrl_);
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(platformEdition_)) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 7, platformEdition_);
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(cloudPlatformKey_)) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 8, cloudPlatformKey_);
            }
            // Each map entry is written as a nested key/value message under field 9, shaped by the
            // default entry prototype.
            com.google.protobuf.GeneratedMessageV3
                    .serializeStringMapTo(
                            output,
                            internalGetModuleVersions(),
                            ModuleVersionsDefaultEntryHolder.defaultEntry,
                            9);
            // One tag per element, not packed; getRaw lets an element held as bytes be written
            // without decoding.
            for (int i = 0; i < supplementalHwKeys_.size(); i++) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 10, supplementalHwKeys_.getRaw(i));
            }
            for (int i = 0; i < leasedKeys_.size(); i++) {
                com.google.protobuf.GeneratedMessageV3.writeString(output, 11, leasedKeys_.getRaw(i));
            }
            // Unknown fields kept from parsing go last, so data for fields this schema lacks is
            // passed on unchanged.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until computed; the message is immutable, so the first result is
            // cached for every later call.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                // computeMessageSize counts the tag, the length prefix and the nested message's
                // own size.
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, getServerId());
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(licenseKey_)) {
                // computeStringSize accepts either stored form of the string and counts tag,
                // length prefix and UTF-8 bytes.
                size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, licenseKey_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(3, getVersion());
            }
            if (demoExpired_ != false) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBoolSize(4, demoExpired_);
            }
            // Each record adds its own tag and length prefix, matching the per-element writes in
            // writeTo.
            for (int i = 0; i < agentProjectDetails_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(5, agentProjectDetails_.get(i));
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(browserUrl_)) {
                size += com.google.protobuf.GeneratedMessageV3.computeStringSize(6, browserUrl_);
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(platformEdition_)) {
                size += com.google.protobuf.GeneratedMessageV3.computeStringSize(7, platformEdition_);
            }
            if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(cloudPlatformKey_)) {
                size += com.google.protobuf.GeneratedMessageV3.computeStringSize(8, cloudPlatformKey_);
            }
            // Each entry is built as a MapEntry only to be measured, so the first size computation
            // allocates one object per entry.
            for (java.util.Map.Entry<java.lang.String, java.lang.String> entry : internalGetModuleVersions().getMap().entrySet()) {
                com.google.protobuf.MapEntry<java.lang.String, java.lang.String>
                        moduleVersions__ = ModuleVersionsDefaultEntryHolder.defaultEntry.newBuilderForType()
                        .setKey(entry.getKey())
                        .setValue(entry.getValue())
                        .build();
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(9, moduleVersions__);
            }
            {
                // Sums each element's length prefix plus its UTF-8 bytes; one tag byte per element
                // is added after, because tag 82 (10<<3 | 2) fits in a single varint byte.
                // Example: elements "ab" and "c" give (1+2)+(1+1)=5 data bytes plus 2 tag bytes, 7
                // in all.
                int dataSize = 0;
                for (int i = 0; i < supplementalHwKeys_.size(); i++) {
                    dataSize += computeStringSizeNoTag(supplementalHwKeys_.getRaw(i));
                }
                size += dataSize;
                size += 1 * getSupplementalHwKeysList().size();
            }
            {
                // Same rule for field 11, whose tag 90 (11<<3 | 2) also fits in one byte.
                int dataSize = 0;
                for (int i = 0; i < leasedKeys_.size(); i++) {
                    dataSize += computeStringSizeNoTag(leasedKeys_.getRaw(i));
                }
                size += dataSize;
                size += 1 * getLeasedKeysList().size();
            }
            // Unknown fields count toward the size because writeTo appends them.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final java.lang.Object obj) {
            // Identity returns true at once; an object of another type is left to the base class
            // comparison.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AgentSystemInfoPB)) {
                return super.equals(obj);
            }
            AgentSystemInfoPB other = (AgentSystemInfoPB) obj;

            // Presence must match before contents are compared, so an absent serverId is unequal
            // to a present default one.
            if (hasServerId() != other.hasServerId()) return false;
            if (hasServerId()) {
                if (!getServerId()
                        .equals(other.getServerId())) return false;
            }
            // Strings are compared as decoded values, which may decode and cache either side's
            // stored bytes.
            if (!getLicenseKey()
                    .equals(other.getLicenseKey())) return false;
            if (hasVersion() != other.hasVersion()) return false;
            if (hasVersion()) {
                if (!getVersion()
                        .equals(other.getVersion())) return false;
            }
            // Plain bool comparison; there is no presence for this field.
            if (getDemoExpired()
                    != other.getDemoExpired()) return false;
            if (!getAgentProjectDetailsList()
                    .equals(other.getAgentProjectDetailsList())) return false;
            if (!getBrowserUrl()
                    .equals(other.getBrowserUrl())) return false;
            if (!getPlatformEdition()
                    .equals(other.getPlatformEdition())) return false;
            if (!getCloudPlatformKey()
                    .equals(other.getCloudPlatformKey())) return false;
            // Compares the two map fields as wholes, so entry order does not matter.
            if (!internalGetModuleVersions().equals(
                    other.internalGetModuleVersions())) return false;
            if (!getSupplementalHwKeysList()
                    .equals(other.getSupplementalHwKeysList())) return false;
            if (!getLeasedKeysList()
                    .equals(other.getLeasedKeysList())) return false;
            // Unknown fields take part, so two messages with equal known fields but different
            // retained unknown data are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 means not yet computed; a computed hash that is itself 0 is recomputed on each
            // call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from 41, then mixes the descriptor hash with multiplier 19, so the first step
            // gives 19*41 + descriptorHash = 779 + descriptorHash.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Each contributing field mixes in 37*hash plus its field number, then 53*hash plus
            // its value's hash; message fields count only when present.
            if (hasServerId()) {
                hash = (37 * hash) + SERVERID_FIELD_NUMBER;
                hash = (53 * hash) + getServerId().hashCode();
            }
            // Strings and the bool always contribute, even at their defaults, which keeps equal
            // messages hashing equally.
            hash = (37 * hash) + LICENSEKEY_FIELD_NUMBER;
            hash = (53 * hash) + getLicenseKey().hashCode();
            if (hasVersion()) {
                hash = (37 * hash) + VERSION_FIELD_NUMBER;
                hash = (53 * hash) + getVersion().hashCode();
            }
            hash = (37 * hash) + DEMOEXPIRED_FIELD_NUMBER;
            hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
                    getDemoExpired());
            // Lists and the map contribute only when non-empty, so an empty collection hashes like
            // an absent one, matching equals.
            if (getAgentProjectDetailsCount() > 0) {
                hash = (37 * hash) + AGENTPROJECTDETAILS_FIELD_NUMBER;
                hash = (53 * hash) + getAgentProjectDetailsList().hashCode();
            }
            hash = (37 * hash) + BROWSERURL_FIELD_NUMBER;
            hash = (53 * hash) + getBrowserUrl().hashCode();
            hash = (37 * hash) + PLATFORMEDITION_FIELD_NUMBER;
            hash = (53 * hash) + getPlatformEdition().hashCode();
            hash = (37 * hash) + CLOUDPLATFORMKEY_FIELD_NUMBER;
            hash = (53 * hash) + getCloudPlatformKey().hashCode();
            if (!internalGetModuleVersions().getMap().isEmpty()) {
                hash = (37 * hash) + MODULEVERSIONS_FIELD_NUMBER;
                hash = (53 * hash) + internalGetModuleVersions().hashCode();
            }
            if (getSupplementalHwKeysCount() > 0) {
                hash = (37 * hash) + SUPPLEMENTALHWKEYS_FIELD_NUMBER;
                hash = (53 * hash) + getSupplementalHwKeysList().hashCode();
            }
            if (getLeasedKeysCount() > 0) {
                hash = (37 * hash) + LEASEDKEYS_FIELD_NUMBER;
                hash = (53 * hash) + getLeasedKeysList().hashCode();
            }
            // Unknown fields are folded in last with multiplier 29, matching their part in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static AgentSystemInfoPB parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // The byte-array, ByteString and ByteBuffer overloads go through PARSER, which throws
            // InvalidProtocolBufferException on malformed input with the fields read so far
            // attached.
            return PARSER.parseFrom(data);
        }

        public static AgentSystemInfoPB parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Same path with a registry for extension lookup; this schema declares no extensions.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AgentSystemInfoPB parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AgentSystemInfoPB parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AgentSystemInfoPB parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AgentSystemInfoPB parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AgentSystemInfoPB parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Stream overloads report errors from the stream as IOException instead of wrapping
            // them.
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static AgentSystemInfoPB parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static AgentSystemInfoPB parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Reads a varint length prefix first and parses exactly that many bytes, so several
            // messages can be read one after another from one stream.
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static AgentSystemInfoPB parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static AgentSystemInfoPB parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            // Reads from an existing CodedInputStream, which the caller keeps using for whatever
            // follows.
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static AgentSystemInfoPB parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // A new, empty Builder for this type, the same as newBuilder().
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Starts from DEFAULT_INSTANCE.toBuilder, which takes the blank-Builder path.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(AgentSystemInfoPB prototype) {
            // Copies the prototype's non-default fields into a blank Builder through mergeFrom.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // A Builder made from DEFAULT_INSTANCE skips merging, as there is nothing to copy; any
            // other message is merged field by field into a new Builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A Builder made with a parent reports its changes to that parent through onChanged,
            // which is how edits to a nested builder reach the outer one.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code eam.protobuf.AgentSystemInfoPB}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:eam.protobuf.AgentSystemInfoPB)
                AgentSystemInfoPBOrBuilder {
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message's, from the outer static block.
                return AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_descriptor;
            }

            @SuppressWarnings({ "rawtypes" })
            protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
                    int number) {
                // Read-side map reflection: field 9 is the only map, any other number throws.
                switch (number) {
                    case 9:
                        return internalGetModuleVersions();
                    default:
                        throw new RuntimeException(
                                "Invalid map field number: " + number);
                }
            }

            @SuppressWarnings({ "rawtypes" })
            protected com.google.protobuf.MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
                    int number) {
                switch (number) {
                    case 9:
                        // Write-side map reflection goes through internalGetMutableModuleVersions,
                        // which copies a shared map before writing and marks the map bit.
                        return internalGetMutableModuleVersions();
                    default:
                        throw new RuntimeException(
                                "Invalid map field number: " + number);
                }
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Binds the accessor table to the message and Builder classes on first use.
                return AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                AgentSystemInfoPB.class, Builder.class);
            }

            // Construct using com.garvozo.eam.protocolbuffers.AgentSystemInfoProto.AgentSystemInfoPB.newBuilder()
            private Builder() {
                // Field builders are created eagerly only under the runtime's
                // alwaysUseFieldBuilders flag; otherwise each is made on first use.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                // The parent is stored by the base class before any field builder is created, so
                // field builders made here link to it.
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // When the flag is on, all three message-typed fields switch to field-builder mode
                // at once, nulling their plain fields.
                if (com.google.protobuf.GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                    getServerIdFieldBuilder();
                    getVersionFieldBuilder();
                    getAgentProjectDetailsFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets every field to its default; nested field builders are disposed so they
                // stop reporting to this Builder.
                super.clear();
                // Clearing all bits drops presence for every field and ownership of the
                // agentProjectDetails list in one step.
                bitField0_ = 0;
                serverId_ = null;
                if (serverIdBuilder_ != null) {
                    serverIdBuilder_.dispose();
                    serverIdBuilder_ = null;
                }
                licenseKey_ = "";
                version_ = null;
                if (versionBuilder_ != null) {
                    versionBuilder_.dispose();
                    versionBuilder_ = null;
                }
                demoExpired_ = false;
                // With a repeated field builder present it is cleared but kept, and
                // agentProjectDetails_ stays null because the field builder owns the elements.
                if (agentProjectDetailsBuilder_ == null) {
                    agentProjectDetails_ = java.util.Collections.emptyList();
                } else {
                    agentProjectDetails_ = null;
                    agentProjectDetailsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000010);
                browserUrl_ = "";
                platformEdition_ = "";
                cloudPlatformKey_ = "";
                // The map is cleared through the mutable accessor, which copies it first when it
                // is shared with a built message, so that message keeps its entries.
                internalGetMutableModuleVersions().clear();
                // Both string lists fall back to the shared empty list rather than clearing in
                // place, so a list shared with a built message is left alone.
                supplementalHwKeys_ =
                        com.google.protobuf.LazyStringArrayList.emptyList();
                leasedKeys_ =
                        com.google.protobuf.LazyStringArrayList.emptyList();
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return AgentSystemInfoProto.internal_static_eam_protobuf_AgentSystemInfoPB_descriptor;
            }

            @Override
            public AgentSystemInfoPB getDefaultInstanceForType() {
                return AgentSystemInfoPB.getDefaultInstance();
            }

            @Override
            public AgentSystemInfoPB build() {
                // Adds the initialization check on top of buildPartial; with no required fields
                // the check passes.
                AgentSystemInfoPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public AgentSystemInfoPB buildPartial() {
                // The repeated message list is handed over first, then buildPartial0 copies the
                // other fields only when some bit is set; with no bits set the new message keeps
                // its constructor defaults for those fields.
                AgentSystemInfoPB result = new AgentSystemInfoPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Lets the base class record that a message was built from the current state.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(AgentSystemInfoPB result) {
                // Without a field builder, a list this Builder owns (bit 0x10) is wrapped
                // unmodifiable and the bit cleared, so a later add here copies it instead of
                // changing the built message's list; a list it does not own is passed on as it is.
                // With a field builder, that builder produces the list.
                if (agentProjectDetailsBuilder_ == null) {
                    if (((bitField0_ & 0x00000010) != 0)) {
                        agentProjectDetails_ = java.util.Collections.unmodifiableList(agentProjectDetails_);
                        bitField0_ = (bitField0_ & ~0x00000010);
                    }
                    result.agentProjectDetails_ = agentProjectDetails_;
                } else {
                    result.agentProjectDetails_ = agentProjectDetailsBuilder_.build();
                }
            }

            private void buildPartial0(AgentSystemInfoPB result) {
                // Translates builder bits into message bits: serverId 0x1 stays 0x1 and version
                // 0x4 becomes 0x2, while strings, the bool, the map and lists have no message bit
                // and are copied only when their builder bit shows they were set. Example: builder
                // bits 0x5 give message bits 0x3.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // A live field builder takes precedence over serverId_, which is null while
                    // the field builder exists.
                    result.serverId_ = serverIdBuilder_ == null
                            ? serverId_
                            : serverIdBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // The raw Object is copied, so the message starts with the same String or
                    // ByteString form.
                    result.licenseKey_ = licenseKey_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // Same choice as serverId: the field builder's result if one exists, else
                    // version_.
                    result.version_ = versionBuilder_ == null
                            ? version_
                            : versionBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.demoExpired_ = demoExpired_;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.browserUrl_ = browserUrl_;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.platformEdition_ = platformEdition_;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.cloudPlatformKey_ = cloudPlatformKey_;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    // The map is frozen and shared with the message; the next write on this
                    // Builder copies it in internalGetMutableModuleVersions.
                    result.moduleVersions_ = internalGetModuleVersions();
                    result.moduleVersions_.makeImmutable();
                }
                if (((from_bitField0_ & 0x00000200) != 0)) {
                    // Freezing before sharing means the next add here goes through
                    // ensureSupplementalHwKeysIsMutable, which finds the list unmodifiable and
                    // copies it.
                    supplementalHwKeys_.makeImmutable();
                    result.supplementalHwKeys_ = supplementalHwKeys_;
                }
                if (((from_bitField0_ & 0x00000400) != 0)) {
                    // Same freeze-then-share step for field 11.
                    leasedKeys_.makeImmutable();
                    result.leasedKeys_ = leasedKeys_;
                }
                // ORed in, so bits the message already had are kept.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                // These overrides only narrow the return type to Builder for chaining; the work is
                // the base class's.
                return super.clone();
            }

            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                // The same concrete type takes the typed merge below; any other Message is merged
                // by the base class through descriptor-based reflection.
                if (other instanceof AgentSystemInfoPB) {
                    return mergeFrom((AgentSystemInfoPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(AgentSystemInfoPB other) {
                // Merging the default instance changes nothing, so it returns at once without
                // calling onChanged.
                if (other == AgentSystemInfoPB.getDefaultInstance()) return this;
                if (other.hasServerId()) {
                    // A present nested message is merged field by field into the current one, not
                    // simply replaced.
                    mergeServerId(other.getServerId());
                }
                // proto3 strings merge by replacement, but only when the other value is non-empty,
                // so an empty string in other never clears this one; the raw Object is copied so
                // bytes stay undecoded.
                if (!other.getLicenseKey().isEmpty()) {
                    licenseKey_ = other.licenseKey_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.hasVersion()) {
                    mergeVersion(other.getVersion());
                }
                // Only true is merged, so merging false never resets a true flag.
                if (other.getDemoExpired() != false) {
                    setDemoExpired(other.getDemoExpired());
                }
                // When this list is empty it adopts other's list by reference and clears the
                // ownership bit 0x10, so the first later edit copies it; otherwise elements are
                // appended to a private copy. Example: [a] merged with [b, c] gives [a, b, c].
                if (agentProjectDetailsBuilder_ == null) {
                    if (!other.agentProjectDetails_.isEmpty()) {
                        if (agentProjectDetails_.isEmpty()) {
                            agentProjectDetails_ = other.agentProjectDetails_;
                            bitField0_ = (bitField0_ & ~0x00000010);
                        } else {
                            ensureAgentProjectDetailsIsMutable();
                            agentProjectDetails_.addAll(other.agentProjectDetails_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.agentProjectDetails_.isEmpty()) {
                        // An empty field builder is disposed and replaced by the adopted list, and
                        // is made again only under alwaysUseFieldBuilders; a non-empty one appends
                        // other's records.
                        if (agentProjectDetailsBuilder_.isEmpty()) {
                            agentProjectDetailsBuilder_.dispose();
                            agentProjectDetailsBuilder_ = null;
                            agentProjectDetails_ = other.agentProjectDetails_;
                            bitField0_ = (bitField0_ & ~0x00000010);
                            agentProjectDetailsBuilder_ =
                                    com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getAgentProjectDetailsFieldBuilder() : null;
                        } else {
                            agentProjectDetailsBuilder_.addAllMessages(other.agentProjectDetails_);
                        }
                    }
                }
                if (!other.getBrowserUrl().isEmpty()) {
                    browserUrl_ = other.browserUrl_;
                    bitField0_ |= 0x00000020;
                    onChanged();
                }
                if (!other.getPlatformEdition().isEmpty()) {
                    platformEdition_ = other.platformEdition_;
                    bitField0_ |= 0x00000040;
                    onChanged();
                }
                if (!other.getCloudPlatformKey().isEmpty()) {
                    cloudPlatformKey_ = other.cloudPlatformKey_;
                    bitField0_ |= 0x00000080;
                    onChanged();
                }
                // Other's entries are merged into a private copy of this map, a key present in
                // both ending with other's value; this runs even when other's map is empty.
                internalGetMutableModuleVersions().mergeFrom(
                        other.internalGetModuleVersions());
                bitField0_ |= 0x00000100;
                // Same adopt-or-append rule as field 5; the adopted list is frozen, and
                // ensureSupplementalHwKeysIsMutable checks isModifiable, not the bit, so the next
                // edit copies it.
                if (!other.supplementalHwKeys_.isEmpty()) {
                    if (supplementalHwKeys_.isEmpty()) {
                        supplementalHwKeys_ = other.supplementalHwKeys_;
                        bitField0_ |= 0x00000200;
                    } else {
                        ensureSupplementalHwKeysIsMutable();
                        supplementalHwKeys_.addAll(other.supplementalHwKeys_);
                    }
                    onChanged();
                }
                // Same adopt-or-append rule for field 11.
                if (!other.leasedKeys_.isEmpty()) {
                    if (leasedKeys_.isEmpty()) {
                        leasedKeys_ = other.leasedKeys_;
                        bitField0_ |= 0x00000400;
                    } else {
                        ensureLeasedKeysIsMutable();
                        leasedKeys_.addAll(other.leasedKeys_);
                    }
                    onChanged();
                }
                // Unknown fields from other are merged with this Builder's.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so a Builder can always be built.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // A null registry is rejected before any input is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Reads tags until readTag returns 0 at end of input. Each tag is the
                        // field number shifted left 3 bits ORed with the wire type: 10 = 1<<3 | 2
                        // is serverId as a length-delimited message, 32 = 4<<3 | 0 is demoExpired
                        // as a varint.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // A repeated serverId record merges into the existing nested
                                // builder rather than replacing it, which is protobuf's rule for
                                // repeated occurrences of a message field.
                                input.readMessage(
                                        getServerIdFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // readStringRequireUtf8 rejects invalid UTF-8 with
                                // InvalidProtocolBufferException; a later occurrence of the field
                                // overwrites an earlier one.
                                licenseKey_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                // Same merge-into-builder handling for version; note the builder
                                // bit 0x4.
                                input.readMessage(
                                        getVersionFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 32: {
                                // Any varint is read as a bool, with non-zero meaning true.
                                demoExpired_ = input.readBool();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 42: {
                                // Each record is parsed as a full AgentProjectDetailPB and
                                // appended, keeping wire order.
                                AgentProjectDetailProto.AgentProjectDetailPB m =
                                        input.readMessage(
                                                AgentProjectDetailProto.AgentProjectDetailPB.parser(),
                                                extensionRegistry);
                                if (agentProjectDetailsBuilder_ == null) {
                                    ensureAgentProjectDetailsIsMutable();
                                    agentProjectDetails_.add(m);
                                } else {
                                    agentProjectDetailsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 42
                            case 50: {
                                // Last occurrence wins, as for licenseKey.
                                browserUrl_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 50
                            case 58: {
                                platformEdition_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 58
                            case 66: {
                                cloudPlatformKey_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 66
                            case 74: {
                                // Map entries arrive as nested key/value messages under tag 74
                                // (9<<3 | 2); put means a duplicate key later in the input
                                // replaces the earlier value.
                                com.google.protobuf.MapEntry<java.lang.String, java.lang.String>
                                        moduleVersions__ = input.readMessage(
                                        ModuleVersionsDefaultEntryHolder.defaultEntry.getParserForType(),
                                        extensionRegistry);
                                internalGetMutableModuleVersions().getMutableMap().put(
                                        moduleVersions__.getKey(), moduleVersions__.getValue());
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 74
                            case 82: {
                                // Each occurrence appends one element; the ensure call copies a
                                // frozen list and sets bit 0x200.
                                java.lang.String s = input.readStringRequireUtf8();
                                ensureSupplementalHwKeysIsMutable();
                                supplementalHwKeys_.add(s);
                                break;
                            } // case 82
                            case 90: {
                                // Each occurrence appends one element to field 11.
                                java.lang.String s = input.readStringRequireUtf8();
                                ensureLeasedKeysIsMutable();
                                leasedKeys_.add(s);
                                break;
                            } // case 90
                            default: {
                                // Unknown tags are kept in the unknown field set;
                                // parseUnknownField returns false only for an end-group tag, which
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Unwraps an IOException wrapped inside InvalidProtocolBufferException so the
                    // caller sees the original stream error.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on failure too, so a parent learns of fields merged before the error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder presence and ownership bits: 0x1 serverId, 0x2 licenseKey, 0x4 version, 0x8
             * demoExpired, 0x10 this Builder owns a mutable agentProjectDetails list, 0x20
             * browserUrl, 0x40 platformEdition, 0x80 cloudPlatformKey, 0x100 moduleVersions, 0x200
             * supplementalHwKeys, 0x400 leasedKeys.
             */
            private int bitField0_;

            /**
             * serverId_ and serverIdBuilder_ are used one at a time: once getServerIdFieldBuilder
             * creates the field builder, serverId_ is null and the field builder holds the value.
             */
            private com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB serverId_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB, ServerIdProto.ServerIdPB.Builder, com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder> serverIdBuilder_;

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             *
             * @return Whether the serverId field is set.
             */
            public boolean hasServerId() {
                // Builder bit 0x1, later copied to message bit 0x1.
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             *
             * @return The serverId.
             */
            public com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB getServerId() {
                // Reads from whichever of the plain field and the field builder currently holds
                // the value; never returns null.
                if (serverIdBuilder_ == null) {
                    return serverId_ == null ? com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.getDefaultInstance() : serverId_;
                } else {
                    return serverIdBuilder_.getMessage();
                }
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public Builder setServerId(com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB value) {
                // Without a field builder a null value throws NullPointerException here; with one,
                // the null check is left to SingleFieldBuilderV3.setMessage.
                if (serverIdBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    serverId_ = value;
                } else {
                    serverIdBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public Builder setServerId(
                    com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.Builder builderForValue) {
                if (serverIdBuilder_ == null) {
                    // The given builder is built immediately, so later edits to it do not reach
                    // this field.
                    serverId_ = builderForValue.build();
                } else {
                    serverIdBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public Builder mergeServerId(com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB value) {
                // Merges only into a present, non-default value; otherwise the incoming message is
                // stored as it is. Example: with serverId unset, mergeServerId(x) stores x; with a
                // non-default serverId, x's set fields are merged through a field builder created
                // for it.
                if (serverIdBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            serverId_ != null &&
                            serverId_ != com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.getDefaultInstance()) {
                        getServerIdBuilder().mergeFrom(value);
                    } else {
                        serverId_ = value;
                    }
                } else {
                    serverIdBuilder_.mergeFrom(value);
                }
                if (serverId_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public Builder clearServerId() {
                // Drops presence and any field builder, so the next getServerId returns the
                // default instance.
                bitField0_ = (bitField0_ & ~0x00000001);
                serverId_ = null;
                if (serverIdBuilder_ != null) {
                    serverIdBuilder_.dispose();
                    serverIdBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.Builder getServerIdBuilder() {
                // Asking for the nested builder marks serverId present even if nothing is set on
                // it, so the built message carries a present default ServerIdPB.
                bitField0_ |= 0x00000001;
                onChanged();
                return getServerIdFieldBuilder().getBuilder();
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            public com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder getServerIdOrBuilder() {
                // Prefers the field builder's live view so pending nested edits are visible.
                if (serverIdBuilder_ != null) {
                    return serverIdBuilder_.getMessageOrBuilder();
                } else {
                    return serverId_ == null ?
                            com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB.getDefaultInstance() : serverId_;
                }
            }

            /**
             * <code>.metro.protobuf.ServerIdPB serverId = 1;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB, ServerIdProto.ServerIdPB.Builder, com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder>
            getServerIdFieldBuilder() {
                // Created on first use from the current value, linked to this Builder for change
                // notices; serverId_ is nulled because the field builder now owns the value.
                if (serverIdBuilder_ == null) {
                    serverIdBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB, ServerIdProto.ServerIdPB.Builder, com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPBOrBuilder>(
                            getServerId(),
                            getParentForChildren(),
                            isClean());
                    serverId_ = null;
                }
                return serverIdBuilder_;
            }

            /**
             * String when set by setLicenseKey or parsing, ByteString when set by
             * setLicenseKeyBytes; getters convert and cache.
             */
            private java.lang.Object licenseKey_ = "";

            /**
             * <code>string licenseKey = 2;</code>
             *
             * @return The licenseKey.
             */
            public java.lang.String getLicenseKey() {
                java.lang.Object ref = licenseKey_;
                // Decodes stored bytes once and caches the String.
                if (!(ref instanceof java.lang.String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    java.lang.String s = bs.toStringUtf8();
                    licenseKey_ = s;
                    return s;
                } else {
                    return (java.lang.String) ref;
                }
            }

            /**
             * <code>string licenseKey = 2;</code>
             *
             * @return The bytes for licenseKey.
             */
            public com.google.protobuf.ByteString
            getLicenseKeyBytes() {
                java.lang.Object ref = licenseKey_;
                // Encodes a stored String once and caches the ByteString.
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (java.lang.String) ref);
                    licenseKey_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>string licenseKey = 2;</code>
             *
             * @param value The licenseKey to set.
             * @return This builder for chaining.
             */
            public Builder setLicenseKey(
                    java.lang.String value) {
                // An empty string is accepted and marks bit 0x2, but writeTo still omits it
                // because it equals the default.
                if (value == null) {throw new NullPointerException();}
                licenseKey_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>string licenseKey = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearLicenseKey() {
                // Restores the default, an empty string, and clears the bit so buildPartial0
                // leaves the message field at its default.
                licenseKey_ = getDefaultInstance().getLicenseKey();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            /**
             * <code>string licenseKey = 2;</code>
             *
             * @param value The bytes for licenseKey to set.
             * @return This builder for chaining.
             */
            public Builder setLicenseKeyBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not
                // valid UTF-8, so the field never holds text getLicenseKey could not decode.
                checkByteStringIsUtf8(value);
                licenseKey_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Same one-at-a-time pairing as serverId_: version_ is null once versionBuilder_
             * exists.
             */
            private com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB version_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB, VersionProto.VersionPB.Builder, com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder> versionBuilder_;

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             *
             * @return Whether the version field is set.
             */
            public boolean hasVersion() {
                // Builder bit 0x4, which buildPartial0 turns into message bit 0x2.
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             *
             * @return The version.
             */
            public com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB getVersion() {
                // Reads from the plain field or the field builder; never returns null.
                if (versionBuilder_ == null) {
                    return version_ == null ? com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.getDefaultInstance() : version_;
                } else {
                    return versionBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public Builder setVersion(com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB value) {
                // Null is rejected here without a field builder, or by setMessage with one.
                if (versionBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    version_ = value;
                } else {
                    versionBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public Builder setVersion(
                    com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.Builder builderForValue) {
                if (versionBuilder_ == null) {
                    // The given builder is built now, so later edits to it are not seen.
                    version_ = builderForValue.build();
                } else {
                    versionBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public Builder mergeVersion(com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB value) {
                // Merges into a present, non-default version; otherwise stores the incoming value
                // as it is.
                if (versionBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0) &&
                            version_ != null &&
                            version_ != com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.getDefaultInstance()) {
                        getVersionBuilder().mergeFrom(value);
                    } else {
                        version_ = value;
                    }
                } else {
                    versionBuilder_.mergeFrom(value);
                }
                if (version_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public Builder clearVersion() {
                // Drops presence and disposes any field builder.
                bitField0_ = (bitField0_ & ~0x00000004);
                version_ = null;
                if (versionBuilder_ != null) {
                    versionBuilder_.dispose();
                    versionBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.Builder getVersionBuilder() {
                // Marks version present even if nothing is then set on the returned builder.
                bitField0_ |= 0x00000004;
                onChanged();
                return getVersionFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder getVersionOrBuilder() {
                // Prefers the field builder's live view when one exists.
                if (versionBuilder_ != null) {
                    return versionBuilder_.getMessageOrBuilder();
                } else {
                    return version_ == null ?
                            com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB.getDefaultInstance() : version_;
                }
            }

            /**
             * <code>.common.protobuf.VersionPB version = 3;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB, VersionProto.VersionPB.Builder, com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder>
            getVersionFieldBuilder() {
                // Created on first use from the current value; version_ is nulled because the
                // field builder owns it from then on.
                if (versionBuilder_ == null) {
                    versionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB, VersionProto.VersionPB.Builder, com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder>(
                            getVersion(),
                            getParentForChildren(),
                            isClean());
                    version_ = null;
                }
                return versionBuilder_;
            }

            /**
             * Plain bool, default false; presence in the Builder is tracked by bit 0x8.
             */
            private boolean demoExpired_;

            /**
             * <code>bool demoExpired = 4;</code>
             *
             * @return The demoExpired.
             */
            @Override
            public boolean getDemoExpired() {
                return demoExpired_;
            }

            /**
             * <code>bool demoExpired = 4;</code>
             *
             * @param value The demoExpired to set.
             * @return This builder for chaining.
             */
            public Builder setDemoExpired(boolean value) {

                // Setting false still marks bit 0x8, so buildPartial0 copies it; the message
                // result is the same as unset.
                demoExpired_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>bool demoExpired = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDemoExpired() {
                // Clears the bit and restores false.
                bitField0_ = (bitField0_ & ~0x00000008);
                demoExpired_ = false;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list; bit 0x10 tells whether this reference is
             * a private ArrayList that may be changed.
             */
            private java.util.List<AgentProjectDetailProto.AgentProjectDetailPB> agentProjectDetails_ =
                    java.util.Collections.emptyList();

            private void ensureAgentProjectDetailsIsMutable() {
                // Copy-on-write: the first change after construction, clear, adoption or build
                // copies the current elements into a new ArrayList and sets bit 0x10, so shared
                // lists are never changed.
                if (!((bitField0_ & 0x00000010) != 0)) {
                    agentProjectDetails_ = new java.util.ArrayList<AgentProjectDetailProto.AgentProjectDetailPB>(agentProjectDetails_);
                    bitField0_ |= 0x00000010;
                }
            }

            /**
             * When present, this field builder owns the elements and agentProjectDetails_ is null;
             * each accessor below branches on which of the two holds the data.
             */
            private com.google.protobuf.RepeatedFieldBuilderV3<
                    AgentProjectDetailProto.AgentProjectDetailPB, AgentProjectDetailProto.AgentProjectDetailPB.Builder, AgentProjectDetailProto.AgentProjectDetailPBOrBuilder> agentProjectDetailsBuilder_;

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public java.util.List<AgentProjectDetailProto.AgentProjectDetailPB> getAgentProjectDetailsList() {
                if (agentProjectDetailsBuilder_ == null) {
                    // A view, not a copy, so it reflects later edits made through this Builder.
                    return java.util.Collections.unmodifiableList(agentProjectDetails_);
                } else {
                    return agentProjectDetailsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public int getAgentProjectDetailsCount() {
                if (agentProjectDetailsBuilder_ == null) {
                    // Size of whichever store holds the elements.
                    return agentProjectDetails_.size();
                } else {
                    return agentProjectDetailsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public AgentProjectDetailProto.AgentProjectDetailPB getAgentProjectDetails(int index) {
                if (agentProjectDetailsBuilder_ == null) {
                    // Index must be within the list, or the list throws IndexOutOfBoundsException.
                    return agentProjectDetails_.get(index);
                } else {
                    return agentProjectDetailsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder setAgentProjectDetails(
                    int index, AgentProjectDetailProto.AgentProjectDetailPB value) {
                if (agentProjectDetailsBuilder_ == null) {
                    // Null elements are rejected before the list is copied or changed.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAgentProjectDetailsIsMutable();
                    agentProjectDetails_.set(index, value);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder setAgentProjectDetails(
                    int index, AgentProjectDetailProto.AgentProjectDetailPB.Builder builderForValue) {
                if (agentProjectDetailsBuilder_ == null) {
                    ensureAgentProjectDetailsIsMutable();
                    // The given builder is built now; later edits to it are not seen.
                    agentProjectDetails_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder addAgentProjectDetails(AgentProjectDetailProto.AgentProjectDetailPB value) {
                // Null is rejected before the copy-on-write step.
                if (agentProjectDetailsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAgentProjectDetailsIsMutable();
                    agentProjectDetails_.add(value);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder addAgentProjectDetails(
                    int index, AgentProjectDetailProto.AgentProjectDetailPB value) {
                if (agentProjectDetailsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAgentProjectDetailsIsMutable();
                    // Inserts at index, shifting later elements up by one.
                    agentProjectDetails_.add(index, value);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder addAgentProjectDetails(
                    AgentProjectDetailProto.AgentProjectDetailPB.Builder builderForValue) {
                if (agentProjectDetailsBuilder_ == null) {
                    ensureAgentProjectDetailsIsMutable();
                    // Builds the given builder immediately and appends the result.
                    agentProjectDetails_.add(builderForValue.build());
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder addAgentProjectDetails(
                    int index, AgentProjectDetailProto.AgentProjectDetailPB.Builder builderForValue) {
                if (agentProjectDetailsBuilder_ == null) {
                    ensureAgentProjectDetailsIsMutable();
                    // Builds immediately and inserts at index.
                    agentProjectDetails_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder addAllAgentProjectDetails(
                    Iterable<? extends AgentProjectDetailProto.AgentProjectDetailPB> values) {
                if (agentProjectDetailsBuilder_ == null) {
                    ensureAgentProjectDetailsIsMutable();
                    // The static addAll helper appends each value in iteration order and rejects
                    // null elements with NullPointerException.
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, agentProjectDetails_);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder clearAgentProjectDetails() {
                if (agentProjectDetailsBuilder_ == null) {
                    // Falls back to the shared empty list and drops ownership, so the next add
                    // makes a fresh ArrayList.
                    agentProjectDetails_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public Builder removeAgentProjectDetails(int index) {
                if (agentProjectDetailsBuilder_ == null) {
                    ensureAgentProjectDetailsIsMutable();
                    // Removes at index, shifting later elements down; copies first if the list is
                    // shared.
                    agentProjectDetails_.remove(index);
                    onChanged();
                } else {
                    agentProjectDetailsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public AgentProjectDetailProto.AgentProjectDetailPB.Builder getAgentProjectDetailsBuilder(
                    int index) {
                // Switches the field to field-builder mode if needed and returns a live builder
                // for that element; edits to it show up in the next build.
                return getAgentProjectDetailsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public AgentProjectDetailProto.AgentProjectDetailPBOrBuilder getAgentProjectDetailsOrBuilder(
                    int index) {
                // Returns the stored element, or the field builder's live view of it.
                if (agentProjectDetailsBuilder_ == null) {
                    return agentProjectDetails_.get(index);
                } else {
                    return agentProjectDetailsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public java.util.List<? extends AgentProjectDetailProto.AgentProjectDetailPBOrBuilder>
            getAgentProjectDetailsOrBuilderList() {
                if (agentProjectDetailsBuilder_ != null) {
                    // Live views from the field builder, else an unmodifiable view of the plain
                    // list.
                    return agentProjectDetailsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(agentProjectDetails_);
                }
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public AgentProjectDetailProto.AgentProjectDetailPB.Builder addAgentProjectDetailsBuilder() {
                // Appends a new element starting from the default instance and returns its
                // builder.
                return getAgentProjectDetailsFieldBuilder().addBuilder(
                        AgentProjectDetailProto.AgentProjectDetailPB.getDefaultInstance());
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public AgentProjectDetailProto.AgentProjectDetailPB.Builder addAgentProjectDetailsBuilder(
                    int index) {
                // Inserts a new default element at index and returns its builder.
                return getAgentProjectDetailsFieldBuilder().addBuilder(
                        index, AgentProjectDetailProto.AgentProjectDetailPB.getDefaultInstance());
            }

            /**
             * <code>repeated .eam.protobuf.AgentProjectDetailPB agentProjectDetails = 5;</code>
             */
            public java.util.List<AgentProjectDetailProto.AgentProjectDetailPB.Builder>
            getAgentProjectDetailsBuilderList() {
                // Switches to field-builder mode and returns the builders for all elements.
                return getAgentProjectDetailsFieldBuilder().getBuilderList();
            }

            private com.google.protobuf.RepeatedFieldBuilderV3<
                    AgentProjectDetailProto.AgentProjectDetailPB, AgentProjectDetailProto.AgentProjectDetailPB.Builder, AgentProjectDetailProto.AgentProjectDetailPBOrBuilder>
            getAgentProjectDetailsFieldBuilder() {
                if (agentProjectDetailsBuilder_ == null) {
                    // Hands the current list and its ownership bit to the field builder, which
                    // copies a list it does not own before changing it; agentProjectDetails_ is
                    // null from here on.
                    agentProjectDetailsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                            AgentProjectDetailProto.AgentProjectDetailPB, AgentProjectDetailProto.AgentProjectDetailPB.Builder, AgentProjectDetailProto.AgentProjectDetailPBOrBuilder>(
                            agentProjectDetails_,
                            ((bitField0_ & 0x00000010) != 0),
                            getParentForChildren(),
                            isClean());
                    agentProjectDetails_ = null;
                }
                return agentProjectDetailsBuilder_;
            }

            /**
             * Same String-or-ByteString storage as licenseKey_ on this Builder.
             */
            private java.lang.Object browserUrl_ = "";

            /**
             * <code>string browserUrl = 6;</code>
             *
             * @return The browserUrl.
             */
            public java.lang.String getBrowserUrl() {
                java.lang.Object ref = browserUrl_;
                // Decodes stored bytes once and caches the String.
                if (!(ref instanceof java.lang.String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    java.lang.String s = bs.toStringUtf8();
                    browserUrl_ = s;
                    return s;
                } else {
                    return (java.lang.String) ref;
                }
            }

            /**
             * <code>string browserUrl = 6;</code>
             *
             * @return The bytes for browserUrl.
             */
            public com.google.protobuf.ByteString
            getBrowserUrlBytes() {
                java.lang.Object ref = browserUrl_;
                // Encodes once and caches the ByteString.
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (java.lang.String) ref);
                    browserUrl_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>string browserUrl = 6;</code>
             *
             * @param value The browserUrl to set.
             * @return This builder for chaining.
             */
            public Builder setBrowserUrl(
                    java.lang.String value) {
                // Null throws; an empty string marks bit 0x20 but is still not written.
                if (value == null) {throw new NullPointerException();}
                browserUrl_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * <code>string browserUrl = 6;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearBrowserUrl() {
                // Restores the empty default and clears bit 0x20.
                browserUrl_ = getDefaultInstance().getBrowserUrl();
                bitField0_ = (bitField0_ & ~0x00000020);
                onChanged();
                return this;
            }

            /**
             * <code>string browserUrl = 6;</code>
             *
             * @param value The bytes for browserUrl to set.
             * @return This builder for chaining.
             */
            public Builder setBrowserUrlBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // Rejects bytes that are not valid UTF-8 with IllegalArgumentException.
                checkByteStringIsUtf8(value);
                browserUrl_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * Same String-or-ByteString storage as the other Builder strings.
             */
            private java.lang.Object platformEdition_ = "";

            /**
             * <code>string platformEdition = 7;</code>
             *
             * @return The platformEdition.
             */
            public java.lang.String getPlatformEdition() {
                java.lang.Object ref = platformEdition_;
                // Decodes stored bytes once and caches the String.
                if (!(ref instanceof java.lang.String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    java.lang.String s = bs.toStringUtf8();
                    platformEdition_ = s;
                    return s;
                } else {
                    return (java.lang.String) ref;
                }
            }

            /**
             * <code>string platformEdition = 7;</code>
             *
             * @return The bytes for platformEdition.
             */
            public com.google.protobuf.ByteString
            getPlatformEditionBytes() {
                java.lang.Object ref = platformEdition_;
                // Encodes once and caches the ByteString.
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (java.lang.String) ref);
                    platformEdition_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>string platformEdition = 7;</code>
             *
             * @param value The platformEdition to set.
             * @return This builder for chaining.
             */
            public Builder setPlatformEdition(
                    java.lang.String value) {
                // Null throws; any non-null value marks bit 0x40.
                if (value == null) {throw new NullPointerException();}
                platformEdition_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            /**
             * <code>string platformEdition = 7;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearPlatformEdition() {
                // Restores the empty default and clears bit 0x40.
                platformEdition_ = getDefaultInstance().getPlatformEdition();
                bitField0_ = (bitField0_ & ~0x00000040);
                onChanged();
                return this;
            }

            /**
             * <code>string platformEdition = 7;</code>
             *
             * @param value The bytes for platformEdition to set.
             * @return This builder for chaining.
             */
            public Builder setPlatformEditionBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // Rejects bytes that are not valid UTF-8 with IllegalArgumentException.
                checkByteStringIsUtf8(value);
                platformEdition_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            /**
             * Same String-or-ByteString storage as the other Builder strings.
             */
            private java.lang.Object cloudPlatformKey_ = "";

            /**
             * <code>string cloudPlatformKey = 8;</code>
             *
             * @return The cloudPlatformKey.
             */
            public java.lang.String getCloudPlatformKey() {
                java.lang.Object ref = cloudPlatformKey_;
                // Decodes stored bytes once and caches the String.
                if (!(ref instanceof java.lang.String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    java.lang.String s = bs.toStringUtf8();
                    cloudPlatformKey_ = s;
                    return s;
                } else {
                    return (java.lang.String) ref;
                }
            }

            /**
             * <code>string cloudPlatformKey = 8;</code>
             *
             * @return The bytes for cloudPlatformKey.
             */
            public com.google.protobuf.ByteString
            getCloudPlatformKeyBytes() {
                java.lang.Object ref = cloudPlatformKey_;
                // Encodes once and caches the ByteString.
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (java.lang.String) ref);
                    cloudPlatformKey_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>string cloudPlatformKey = 8;</code>
             *
             * @param value The cloudPlatformKey to set.
             * @return This builder for chaining.
             */
            public Builder setCloudPlatformKey(
                    java.lang.String value) {
                // Null throws; any non-null value marks bit 0x80.
                if (value == null) {throw new NullPointerException();}
                cloudPlatformKey_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            /**
             * <code>string cloudPlatformKey = 8;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearCloudPlatformKey() {
                // Restores the empty default and clears bit 0x80.
                cloudPlatformKey_ = getDefaultInstance().getCloudPlatformKey();
                bitField0_ = (bitField0_ & ~0x00000080);
                onChanged();
                return this;
            }

            /**
             * <code>string cloudPlatformKey = 8;</code>
             *
             * @param value The bytes for cloudPlatformKey to set.
             * @return This builder for chaining.
             */
            public Builder setCloudPlatformKeyBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // Rejects bytes that are not valid UTF-8 with IllegalArgumentException.
                checkByteStringIsUtf8(value);
                cloudPlatformKey_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            /**
             * Null until the first write; reads substitute an empty field and writes create one.
             */
            private com.google.protobuf.MapField<
                    java.lang.String, java.lang.String> moduleVersions_;

            private com.google.protobuf.MapField<java.lang.String, java.lang.String>
            internalGetModuleVersions() {
                // Read path only: returns an empty field for null without storing it or marking
                // the bit.
                if (moduleVersions_ == null) {
                    return com.google.protobuf.MapField.emptyMapField(
                            ModuleVersionsDefaultEntryHolder.defaultEntry);
                }
                return moduleVersions_;
            }

            private com.google.protobuf.MapField<java.lang.String, java.lang.String>
            internalGetMutableModuleVersions() {
                // Creates the map on first write and copies it when frozen, which is its state
                // after buildPartial0 shared it with a message, so built messages never see later
                // edits; each call marks bit 0x100 and notifies the parent even if the caller then
                // writes nothing.
                if (moduleVersions_ == null) {
                    moduleVersions_ = com.google.protobuf.MapField.newMapField(
                            ModuleVersionsDefaultEntryHolder.defaultEntry);
                }
                if (!moduleVersions_.isMutable()) {
                    moduleVersions_ = moduleVersions_.copy();
                }
                bitField0_ |= 0x00000100;
                onChanged();
                return moduleVersions_;
            }

            public int getModuleVersionsCount() {
                // Counts entries without creating or copying the map.
                return internalGetModuleVersions().getMap().size();
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            @Override
            public boolean containsModuleVersions(
                    java.lang.String key) {
                // A null key throws NullPointerException("map key").
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                return internalGetModuleVersions().getMap().containsKey(key);
            }

            /**
             * Use {@link #getModuleVersionsMap()} instead.
             */
            @Override
            @java.lang.Deprecated
            public java.util.Map<java.lang.String, java.lang.String> getModuleVersions() {
                // Alias for getModuleVersionsMap.
                return getModuleVersionsMap();
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            @Override
            public java.util.Map<java.lang.String, java.lang.String> getModuleVersionsMap() {
                // Read-side map; writes go through put, putAll and remove.
                return internalGetModuleVersions().getMap();
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            @Override
            /* nullable */
            public java.lang.String getModuleVersionsOrDefault(
                    java.lang.String key,
                    /* nullable */
                    java.lang.String defaultValue) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                java.util.Map<java.lang.String, java.lang.String> map =
                        internalGetModuleVersions().getMap();
                // Returns the stored value when the key exists, else the caller's defaultValue,
                // which may be null.
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            @Override
            public java.lang.String getModuleVersionsOrThrow(
                    java.lang.String key) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                java.util.Map<java.lang.String, java.lang.String> map =
                        internalGetModuleVersions().getMap();
                // A missing key throws IllegalArgumentException with no message.
                if (!map.containsKey(key)) {
                    throw new java.lang.IllegalArgumentException();
                }
                return map.get(key);
            }

            public Builder clearModuleVersions() {
                bitField0_ = (bitField0_ & ~0x00000100);
                // Empties the map through the mutable accessor, so a map shared with a built
                // message is copied first rather than cleared in place.
                internalGetMutableModuleVersions().getMutableMap()
                        .clear();
                return this;
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            public Builder removeModuleVersions(
                    java.lang.String key) {
                // A null key throws NullPointerException("map key"); removing a missing key
                // changes nothing in the map.
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                internalGetMutableModuleVersions().getMutableMap()
                        .remove(key);
                return this;
            }

            /**
             * Use alternate mutation accessors instead.
             */
            @java.lang.Deprecated
            public java.util.Map<java.lang.String, java.lang.String>
            getMutableModuleVersions() {
                // Returns the live mutable map; writes to it land in this Builder directly.
                bitField0_ |= 0x00000100;
                return internalGetMutableModuleVersions().getMutableMap();
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            public Builder putModuleVersions(
                    java.lang.String key,
                    java.lang.String value) {
                // Key and value must both be non-null; putting an existing key replaces its value.
                // Example: put("a","1") then put("a","2") leaves one entry "a" -> "2".
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                if (value == null) {
                    throw new NullPointerException("map value");
                }
                internalGetMutableModuleVersions().getMutableMap()
                        .put(key, value);
                bitField0_ |= 0x00000100;
                return this;
            }

            /**
             * <code>map&lt;string, string&gt; moduleVersions = 9;</code>
             */
            public Builder putAllModuleVersions(
                    java.util.Map<java.lang.String, java.lang.String> values) {
                // Adds every entry of values, replacing existing keys; a null values map fails
                // inside putAll with NullPointerException.
                internalGetMutableModuleVersions().getMutableMap()
                        .putAll(values);
                bitField0_ |= 0x00000100;
                return this;
            }

            private com.google.protobuf.LazyStringArrayList supplementalHwKeys_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();

            private void ensureSupplementalHwKeysIsMutable() {
                // Copies a frozen or shared list into a new LazyStringArrayList before the first
                // write; on an already modifiable list only the bit is set.
                if (!supplementalHwKeys_.isModifiable()) {
                    supplementalHwKeys_ =
                            new com.google.protobuf.LazyStringArrayList(supplementalHwKeys_);
                }
                bitField0_ |= 0x00000200;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @return A list containing the supplementalHwKeys.
             */
            public com.google.protobuf.ProtocolStringList
            getSupplementalHwKeysList() {
                // Freezes this Builder's own list before returning it, so the caller cannot change
                // it and the next add here makes a fresh copy.
                supplementalHwKeys_.makeImmutable();
                return supplementalHwKeys_;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @return The count of supplementalHwKeys.
             */
            public int getSupplementalHwKeysCount() {
                // Size of the current list, whether frozen or not.
                return supplementalHwKeys_.size();
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param index The index of the element to return.
             * @return The supplementalHwKeys at the given index.
             */
            public java.lang.String getSupplementalHwKeys(int index) {
                // Returns the element as a String, converting from bytes when needed.
                return supplementalHwKeys_.get(index);
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param index The index of the value to return.
             * @return The bytes of the supplementalHwKeys at the given index.
             */
            public com.google.protobuf.ByteString
            getSupplementalHwKeysBytes(int index) {
                // Returns the element as UTF-8 bytes.
                return supplementalHwKeys_.getByteString(index);
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param index The index to set the value at.
             * @param value The supplementalHwKeys to set.
             * @return This builder for chaining.
             */
            public Builder setSupplementalHwKeys(
                    int index, java.lang.String value) {
                // Null throws; the index must already exist, as set does not grow the list.
                if (value == null) {throw new NullPointerException();}
                ensureSupplementalHwKeysIsMutable();
                supplementalHwKeys_.set(index, value);
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param value The supplementalHwKeys to add.
             * @return This builder for chaining.
             */
            public Builder addSupplementalHwKeys(
                    java.lang.String value) {
                // Null throws before the list is copied.
                if (value == null) {throw new NullPointerException();}
                ensureSupplementalHwKeysIsMutable();
                supplementalHwKeys_.add(value);
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param values The supplementalHwKeys to add.
             * @return This builder for chaining.
             */
            public Builder addAllSupplementalHwKeys(
                    Iterable<java.lang.String> values) {
                // Appends each value in order; null elements are rejected with
                // NullPointerException.
                ensureSupplementalHwKeysIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, supplementalHwKeys_);
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSupplementalHwKeys() {
                // Falls back to the shared empty list instead of clearing in place, so a list
                // shared with a built message is left alone.
                supplementalHwKeys_ =
                        com.google.protobuf.LazyStringArrayList.emptyList();
                bitField0_ = (bitField0_ & ~0x00000200);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string supplementalHwKeys = 10;</code>
             *
             * @param value The bytes of the supplementalHwKeys to add.
             * @return This builder for chaining.
             */
            public Builder addSupplementalHwKeysBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // Bytes that are not valid UTF-8 are rejected before they are appended.
                checkByteStringIsUtf8(value);
                ensureSupplementalHwKeysIsMutable();
                supplementalHwKeys_.add(value);
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }

            /**
             * Same lazy String-or-bytes list as supplementalHwKeys_, for field 11.
             */
            private com.google.protobuf.LazyStringArrayList leasedKeys_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();

            private void ensureLeasedKeysIsMutable() {
                // Copy-on-write before the first change, and marks bit 0x400.
                if (!leasedKeys_.isModifiable()) {
                    leasedKeys_ =
                            new com.google.protobuf.LazyStringArrayList(leasedKeys_);
                }
                bitField0_ |= 0x00000400;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @return A list containing the leasedKeys.
             */
            public com.google.protobuf.ProtocolStringList
            getLeasedKeysList() {
                // Freezes the list before returning it, so the next add here copies it.
                leasedKeys_.makeImmutable();
                return leasedKeys_;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @return The count of leasedKeys.
             */
            public int getLeasedKeysCount() {
                // Size of the current list.
                return leasedKeys_.size();
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param index The index of the element to return.
             * @return The leasedKeys at the given index.
             */
            public java.lang.String getLeasedKeys(int index) {
                // Returns the element as a String.
                return leasedKeys_.get(index);
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param index The index of the value to return.
             * @return The bytes of the leasedKeys at the given index.
             */
            public com.google.protobuf.ByteString
            getLeasedKeysBytes(int index) {
                // Returns the element as UTF-8 bytes.
                return leasedKeys_.getByteString(index);
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param index The index to set the value at.
             * @param value The leasedKeys to set.
             * @return This builder for chaining.
             */
            public Builder setLeasedKeys(
                    int index, java.lang.String value) {
                // Null throws; the index must already exist.
                if (value == null) {throw new NullPointerException();}
                ensureLeasedKeysIsMutable();
                leasedKeys_.set(index, value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param value The leasedKeys to add.
             * @return This builder for chaining.
             */
            public Builder addLeasedKeys(
                    java.lang.String value) {
                // Null throws before the list is copied.
                if (value == null) {throw new NullPointerException();}
                ensureLeasedKeysIsMutable();
                leasedKeys_.add(value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param values The leasedKeys to add.
             * @return This builder for chaining.
             */
            public Builder addAllLeasedKeys(
                    Iterable<java.lang.String> values) {
                // Appends each value in order; null elements are rejected with
                // NullPointerException.
                ensureLeasedKeysIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, leasedKeys_);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearLeasedKeys() {
                // Falls back to the shared empty list, leaving any shared list untouched.
                leasedKeys_ =
                        com.google.protobuf.LazyStringArrayList.emptyList();
                bitField0_ = (bitField0_ & ~0x00000400);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string leasedKeys = 11;</code>
             *
             * @param value The bytes of the leasedKeys to add.
             * @return This builder for chaining.
             */
            public Builder addLeasedKeysBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {throw new NullPointerException();}
                // Bytes that are not valid UTF-8 are rejected before they are appended.
                checkByteStringIsUtf8(value);
                ensureLeasedKeysIsMutable();
                leasedKeys_.add(value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Overridden only to narrow the return type to Builder.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Overridden only to narrow the return type to Builder.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:eam.protobuf.AgentSystemInfoPB)
        }

        // @@protoc_insertion_point(class_scope:eam.protobuf.AgentSystemInfoPB)
        private static final AgentSystemInfoPB DEFAULT_INSTANCE;

        static {
            // Made once at class load with the no-argument constructor; it is the all-default
            // message from getDefaultInstance and the starting point of newBuilder.
            DEFAULT_INSTANCE = new AgentSystemInfoPB();
        }

        public static AgentSystemInfoPB getDefaultInstance() {
            // Returns the single shared default instance.
            return DEFAULT_INSTANCE;
        }

        private static final com.google.protobuf.Parser<AgentSystemInfoPB>
                PARSER = new com.google.protobuf.AbstractParser<AgentSystemInfoPB>() {
            @Override
            public AgentSystemInfoPB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                // Parses by merging the input into a fresh Builder and returning buildPartial,
                // which skips the initialization check.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // A parse error carries the fields read so far through setUnfinishedMessage.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    // A missing required field would be reported as InvalidProtocolBufferException
                    // with the partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Any other IOException is wrapped the same way so callers get one exception
                    // type.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static com.google.protobuf.Parser<AgentSystemInfoPB> parser() {
            // Shared parser used by every parseFrom overload.
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<AgentSystemInfoPB> getParserForType() {
            // Same shared parser, reached through the message instance.
            return PARSER;
        }

        @Override
        public AgentSystemInfoPB getDefaultInstanceForType() {
            // Same shared default instance, reached through a message instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Descriptors and accessor tables for the message and its map-entry type, each assigned once
     * in the static block below.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_eam_protobuf_AgentSystemInfoPB_descriptor;
    private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_eam_protobuf_AgentSystemInfoPB_fieldAccessorTable;
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_descriptor;
    private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file descriptor built in the static block.
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor of the schema file, split into string pieces;
        // internalBuildGeneratedFileFrom parses it and links it to the three dependency file
        // descriptors passed with it.
        java.lang.String[] descriptorData = {
                "\n$eam/protobuf/agent_system_info.proto\022\014eam.protobuf\032\036metr" +
                "o/protobuf/server_id.proto\032\035common/proto" +
                "buf/version.proto\032\'eam/protobuf/agent_pr" +
                "oject_detail.proto\"\323\003\n\021AgentSystemInfoPB" +
                "\022,\n\010serverId\030\001 \001(\0132\032.metro.protobuf.Serv" +
                "erIdPB\022\022\n\nlicenseKey\030\002 \001(\t\022+\n\007version\030\003 " +
                "\001(\0132\032.common.protobuf.VersionPB\022\023\n\013demoE" +
                "xpired\030\004 \001(\010\022?\n\023agentProjectDetails\030\005 \003(" +
                "\0132\".eam.protobuf.AgentProjectDetailPB\022\022\n" +
                "\nbrowserUrl\030\006 \001(\t\022\027\n\017platformEdition\030\007 \001" +
                "(\t\022\030\n\020cloudPlatformKey\030\010 \001(\t\022K\n\016moduleVe" +
                "rsions\030\t \003(\01323.eam.protobuf.AgentSystemI" +
                "nfoPB.ModuleVersionsEntry\022\032\n\022supplementa" +
                "lHwKeys\030\n \003(\t\022\022\n\nleasedKeys\030\013 \003(\t\0325\n\023Mod" +
                "uleVersionsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002" +
                " \001(\t:\0028\001B7\n\037com.garvozo.eam.p" +
                "rotocolbuffersB\024AgentSystemInfoProtob\006pr" +
                "oto3"
        };
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[] {
                                com.garvozo.metro.protocolbuffers.ServerIdProto.getDescriptor(),
                                com.garvozo.ignition.common.protocolbuffers.VersionProto.getDescriptor(),
                                AgentProjectDetailProto.getDescriptor(),
                        });
        // The message is taken as the first message type of the file.
        internal_static_eam_protobuf_AgentSystemInfoPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The camel-case names pick the accessor methods reflection uses, one per field in
        // field-number order; they must match the Java accessor names for reflection access to
        // work.
        internal_static_eam_protobuf_AgentSystemInfoPB_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_eam_protobuf_AgentSystemInfoPB_descriptor,
                new java.lang.String[] { "ServerId", "LicenseKey", "Version", "DemoExpired", "AgentProjectDetails", "BrowserUrl", "PlatformEdition", "CloudPlatformKey", "ModuleVersions", "SupplementalHwKeys", "LeasedKeys", });
        // The map's entry type is the first nested type of the message.
        internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_descriptor =
                internal_static_eam_protobuf_AgentSystemInfoPB_descriptor.getNestedTypes().get(0);
        // Accessor table for the entry type, with its two fields Key and Value.
        internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_eam_protobuf_AgentSystemInfoPB_ModuleVersionsEntry_descriptor,
                new java.lang.String[] { "Key", "Value", });
        // Calls each dependency's getDescriptor again, which also makes sure those classes have
        // run their own static setup.
        com.garvozo.metro.protocolbuffers.ServerIdProto.getDescriptor();
        com.garvozo.ignition.common.protocolbuffers.VersionProto.getDescriptor();
        AgentProjectDetailProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
