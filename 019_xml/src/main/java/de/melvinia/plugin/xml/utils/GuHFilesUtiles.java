/*
 * Reads a whole file into one string as UTF-8; Files.readString throws on malformed bytes instead
 * of replacing them.
 */
package de.melvinia.plugin.xml.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the XML library.
 */
public final class GuHFilesUtiles {

    private GuHFilesUtiles() {
    }

    public static String readFileUsingFile(File file) throws IOException {
	return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }
}
