package com.altatix.demo.surface.web

internal object AppFolders {

    /** The port Vite serves on unless told otherwise. */
    const val VITE_PORT = 5173

    /**
     * The shallowest folder holding a config file, among the (path, text) [configs], that serves
     * [port]. A `vite.config` that declares no port serves Vite's default port; declaring one
     * replaces it. Configs that never serve [port] are skipped.
     */
    fun serving(port: Int, configs: List<Pair<String, String>>): String? =
      configs
            .filter { (path, _) -> says(path) }
            .mapNotNull { (path, text) ->
              val declared = PORT.findAll(text).map { it.groupValues[1].toInt() }.toSet()
              // Only the file name decides whether the default Vite port applies. A `package.json`
              // with no port never matches.
              val vite = path.substringAfterLast('/').startsWith("vite.config")
              // A config at the root maps to the folder "", which counts as depth 0, so it wins as
              // shallowest. For example, "web/vite.config.ts" gives "web", depth 1. Among equally
              // deep folders, the first in config order wins.
              path.substringBeforeLast('/', "")
                    .takeIf { declared.contains(port) || (vite && declared.isEmpty() && port == VITE_PORT) }
            }
            .distinct()
            .minByOrNull { if (it.isEmpty()) 0 else it.count { c -> c == '/' } + 1 }

    /** A path is a known config file that isn't buried under build output or dependencies. */
    fun says(path: String): Boolean =
        CONFIG.containsMatchIn(path) && !IGNORED.containsMatchIn(path)

    private val CONFIG = Regex("(?:^|/)(vite\\.config\\.[cm]?[jt]s|package\\.json|application\\.(ya?ml|properties|conf))$")
    /**
     * A folder name only counts when it is followed by '/'. So "app/dist/package.json" is skipped,
     * but a file named "dist" is not.
     */
    private val IGNORED = Regex("(?:^|/)(node_modules|dist|build|\\.next)/")

    /** Port-bearing phrasings found across app manifests, `package.json`, `vite.config`, server configs. */
    private val PORT = Regex("(?:\\bport\\s*[:=]\\s*|--port[ =]|\\s-p\\s+|server\\.port\\s*[:=]\\s*)(\\d{2,5})\\b")
}
