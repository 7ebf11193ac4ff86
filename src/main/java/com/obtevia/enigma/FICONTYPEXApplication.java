/*
 * Supplies the per-model settings for the app by overriding hooks from BaseApplication. A few
 * answers are fixed constants. Most are read as strings from the default SharedPreferences, with a
 * built-in default used whenever a key is absent. setModel is the only writer: it wipes a fixed
 * set of keys, then refills them from the data of the matching entry returned by listModel. The
 * getters therefore show the last chosen model's values, or their defaults when no model is
 * loaded. Because the numeric getters parse stored strings with Integer.parseInt, every numeric
 * key must hold decimal integer text.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each preference-backed getter fetches the default SharedPreferences again on every call and
 * caches nothing, so a change written by setModel shows up in the next call with no refresh step.
 */
public class FICONTYPEXApplication extends BaseApplication {
    @Override
    public String getApplicationName() {
        return "FICON";
    }

    @Override
    public String[] getModels() {
        // Returns an array holding one empty string rather than an empty array, so a caller that
        // counts entries sees one.
        return new String[] {""};
    }

    @Override
    public PurchaseList[] listPurchase() {
        // Fixed table of five entries, each built from three strings and returned in array order;
        // no preference or model data affects it.
        return new PurchaseList[] {
            new PurchaseList("HONDA", "GROM", "sft335"),
            new PurchaseList("HONDA", "MONKEY125_JB02", "sft380"),
            new PurchaseList("HONDA", "MONKEY125_JB03", "sft385"),
            new PurchaseList("HONDA", "HUNTER CUB CT125_JA65", "sft376"),
            new PurchaseList("KAWASAKI", "Z125 Pro", "sft510"),
        };
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    @Override
    public int getNoRevLimitHis() {
        // A constant that does not depend on the loaded model.
        return 10;
    }

    @Override
    public int maxEngineRPM() {
        // Fixed ceiling of 16000; the fuel and spark finish-RPM defaults further down use the same
        // 16000.
        return 16000;
    }

    @Override
    public String getModel() {
        // Returns null until setModel stores "enigma_model", and again after setModel(null).
        // showTemperature relies on this null to tell whether a model is loaded.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_model", null);
    }
    @Override
    public String getModelName() {
        // With no model stored, the default "FREE TRIAL" is returned, which matches the label of
        // the placeholder entry that listModel puts at index 0.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("model_name", "FREE TRIAL");
    }
    @Override
    public Boolean isMultiModel() {
        return false;
    }
    @Override
    public String getEnigmaType() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_type", null);
    }
    @Override
    public int getMaxAvailabelVersion() {
        // The stored string goes through Integer.parseInt, with "402" as the default; a value that
        // is not integer text throws NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("connectMaxVersion", "402"));
    }
    @Override
    public Boolean hasTemplate() {
        return true;
    }
    @Override
    public Boolean showPitInLimit() {
        // Flags of this kind are stored as strings, and only the exact, case-sensitive text "YES"
        // yields true; a missing key or any other value yields false.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasPitInLimit", "NO").equals("YES");
    }

