/*
 * Supplies the DataManager hooks for fuel map data: FuelDataModel objects, read and written by the
 * shared MapFileDataIO and stored as InjectionDataFile entries with extension "egf". Files sit
 * under <dataDir>/<model>/FUEL, and "Default.egf" names the bundled default asset.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.FuelDataModel;

public class FuelDataManager extends DataManager {
	private static final String TYPE = "FUEL";
	private static final String EXT = "egf";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public FuelDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Gives DataManager a null context and leaves application unset, so setApplication must be
	 * called before dataDirPath or newData use it.
	 */
	public FuelDataManager() {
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
		return new MapFileDataIO();
	}

	@Override
	public InOutData newData() {
		return new FuelDataModel(context, application);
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
