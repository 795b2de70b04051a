/*
 * Holds the web flag and the port read from a properties file when the object is constructed. If
 * the file cannot be read, it creates the file with the defaults web=1 and port=8088. saveConfig
 * reloads the file and rewrites both keys, so any other keys in it are kept.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfFile {

    protected static final Logger logger = Logger.getLogger(ConfFile.class);

    private String fileName;
    
    private int web;
    private int port;

    public ConfFile(String name) {
        fileName = name;
        init();
    }

    public int getPort() {
        return port;
    }

    public int getWeb() {
        return web;
    }

    /**
     * Only IOException leads to the default-creating path. A missing or non-numeric web or port
     * value makes Integer.valueOf throw a NumberFormatException, which escapes the constructor.
     */
    public void init() {

        Properties property = new Properties();

        try {

            FileInputStream fis = new FileInputStream(fileName);

            property.load(fis);

            web = Integer.valueOf(property.getProperty("web"));
            port = Integer.valueOf(property.getProperty("port"));

        } catch (IOException e) {

            logger.error("", e);

            // no readable config: create it with default values
            File file = new File(fileName);
            try {

                // createNewFile returns false when the file already exists. Loading it afterwards
                // keeps whatever other keys it holds when the defaults are stored.
                file.createNewFile();

                FileInputStream fis = new FileInputStream(fileName);
                property.load(fis);

                property.setProperty("web", "1");
                web = 1;
                property.setProperty("port", "8088");
                port = 8088;

                FileOutputStream fos = new FileOutputStream(fileName);
                // The comment string is written as a header line at the top of the file.
                property.store(fos, "For start web server set web to 1 else 0");

            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Reads the current file first so that keys other than web and port survive the rewrite. Any
     * exception is printed and nothing is saved. The web and port fields of this object are not
     * updated.
     */
    public void saveConfig(int web, int port) {
        try {
            Properties property = new Properties();
            FileInputStream fis = new FileInputStream(fileName);
            property.load(fis);

            property.setProperty("web", Integer.toString(web));

            property.setProperty("port", Integer.toString(port));

            FileOutputStream fos = new FileOutputStream(fileName);
            property.store(fos, "Save config");
            
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
