/*
 * An abstract Android Application that each build extends to supply the limits, flags and model
 * list the screens read. It also holds a little state that the table screens share for the life of
 * the process. Each concrete subclass must implement every abstract getter. The few concrete
 * methods give defaults: no manual URI, an empty help list and single-model mode. The public
 * fields are plain mutable state on the one Application instance, and nothing here synchronizes
 * them. modelToModelName is the one concrete method that calls back into the subclass, through
 * listModel().
 */
package com.obtevia.enigma;

import android.app.Application;

import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.Set;

/**
 * The settings of a flavour (FICONTYPEXApplication, SemiFullApplication): the model in use and
 * the limits of its maps, with what the map screens keep between them.
 */
public abstract class BaseApplication extends Application {

    /**
     * What the table screens keep while the app runs.
     */
    public static class ApplicationStatus {
        /**
         * This is a boxed Integer, so it stays null until some screen stores a value, and unboxing
         * it while null throws NullPointerException.
         */
        public Integer incOrDecValue;
    }

    /**
     * Created once with the Application and never replaced here, so every screen that reads it
     * shares the same instance and sees the others' writes.
     */
    public ApplicationStatus applicationStatus = new ApplicationStatus();

    /**
     * Starts at 1.0f and, as a field of the single Application, keeps whatever value a screen last
     * stored, even after that screen is gone.
     */
    public float scaleFactorOfSheet = 1.0f;

    /**
     * Starts as null and stays null until a screen assigns a set, so readers must check for null
     * before using it.
     */
    public Set<TableView.Selected> selectedSetOnSheet = null;

    /**
     * The name of the model with the given id from listModel(), or the id itself when no model
     * file has it.
     */
    public String modelToModelName(String model) {
        // Scans in listModel() order and stops at the first id that matches, so if two entries
        // share an id the earlier entry's name is returned; listModel() is called afresh on each
        // lookup.
        for (modelList entry : listModel()) {
            // Entries with a null id are skipped, so a null argument never matches and falls
            // through to return null.
            if (entry.model != null && entry.model.equals(model)) {
                return entry.modelName;
            }
        }
        // With an entry whose model is "A1" and whose modelName is "Alpha", passing "A1" gives
        // "Alpha", while passing "B2" returns "B2" unchanged.
        return model;
    }

    /**
     * The default is null, so callers must handle a missing manual unless a subclass overrides
     * this.
     */
    public String getManualUri() {
        return null;
    }

    /**
     * The default is an empty array rather than null, so callers can loop over the result without
     * a null check.
     */
    public HelpList[] listHelp() {
        return new HelpList[0];
    }

    /**
     * Whether the unit may switch the app to another model on reading (see RequestConnection).
     */
    public Boolean isMultiModel() {
        // The default keeps the app on one model; the return type is a boxed Boolean, so an
        // override that returns null would throw when unboxed in a condition.
        return false;
    }

    /**
     * Every member from here on is abstract. Each ForColor getter is a separate method from its
     * plain Max or Min twin, so a subclass may return different bounds for the two.
     */
    public abstract int getAccOffMax();

    public abstract int getAccOffMaxForColor();

    public abstract int getAccOffMin();

    public abstract int getAccOffMinForColor();

    public abstract int getAccelEnrichmentCount();

    public abstract int getAccelEnrichmentMax();

    public abstract int getAccelEnrichmentMin();

    public abstract int getAirTempFuelAdjustMax();

    public abstract int getAirTempFuelAdjustMin();

    public abstract String getApplicationName();

    public abstract int getCloseCamAngle();

    public abstract int getCloseCamAngleMax();

    public abstract int getCloseCamAngleMin();

    public abstract String getDataVersion();

    public abstract int getDispVolt();

    public abstract String getDwellInit();

    public abstract int getEngineTempFuelAdjustMax();

    public abstract int getEngineTempFuelAdjustMin();

    public abstract int getEngineTempSparkDelayMax();

    public abstract int getEngineTempSparkDelayMin();

    public abstract String getEnigmaType();

    public abstract int getEvaporationTimeMax();

    public abstract int getEvaporationTimeMin();

    public abstract int getFuelFinishRpm1();

    public abstract int getFuelFinishRpm2();

    public abstract int getFuelFinishTps1();

    public abstract int getFuelFinishTps2();

    public abstract int getFuelStartRpm1();

    public abstract int getFuelStartRpm2();

    public abstract int getFuelStartTps1();

    public abstract int getFuelStartTps2();

    /**
     * Like the other Boolean getters here, this returns a boxed value, so a null from a subclass
     * throws NullPointerException when it is unboxed in a condition.
     */
    public abstract Boolean getHasAFRate();

