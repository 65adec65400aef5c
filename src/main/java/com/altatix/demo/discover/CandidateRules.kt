/*
 * Holds the fixed catalogue of route-detection rules, grouped by platform category ("web",
 * "mobile", "terminal"). Each entry pairs a framework label and a surface kind with either a
 * file-name filter plus a text pattern (PatternRule) or a pattern over the file path
 * (FileRouteRule). The route is captured in a regex group. For endpoint rules the HTTP verb is
 * captured in another group, and pathGroup and methodGroup give those group indexes.
 */
package com.altatix.demo.discover

import kotlin.text.RegexOption

/** Built-in candidate rules. */
object CandidateRules {
    /**
     * Anchored at the end, so only the final extension counts: "App.tsx" matches but "App.tsx.bak"
     * does not. "jsx?" and "tsx?" each cover two extensions, and ".vue" is included so Vue router
     * files pass the same filter.
     */
    private val JS = Regex("""\.(jsx?|tsx?|mjs|cjs|vue)$""")
    /**
     * Used by the Spring and Micronaut rules. Ktor uses its own filter, "\.kts?$", so it also
     * reads .kts scripts but skips .java files.
     */
    private val JVM = Regex("""\.(kt|java)$""")
    /**
     * Interpolated into the Ktor pattern inside its first capturing group, so the captured verb
     * stays lowercase, for example "get". Adding a capturing group here would shift the path out
     * of group 2.
     */
    private const val VERBS = "get|post|put|delete|patch"
    /**
     * Surface-kind labels passed as each rule's third argument. The web rules use PAGE, React
     * Navigation uses SCREEN, and every "terminal" rule uses ENDPOINT.
     */
    private const val PAGE = "page"
    private const val ENDPOINT = "endpoint"
    private const val SCREEN = "screen"

