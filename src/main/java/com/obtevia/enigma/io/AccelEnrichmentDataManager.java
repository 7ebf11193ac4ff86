/*
 * Supplies the DataManager hooks for acceleration enrichment data: directory, file, IO and model
 * factories, default asset name and extension. Files sit under <dataDir>/<model>/ACCELPUMP and are
 * read and written by AccelEnrichmentDataIO.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

public class AccelEnrichmentDataManager extends DataManager {

	private static final String EXT = "egp";
	private static final String TYPE = "ACCELPUMP";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public AccelEnrichmentDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Gives DataManager a null context and leaves application unset, so setApplication must run
	 * before dataDirPath or newData, which both read it.
	 */
	public AccelEnrichmentDataManager() {
		super(null);
	}

	@Override
	protected String dataDirPath() {
		return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" + getType();
	}

	@Override
	public DataFile newDataFile(String filePath) {
		return new InjectionDataFile(filePath, context);
	}

	@Override
	public InOutDataIO newDataIO() {
		return new AccelEnrichmentDataIO();
	}

	@Override
	public InOutData newData() {
		return new AccelEnrichmentData(application);
	}

	@Override
	public void setApplication(BaseApplication application) {
		this.application = application;
	}

	
	@Override
	protected String getAssetData() {
		return ASSET_DATA;
	}

	@Override
	protected String getFileExt() {
		return EXT;
	}

	@Override
	protected String getType() {
		return TYPE;
	}

}
