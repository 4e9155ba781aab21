/*
 * Reads and writes IDoc type metadata as UTF-8 JSON with Gson. Loading deserializes a
 * SAPIDocTypeMetadata, whose transient segment links are absent from the JSON, and then rebuilds
 * them. Saving pretty-prints the object into directory/name.json. Failures surface as
 * RuntimeException carrying only the message of the underlying exception.
 */
package org.talend.sap.impl.model.idoc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

public class SAPIDocTypeMetadataUtil {
    public static ISAPIDocTypeMetadata load(InputStream inputStream) {
        SAPIDocTypeMetadata metadata;
        // Closing the reader also closes the stream, including the FileInputStream opened by
        // load(String).
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, SAPIDocTypeMetadata.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        // Must run after deserialization because Gson skips transient fields; without it no
        // segment has a parent or children.
        metadata.setUpParentChildRelation();

        return metadata;
    }

    public static ISAPIDocTypeMetadata load(String filePath) {
        try {
            return load(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String save(ISAPIDocTypeMetadata metadata, String directoryPath) {
        // Example: directory "/tmp/out" and name "ABC" give "/tmp/out/ABC.json".
        String filePath = directoryPath + '/' + metadata.getName() + ".json";

        try (OutputStreamWriter writer =
                    new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
            // If metadata is another ISAPIDocTypeMetadata implementation, the cast throws
            // ClassCastException, which the catch below turns into a RuntimeException.
            new GsonBuilder().setPrettyPrinting().create().toJson((SAPIDocTypeMetadata) metadata, writer);

            return filePath;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