    public abstract int getIdleAreaFinishRpm1();

    public abstract int getIdleAreaFinishRpm2();

    public abstract int getIdleAreaFinishTps1();

    public abstract int getIdleAreaFinishTps2();

    public abstract int getIdleAreaStartRpm1();

    public abstract int getIdleAreaStartRpm2();

    public abstract int getIdleAreaStartTps1();

    public abstract int getIdleAreaStartTps2();

    public abstract int getIdleRateMax();

    public abstract int getIdleRateMin();

    public abstract int getIdleSparkFinishRpm1();

    public abstract int getIdleSparkFinishRpm2();

    public abstract int getIdleSparkFinishTps1();

    public abstract int getIdleSparkFinishTps2();

    public abstract int getIdleSparkStartRpm1();

    public abstract int getIdleSparkStartRpm2();

    public abstract int getIdleSparkStartTps1();

    public abstract int getIdleSparkStartTps2();

    public abstract int getIdleTempMax();

    public abstract int getIdleTempMin();

    public abstract int getIdleVoltMax();

    public abstract int getIdleVoltMin();

    public abstract int getInitVVA();

    public abstract int getInjectionDelayMax();

    public abstract int getInjectionDelayMin();

    public abstract int getInjectionFullMax();

    public abstract int getInjectionFullMaxForColor();

    public abstract int getInjectionFullMin();

    public abstract int getInjectionFullMinForColor();

    public abstract int getMaxAvailabelVersion();

    public abstract int getMaxDwellAdjust();

    public abstract int getMaxDwellSetting();

    public abstract int getMaxIgnitionFull();

    public abstract int getMaxIgnitionFullForColor();

    public abstract int getMaxIgnitionSub();

    public abstract int getMaxIgnitionSubForColor();

    public abstract int getMaxInjectionSub();

    public abstract int getMaxInjectionSubForColor();

    public abstract int getMaxVVA();

    public abstract int getMinDwellAdjust();

    public abstract int getMinDwellSetting();

    public abstract int getMinIgnitionFull();

    public abstract int getMinIgnitionFullForColor();

    public abstract int getMinIgnitionSub();

    public abstract int getMinIgnitionSubForColor();

    public abstract int getMinInjectionSub();

    public abstract int getMinInjectionSubForColor();

    public abstract int getMinVVA();

    public abstract String getModel();

    public abstract String getModelName();

    public abstract String[] getModels();

    public abstract int getNoRevLimitHis();

    public abstract int getOpenCamAngle();

    public abstract int getOpenCamAngleMax();

    public abstract int getOpenCamAngleMin();

    public abstract int getPumpPercentMax();

    public abstract int getPumpPercentMin();

    public abstract int getPumpQuantityMax();

    public abstract int getPumpQuantityMin();

    public abstract int getRPMWarning();

    public abstract int getSparkFinishRpm1();

    public abstract int getSparkFinishRpm2();

    public abstract int getSparkFinishTps1();

    public abstract int getSparkFinishTps2();

    public abstract int getSparkStartRpm1();

    public abstract int getSparkStartRpm2();

    public abstract int getSparkStartTps1();

    public abstract int getSparkStartTps2();

    public abstract int getSubFullSWHis();

    /**
     * Unlike its neighbours, this takes a model id, so the value can differ for each model rather
     * than following only the current one.
     */
    public abstract int getSubFullSWRpm(String model);

    public abstract int getTPS_HiDefault();

    public abstract int getTPS_HiUnder();

    public abstract int getTPS_HiUpper();

    public abstract int getTPS_LowDefault();

    public abstract int getTPS_LowUnder();

    public abstract int getTPS_LowUpper();

    public abstract TemperatureConstant getTemperatureConstant();

    public abstract Boolean hasIdleTempVoltRate();

    public abstract Boolean hasTemplate();

    public abstract boolean isTrial();

    /**
     * modelToModelName iterates this result directly, so it must not be null; an empty array just
     * makes every lookup return the id it was given.
     */
    public abstract modelList[] listModel();

    public abstract PurchaseList[] listPurchase();

    public abstract int maxEngineRPM();

    public abstract void setModel(String model);

    public abstract Boolean showIdleSparkMap();

    public abstract Boolean showInjectionRate();

    public abstract Boolean showLoopback();

    public abstract Boolean showPitInLimit();

    public abstract Boolean showPowerVoltage();

    public abstract Boolean showReplacer();

    public abstract Boolean showReplacerSync();

    public abstract Boolean showTemperature();

    public abstract Boolean showVVA();

    public abstract int whichTemperature();
}
