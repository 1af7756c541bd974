/*
 * Renders a read-only summary of one gateway task from a two-element model list: the
 * GatewayTaskRecord at index 0 and the EAM task settings at index 1. Every onConfigure rebuilds a
 * list of title/value rows. The rows hold the task name, type, a localized schedule sentence and
 * the joined names of target groups and agents. For ReadValueSettings they also hold the extra
 * caller-supplied properties. Two ListViews, one for titles and one for values, are bound to that
 * same list. SummaryItem carries each row and can be subclassed to compute a mapped value.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.tasks.TaskType;
import com.garvozo.ignition.gateway.web.components.CronScheduleEditorPanel;
import com.garvozo.metro.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class EAMTaskSummaryPanel extends Panel {
    public static final String SEPARATOR = ", ";
    private static final String TITLE = "eam.tasks.Summary.Title";
    /**
     * Optional extra rows; when null, only the four standard rows are shown.
     */
    private List<SummaryItem> taskProperties;

    public EAMTaskSummaryPanel(String id, IModel<? extends List<? extends PersistentRecord>> dataModel) {
        this(id, dataModel, null);
    }

    public EAMTaskSummaryPanel(String id, IModel<? extends List<? extends PersistentRecord>> dataModel,
                               List<SummaryItem> taskProperties) {
        super(id, (IModel) dataModel);
        this.taskProperties = taskProperties;

    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        // The model list must hold a GatewayTaskRecord first and an AbstractEAMTaskSettings
        // second; any other shape fails with a cast or index exception here.
        IModel dataModel = getDefaultModel();
        List items = (List) dataModel.getObject();
        GatewayTaskRecord taskSettings = (GatewayTaskRecord) items.get(0);
        AbstractEAMTaskSettings eamSettings = (AbstractEAMTaskSettings) items.get(1);


        String owner = taskSettings.getOwnerId();
        String taskId = taskSettings.getTaskId();
        String name = taskSettings.getName();
        String schedule = formatSchedule(taskSettings.getSchedule(), taskSettings.getMode());
        // Owner and task id are lowercased before the task manager lookup, so mixed-case stored
        // ids still resolve.
        TaskType taskInfo = EAMGatewayHook.getInstance().getContext().getTaskManager().getType(owner.toLowerCase(),
                                                                                               taskId.toLowerCase());

        String taskTypeName = taskInfo.getTypeName().toString();
        String strGroups = eamSettings.getString(eamSettings.getTargetGroupsFld());
        String strAgents = eamSettings.getString(eamSettings.getTargetGatewaysFld());
        // Group names and agent names share this one buffer, so the separator also joins the last
        // group to the first agent. For example, groups "3,7" named A and B plus agent "12" with
        // host H give "A, B, H".
        StringBuffer buffer = new StringBuffer();
        PersistenceInterface persistence = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
        if (!StringUtils.isBlank(strGroups)) {
            // join group names
            String[] parsed = strGroups.split(",");
            for (int i = 0; i < parsed.length; i++) {
                // Ids are parsed exactly as stored and are not trimmed, so "3, 7" would throw
                // NumberFormatException on " 7".
                Long groupId = Long.parseLong(parsed[i]);
                AgentGroupRecord record = persistence.find(AgentGroupRecord.META, groupId);
                if (buffer.length() > 0) {
                    buffer.append(SEPARATOR);
                }
                if (record != null) {
                    buffer.append(record.getName());
                }
            }
        }
        if (!StringUtils.isBlank(strAgents)) {
            //join agent hostnames
            String[] parsed = strAgents.split(",");
            for (int i = 0; i < parsed.length; i++) {
                Long agentId = Long.parseLong(parsed[i]);
                AgentRecord record = persistence.find(AgentRecord.META, agentId);
                if (buffer.length() > 0) {
                    buffer.append(SEPARATOR);
                }
                if (record != null) {
                    buffer.append(record.getServerId().toDescriptiveString());
                }
            }
        }

        List<SummaryItem> displayItems = new ArrayList<>();
        displayItems.add(new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.Summary.TaskName"), name));
        displayItems.add(new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.Summary.TaskType"),
                                         taskTypeName));
        displayItems.add(new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.Summary.Schedule"), schedule));
        displayItems.add(new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.Summary.Targets"),
                                         buffer.toString()));

        // include task specific properties
        if (taskProperties != null && items.get(1) instanceof ReadValueSettings) {
            ReadValueSettings settings = (ReadValueSettings) items.get(1);

            for (SummaryItem summary : taskProperties) {
                // A property with no stored value for its key is dropped, not shown blank.
                Object valObj = settings.get(summary.getJsonKey());
                if (valObj == null) {
                    continue;
                }

                String value = valObj.toString();
                // handle the gateway text
                if ("__local__".equals(value)) {
                    value = BundleUtil.get().getStringLenient("eam.tasks.localSystem");
                } else if (summary.requiresMapping()) {
                    try {
                        value = summary.mapValue(settings);
                    } catch (Exception e) {
                        error(String.format("Could not retrieve task value '%s':%s", summary.getTitle(), e.getMessage()));
                    }
                }

                // The caller's SummaryItem objects are updated and added directly, so their values
                // are overwritten on every configure.
                summary.setValue(value);
                displayItems.add(summary);
            }
        }

        // Headers and values are separate ListViews over the same list, so they line up by index.
        ListView<SummaryItem> itemsViewHeaders = new ListView<SummaryItem>("itemHeaders", displayItems) {
            protected void populateItem(ListItem listItem) {
                SummaryItem item = (SummaryItem) listItem.getModelObject();
                org.apache.wicket.markup.html.basic.Label keyLbl = new org.apache.wicket.markup.html.basic.Label(
                        "title", new PropertyModel(item, "title"));
                listItem.add(keyLbl);

            }
        };
        ListView<SummaryItem> itemsView = new ListView<SummaryItem>("items", displayItems) {
            protected void populateItem(ListItem listItem) {
                SummaryItem item = (SummaryItem) listItem.getModelObject();
                Label valueLbl = new Label("value", new PropertyModel(item, "value"));
                listItem.add(valueLbl);

            }
        };
        // onConfigure runs before each render, so addOrReplace swaps out the views built last
        // time.
        addOrReplace(itemsViewHeaders);
        addOrReplace(itemsView);
    }


    /**
     * Turns the stored schedule string into a localized sentence, using a format that depends on
     * the mode.
     */
    private String formatSchedule(String schedule, ScheduleMode scheduleMode) {
        String formatted = null;
        switch (scheduleMode) {
            case Immediate:
                formatted = BundleUtil.i18n("eam.tasks.Summary.schedule.immediate");
                break;
            case OnDemand:
                formatted = BundleUtil.i18n("eam.tasks.Summary.schedule.ondemand");
                break;
            case AtDelay:
                // The delay schedule is read as "amount;unit". The unit picks the bundle key
                // suffix, and the amount fills that message. For example, "5;minutes" resolves
                // eam.tasks.Summary.schedule.minutes with 5, then wraps it in the delayed message.
                // A string without ';' throws ArrayIndexOutOfBoundsException.
                String[] elements = schedule.split(";");
                String timeElement = elements[0];
                String label = BundleUtil.i18n("eam.tasks.Summary.schedule." + elements[1], timeElement);
                formatted = BundleUtil.i18n("eam.tasks.Summary.schedule.oneshot.delayed", label);
                break;
            case AtTime:
                Calendar cal = Calendar.getInstance();
                // The schedule holds epoch milliseconds, formatted with the default locale's
                // date-time style.
                cal.setTimeInMillis(Long.parseLong(schedule));
                formatted = BundleUtil.i18n("eam.tasks.Summary.schedule.oneshot.atTime",
                                            DateFormat.getInstance().format(cal.getTime()));
                break;
            case Scheduled:
                String humanReadable = null;
                try {
                    // resolve the cron descriptor reflectively; any failure falls back to the raw expression
                    Class cronPanelClass = CronScheduleEditorPanel.class;
                    Method descriptorMethod = cronPanelClass.getMethod("getCronDescriptor", String.class);
                    if (descriptorMethod != null) {
                        // Invoked with a null target, so getCronDescriptor is called as a static
                        // method.
                        humanReadable = (String) descriptorMethod.invoke(null, schedule);
                        // Lowercases the first letter so the description reads inside the
                        // recurring sentence, turning "Every 5 minutes" into "every 5 minutes". An
                        // empty result throws, and the catch then falls back to the raw
                        // expression.
                        humanReadable = (humanReadable.substring(0, 1).toLowerCase() + humanReadable.substring(1));
                    } else {
                        humanReadable = schedule;
                    }

                } catch (Exception e) {
                    humanReadable = schedule;
                }
                formatted = BundleUtil.i18n("eam.tasks.Summary.schedule.recurring", humanReadable);
                break;
            default:
                // Reached for any ScheduleMode constant not handled above.
                throw new RuntimeException("unknown scheduleMode:" + scheduleMode);

        }
        return formatted;
    }

    /**
     * One title/value row of the summary. Extra rows set a JSON key to look up in the settings.
     * Subclasses that set requiresMapping override mapValue to turn the stored value into display
     * text.
     */
    public static class SummaryItem implements Serializable {
        private String title;
        private String jsonKey;
        private String value;

        private boolean requiresMapping = false;

        public SummaryItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        /**
         * Used for extra rows whose value is filled in by onConfigure from the settings.
         */
        public SummaryItem(String title) {
            this.title = title;
        }


        public String getJsonKey() {
            return jsonKey;
        }

        public void setJsonKey(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * The base mapping returns an empty string, so a subclass that enables mapping without
         * overriding this shows a blank value.
         */
        public String mapValue(ReadValueSettings settings) throws Exception {
            return "";
        }

        public boolean requiresMapping() {
            return requiresMapping;
        }

        public void setRequiresMapping(boolean requiresMapping) {
            this.requiresMapping = requiresMapping;
        }

    }
}
