/*
 * Serializable pair of a project's name and title, built from a project manifest by
 * AgentSystemInfo and printed inside its string form.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import java.io.Serializable;
import java.util.Date;

public class AgentProjectDetail implements Serializable {

    private String projectName;
    private String projectTitle;
    private Date lastModified;

    private static final long serialVersionUID = 8784249572698752503L;

    /**
     * Both values are fixed at construction; the class has no setters.
     */
    public AgentProjectDetail(String projectName, String projectTitle) {
        this.projectName = projectName;
        this.projectTitle = projectTitle;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    @Override
    public String toString() {
        return String.format("{name=%s, title=%s}", projectName, projectTitle);
    }
}
