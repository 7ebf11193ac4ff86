/*
 * Supplies the DataManager hooks for idle area map data: IdleAreaDataModel objects, read and
 * written by the shared MapFileDataIO and stored as InjectionDataFile entries with extension
 * "egm". Files sit under <dataDir>/<model>/SUB, and "Default.egm" names the bundled default asset.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IdleAreaDataModel;

public class IdleAreaDataManager extends DataManager {
	private static final String TYPE = "SUB";
	private static final String EXT = "egm";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public IdleAreaDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Passes a null context to DataManager and leaves application unset, so setApplication has to
	 * be called before dataDirPath or newData read it.
	 */
	public IdleAreaDataManager() {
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
		return new IdleAreaDataModel(context, application);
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
