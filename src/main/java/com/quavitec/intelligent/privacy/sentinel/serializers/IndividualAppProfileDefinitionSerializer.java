/*
 * Gson serializer that flattens one IndividualAppProfileDefinition into a JSON object with seven
 * fixed keys, each filled by serializing the matching getter through the context. The key strings
 * are the wire format, so renaming one changes what any reader of the produced JSON receives.
 */
package com.quavitec.intelligent.privacy.sentinel.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;

import java.lang.reflect.Type;

public class IndividualAppProfileDefinitionSerializer implements JsonSerializer<IndividualAppProfileDefinition> {
    public IndividualAppProfileDefinitionSerializer() {
    }

    @Override
    public JsonElement serialize(IndividualAppProfileDefinition definition, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        String packageName = definition.getPackageName();
        // A null getter result becomes a JSON null element here. Whether that key then appears in
        // the output depends on the Gson instance's serializeNulls setting.
        object.add("packageName", context.serialize(packageName));
        object.add("versionName", context.serialize(definition.getVersionName()));
        object.add("monitorSystemApp", context.serialize(definition.getMonitorSystemApp()));
        object.add("sentinelBlacklist", context.serialize(definition.getSentinelBlacklist()));
        object.add("blockInternet", context.serialize(definition.getBlockInternet()));
        object.add("backgroundDataAllow", context.serialize(definition.getBackgroundDataAllow()));
        object.add("protectionLevel", context.serialize(definition.getProtectionLevel()));
        return object;
    }
}
