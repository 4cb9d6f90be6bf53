package com.velvalix.frame.pepbook;

/**
 * The path settings: the root folder that downloads go to (and where archives are unzipped).
 */
public class PathConfig {

    private static final PathConfig instance = new PathConfig();

    /**
     * Null until setRootDir is called, and getDownloadPath returns it as is.
     */
    private String rootDir;

    private PathConfig() {
    }

    public static PathConfig getInstance() {
        return instance;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getDownloadPath() {
        return rootDir;
    }
}
