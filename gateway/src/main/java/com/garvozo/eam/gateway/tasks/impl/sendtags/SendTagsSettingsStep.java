/*
 * Provides a wizard step that edits the target tag provider and tag paths of a send-tags task. The
 * constructor copies the record's values into fields that a text field and a text area edit
 * through PropertyModel. applyState writes the edited values back to the settings record.
 */
package com.garvozo.eam.gateway.tasks.impl.sendtags;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class SendTagsSettingsStep extends WizardStep {

    private SendTagsSettingsRecord settings;
    private String targetProvider;
    private String tagPaths;

    public SendTagsSettingsStep(final IModel dataModel) {
        super("", null, dataModel);
        
        // Expects the settings record at index 1 of the data model's list, the position this cast
        // relies on.
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        settings = (SendTagsSettingsRecord) items.get(1);
        this.targetProvider = settings.getTargetTagProvider();
        String pathsList = settings.getTagPaths();
        StringBuffer buffer = new StringBuffer();
        // Shows one path per line. For example, "a,b," becomes "a,\nb,\n", because split drops the
        // trailing empty entry.
        String[] separated = pathsList.split(",");
        for (String path : separated) {
        	buffer.append(path);
        	buffer.append(",\n");
        }
        tagPaths = buffer.toString();

        final TextField<String> targetProvider = new TextField<>("targetProvider", new PropertyModel<>(this, "targetProvider"));
        add(targetProvider);

        final TextArea<String> textArea = new TextArea<>("tagPaths", new PropertyModel<>(this, "tagPaths"));
        add(textArea);
    }

    @Override
    public void applyState() {
        settings.setTargetTagProvider(targetProvider);
        
        // Normalises the text back into stored form. Splitting on commas, trimming entries and
        // dropping blanks turns "a,\nb,\n" into "a,b,".
        String[] items = StringUtils.defaultString(tagPaths).split(",");
        StringBuffer buffer = new StringBuffer();
        for (String item : items) {
        	item = item.trim();
        	if (StringUtils.isNotBlank(item)) {
        		buffer.append(item);
        		buffer.append(",");
        	}
        }
        settings.setTagPaths(buffer.toString());
    }
}
