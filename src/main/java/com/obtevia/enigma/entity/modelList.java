package com.obtevia.enigma.entity;

/**
 * An entry of the model list: a model file in the app's files folder, or the free trial (no model
 * and no file).
 */
public class modelList {
	/**
	 * Null for the free trial, as is filename. modelName is what the list shows.
	 */
	public String model;
	public String modelName;
	public String filename;
	public String makerName;
	public String enigmaType;

	public modelList(String model, String modelName, String filename, String makerName, String enigmaType) {
		this.model = model;
		this.modelName = modelName;
		this.filename = filename;
		this.makerName = makerName;
		this.enigmaType = enigmaType;
	}
}
