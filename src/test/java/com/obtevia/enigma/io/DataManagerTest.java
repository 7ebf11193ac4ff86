package com.obtevia.enigma.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.FuelDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    @Test
    public void defaultAssetWhenNothingSaved() throws Exception {
        DataManager manager = new FuelDataManager(app, app);
        FuelDataModel model = new FuelDataModel(app, app);
        model.setInjection(150, 50, 3000);
        manager.load(model);
        assertEquals(0, model.getInjecton(50, 3000));
        assertTrue(model.isValidDataType());
        assertEquals("default", manager.getCurrentDataFile().getDisplayName());
        assertEquals(0, manager.listDataFiles().length);
    }

    @Test
    public void mapSavedAndLoadedBack() throws Exception {
        DataManager manager = new FuelDataManager(app, app);
        manager.setCurrentDataName("track");
        FuelDataModel model = new FuelDataModel(app, app);
        model.setInjection(150, 50, 3000);
        model.setInjection(-40, 100, 15500);
        model.setTitle("Track day");
        model.setComment("richer");
        manager.save(model);

        FuelDataModel loaded = new FuelDataModel(app, app);
        new FuelDataManager(app, app).load(loaded);
        assertEquals(150, loaded.getInjecton(50, 3000));
        assertEquals(-40, loaded.getInjecton(100, 15500));
        assertEquals("Track day", loaded.getTitle());
        assertEquals("richer", loaded.getComment());
        assertEquals("track", manager.getCurrentDataFile().getDisplayName());
        assertEquals("track", manager.listDataFiles()[0].getDisplayName());

        // a name that can't be a file keeps the current data
        try {
            manager.setCurrentDataName("no/such");
        } catch (IOException expected) {
        }
        assertEquals("track", manager.getCurrentDataName());
    }
}
