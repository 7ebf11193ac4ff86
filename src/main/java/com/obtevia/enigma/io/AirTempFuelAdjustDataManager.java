/*
 * Supplies the DataManager hooks for air temperature fuel adjustment: AirTempFuelAdjustModel data,
 * read and written by AirTempFuelAdjustDataIO, stored in "egn" files with "Default.egn" as the
 * bundled default. Its directory name comes from TYPE.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;

public class AirTempFuelAdjustDataManager extends DataManager {
	private static final String TYPE = "AIRTEMPFUELADJUST_DATAMANAGER";
	private static final String TYPE_FIXED = "AIRTEMPFUELADJUST";
	private static final String EXT = "egn";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public AirTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Gives DataManager a null context and leaves application unset until setApplication runs;
	 * dataDirPath and newData both read application.
	 */
	public AirTempFuelAdjustDataManager() {
		super(null);
	}

	@Override
	protected String dataDirPath() {
		// Yields <dataDir>/<model>/AIRTEMPFUELADJUST_DATAMANAGER, so each model has its own folder
		// and a new application from setApplication can change the path.
		return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" + getType();
	}

	@Override
	public DataFile newDataFile(String filePath) {
		return new InjectionDataFile(filePath, context);
	}

	@Override
	public InOutDataIO newDataIO() {
		return new AirTempFuelAdjustDataIO();
	}

	@Override
	public InOutData newData() {
		return new AirTempFuelAdjustModel(context, application);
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
