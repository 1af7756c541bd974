/*
 * Wizard step where the user gives a license key to each target gateway of the task being edited.
 * It reads the settings record at index 1 of the wizard's data list and builds one ServerKey row
 * per server from the saved pairs plus any target gateway that still has no key. A ListView shows
 * each row as a server label and a required, pattern-checked key field bound to that row. An Ajax
 * link fills the blank rows from license records that have no agent, and applyState writes every
 * row back into the settings record. One error-message model is shared by the link and the
 * feedback line, and it is cleared on apply and before each render.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SQuery;

public class ActivateLicenseSettingsStep extends WizardStep {

	/**
	 * Taken once in the constructor; applyState writes into this instance, while serverKeysModel
	 * reads the data list again on each load.
	 */
	ActivateLicenseSettingsRecord settings;

	WebMarkupContainer serverList;
	ListView<ServerKey> serversView;
	WebMarkupContainer feedbackPanel;
	IModel<String> errorMsgModel;
	/**
	 * Loaded once per request and dropped at detach, so the rows exist only as ServerKey objects
	 * until applyState saves them.
	 */
	LoadableDetachableModel<List<ServerKey>> serverKeysModel;

	public ActivateLicenseSettingsStep(final IModel<? extends List<? extends PersistentRecord>> dataModel) {
		super("", null, dataModel);
		List<? extends PersistentRecord> items = dataModel.getObject();
		// The data list must hold an ActivateLicenseSettingsRecord at index 1; any other type
		// there throws ClassCastException.
		settings = (ActivateLicenseSettingsRecord) items.get(1);

		serverKeysModel = new LoadableDetachableModel<List<ServerKey>>() {
			@Override
			protected List<ServerKey> load() {
				List<? extends PersistentRecord> items = dataModel.getObject();
				ActivateLicenseSettingsRecord latestSettings = (ActivateLicenseSettingsRecord) items.get(1);
				Set<ServerId> servers = latestSettings.getTargetGateways();
				List<String> licenseKeys = latestSettings.getLicenseKeys();
				Map<ServerId, ServerKey> serverKeys = new HashMap<>();
				// Each saved entry must contain "=", because elements[1] is read unchecked. When
				// one server appears twice, the later pair replaces the earlier one.
				licenseKeys.forEach(mapping -> {
					String[] elements = mapping.split("=");
					ServerKey sk = new ServerKey(ServerId.fromString(elements[0]), elements[1]);
					serverKeys.put(sk.server, sk);
				});
				// Target gateways without a saved pair get a row with a null key, and saved pairs
				// for servers that are no longer targeted are kept. For example, saved "a=K1" with
				// targets {a, b} gives rows a:K1 and b:null, in HashMap order.
				for (ServerId serverId : servers) {
					serverKeys.computeIfAbsent(serverId, (theServerId) -> new ServerKey(serverId, null));
				}
				return serverKeys.values().stream().collect(Collectors.toList());
			}
		};

		// An in-memory holder whose detach does nothing, so a message stays set across requests
		// until applyState or onBeforeRender clears it.
		errorMsgModel = new IModel<String>() {
			String theMsg = "";
			@Override
			public String getObject() {
				return theMsg;
			}
			@Override
			public void setObject(String object) {
				theMsg = object;
			}
			@Override
			public void detach() {
			}
		};

		serverList = new WebMarkupContainer("serverList");
		// A markup id lets the auto-assign link re-render the whole list through Ajax.
		serverList.setOutputMarkupId(true);
		add(serverList);

		serversView = new ListView<ServerKey>("serversView", serverKeysModel) {
			@Override
			protected void populateItem(ListItem<ServerKey> listItem) {

				ServerKey serverKey = listItem.getModelObject();
				Label serverName = new Label("serverName", serverKey.server.toDescriptiveString());
				listItem.add(serverName);

				// The PropertyModel writes submitted text straight into the row's licenseKey
				// field, which is what applyState later reads.
				TextField<String> licenseKeyFld = new TextField<String>("licenseKey",
					new PropertyModel(listItem.getModel(), "licenseKey")) {
					// Replaces the default required error with a form-level message that names the
					// server, HTML-escaping the name before inserting it.
					@Override
					protected void reportRequiredError() {
						String serverName = StringEscapeUtils.escapeHtml4(listItem.getModelObject().server.toDescriptiveString());
						getForm().error(BundleUtil.i18n("eam.tasks.activatelicense.wizardstep.missingKey", new Object[]{serverName}));
					}
				};
				licenseKeyFld.setRequired(true);
				// The intersection cast makes the lambda serializable so it can be stored with the
				// page. Wicket skips plain validators for null input, so theLicense is not null
				// here. find() accepts a match anywhere in the text.
				licenseKeyFld.add((IValidator & Serializable) validatable -> {
					String theLicense = (String) validatable.getValue();
					Matcher matcher = LicenseRecord.CDKEY_pattern.matcher(theLicense);
					if (!matcher.find()) {
						// error() here belongs to the enclosing ListView, so the message is
						// attached to the list rather than to the field.
						error("Invalid license key! You must use the pattern 'XXX-XXX'");
					}
				});
				listItem.add(licenseKeyFld);
			}
		};
		serverList.add(serversView);

		feedbackPanel = new WebMarkupContainer("feedbackPanel");
		feedbackPanel.setOutputMarkupId(true);
		add(feedbackPanel);
		WebMarkupContainer feedbackLine = new WebMarkupContainer("feedbackLine") {
			@Override
			public boolean isVisible() {
				return !StringUtils.isBlank(errorMsgModel.getObject());
			}

			@Override
			protected void onComponentTag(final ComponentTag tag) {
				super.onComponentTag(tag);
				tag.put("class", "feedbackPanelERROR");
			}
		};

		feedbackLine.setOutputMarkupId(true);
		feedbackPanel.add(feedbackLine);

		Label feedbackLbl = new Label("feedbackLbl", errorMsgModel);
		feedbackLbl.setOutputMarkupId(true);
		feedbackLine.add(feedbackLbl);

		// Queries license records with a null AgentId and stacks their keys, so the last one
		// queried is handed out first. Rows with a blank key are filled in list order, and the
		// loop stops at the first blank row once the stack is empty. With three blank rows and two
		// free keys, two rows are filled and the no-licenses message is shown. Nothing is saved
		// here.
		AjaxLink autoAssignLicenses = new AjaxLink("autoAssignLicenses") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
				List<LicenseRecord> unassigned = pi.query(new SQuery(LicenseRecord.META).isNull(LicenseRecord.AgentId));
				Stack<String> licenses = unassigned.stream().map(LicenseRecord::getLicenseKey).collect(
					Collectors.toCollection(Stack::new));
				List<ServerKey> serverKeys = serverKeysModel.getObject();
				boolean noMoreLicenses = false;
				for (ServerKey serverKey : serverKeys) {
					if (serverKey.licenseKey == null || serverKey.licenseKey.length() == 0) {
						if (licenses.isEmpty()) {
							noMoreLicenses = true;
							break;
						}
						serverKey.licenseKey = licenses.pop();
					}
				}
				if (noMoreLicenses) {
					errorMsgModel.setObject(BundleUtil.i18n("eam.tasks.activatelicense.wizardstep.autoAssignLicenses.noLicenses"));
					// The feedback panel is refreshed only when a message was set; the list is
					// always refreshed.
					target.add(feedbackPanel);
				}
				target.add(serverList);
			}

			@Override
			public boolean isVisible() {
				// Hidden when there are no rows to fill.
				return !serverKeysModel.getObject().isEmpty();
			}
		};
		add(autoAssignLicenses);
	}

	/**
	 * Turns each row into "encodedServer=key" through ServerKey.toString and replaces the whole
	 * key list in the settings record.
	 */
	@Override
	public void applyState() {
		List<String> stringKeys = new ArrayList<>();
		List<ServerKey> serverKeys = serversView.getModelObject();
		serverKeys.forEach(serverKey -> stringKeys.add(serverKey.toString()));
		settings.setLicenseKeys(stringKeys);
		errorMsgModel.setObject("");
	}

	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		errorMsgModel.setObject("");
	}

	private static class ServerKey implements Serializable {

		private static final String TEMPLATE = "%s=%s";

		ServerId server;

		String licenseKey;

		public ServerKey(ServerId server, String licenseKey) {
			this.server = server;
			this.licenseKey = licenseKey;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (!(other instanceof ServerKey)) {
				return false;
			}
			ServerKey otherServer = (ServerKey) other;
			// Equality compares only the servers' encoded forms, so two rows for the same server
			// are equal whatever their keys.
			return server.toEncodedString().equals(otherServer.server.toEncodedString());
		}

		@Override
		public int hashCode() {
			int result = server.hashCode();
			result = 31 * result + (licenseKey != null ? licenseKey.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			// Produces the pair form that getLicenseKeys returns and that the task splits on "=",
			// so the server part must be the encoded string.
			return String.format(TEMPLATE, server.toEncodedString(), licenseKey);
		}

	}

}
