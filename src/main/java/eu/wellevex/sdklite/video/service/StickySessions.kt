package eu.wellevex.sdklite.video.service

/**
 * Cookies that the server's load balancer sets on REST answers to pin a client to one server; the
 * stream carries them too (query and Cookie header) so that it reaches the same server.
 */
private val cookies = linkedMapOf<String, String>()

@Synchronized
fun keepStickySessions(setCookies: List<String>) {
    for (setCookie in setCookies) {
        val pair = setCookie.substringBefore(';').split('=', limit = 2)
        if (pair.size == 2) cookies[pair[0].trim()] = pair[1].trim()
    }
}

val stickySessions: String
    @Synchronized get() = cookies.entries.joinToString("&") { "${it.key}=${it.value}" }

fun getStickySessionsJava(): String? = stickySessions.ifEmpty { null }

@Synchronized
fun getHeadersJava(): Map<String, String> =
    if (cookies.isEmpty()) emptyMap() else mapOf("Cookie" to cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
