/*
 * Wraps one kotlinx Json instance that skips unknown keys and decodes BaseResponse as either
 * InitiateOtpResponse or RequestOtpResponse. The fromJson and toJson methods take the serializer
 * for T from that instance's module, so reading and writing share these settings.
 */
package com.cyrodex.fia.utilities

import com.cyrodex.fia.data_objects.BaseResponse
import com.cyrodex.fia.data_objects.InitiateOtpResponse
import com.cyrodex.fia.data_objects.RequestOtpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer

class JsonCodec {
    @PublishedApi
    internal val json: Json = Json {
        configureJson(this)
    }

    private fun configureJson(builder: JsonBuilder) {
        // Fields that the target class lacks are skipped instead of making decoding fail.
        builder.ignoreUnknownKeys = true
        // Registers the concrete response types for polymorphic decoding of BaseResponse
        builder.serializersModule = SerializersModule {
            polymorphic(BaseResponse::class) {
                subclass(InitiateOtpResponse::class, InitiateOtpResponse.serializer())
                subclass(RequestOtpResponse::class, RequestOtpResponse.serializer())
            }
        }
    }

    inline fun <reified T> fromJson(text: String): T {
        return json.decodeFromString(json.serializersModule.serializer<T>(), text)
    }

    inline fun <reified T> toJson(obj: T): String {
        return json.encodeToString(json.serializersModule.serializer<T>(), obj)
    }
}
