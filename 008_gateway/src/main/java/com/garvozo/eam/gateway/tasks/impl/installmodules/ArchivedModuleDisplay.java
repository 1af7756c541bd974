/*
 * Shows the modules held in the archive as a collapsed Wicket status panel, with one row per
 * archived file giving its name, version and an add link. ArchiveModel reads the archive through
 * Archiver, sorts the entries and wraps each one as a SimpleArchivedFile, and the list view built
 * in newItemComponent renders those rows. Clicking add copies the archived file into a new temp
 * folder, records the copy's path on the entry, appends the entry to the selection list shared
 * with the caller, then repaints the caller's uploadsContainer so the new selection appears.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.util.ListModel;

public class ArchivedModuleDisplay extends StatusPanel<String> {

    private static final LoggerEx logger = new LoggerEx(Logger.getLogger(ArchivedModuleDisplay.class));

    private WebMarkupContainer uploadsContainer;
    /**
     * The caller's own list, held by reference, so entries appended by the add link are visible to
     * the caller without any callback.
     */
    private List<InstallModulesStep.SimpleArchivedFile> selectedModules;
    private ArchiveModel archiveModel;


    public ArchivedModuleDisplay(String id, WebMarkupContainer uploadsContainer, List<InstallModulesStep.SimpleArchivedFile> modules) {
        // The list given to the superclass holds a single placeholder string; the real rows come
        // from archiveModel inside newItemComponent, not from this model.
        super(id, (String)null, new ListModel<String>(new ArrayList<String>(Arrays.asList("placeholder"))));

        setOutputMarkupId(true);
        this.uploadsContainer = uploadsContainer;
        this.selectedModules = modules;
        this.archiveModel = new ArchiveModel();
    }


    @Override
    protected boolean isStartExpanded() {
        return false;
    }


    @Override
    protected boolean isLiveViewLinkVisible() {
        return false;
    }


    @Override
    protected Component newItemComponent(final String id, final  String placeholder) {
        WebMarkupContainer contents = new WebMarkupContainer(id);

        // Bound to archiveModel, so the rows are rebuilt from a fresh archive listing whenever the
        // model reloads.
        ListView<InstallModulesStep.SimpleArchivedFile> archiveList = new ListView<InstallModulesStep.SimpleArchivedFile>("archiveListItem", archiveModel) {
            @Override
            protected void populateItem(ListItem<InstallModulesStep.SimpleArchivedFile> item) {
                InstallModulesStep.SimpleArchivedFile theModule = item.getModelObject();
                Label moduleName = new Label("moduleName", theModule.moduleName);
                item.add(moduleName);
                Label moduleVersion = new Label("moduleVersion", theModule.moduleVersion);
                item.add(moduleVersion);

                AjaxLink<Void> addActionLink = new AjaxLink<Void>("addAction") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // if the module is already on the list, bail
                        if (selectedModules.contains(theModule)) {
                            // Returning here also skips repainting uploadsContainer, since nothing
                            // changed; the duplicate test relies on List.contains and therefore on
                            // the entry's equals.
                            return;
                        }
                        File tempFolder = EAMHelper.newEAMTempFolder();
                        // The folder is checked with exists() rather than assumed created; on
                        // failure only an error is logged and nothing is selected, but the
                        // container below is still repainted.
                        boolean success = tempFolder.exists();
                        if (!success) {
                            logger.error(String.format("Could not create temp folder, path was '%s'", tempFolder.getAbsolutePath()));
                        } else {
                            // The copy is named from the module name, so moduleName "Alarm"
                            // becomes Alarm.modl inside the new temp folder.
                            File tempFile = new File(tempFolder.getPath() + File.separator + theModule.moduleName + ".modl");
                            try {
                                FileUtils.copyFile(new File(theModule.getOriginalFilePath()), tempFile);
                                // The temp path is set before the entry is added, so an entry
                                // reaches selectedModules only with its copy in place; if copyFile
                                // throws, neither step runs.
                                theModule.setTempFilePath(tempFile.getAbsolutePath());
                                selectedModules.add(theModule);
                            } catch (IOException ioe) {
                                logger.error(String.format("Could not save upload to temp folder '%s': %s", tempFile.getAbsolutePath(), ioe.getMessage()));
                            }
                        }
                        target.add(uploadsContainer);
                    }
                };
                item.add(addActionLink);
            }
        };
        contents.add(archiveList);

        return contents;
    }


    /**
     * LoadableDetachableModel calls load at most once per request and drops the result on detach,
     * so the archive is read again for each request that renders the list.
     */
    private class ArchiveModel extends LoadableDetachableModel<List<InstallModulesStep.SimpleArchivedFile>> {

        @Override
        protected List<InstallModulesStep.SimpleArchivedFile> load() {
            List<InstallModulesStep.SimpleArchivedFile> modules = new ArrayList<>();
            try {
                List<ArchivedFile> files = Archiver.getInstance().getModules();
                // sort ascending by name, then by version descending
                files.sort((ArchivedFile first, ArchivedFile second) -> {
                   int order = 0;
                   String nameA = first.getSimpleName().get();
                   String nameB = second.getSimpleName().get();
                   order = nameA.compareTo(nameB);
                   if (order == 0) {
                       Version versionA = first.getVersion().get();
                       Version versionB = second.getVersion().get();
                       order = versionA.compareTo(versionB);
                       // Negating the version comparison reverses Version's own order only among
                       // entries with equal names, giving the descending version order stated
                       // above.
                       order = -order;
                   }
                   return order;
                });
                // modules is replaced only after the whole stream finishes, so any exception while
                // reading, sorting or wrapping leaves the empty list to be returned after logging.
                modules = files.stream()
                        .map(theFile -> new InstallModulesStep.SimpleArchivedFile(theFile))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                logger.error("Could not load modules from archive: " + e.getMessage());
            }
            return modules;
        }
    }
}
