/*
 * Supplies the DataManager settings and factories for injection-timing data: extension "egt",
 * default asset "Default.egt", a directory per application model and type, and InjectionDataFile,
 * InjectionTimingDataIO and InjectionTimingModel instances for each file.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionTimingModel;

public class InjectionTimingDataManager extends DataManager {

    private static final String TYPE = "INJECTIONTIMING_DATAMANAGER";
    private static final String TYPE_FIXED = "INJECTIONTIMING";

    private static final String CURRENT_DATA = "current";
    private static final String EXT = "egt";
    private static final String ASSET_DATA = "Default." + EXT;

    private BaseApplication application;

    public InjectionTimingDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }

    /**
     * Leaves application unset; dataDirPath calls application.getModel(), so setApplication must
     * supply one before that runs.
     */
    public InjectionTimingDataManager() {
        super(null);
    }

    @Override
    protected String dataDirPath() {
        // Gives <dataDir>/<model>/INJECTIONTIMING_DATAMANAGER, keeping timing files apart from
        // delay files and separate per model.
        return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" +
                getType();
    }

    @Override
    public DataFile newDataFile(String fullPath) {
        return new InjectionDataFile(fullPath, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionTimingDataIO();
    }

    @Override
    public InOutData newData() {
        return new InjectionTimingModel(context, application);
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
