// Stand-in for an obfuscated outside library that cannot be named: MyApp installs its config here at start.
package Com8.Com8;

public class Com8_2 {

    private static Com8_3 config;

    public static void ຜ(Com8_3 newConfig) {
        config = newConfig;
    }

    public static class Com8_3 {
    }
}
