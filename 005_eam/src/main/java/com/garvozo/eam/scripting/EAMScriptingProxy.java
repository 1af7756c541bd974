/*
 * Wraps another EAMScriptingFunctions and forwards each call unchanged, returning its result and
 * letting its exceptions pass through. The class adds only annotations: ScriptFunction on the four
 * script-facing methods, KeywordArgs on the two query methods, and NoHint on the six internal
 * ones. Its only state is the delegate given to the constructor.
 */
package com.garvozo.eam.scripting;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.python.core.PyObject;

/**
 * Direct proxy that carries the ScriptFunction and NoHint annotations and
 * delegates every call to the wrapped implementation.
 */
public class EAMScriptingProxy implements EAMScriptingFunctions{

    /**
     * Every method calls this delegate without a null check, so a proxy built with null throws
     * NullPointerException on any call.
     */
    EAMScriptingFunctions proxy;

    public EAMScriptingProxy(EAMScriptingFunctions proxy){
        this.proxy = proxy;
    }

    @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
    @Override
    public List<String> getGroups() throws Exception {
        return proxy.getGroups();
    }
    @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
    @Override
    @KeywordArgs(names = {"groupIds", "agentIds","isConnected"},
            types = {String[].class, String[].class, Boolean.class})
    public Dataset queryAgentStatus(PyObject[] pyArgs, String[] keywords) throws Exception {
        return proxy.queryAgentStatus(pyArgs,keywords);
    }
    @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
    @Override
    @KeywordArgs(names = {"groupIds", "agentIds","startDate","endDate","limit"},
            types = {String[].class, String[].class, Date.class,Date.class,Integer.class})
    public Dataset queryAgentHistory(PyObject[] pyArgs, String[] keywords) throws Exception {
        return proxy.queryAgentHistory(pyArgs,keywords);
    }
    @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
    @Override
    public UIResponse runTask(@ScriptArg("taskname") String taskname) {
        return proxy.runTask(taskname);
    }
    @NoHint
    @Override
    public boolean isController(){
        return proxy.isController();
    }

    @NoHint
    @Override
    public HashMap<String, List<BasicAgentInfo>> getGroupsAgentsInternal(Boolean isRunning, Boolean excludeRedundantBackup) {
        return proxy.getGroupsAgentsInternal(isRunning,excludeRedundantBackup);
    }
    @NoHint
    @Override
    public String initSendTags(String targetProvider, List<String> agentServerIds, List<TagPath> tagPaths, boolean saveTask, boolean targetController) throws Exception {
        return proxy.initSendTags(targetProvider, agentServerIds, tagPaths, saveTask, targetController);
    }
    @NoHint
    @Override
    public HashMap<String, String> getSendTagsResults(String taskName) {
        return proxy.getSendTagsResults(taskName);
    }
    @NoHint
    @Override
    public HashMap<String, String> cancelSendTags(String taskName) {
        return proxy.cancelSendTags(taskName);
    }
    @NoHint
    @Override
    public String getControllerName(){
        return proxy.getControllerName();
    }
}
