/*
 * Supplies the edition-specific settings that the base application class asks for. Some values are
 * fixed constants, such as the name, help pages, purchase entries and a few limits. Most limits
 * and feature flags are read as strings from the default SharedPreferences and parsed with
 * Integer.parseInt, falling back to a hard-coded default when the key is absent. setModel fills
 * those keys: it clears a fixed key list, finds the chosen entry among listModel's results and
 * copies the matching keys from that model's data. Getters therefore show the last loaded model
 * until setModel runs again, and a stored value that is not an integer string makes its getter
 * throw NumberFormatException.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Nearly every getter opens the default SharedPreferences on each call instead of caching a value,
 * so a setModel commit shows up on the very next read.
 */
public class SemiFullApplication extends BaseApplication {

    @Override
    public String getApplicationName() {
        return "Semi-Full";
    }

    @Override
    public int getMaxAvailabelVersion() {
        // Falls back to 403 when no model data has been loaded, because setModel removes
        // "connectMaxVersion" before copying new values.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("connectMaxVersion", "403"));
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String getManualUri() {
        final Locale locale = Locale.getDefault();
        // Locale.equals compares language, country, variant and script, so only the exact ja_JP
        // locale and the bare "ja" locale match; any other country paired with Japanese does not.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return "http://www.manual-site.example/apps/android/semifull_pro/";
        }
        // Every other locale gets null, so callers must handle a missing manual link.
        return null;
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

    /**
     * The timing argument is ignored; every call returns 8500.
     */
    @Override
    public int getSubFullSWRpm(String timing) {
        return 8500;
    }

    @Override
    public HelpList[] listHelp() {
        // Maps screen keys to help page file names. Some keys are an activity name joined to a
        // mode suffix such as FUEL or IGNITION ADJUST, so one screen class can point to different
        // pages. Two keys share 8_3_3.html: DwellActivity and DwellActivityIGNITION.
        return new HelpList[] {
                new HelpList("IdleAreaActivity", "8_1.html"),
                new HelpList("FuelActivity", "8_2.html"),
                new HelpList("IgnitionSubActivity", "8_17.html"),
                new HelpList("IgnitionFullActivity", "8_3.html"),
                new HelpList("DwellActivity", "8_3_3.html"),
                new HelpList("InjectionDelayActivity", "8_4.html"),
                new HelpList("AccelEnrichmentSettingActivity", "8_5.html"),
                new HelpList("EngineTempFuelAdjustActivity", ("8_6.html")),
                new HelpList("AirTempFuelAdjustActivity", "8_7.html"),
                new HelpList("InjectionTimingActivity", "8_8.html"),
                new HelpList("MeterActivity", "8_9.html"),
                new HelpList("DefaultSettingActivity", "8_10.html"),
                new HelpList("FunctionSettingActivity", "8_13.html"),
                new HelpList("EnigmaSettingActivity", "8_11.html"),
                new HelpList("TpsSettingActivity", "8_12.html"),
                new HelpList("ModeChangeActivity", "8_15.html"),
                new HelpList("ListSelectActivity", "8_14.html"),
                new HelpList("DwellActivitySUB", "8_1_2.html"),
                new HelpList("DwellActivityFUEL", "8_2_3.html"),
                new HelpList("DwellActivityIGNITION ADJUST", "8_17_3.html"),
                new HelpList("DwellActivityIGNITION", "8_3_3.html"),
                new HelpList("GraphActivityFUEL", "8_2_2.html"),
                new HelpList("GraphActivityIGNITION ADJUST", "8_17_2.html"),
                new HelpList("GraphActivityIGNITION", "8_3_2.html")
        };
    }

    @Override
    public PurchaseList[] listPurchase() {
        // Eleven fixed entries, each built from three strings: a grouping name, a model label and
        // a code. None of them is read from preferences, so loading a model with setModel does not
        // change this list.
        final PurchaseList[] listPurchase = {
                new PurchaseList("YAMAHA", "CYGNUS-X_SE44J", "sf2210"),
                new PurchaseList("YAMAHA", "JOGZR_SA39J", "sf2230"),
                new PurchaseList("HONDA", "GROM_JC61", "sf2330"),
                new PurchaseList("HONDA", "GROM_JC75", "sf2335"),
                new PurchaseList("HONDA", "GROM_JC92", "sf2337"),
                new PurchaseList("HONDA", "MONKEY125_JB02", "sf2380"),
                new PurchaseList("HONDA", "MONKEY125_JB03", "sf2385"),
                new PurchaseList("HONDA", "DAX125_JB04", "sf2390"),
                new PurchaseList("HONDA", "SUPER CUB C125_JA58", "sf2378"),
                new PurchaseList("HONDA", "HUNTER CUB CT125_JA65", "sf2376"),
                new PurchaseList("KAWASAKI", "Z125 Pro", "sf2510")
        };
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls.
        return listPurchase;
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    @Override
    public int getAccelEnrichmentCount() {
        return 13;
    }

    @Override
    public Boolean hasTemplate() {
        return true;
    }

    @Override
    public String[] getModels() {
        return new String[] {""};
    }

    @Override
    public String getModel() {
        // Returns null until setModel has stored a model, and also after setModel(null);
        // showTemperature relies on this null to tell the free-trial state apart from a loaded
        // model.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_model", null);
    }

    @Override
    public String getModelName() {
        // The "FREE TRIAL" fallback covers the same unloaded state that makes getModel return
        // null.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("model_name", "FREE TRIAL");
    }

    @Override
    public String getEnigmaType() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_type", null);
    }

    @Override
    public Boolean showPitInLimit() {
        // Model flags are stored as text, not booleans: only the exact, case-sensitive string
        // "YES" gives true, while "yes", "NO" or a missing key give false.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasPitInLimit", "NO").equals("YES") ? true : false;
    }

    @Override
    public int getInitVVA() {
        // Fixed at 6000, which lies inside the default 5000..8000 switch range returned by
        // getMinVVA and getMaxVVA.
        return 6000;
    }

    @Override
    public int getPumpQuantityMax() {

        // Pump quantity bounds default to 0..2000 and pump percent bounds to 0..100; each bound
        // comes from its own key, so a model file can set one without the other.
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
    public int getTPS_LowDefault() {
        // With no model loaded, the TPS defaults split into a low band of 0..1023 with a default
        // of 0, and a high band of 2048..4092 with a default of 2048.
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
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "hasReplacer" picks the mode. "ALL" shows the replacer whatever the user chose,
        // "VERSION" defers to the user's "replacer" toggle, and any other value, including the
        // "NONE" default, hides it.
        String replacer = sharedPreferences.getString("hasReplacer", "NONE");
        Integer.parseInt(sharedPreferences.getString("hasReplacerVersion", "0"));
        if (replacer.equals("ALL")) {
            return true;
        }
        if (replacer.equals("VERSION")) {
            // The "replacer" boolean is not in setModel's removal list, so the user's choice
            // survives a model change.
            return sharedPreferences.getBoolean("replacer", false);
        }
        return false;
    }

    @Override
    public Boolean showTemperature() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getString("hasWaterTemperature", "NONE");
        // A missing "hasTemperatureVersion" reads as 0; a value that is not an integer throws
        // here.
        Integer version = Integer.parseInt(sharedPreferences.getString("hasTemperatureVersion", "0"));
        // With version 0, the reading is shown only if a model is loaded. With a positive version,
        // it follows the user's "temperature" toggle; for example, version 2 with the toggle off
        // gives false. A negative version always gives false.
        if ((getModel() != null && version.intValue() == 0) || (version.intValue() > 0 && sharedPreferences.getBoolean("temperature", false))) {
            return true;
        }
        return false;
    }

    @Override
    public int whichTemperature() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String water = sharedPreferences.getString("hasWaterTemperature", "NONE");
        Integer version = Integer.parseInt(sharedPreferences.getString("hasTemperatureVersion", "0"));
        // Uses the same version gate as showTemperature but without the loaded-model check. With
        // no model, version 0 still passes, yet "hasWaterTemperature" then falls back to "NONE"
        // and the method returns 0.
        if (version.intValue() == 0 || (version.intValue() > 0 && sharedPreferences.getBoolean("temperature", false))) {
            // Each sensor string maps to a fixed code from 1 to 6, and the plain and "direct"
            // variants of the same kind get different codes. An unrecognised string, or a failed
            // version gate, gives 0.
            if (water.equals("oilTemperature")) {
                return 2;
            }
            if (water.equals("waterTemperature")) {
                return 1;
            }
            if (water.equals("engineTemperature")) {
                return 3;
            }
            if (water.equals("directOilTemperature")) {
                return 5;
            }
            if (water.equals("directWaterTemperature")) {
                return 4;
            }
            if (water.equals("directEngineTemperature")) {
                return 6;
            }
            return 0;
        }
        return 0;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on every call, using the application context and a
        // fixed resource name; no instance is kept.
        return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
    }

