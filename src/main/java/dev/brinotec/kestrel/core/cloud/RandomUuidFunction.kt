package dev.brinotec.kestrel.core.cloud

/**
 * Lets randomUuid be passed wherever a () -> String is expected.
 */
internal object RandomUuidFunction : kotlin.jvm.functions.Function0<String> by ::randomUuid
