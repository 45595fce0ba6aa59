package com.emc.gs.tools.esxi.grab.output;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class to write the data values of a Map or List object
 * to a text file.
 */
public class TextFileGenerator {

    private static final Logger LOGGER = Logger.getLogger(TextFileGenerator.class);

    public static void writeMapToFile(Map<String, String> props, File file, boolean valuesOnly) {
        if (props != null && props.size() > 0) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            try {
                PrintWriter out = new PrintWriter(new FileWriter(file, true)); // boolean on
                // the end should signal the constructor to create a file if it does not exist
                // and append to the existing one if it exists
                for (String key : props.keySet()) {
                    String val = props.get(key);
                    if (key.startsWith("LINEBREAK#")) {
                        out.println();
                    } else {
                        if (valuesOnly) {
                            out.println(val);
                            
                        } else {
                            out.println(key + ": " + val);
                        }
                    }
                }
                out.close();
            } catch (IOException e) {
                LOGGER.error("error generating grab file", e);
            }
        }
    }

    public static void writeListToFile(List<String> props, File file) {
        if (props != null && props.size() > 0) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            try {
                PrintWriter out = new PrintWriter(new FileWriter(file, true)); // boolean on
                // the end should signal the constructor to create a file if it does not exist
                // and append to the existing one if it exists
                for (String val : props) {
                    out.println(val);
                }
                out.close();
            } catch (IOException e) {
                LOGGER.error("error generating grab file", e);
            }
        }
    }

}
