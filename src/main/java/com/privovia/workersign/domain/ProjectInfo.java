/*
 * Serializable holder of a project's id, name and coordinate string, so it can be put into Intent
 * extras.
 */
package com.privovia.workersign.domain;

import java.io.Serializable;

/**
 * 工程信息
 */
public class ProjectInfo implements Serializable {
	private String projectId;
	private String projectName;
	private String projectCoordinate;// 工程坐标 "经度,纬度"

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectCoordinate() {
		return projectCoordinate;
	}

	public void setProjectCoordinate(String projectCoordinate) {
		this.projectCoordinate = projectCoordinate;
	}
}
