// Stand-in for the host app SDK's per-provider keys, as its configuration holds them.
package com.fenrorex.universal.entity.config

data class KeyValue(val key: String?)

data class ProviderKey(val recognizer: KeyValue?, val translate: KeyValue?)
