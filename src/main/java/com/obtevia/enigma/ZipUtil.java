package com.obtevia.enigma;

import android.content.Context;

import com.obtevia.enigma.entity.modelList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Model files: zip files in the app's files folder, each holding
 * - model.json: the model's settings, the keys that setModel copies ("enigma_model" the model's
 *   id, "model_name" its name, ...), as one JSON object;
 * - template/templateList.json: per edition ("PRO"), the list of templates, each an object with
 *   Id, Title, Title_&lt;language&gt;-&lt;country&gt; and the data file of each map (IdleArea, Fuel,
 *   IdleSpark, SparkSetting, InjectionTiming, InjectionDelay, AccelEnrichment,
 *   EngineTempFuelAdjust, AirTempFuelAdjust);
 * - template/&lt;data file&gt;: the template data files, in the format of each map's data files.
 */
public class ZipUtil {
    private static final String MODEL_DATA = "model.json";
    private static final String TEMPLATE_LIST = "templateList.json";

    /**
     * The model files in the files folder, by file name; files that are no readable model file
     * are left out.
     */
    public static ArrayList<modelList> fileList(Context context) {
        ArrayList<modelList> list = new ArrayList<modelList>();
        // Only names ending in .zip count. listFiles gives null when the folder can't be listed,
        // which yields an empty list.
        File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".zip"));
        if (files == null) {
            return list;
        }
        // Sorting by path fixes the list order, since listFiles promises none.
        Arrays.sort(files);
        for (File file : files) {
            // A file without a readable model.json is skipped rather than failing the whole list.
            Map<String, String> data = getModelData(file.getPath());
            if (data != null) {
                // A key missing from model.json comes through as a null field.
                list.add(new modelList(data.get("enigma_model"), data.get("model_name"), file.getPath(),
                        data.get("maker_name"), data.get("enigma_type")));
            }
        }
        return list;
    }

    /**
     * The settings of the model file, or null when it can't be read.
     */
    public static Map<String, String> getModelData(String filename) {
        // try-with-resources closes the zip on every path, including the early null return.
        try (ZipFile zip = new ZipFile(filename)) {
            ZipEntry entry = zip.getEntry(MODEL_DATA);
            if (entry == null) {
                return null;
            }
            // Every value is kept as its string form, so numbers arrive as text.
            return toMap(new JSONObject(read(zip.getInputStream(entry))));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Unpacks folder/templateList.json and the edition's template files of the model file into
     * the same folder under the files folder, in place of the ones there.
     *
     * @return the paths of the unpacked files, or null when the model file has no such templates
     */
    public static List<String> dataExtract(Context context, String filename, String folder, String edition) {
        // The target folder under the files folder has the same name as the folder inside the zip.
        File dir = new File(context.getFilesDir(), folder);
        try (ZipFile zip = new ZipFile(filename)) {
            ZipEntry listEntry = zip.getEntry(folder + "/" + TEMPLATE_LIST);
            if (listEntry == null) {
                return null;
            }
            // getJSONArray throws when the edition is absent, which ends in the null return.
            JSONArray templates = new JSONObject(read(zip.getInputStream(listEntry))).getJSONArray(edition);
            // A set, so a file named by several templates is unpacked once. templateList.json
            // itself is copied too.
            Set<String> names = new HashSet<String>();
            names.add(TEMPLATE_LIST);
            for (int i = 0; i < templates.length(); i++) {
                // Every value of a template object is taken as a file name, Id and Title included.
                // Names with no entry in the zip are skipped below.
                names.addAll(toMap(templates.getJSONObject(i)).values());
            }
            // Old files are removed only after the list has been read. A model file without that
            // list or edition leaves the folder as it was.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            // Does nothing when the folder already exists.
            dir.mkdirs();
            List<String> extracted = new ArrayList<String>();
            for (String name : names) {
                ZipEntry entry = zip.getEntry(folder + "/" + name);
                if (entry == null) {
                    continue;
                }
                File file = new File(dir, name);
                // Both streams close even when the copy fails. A failure ends the whole extraction
                // with null and keeps the files copied so far.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                extracted.add(file.getPath());
            }
            return extracted;
        } catch (IOException | JSONException e) {
            Logger.e("ZipUtil", "failed in extracting " + filename, e);
            return null;
        }
    }

    /**
     * The edition's entries of a templateList.json, or null when it can't be read.
     */
    public static ArrayList<Map<String, String>> getTemplateData(String path, String edition) {
        try {
            // Reads an unpacked templateList.json as UTF-8. A missing file or edition gives null.
            JSONArray templates = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                    StandardCharsets.UTF_8)).getJSONArray(edition);
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (int i = 0; i < templates.length(); i++) {
                list.add(toMap(templates.getJSONObject(i)));
            }
            return list;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Closes the stream it is given.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Flattens one level: a nested object or array comes back as its JSON text.
     */
    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
