/*
 * Checks how BaseApplication takes on a model from a zip of model settings and templates in the
 * files folder, how it falls back to the free-trial values, and how its temperature constant turns
 * a thermistor reading into degrees. modelFile writes the zip that setModel reads, and
 * fuelTemplate supplies the fuel map text that is placed in the zip as a template.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.MapFileDataIO;
import com.obtevia.enigma.model.FuelDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModelFileTest {

    /**
     * The application Robolectric creates for each test; setModel, listModel and the files folder
     * are all reached through it.
     */
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    /** A model file in the files folder: model.json and, if templateList is given, a template. */
    private void modelFile(String name, String modelJson, String templateList, String templateData) throws Exception {
        // try-with-resources closes the zip and so writes its central directory before setModel
        // opens the file; each putNextEntry closes the entry before it, so the entries follow one
        // another in order.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), name)))) {
            zip.putNextEntry(new ZipEntry("model.json"));
            zip.write(modelJson.getBytes(StandardCharsets.UTF_8));
            if (templateList != null) {
                zip.putNextEntry(new ZipEntry("template/templateList.json"));
                zip.write(templateList.getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("template/city.egf"));
                zip.write(templateData.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Serialises a fuel map, with 150 stored at (50, 3000) and the title City, through
     * MapFileDataIO into the text the zip holds as city.egf, so the test can check that this value
     * survives unpacking and loading.
     */
    private String fuelTemplate() throws Exception {
        FuelDataModel model = new FuelDataModel(app, app);
        model.setInjection(150, 50, 3000);
        model.setTitle("City");
        StringWriter writer = new StringWriter();
        new MapFileDataIO().write(model, writer);
        return writer.toString();
    }

    @Test
    public void setModelLoadsModelFileThenFreeTrial() throws Exception {
        // The settings' injectionSubMax of 3000 replaces the free-trial 4000, hasVVA YES turns on
        // showVVA, and unknownKey is expected not to stop the load.
        modelFile("m1.zip", "{\"enigma_model\":\"M1\",\"model_name\":\"Model One\",\"injectionSubMax\":\"3000\","
                + "\"hasVVA\":\"YES\",\"unknownKey\":\"1\"}",
                "{\"PRO\":[{\"Id\":\"1\",\"Title\":\"City\",\"Fuel\":\"city.egf\"}]}", fuelTemplate());

        app.setModel("M1");
        assertEquals("M1", app.getModel());
        assertEquals("Model One", app.getModelName());
        assertEquals(3000, app.getMaxInjectionSub());
        assertTrue(app.showVVA());
        assertEquals("Model One", app.modelToModelName("M1"));
        assertEquals(2, app.listModel().length);
        // setModel is expected to unpack the template entries into filesDir/template, where
        // templateList.json can then be read by its list key PRO.
        assertEquals("City", ZipUtil.getTemplateData(app.getFilesDir() + "/template/templateList.json", "PRO")
                .get(0).get("Title"));

        // the unpacked template, copied in as the current data of its map
        DataManager manager = new FuelDataManager(app, app);
        // extractList names the unpacked data by its file name without the extension, so city.egf
        // is listed as city.
        assertArrayEquals(new String[] {"city"}, manager.extractList("template"));
        manager.copyDataFromExtract("template", "city");
        FuelDataModel loaded = new FuelDataModel(app, app);
        manager.load(loaded);
        assertEquals(150, loaded.getInjecton(50, 3000));
        assertEquals("City", loaded.getTitle());

        // Passing null returns every value to the free-trial one, including 4000 for the maximum.
        app.setModel(null);
        assertNull(app.getModel());
        assertEquals("FREE TRIAL", app.getModelName());
        assertEquals(4000, app.getMaxInjectionSub());
    }

    @Test
    public void unreadableModelFileLeavesFreeTrial() throws Exception {
        Files.write(new File(app.getFilesDir(), "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // readable settings but no templates
        modelFile("m2.zip", "{\"enigma_model\":\"M2\",\"model_name\":\"Model Two\",\"injectionSubMax\":\"3000\"}",
                null, null);
        // A file that is not a zip lies beside a readable one, yet the list still has two entries,
        // so the broken file adds none.
        assertEquals(2, app.listModel().length);

        // M2 is listed, but setting it is expected to fail, which leaves no model and the
        // free-trial 4000 rather than the file's 3000.
        app.setModel("M2");
        assertNull(app.getModel());
        assertEquals("FREE TRIAL", app.getModelName());
        assertEquals(4000, app.getMaxInjectionSub());
    }

    @Test
    public void temperatureFromThermistorReading() {
        // the shipped "temperature-nmax" constants: 2000 ohm at 25 °C against 2000 ohm in series
        assertEquals(25f, app.getTemperatureConstant().temperatureWithVolt(1023 / 2f, true), 0.1f);
        // A lower reading of 145 is expected to fall between 75 and 85 °C.
        float hot = app.getTemperatureConstant().temperatureWithVolt(145, true);
        assertTrue(hot > 75 && hot < 85);
        // With a zero second argument, balanceVold is expected to return the reading unchanged,
        // 400 in and 400 out, with no tolerance.
        assertEquals(400f, app.getTemperatureConstant().balanceVold(400, 0), 0f);
    }
}
