/*
 * Declares the operations the module offers to scripts and to internal callers: listing groups,
 * querying agent status and history as datasets, running a named task, checking for and naming the
 * controller, and starting, polling and cancelling a tag-send task keyed by the name initSendTags
 * returns. The two query methods take raw Python arguments plus keyword names rather than typed
 * parameters.
 */
package com.garvozo.eam.scripting;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.HashMap;
import java.util.List;

import org.python.core.PyObject;

/**
 * Interface for the EAM scripting functions.
 */
public interface EAMScriptingFunctions {
    List<String> getGroups() throws Exception ;
    Dataset queryAgentStatus(PyObject[] pyArgs, String[] keywords) throws Exception;
    Dataset queryAgentHistory(PyObject[] pyArgs, String[] keywords) throws Exception;
    UIResponse runTask(String taskname);
    boolean isController();

    HashMap<String, List<BasicAgentInfo>> getGroupsAgentsInternal(Boolean isRunning, Boolean excludeRedundantBackup);
    String initSendTags(String targetProvider,
                        List<String> agentServerIds,
                        List<TagPath> tagPaths,
                        boolean saveTask,
                        boolean targetController) throws Exception;
    HashMap<String,String> getSendTagsResults(String taskName);
    HashMap<String,String> cancelSendTags(String taskName);

    String getControllerName();
}
