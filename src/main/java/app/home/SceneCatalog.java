/*
 * Fixed catalogue of five scenes with lookup by id. Each entry is built from an id, a display
 * title, two long values and two 64-character hex strings, in the order SceneEntry's constructor
 * takes them. findByName scans this array for an exact id match.
 */
package app.home;

/**
 * Holds only static members, so it is used without ever being instantiated.
 */
public abstract class SceneCatalog {
    /**
     * Each id is distinct, so findByName can return at most one entry for an id; the array's order
     * is the order in which the scan checks entries.
     */
    public static final SceneEntry[] entries = {
            new SceneEntry(
                    "spring-pond",
                    "Весна у пруда",
                    2468580L,
                    "bbe025ac664902b7447833db4b65c59ca706af9d16150ecf3d85d604ced8e13a",
                    86060L,
                    "c01d8d9e73d2bbe2f170012f794126ec2df4c33807d24679f0d48c565d4858c5"),
            new SceneEntry(
                    "autumn-valley",
                    "Осень в горной долине",
                    1975321L,
                    "973a4686ed417df25a456fb5c997f2b8a94cb224fe92f65701718a692196adf2",
                    73822L,
                    "810c035762445f7bba37ac95dee5e1d2929f9c70592080633b672d2ba870d600"),
            new SceneEntry(
                    "winter-house",
                    "Снег у тёплого дома",
                    3067312L,
                    "7609bcd8f6cce689da69c2e070411671246be886959c7a5e1bd4be1f7582d649",
                    77437L,
                    "0ca84685a1d99dcc7f74d8ed8a2837e48b0845fb59488da1a81f2aa62646dd20"),
            new SceneEntry(
                    "summer-sea",
                    "Летний прибой",
                    5294023L,
                    "864f37014de711500c69e7df84ec5604036c8ac9715cac8783e01f36e32069c0",
                    91515L,
                    "294328322bb3b37d595faa8f35d831f2ecd58208e6c9ce4ac3292390dd37413c"),
            new SceneEntry(
                    "warm-fireplace",
                    "Тёплый камин",
                    4101064L,
                    "05084f25ac5b31a74e8f423d573bd95bd86244bb188cbce98863daf996f14bba",
                    72962L,
                    "692f0ffedc5bc3639d78af4690731722d91acc440b24d4e59d734fb829f6b087")
    };

    public static SceneEntry findByName(String sceneId) {
        // A null id returns null before the scan instead of throwing on equals.
        if (sceneId == null) {
            return null;
        } else {
            SceneEntry[] all = entries;
            int count = all.length;

            // Linear scan over all five entries; the first entry whose id is equal is returned.
            for (int index = 0; index < count; ++index) {
                SceneEntry entry = all[index];
                // The comparison is exact and case-sensitive: "summer-sea" returns the fourth
                // entry, while "Summer-Sea" or " summer-sea" return null.
                if (entry.sceneId.equals(sceneId)) {
                    return entry;
                }
            }

            return null;
        }
    }
}