    @Override
    public int getTPS_LowDefault() {
        // The default TPS settings form two bands: a low band of 0 to 1023 and a high band of 2048
        // to 4092. The low default is 0 and the high default is 2048, each at the bottom of its
        // band.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_default", "0"));
    }
    @Override
    public int getTPS_HiDefault() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_default", "2048"));
    }
    @Override
    public int getTPS_LowUnder() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_under", "0"));
    }
    @Override
    public int getTPS_LowUpper() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_upper", "1023"));
    }
    @Override
    public int getTPS_HiUnder() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_under", "2048"));
    }
    @Override
    public int getTPS_HiUpper() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_upper", "4092"));
    }

    @Override
    public Boolean showReplacer() {
        // The mode string decides the result: "ALL" returns true, "VERSION" defers to the
        // "replacer" boolean, and anything else returns false, including the default "NONE".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String t = prefs.getString("hasReplacer", "NONE");
        Integer v = Integer.parseInt(prefs.getString("hasReplacerVersion", "0"));
        if(t.equals("ALL"))
            return true;
        else if(t.equals("VERSION"))
            return prefs.getBoolean("replacer", false);
        return false;
    }


    @Override
    public Boolean showTemperature() {
        // The result is true in two cases. A model is loaded and hasTemperatureVersion is absent
        // or "0": for example, with enigma_model set and no version key, v is 0 and the method
        // returns true. Or the version is positive and the "temperature" boolean is true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String t = prefs.getString("hasWaterTemperature", "NONE");
        Integer v = Integer.parseInt(prefs.getString("hasTemperatureVersion", "0"));
        if(getModel() != null && v == 0)
            return true;
        if(v > 0 && prefs.getBoolean("temperature", false))
            return true;
        // This covers no model with version 0, a positive version with "temperature" false, and a
        // negative version.
        return false;
    }

    @Override
    public int whichTemperature() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String t = prefs.getString("hasWaterTemperature", "NONE");
        Integer v = Integer.parseInt(prefs.getString("hasTemperatureVersion", "0"));

        // The gate matches showTemperature except that there is no model check. The if-else chain
        // below has no braces and is the whole body of this if, so a failed gate falls straight to
        // return 0. Example: version "2" with "temperature" false returns 0, whatever the
        // temperature kind is.
        if(v == 0 || (v > 0 && prefs.getBoolean("temperature", false)))
            if(t.equals("oilTemperature"))
                return 2;
            else if(t.equals("waterTemperature"))
                return 1;
            else if(t.equals("engineTemperature"))
                return 3;
            else if(t.equals("directOilTemperature"))
                return 5;
            else if(t.equals("directWaterTemperature"))
                return 4;
            else if(t.equals("directEngineTemperature"))
                return 6;
        return 0;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on each call, from the application context and a fixed
        // name; it does not depend on the loaded model.
        return new TemperatureConstant(this.getApplicationContext(), "temperature-nmax");
    }

    @Override
    public int getAccelEnrichmentCount() {
        // A fixed count of 21, not taken from model data.
        return 21;
    }
    @Override
    public int getMaxInjectionSub() {
        // The default injection sub range is -7500 to 4000. The ForColor variants below use
        // separate keys with the same defaults, so model data can set the colour range apart from
        // the value range.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMax", "4000"));
    }
    @Override
    public int getMinInjectionSub() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMin", "-7500"));
    }
    @Override
    public int getMaxInjectionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMaxForColor", "4000"));
    }
    @Override
    public int getMinInjectionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMinForColor", "-7500"));
    }
    @Override
    public int getMaxIgnitionSub() {
        // The default ignition sub range is the symmetric -200 to 200; the ForColor pair below
        // defaults to the same values.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMax", "200"));
    }
    @Override
    public int getMinIgnitionSub() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMin", "-200"));
    }
    @Override
    public int getMaxIgnitionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMaxForColor", "200"));
    }
    @Override
    public int getMinIgnitionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMinForColor", "-200"));
    }

    @Override
    public int getMaxIgnitionFull() {
        // The default full-ignition value range is 0 to 700, while its ForColor pair defaults to
        // -200 to 200. The two ranges are independent keys and need not overlap.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMax", "700"));
    }
    @Override
    public int getMinIgnitionFull() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMin", "0"));
    }
    @Override
    public int getMaxIgnitionFullForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMaxForColor", "200"));
    }
    @Override
    public int getMinIgnitionFullForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMinForColor", "-200"));
    }
    @Override
    public int getMaxDwellAdjust() {
        // The default dwell adjust range is -100 to 100, and the default full dwell setting range
        // is 0 to 200.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellSubMax", "100"));
    }
    @Override
    public int getMinDwellAdjust() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellSubMin", "-100"));
    }
    @Override
    public int getMaxDwellSetting() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullMax", "200"));
    }
    @Override
    public int getMinDwellSetting() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullMin", "0"));
    }
    @Override
    public String getDwellInit() {
        // The default is a comma-separated list of zeros, returned as raw text; splitting and
        // parsing it is left to the caller.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullInit", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
    }
    @Override
    public Boolean showVVA() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasVVA", "NO").equals("YES");
    }
    @Override
    public int getInitVVA() {
        // A fixed 6000 that is not read from preferences. It lies inside the default switch range
        // of 5000 to 8000, but model data that narrows that range does not move it.
        return 6000;
    }
    @Override
    public int getMinVVA() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("minVVASwitch", "5000"));
    }
    @Override
    public int getMaxVVA() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("maxVVASwitch", "8000"));
    }
    @Override
    public int getRPMWarning() {
        // Defaults to 0 when the model supplies no RPMWarning.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("RPMWarning", "0"));
    }

    @Override
    public Boolean showLoopback() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasLoopback", "NO").equals("YES");
    }

    @Override
    public Boolean showInjectionRate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasInjectionRate", "NO").equals("YES");
    }

    @Override
    public Boolean showReplacerSync() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSync", "NO").equals("YES");
    }

    @Override
    public modelList[] listModel() {
        // Returns the model entries found by ZipUtil.fileList, shifted up by one so that a
        // free-trial placeholder can occupy index 0. Example: three files give an array of length
        // four with the files at indexes 1 to 3. No files give an array of length one.
        ArrayList<modelList> files = ZipUtil.fileList(this);
        modelList[] m = new modelList[files.size() + 1];
        // The placeholder's model field is null, so setModel's search never matches it and
        // selecting it loads nothing.
        m[0] = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
        for(int i = 0; i < files.size(); i++)
            m[i + 1] = files.get(i);
        return m;
    }

    @Override
    public int getIdleAreaStartRpm1() {
        // Two idle areas, each with a start and finish RPM and TPS. By default area 1 runs from 0
        // to 2000 RPM at 0 to 100 TPS, and area 2 from 0 to 3250 RPM with a TPS finish of 0.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaStartRpm1", "0"));
    }
    @Override
    public int getIdleAreaFinishRpm1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaFinishRpm1", "2000"));
    }
    @Override
    public int getIdleAreaStartTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaStartTps1", "0"));
    }
    @Override
    public int getIdleAreaFinishTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaFinishTps1", "100"));
    }
    @Override
    public int getIdleAreaStartRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaStartRpm2", "0"));
    }
    @Override
    public int getIdleAreaFinishRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaFinishRpm2", "3250"));
    }
    @Override
    public int getIdleAreaStartTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaStartTps2", "0"));
    }
    @Override
    public int getIdleAreaFinishTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleAreaFinishTps2", "0"));
    }

    @Override
    public int getFuelStartRpm1() {
        // Two fuel regions, both defaulting to 2000 to 16000 RPM at 0 to 100 TPS; 16000 equals
        // maxEngineRPM.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelStartRpm1", "2000"));
    }
    @Override
    public int getFuelFinishRpm1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelFinishRpm1", "16000"));
    }
    @Override
    public int getFuelStartTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelStartTps1", "0"));
    }
    @Override
    public int getFuelFinishTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelFinishTps1", "100"));
    }
    @Override
    public int getFuelStartRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelStartRpm2", "2000"));
    }
    @Override
    public int getFuelFinishRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelFinishRpm2", "16000"));
    }
    @Override
    public int getFuelStartTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelStartTps2", "0"));
    }
    @Override
    public int getFuelFinishTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fuelFinishTps2", "100"));
    }
    @Override
    public int getSubFullSWHis() {
        // A constant of 100, not read from model data.
        return 100;
    }
    @Override
    public int getSubFullSWRpm(String model) {
        // The model argument is ignored, so every model gets 8500.
        return 8500;
    }
    @Override
    public int getInjectionFullMax() {
        // The default full injection value range is 0 to 20000, and the colour range is 0 to
        // 15000.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionFullMax", "20000"));
    }
    @Override
    public int getInjectionFullMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionFullMin", "0"));
    }
    @Override
    public int getInjectionFullMaxForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionFullMaxForColor", "15000"));
    }
    @Override
    public int getInjectionFullMinForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionFullMinForColor", "0"));
    }
    @Override
    public int getInjectionDelayMax() {
        // The injection delay, pump quantity and acceleration enrichment ranges below all default
        // to 0 to 2000, and the pump percent range to 0 to 100.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionDelayMax", "2000"));
    }
    @Override
    public int getInjectionDelayMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionDelayMin", "0"));
    }
    @Override
    public int getPumpQuantityMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pumpQuantityMax", "2000"));
    }
    @Override
    public int getPumpQuantityMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pumpQuantityMin", "0"));
    }
    @Override
    public int getPumpPercentMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pumpPercentMax", "100"));
    }
    @Override
    public int getPumpPercentMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pumpPercentMin", "0"));
    }
    @Override
    public int getAccelEnrichmentMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accelEnrichmentMax", "2000"));
    }
    @Override
    public int getAccelEnrichmentMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accelEnrichmentMin", "0"));
    }
    @Override
    public int getEngineTempFuelAdjustMax() {
        // The default temperature compensation ranges are symmetric: engine-temperature fuel ±500,
        // air-temperature fuel ±200 and engine-temperature spark delay ±100.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("engineTempFuelAdjustMax", "500"));
    }
    @Override
    public int getEngineTempFuelAdjustMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("engineTempFuelAdjustMin", "-500"));
    }
    @Override
    public int getAirTempFuelAdjustMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("airTempFuelAdjustMax", "200"));
    }
    @Override
    public int getAirTempFuelAdjustMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("airTempFuelAdjustMin", "-200"));
    }
    @Override
    public int getEngineTempSparkDelayMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("engineTempSparkDelayMax", "100"));
    }
    @Override
    public int getEngineTempSparkDelayMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("engineTempSparkDelayMin", "-100"));
    }
    @Override
    public int getEvaporationTimeMax() {
        // The default evaporation time range is lopsided, from -1000 to 5000.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("evaporationTimeMax", "5000"));
    }
    @Override
    public int getEvaporationTimeMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("evaporationTimeMin", "-1000"));
    }

    @Override
    public int getOpenCamAngle() {
        // The default cam angle values are 20 for open and 250 for close, each with an allowed
        // range of -3600 to 3600.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("openCamAngle", "20"));
    }
    @Override
    public int getOpenCamAngleMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("openCamAngleMax", "3600"));
    }
    @Override
    public int getOpenCamAngleMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("openCamAngleMin", "-3600"));
    }
    @Override
    public int getCloseCamAngle() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("closeCamAngle", "250"));
    }
    @Override
    public int getCloseCamAngleMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("closeCamAngleMax", "3600"));
    }
    @Override
    public int getCloseCamAngleMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("closeCamAngleMin", "-3600"));
    }
    @Override
    public int getAccOffMax() {
        // The acc-off value range and its colour range both default to 0 to 5000 and are kept
        // under separate keys.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accOffMax", "5000"));
    }
    @Override
    public int getAccOffMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accOffMin", "0"));
    }
    @Override
    public int getAccOffMaxForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accOffMaxForColor", "5000"));
    }
    @Override
    public int getAccOffMinForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("accOffMinForColor", "0"));
    }

    @Override
    public Boolean hasIdleTempVoltRate() {
        // Uses the same "YES" string convention as the other has-flags. The idle temperature,
        // voltage and rate ranges below default to ±500, 0 to 1000 and ±100.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasIdleTempVoltRate", "NO").equals("YES");
    }
    @Override
    public int getIdleTempMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleTempMax", "500"));
    }
    @Override
    public int getIdleTempMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleTempMin", "-500"));
    }
    @Override
    public int getIdleVoltMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleVoltMax", "1000"));
    }
    @Override
    public int getIdleVoltMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleVoltMin", "0"));
    }
    @Override
    public int getIdleRateMax() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleRateMax", "100"));
    }
    @Override
    public int getIdleRateMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleRateMin", "-100"));
    }

    @Override
    public int getDispVolt() {
        // When the key is absent the default is 99999999, which is non-zero, so showPowerVoltage
        // then falls through to its stored boolean.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("hasDispVolt", "99999999"));
    }

    @Override
    public Boolean showPowerVoltage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored value of exactly 0 forces true. Any other value, including the absent-key
        // default, returns the "powerVoltage" boolean, which defaults to false. That boolean is
        // not in setModel's key list, so it survives a model change.
        if (getDispVolt() == 0)
            return true;
        else
            return prefs.getBoolean("powerVoltage", false);
    }

    @Override
    public Boolean showIdleSparkMap() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkMap", "NO").equals("YES");
    }

    @Override
    public Boolean getHasAFRate() {
        // Always false. The "hasAFRate" key that setModel may store is not read here.
        return false;
    }

    @Override
    public int getIdleSparkStartRpm1() {
        // The idle spark windows use the same defaults as the idle areas: 0 to 2000 and 0 to 3250
        // RPM.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkStartRpm1", "0"));
    }
    @Override
    public int getIdleSparkFinishRpm1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkFinishRpm1", "2000"));
    }
    @Override
    public int getIdleSparkStartTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkStartTps1", "0"));
    }
    @Override
    public int getIdleSparkFinishTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkFinishTps1", "100"));
    }
    @Override
    public int getIdleSparkStartRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkStartRpm2", "0"));
    }
    @Override
    public int getIdleSparkFinishRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkFinishRpm2", "3250"));
    }
    @Override
    public int getIdleSparkStartTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkStartTps2", "0"));
    }
    @Override
    public int getIdleSparkFinishTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkFinishTps2", "0"));
    }

    @Override
    public int getSparkStartRpm1() {
        // The spark regions use the same defaults as the fuel regions, 2000 to 16000 RPM at 0 to
        // 100 TPS.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkStartRpm1", "2000"));
    }
    @Override
    public int getSparkFinishRpm1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkFinishRpm1", "16000"));
    }
    @Override
    public int getSparkStartTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkStartTps1", "0"));
    }
    @Override
    public int getSparkFinishTps1() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkFinishTps1", "100"));
    }
    @Override
    public int getSparkStartRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkStartRpm2", "2000"));
    }
    @Override
    public int getSparkFinishRpm2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkFinishRpm2", "16000"));
    }
    @Override
    public int getSparkStartTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkStartTps2", "0"));
    }
    @Override
    public int getSparkFinishTps2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("sparkFinishTps2", "100"));
    }
    @Override
    public void setModel(String m) {
        // The full set of keys that a model owns. Only these are cleared and only these are copied
        // from model data; anything else in the data is ignored. Preferences outside this list,
        // such as the "replacer", "temperature" and "powerVoltage" booleans, survive a model
        // change.
        String[] keys = new String[] {
                "enigma_model",
                "model_name",
                "enigma_type",
                "maker_name",
                "connectMinVersion",
                "connectMaxVersion",
                "hasPitInLimit",
                "hasTemperatureVersion",
                "hasWaterTemperature",
                "hasReplacer",
                "hasReplacerVersion",
                "idleSync",
                "hasLoopback",
                "hasInjectionRate",
                "hasVVA",
                "maxVVASwitch",
                "minVVASwitch",
                "RPMWarning",
                "injectionSubMax",
                "injectionSubMin",
                "injectionSubMaxForColor",
                "injectionSubMinForColor",
                "tps_low_default",
                "tps_hi_default",
                "tps_low_under",
                "tps_low_upper",
                "tps_hi_under",
                "tps_hi_upper",
                "resistanceWhenThermistor25",
                "thermistorB",
                "absoluteTempareture",
                "resistanceBetweenSourceAndThermistor",
                "vMaxAfterADConversion",
                "resistanceWhenEngineStop",
                "ignitionSubMax",
                "ignitionSubMin",
                "ignitionSubMaxForColor",
                "ignitionSubMinForColor",
                "dwellSubMax",
                "dwellSubMin",
                "ignitionFullMax",
                "ignitionFullMin",
                "ignitionFullMaxForColor",
                "ignitionFullMinForColor",
                "dwellFullMax",
                "dwellFullMin",
                "dwellFullInit",
                "idleAreaStartRpm1",
                "idleAreaFinishRpm1",
                "idleAreaStartTps1",
                "idleAreaFinishTps1",
                "idleAreaStartRpm2",
                "idleAreaFinishRpm2",
                "idleAreaStartTps2",
                "idleAreaFinishTps2",
                "fuelStartRpm1",
                "fuelFinishRpm1",
                "fuelStartTps1",
                "fuelFinishTps1",
                "fuelStartRpm2",
                "fuelFinishRpm2",
                "fuelStartTps2",
                "fuelFinishTps2",
                "injectionFullMax",
                "injectionFullMin",
                "injectionFullMaxForColor",
                "injectionFullMinForColor",
                "injectionDelayMax",
                "injectionDelayMin",
                "pumpQuantityMax",
                "pumpQuantityMin",
                "pumpPercentMax",
                "pumpPercentMin",
                "accelEnrichmentMax",
                "accelEnrichmentMin",
                "engineTempFuelAdjustMax",
                "engineTempFuelAdjustMin",
                "airTempFuelAdjustMax",
                "airTempFuelAdjustMin",
                "engineTempSparkDelayMax",
                "engineTempSparkDelayMin",
                "evaporationTimeMax",
                "evaporationTimeMin",
                "openCamAngle",
                "openCamAngleMax",
                "openCamAngleMin",
                "closeCamAngle",
                "closeCamAngleMax",
                "closeCamAngleMin",
                "accOffMax",
                "accOffMin",
                "accOffMaxForColor",
                "accOffMinForColor",
                "hasIdleTempVoltRate",
                "idleTempMax",
                "idleTempMin",
                "idleVoltMax",
                "idleVoltMin",
                "idleRateMax",
                "idleRateMin",
                "hasDispVolt",
                "idleSparkMap",
                "idleSparkStartRpm1",
                "idleSparkFinishRpm1",
                "idleSparkStartTps1",
                "idleSparkFinishTps1",
                "idleSparkStartRpm2",
                "idleSparkFinishRpm2",
                "idleSparkStartTps2",
                "idleSparkFinishTps2",
                "sparkStartRpm1",
                "sparkFinishRpm1",
                "sparkStartTps1",
                "sparkFinishTps1",
                "sparkStartRpm2",
                "sparkFinishRpm2",
                "sparkStartTps2",
                "sparkFinishTps2",
                "hasAFRate"
        };

        // Removing every owned key first means that a model whose data lacks a key falls back to
        // the getter default instead of keeping the previous model's value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0; i < keys.length; i++)
            editor.remove(keys[i]);
        // commit writes synchronously, so the cleared state is already stored before the lookup
        // below runs.
        editor.commit();

        // With a null argument the method ends here in the cleared state: getModel returns null
        // and getModelName returns "FREE TRIAL".
        if(m != null) {
            modelList[] models = listModel();
            // Scans in listModel order, and the first matching entry whose data loads wins.
            for(int i = 0; i < models.length; i++)
                if(models[i].model != null && models[i].model.equals(m)) {
                    // The data map supplies the values. The template list is only checked for null
                    // here and its contents are not used.
                    Map<String, String> data = ZipUtil.getModelData(models[i].filename);
                    List<String> template = ZipUtil.dataExtract(this, models[i].filename, "template", "PRO");
                    // If either the data or the template is null, the loop goes on to any later
                    // entry with the same model. If nothing succeeds, the preferences stay
                    // cleared, just as after setModel(null).
                    if(data != null && template != null) {
                        // Values are stored as strings exactly as found in the data, which is why
                        // the numeric getters must parse them with Integer.parseInt.
                        for(int j = 0; j < keys.length; j++)
                            if(data.containsKey(keys[j]))
                                editor.putString(keys[j], data.get(keys[j]));
                        // The same editor is committed a second time to write the new values. The
                        // return stops the scan, so later duplicates of the model are never
                        // applied.
                        editor.commit();
                        return;
                    }
                }
        }
    }
}
