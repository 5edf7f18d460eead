package com.melsavio.utils.basic;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Returns the file's exact content, with no line break added or dropped.
     */
    public static String readFileContentAsString(File file) {
        try {
            // Decoded as UTF-8, the same charset writeTextFile uses, so text written there reads
            // back unchanged.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause but still see the failure.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void writeTextFile(String text, File file) {
        try {
            // With no open options, Files.write creates the file or truncates it first.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
