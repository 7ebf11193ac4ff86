/*
 * Supplies the DataManager hooks for engine temperature fuel adjustment: EngineTempFuelAdjustModel
 * data, read and written by EngineTempFuelAdjustDataIO, kept in "egr" files with "Default.egr" as
 * the bundled default. The directory name comes from TYPE.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;

public class EngineTempFuelAdjustDataManager extends DataManager {
	private static final String TYPE = "ENGINETEMPFUELADJUST_DATAMANAGER";
	private static final String TYPE_FIXED = "ENGINETEMPFUELADJUST";
	private static final String EXT = "egr";
	private static final String ASSET_DATA = "Default." + EXT;
	private static final String CURRENT_DATA = "current";
	private BaseApplication application;

	public EngineTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context);
		this.application = application;
	}
	
	/**
	 * Hands DataManager a null context and leaves application empty until setApplication is
	 * called; dataDirPath and newData both depend on application.
	 */
	public EngineTempFuelAdjustDataManager() {
		super(null);
	}

	@Override
	protected String dataDirPath() {
		// Gives <dataDir>/<model>/ENGINETEMPFUELADJUST_DATAMANAGER, one folder per model, so
		// replacing application through setApplication can move the path.
		return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" + getType();
	}

	@Override
	public DataFile newDataFile(String filePath) {
		return new InjectionDataFile(filePath, context);
	}

	@Override
	public InOutDataIO newDataIO() {
		return new EngineTempFuelAdjustDataIO();
	}

	@Override
	public InOutData newData() {
		return new EngineTempFuelAdjustModel(context, application);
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
