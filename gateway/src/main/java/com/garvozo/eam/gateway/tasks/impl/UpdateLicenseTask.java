/*
 * Task that refreshes licenses on remote agent servers: for each available server it checks the
 * remote LicensingService version and starts either a legacy or a current asynchronous
 * reactivation call. Each call's callback gets activation strings from the agent, has the local
 * gateway reload them into license data, sends that data back to the agent and archives it, then
 * reports success or failure for that server. Every future is passed to the base class through
 * addServiceCall, and callbacks do nothing once the task is stopped. Reloading activation is done
 * under a per-task lock, so callbacks for different servers never reload at the same time.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.UpdateLicenseTaskSettings;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class UpdateLicenseTask extends AbstractEAMTask
{
    /**
     * Guards reloadActivation so only one callback of this task calls it at a time; the lock
     * belongs to the instance, so separate tasks are not serialized against each other.
     */
    private final Object activationLock = new Object();

    /**
     * Type id passed both to the base task and to UpdateLicenseTaskType, so the task and its type
     * carry the same id.
     */
    public static final String TASK_TYPE = "updateLicense";

    /**
     * Progress message pattern read from the resource bundle once per instance and later formatted
     * with the completed and total server counts.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.updatelicense.update.msg");

    public UpdateLicenseTask(UUID id,
                             UpdateLicenseTaskSettings settings,
                             EAMTaskListener taskListener,
                             GatewayTaskConfig profile,
                             String taskName,
                             String resourceName,
                             @Nullable JsonObject retrySettings)
    {
        // Target gateways and groups come from the settings; retrySettings may be null and is
        // handed to the base class as given.
        super(profile,
              taskName,
              TASK_TYPE,
              id,
              taskListener,
              settings.getTargetGateways(),
              settings.getTargetGroups(),
              resourceName,
              retrySettings);
    }


    @Override
    protected String getLoggerName()
    {
        return "EAM.Tasks.UpdateLicenseTask";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception
    {
        getLogger().debugf("Starting update license task for %d servers. Servers: %s",
                           servers.size(), servers.toString());
        // Service manager that routes calls to remote servers; each init method fetches it again
        // rather than receiving this reference.
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        for (int i = 0; i < servers.size(); i++)
        {
            ServerId svr = servers.get(i);
            // A server for which isAgentAvailable returns false gets no call and no report from
            // this loop.
            if(isAgentAvailable(context, svr))
            {
                Service<LicensingService> licensingService = sm.getService(svr, LicensingService.class);
                // A version below 1 selects the legacy call, e.g. 0 goes to
                // initLegacyReactivation, while 1 or higher goes to initReactivation.
                int remoteVersion = licensingService.getRemoteVersion();
                if (remoteVersion < 1)
                    initLegacyReactivation(context, svr);
                else
                    initReactivation(context, svr);
            }
        }
    }

    /*
     * This is the new api that uses v1 of the LicensingService.
     */
    private void initReactivation(TaskContext context,
                                  ServerId svr)
    {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        // Asks the agent for its list of hardware activation strings; the result or error is
        // handled in the callback below.
        Future<?> future = sm.invokeAsync(svr,
                                          LicensingService.class,
                                          "reactivateLicenses",
                                          null,
                                          (returnObj, throwable) ->
                                          {
                                              try
                                              {
                                                  // Once the task is stopped, a late result is dropped
                                                  // with neither a success nor a failure report for
                                                  // this server.
                                                  if (isStopped())
                                                  {
                                                      return;
                                                  }
                                                  if (throwable != null)
                                                  {
                                                      // A cancelled call is not treated as a server
                                                      // failure, so it is not reported.
                                                      if (!(throwable instanceof CancellationException))
                                                      {
                                                          reportFailure(context, svr, (Exception)throwable);
                                                      }
                                                  }
                                                  else
                                                  {
                                                      // Each returned entry is activated and dispatched in
                                                      // turn; a failing entry has already reported its own
                                                      // failure, so only the count is kept here.
                                                      List<String> hwFingerprints = (List<String>)returnObj;
                                                      int failCount = 0;
                                                      for(String fingerprint : hwFingerprints)
                                                      {
                                                          boolean success = processHardwareActivation(context, sm, svr, fingerprint);
                                                          if (!success)
                                                          {
                                                              failCount++;
                                                          }
                                                      }
                                                      // Success needs every entry to pass, e.g. three
                                                      // entries with one failing give failCount 1 and no
                                                      // success report; an empty list gives failCount 0
                                                      // and counts as success.
                                                      if (failCount == 0)
                                                      {
                                                          reportSuccess(context, svr);
                                                          // Progress text is refreshed only after a success,
                                                          // so the completed count already includes this
                                                          // server.
                                                          context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                                                      }
                                                  }
                                              }
                                              catch (Exception t)
                                              {
                                                  // Any exception thrown while processing the result
                                                  // is reported as a failure for this server.
                                                  reportFailure(context, svr, t);
                                              }
                                          });
        // Hands the future to the base task together with those of the other servers.
        addServiceCall(future);
    }

    /*
     * The v0 api as used with older licensing service versions.
     */
    private void initLegacyReactivation(TaskContext context,
                                        ServerId svr)
    {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        // The older service returns one encoded activation string instead of a list.
        Future<?> future = sm.invokeAsync(svr,
                                          LicensingService.class,
                                          "getActivationDataForUpdate",
                                          null,
                                          (returnObj, throwable) ->
                                          {
                                              try
                                              {
                                                  if(isStopped())
                                                  {
                                                      return;
                                                  }
                                                  if(throwable != null)
                                                  {
                                                      if(!(throwable instanceof CancellationException))
                                                      {
                                                          reportFailure(context, svr, (Exception) throwable);
                                                      }
                                                  }
                                                  else
                                                  {
                                                      String activationEncoded = (String)returnObj;
                                                      // A null result and a result starting with FAIL are
                                                      // each reported as failures; for FAIL, the returned
                                                      // text becomes the exception message.
                                                      if(activationEncoded == null)
                                                      {
                                                          reportFailure(context, svr,
                                                                        new Exception(
                                                                                String.format("No result returned when requesting updated activation data from server %s", svr)));
                                                      }
                                                      else if(activationEncoded.startsWith("FAIL"))
                                                      {
                                                          reportFailure(context, svr, new Exception(activationEncoded));
                                                      }
                                                      else
                                                      {
                                                          // Success and a progress update follow only if
                                                          // activation and dispatch both succeed; on failure
                                                          // processHardwareActivation has already reported.
                                                          boolean success = processHardwareActivation(context, sm, svr, activationEncoded);
                                                          if (success)
                                                          {
                                                              reportSuccess(context, svr);
                                                              context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                                                          }
                                                      }
                                                  }
                                              }
                                              catch (Exception t)
                                              {
                                                  reportFailure(context, svr, t);
                                              }
                                          });
        addServiceCall(future);
    }

    /**
     * Turns one activation string into license data through the local gateway, then passes it to
     * dispatchHardwareLicenseIpl; it returns true only if both stages succeed, and it reports
     * every failure itself.
     */
    private boolean processHardwareActivation(TaskContext context, ServiceManager sm, ServerId svr, String activationEncoded)
    {
        String licenseData = null;
        boolean success = true;
        try
        {
            IgnitionGateway gateway = IgnitionGateway.get();

            // Held only around the reload call, so checking the result and dispatching run outside
            // the lock.
            synchronized (activationLock)
            {
                licenseData = gateway.reloadActivation(activationEncoded);
            }

            // Null or empty license data and data starting with FAIL become IOExceptions, so the
            // catch below handles them the same way as a thrown error.
            if (licenseData == null || licenseData.isEmpty())
            {
                throw new IOException("No response returned from IA activation server");
            }
            else if (licenseData.startsWith("FAIL"))
            {
                throw new IOException(licenseData);
            }
        }
        catch (Exception e)
        {
            // Marks the failure, logs it and reports it for this server, so callers must not
            // report it again.
            success = false;
            getLogger().error("Exception thrown when attempting to contact IA activation server", e);
            reportFailure(context, svr, e);
        }

        // Dispatch runs only after a successful reload, so licenseData is then non-null, non-empty
        // and does not start with FAIL.
        if(success)
        {
            success = dispatchHardwareLicenseIpl(context, sm, svr, licenseData);
        }

        return success;
    }


    /**
     * Sends the decoded license bytes to the agent and, if the result is accepted, archives the
     * license data for that server; a FAIL result, a null or empty result, or an archive
     * IOException reports a failure and returns false.
     */
    private boolean dispatchHardwareLicenseIpl(TaskContext context, ServiceManager sm, ServerId svr, String licenseData)
    {
        Service<LicensingService> licensingService = sm.getService(svr, LicensingService.class);
        // licenseData is Base64 text: the agent receives the decoded bytes, while the archive
        // receives the encoded string.
        String licenseResult = licensingService.get().sendLicense(Base64.decode(licenseData));

        boolean writeSuccess = true;
        if(licenseResult != null && !licenseResult.isEmpty())
        {
            // A non-empty result that does not start with FAIL counts as accepted.
            if (licenseResult.startsWith("FAIL"))
            {
                writeSuccess = false;
                reportFailure(context, svr, new Exception(licenseResult));
            }
            else
            {
                try
                {
                    // If archiving fails, the server is reported as failed even though the agent
                    // has already accepted the license.
                    Archiver.getInstance().saveLicenseFile(licenseData, svr);
                }
                catch (IOException e)
                {
                    writeSuccess = false;
                    reportFailure(context, svr, e);
                }
            }
        }
        else
        {
            writeSuccess = false;
            reportFailure(
                    context,
                    svr,
                    new Exception(
                            String.format("No result was returned when installing license on server %s", svr)));
        }
        return writeSuccess;
    }

    /**
     * Task type that builds UpdateLicenseTask instances from extension point configs and gives
     * each one the listener passed to this type.
     */
    public static class UpdateLicenseTaskType extends AbstractEAMTaskType
    {
        public UpdateLicenseTaskType(EAMTaskListener taskListener)
        {
            // Uses TASK_TYPE as its type id, the same id each task passes to its own base class.
            super("eam", TASK_TYPE, "eam.tasks.updatelicense", true, true, taskListener);
        }


        @Override
        public Task createInstance(GatewayContext context,
                                   ExtensionPointConfig<GatewayTaskConfig, ?> config,
                                   String taskName,
                                   String resourceName,
                                   @Nullable JsonObject retrySettings)
        {
            // Missing settings raise IllegalStateException, while settings of another class fail
            // the cast with a ClassCastException instead.
            UpdateLicenseTaskSettings settings = config.settings()
                    .map(s -> (UpdateLicenseTaskSettings) s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class UpdateLicenseTaskSettings"));
            // Each instance gets a new random UUID, so two tasks built from the same config still
            // have distinct ids.
            return new UpdateLicenseTask(UUID.randomUUID(),
                                         settings,
                                         getTaskListener(),
                                         config.profile(),
                                         taskName,
                                         resourceName,
                                         retrySettings);
        }

    }
}
