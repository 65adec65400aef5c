/*
 * A single Jackson mapper shared by the client's request and response types, with write turning
 * any value into a JSON string.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the client types. */
object Json {
    /**
     * Unknown JSON properties are skipped on read, so a field these types lack does not fail
     * parsing.
     */
    val mapper: JsonMapper = JsonMapper.builder()
        // Without strict null checks, null values inside Any? maps and lists read back as written.
        .addModule(kotlinModule { disable(KotlinFeature.StrictNullChecks) })
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
