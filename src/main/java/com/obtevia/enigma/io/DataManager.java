package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The saved data of one map under dataDirPath(): a file "name.ext" for each saved data, and the
 * file "current" naming the current data. The default data, the app's asset getAssetData(),
 * stands in while nothing is saved.
 */
public abstract class DataManager {
	private static final String CURRENT_DATA = "current";
	private static final String DEFAULT_DATA = "default";

	protected Context context;

	public DataManager(Context context) {
		this.context = context;
	}

	protected abstract String dataDirPath();

	public abstract DataFile newDataFile(String filePath);

	public abstract InOutDataIO newDataIO();

	public abstract InOutData newData();

	public abstract void setApplication(BaseApplication application);

	protected abstract String getAssetData();

	protected abstract String getFileExt();

	protected abstract String getType();

	public DataFile getCurrentDataFile() {
		return newDataFile(dataPath(getCurrentDataName()));
	}

	/**
	 * "default" until a name is set.
	 */
	public String getCurrentDataName() {
		try {
			// The whole file content, read as UTF-8, is the name without trimming. A missing or
			// unreadable file gives "default".
			return new String(Files.readAllBytes(new File(dataDirPath(), CURRENT_DATA).toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			return DEFAULT_DATA;
		}
	}

	/**
	 * Makes the named data current; a name without a saved file gets one with the default data.
	 *
	 * @throws IOException when no file can be made under this name
	 */
	public void setCurrentDataName(String name) throws IOException {
		File file = new File(dataPath(name));
		// An existing file is kept as it is. Only a new name is seeded from the asset.
		if (!file.exists()) {
			new File(dataDirPath()).mkdirs();
			try (InputStream in = context.getAssets().open(getAssetData())) {
				// If this copy fails, the current name is left unchanged.
				Files.copy(in, file.toPath());
			}
		}
		// Written only after the file exists, so the name set here has a file behind it at this
		// point.
		Files.write(new File(dataDirPath(), CURRENT_DATA).toPath(), name.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the current data into data: its saved file, or the default data when it has none.
	 */
	public void load(InOutData data) throws IOException {
		File file = getCurrentDataFile().getFile();
		// The current name may have no file yet, for example "default" before anything is saved.
		InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(getAssetData());
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			newDataIO().read(data, reader);
		}
	}

	/**
	 * Writes data as the current data.
	 */
	public void save(InOutData data) throws IOException {
		write(data, getCurrentDataFile().getFile());
	}

	/**
	 * The saved data files, by name.
	 */
	public DataFile[] listDataFiles() {
		// Only this map's extension is listed. The "current" file has none, so it never appears.
		File[] files = new File(dataDirPath()).listFiles((dir, name) -> name.endsWith("." + getFileExt()));
		if (files == null) {
			return new DataFile[0];
		}
		Arrays.sort(files);
		DataFile[] dataFiles = new DataFile[files.length];
		for (int i = 0; i < files.length; i++) {
			dataFiles[i] = newDataFile(files[i].getPath());
		}
		return dataFiles;
	}

	public boolean deleteData(String name) {
		return new File(dataPath(name)).delete();
	}

	/**
	 * The names of this map's data files in the folder (of the files folder) that the templates
	 * are unpacked to.
	 */
	public String[] extractList(String folder) {
		String[] names = new File(context.getFilesDir(), folder).list((dir, name) -> name.endsWith("." + getFileExt()));
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			// Strips "." plus the extension, so "base.ext" gives "base".
			names[i] = names[i].substring(0, names[i].length() - getFileExt().length() - 1);
		}
		return names;
	}

	/**
	 * Reads the unpacked data file name.ext of the folder and saves it as the default data, which
	 * becomes the current data.
	 */
	public void copyDataFromExtract(String folder, String name) throws IOException {
		InOutData data = newData();
		File source = new File(new File(context.getFilesDir(), folder), name + "." + getFileExt());
		try (Reader reader = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
			newDataIO().read(data, reader);
		}
		// Overwrites any saved data named "default" with the template.
		write(data, new File(dataPath(DEFAULT_DATA)));
		setCurrentDataName(DEFAULT_DATA);
	}

	private String dataPath(String name) {
		return dataDirPath() + "/" + name + "." + getFileExt();
	}

	private void write(InOutData data, File file) throws IOException {
		// The folder is created on the first save.
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			newDataIO().write(data, writer);
		}
	}
}
