/*
 * Gateway config panel for editing and uninstalling the module's controller settings, which are
 * stored as one ControllerSettingsRecord. A detachable model loads that record as a
 * ControllerSetupItem, or a default item when no record exists, and a ControllerSettingsPanel
 * edits that item. On submit the item is copied back into the record, which is then saved and
 * announced to listeners. A separate uninstall link opens a confirmation panel whose confirm link
 * deletes the record, shuts down the hook and restarts the module. Both paths refuse to run on a
 * gateway that is not the redundancy master.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.flow.RedirectToUrlException;

import simpleorm.dataset.SQuery;
import simpleorm.utils.SException;

public class ControllerSettingsPage extends ConfigPanel {
	private Form<ControllerSetupItem> form;
	private FeedbackPanel feedbackPanel;
	private ControllerSettingsPanel settingsPanel;
	private IConfigPage configPage;

	public ControllerSettingsPage(IConfigPage configPage) {
		// The bundle key supplies the panel title. configPage must be stored before createForm
		// runs, because the confirmation panel and the uninstall link are built from it.
		super("eam.ControllerSettingsPanel.Title");

		this.configPage = configPage;

        LoadableControllerRecord recordModel = new LoadableControllerRecord();
		form = createForm(recordModel);
		add(form);
	}

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "controller-settings");
    }

    /**
     * Builds the form with its feedback panel, uninstall link, submit button and settings panel.
     * The settingsPanel field is assigned here and read by onSubmitInternal, so it is set before
     * any submit can happen.
     */
    private Form<ControllerSetupItem> createForm(IModel<ControllerSetupItem> setupModel) {
		final Form<ControllerSetupItem> theForm = new CsrfPreventingForm<ControllerSetupItem>("form", setupModel) {
			@Override
			protected void onSubmitInternal() {
			    try {
				    GatewayContext ctx = ((IgnitionWebApp) Application.get()).getContext();
				    // Throws ClusterNotMasterException on a non-master gateway; the catch below
				    // shows its message and nothing is saved.
				    checkClusterStatus(ctx);
					ControllerSetupItem setupItem = settingsPanel.getSetupItem();
					ControllerSettingsRecord record = getRecord();

					// Updates the existing settings row, or creates the first one when getRecord
					// returns null, as on a fresh install.
					if(record != null) {
					    record.fromPojo(setupItem);
                    } else {
                        record = EAMGatewayHook.getInstance().getContext().getPersistenceInterface().createNew(ControllerSettingsRecord.META);
                        record.fromPojo(setupItem);
                    }

					// The save comes before the notify, so if the notify fails the new values are
					// already stored; only the error is shown and the success message is skipped.
					ctx.getPersistenceInterface().save(record);
					try {
                        ctx.getPersistenceInterface().notifyRecordUpdated(record);
                    } catch (Exception e) {
					    error("Error saving settings. See log for more details.");
					    LogManager.getLogger(this.getClass()).error("Error saving settings record.", e);
					    return;
                    }
					form.info(BundleUtil.get().getString(getLocale(), "eam.ControllerSettingsPage.save.success"));
			    } catch(ClusterNotMasterException e) {
			        error(e.getMessage());
                } catch (SException e) {
			        error("Error saving settings. See log for more details.");
			        LogManager.getLogger(this.getClass()).error("Error saving settings record.", e);
                }
			}
		};

		theForm.setDefaultModel(setupModel);

		feedbackPanel = new FeedbackPanel("feedback");
		theForm.add(feedbackPanel);

		// The delete notification is sent while the record still holds its key. The record is then
		// marked deleted and saved, and finally the hook is shut down and the module restarted
		// under its id.
		IConfirmedTask uninstallTask = new IConfirmedTask() {
			public Class<? extends Page> execute(Component source) throws Exception {
                checkClusterStatus(((IgnitionWebApp) Application.get()).getContext());
                ControllerSettingsRecord record = getRecord();
                PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
                // With no stored record this throws before anything is changed, and the confirm
                // link reports the message.
                Objects.requireNonNull(record,"Controller settings record was null when attempting to uninstall");
				pi.notifyRecordDeleted(record.getMeta(), new KeyValue(record));
                record.deleteRecord();
                pi.save(record);

				// Shut down the hook and restart the module
                EAMGatewayHook hook = EAMGatewayHook.getInstance();
                hook.shutdown();

                hook.getContext().getModuleManager().restartModule("com.garvozo.eam");

				return null;
			}
		};

		// Shows the confirm/cancel prompt. Its confirm link is replaced below, so the task runs
		// from the custom link.
		ConfirmationPanel uninstallPanel = new ConfirmationPanel(configPage, this, uninstallTask,
			new LenientResourceModel("eam.ControllerSettingsPanel.Uninstall.title"), new LenientResourceModel("eam.ControllerSettingsPanel.Uninstall.message"));
		// Errors from the task, including ClusterNotMasterException, are reported on the session.
		// The redirect to the status page is thrown in every case, so the user leaves this panel
		// whether or not the uninstall succeeded.
		Link<Void> confirm = new Link<Void>("confirm") {
			@Override
			public void onClick() {
				try {
					uninstallTask.execute(this);
				} catch (final Exception ex) {
					IgnitionSession.get().error(ex);
				}
				throw new RedirectToUrlException("status");
			}
		};
		uninstallPanel.addOrReplace(confirm);

		// Opens the confirmation panel rather than running the uninstall task directly.
		AbstractLinkAction uninstallLink = new AbstractLinkAction("uninstallLink", configPage, this) {
			@Override
			public IModel<String> getLabel() {
				return new LenientResourceModel("eam.ControllerSettingsPanel.Uninstall.title");
			}
			@Override
			protected String getCssClass() {
				return null;
			}
			public ConfigPanel getPanel() {
				return uninstallPanel;
			}
		};
		theForm.add(uninstallLink);

		Button submitBtn = new Button("submit");
		theForm.add(submitBtn);

		// The panel receives the loaded object, not the model, so it keeps editing that same
		// instance across requests even after the detachable model detaches.
		settingsPanel = new ControllerSettingsPanel("controllerSettingsPanel", setupModel.getObject());
		theForm.add(settingsPanel);

		return theForm;
	}

	/**
	 * Runs an unfiltered query on the settings table. It returns null when no row exists, a case
	 * that load and onSubmitInternal both handle.
	 */
	private ControllerSettingsRecord getRecord() {
	    return (ControllerSettingsRecord) EAMGatewayHook.getInstance().getContext().getPersistenceInterface().queryOne(
	            new SQuery<ControllerSettingsRecord>(ControllerSettingsRecord.META));
    }

    /**
     * Supplies the form's model. Each load rebuilds the item from the stored record, or from
     * defaultPojo when there is no record.
     */
    private class LoadableControllerRecord extends LoadableDetachableModel<ControllerSetupItem> {

		@Override
		protected ControllerSetupItem load() {
			ControllerSettingsRecord record = getRecord();
			ControllerSetupItem setupItem = null;

			if(record != null) {
				setupItem = record.toPojo();
			} else {
				setupItem = ControllerSettingsRecord.defaultPojo();
			}

			return setupItem;
		}
	}

	/**
	 * Guard called before any write; the error message comes from the bundle key NonMasterEdit.
	 */
	private void checkClusterStatus(GatewayContext context) throws ClusterNotMasterException {
		if(!context.getRedundancyManager().isMaster()) {
			throw new ClusterNotMasterException(BundleUtil.i18n("NonMasterEdit"));
		}
	}
}
