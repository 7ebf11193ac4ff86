/*
 * Keeps the header metadata shared by saved data sets: title, comment, model, version, data type,
 * application name and two timestamps. Values read from a header arrive through the setters.
 * isValidDataType checks the data type read in against the one the concrete subclass reports
 * through getDataType. Title and comment come back trimmed, and as an empty string when unset.
 */
package com.obtevia.enigma.io;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInOutData implements InOutData {
	private static final String APPLICATION_NAME = "andriod-enigma";
	private String title;
	private String comment;
	private String applicationName;
	private String modelName = "";
	private String model = "";
	private String inVersion;
	private String inModelName;
	private String inDataType;
	private String savedTime;
	private String writeTime;
	
	@Override
	public String getModelName() {
		return modelName;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getVersion() {
		return inVersion;
	}

	@Override
	public String getComment() {
		// Null becomes an empty string, so callers can compare or write the result without a null
		// check.
		return comment == null ? "" : StringUtils.trim(comment);
	}

	@Override
	public String getTitle() {
		return title == null ? "" : StringUtils.trim(title);
	}

	public void setVersion(String version) {
		inVersion = version;
	}

	public void setModelName(String modelName) {
		// A model name is stored both as the value read in and as the current model name.
		inModelName = modelName;
		this.modelName = modelName;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public void setDataType(String dataType) {
		inDataType = dataType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public boolean isValidVersion() {
		return inVersion != null && inVersion.equals(getVersion());
	}
	
	public boolean isValidModelName() {
		return true;
	}
	
	public boolean isValidDataType() {
		// True only once a data type has been read and it equals the subclass's own data type.
		return inDataType != null && inDataType.equals(getDataType());
	}
	
	public String getApplicationName() {
		// Falls back to the class default when no name has been set.
		return applicationName == null ? APPLICATION_NAME : applicationName;
	}
	
	public void setApplicationName(String appName) {
		applicationName = appName;
	}
	
	public String getSavedTime() {
		return savedTime;
	}
	
	public void setSavedTime(String time) {
		savedTime = time;
	}
	
	public String getWriteTime() {
		return writeTime;
	}
	
	public void setWriteTime(String time) {
		writeTime = time;
	}
}
