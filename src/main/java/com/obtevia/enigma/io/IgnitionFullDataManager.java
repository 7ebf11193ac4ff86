/*
 * Supplies the DataManager hooks for the full ignition map: IgnitionFullDataModel objects, read
 * and written by the shared MapFileDataIO and stored as InjectionDataFile entries with extension
 * "egi". Files sit under <dataDir>/<model>/IGNITIONFULL, and "Default.egi" names the bundled
 * default asset.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionFullDataModel;

public class IgnitionFullDataManager extends DataManager {
	private static final String EXT = "egi";
	private static final String TYPE = "IGNITIONFULL";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public IgnitionFullDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Passes a null context to DataManager and leaves application unset; setApplication must come
	 * before dataDirPath or newData, both of which read application.
	 */
	public IgnitionFullDataManager() {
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
		return new IgnitionFullDataModel(context, application);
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
