/*
 * Supplies the DataManager settings and factories for injection-delay data: extension "egd",
 * default asset "Default.egd", a directory split by application model and type, and
 * InjectionDataFile, InjectionDelayDataIO and InjectionDelayModel objects for each file.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionDelayModel;

public class InjectionDelayDataManager extends DataManager {

    private static final String TYPE = "INJECTIONDELAY_DATAMANAGER";
    private static final String TYPE_FIXED = "INJECTIONDELAY";

    private static final String CURRENT_DATA = "current";
    private static final String EXT = "egd";
    private static final String ASSET_DATA = "Default." + EXT;

    private BaseApplication application;

    public InjectionDelayDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }

    /**
     * Leaves application unset; dataDirPath calls application.getModel(), so setApplication must
     * supply one before that runs.
     */
    public InjectionDelayDataManager() {
        super(null);
    }

    @Override
    protected String dataDirPath() {
        // Builds <dataDir>/<model>/INJECTIONDELAY_DATAMANAGER, giving each application model its
        // own folder.
        return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" +
                getType();
    }

    @Override
    public DataFile newDataFile(String fullPath) {
        return new InjectionDataFile(fullPath, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionDelayDataIO();
    }

    @Override
    public InOutData newData() {
        return new InjectionDelayModel(context, application);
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