    @Override
    public int getMaxInjectionSub() {
        // Fuel sub-adjust bounds default to -7500..4000. The "ForColor" pair has its own keys, so
        // a model file can give the colour scale a range different from the input limits.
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
        // Ignition sub bounds default to -200..200, the same as their colour pair.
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
        // The full ignition defaults show how input and colour ranges differ: input allows 0..700,
        // while the colour scale spans -200..200.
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
        // Dwell adjust defaults to -100..100, and the full dwell setting to 0..200.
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
        // Returned as one raw comma-separated string and not split or checked here; with no model
        // loaded, the default is a row of zeros.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullInit", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
    }

    @Override
    public Boolean showVVA() {
        // Like the other model flags, only the exact text "YES" turns the VVA screen on.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasVVA", "NO").equals("YES") ? true : false;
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
        // Defaults to 0 when the loaded model gives no warning speed.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("RPMWarning", "0"));
    }

    @Override
    public Boolean showLoopback() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasLoopback", "NO").equals("YES") ? true : false;
    }

    @Override
    public Boolean showInjectionRate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasInjectionRate", "NO").equals("YES") ? true : false;
    }

    @Override
    public Boolean showReplacerSync() {
        // Despite the method name, this reads the "idleSync" key; the same "YES"-only rule
        // applies.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSync", "NO").equals("YES") ? true : false;
    }

    @Override
    public int maxEngineRPM() {
        // Fixed at 16000, matching the default finish speed of the fuel and spark areas.
        return 16000;
    }

    @Override
    public modelList[] listModel() {
        // The model archive is rescanned on every call, since nothing is cached; setModel calls
        // this method too.
        final ArrayList<modelList> list = ZipUtil.fileList(this);
        // One extra slot is made for the free-trial entry, so an empty file list still gives a
        // one-element array.
        final modelList[] array = new modelList[list.size() + 1];
        // The free-trial entry has a null model, which is why setModel's null check on
        // modelList.model never selects it.
        final modelList free = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
        array[0] = free;
        for (int i = 0; i < list.size(); ++i) {
            // Each file entry moves up one index; for example, file list index 0 ends up at array
            // index 1.
            array[i + 1] = list.get(i);
        }
        return array;
    }

    @Override
    public int getIdleAreaStartRpm1() {
        // Idle area 1 defaults to 0..2000 rpm and 0..100 TPS. Area 2 defaults to 0..3250 rpm with
        // a TPS span of 0..0.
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
        // Fuel areas 1 and 2 share the same defaults, 2000..16000 rpm and 0..100 TPS, but each
        // bound has its own key.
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
    public int getSparkStartRpm1() {
        // Spark areas follow the same pattern and defaults as the fuel areas, under their own
        // keys.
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
    public int getInjectionFullMax() {
        // Full injection input defaults to 0..20000, while its colour scale tops out lower, at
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
        // Injection delay and accel enrichment both default to 0..2000.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionDelayMax", "2000"));
    }

    @Override
    public int getInjectionDelayMin() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionDelayMin", "0"));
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
        // Temperature fuel adjust defaults to ±500 for engine and ±200 for air, and the engine
        // spark delay to ±100.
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
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("evaporationTimeMax", "5000"));
    }

    @Override
    public int getEvaporationTimeMin() {
        // The evaporation time range is uneven, running from -1000 to 5000.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("evaporationTimeMin", "-1000"));
    }

    @Override
    public int getOpenCamAngle() {
        // The open and close cam angles default to 20 and 250, each bounded by ±3600 unless the
        // model data says otherwise.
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
        // The acc-off input and colour ranges both default to 0..5000.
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
        // Gates the idle temperature, voltage and rate limits read by the getters below; the gate
        // uses the same "YES"-only rule.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasIdleTempVoltRate", "NO").equals("YES") ? true : false;
    }

    @Override
    public int getIdleTempMax() {
        // Idle defaults: temperature ±500, voltage 0..1000 and rate ±100.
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
        // The default of 99999999 is anything but 0, so showPowerVoltage treats a missing key the
        // same as any other non-zero value.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("hasDispVolt", "99999999"));
    }

    @Override
    public Boolean showPowerVoltage() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A value of exactly 0 forces the power voltage display on. Any other value defers to the
        // user's "powerVoltage" boolean, which setModel does not clear.
        if (getDispVolt() == 0) {
            return true;
        }
        return sharedPreferences.getBoolean("powerVoltage", false);
    }

    @Override
    public Boolean showIdleSparkMap() {
        // Switches the idle spark map on; its area bounds follow below.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSparkMap", "NO").equals("YES") ? true : false;
    }

    @Override
    public int getIdleSparkStartRpm1() {
        // Idle spark areas share the idle area defaults: area 1 is 0..2000 rpm and 0..100 TPS, and
        // area 2 is 0..3250 rpm with TPS 0..0.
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
    public Boolean getHasAFRate() {
        // Always false here, whatever "hasAFRate" value setModel may have stored.
        return false;
    }

    @Override
    public void setModel(final String s) {
        // These are the only keys setModel will clear or copy, so adding a new model setting means
        // adding its key here as well as writing a getter. A few keys, such as the thermistor
        // ones, have no getter in this class.
        final String[] getEditTextPreferenceKeys = {"enigma_model", "model_name", "enigma_type", "maker_name", "connectMinVersion", "connectMaxVersion", "hasPitInLimit", "hasTemperatureVersion", "hasWaterTemperature", "hasReplacer", "hasReplacerVersion", "idleSync", "hasLoopback", "hasInjectionRate", "hasVVA", "maxVVASwitch", "minVVASwitch", "RPMWarning", "injectionSubMax", "injectionSubMin", "injectionSubMaxForColor", "injectionSubMinForColor", "tps_low_default", "tps_hi_default", "tps_low_under", "tps_low_upper", "tps_hi_under", "tps_hi_upper", "resistanceWhenThermistor25", "thermistorB", "absoluteTempareture", "resistanceBetweenSourceAndThermistor", "vMaxAfterADConversion", "resistanceWhenEngineStop", "ignitionSubMax", "ignitionSubMin", "ignitionSubMaxForColor", "ignitionSubMinForColor", "dwellSubMax", "dwellSubMin", "ignitionFullMax", "ignitionFullMin", "ignitionFullMaxForColor", "ignitionFullMinForColor", "dwellFullMax", "dwellFullMin", "dwellFullInit", "idleAreaStartRpm1", "idleAreaFinishRpm1", "idleAreaStartTps1", "idleAreaFinishTps1", "idleAreaStartRpm2", "idleAreaFinishRpm2", "idleAreaStartTps2", "idleAreaFinishTps2", "fuelStartRpm1", "fuelFinishRpm1", "fuelStartTps1", "fuelFinishTps1", "fuelStartRpm2", "fuelFinishRpm2", "fuelStartTps2", "fuelFinishTps2", "injectionFullMax", "injectionFullMin", "injectionFullMaxForColor", "injectionFullMinForColor", "injectionDelayMax", "injectionDelayMin", "pumpQuantityMax", "pumpQuantityMin", "pumpPercentMax", "pumpPercentMin", "accelEnrichmentMax", "accelEnrichmentMin", "engineTempFuelAdjustMax", "engineTempFuelAdjustMin", "airTempFuelAdjustMax", "airTempFuelAdjustMin", "engineTempSparkDelayMax", "engineTempSparkDelayMin", "evaporationTimeMax", "evaporationTimeMin", "openCamAngle", "openCamAngleMax", "openCamAngleMin", "closeCamAngle", "closeCamAngleMax", "closeCamAngleMin", "accOffMax", "accOffMin", "accOffMaxForColor", "accOffMinForColor", "hasIdleTempVoltRate", "idleTempMax", "idleTempMin", "idleVoltMax", "idleVoltMin", "idleRateMax", "idleRateMin", "hasDispVolt", "idleSparkMap", "idleSparkStartRpm1", "idleSparkFinishRpm1", "idleSparkStartTps1", "idleSparkFinishTps1", "idleSparkStartRpm2", "idleSparkFinishRpm2", "idleSparkStartTps2", "idleSparkFinishTps2", "sparkStartRpm1", "sparkFinishRpm1", "sparkStartTps1", "sparkFinishTps1", "sparkStartRpm2", "sparkFinishRpm2", "sparkStartTps2", "sparkFinishTps2", "hasAFRate"};
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (int i = 0; i < getEditTextPreferenceKeys.length; ++i) {
            // Every listed key is removed first, so values from the previous model never mix with
            // the new one's. A key missing from the new model's data falls back to its getter's
            // default.
            edit.remove(getEditTextPreferenceKeys[i]);
        }
        // The removal is committed before the lookup, so the old values are already gone if no
        // matching model is found or its data fails to load.
        edit.commit();
        // A null argument stops here with all keys cleared, which puts the app back in the
        // free-trial state: getModel returns null and every getter uses its default.
        if (s != null) {
            for (final modelList modelList : this.listModel()) {
                // Entries are matched on the model field, so the free-trial entry, whose model is
                // null, is skipped.
                if (modelList.model != null && modelList.model.equals(s)) {
                    final Map<String, String> modelData = ZipUtil.getModelData(modelList.filename);
                    // The extracted list is only null-checked here; if either read fails, the loop
                    // goes on to later entries with the same model.
                    final List<String> dataExtract = ZipUtil.dataExtract(this, modelList.filename, "template", "PRO");
                    if (modelData != null && dataExtract != null) {
                        for (int l = 0; l < getEditTextPreferenceKeys.length; ++l) {
                            final String s2 = getEditTextPreferenceKeys[l];
                            // Only listed keys are copied, so extra keys in the model data are
                            // ignored.
                            if (modelData.containsKey(s2)) {
                                // Values are stored as strings, which is why the getters parse
                                // them back with Integer.parseInt or compare them to "YES".
                                edit.putString(s2, modelData.get(s2));
                            }
                        }
                        // The commit writes synchronously, so getters called right after setModel
                        // see the new model.
                        edit.commit();
                        // The first entry whose data loads wins, and any later entries with the
                        // same model are never read.
                        break;
                    }
                }
            }
        }
    }

}
