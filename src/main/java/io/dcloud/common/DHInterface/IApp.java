package io.dcloud.common.DHInterface;

/**
 * The running app, handed in by the program that loads the plug-in.
 */
public interface IApp {
    /**
     * The absolute path of a path that the app's page gives, relative to baseUrl (null: the app's root).
     */
    String convert2AbsFullPath(String baseUrl, String path);
}
