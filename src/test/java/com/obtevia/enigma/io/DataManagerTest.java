/*
 * Checks the file managers under io: loading when nothing is saved, saving a fuel map under a name
 * and loading it back with a new manager, and a save and load round trip for each kind of data
 * while the default locale writes decimals with a comma. Each manager works on one model type, and
 * saveAndLoad uses newData() to get an empty object of that type to load into.
 */
package com.obtevia.enigma.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.InjectionTimingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void defaultAssetWhenNothingSaved() throws Exception {
        DataManager manager = new FuelDataManager(app, app);
        FuelDataModel model = new FuelDataModel(app, app);
        // This value is set before loading so the test can see that load replaces it.
        model.setInjection(150, 50, 3000);
        manager.load(model);
        // With nothing saved the cell comes back 0 from the default asset, not 150.
        assertEquals(0, model.getInjecton(50, 3000));
        assertTrue(model.isValidDataType());
        assertEquals("default", manager.getCurrentDataFile().getDisplayName());
        // The default asset is not counted among saved files.
        assertEquals(0, manager.listDataFiles().length);
    }

    @Test
    public void mapSavedAndLoadedBack() throws Exception {
        DataManager manager = new FuelDataManager(app, app);
        // Naming the current data before save() decides the file the map goes to.
        manager.setCurrentDataName("track");
        FuelDataModel model = new FuelDataModel(app, app);
        model.setInjection(150, 50, 3000);
        model.setInjection(-40, 100, 15500);
        model.setTitle("Track day");
        model.setComment("richer");
        manager.save(model);

        FuelDataModel loaded = new FuelDataModel(app, app);
        // A fresh manager loads the saved data, so the current name outlives the manager that set
        // it.
        new FuelDataManager(app, app).load(loaded);
        assertEquals(150, loaded.getInjecton(50, 3000));
        assertEquals(-40, loaded.getInjecton(100, 15500));
        assertEquals("Track day", loaded.getTitle());
        assertEquals("richer", loaded.getComment());
        assertEquals("track", manager.getCurrentDataFile().getDisplayName());
        assertEquals("track", manager.listDataFiles()[0].getDisplayName());

        // a name that can't be a file keeps the current data
        try {
            // A name with a slash either throws IOException or is refused silently; both are
            // accepted here.
            manager.setCurrentDataName("no/such");
        } catch (IOException expected) {
        }
        // Either way the current name stays "track".
        assertEquals("track", manager.getCurrentDataName());
    }

    @Test
    public void filesSavedInACommaLocaleLoadBack() throws Exception {
        Locale locale = Locale.getDefault();
        // GERMANY writes 2.5 as "2,5", so number formatting on save and parsing on load must agree
        // for the values to come back.
        Locale.setDefault(Locale.GERMANY);
        try {
            AccelEnrichmentData pump = new AccelEnrichmentData(app);
            pump.setTime(500);
            pump.setQuantity(0, 12);
            pump.setPercent(0, 3456);
            pump.setEnrichment(1, 7);
            // Time, quantity, percent and enrichment each go through a different field of the
            // saved file.
            AccelEnrichmentData pumpLoaded = saveAndLoad(new AccelEnrichmentDataManager(app, app), pump);
            assertEquals(500, pumpLoaded.getTime());
            assertEquals(12, pumpLoaded.getQuantity(0));
            assertEquals(3456, pumpLoaded.getPercent(0));
            assertEquals(7, pumpLoaded.getEnrichment(1));

            InjectionTimingModel timing = new InjectionTimingModel(app, app);
            timing.setOpenCam(123);
            // A negative cam value checks that the sign survives the round trip.
            timing.setCloseCam(-45);
            timing.setValue(250, 3);
            InjectionTimingModel timingLoaded = saveAndLoad(new InjectionTimingDataManager(app, app), timing);
            assertEquals(123, timingLoaded.getOpenCam());
            assertEquals(-45, timingLoaded.getCloseCam());
            assertEquals(250, timingLoaded.getValue(3));

            InjectionDelayModel delay = new InjectionDelayModel(app, app);
            delay.setValue(37, 2);
            InjectionDelayModel delayLoaded = saveAndLoad(new InjectionDelayDataManager(app, app), delay);
            assertEquals(37, delayLoaded.getValue(2));

            AirTempFuelAdjustModel air = new AirTempFuelAdjustModel(app, app);
            air.setValue(-25, 1);
            AirTempFuelAdjustModel airLoaded = saveAndLoad(new AirTempFuelAdjustDataManager(app, app), air);
            assertEquals(-25, airLoaded.getValue(1));

            EngineTempFuelAdjustModel engine = new EngineTempFuelAdjustModel(app, app);
            engine.setValue(125, 1);
            EngineTempFuelAdjustModel engineLoaded = saveAndLoad(new EngineTempFuelAdjustDataManager(app, app), engine);
            assertEquals(125, engineLoaded.getValue(1));

            FuelDataModel map = new FuelDataModel(app, app);
            map.setInjection(150, 50, 3000);
            FuelDataModel mapLoaded = saveAndLoad(new FuelDataManager(app, app), map);
            assertEquals(150, mapLoaded.getInjecton(50, 3000));
        } finally {
            // Restored in finally so later tests in the same JVM do not run under GERMANY.
            Locale.setDefault(locale);
        }
    }

    /** Saves the data as the manager's current data and reads it back into a new object. */
    @SuppressWarnings("unchecked")
    private static <T extends InOutData> T saveAndLoad(DataManager manager, T data) throws IOException {
        // save() writes to the manager's current data, so the load right after reads back that
        // same file.
        manager.save(data);
        // The unchecked cast holds only if newData() returns the type of the data passed in.
        T loaded = (T) manager.newData();
        manager.load(loaded);
        return loaded;
    }
}
