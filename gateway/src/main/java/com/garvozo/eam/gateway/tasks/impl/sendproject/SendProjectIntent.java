/*
 * Deprecated intent that receives a project file from a remote gateway and passes its path and the
 * sender to the ProjectInstaller held by the agent hook, which parses, deletes and installs it.
 * The nested transport object carries the file path and an optional target project name.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.codecs.CodecAwareObject;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;

import javax.annotation.Nullable;

/**
 * @deprecated Since 8.3.0
 */
@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@IntentInfo(
        system = "EAM",
        task = "sendProject",
        description = "Sends a project to a remote Gateway")
@Deprecated(since = "8.3.0")
public class SendProjectIntent implements Intent<SendProjectIntent.ProjectTransport, Boolean> {

    public static final String SENDPROJ_NAME = "sendProject";

    @Override
    public String getName() {
        return SENDPROJ_NAME;
    }

    @Override
    public Boolean receive(ServerId sourceServerAddr, ProjectTransport data) throws Exception {
        // Returns what processProjectFile returns, which is true on success; a missing or
        // unparsable file propagates as an exception.
        return EAMGatewayHook.getInstance()
                .getAgentHook()
                .getProjectInstaller()
                .processProjectFile(data.getFilePath(), sourceServerAddr);
    }

    /**
     * Payload carrying the local path of the transferred file, which the setter can replace, and a
     * target project name that is set only by the two-argument constructor and is otherwise null.
     */
    public static class ProjectTransport implements FileStreamAwareObject, CodecAwareObject {

        private static final long serialVersionUID = -8220565620350067764L;

        private String filePath;

        private String targetProjectName;

        public ProjectTransport(String filePath) {
            this.filePath = filePath;
        }

        public ProjectTransport(String filePath, String targetProjectName) {
            this.filePath = filePath;
            this.targetProjectName = targetProjectName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String newFilePath) {
            this.filePath = newFilePath;
        }

        /**
         * Every instance reports the same fixed codec id, whatever its path or target.
         */
        public String getCodecId() {
            return "_file_";
        }

        @Nullable
        public String getTargetProjectName() {
            return targetProjectName;
        }
    }
}
