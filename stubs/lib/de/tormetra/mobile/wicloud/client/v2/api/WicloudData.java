package de.tormetra.mobile.wicloud.client.v2.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Part of the wicloud stand-in: reads its seed file, by default stubs/wicloud-data.json (property wicloud.data). */
final class WicloudData {

    static JsonObject load() {
        try {
            String path = System.getProperty("wicloud.data", "stubs/wicloud-data.json");
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("wicloud seed data not readable", e);
        }
    }
}
