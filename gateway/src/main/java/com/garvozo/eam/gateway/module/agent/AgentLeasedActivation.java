/*
 * Relays leased-activation byte exchanges (nonce creation, activation, session termination) from
 * this agent to the licensing service on one controller over the gateway network, and reports
 * activation outcomes back to it. Each exchange first resolves the remote service through
 * getService, which rejects a controller whose service is not Available. It then wraps any failure
 * of the remote call in a LeasedActivationException, so the caller sees one exception type.
 * Connectivity testing instead turns failures into a "Fail." string. onAfterActivation posts
 * asynchronously and logs errors rather than raising them.
 */
package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.io.IOException;
import java.util.Date;

/**
 * Forwards leased activation requests to the controller's LicensingService over the gateway network.
 */
public class AgentLeasedActivation implements LeasedActivation {
	/**
	 * Used on every call to reach the gateway network manager and its service manager.
	 */
	private final GatewayContext context;
	/**
	 * Target of every remote call, fixed for the life of this object.
	 */
	private final ServerId controllerId;
	/**
	 * The three parts are joined with dots, giving the logger name
	 * "EAM.Agent.AgentLeasedActivation".
	 */
	private static final LoggerEx logger = new LoggerEx.Builder()
		.build(String.format("%s.%s.%s", "EAM", InstallType.Agent.name(), AgentLeasedActivation.class.getSimpleName()));

	public AgentLeasedActivation(GatewayContext context, ServerId theController) {
		this.context = context;
		this.controllerId = theController;
	}

	/**
	 * The request bytes go to the controller unchanged and its reply is returned as is; getService
	 * runs outside the try, so its ServiceException is not wrapped here.
	 */
	public byte[] createNonce(byte[] bytes) throws LeasedActivationException {

		Service<LicensingService> service = getService();

		logger.debugf("Calling LicensingService.createNonce() on controller");
		byte[] response = new byte[0];
		try {
			response = service.get().createNonce(bytes);
		} catch (Exception e) {
			String msg = "Exception thrown when calling LicensingService.createNonce() on controller";
			// The cause is kept, so the remote error stays visible to whoever handles the
			// activation failure.
			throw new LeasedActivationException(msg, e);
		}

		logger.debugf("Finished calling LicensingService.createNonce() on controller");

		return response;
	}

	/**
	 * Same pattern as createNonce: look up the service, forward the bytes, and wrap any remote
	 * failure with its cause.
	 */
	public byte[] activate(byte[] bytes) throws LeasedActivationException {
		Service<LicensingService> service = getService();

		logger.debugf("Calling LicensingService.activate() on controller");
		byte[] response = new byte[0];
		try {
			response = service.get().activate(bytes);
		} catch(Exception e) {
			String msg = "Exception thrown when calling LicensingService.activate() on controller";
			throw new LeasedActivationException(msg, e);
		}

		logger.debugf("Finished calling LicensingService.activate() on controller");

		return response;
	}

	/**
	 * Same pattern as createNonce, forwarding the session termination request to the controller.
	 */
	public byte[] terminateSession(byte[] bytes) throws LeasedActivationException {
		Service<LicensingService> service = getService();

		logger.debugf("Calling LicensingService.terminateSession() on controller");
		byte[] response = new byte[0];
		try {
			response = service.get().terminateSession(bytes);
		} catch (Exception e) {
			String msg = "Exception thrown when calling LicensingService.terminateSession() on controller";
			throw new LeasedActivationException(msg, e);
		}

		logger.debugf("Finished calling LicensingService.terminateSession() on controller");

		return response;
	}

	@Override
	public String testLicenseServerConnectivity() throws IOException {
		try {
			Service<LicensingService> service = getService();
			return service.get().testLeasedLicenseServerConnectivity();
		} catch (ServiceException e) {
			return String.format("Fail. Gateway network service exception thrown: %s", e.getMessage());
		} catch (Exception e) {
			return String.format("Fail. Exception thrown: %s", e.getMessage());
		}
	}

	/**
	 * Post the results of an activation attempt to the controller.
	 * @param newState - the new license state
	 */
	public void onAfterActivation(LeasedActivationStrategy.LicenseLeaseState newState) {
		// Absent optional values are flattened to defaults: missing dates become 0 epoch
		// milliseconds, and a missing session id or problem becomes an empty string, so the
		// controller receives every key on each post.
		JsonObject json = new JsonObject();
		json.addProperty("licenseKey", newState.getLicenseKey());
		json.addProperty("status", newState.getStatus().name());
		json.addProperty("nextCheck", newState.getNextCheck().map(Date::getTime).orElse(0L));
		json.addProperty("expiration", newState.getExp().map(Date::getTime).orElse(0L));
		json.addProperty("sessionId", newState.getSid().orElse(""));
		json.addProperty("problem", newState.getProblem().orElse(""));
		// Tells the controller which agent this result belongs to, as the encoded network server
		// address.
		json.addProperty("agentServerId", context.getGatewayNetworkManager().getServerAddress().toEncodedString());

		logger.debugf("Calling LicensingService.postLeasedActivationResult() on controller");
		// The method returns before the controller answers, and the callback only logs a failure,
		// so a lost post is not retried here.
		context.getGatewayNetworkManager().getServiceManager().invokeAsync(
			controllerId,
			LicensingService.class,
			"postLeasedActivationResult",
			new Object[]{json.toString()},
			(result, err) -> {
				if (err != null) {
					logger.error("Leased license activation: could not update leased license status on controller", err);
				}
			});
	}



	/**
	 * Looks up the controller's LicensingService handle and requires the Available state; any
	 * other state raises a ServiceException naming the controller.
	 */
	private Service<LicensingService> getService() throws ServiceException {
		Service<LicensingService> service = context.getGatewayNetworkManager().getServiceManager().getService(controllerId, LicensingService.class);

		if (service.getState() != ServiceState.Available) {
			throw new ServiceException(String.format("Controller '%s' does not have remote leased activation functionality, or the server is currently not available", controllerId.toDescriptiveString()));
		}
		return service;
	}
}