    val ALL: List<CandidateRule> =
        listOf(
            // ---------------------------------------------------------------- web — pages
            // React Router : <Route path="..."> / <Route path={"..."}>
            PatternRule(
                "React Router",
                "web",
                PAGE,
                JS,
                Regex("""<Route\b[^>]*?\bpath=\{?\s*["'`]([^"'`]+)["'`]"""),
            ),
            // Router config arrays : { path: '/...' } when the file mentions a router
            PatternRule(
                "Router config",
                "web",
                PAGE,
                JS,
                Regex("""\bpath\s*:\s*["'`]([^"'`]*)["'`]"""),
                requires =
                    Regex(
                        """createBrowserRouter|createHashRouter|createMemoryRouter|useRoutes|createRouter|RouterModule|VueRouter""",
                    ),
            ),
            // TanStack Router : createFileRoute('/...')
            PatternRule(
                "TanStack Router",
                "web",
                PAGE,
                JS,
                Regex("""createFileRoute\(\s*["'`]([^"'`]+)["'`]"""),
            ),
            // Next.js app router : app/**/page.tsx
            FileRouteRule("Next.js app router", "web", PAGE, Regex("""(?:^|/)app((?:/[^/]+)*)/page\.(?:tsx|jsx|ts|js|mdx)$""")),
            // Page components under a pages/ dir : pages/**/*.tsx (api/ is left to the Next.js API route rule below)
            FileRouteRule(
                "pages folder (Next.js, or page components)",
                "web",
                PAGE,
                Regex("""(?:^|/)pages((?:/(?!api/)[^/]+)*?)(?:/index)?\.(?:tsx|jsx|ts|js)$"""),
            ),
            // SvelteKit : src/routes/**/+page.svelte
            FileRouteRule("SvelteKit", "web", PAGE, Regex("""(?:^|/)src/routes((?:/[^/]+)*)/\+page\.svelte$""")),
            // Nuxt : pages/, *.vue
            FileRouteRule("Nuxt", "web", PAGE, Regex("""(?:^|/)pages((?:/[^/]+)*?)(?:/index)?\.vue$""")),
            // ---------------------------------------------------------------- mobile
            // React Navigation : <Stack.Screen name="..."> / <Screen name="...">
            PatternRule(
                "React Native",
                "mobile",
                SCREEN,
                JS,
                Regex("""<(?:\w+\.)?Screen\b[^>]*?\bname=["']([^"']+)["']"""),
            ),
            // ---------------------------------------------------------------- terminal (endpoints)
            // Next.js route handlers : app/**/route.ts (method from an exported handler)
            FileRouteRule(
                "Next.js route handler",
                "terminal",
                ENDPOINT,
                Regex("""(?:^|/)app((?:/[^/]+)*)/route\.(?:ts|js)$"""),
                method =
                    Regex(
                        """export\s+(?:async\s+)?(?:function|const)\s+(GET|POST|PUT|DELETE|PATCH)\b""",
                    ),
            ),
            // Next.js API routes : pages/api/**
            FileRouteRule(
                "Next.js API route",
                "terminal",
                ENDPOINT,
                Regex("""(?:^|/)pages(/api(?:/[^/]+)*?)(?:/index)?\.(?:ts|js)$"""),
                Regex("""req\.method\s*===?\s*["'](GET|POST|PUT|DELETE|PATCH)["']"""),
            ),
            // Ktor : get("/path") { ... } ; guarded to Ktor files
            PatternRule(
                "Ktor",
                "terminal",
                ENDPOINT,
                Regex("""\.kts?$"""),
                Regex("""\b($VERBS)\s*\(\s*"(/[^"]*)""""),
                pathGroup = 2,
                methodGroup = 1,
                requires = Regex("""io\.ktor"""),
            ),
            // Spring : @GetMapping("/x") / @RequestMapping(path="/x")
            PatternRule(
                "Spring",
                "terminal",
                ENDPOINT,
                JVM,
                Regex("""@(Get|Post|Put|Delete|Patch)Mapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
                pathGroup = 2,
                methodGroup = 1,
                prefix = Regex("""@RequestMapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
            ),
            // Micronaut : @Get("/x") / @Get(value="/x") / bare @Get (path from @Controller base)
            PatternRule(
                "Micronaut",
                "terminal",
                ENDPOINT,
                JVM,
                Regex("""@(Get|Post|Put|Delete|Patch)\b(?:\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)")?"""),
                pathGroup = 2,
                methodGroup = 1,
                requires = Regex("""io\.micronaut"""),
                prefix = Regex("""@Controller\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)""""),
            ),
            // Express / Fastify / Hono : app.get('/x', ...)
            PatternRule(
                "Express-style",
                "terminal",
                ENDPOINT,
                JS,
                Regex("""\b(?:app|router|server|api|fastify|hono|routes)\.(get|post|put|delete|patch)\(\s*["'`](/[^"'`]*)["'`]"""),
                pathGroup = 2,
                methodGroup = 1,
            ),
            // FastAPI : @app.get("/x")
            PatternRule(
                "FastAPI",
                "terminal",
                ENDPOINT,
                Regex("""\.py$"""),
                Regex("""@\w+\.(get|post|put|delete|patch)\(\s*["'](/[^"']*)["']"""),
                pathGroup = 2,
                methodGroup = 1,
            ),
            // Flask : @app.route("/x")
            PatternRule(
                "Flask",
                "terminal",
                ENDPOINT,
                Regex("""\.py$"""),
                Regex("""@\w+\.route\(\s*["'](/[^"']*)["']"""),
                method = "GET",
            ),
            // Go net/http : http.HandleFunc("/x", ...) / HandleFunc("GET /x")
            PatternRule(
                "Go net/http",
                "terminal",
                ENDPOINT,
                Regex("""\.go$"""),
                Regex("""HandleFunc\(\s*"(?:(GET|POST|PUT|DELETE|PATCH) )?(/[^"]*)""""),
                pathGroup = 2,
                methodGroup = 1,
            ),
            // Gin / Echo : r.GET("/x", ...)
            PatternRule(
                "Gin/Echo",
                "terminal",
                ENDPOINT,
                Regex("""\.go$"""),
                Regex("""\.(GET|POST|PUT|DELETE|PATCH)\(\s*"(/[^"]*)""""),
                pathGroup = 2,
                methodGroup = 1,
            ),
            // Rails : get '/x', to: ... in config/routes.rb
            PatternRule(
                "Rails",
                "terminal",
                ENDPOINT,
                Regex("""(?:^|/)config/routes\.rb$"""),
                Regex("""^\s*(get|post|put|delete|patch)\s+['"](/?[^'"]+)['"]""", RegexOption.MULTILINE),
                pathGroup = 2,
                methodGroup = 1,
            ),
        )
}
