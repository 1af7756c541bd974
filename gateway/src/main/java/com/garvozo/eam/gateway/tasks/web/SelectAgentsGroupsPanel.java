/*
 * Renders a Wicket panel with one fragment per agent group record: a group checkbox, the group
 * name, and a CheckGroup around a component the subclass builds for that group's agents. Group
 * checkbox models are kept by group id in selectGroupMap, and every group's agent checks write
 * into the one selectedAgents list.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.ignition.gateway.web.models.RecordListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.CheckGroup;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * One item per agent group: a checkbox choosing the whole group, and the group's agents inside a
 * CheckGroup that fills selectedAgents. isGroupSelected and selectedAgents give the starting
 * selection of the item being built; selectGroupMap keeps each group's checkbox model by group id.
 */
public abstract class SelectAgentsGroupsPanel extends Panel {

    protected boolean isGroupSelected;
    /**
     * Every group's CheckGroup shares this list, so agent ids chosen in any group end up here
     * together.
     */
    protected List<Long> selectedAgents = new ArrayList<>();
    /**
     * ListView rebuilds its items on each render unless item reuse is turned on, so each rebuild
     * replaces this group id's entry with a fresh model.
     */
    protected final Map<Long, IModel<Boolean>> selectGroupMap = new HashMap<>();

    public SelectAgentsGroupsPanel(String id) {
        super(id);
        add(new ListView<AgentGroupRecord>("items", new RecordListModel<>(AgentGroupRecord.META)) {
            @Override
            protected void populateItem(ListItem<AgentGroupRecord> item) {
                item.add(getItemContents(item.getIndex(), item.getModelObject()));
            }
        });
    }

    protected Fragment getItemContents(int i, AgentGroupRecord group) {
        Fragment fragment = new Fragment("item", "groupFragment", this);
        // Copies the flag's current value into a new model, so changing isGroupSelected later does
        // not touch models already built.
        IModel<Boolean> groupModel = Model.of(isGroupSelected);
        selectGroupMap.put(group.getId(), groupModel);
        fragment.add(new CheckBox("groupChk", groupModel));
        fragment.add(new Label("groupName", group.getName()));
        CheckGroup<Long> agents = new CheckGroup<>("agents", selectedAgents);
        // The returned component must carry the id "agentsForm"; any Check components it holds
        // must sit inside this CheckGroup.
        agents.add(newItemComponent("agentsForm", group));
        fragment.add(agents);
        return fragment;
    }

    protected abstract Component newItemComponent(String id, AgentGroupRecord record);
}
