/*
 * Script calls under system.eam reach the agent-management functions through this wrapper. Each
 * method parses the script's positional and keyword arguments with PyArgParser against its own
 * @KeywordArgs names, forwards the call to the wrapped functions object, and, for the two query
 * methods, turns the returned record lists into Datasets. The only state is the functions object
 * given to the constructor, which every call shares.
 */
package com.garvozo.eam.scripting;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.Date;
import java.util.List;

import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;

/**
 * These methods are exposed to scripts under system.eam.
 */
@SystemLibrary(mountPath = "system.eam")
public class EAMScriptingProxy {

    /**
     * Every instance method delegates to this object, so calling any of them on a proxy built with
     * null throws a NullPointerException.
     */
    EAMScriptingFunctions proxy;

    public EAMScriptingProxy(EAMScriptingFunctions proxy) {
        this.proxy = proxy;
    }

    @JythonElement(docBundlePrefix = "EAMScriptingFunctions")
    public List<String> getGroups() {
        return proxy.getGroups();
    }

    @JythonElement(docBundlePrefix = "EAMScriptingFunctions")
    @KeywordArgs(names = {"groupIds", "agentIds", "isConnected"}, types = {String[].class, String[].class, Boolean.class})
    public Dataset queryAgentStatus(PyObject[] pyArgs, String[] keywords) {
        // The name passed here must match this method, which carries the @KeywordArgs names and
        // types.
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, EAMScriptingProxy.class, "queryAgentStatus");
        // Omitted id filters become empty lists, never null.
        List<String> groupIds = args.getAsList("groupIds", String.class).orElse(List.of());
        List<String> agentIds = args.getAsList("agentIds", String.class).orElse(List.of());
        // isConnected stays null when omitted rather than defaulting to true or false.
        Boolean isConnected = args.getBoolean("isConnected").orElse(null);

        // Exceptions from the functions object, such as the declared IllegalStateException, are
        // not caught here and reach the calling script.
        return toStatusDataset(proxy.queryAgentStatus(groupIds, agentIds, isConnected));
    }

    /**
     * This is static and uses no instance state; because its signature declares PyIgnoreMethodTag,
     * Jython does not expose it to scripts, but Java code can still call it.
     */
    @NoHint
    public static Dataset toStatusDataset(List<EAMScriptingFunctions.AgentStatusInfo> info) throws PyIgnoreMethodTag {
        // Column names and types must stay in the same order as the values passed to addRow.
        final DatasetBuilder builder = new DatasetBuilder()
            .colNames("AgentName", "NodeRole", "AgentGroup", "LastCommunication", "IsConnected", "IsRunning", "RunningState", "RunningStateInt", "LicenseKey", "Version")
            .colTypes(String.class, String.class, String.class, Date.class, Boolean.class, Boolean.class, String.class, Integer.class, String.class, String.class);

        // Rows keep the order of the list they are given.
        for (var row : info) {
            // Only exactly -1 maps to a null date; a lastCommunication of 0 becomes a Date at the
            // epoch rather than null.
            builder.addRow(
                row.agentName(),
                row.nodeRole(),
                row.agentGroup(),
                row.lastCommunication() != -1 ? new Date(row.lastCommunication()) : null,
                row.isConnected(),
                row.isRunning(),
                row.runningState(),
                row.runningStateInt(),
                row.licenseKey(),
                row.version()
            );
        }

        return builder.build();
    }

    /**
     * The keyword names here are startDate and endDate, not the startTime and endTime used further
     * down, so scripts must use these spellings.
     */
    @JythonElement(docBundlePrefix = "EAMScriptingFunctions")
    @KeywordArgs(names = {"groupIds", "agentIds", "startDate", "endDate", "limit"}, types = {List.class, List.class, Date.class, Date.class, Integer.class})
    public Dataset queryAgentHistory(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, EAMScriptingProxy.class, "queryAgentHistory");
        List<String> groupIds = args.getAsList("groupIds", String.class).orElse(List.of());
        List<String> agentIds = args.getAsList("agentIds", String.class).orElse(List.of());
        // A missing date is passed on as null, leaving that end of the time range open to whatever
        // the functions object does with null.
        Date startTime = args.getDate("startDate").orElse(null);
        Date endTime = args.getDate("endDate").orElse(null);
        // With no limit given, at most 100 rows are requested.
        int limit = args.getInteger("limit").orElse(100);

        // Offset is fixed at 0 for scripts.
        return toHistoryDataset(proxy.queryAgentHistory(groupIds, agentIds, startTime, endTime, limit, 0));
    }

    @NoHint
    public static Dataset toHistoryDataset(List<EAMScriptingFunctions.AgentHistoryInfo> info) throws PyIgnoreMethodTag {
        // These columns use lowercase snake_case, unlike the capitalised names in the status
        // dataset, so scripts must match each form exactly.
        final DatasetBuilder builder = new DatasetBuilder()
            .colNames(
                "id",
                "agent_name",
                "agent_role",
                "event_time",
                "event_category",
                "event_type",
                "event_source",
                "event_level",
                "event_level_int",
                "message"
            ).colTypes(
                Integer.class,
                String.class,
                String.class,
                Date.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Integer.class,
                String.class
            );

        for (var row : info) {
            // Unlike the status dataset, eventTime is always wrapped in a Date, so a stored -1
            // here becomes one millisecond before the epoch rather than null.
            builder.addRow(
                row.id(),
                row.agentName(),
                row.agentRole(),
                new Date(row.eventTime()),
                row.eventCategory(),
                row.eventType(),
                row.eventSource(),
                row.eventLevel(),
                row.eventLevelInt(),
                row.message()
            );
        }

        return builder.build();
    }

    /**
     * Scripts that pass only a task name resolve to this overload.
     */
    @JythonElement(docBundlePrefix = "EAMScriptingFunctions")
    public UIResponse runTask(@ScriptArg("taskname") String taskname) {
        // The one-argument form runs the task with owner "eam" and isRetry false.
        return runTask(taskname, "eam", false);
    }

    /**
     * The keyword form lets scripts set owner and isRetry explicitly; isRetry is a primitive
     * boolean, so it can never arrive as null.
     */
    @JythonElement(docBundlePrefix = "EAMScriptingFunctions")
    @KeywordArgs(names = {"taskname", "owner", "isRetry"}, types = {String.class, String.class, Boolean.class})
    public UIResponse runTask(String taskname, String owner, boolean isRetry) {
        return proxy.runTask(taskname, owner, isRetry);
    }

    /**
     * The answer comes straight from the functions object, with no conversion or caching here.
     */
    @NoHint
    public boolean isController() {
        return proxy.isController();
    }

}
