/*
 * File metadata shared by the data objects the IO classes read and write, as get and set string
 * pairs for type, model, version, application name, title, comment and times.
 */
package com.obtevia.enigma.io;

public interface InOutData {
    String getDataType();
    void setDataType(String dataType);

    String getModel();
    void setModel(String model);

    String getModelName();
    void setModelName(String modelName);

    String getVersion();
    void setVersion(String version);

    String getApplicationName();
    void setApplicationName(String applicationName);

    String getTitle();
    void setTitle(String title);

    String getComment();
    void setComment(String comment);

    String getSavedTime();
    void setSavedTime(String savedTime);

    String getWriteTime();
    void setWriteTime(String writeTime);

    /**
     * Three checks on whether the stored data type, model name and version are valid.
     */
    boolean isValidDataType();

    boolean isValidModelName();

    boolean isValidVersion();

}
