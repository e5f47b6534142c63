/*
 * Gson serializer that writes a DecryptedProfileDefinition as a JSON object with exactly two keys,
 * "applications" and "profileVersion". Each value is passed back through the serialization context
 * rather than built by hand.
 */
package com.quavitec.intelligent.privacy.sentinel.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;

import java.lang.reflect.Type;
import java.util.List;

public class DecryptedProfileDefinitionSerializer implements JsonSerializer<DecryptedProfileDefinition> {
    public DecryptedProfileDefinitionSerializer() {
    }

    @Override
    public JsonElement serialize(DecryptedProfileDefinition definition, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        List<IndividualAppProfileDefinition> applications = definition.getApplications();
        // Serializing the list through the context keeps the caller's Gson settings in effect, and
        // any adapter registered for IndividualAppProfileDefinition is applied to each element.
        object.add("applications", context.serialize(applications));
        object.add("profileVersion", context.serialize(definition.getProfileVersion()));
        return object;
    }
}
